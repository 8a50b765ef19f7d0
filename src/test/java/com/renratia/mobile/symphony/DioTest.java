/*
 * Checks the DIO list screen against a local test server: opening it from the grid's menu,
 * toggling an output, the empty-list row, searching, reloading by menu and by timer, and
 * recovering after the server goes away. Static helpers open screens through controllers kept in
 * one shared list, follow the intent a screen started, click options menu items, and render the
 * list as text, one segment per row, so a single assertEquals checks names, directions and toggle
 * states. Rows are read only after the ListView has been measured and laid out at 480x800, because
 * a ListView has no child views until layout. After each test, leave() pauses and stops every
 * recorded screen and then clears the list.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.DioActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIn;

import java.util.ArrayList;
import java.util.List;

public class DioTest extends AppTest {

	/** The screens that a test opened; the user leaves them at its end, which stops their refresh timers. */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Creates, starts and resumes the screen, then records its controller for leave(); the tests
	 * pass a null intent when no extras are needed.
	 */
	static <T extends Activity> T show(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Shows the screen that this one started. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Waits up to 5 seconds for a screen to be started; the one-slot array lets the lambda
		// hand out the intent it took from the shadow's queue.
		Intent[] next = new Intent[1];
		AppDriver.waitFor("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
		return show(screen, next[0]);
	}

	static void leave() {
		for (ActivityController<?> controller : screens)
			controller.pause().stop();
		screens.clear();
	}

	@After
	public void leaveScreens() {
		leave();
	}

	/** The menu item with this title that the screen offers, or null. */
	static MenuItem menuItem(Activity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (a.getString(title).equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		// Gives null rather than failing, so a caller can test for an item that is absent;
		// clickMenu turns a null into a failed assertion named after the title.
		return null;
	}

	static void clickMenu(Activity a, int title) {
		MenuItem item = menuItem(a, title);
		assertNotNull(a.getString(title), item);
		((RoboMenuItem) item).click();
	}

	/** The list's row at this position, laid out as on a phone screen. */
	static View row(ListView list, int position) {
		// Measure and layout are repeated on every call, so the rows match the adapter as it is at
		// that moment.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; a row outside the 800-pixel height gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A tap on a row's toggle button; waits for the list that the screen then reloads. */
	static void tap(ListView list, int position, int toggle) {
		ToggleButton button = row(list, position).findViewById(toggle);
		ListAdapter shown = list.getAdapter();
		// The button is pressed before the click, as a touch would do it; the screen reloads the
		// list after a toggle, so the wait compares adapter identity.
		button.setPressed(true);
		button.performClick();
		AppDriver.waitFor("the reloaded list", () -> list.getAdapter() != shown, 20000);
	}

	/** What the rows show: name, direction (if any), the toggle's state and whether it is fixed. */
	static String rows(ListView list, int name, int direction, int toggle) {
		StringBuilder s = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty string.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = row(list, i);
			s.append(((TextView) row.findViewById(name)).getText());
			// A direction id of 0 means no direction is read; a row without that view is skipped
			// too.
			TextView d = direction == 0 ? null : row.findViewById(direction);
			if (d != null)
				s.append(' ').append(d.getText());
			ToggleButton state = row.findViewById(toggle);
			// For example, a checked toggle that is disabled adds " on fixed", so the row reads
			// "Door contact Input on fixed;".
			if (state != null)
				s.append(state.isChecked() ? " on" : " off").append(state.isEnabled() ? "" : " fixed");
			s.append(';');
		}
		return s.toString();
	}

	/** Types into the open search dialog and presses its Search button. */
	static void search(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The text field is found depth-first in the dialog's whole window, so this does not
		// depend on where the dialog places its custom view.
		editText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		// Children are searched depth-first and the first match wins; a view that is neither an
		// EditText nor a ViewGroup gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static String rows(ListView list) {
		return rows(list, R.id.dioName, R.id.dioDirection, R.id.dioState);
	}

	private static ListView loaded(DioActivity dio) {
		// This waits only for an adapter to exist, not for any particular contents.
		AppDriver.waitFor("the DIO list", () -> dio.getList().getAdapter() != null, 20000);
		return dio.getList();
	}

	@Test
	public void theDioItemOpensTheListAndAnOutputsToggleActivatesItOnTheServer() {
		connectStandIn("--api", "6");
		Activity grid = show(CamerasActivity.class, null);
		clickMenu(grid, R.string.menuDio);
		ListView list = loaded(follow(grid, DioActivity.class));
		// In the server's starting data, the input shows as on with its toggle disabled, and both
		// outputs are off.
		assertEquals("Door contact Input on fixed;Door relay Output off;Siren Output off;", rows(list));
		tap(list, 1, R.id.dioState);
		assertEquals("Door contact Input on fixed;Door relay Output on;Siren Output off;", rows(list));
		// Row 1 is d1: the toggle must reach the server, which sets the activated flag and logs a
		// POST to /dio/d1/activate answered with 202.
		assertTrue(server.data().dio("d1").activated);
		assertTrue(server.requests().contains("http POST /dio/d1/activate 202"));
	}

	@Test
	public void anEmptyListShowsTheNoDioRow() {
		connectStandIn("--api", "6");
		// The server's points are cleared after connecting but before the screen loads its list.
		server.data().dios.clear();
		// With no points, the list holds a single row whose name is the noDio text.
		assertEquals(app().getString(R.string.noDio) + ";", rows(loaded(show(DioActivity.class, null))));
	}

	@Test
	public void searchShowsThePointsWhoseNameHoldsTheTextInAnyCase() {
		connectStandIn("--api", "6");
		DioActivity dio = show(DioActivity.class, null);
		loaded(dio);
		clickMenu(dio, R.string.menuSearch);
		// "DOOR" in capitals matches both "Door" names, so the search ignores case; the results
		// open as a new screen titled with searchResults.
		search("DOOR");
		DioActivity found = follow(dio, DioActivity.class);
		assertEquals("Door contact Input on fixed;Door relay Output off;", rows(loaded(found)));
		assertEquals(app().getString(R.string.searchResults), found.getTitle().toString());
	}

	@Test
	public void refreshAndThenTheRefreshTimerReloadTheList() {
		connectStandIn("--api", "6");
		DioActivity dio = show(DioActivity.class, null);
		ListView list = loaded(dio);
		server.data().dio("d3").activated = true;
		// The refresh time is set to 1 before the menu refresh; the second server change below
		// then shows up with no further action, only through the timer.
		app().getSettingsManager().setDioRefreshTime(1);
		clickMenu(dio, R.string.menuRefresh);
		AppDriver.waitFor("the refreshed list", () -> rows(list).endsWith("Siren Output on;"), 20000);
		server.data().dio("d1").activated = true;
		AppDriver.waitFor("the timer's reload", () -> rows(list).contains("Door relay Output on;"), 20000);
	}

	@Test
	public void whenTheServerIsGoneTheErrorShowsWithARefreshButtonThatReloadsOnceItIsBack() throws Exception {
		connectStandIn("--api", "6");
		DioActivity dio = show(DioActivity.class, null);
		ListView list = loaded(dio);
		int port = server.port();
		server.stop();
		clickMenu(dio, R.string.menuRefresh);
		Button refresh = dio.findViewById(R.id.refreshButton);
		AppDriver.waitFor("the error", () -> refresh.getVisibility() == View.VISIBLE, 20000);
		TextView error = dio.findViewById(R.id.dioErrorText);
		assertTrue(error.isShown() && error.getText().length() > 0 && !list.isShown());
		// The server restarts on the old port, with --http-only as saveStandIn uses, so the saved
		// connection reaches it again.
		server = StandIn.start(port, "--api", "6", "--http-only");
		// This change is made while the screen shows the error, so it can appear only through the
		// reload that the button starts.
		server.data().dio("d3").activated = true;
		refresh.performClick();
		AppDriver.waitFor("the list", list::isShown, 20000);
		assertEquals("Door contact Input on fixed;Door relay Output off;Siren Output on;", rows(list));
		assertFalse(error.isShown());
	}

	@Test
	public void aToggleInSearchResultsShowsTheNewState() {
		connectStandIn("--api", "6");
		DioActivity dio = show(DioActivity.class, null);
		loaded(dio);
		clickMenu(dio, R.string.menuSearch);
		search("relay");
		ListView list = loaded(follow(dio, DioActivity.class));
		assertEquals("Door relay Output off;", rows(list));
		// A toggle in a results screen reloads that screen, which must still show only the match,
		// now on.
		tap(list, 0, R.id.dioState);
		assertEquals("Door relay Output on;", rows(list));
	}
}
