/*
 * Checks connecting to a saved server, both through the app's screens and through its connection
 * manager, against a local test server. Most tests save a server, clear the current connection,
 * and open the camera grid, which starts the server list, where tapServer taps the first row. They
 * then wait on the main looper for the list to close or for an alert dialog with a known message.
 * Two tests call IConnectionManager directly, one drives the server list's context menu through
 * ServerConnectionsTest's helpers, and one reads the about screen's preference summaries.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectTest extends AppTest {

	/** Opens the camera grid with no current server: it opens the server list, where the row is tapped. */
	private Activity tapServer(ActivityController<CamerasActivity> grid) {
		// With no current connection, the grid starts the server list; followNext waits for that
		// intent and starts the list.
		Activity list = AppDriver.followNext(grid.get(), 5000);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		shadowOf(rows).performItemClick(0);
		return list;
	}

	@Test
	public void tappingASavedServerLogsInAndTheGridShowsItsCameras() {
		saveStandIn("admin", "admin");
		// Clearing the current connection is what sends the grid to the server list, even though a
		// server is saved.
		app().getConnectionManager().setCurrentConnection(null);
		ActivityController<CamerasActivity> grid = Robolectric.buildActivity(CamerasActivity.class).setup();
		final Activity list = tapServer(grid);
		// The list finishes itself once the login succeeds, so its finishing marks the end of the
		// connect.
		AppDriver.waitFor("the server list to close", list::isFinishing, 20000);
		assertTrue(app().getConnectionManager().isConnected());
		grid.pause();
		// The list's result is not delivered to the grid automatically, so the test hands it over
		// itself between pause and resume, with the list's result code.
		shadowOf(grid.get()).receiveResult(new Intent(grid.get(), list.getClass()), shadowOf(list).getResultCode(), null);
		grid.resume();
		final GridView cameras = grid.get().getGrid();
		AppDriver.waitFor("the cameras", () -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 3, 20000);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 3; i++)
			names.append(((ICamera) cameras.getAdapter().getItem(i)).getName()).append(';');
		assertEquals("Lobby;Parking;Phone upload;", names.toString());
	}

	@Test
	public void aWrongPasswordShowsTheLoginErrorWithRetryAndCancel() {
		saveStandIn("admin", "wrong");
		app().getConnectionManager().setCurrentConnection(null);
		tapServer(Robolectric.buildActivity(CamerasActivity.class).setup());
		// The message is matched by prefix, since it may hold more text after the 403 error text.
		AppDriver.waitFor("the login error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(app().getString(R.string.connectError403)), 20000);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button carries the refreshButton label and serves as Retry, next to Cancel.
		assertEquals(app().getString(R.string.refreshButton), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app().getString(R.string.cancel), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(app().getConnectionManager().isConnected());
	}

	@Test
	public void aServerBelowApi2IsRefusedWithTheVersionError() {
		saveStandIn("admin", "admin", "--api", "1");
		app().getConnectionManager().setCurrentConnection(null);
		tapServer(Robolectric.buildActivity(CamerasActivity.class).setup());
		// The expected text puts the server's version "1.0" into the connectError009 template,
		// because the server was started with --api 1.
		String refused = String.format(app().getString(R.string.connectError009), "1.0");
		AppDriver.waitFor("the version error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		assertFalse(app().getConnectionManager().isConnected());
	}

	@Test
	public void anAbortedConnectIsDroppedAndTheNextOneLogsIn() {
		ServerConnection standIn = saveStandIn("admin", "admin");
		standIn.setCachedHostName("127.0.0.1");
		IConnectionManager manager = app().getConnectionManager();
		manager.setCurrentConnection(standIn);
		// The callback given to connect calls abort and returns false; connect must then fail and
		// leave the connectError500 text as the app's last error.
		assertFalse(manager.connect(() -> { manager.abort(); return false; }));
		assertEquals(app().getString(R.string.connectError500), app().getLastError());
		// A second connect whose callback only returns false must succeed, so the aborted attempt
		// must leave nothing that blocks the next one.
		assertTrue(manager.connect(() -> false));
		assertTrue(manager.isConnected());
	}

	@Test
	public void theServerListsContextMenuDisconnects() {
		connectStandIn();
		Activity list = Robolectric.buildActivity(com.renratia.mobile.symphony.ui.activities.ConnectionsActivity.class).setup().get();
		assertTrue(ServerConnectionsTest.rowConnected(list, 0));
		// On a row that is already connected, the context menu's connect item disconnects, and the
		// row's connected mark must clear as well.
		ServerConnectionsTest.contextItem(list, 0, ServerConnectionsTest.CONNECT_ID);
		assertFalse(app().getConnectionManager().isConnected());
		assertFalse(ServerConnectionsTest.rowConnected(list, 0));
	}

	@Test
	public void aboutShowsClientVersionAgentApiAndStatus() {
		connectStandIn("--api", "6");
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference serverInfo = settings.findPreference("serverInfoPref");
		// The click listener is called directly instead of clicking a view; the about screen it
		// starts is then opened with followNext.
		serverInfo.getOnPreferenceClickListener().onPreferenceClick(serverInfo);
		PreferenceActivity about = (PreferenceActivity) AppDriver.followNext(settings, 5000);
		assertTrue(about.findPreference("versionPref").getSummary().toString().contains("1.0"));
		assertEquals(app().getConnectionManager().getConnectedServerInformation().getServerAgent(), about.findPreference("serverInfoPref").getSummary().toString());
		assertTrue(about.findPreference("serverInfoPref").getSummary().toString().contains("stand-in"));
		assertEquals("API 6", about.findPreference("serverAPIInfoPref").getSummary().toString());
		assertEquals("OK", about.findPreference("serverStatusPref").getSummary().toString());
	}
}
