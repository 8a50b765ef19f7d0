/*
 * Drives the alarm details screen under Robolectric. Each test opens the day's list with notifying
 * set to Never, taps a tile, and builds the details activity from the intent the list started. tap
 * and loaded wait until the screen holds its data. Edits are then checked two ways: on the
 * server's own records through server.data(), and by tapping the same tile again. The remaining
 * tests push touch events, menu items and permission results into the screen and read the outcome
 * from Robolectric shadows: the started activities, toasts and content resolver.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J11: an alarm's details, opened by tapping its tile in the day's list. */
public class AlarmDetailsTest extends AppTest {

	/**
	 * Set by openList, so every test calls openList before tap.
	 */
	private AlarmsActivity list;

	/**
	 * Leaves the grid showing a1, a2 and a3, so tile positions 0, 1 and 2 are those alarms in that
	 * order.
	 */
	private void openList() {
		connectStandIn();
		// With notifying set to Never, the list screen loads the alarms itself rather than through
		// the service.
		app().getSettingsManager().setAlarmsNotify("Never");
		list = AlarmsListTest.openAlarms().get();
		AlarmsListTest.waitForAlarms(list, "a1;a2;a3;");
	}

	/** Taps the tile and opens the details it asks for, then waits for the comment, acknowledgement and image. */
	private ActivityController<AlarmDetailsActivity> tap(int position) {
		// Tapping only starts the details activity; Robolectric records the intent instead of
		// launching it, so the activity is built from that intent and run through setup.
		GridView grid = list.getGrid();
		grid.performItemClick(grid.getChildAt(position), position, position);
		return loaded(Robolectric.buildActivity(AlarmDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup());
	}

	/**
	 * Shared by tap and swipe. Polls up to 20 seconds until the comment box is enabled and the
	 * image's drawable is no longer made from R.drawable.alarm; only then are title, fields and
	 * image all from the alarm.
	 */
	private static ActivityController<AlarmDetailsActivity> loaded(ActivityController<AlarmDetailsActivity> details) {
		TextView comment = details.get().findViewById(R.id.comments);
		ImageView image = details.get().findViewById(R.id.image);
		AppDriver.waitFor("the alarm's details and image", () -> comment.isEnabled() && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.alarm, 20000);
		return details;
	}

	/**
	 * Reads any TextView's text as a String; used for labels and the editable comment box alike.
	 */
	private static String text(AlarmDetailsActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void markingAnAlarmRealWithACommentSavesBothAndReopeningShowsThem() {
		openList();
		// Set on the server's record before the tap, so the screen can only show it by fetching
		// it.
		server.data().alarm("a1").comment = "Seen by the desk";
		ActivityController<AlarmDetailsActivity> details = tap(0);
		AlarmDetailsActivity d = details.get();
		assertEquals("Motion: Lobby (a1)", d.getTitle().toString());
		assertEquals("Lobby", text(d, R.id.cameraName));
		assertEquals("Seen by the desk", text(d, R.id.comments));
		// Before saving, a1 has no acknowledger and Real is unchecked; after the save the
		// acknowledger becomes admin.
		assertEquals("", text(d, R.id.ackBy));
		assertFalse(((RadioButton) d.findViewById(R.id.ackRealRadio)).isChecked());

		((RadioButton) d.findViewById(R.id.ackRealRadio)).setChecked(true);
		((TextView) d.findViewById(R.id.comments)).setText("Intruder, police called");
		// Save finishes the screen at once, but the result arrives later. The test destroys the
		// activity, then waits for a toast of R.string.alarmSaved followed by the alarm id before
		// reading the server's record.
		d.findViewById(R.id.saveButton).performClick();
		assertTrue(d.isFinishing());
		details.pause().stop().destroy();
		AppDriver.waitFor("the saved toast", () -> (app().getString(R.string.alarmSaved) + " a1").equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("Intruder, police called", server.data().alarm("a1").comment);
		assertEquals("Real", server.data().alarm("a1").ackReason);

		// A fresh tap fetches the details again, so the checked radio, the comment and admin come
		// from the server, not from the closed screen.
		AlarmDetailsActivity again = tap(0).get();
		assertTrue(((RadioButton) again.findViewById(R.id.ackRealRadio)).isChecked());
		assertEquals("Intruder, police called", text(again, R.id.comments));
		assertEquals("admin", text(again, R.id.ackBy));
	}

	@Test
	public void markingAnAlarmAckedByANameWithQuoteAndBackslashSendsTheNameIntact() {
		openList();
		stubs.ServerData.Alarm a2 = server.data().alarm("a2");
		// The text in this Java literal is Desk "B" \ night, with a double quote pair and a single
		// backslash.
		a2.ackReason = "FalsePositive";
		a2.ackTime = "2024-05-01T16:20:00.000+0200";
		a2.ackBy = "Desk \"B\" \\ night";
		// Saving with a new reason must send the acknowledger's name back exactly, with no quote
		// or backslash added or lost.
		ActivityController<AlarmDetailsActivity> details = tap(1);
		((RadioButton) details.get().findViewById(R.id.ackRealRadio)).setChecked(true);
		details.get().findViewById(R.id.saveButton).performClick();
		details.pause().stop().destroy();
		AppDriver.waitFor("the saved toast", () -> (app().getString(R.string.alarmSaved) + " a2").equals(ShadowToast.getTextOfLatestToast()), 20000);
		// a2 is the server's own record object, read again after the save: the reason changed and
		// the name did not.
		assertEquals("Real", a2.ackReason);
		assertEquals("Desk \"B\" \\ night", a2.ackBy);
	}

	@Test
	public void cancelDiscardsTheEdits() {
		openList();
		ActivityController<AlarmDetailsActivity> details = tap(1);
		((RadioButton) details.get().findViewById(R.id.ackFalseRadio)).setChecked(true);
		((TextView) details.get().findViewById(R.id.comments)).setText("Cat");
		// Cancel must keep neither the chosen reason nor the typed comment.
		details.get().findViewById(R.id.cancelButton).performClick();
		details.pause().stop().destroy();
		AlarmDetailsActivity again = tap(1).get();
		assertFalse(((RadioButton) again.findViewById(R.id.ackFalseRadio)).isChecked());
		assertEquals("", text(again, R.id.comments));
		// No recorded request of the test contains PUT, so nothing was sent to the server.
		assertFalse(server.requests().toString().contains("PUT"));
	}

	@Test
	public void swipingMovesToTheNextOrPreviousAlarmOfTheDay() {
		openList();
		ActivityController<AlarmDetailsActivity> details = tap(0);
		// From a1, a right-to-left fling (x 450 to 20) opens a2; two left-to-right flings from a2
		// end on a3, as the last assertion pins.
		swipe(details, 450, 20);
		assertEquals("Line crossing: Parking (a2)", details.get().getTitle().toString());
		swipe(details, 20, 450);
		swipe(details, 20, 450);
		assertEquals("Door forced: Lobby (a3)", details.get().getTitle().toString());
	}

	/** A quick horizontal fling across the screen; the alarm it opens comes to the same screen (singleTop). */
	private static void swipe(ActivityController<AlarmDetailsActivity> details, float fromX, float toX) {
		View screen = details.get().findViewById(R.id.topLevelView);
		long t = SystemClock.uptimeMillis();
		// Three events 20 ms apart at a fixed y of 100 move 430 pixels across the top-level view
		// in 40 ms; only the direction differs between calls.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
		// The next alarm goes to the same activity as a new intent. The controller pauses it,
		// delivers the started intent through onNewIntent and resumes it, then waits for the new
		// alarm to load.
		loaded(details.pause().newIntent(shadowOf(details.get()).getNextStartedActivity()).resume());
	}

	@Test
	public void tappingTheImageOpensTheRecordingAtTheAlarmsTime() {
		openList();
		AlarmDetailsActivity d = tap(2).get();
		// Tapping a3's image opens the JPEG camera screen. The app's current camera is set to
		// Lobby and its video time to a3's time in epoch milliseconds, so playback starts at the
		// alarm.
		d.findViewById(R.id.image).performClick();
		Intent video = shadowOf(d).getNextStartedActivity();
		assertEquals(CameraActivityJPEG.class.getName(), video.getComponent().getClassName());
		assertEquals("Lobby", app().getCamera().getName());
		assertEquals(server.data().alarm("a3").time.toEpochMilli(), app().getVideoTime().getMillis());
	}

	@Test
	public void saveAndEmailImageAskForStoragePermissionThenStoreOrShareTheImage() {
		openList();
		AlarmDetailsActivity d = tap(0).get();
		// The host's media store: the images the app stores there go to these streams.
		ByteArrayOutputStream saved = new ByteArrayOutputStream(), shared = new ByteArrayOutputStream();
		// The save is expected to write to the URI ending in /1 and the email image to /2; each
		// stream captures the bytes written there.
		shadowOf(d.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		shadowOf(d.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), shared);
		// Menu.FIRST is the save item, Menu.FIRST + 1 the email item; the first use asks only for
		// WRITE_EXTERNAL_STORAGE.
		shadowOf(d).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
		// Takes the activity started by the permission request off the queue, so the later
		// getNextStartedActivity returns the share chooser.
		shadowOf(d).getNextStartedActivity();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission is granted in the shadow and the result is delivered by calling
		// onRequestPermissionsResult directly; the save then runs and ends with the
		// R.string.alarmImageSaved toast.
		d.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		AppDriver.waitFor("the saved toast", () -> app().getString(R.string.alarmImageSaved).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(saved.size() > 0);
		// The media store entry is named after the alarm's title without its id suffix.
		assertEquals("Motion: Lobby", shadowOf(d.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

		shadowOf(d).clickMenuItem(android.view.Menu.FIRST + 1);
		final Intent[] chooser = new Intent[1];
		// The chooser is started only after the image has been written, so the test polls for it.
		// The ACTION_SEND intent it wraps sits in EXTRA_INTENT and points at the /2 image.
		AppDriver.waitFor("the share chooser", () -> (chooser[0] = shadowOf(d).getNextStartedActivity()) != null, 20000);
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(shared.size() > 0);
	}

	@Test
	public void emailImageWhenTheMediaStoreCannotStoreItSaysSoAndSharesNothing() {
		openList();
		AlarmDetailsActivity d = tap(0).get();
		// The phone's storage is full: the media store can't write the image.
		shadowOf(d.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new java.io.OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("No space left on device");
			}

			@Override
			public void close() throws java.io.IOException {
				throw new java.io.IOException("No space left on device");
			}
		});
		// Granted before the tap, so the email item goes straight to storing the image, with no
		// permission request.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(d).clickMenuItem(android.view.Menu.FIRST + 1);
		AppDriver.waitFor("the error toast", () -> app().getString(R.string.alarmImageSaveError).equals(ShadowToast.getTextOfLatestToast()), 20000);
		// A failed store ends with the error toast only; no chooser or other activity is started.
		org.junit.Assert.assertNull(shadowOf(d).getNextStartedActivity());
	}
}
