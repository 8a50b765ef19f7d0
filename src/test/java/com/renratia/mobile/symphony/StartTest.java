/*
 * Starts the app through StartApp.walk, which follows the first four screens it opens by itself.
 * One test checks their order and the version text on the first screen. The other installs
 * ShadowCloseGuard and fails if any object left unclosed during the start is a database cursor.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.ServerDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

public class StartTest extends AppTest {

	@Test
	public void launcherShowsVersionThenGridThenServerListThenAddServer() {
		List<Activity> screens = StartApp.walk(4);
		assertEquals(SplashActivity.class, screens.get(0).getClass());
		assertTrue(AppDriver.describe(screens.get(0)).contains("Version 1.0"));
		assertEquals(CamerasActivity.class, screens.get(1).getClass());
		assertEquals(ConnectionsActivity.class, screens.get(2).getClass());
		assertEquals(ServerDetailsActivity.class, screens.get(3).getClass());
		assertEquals("Add server", screens.get(3).getTitle().toString());
	}

	@Test
	@Config(shadows = ShadowCloseGuard.class)
	public void theStartLeavesNoDatabaseCursorOpen() {
		// Clears close-guard errors left by earlier work, so only those from this start are
		// checked.
		ShadowCloseGuard.reset();
		StartApp.walk(4);
		// String.valueOf turns a missing message into "null", so an error without a message does
		// not throw here.
		for (Throwable open : ShadowCloseGuard.getErrors())
			assertFalse(String.valueOf(open.getMessage()), String.valueOf(open.getMessage()).contains("Cursor"));
	}
}
