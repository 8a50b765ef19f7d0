package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;

import com.renratia.mobile.symphony.locator.LocatorClient;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.DetectedServersActivity;
import com.renratia.mobile.symphony.ui.activities.ServerDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.StandIn;

/**
 * Finding servers on the local network. The app broadcasts its locate message on its first
 * network interface, so this test runs only in the network namespace that .ci/discovery-test makes,
 * whose one interface carries 198.51.100.1/24; plain `mvn test` leaves it out (pom.xml).
 */
public class DiscoveryTest extends AppTest {

	@Test
	public void findServersListsTheStandInShowsItsFieldsAndFillsTheForm() throws Exception {
		// A null from namespaceNet means the namespace is absent, and the test fails here before
		// any packet is sent.
		if (StandIn.namespaceNet() == null)
			fail("the locate broadcast would leave this host: run .ci/discovery-test, which makes a network namespace for it");
		server = StandIn.start(0, "--http-only", "--locator");
		// With no server saved, the server list opens the add-server form.
		Activity list = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
		// Polls for up to 5 s for a queued started intent, since it may not be there when setup
		// returns.
		AppDriver.waitFor("the add-server form", () -> shadowOf(list).peekNextStartedActivity() != null, 5000);
		// getNextStartedActivity consumes the intent that peek only looked at, so the form is
		// built with the extras the app sent.
		ActivityController<ServerDetailsActivity> form = Robolectric.buildActivity(ServerDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		((EditText) form.get().findViewById(R.id.serverUserName)).setText("admin");

		form.get().findViewById(R.id.findServersButton).performClick();
		// Keeps the request as well as its intent, so the list's result can be handed back to the
		// form afterwards.
		ShadowActivity.IntentForResult find = shadowOf(form.get()).getNextStartedActivityForResult();
		// Pausing the form matches it going to the background while the list is in front; the
		// resume below brings it back.
		form.pause();
		DetectedServersActivity detected = Robolectric.buildActivity(DetectedServersActivity.class, find.intent).setup().get();
		ListView rows = (ListView) detected.findViewById(R.id.detectedServersListView);
		// Allows up to 15 s for the locate reply; a count above zero means at least one server
		// answered.
		AppDriver.waitFor("the stand-in's answer", () -> rows.getAdapter().getCount() > 0, 15000);
		// A null convertView makes the adapter inflate a fresh row, so the checks read exactly
		// what it binds for position 0.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Stand-in Site", ((TextView) row.findViewById(R.id.detectedServerName)).getText().toString());
		assertEquals("198.51.100.1", ((TextView) row.findViewById(R.id.detectedServerAddress)).getText().toString());

		row.findViewById(R.id.detectedServerMoreButton).performClick();
		// The More button starts the detail screen, and followNext builds that next activity
		// within 5 s.
		ListView fields = (ListView) AppDriver.followNext(detected, 5000).findViewById(R.id.locationInfoListView);
		StringBuilder shown = new StringBuilder();
		// Builds one "label: value" line per row, so a single comparison covers every field and
		// their order.
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			View field = fields.getAdapter().getView(i, null, fields);
			shown.append(((TextView) field.findViewById(R.id.detectedServerDetailLabel)).getText()).append(": ")
					.append(((TextView) field.findViewById(R.id.detectedServerDetailValue)).getText()).append('\n');
		}
		System.out.print(AppDriver.describe(detected) + shown);
		assertEquals("IP address: 198.51.100.1\nHost name: standin-host\nFarm ID: 1\nSerial number: SN-STANDIN-0001\n"
				+ "Server name: Stand-in Site\nServer information: MobileBridge\nSymphony version: 7.1.0\n", shown.toString());

		// Choosing the row and then pressing back is what makes the list finish with RESULT_OK and
		// the chosen server in its result intent.
		shadowOf(rows).performItemClick(0);
		detected.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(detected).getResultCode());
		// Activities built separately do not pass results to each other, so the test hands the
		// list's result to the form itself before resuming it.
		shadowOf(form.get()).receiveResult(find.intent, Activity.RESULT_OK, shadowOf(detected).getResultIntent());
		form.resume();
		assertEquals("198.51.100.1", ((EditText) form.get().findViewById(R.id.serverAddress)).getText().toString());
		assertEquals("Stand-in Site", ((EditText) form.get().findViewById(R.id.serverDescription)).getText().toString());
		// The user name typed before the search must survive the result being applied.
		assertEquals("admin", ((EditText) form.get().findViewById(R.id.serverUserName)).getText().toString());
		// Frees the search's port for the next test.
		LocatorClient.getInstance(app()).stopListen();
	}

	/** Stopping the search, before its first socket or after, ends it: its port comes free and stays free. */
	@Test
	public void stopListenEndsTheSearchBeforeOrAfterItsFirstSocket() throws Exception {
		if (StandIn.namespaceNet() == null)
			fail("the locate broadcast would leave this host: run .ci/discovery-test, which makes a network namespace for it");
		server = StandIn.start(0, "--http-only", "--locator");
		// This client is stopped right after construction, before its first socket opens.
		new LocatorClient(app()).stopListen();
		LocatorClient locator = new LocatorClient(app());
		// The second client runs until it has located a server, which means its socket is open.
		AppDriver.waitFor("the stand-in's answer", () -> locator.getNumberOfLocatedServers() > 0, 15000);
		locator.stopListen();
		// Gives the listening thread 2.5 s to close before the port is checked.
		Thread.sleep(2500);
		// Binding the locator port succeeds only if neither client still holds it; a bind failure
		// throws and fails the test.
		new DatagramSocket(locator.MB_LOCATORPORT).close();
	}
}
