package com.renratia.mobile.symphony.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.ui.controllers.impl.SplashController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

/**
 * The launcher screen. It shows the client version while SplashController's loading thread runs,
 * which then finishes this screen and opens the cameras screen.
 */
public class SplashActivity extends SymphonyActivityBase<SplashController>
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Symphony", "SplashActivity::onCreate().");

		setContentView(R.layout.splash);

		setController(new SplashController(this));
	}

	private TextView getVersionText()
	{
		return (TextView)findViewById(R.id.splashVersion);
	}

	/**
	 * Shows the client version; called by the controller on resume.
	 */
	public void updateVersion()
	{
		// The label carries its own trailing space, as on the About screen.
		getVersionText().setText(getResources().getString(R.string.settingsVersion) + getController().getClientVersion());
	}
}
