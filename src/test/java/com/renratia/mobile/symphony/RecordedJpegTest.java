/*
 * Drives the JPEG live screen into recorded playback and checks the HTTP requests the server logs.
 * history taps History on a live controller and hands the resulting history screen to a callback
 * that sets the pickers and presses Go. It then returns to the live screen with a cancelled
 * result. recorded waits for frame requests logged after a given index, so each test takes its
 * start index before the action it measures.
 */
package com.renratia.mobile.symphony;

import static com.renratia.mobile.symphony.LiveJpegTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Consumer;

/** Recorded video on the JPEG view: the History button, the date and time screen, and playback. */
public class RecordedJpegTest extends AppTest {

	/** The time that a stand-in request for a recorded frame asks for, in ms since the epoch. */
	static long time(String request) {
		// Takes the path between "/hist/" (6 characters, hence + 6) and the query, and splits it
		// into seven numbers: year, month, day, hour, minute, second and milliseconds. For example
		// "/hist/2024/5/1/14/15/0/0?width=320" gives 2024-05-01T14:15:00Z.
		int[] t = java.util.Arrays.stream(request.substring(request.indexOf("/hist/") + 6, request.indexOf('?')).split("/")).mapToInt(Integer::parseInt).toArray();
		// The last number is milliseconds, scaled by 1000000 to nanoseconds, and all fields are
		// read as UTC.
		return ZonedDateTime.of(t[0], t[1], t[2], t[3], t[4], t[5], t[6] * 1000000, ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/** Taps History, lets the user act on the history screen, and goes back as Android does. */
	private static void history(ActivityController<CameraActivityJPEG> live, Consumer<HistoricalActivity> user) {
		live.get().findViewById(R.id.historyButton).performClick();
		// Robolectric records the History intent instead of starting it, so the test builds that
		// screen itself from the recorded intent.
		Intent next = shadowOf(live.get()).getNextStartedActivity();
		// Pausing the live screen first keeps Android's order, where the caller pauses before the
		// next screen starts.
		live.pause();
		ActivityController<HistoricalActivity> history = Robolectric.buildActivity(HistoricalActivity.class, next).setup();
		user.accept(history.get());
		// The callback must leave the history screen finishing, as Go does, or the test fails
		// here.
		assertTrue(history.get().isFinishing());
		history.pause();
		// The live screen gets a cancelled result for the History intent before it resumes, as
		// Android would deliver it.
		shadowOf(live.get()).receiveResult(next, Activity.RESULT_CANCELED, null);
		live.resume();
		history.stop().destroy();
	}

	private List<String> recorded(int from) {
		// Waits up to 20000 ms for at least three /hist/ requests logged from index from on, so
		// callers can compare frames 1 and 2.
		run("recorded frames", () -> count(server, from, "/hist/") >= 3, 20000);
		return requests(server, from, "/hist/");
	}

	@Test
	public void theChosenDateAndTimePlayFromTheCamerasHistoricalLink() {
		connectStandIn("--api", "6");
		ActivityController<CameraActivityJPEG> live = openLive(0);
		ZoneId zone = ZoneId.of("America/Toronto");
		// Truncated to the minute because the pickers show no seconds; the shown time must fall
		// between this and the moment of the check.
		ZonedDateTime before = ZonedDateTime.now(zone).withSecond(0).withNano(0);
		int from = server.requests().size();
		history(live, h -> {
			assertEquals("Lobby", h.getTitle().toString());
			DatePicker date = h.findViewById(R.id.datePicker);
			TimePicker time = h.findViewById(R.id.timePicker);
			// DatePicker months run 0 to 11, hence the + 1.
			ZonedDateTime shown = ZonedDateTime.of(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), time.getCurrentHour(), time.getCurrentMinute(), 0, 0, zone);
			assertTrue(shown + " is now in the server's zone", !shown.isBefore(before) && !shown.isAfter(ZonedDateTime.now(zone)));
			// Month 4 is May, counted from zero. 2024-05-01 10:15 in Toronto, four hours behind
			// UTC in May, is 14:15 UTC, the time in the first request's path.
			date.updateDate(2024, 4, 1);
			time.setCurrentHour(10);
			time.setCurrentMinute(15);
			h.findViewById(R.id.historicalGoButton).performClick();
		});
		List<String> frames = recorded(from);
		assertEquals("http GET /cameras/1/hist/2024/5/1/14/15/0/0?width=320&height=224 200", frames.get(0));
		// A later frame asks for a later time, so playback runs forward.
		assertTrue(time(frames.get(2)) > time(frames.get(1)));
		assertTrue(frame(live.get()) != null);
	}

	@Test
	public void speedPauseAndLiveControlThePlayback() {
		connectStandIn("--api", "6");
		ActivityController<CameraActivityJPEG> live = openLive(0);
		CameraActivityJPEG a = live.get();
		history(live, h -> h.findViewById(R.id.historicalGoButton).performClick());
		recorded(0);
		a.findViewById(R.id.prevButton).performClick();
		assertEquals("Playing 1x backwards", ShadowToast.getTextOfLatestToast());
		// Counting from one past the current log size leaves out the next request, so the frames
		// compared come after the switch to backwards.
		List<String> back = recorded(server.requests().size() + 1);
		// Going backwards, a later frame asks for an earlier time.
		assertTrue(time(back.get(2)) < time(back.get(1)));
		a.findViewById(R.id.playPauseButton).performClick();
		assertEquals(a.getString(R.string.paused), ShadowToast.getTextOfLatestToast());
		int paused = server.requests().size();
		// Waits one real second, with a 2000 ms limit, to give any further requests time to appear
		// in the log.
		long end = System.currentTimeMillis() + 1000;
		run("a second", () -> System.currentTimeMillis() > end, 2000);
		// A frame asked for before the pause may still come; none after it.
		assertTrue(server.requests().size() <= paused + 1);
		a.findViewById(R.id.liveButton).performClick();
		int from = server.requests().size();
		// After Live, at least one /cameras/1/live? request must appear from this index on, and no
		// /hist/ request.
		run("live frames", () -> count(server, from, "/cameras/1/live?") > 0, 20000);
		assertEquals(0, count(server, from, "/hist/"));
	}
}
