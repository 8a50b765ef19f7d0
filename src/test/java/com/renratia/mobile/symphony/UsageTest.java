package com.renratia.mobile.symphony;

import static com.renratia.mobile.symphony.SettingsTest.stored;
import static com.renratia.mobile.symphony.SettingsTest.tapRow;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;
import android.text.format.Formatter;
import android.widget.ListView;

import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UsageTest extends AppTest {

	@After
	public void leaveScreens() {
		DioTest.leave();
	}

	private static String shown(PreferenceActivity usage, String key) {
		return usage.findPreference(key).getSummary().toString();
	}

	@Test
	public void usageShowsTheBytesOfTheLoadedListsPerKindAndInTotalAndResetsThem() {
		connectStandIn("--api", "6");
		ListView dio = DioTest.show(DioActivity.class, null).getList();
		AppDriver.waitFor("the DIO list", () -> dio.getAdapter() != null, 20000);
		ListView rules = DioTest.show(RulesActivity.class, null).getList();
		AppDriver.waitFor("the rules", () -> rules.getAdapter() != null, 20000);

		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tapRow(settings, "usagePref");
		PreferenceActivity usage = (PreferenceActivity) AppDriver.followNext(settings, 5000);
		// A DIO point counts its id and direction (d1 out, d2 in, d3 out: 5 + 4 + 5), a rule its id and one.
		assertEquals(Formatter.formatFileSize(usage, 14), shown(usage, "dioUsagePref"));
		assertEquals(Formatter.formatFileSize(usage, 9), shown(usage, "rulesUsagePref"));
		assertEquals(Formatter.formatFileSize(usage, 0), shown(usage, "camerasUsagePref"));
		assertEquals(Formatter.formatFileSize(usage, 23), shown(usage, "totalUsagePref"));
		assertEquals("14", stored("Usage", "DIO"));

		tapRow(usage, "resetUsagePref");
		assertEquals(Formatter.formatFileSize(usage, 0), shown(usage, "totalUsagePref"));
		assertEquals(Formatter.formatFileSize(usage, 0), shown(usage, "dioUsagePref"));
		assertEquals("0", stored("Usage", "DIO"));
	}

	@Test
	public void imageBytesCountAsCamerasAlarmsOrJpegVideoByTheirLink() throws Exception {
		connectStandIn("--api", "6");
		IConnectionManager manager = app().getConnectionManager();
		IUsageManager usage = app().getUsageManager();
		ICamera lobby = manager.getCameraList().get(0);
		IAlarm alarm = manager.getAlarmList(HistoricalSource.now(app().getServerTimeZone())).get(0);
		long cameras = usage.getCamerasUsage(), alarms = usage.getAlarmsUsage();

		manager.getImage(lobby.getThumbnailLink(), 160, 120, false, true, null);
		assertEquals(alarms, usage.getAlarmsUsage());
		assertEquals(0, usage.getVideoJPEGUsage());
		long thumbnail = usage.getCamerasUsage() - cameras;
		manager.getImage(alarm.getThumbnailLink(), 160, 120, false, true, null);
		assertEquals(cameras + thumbnail, usage.getCamerasUsage());
		manager.getImage(lobby.getLiveLink(), 320, 240, false, true, null);
		assertEquals(cameras + thumbnail, usage.getCamerasUsage());
		assertEquals(true, thumbnail > 500 && usage.getAlarmsUsage() - alarms > 500 && usage.getVideoJPEGUsage() > 500);
	}
}
