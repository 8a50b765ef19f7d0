/*
 * Exercises the camera grid screen (CamerasActivity) against a local test server that AppTest
 * connects to. Each test opens a grid through a Robolectric controller kept in opened, then polls
 * until the adapter, the laid-out tiles or a tile's title colour change. Helpers read tiles by
 * child index, list the adapter's camera names, and run options menu items by filling a fresh
 * RoboMenu from the activity and clicking the item whose title matches a string resource. Searches
 * go through open() as well, so the After hook pauses the result grids together with the first
 * one.
 */
package com.renratia.mobile.symphony;

import static com.renratia.mobile.symphony.LiveJpegTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The camera grid (CamerasActivity) against the stand-in: thumbnails, their marks, Refresh, Search, scroll position. */
public class CameraGridTest extends AppTest {

	/**
	 * Holds every controller built by open() or by the cancel test; leaveGrids pauses each one in
	 * turn, including grids that a search opened.
	 */
	private final List<ActivityController<CamerasActivity>> opened = new ArrayList<>();

	/** Leaves the grids, which stops their image timers. */
	@After
	public void leaveGrids() {
		for (ActivityController<CamerasActivity> c : opened)
			c.pause();
	}

	/** Opens a grid (with a search's intent, or none) and waits for its cameras. */
	private ActivityController<CamerasActivity> open(Intent intent, int count) {
		// setup() runs create, start and resume in one call, but the cameras arrive later, so the
		// grid must not be read until the wait below ends.
		ActivityController<CamerasActivity> c = Robolectric.buildActivity(CamerasActivity.class, intent).setup();
		opened.add(c);
		GridView grid = c.get().getGrid();
		// The wait also ends once the activity is finishing. A one-match search opens the live
		// view and closes its own grid, so that grid never fills and a wait on the count alone
		// would time out. Otherwise the adapter must hold exactly count cameras and at least one
		// tile must be laid out, because thumbnail() and titleColour() read children.
		run("the cameras", () -> c.get().isFinishing() || grid.getAdapter() != null && grid.getAdapter().getCount() == count
				&& grid.getChildCount() > 0, 20000);
		return c;
	}

	/**
	 * Gives null while the tile's drawable is absent or is not a BitmapDrawable, so it can act as
	 * a wait condition; i indexes laid-out children, not adapter positions.
	 */
	private static Bitmap thumbnail(GridView grid, int i) {
		ImageView image = grid.getChildAt(i).findViewById(R.id.gridItemImage);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/**
	 * The cast assumes the title's background is a ColorDrawable; the tests compare this colour
	 * with the warningTitleBackground and errorTitleBackground resources.
	 */
	private static int titleColour(GridView grid, int i) {
		TextView title = grid.getChildAt(i).findViewById(R.id.gridItemTitle);
		return ((ColorDrawable) title.getBackground()).getColor();
	}

	/**
	 * Names in adapter order, each followed by ';'. For example, the three cameras give
	 * "Lobby;Parking;Phone upload;".
	 */
	private static String names(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.append(((ICamera) grid.getAdapter().getItem(i)).getName()).append(';');
		return names.toString();
	}

	/** Runs the options menu item that has this title, through the item's own listener. */
	private static void menu(Activity a, int title) {
		// The menu is built by the activity's own onCreateOptionsMenu, so clicking runs whatever
		// listener the screen set on the item; items are matched by their resolved title text, not
		// by id.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(a.getString(title))) {
				((RoboMenuItem) item).click();
				return;
			}
		}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/** Searches from the grid's menu and opens the grid that the search starts. */
	private CamerasActivity search(CamerasActivity a, String text, int count) {
		menu(a, R.string.menuSearch);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) box.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] next = new Intent[1];
		run("the search", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 5000);
		return open(next[0], count).get();
	}

	@Test
	public void theGridShowsEachCameraWithItsThumbnailAtTheTileSizeAndRefreshReloadsIt() {
		connectStandIn("--api", "6");
		// Thumbnails load 100 ms after the list for the tiles laid out by then; here the layout
		// waits for the test's looper, so a short refresh lets late tiles catch up.
		app().getSettingsManager().setImageRefreshTime(1);
		CamerasActivity a = open(null, 3).get();
		GridView grid = a.getGrid();
		run("the thumbnails", () -> grid.getChildCount() == 3 && thumbnail(grid, 0) != null
				&& thumbnail(grid, 1) != null && thumbnail(grid, 2) != null, 20000);
		assertEquals("Lobby;Parking;Phone upload;", names(grid));
		// The expected tile is half the grid's width with a 4:3 height. For example, a width of
		// 320 gives 160x120, the same size that the stale-thumbnail test finds in its requests.
		int w = a.getWidth() / 2, h = w * 3 / 4;
		for (int i = 0; i < 3; i++)
			assertEquals(w + "x" + h, thumbnail(grid, i).getWidth() + "x" + thumbnail(grid, i).getHeight());
		// Cameras 1, 2 and 9 must each have been fetched with 200 at exactly that size.
		for (String id : new String[] { "1", "2", "9" })
			assertTrue(count(server, 0, "GET /cameras/" + id + "/thumbnail?width=" + w + "&height=" + h + " 200") > 0);
		// A reload is detected by adapter identity, since only a new adapter object ends the wait
		// below.
		ListAdapter first = grid.getAdapter();
		menu(a, R.string.menuRefresh);
		run("the list reloaded", () -> grid.getAdapter() != first, 20000);
		// Two list requests are expected: the one when the grid opened and the one from Refresh.
		assertEquals(2, count(server, 0, "GET /cameras 200"));
	}

	@Test
	public void staleAndFailedThumbnailsAreMarkedAndTheRefreshButtonRecoversALostList() throws Exception {
		connectStandIn("--api", "6", "--fps", "0");
		app().getSettingsManager().setImageRefreshTime(1);
		CamerasActivity a = open(null, 3).get();
		GridView grid = a.getGrid();
		// The first tile's title turning the warning colour marks a stale thumbnail; the 304
		// replies checked next show that the server answered Not Modified.
		run("a stale thumbnail", () -> grid.getChildCount() == 3 && titleColour(grid, 0) == a.getColor(R.color.warningTitleBackground), 20000);
		assertTrue(count(server, 0, "GET /cameras/1/thumbnail?width=160&height=120 304") > 0);
		int port = server.port();
		// With the server gone, the next thumbnail fetch fails and the title must switch to the
		// error colour.
		server.stop();
		run("a failed thumbnail", () -> titleColour(grid, 0) == a.getColor(R.color.errorTitleBackground), 20000);
		// A refresh while the server is down loses the list, so the grid is hidden and the refresh
		// button shows in its place.
		menu(a, R.string.menuRefresh);
		View button = a.findViewById(R.id.refreshButton);
		run("the error", () -> button.getVisibility() == View.VISIBLE, 20000);
		assertEquals(View.GONE, grid.getVisibility());
		// The server comes back on the old port, so the saved connection reaches it again;
		// clicking the button must reload three cameras and hide the button.
		server = restart(port);
		button.performClick();
		run("the grid again", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 20000);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void searchFiltersTheGridByNameAndOneMatchOpensItLive() {
		connectStandIn("--api", "6");
		CamerasActivity a = open(null, 3).get();
		// "P" matches Parking and Phone upload but not Lobby; the results open as a new grid
		// titled with searchResults.
		CamerasActivity results = search(a, "P", 2);
		assertEquals(a.getString(R.string.searchResults), results.getTitle().toString());
		assertEquals("Parking;Phone upload;", names(results.getGrid()));
		// "lob" finds "Lobby", so name matching ignores case; with a single match the results grid
		// finishes and starts the JPEG live view, and that camera becomes the app's current
		// camera.
		CamerasActivity one = search(results, "lob", 1);
		assertTrue(one.isFinishing());
		Intent live = shadowOf(one).getNextStartedActivity();
		assertEquals(CameraActivityJPEG.class.getName(), live.getComponent().getClassName());
		assertEquals("Lobby", app().getCamera().getName());
	}

	@Test
	public void theGridComesBackAtItsScrollPosition() {
		connectStandIn("--api", "6");
		app().getSettingsManager().setNumColumnsPortrait(1);
		ActivityController<CamerasActivity> c = open(null, 3);
		GridView grid = c.get().getGrid();
		stroke(grid, 100, 400, 100, 50, 1100);
		// The app stores the grid's scroll position; the test waits for a non-zero value before
		// leaving the screen, so there is something to restore.
		run("the scroll stored", () -> app().getCameraScrollPosition() > 0, 5000);
		int first = grid.getFirstVisiblePosition();
		assertTrue(first > 0);
		// Another screen covers the grid, then the user comes back to it.
		c.pause().stop();
		// The same activity instance is restarted, not recreated, so the check is that the grid
		// returns to the stored first visible position once its list is back.
		c.restart().start().resume();
		run("the grid", () -> grid.getAdapter() != null && grid.getChildCount() > 0, 20000);
		assertEquals(first, grid.getFirstVisiblePosition());
	}

	@Test
	public void cancellingTheLoadingBoxDropsTheListStillOnItsWay() {
		connectStandIn("--api", "6");
		// The user taps Cancel while the list request is on its way; the screen handles the tap first.
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now queue on the paused executor instead of running, so the list request
		// cannot complete before the Cancel tap on the loading dialog.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<CamerasActivity> c = Robolectric.buildActivity(CamerasActivity.class).setup();
		opened.add(c);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The queued list work runs only now, and idling the looper delivers its result, which
		// must be dropped: the adapter stays null and the cancel has already sent the user to the
		// server list.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConnectionsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(c.get().getGrid().getAdapter());
	}
}
