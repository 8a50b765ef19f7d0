/*
 * Runs the alarm notifying service the way the platform would. The repeating alarm the app
 * schedules is read from the shadow AlarmManager, and its saved broadcast goes to the receivers
 * the manifest declares. The service those receivers start is built once, then given one start
 * command per tick. Tests reach it through the settings screen's list preferences, a simulated
 * reboot and the Alarms screen. They check the notification, the requests sent and the screen's
 * wait dialog. service and starts carry the service and its command count from tick to tick within
 * a test.
 */
package com.renratia.mobile.symphony;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.services.AlarmService;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** J12: the notifying service, run as Android runs it: the app's repeating alarm fires AlarmReceiver, which starts AlarmService. */
public class AlarmServiceTest extends AppTest {

	/**
	 * Created on the first tick and reused afterwards, so later ticks reach one instance, as
	 * repeated start commands do on a device.
	 */
	private ServiceController<AlarmService> service;
	/**
	 * Start id for each command: 1 on the first tick, then 2, 3 and so on.
	 */
	private int starts;

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Delivers a broadcast to the receivers that the manifest declares for it, as Android does (Robolectric doesn't). */
	private void broadcast(Intent intent) throws Exception {
		// Each declared receiver is created by class name with its no-argument constructor and
		// handed the app context and the intent.
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
		assertFalse("no receiver declared for " + intent, receivers.isEmpty());
		for (ResolveInfo r : receivers)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app(), intent);
	}

	/** The app's repeating alarm goes off: its broadcast reaches AlarmReceiver, and the service that it starts gets the command. */
	private void tick() throws Exception {
		// Fires only the next scheduled alarm, and fails if the app has none.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("the app set no alarm", alarm);
		assertTrue(shadowOf(alarm.operation).isBroadcast());
		broadcast(shadowOf(alarm.operation).getSavedIntent());
		// The receiver must have started the service. getServiceInfo throws if that component is
		// not declared in the manifest.
		Intent start = shadowOf(app()).getNextStartedService();
		app().getPackageManager().getServiceInfo(start.getComponent(), 0);
		if (service == null)
			service = Robolectric.buildService(AlarmService.class, start).create();
		// The start id grows with each tick; the intent is set again because each tick's start may
		// carry its own extras.
		service.withIntent(start).startCommand(0, ++starts);
	}

	/** Chooses in the settings screen, as its list preferences do. */
	private static void choose(PreferenceActivity settings, String key, Object value) {
		// Calls the preference's change listener with the value, as picking an entry would; the
		// listener must return true to accept it.
		ListPreference pref = (ListPreference) settings.findPreference(key);
		assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
	}

	/** The host on mobile data, its Wi-Fi off. */
	private void onMobileData() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_MOBILE, 0, true, State.CONNECTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, State.DISCONNECTED);
		// The type names are set by reflection so that getTypeName reports MOBILE and WIFI.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(TYPE_MOBILE, mobile);
		// Mobile data is the active network while Wi-Fi is disconnected.
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	/**
	 * The app's notification with id 0, or null when none is shown.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void afterABootTheReceiverStartsTheServiceWhichConnectsToTheDefaultServerAndNotifiesANewAlarm() throws Exception {
		// Saved as the default connection, the one the service uses once the process has
		// restarted.
		ServerConnection saved = saveStandIn("admin", "admin");
		saved.setDefault(true);
		app().getConnectionManager().save(saved);
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		choose(settings, "alarmsNotify", "Always");
		// The notify method takes a list of entry values, here only "2"; the later check ties it
		// to Notification.DEFAULT_VIBRATE.
		choose(settings, "alarmsNotifyMethod", new ArrayList<>(Arrays.asList("2")));
		// The phone restarts: the app's process and its alarm are gone; the boot broadcast sets it again.
		((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
		AppDriver.restart();
		// The boot broadcast's receiver schedules the repeating alarm again, which the next tick
		// needs.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		// The first run after the process starts connects and takes the day's alarms, silently.
		tick();
		// hasAlarms turns true once the service holds the day's alarms; no notification is raised
		// for this first fetch.
		AppDriver.waitFor("the day's alarms", () -> app().hasAlarms(), 20000);
		assertTrue(app().getConnectionManager().isConnected());
		assertNull(notification());

		// The Alarms screen for today waits for the service, and the next run fills it.
		AlarmsActivity list = AlarmsListTest.openAlarms().get();
		tick();
		AlarmsListTest.waitForAlarms(list, "a1;a2;a3;");

		// A new alarm on camera 2 becomes n1, first in the grid. The last alarms request carries
		// ?since=, so the service asks only for alarms newer than those it already has.
		server.raiseAlarm("2", "Motion: Parking");
		tick();
		AppDriver.waitFor("the notification", () -> notification() != null, 20000);
		AlarmsListTest.waitForAlarms(list, "n1;a1;a2;a3;");
		assertTrue(server.requests().toString(), server.requests().stream().filter(r -> r.startsWith("http GET /alarms/20")).reduce((a, b) -> b).get().contains("?since="));
		Notification n = notification();
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

		// Sending the notification's intent opens the details of n1, and the notification is gone
		// once they are shown.
		n.contentIntent.send();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(AlarmDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Motion: Parking (n1)", Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup().get().getTitle().toString());
		assertNull(notification());
	}

	@Test
	public void aFailedFetchTellsTheWaitingAlarmsScreen() throws Exception {
		connectStandIn();
		app().getSettingsManager().setAlarmsNotify("Always");
		AlarmsActivity list = AlarmsListTest.openAlarms().get();
		// The screen waits in a dialog for the service. With the server stopped, the next run
		// fails, and the screen must close the dialog and show its error text.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		server.stop();
		tick();
		TextView none = list.findViewById(R.id.alarmsErrorText);
		AppDriver.waitFor("the screen to stop waiting", () -> !ShadowDialog.getLatestDialog().isShowing() && none.isShown(), 20000);
	}

	@Test
	public void theNotifySettingSchedulesTheReceiverForAlwaysOrWiFiOnlyOnWiFi() {
		connectStandIn();
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		choose(settings, "alarmsNotify", "Never");
		// Never leaves no alarm scheduled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		choose(settings, "alarmsNotify", "WiFiOnly");
		// On the host's default network, WiFiOnly schedules one alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());
		onMobileData();
		choose(settings, "alarmsNotify", "WiFiOnly");
		// On mobile data with Wi-Fi off, the same WiFiOnly choice removes it.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		choose(settings, "alarmsNotify", "Always");
		// Always schedules one alarm whatever the network.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
}
