/*
 * Tests the Alarms list screen, opened from the camera grid's menu as a user would, with notifying
 * set to Never so the screen loads alarms itself. menu reproduces a tap on an options menu item.
 * openAlarms, waitForAlarms and ids are shared with the other alarm tests. ids turns the grid's
 * adapter into a string such as a1;a2;, which waitForAlarms compares until it matches. Times and
 * dates are checked in the server's time zone, and the since value of later requests is matched
 * against the newest alarm shown.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J10: the day's alarms list, opened from the Alarms menu item, with the notifying service off. */
public class AlarmsListTest extends AppTest {

	/** Taps the options menu item with this title: its listener, else onOptionsItemSelected. */
	static void menu(Activity a, int title) {
		// A RoboMenu filled by the activity's own onCreateOptionsMenu serves as its options menu.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(a.getString(title))) {
				// Read by reflection from the field menuItemClickListener. If the item has none,
				// or it returns false, onOptionsItemSelected handles the item, as Android does.
				MenuItem.OnMenuItemClickListener l = ReflectionHelpers.getField(m.getItem(i), "menuItemClickListener");
				if (l == null || !l.onMenuItemClick(m.getItem(i)))
					a.onOptionsItemSelected(m.getItem(i));
				return;
			}
		// No item with that title fails the test.
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/** The camera grid's Alarms item, as a user opens the list. */
	static ActivityController<AlarmsActivity> openAlarms() {
		Activity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		menu(cameras, R.string.menuAlarms);
		// Returned as a controller so tests can pause and resume the screen.
		return Robolectric.buildActivity(AlarmsActivity.class, shadowOf(cameras).getNextStartedActivity()).setup();
	}

	/** Waits until the grid shows these alarm ids, in order ("a1;a2;"). */
	static void waitForAlarms(AlarmsActivity list, String ids) {
		// Polls up to 20 seconds, comparing the adapter's items in order rather than the visible
		// children.
		AppDriver.waitFor("alarms " + ids + " in the grid", () -> ids.equals(ids(list.getGrid())), 20000);
	}

	static String ids(GridView grid) {
		StringBuilder s = new StringBuilder();
		// With no adapter yet the result is an empty string, so waiting works before the first
		// load.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			s.append(((IAlarm) grid.getAdapter().getItem(i)).getId()).append(';');
		return s.toString();
	}

	private AlarmsActivity openWithServiceOff() {
		connectStandIn();
		app().getSettingsManager().setAlarmsNotify("Never");
		return openAlarms().get();
	}

	private static void search(AlarmsActivity list, String text) {
		menu(list, R.string.menuSearch);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's EditText is found by walking its view tree, filled, and submitted with the
		// positive button.
		editText(box.getWindow().getDecorView()).setText(text);
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static EditText editText(View v) {
		// Depth-first: returns the first EditText found, or null. A child holding one is searched
		// twice, once to test and once to return.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return v instanceof EditText ? (EditText) v : null;
	}

	@Test
	public void theAlarmsItemShowsTodaysAlarmsNewestFirstWithThumbnails() {
		AlarmsActivity list = openWithServiceOff();
		waitForAlarms(list, "a1;a2;a3;");
		// The title is alarmsTitle, a space, and today's short date in the server's time zone.
		assertEquals(app().getString(R.string.alarmsTitle) + " " + DateTimeFormat.shortDate().print(LocalDate.now(app().getServerTimeZone())), list.getTitle().toString());
		GridView grid = list.getGrid();
		// The tile's time is the server's clock time (the device here runs on UTC).
		String at = DateTimeFormat.shortTime().print(new DateTime(server.data().alarm("a1").time.toEpochMilli(), app().getServerTimeZone()));
		assertEquals("Motion: Lobby " + at, ((TextView) grid.getChildAt(0).findViewById(R.id.gridItemTitle)).getText().toString());
		// Each of the first three tiles must stop showing R.drawable.alarm once its thumbnail
		// arrives.
		AppDriver.waitFor("the thumbnails", () -> {
			for (int i = 0; i < 3; i++)
				if (shadowOf(((ImageView) grid.getChildAt(i).findViewById(R.id.gridItemImage)).getDrawable()).getCreatedFromResId() == R.drawable.alarm)
					return false;
			return true;
		}, 20000);
	}

	@Test
	public void changeDateShowsThatDaysAlarmsOrNone() {
		AlarmsActivity list = openWithServiceOff();
		waitForAlarms(list, "a1;a2;a3;");
		LocalDate today = LocalDate.now(app().getServerTimeZone());
		// Yesterday holds a4 and a5. Thirty days back holds none, so the error text shows
		// alarmsNone and the title drops the date.
		pickDate(list, today.minusDays(1));
		waitForAlarms(list, "a4;a5;");
		pickDate(list, today.minusDays(30));
		TextView none = list.findViewById(R.id.alarmsErrorText);
		AppDriver.waitFor("the no alarms text", () -> none.isShown(), 20000);
		assertEquals(app().getString(R.string.alarmsNone), none.getText().toString());
		assertEquals(app().getString(R.string.alarmsTitle), list.getTitle().toString());
	}

	private static void pickDate(AlarmsActivity list, LocalDate day) {
		menu(list, R.string.menuChangeDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchFiltersByNameAndASingleMatchOpensItsDetailsThenRefreshShowsTheWholeDay() {
		AlarmsActivity list = openWithServiceOff();
		waitForAlarms(list, "a1;a2;a3;");
		search(list, "lobby");
		// A search starts a separate results screen; followNext returns the activity the list
		// started, waiting up to the given time.
		AlarmsActivity results = (AlarmsActivity) AppDriver.followNext(list, 5000);
		waitForAlarms(results, "a1;a3;");
		assertEquals(app().getString(R.string.searchResults) + " (lobby)", results.getTitle().toString());

		// "door" matches only a3, so the results screen opens its details itself and finishes.
		search(list, "door");
		AlarmsActivity single = (AlarmsActivity) AppDriver.followNext(list, 5000);
		Activity details = AppDriver.followNext(single, 20000);
		assertTrue(single.isFinishing());
		assertEquals("Door forced: Lobby (a3)", details.getTitle().toString());

		// The single match cleared the search: Refresh reloads the whole day, with a new alarm.
		server.raiseAlarm("2", "Motion: Parking");
		// Refresh on the first list reloads the whole day, with n1 first.
		menu(list, R.string.menuRefresh);
		waitForAlarms(list, "n1;a1;a2;a3;");
		assertFalse(list.isFinishing());
	}

	@Test
	public void theRefreshTimerAsksOnlyForAlarmsSinceTheNewestShown() {
		connectStandIn();
		app().getSettingsManager().setAlarmsNotify("Never");
		// With a refresh time of 1, the timer fetches n1 without a manual refresh.
		app().getSettingsManager().setAlarmsRefreshTime(1);
		ActivityController<AlarmsActivity> screen = openAlarms();
		AlarmsActivity list = screen.get();
		waitForAlarms(list, "a1;a2;a3;");
		server.raiseAlarm("2", "Motion: Parking");
		waitForAlarms(list, "n1;a1;a2;a3;");
		String polled = null;
		// The first request with ?since= is the timer's. Its value runs from after since= up to
		// the last space of the recorded request line, and is URL-decoded.
		for (String r : server.requests())
			if (polled == null && r.contains("?since="))
				polled = URLDecoder.decode(r.substring(r.indexOf("since=") + 6, r.lastIndexOf(' ')), StandardCharsets.UTF_8);
		// Parsed with an offset pattern, the since value must equal a1's time to the millisecond:
		// a1 was the newest tile before n1.
		assertEquals(polled, server.data().alarm("a1").time.toEpochMilli(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseMillis(polled));
		screen.pause();
	}

	@Test
	public void aTileLeftShownByAFailedReloadStillOpensItsAlarm() {
		connectStandIn();
		app().getSettingsManager().setAlarmsNotify("Never");
		ActivityController<AlarmsActivity> screen = openAlarms();
		AlarmsActivity list = screen.get();
		waitForAlarms(list, "a1;a2;a3;");
		// The user leaves and comes back while the server is gone: the reload fails, the day's tiles stay.
		server.stop();
		// Resuming reloads the list; with the server stopped, that reload fails and the day's
		// tiles stay.
		screen.pause().resume();
		AppDriver.waitFor("the failed reload", () -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
		GridView grid = list.getGrid();
		// Tapping the second tile still starts the details with SymphonyAlarmId set to a2, so the
		// tile keeps its alarm after the failed reload.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("a2", shadowOf(list).getNextStartedActivity().getStringExtra("SymphonyAlarmId"));
		screen.pause();
	}
}
