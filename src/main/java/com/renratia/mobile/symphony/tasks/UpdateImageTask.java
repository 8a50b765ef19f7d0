package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;

import java.util.TimerTask;

/**
 * The UpdateImageTask class is responsible for dispatching a task to update
 * images on a timer.
 */
public class UpdateImageTask extends TimerTask
{
	/**
	 * run() happens on the Timer's own thread, not the UI thread. The controller must handle that
	 * itself.
	 */
	private IUpdateImageController m_controller;

	public UpdateImageTask(IUpdateImageController controller)
	{
		if (controller == null)
		{
			throw new IllegalArgumentException("controller");
		}

		m_controller = controller;
	}

	@Override
	public void run()
	{
		m_controller.updateImages();
	}

}
