package com.renratia.mobile.symphony.ui.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Tracks whether the screen is on, from the screen on/off broadcasts. Each activity registers its
 * own instance at runtime (SymphonyActivityBase), while the state itself is shared and read
 * through the static IsScreenOn.
 */
public class ScreenStateReceiver extends BroadcastReceiver
{
	/**
	 * The broadcasts only arrive on a change, so the state starts on. Volatile because it is read
	 * from the image timer threads.
	 */
	private static volatile boolean m_screenOn = true;

	/**
	 * Initializes a new instance of the ScreenStateReceiver class.
	 */
	public ScreenStateReceiver()
	{
		super();
	}

	/**
	 * Tells whether the screen is currently on.
	 * 
	 * @return false after a screen-off broadcast, until the next screen-on broadcast.
	 */
	public static boolean IsScreenOn()
	{
		return m_screenOn;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			Log.d("Symphony", "ScreenStateReceiver::onReceive() - Screen off.");
			m_screenOn = false;
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action))
		{
			Log.d("Symphony", "ScreenStateReceiver::onReceive() - Screen on.");
			m_screenOn = true;
		}
	}
}
