/*
 * Checks the settings screen against the values stored in the app's SQLite database and against
 * their effects elsewhere. These are the grid's column count, the alarm schedule, the server
 * status shown on About, and video quality on an RTSP server. stored reads a row straight from a
 * table, while tapRow and choose drive a preference and its dialog as a user would. STORED pairs
 * each list preference key with the name its value is stored under.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

	@After
	public void leaveScreens() {
		DioTest.leave();
	}

	/** A value as the app's SQLite table (Settings or Usage) holds it. */
	static String stored(String table, String name) {
		// The database file is named Symphony and is opened read-only, so the query cannot change
		// what the app stores.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("Symphony").getPath();
		// The name column is the table name without a trailing s: Settings gives SettingName,
		// while Usage, having none, gives UsageName. Both the database and the cursor close when
		// the method returns.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE " + table.replaceAll("s$", "") + "Name=?", new String[] { name })) {
			// Column 1 holds the value; the method returns null when no row has that name.
			return c.moveToFirst() ? c.getString(1) : null;
		}
	}

	/** Taps the row of the preference with this key. */
	static void tapRow(PreferenceActivity screen, String key) {
		ListAdapter rows = screen.getListView().getAdapter();
		int position = 0;
		// Finds the list position whose item is the very Preference object with that key, so the
		// key must be on the screen.
		while (rows.getItem(position) != screen.findPreference(key))
			position++;
		// Clicking through the ListView shadow reaches the preference's own click handling, which
		// opens its dialog.
		shadowOf(screen.getListView()).performItemClick(position);
	}

	/** Taps the preference's row and, in its dialog, the entries at these indexes (then OK if several). */
	static void choose(PreferenceActivity settings, String key, int... entries) {
		tapRow(settings, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int entry : entries)
			shadowOf(dialog).clickOnItem(entry);
		// A multi-choice dialog stays open after item clicks, so OK is pressed to commit the
		// choices.
		if (dialog.isShowing())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog may close after the click returns, so the test waits up to 5000 ms.
		AppDriver.waitFor("the dialog to close", () -> !dialog.isShowing(), 5000);
	}

	private static final String[][] STORED = { { "timeout", "ServerTimeout" }, { "imageLoad", "LoadImagesOnStartup" },
			{ "imageRefresh", "ImageRefresh" }, { "imageRefreshTime", "ImageRefreshTime" }, { "camerasRefresh", "CamerasRefresh" },
			{ "camerasRefreshTime", "CamerasRefreshTime" }, { "numColumnsPortrait", "NumImageColsPortrait" },
			{ "numColumnsLandscape", "NumImageColsLandscape" }, { "alarmsImageLoad", "LoadAlarmImages" }, { "alarmsRefresh", "AlarmsRefresh" },
			{ "alarmsRefreshTime", "AlarmsRefreshTime" }, { "alarmsNotify", "AlarmsNotify" }, { "dioRefreshTime", "DIORefreshTime" },
			{ "rulesRefreshTime", "RulesRefreshTime" }, { "transmitRes", "TransmitResolution" }, { "transmitFPS", "TransmitFPS" } };

	@Test
	public void settingsShowTheStoredValuesAndAChosenColumnCountIsStoredAndShapesTheGrid() {
		connectStandIn();
		ActivityController<CamerasActivity> grid = Robolectric.buildActivity(CamerasActivity.class).setup();
		DioTest.clickMenu(grid.get(), R.string.menuSettings);
		Intent open = shadowOf(grid.get()).getNextStartedActivity();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, open).setup();
		SettingsActivity settings = controller.get();
		for (String[] pair : STORED) {
			ListPreference pref = (ListPreference) settings.findPreference(pair[0]);
			// Each list preference shows the stored value, with pair[0] naming it in failure
			// messages, and its summary is the entry text for that value.
			assertEquals(pair[0], stored("Settings", pair[1]), pref.getValue());
			assertEquals(pair[0], pref.getEntry(), pref.getSummary());
		}
		assertEquals("None", settings.findPreference("alarmsNotifyMethod").getSummary());
		assertEquals("JPEG", settings.findPreference("liveVideoFormat").getSummary());
		// With JPEG as the live format, video quality is disabled.
		assertFalse(settings.findPreference("videoQuality").isEnabled());

		// Index 2 of the portrait column entries shows "3" and is stored as the text "3".
		choose(settings, "numColumnsPortrait", 2);
		assertEquals("3", settings.findPreference("numColumnsPortrait").getSummary());
		assertEquals("3", stored("Settings", "NumImageColsPortrait"));
		// Settings is paused and stopped before the grid gets its result, keeping Android's order
		// for leaving a screen.
		controller.pause().stop();
		grid.pause();
		// The grid receives a cancelled result for the settings intent, and after resuming it
		// starts a new CamerasActivity whose grid uses the stored 3 columns.
		shadowOf(grid.get()).receiveResult(open, Activity.RESULT_CANCELED, null);
		grid.resume();
		CamerasActivity again = (CamerasActivity) AppDriver.followNext(grid.get(), 5000);
		assertEquals(3, again.getGrid().getNumColumns());
	}

	@Test
	public void theErrorBoxOfAServerWhoseStatusIsNotOkOpensAboutWithThatStatus() {
		// The connection is saved and made current directly, so the grid opens against a server
		// reporting status code 503.
		ServerConnection connection = saveStandIn("admin", "admin");
		server.data().server.setProperty("statusCode", "503");
		app().getConnectionManager().setCurrentConnection(connection);
		Activity grid = DioTest.show(CamerasActivity.class, null);
		String title = app().getString(R.string.bridgeErrorBoxTitle);
		// The latest dialog must carry the error box title; any other latest dialog, or none,
		// keeps the wait going.
		AppDriver.waitFor("the error box", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next;
		// The loop discards each started intent until one targets SettingsActivity, since other
		// screens may start first.
		do {
			AppDriver.waitFor("the next screen", () -> shadowOf(grid).peekNextStartedActivity() != null, 5000);
			next = shadowOf(grid).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(SettingsActivity.class.getName()));
		// Settings, built from that intent, goes on by itself to a PreferenceActivity whose
		// serverStatusPref summary is the 503 text.
		PreferenceActivity about = (PreferenceActivity) AppDriver.followNext(DioTest.show(SettingsActivity.class, next), 5000);
		assertEquals(app().getString(R.string.connectError503), about.findPreference("serverStatusPref").getSummary().toString());
	}

	@Test
	public void notifyNeverStopsTheAlarmScheduleAndNotifyMethodsAreStoredAsABitMask() {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Checking entries 0 and 1 stores their bits, 1 + 2 = 3, and the summary lists both names.
		choose(settings, "alarmsNotifyMethod", 0, 1);
		assertEquals("3", stored("Settings", "AlarmsNotifyMethod"));
		assertTrue(settings.findPreference("alarmsNotifyMethod").getSummary().toString().endsWith("Sound, Vibrate"));

		// One alarm is scheduled while notifying is on; choosing Never, index 0, removes it and
		// disables the method choice.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		choose(settings, "alarmsNotify", 0);
		assertEquals("Never", stored("Settings", "AlarmsNotify"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertFalse(settings.findPreference("alarmsNotifyMethod").isEnabled());
	}

	@Test
	public void onAnRtspServerTheVideoQualityIsOfferedAndStored() {
		connectStandIn("--api", "7", "--rtsp");
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertEquals("RTSP (H.264)", settings.findPreference("liveVideoFormat").getSummary());
		assertTrue(settings.findPreference("videoQuality").isEnabled());
		assertEquals("Low (640x480)", settings.findPreference("videoQuality").getSummary());
		// Index 1 of the quality entries is stored as "1920x1080", which is read after pause and
		// stop.
		choose(settings, "videoQuality", 1);
		controller.pause().stop();
		assertEquals("1920x1080", stored("Settings", "VideoQuality"));
	}
}
