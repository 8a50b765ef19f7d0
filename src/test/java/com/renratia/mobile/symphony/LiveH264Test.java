package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live and recorded video over RTSP (API 7 and /isSupported/rtsp true). The tests look at the
 * addresses the player is given and at what the view does when an open fails: FFmpeg's native files
 * exist on x86 only, so the stand-in's video proxy is stopped and every open fails alike on any
 * machine. Decoding on x86 is shown by PlayH264.
 */
public class LiveH264Test extends AppTest {

	/** The camera grid, where the user taps the camera at the position; returns the view it opens. */
	static ActivityController<CameraActivityH264> tapCamera(int position) {
		CamerasActivity grid = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		GridView cameras = grid.getGrid();
		AppDriver.waitFor("the cameras", () -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 3, 20000);
		shadowOf(cameras).performItemClick(position);
		Intent next = shadowOf(grid).getNextStartedActivity();
		assertEquals(CameraActivityH264.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CameraActivityH264.class, next).setup();
	}

	/** Android creates the video surface that the view shows; returns the address its new player got. */
	static String createSurface(CameraActivityH264 view) {
		assertEquals(View.VISIBLE, view.getSurface().getVisibility());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view.getSurface()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		return ReflectionHelpers.getField(player(view), "m_videoPath");
	}

	static Object player(CameraActivityH264 view) {
		return ReflectionHelpers.getField(view, "m_player");
	}

	/** Creates the surface for each open the view makes until it shows an error; the addresses asked for. */
	private static List<String> addressesUntilError(CameraActivityH264 view) {
		List<String> addresses = new ArrayList<>();
		while (!view.findViewById(R.id.errorLayout).isShown() && addresses.size() < 4) {
			addresses.add(createSurface(view));
			AppDriver.waitFor("the open to end", () -> player(view) == null, 20000);
		}
		return addresses;
	}

	/** A fast swipe from right to left across the view. */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		float[][] moves = { { 700, MotionEvent.ACTION_DOWN }, { 500, MotionEvent.ACTION_MOVE }, { 250, MotionEvent.ACTION_MOVE }, { 100, MotionEvent.ACTION_UP } };
		for (int i = 0; i < moves.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, (int) moves[i][1], moves[i][0], 200, 0));
	}

	@Test
	public void aCameraAsksTheProxyForLiveVideoAndAFailedOpenRetriesOnceWithTheOtherAddressThenShowsTheError() {
		connectStandIn("--api", "7", "--rtsp");
		// The cameras are recorded by a server at another address than the one the user typed.
		server.data().server.setProperty("ip", "127.0.0.2");
		server.stopVideo();
		app().getSettingsManager().setVideoQuality("1920x1080");
		CameraActivityH264 view = tapCamera(0).get();

		String address = "rtsp://%s:" + server.videoPort() + "/live?camera=%d&user=admin&pass=YWRtaW4%%3D&Decorate=255&Transcode=MP4V&maxRes=1920x1080";
		// On Wi-Fi the camera's server IP comes first, then the typed address.
		assertEquals(Arrays.asList(String.format(address, "127.0.0.2", 1), String.format(address, "127.0.0.1", 1)), addressesUntilError(view));
		assertEquals(app().getString(R.string.videoErrorDecoder), ((TextView) view.findViewById(R.id.cameraErrorText)).getText().toString());
		assertTrue(view.findViewById(R.id.refreshButton).isShown());

		// The error panel takes gestures too: a swipe goes on to the next camera.
		swipeLeft(view.findViewById(R.id.errorLayout));
		assertEquals(String.format(address, "127.0.0.2", 2), addressesUntilError(view).get(0));
	}

	@Test
	public void aUserNameWithSpacesAndAnAmpersandGoesIntoTheAddressEncodedLikeThePassword() {
		ServerConnection user = saveStandIn("Night & Day", "shift", "--api", "7", "--rtsp");
		server.data().users.put("Night & Day", "shift");
		user.setCachedHostName("127.0.0.1");
		app().getConnectionManager().setCurrentConnection(user);
		assertTrue(app().getConnectionManager().connect(() -> false));
		server.stopVideo();
		assertEquals("rtsp://127.0.0.1:" + server.videoPort() + "/live?camera=2&user=Night+%26+Day&pass=c2hpZnQ%3D&Decorate=255&Transcode=MP4V&maxRes=640x480",
				createSurface(tapCamera(1).get()));
	}

	@Test
	public void aDragOfAZoomedPictureStopsAtItsRightAndBottomEdges() {
		connectStandIn("--api", "7", "--rtsp");
		server.stopVideo();
		CameraActivityH264 view = tapCamera(0).get();
		createSurface(view);
		Object player = player(view);
		((SurfaceHolder.Callback) player).surfaceChanged(shadowOf(view.getSurface()).getFakeSurfaceHolder(), 0, 1000, 500);
		// The picture zoomed to twice the surface and centred, as a pinch leaves it.
		ReflectionHelpers.setField(player, "m_imageRectangle", new Rect(-500, -250, 1500, 750));
		// A finger drags it 800 px left and 400 px up, past its right and bottom edges.
		long t = SystemClock.uptimeMillis();
		view.getSurface().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		view.getSurface().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -300, -100, 0));
		assertEquals(new Rect(-1000, -500, 1000, 500), ReflectionHelpers.getField(player, "m_imageRectangle"));
	}

	@Test
	public void historyAsksForTheChosenTimeSlowerAsksBackwardsPausesAndLiveAsksForLiveAgain() {
		connectStandIn("--api", "7", "--rtsp");
		server.stopVideo();
		ActivityController<CameraActivityH264> view = tapCamera(1);
		String live = "rtsp://127.0.0.1:" + server.videoPort() + "/live?camera=2&user=admin&pass=YWRtaW4%3D&Decorate=255&Transcode=MP4V&maxRes=640x480";

		// The History button (shown once the live video plays) opens the date and time screen.
		view.get().findViewById(R.id.historyButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(view.get()).getNextStartedActivityForResult();
		assertEquals(6, request.requestCode);
		view.pause();
		ActivityController<HistoricalActivity> history = Robolectric.buildActivity(HistoricalActivity.class, request.intent).setup();
		((DatePicker) history.get().findViewById(R.id.datePicker)).updateDate(2024, 4, 1);
		TimePicker time = (TimePicker) history.get().findViewById(R.id.timePicker);
		time.setHour(14);
		time.setMinute(30);
		history.get().findViewById(R.id.historicalGoButton).performClick();
		assertTrue(history.get().isFinishing());
		history.pause();
		shadowOf(view.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		view.resume();

		// 14:30 on 1 May 2024 in the server's zone, in units of 100 ns.
		long seek = ZonedDateTime.of(2024, 5, 1, 14, 30, 0, 0, ZoneId.of("America/Toronto")).toInstant().toEpochMilli() * 10000;
		assertEquals(live + "&speed=20&seek=" + seek, createSurface(view.get()));

		// Slower from 1x forwards is 1x backwards: the same time, played backwards.
		view.get().findViewById(R.id.prevButton).performClick();
		assertEquals(live + "&speed=-20&seek=" + seek, createSurface(view.get()));

		view.get().findViewById(R.id.playPauseButton).performClick();
		assertEquals(app().getString(R.string.paused), ShadowToast.getTextOfLatestToast());

		view.get().findViewById(R.id.liveButton).performClick();
		assertEquals(live, createSurface(view.get()));
	}
}
