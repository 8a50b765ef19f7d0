package com.renratia.mobile.symphony.ui.controllers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.threads.SplashLoadingThread;
import com.renratia.mobile.symphony.ui.activities.SplashActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

/**
 * Controls the operation of the splash screen activity when it first loads.
 */
public class SplashController extends SymphonyControllerBase<SplashActivity> {

	private SplashLoadingThread m_splashThread;
	
	/**
	 * Creates an instance of the splash screen controller and saves the activity
	 * that this controller is attached to.
	 * 
	 */
	public SplashController(SplashActivity splashActivity) {
		super(splashActivity);
		
		Log.d("Symphony", "SplashController::SplashController() - Initialization complete.");
	}
	
	@Override
	public void saveState() {
		Log.d("Symphony", "SplashController::saveState() - Saving state.");

		stopSplashScreen();
	}

	@Override
	public void loadState() {
		Log.d("Symphony", "SplashController::loadState() - Loading state.");
		
		// Get this out of the way before the user sees it.
		SplashActivity activity = getActivity();
		activity.updateVersion();
		
		// Make sure our connection manager is created.
		getApplication().getConnectionManager();
		
		setupSplashThread();
	}
	
	/**
	 * Signals the sleeping splash screen thread that it is time to wake
	 * up and start initializing the main interface views.
	 * 
	 */
	private void stopSplashScreen() {
		if (m_splashThread != null) {
			synchronized(m_splashThread) {
				m_splashThread.setCloseFlag();
				m_splashThread.notifyAll();
			}
		}
		Log.d("Symphony", "SplashController::stopSplashScreen() - Aborting splash screen.");
	}
	
	/**
	 * Sets up the self-started splash screen thread for asynchronous processing
	 * of splash screen events that do not occur on the UI thread, and thus, freeze
	 * the screen when in progress.
	 * 
	 */
	private void setupSplashThread() {
		m_splashThread = new SplashLoadingThread(this);
		m_splashThread.start();
	}

}
