package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.ui.controllers.IUpdateController;

import java.util.TimerTask;

/**
 * The UpdateListTask class is responsible for dispatching a task to update lists
 * on a timer.
 */
public class UpdateListTask extends TimerTask
{
	/**
	 * run() happens on the Timer's own thread, not the UI thread. The controller must handle that
	 * itself.
	 */
	private IUpdateController m_controller;

	public UpdateListTask(IUpdateController controller)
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
		m_controller.update();
	}

}
