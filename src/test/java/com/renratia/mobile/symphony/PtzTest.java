package com.renratia.mobile.symphony;

import static com.renratia.mobile.symphony.LiveJpegTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ServerData;

/** PTZ on the live JPEG view: the mode button, the arrows and zoom buttons, and the presets. */
public class PtzTest extends AppTest {

	/**
	 * All six stay hidden until the mode button shows them.
	 */
	private static final int[] ARROWS = { R.id.ptzUpButton, R.id.ptzDownButton, R.id.ptzLeftButton, R.id.ptzRightButton, R.id.ptzPlusButton, R.id.ptzMinusButton };

	private String position() {
		ServerData.Camera c = server.data().camera("1");
		// Joins pan, tilt and zoom into one string, so one assertion compares all three.
		return c.pan + " " + c.tilt + " " + c.zoom;
	}


	private void press(CameraActivityJPEG a, int button, String position) {
		// Counts the moves already accepted, so the wait below ends only on the one this click
		// sends.
		long moves = count(server, 0, "POST /cameras/1/ptz 202");
		a.findViewById(button).performClick();
		run("the move", () -> count(server, 0, "POST /cameras/1/ptz 202") > moves, 10000);
		assertEquals(position, position());
	}

	@Test
	public void eachPtzButtonMovesTheCamera() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = openLive(0).get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptzModeButton).getVisibility());
		for (int arrow : ARROWS)
			assertEquals(View.GONE, a.findViewById(arrow).getVisibility());
		a.findViewById(R.id.ptzModeButton).performClick();
		for (int arrow : ARROWS)
			assertEquals(View.VISIBLE, a.findViewById(arrow).getVisibility());
		// From 0 0 1, each button shifts its axis by 0.5, and the pairs undo each other, so each
		// step checks a single axis.
		press(a, R.id.ptzUpButton, "0.0 0.5 1.0");
		press(a, R.id.ptzDownButton, "0.0 0.0 1.0");
		press(a, R.id.ptzLeftButton, "-0.5 0.0 1.0");
		press(a, R.id.ptzRightButton, "0.0 0.0 1.0");
		press(a, R.id.ptzPlusButton, "0.0 0.0 1.5");
		press(a, R.id.ptzMinusButton, "0.0 0.0 1.0");
	}

	@Test
	public void thePresetsListTheCamerasPresetsAndOneChosenMovesItThere() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = openLive(0).get();
		// Waits for both the presets request and the camera model holding them before the dialog
		// opens.
		run("the presets", () -> count(server, 0, "GET /cameras/1/ptz/presets 200") > 0
				&& app().getCamera().getPTZPresets() != null, 10000);
		a.findViewById(R.id.ptzModeButton).performClick();
		a.findViewById(R.id.ptzPresetButton).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names += ((TextView) list.getAdapter().getView(i, null, list)).getText() + ";";
		// The names are listed in this order; item 1, Front desk, is sent as the preset id desk.
		assertEquals("Door;Front desk;Home;", names);
		shadowOf(list).performItemClick(1);
		run("the preset", () -> count(server, 0, "PUT /cameras/1/ptz/presets/desk 202") > 0, 10000);
		assertEquals("-0.75 0.1 2.0", position());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi") // a swipe is 400 px at least: a screen 720 px wide
	public void aSwipeBeforeThePresetsArriveStaysOnTheNextCamera() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = openLive(0).get();
		stroke(a.getImage(), 650, 500, 100, 500, 60);
		run("Lobby's presets, Parking's frames", () -> count(server, 0, "GET /cameras/1/ptz/presets 200") > 0
				&& count(server, 0, "GET /cameras/2/live?") > 0, 10000);
		int from = server.requests().size();
		run("more frames", () -> count(server, from, "/live?") >= 3, 20000);
		// No later frame asks for camera 1, so the presets arriving late does not pull the view
		// back.
		assertEquals(0, count(server, from, "/cameras/1/live?"));
	}

	@Test
	public void aCameraWithoutALocationLinkHasNoPtzButtons() {
		connectStandIn("--api", "6");
		CameraActivityJPEG a = live(1);
		assertEquals(View.GONE, a.findViewById(R.id.ptzModeButton).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ptzPresetButton).getVisibility());
		// No request touching /ptz is made for this camera at all.
		assertEquals(0, count(server, 0, "/ptz"));
	}
}
