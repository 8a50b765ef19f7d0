/*
 * Drives the server list and its add/edit form through Robolectric and checks what the connection
 * manager keeps after AppDriver.restart. fillAndSave fills every field and presses Back, which
 * saves or shows an error. contextItem fakes a context-menu choice on a row, and row and
 * rowConnected read a row's texts and icon through the list's adapter. After a form closes, each
 * test pauses and resumes the list before reading its rows.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class ServerConnectionsTest extends AppTest {

	/**
	 * These are the menu item ids ConnectionsActivity's handlers receive: INSERT_ID as an options
	 * item, the other three as context items here.
	 */
	static final int INSERT_ID = 1, CONNECT_ID = 2, EDIT_ID = 3, DELETE_ID = 4;

	/** Types into the add/edit server form and presses Back, which saves it. */
	static Activity fillAndSave(Activity form, String description, String address, String port, String user, String password, boolean isDefault) {
		((EditText) form.findViewById(R.id.serverDescription)).setText(description);
		((EditText) form.findViewById(R.id.serverAddress)).setText(address);
		((EditText) form.findViewById(R.id.serverPort)).setText(port);
		((EditText) form.findViewById(R.id.serverUserName)).setText(user);
		((EditText) form.findViewById(R.id.serverPassword)).setText(password);
		((CheckBox) form.findViewById(R.id.serverDefault)).setChecked(isDefault);
		// Back saves the form or, when a field is rejected, shows an error while the form stays
		// open.
		form.onBackPressed();
		return form;
	}

	/** Chooses an item of the server list's context menu on a row. */
	static void contextItem(Activity list, int position, int itemId) {
		final ListView view = (ListView) list.findViewById(android.R.id.list);
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view, position, position);
		// RoboMenuItem is subclassed so getMenuInfo returns the row's info, the way Android passes
		// the long-pressed row to onContextItemSelected.
		list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String row(Activity list, int position) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// The row view is built fresh from the adapter rather than taken from the screen, so it
		// shows the adapter's current data.
		android.view.View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	static boolean rowConnected(Activity list, int position) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		android.widget.ImageView icon = (android.widget.ImageView) view.getAdapter().getView(position, null, view).findViewById(android.R.id.icon);
		// True only when the icon was made from R.drawable.d_connected.
		return org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.d_connected;
	}

	@Test
	public void addEditMakeDefaultDeleteAndKeepAcrossRestart() {
		ActivityController<ConnectionsActivity> list = Robolectric.buildActivity(ConnectionsActivity.class).setup();
		// An empty list opens the add-server screen by itself.
		final Activity add = fillAndSave(AppDriver.followNext(list.get(), 5000), "Office", "127.0.0.1", "8433", "admin", "secret", false);
		// Waits up to 5000 ms for the form to finish before reading the list.
		AppDriver.waitFor("the form to close", add::isFinishing, 5000);
		// The list is paused and resumed, as when returning from the form, before its rows are
		// read.
		list.pause().resume();
		assertEquals(1, ((ListView) list.get().findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("Office|127.0.0.1", row(list.get(), 0));

		contextItem(list.get(), 0, EDIT_ID);
		final Activity edit = AppDriver.followNext(list.get(), 5000);
		assertEquals("Office", ((EditText) edit.findViewById(R.id.serverDescription)).getText().toString());
		// The edit changes the description and port and sets the default flag.
		fillAndSave(edit, "Head office", "127.0.0.1", "8500", "admin", "secret", true);
		AppDriver.waitFor("the form to close", edit::isFinishing, 5000);
		list.pause().resume();
		assertEquals("Head office|127.0.0.1", row(list.get(), 0));

		// After the restart, the one saved connection carries the edited values and is the
		// default.
		AppDriver.restart();
		List<IServerConnection> saved = app().getConnectionManager().getExistingConnections();
		assertEquals(1, saved.size());
		assertEquals("Head office", saved.get(0).getServerDescription());
		assertEquals(8500, saved.get(0).getServerPort());
		assertTrue(app().getConnectionManager().getDefaultConnection() != null);

		ActivityController<ConnectionsActivity> relaunched = Robolectric.buildActivity(ConnectionsActivity.class).setup();
		contextItem(relaunched.get(), 0, DELETE_ID);
		// Delete asks first, and pressing the positive button confirms it.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row goes once the deletion completes, and the restart after it shows that nothing
		// was kept.
		AppDriver.waitFor("the row to go", () -> ((ListView) relaunched.get().findViewById(android.R.id.list)).getAdapter().getCount() == 0, 5000);
		AppDriver.restart();
		assertFalse(app().getConnectionManager().hasExistingConnections());
	}

	@Test
	public void aNewDefaultServerClearsTheOldDefault() {
		ActivityController<ConnectionsActivity> list = Robolectric.buildActivity(ConnectionsActivity.class).setup();
		// Both servers are saved as default; after the restart exactly one connection is default,
		// the later one, Branch.
		final Activity office = fillAndSave(AppDriver.followNext(list.get(), 5000), "Office", "127.0.0.1", "8433", "admin", "secret", true);
		AppDriver.waitFor("the form to close", office::isFinishing, 5000);
		list.pause().resume();
		// INSERT_ID opens a fresh add-server form from the options menu, since the list is no
		// longer empty.
		list.get().onOptionsItemSelected(new RoboMenuItem(INSERT_ID));
		final Activity branch = fillAndSave(AppDriver.followNext(list.get(), 5000), "Branch", "127.0.0.1", "8500", "guard", "night-shift", true);
		AppDriver.waitFor("the form to close", branch::isFinishing, 5000);

		AppDriver.restart();
		int defaults = 0;
		for (IServerConnection connection : app().getConnectionManager().getExistingConnections())
			defaults += connection.isDefault() ? 1 : 0;
		assertEquals(1, defaults);
		assertEquals("Branch", app().getConnectionManager().getDefaultConnection().getServerDescription());
	}

	@Test
	public void emptyUserNameOrPasswordShowsItsErrorAndSavesNothing() {
		Activity form = AppDriver.followNext(Robolectric.buildActivity(ConnectionsActivity.class).setup().get(), 5000);
		// The first save leaves the user name empty and the second the password, and each shows
		// its own text in the same error view.
		fillAndSave(form, "", "127.0.0.1", "8433", "", "secret", false);
		TextView error = (TextView) form.findViewById(R.id.serverErrorText);
		AppDriver.waitFor("the user name error", () -> error.getText().toString().equals(form.getString(R.string.connectErrorEmptyUserName)), 5000);
		fillAndSave(form, "", "127.0.0.1", "8433", "admin", "", false);
		AppDriver.waitFor("the password error", () -> error.getText().toString().equals(form.getString(R.string.connectErrorEmptyPassword)), 5000);
		// The form stays open after both rejected saves, and the restart shows that no connection
		// was stored.
		assertFalse(form.isFinishing());
		AppDriver.restart();
		assertFalse(app().getConnectionManager().hasExistingConnections());
	}
}
