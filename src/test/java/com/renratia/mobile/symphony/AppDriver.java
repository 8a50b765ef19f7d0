package com.renratia.mobile.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.locator.LocatorClient;
import com.renratia.mobile.symphony.model.impl.ConnectionManager;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.model.impl.UsageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as Android would: starts the activities that the app asks for,
 * runs the main looper while the app's background tasks work, and reads what each screen shows.
 */
public class AppDriver {

	/**
	 * Ends the app's process as Android would before a new start: the app keeps its managers in
	 * static fields, which outlive a test in Robolectric's sandbox, and its SQLite store stays.
	 */
	public static void restart() {
		ReflectionHelpers.setStaticField(ConnectionManager.class, "m_manager", null);
		ReflectionHelpers.setStaticField(DataManager.class, "m_manager", null);
		ReflectionHelpers.setStaticField(SettingsManager.class, "m_manager", null);
		ReflectionHelpers.setStaticField(UsageManager.class, "m_manager", null);
		ReflectionHelpers.setStaticField(ImageCache.class, "m_instance", null);
		ReflectionHelpers.setStaticField(LocatorClient.class, "_instance", null);
		Object app = SymphonyApplication.getInstance();
		for (String field : new String[] { "m_manager", "m_settings", "m_usage" })
			ReflectionHelpers.setField(app, field, null);
	}

	/** Configures the host as a phone on Wi-Fi: Robolectric's own networks have no type names. */
	public static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that an intent names, through create, start, resume. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that this one starts, and starts it. */
	public static Activity followNext(Activity from, long timeoutMs) {
		final Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		return start(next[0]);
	}

	/** The screen's title and the texts of its visible views, one per line. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.length() > 0)
				text.append("   ").append(t).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
