package com.renratia.mobile.symphony;

import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.impl.FFmpegJavaCvPlayer;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * Plays live H.264-view video from the stand-in's video proxy as a user does, and prints what the
 * player decodes and where it shows the picture. x86 only: javacv's FFmpeg native files exist for
 * linux-x86_64 alone.
 * The cameras report a server IP (127.0.0.2) where nothing listens, so the first open fails and
 * the view retries with the typed address, which then stays chosen for the next camera.
 * Run it with: mvn -q test -Dtest=PlayH264 (the last frame goes to target/play-h264.png)
 */
public class PlayH264 extends AppTest {

	@Test
	public void play() throws Exception {
		connectStandIn("--api", "7", "--rtsp");
		server.data().server.setProperty("ip", "127.0.0.2");
		CameraActivityH264 view = LiveH264Test.tapCamera(0).get();
		FFmpegJavaCvPlayer player = playing(view);

		swipe(view.getSurface(), new float[][] { { 700, 200 } }, new float[][] { { 100, 200 } }, 4);
		player = playing(view);

		print(player, "before the pinch");
		swipe(view.getSurface(), new float[][] { { 60, 100 }, { 260, 300 } }, new float[][] { { 10, 20 }, { 310, 380 } }, 6);
		FFmpegJavaCvPlayer zoomed = player;
		AppDriver.waitFor("the zoom", () -> !(Boolean) ReflectionHelpers.getField(zoomed, "m_zoomChanged") && rect(zoomed).width() > view.getSurface().getWidth(), 5000);
		print(player, "after pinching out");
		swipe(view.getSurface(), new float[][] { { 200, 200 } }, new float[][] { { 150, 170 } }, 8);
		print(player, "after dragging left");

		player.stop();
		IplImage last = ReflectionHelpers.getField(player, "m_lastOriginalVideoImage");
		File png = new File("target/play-h264.png");
		ImageIO.write(new Java2DFrameConverter().convert(new OpenCVFrameConverter.ToIplImage().convert(last)), "png", png);
		System.out.println("PlayH264: the last decoded frame is in " + png);
	}

	/** Creates the surface for each open until the player plays; fails on an error. */
	private static FFmpegJavaCvPlayer playing(CameraActivityH264 view) {
		while (true) {
			System.out.println("PlayH264: the player asks for " + LiveH264Test.createSurface(view));
			AppDriver.waitFor("the video to play or the open to end", () -> LiveH264Test.player(view) == null
					|| ((FFmpegJavaCvPlayer) LiveH264Test.player(view)).isPlaying(), 30000);
			assertFalse("the error panel", view.findViewById(R.id.errorLayout).isShown());
			FFmpegJavaCvPlayer player = (FFmpegJavaCvPlayer) LiveH264Test.player(view);
			if (player != null) {
				int position = player.getCurrentPosition();
				AppDriver.waitFor("a second of video", () -> player.getCurrentPosition() >= position + 1000, 10000);
				print(player, "plays");
				return player;
			}
		}
	}

	private static android.graphics.Rect rect(FFmpegJavaCvPlayer player) {
		return ReflectionHelpers.getField(player, "m_imageRectangle");
	}

	private static void print(FFmpegJavaCvPlayer player, String what) {
		System.out.println("PlayH264: " + what + ": decoded " + player.getVideoWidth() + "x" + player.getVideoHeight()
				+ ", shown at " + rect(player).toShortString() + ", position " + player.getCurrentPosition() + " ms, playing " + player.isPlaying());
	}

	/** Fingers move from their starts to their ends in steps, as on a touch screen. */
	private static void swipe(View view, float[][] from, float[][] to, int steps) {
		long down = SystemClock.uptimeMillis();
		int n = from.length;
		for (int step = 0; step <= steps + 1; step++) {
			float f = Math.min(1, step / (float) steps);
			MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
			for (int i = 0; i < n; i++) {
				ids[i] = new MotionEvent.PointerProperties();
				ids[i].id = i;
				at[i] = new MotionEvent.PointerCoords();
				at[i].x = from[i][0] + (to[i][0] - from[i][0]) * f;
				at[i].y = from[i][1] + (to[i][1] - from[i][1]) * f;
			}
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step <= steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			if (n == 2 && step == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			if (n == 2 && (step == 0 || step == steps + 1))
				action = (step == 0 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * step, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			if (n == 2 && step == steps + 1)
				view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * step, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			AppDriver.waitFor("the touch", () -> true, 100);
		}
	}
}
