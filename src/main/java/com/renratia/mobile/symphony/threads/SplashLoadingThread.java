package com.renratia.mobile.symphony.threads;

import android.util.Log;

import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;

/**
 * A Thread that initializes the data cache during the splash screen loading period.
 */
public class SplashLoadingThread extends Thread
{
	/**
	 * The parent controller.
	 */
	private ISymphonyControllerBase m_controller;

	/**
	 * A boolean, which indicates whether the object is being closed or not.
	 */
	private volatile boolean m_closeFlag = false;

	/**
	 * Constructor
	 * 
	 * @param controller
	 * 		A ISymphonyControllerBase, which used to callback to the main application.
	 */
	public SplashLoadingThread(ISymphonyControllerBase controller)
	{
		// The field is cleared first so it is only ever set to a controller that passed the null
		// check below.
		m_controller = null;

		if(controller == null)
			throw new IllegalArgumentException("controller");

		m_controller = controller;
	}

	/**
	 * Called to inform the object that they are trying to close or stop.
	 */
	public void setCloseFlag(){ m_closeFlag = true; }

	/**
	 * Called to initialize the data for the splash loading component.
	 */
	public void run()
	{
		try
		{
			// Wait for event, or until timeout:
			synchronized(this)
			{
				Log.d("Symphony", "SplashLoadingThread::run() - Initializing symphony client.");
				ImageCache.getInstance().clear();
				// Holds the splash for up to one second. Nothing in this class calls notify, so
				// only another holder of this monitor or an interrupt ends the wait early.
				this.wait(1000L);
			}
		}
		catch(InterruptedException ex)
		{ 
			// An interrupt is only logged; the close-flag check below still runs, so the screen
			// switch just happens sooner.
			Log.d("Symphony", "SplashLoadingThread::run() - Interrupted: " + ex.getMessage());
		}

		// Check to make sure the program didn't get closed while we waited:
		if(!m_closeFlag)
			m_controller.switchToConnectScreen();
		else
			Log.d("Symphony", "SplashLoadingThread::run() - Application closed before splash screen transition could occur.");
	}
}
