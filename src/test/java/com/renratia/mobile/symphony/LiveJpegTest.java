package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.impl.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.StandIn;

/** The live JPEG view, opened from a grid tile. Also the helpers of the grid, PTZ and recorded-video tests. */
public class LiveJpegTest extends AppTest {

	/** AppDriver.waitFor, with the looper's clock moving on so that delayed messages (retries, taps) come due. */
	static void run(String what, BooleanSupplier condition, long timeoutMs) {
		// The deadline is in wall-clock time, while the looper's clock moves only when idleFor is
		// called.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			// Moves the paused main looper on 20 ms and runs whatever has come due; without this,
			// posted retries and tap timeouts never fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The real 20 ms sleep lets the network threads make progress, so each turn advances
			// both clocks by about the same amount.
			LockSupport.parkNanos(20000000);
		}
	}

	/** Opens the camera grid, taps the tile at this position and starts the live view it asks for. */
	static ActivityController<CameraActivityJPEG> openLive(int position) {
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		GridView grid = cameras.getGrid();
		// Waits for three laid-out children, not just an adapter, so the tile exists before the
		// tap.
		run("the cameras", () -> grid.getAdapter() != null && grid.getChildCount() == 3, 20000);
		shadowOf(grid).performItemClick(position);
		Intent next = shadowOf(cameras).getNextStartedActivity();
		assertEquals(CameraActivityJPEG.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CameraActivityJPEG.class, next).setup();
	}

	/** openLive, then waits for the first frame. */
	static CameraActivityJPEG live(int position) {
		CameraActivityJPEG a = openLive(position).get();
		run("a frame", () -> frame(a) != null, 20000);
		return a;
	}

	static Bitmap frame(CameraActivityJPEG a) {
		// Returns null until a bitmap drawable is set, so callers treat a non-null result as "a
		// frame has arrived".
		return a.getImage().getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) a.getImage().getDrawable()).getBitmap() : null;
	}

	/** The stand-in's requests from the given index on that contain the given text. */
	static List<String> requests(StandIn server, int from, String part) {
		return server.requests().stream().skip(from).filter(r -> r.contains(part)).collect(Collectors.toList());
	}

	static int count(StandIn server, int from, String part) {
		return requests(server, from, part).size();
	}

	/** The server back on the port of a stopped stand-in. */
	static StandIn restart(int port) throws IOException {
		return StandIn.start(port, "--api", "6", "--http-only");
	}

	/** One finger from (x0, y0) to (x1, y1) in this many ms; the same point makes a tap. */
	static void stroke(View v, float x0, float y0, float x1, float y1, long ms) {
		long d = SystemClock.uptimeMillis();
		// Sends seven events: DOWN at step 0, MOVE at steps 1 to 5, and UP at step 6. Position
		// uses min(i, 5) / 5, so the fifth MOVE and the UP both sit on the end point. For example,
		// 650 to 100 passes through x 540, 430, 320, 210 and 100, at 10 ms steps over 60 ms.
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(d, d + ms * i / 6, action, x0 + (x1 - x0) * Math.min(i, 5) / 5, y0 + (y1 - y0) * Math.min(i, 5) / 5, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Two fingers on a line at height y, moving apart from x0..x1 by `spread` on each side. */
	private static void pinch(View v, float x0, float x1, float y, float spread) {
		long d = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The second finger gets id 1, and the first keeps the default 0.
		props[1].id = 1;
		at[0].y = at[1].y = y;
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The bare 2s are ACTION_MOVE, which gives fourteen events: one down, the second finger
		// down, ten moves, the second finger up, then the last up.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// The first and last events carry one pointer; all the others carry both.
			int n = i == 0 || i == actions.length - 1 ? 1 : 2;
			// The offset grows linearly from 0 at i = 1 to the full spread at i = 11. With a
			// spread of 100 and i = 6 it is 50, so the fingers sit at x0 - 50 and x1 + 50.
			float s = spread * Math.min(Math.max(i - 1, 0), 10) / 10;
			at[0].x = x0 - s;
			at[1].x = x1 + s;
			MotionEvent e = MotionEvent.obtain(d, d + 20 * i, actions[i], n, props, at, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void framesFollowOneAnotherWithTheLastETagAndAPinchAsksThemZoomed() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = openLive(0).get();
		String live = "http GET /cameras/1/live?width=320&height=224 ";
		// At least three 200s plus one 304 shows that frames are asked for conditionally and some
		// came back unchanged.
		run("frames and an unchanged one", () -> count(server, 0, live + "200") >= 3 && count(server, 0, live + "304") > 0, 20000);
		assertEquals(320 + "x" + 224, frame(a).getWidth() + "x" + frame(a).getHeight());
		ZoomImageView image = a.getImage();
		// The fingers start at 110 and 210 and each move 100 outward, so the gap grows from 100 to
		// 300.
		pinch(image, 110, 210, 200, 100);
		float scale = image.getScaleFactor();
		assertTrue("zoomed: " + scale, scale > 1.2f);
		// The expected size is the base size times the scale, truncated: a scale of 1.5 gives
		// 480x336.
		int w = (int) (320 * scale), h = (int) (224 * scale);
		run("a zoomed frame", () -> frame(a).getWidth() == w, 20000);
		assertEquals(h, frame(a).getHeight());
		assertTrue(count(server, 0, "/cameras/1/live?width=" + w + "&height=" + h + " 200") > 0);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi") // a swipe is 400 px at least: a screen 720 px wide
	public void swipesMoveToTheNextAndThePreviousCamera() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = live(0);
		stroke(a.getImage(), 650, 500, 100, 500, 60);
		assertEquals("Parking", app().getCamera().getName());
		run("Parking's frames", () -> count(server, 0, "GET /cameras/2/live?width=720&height=503 200") > 0, 20000);
		// Two right swipes from Lobby reach Phone upload, so going back from the first camera
		// wraps around to the last.
		stroke(a.getImage(), 100, 500, 650, 500, 60);
		assertEquals("Lobby", app().getCamera().getName());
		stroke(a.getImage(), 100, 500, 650, 500, 60);
		assertEquals("Phone upload", app().getCamera().getName());
		run("Phone upload's frames", () -> count(server, 0, "GET /cameras/9/live?") > 0, 20000);
	}

	@Test
	public void aTapTogglesThePlaybackBarAndPauseTurnsLiveIntoRecordedVideo() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = openLive(0).get();
		// The bar shows for 5 s after the view opens, then hides by itself.
		View bar = a.findViewById(R.id.playbackControls);
		// The first tap hides the bar shown since opening and the second shows it again; each
		// waits up to 5 s.
		for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
			stroke(a.getImage(), 150, 200, 150, 200, 50);
			run("the bar toggled", () -> bar.getVisibility() == visibility, 5000);
		}
		run("a frame", () -> frame(a) != null, 20000);
		assertEquals(View.GONE, a.findViewById(R.id.liveButton).getVisibility());
		// Brackets the pause click in wall-clock time, and the recorded request's time must fall
		// inside it.
		long before = System.currentTimeMillis();
		a.findViewById(R.id.playPauseButton).performClick();
		long after = System.currentTimeMillis();
		assertEquals(View.VISIBLE, a.findViewById(R.id.liveButton).getVisibility());
		a.findViewById(R.id.playPauseButton).performClick();
		// Counts only requests after the second click, which resumes as recorded video from the
		// paused moment.
		int from = server.requests().size();
		run("recorded frames", () -> count(server, from, "/hist/") > 0, 20000);
		long at = RecordedJpegTest.time(requests(server, from, "/hist/").get(0));
		assertTrue(at + " in " + before + ".." + after, at >= before && at <= after);
	}

	@Test
	public void aServerThatStopsShowsTheImageErrorAndRefreshGoesOn() throws IOException {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = live(0);
		int port = server.port();
		server.stop();
		TextView error = a.findViewById(R.id.cameraErrorText);
		run("the error", () -> error.getVisibility() == View.VISIBLE, 20000);
		assertEquals(a.getString(R.string.cameraImageError), error.getText().toString());
		server = restart(port);
		a.findViewById(R.id.refreshButton).performClick();
		run("frames again", () -> frame(a) != null && error.getVisibility() == View.GONE, 20000);
		assertEquals(View.VISIBLE, a.getImage().getVisibility());
	}
}
