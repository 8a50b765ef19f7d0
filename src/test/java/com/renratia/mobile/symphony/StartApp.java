package com.renratia.mobile.symphony;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric from the manifest's launcher activity, as Android would, and
 * follows the screens it opens by itself, printing each screen's title and visible texts.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Launches the app and follows up to the given number of screens; returns them in order. */
	public static List<Activity> walk(int screens) {
		AppDriver.onWifi();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		List<Activity> shown = new ArrayList<Activity>();
		Activity activity = AppDriver.start(main);
		while (true) {
			System.out.print(AppDriver.describe(activity));
			shown.add(activity);
			if (shown.size() == screens)
				return shown;
			activity = AppDriver.followNext(activity, 5000);
		}
	}

	@Test
	public void start() {
		walk(4);
	}
}
