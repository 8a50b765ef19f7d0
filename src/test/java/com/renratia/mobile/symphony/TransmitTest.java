/*
 * Checks the Transmit screen, which sends the phone camera's preview, H.264 encoded, to an upload
 * camera's port on the server. Before each test, phone sets up the host with a back camera
 * offering three preview sizes and an encoder. For each frame the encoder outputs a fixed
 * five-byte header plus eleven input bytes, and it records the format the app configures. The
 * tests pick the upload camera, create the preview surface, press play and feed preview buffers by
 * hand. They then check what arrives at the server or at a socket the test holds, and the
 * preview's border.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.ServerData;

public class TransmitTest extends AppTest {

	/** Bytes the host's encoder makes of each frame: an Annex-B start code, an IDR NAL header, 11 bytes of the frame. */
	static final int CHUNK = 16;
	/** The format the app configured the host's encoder with. */
	MediaFormat configured;

	/**
	 * Configures the host as a phone with a back camera (preview sizes 1280x720, 640x360, 320x180),
	 * an H.264 encoder that takes flexible YUV 4:2:0, and the app's permissions granted.
	 */
	@Before
	public void phone() {
		// CAMERA and WRITE_EXTERNAL_STORAGE are granted up front, so the flow needs no permission
		// request.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The camera is opened only to set its preview sizes through Parameters, then released so
		// the app can open it.
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		p.set("preview-size-values", "1280x720,640x360,320x180");
		camera.setParameters(p);
		camera.release();

		MediaFormat avc = new MediaFormat();
		avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		// Lists an AVC encoder that takes flexible YUV 4:2:0, so the app finds one when it
		// searches the codec list.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
				.build());
		// The input buffer holds one 1280x720 YUV 4:2:0 frame, 1280 * 720 * 3 / 2 = 1382400 bytes,
		// sized for the largest preview. Output buffers are 1024 bytes, room for one CHUNK.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1024,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						// Every output is the start code 0,0,0,1 and NAL header 0x65, followed by
						// the next 11 input bytes, so 5 + 11 = CHUNK.
						out.put(new byte[] { 0, 0, 0, 1, 0x65 });
						for (int i = 5; i < CHUNK; i++)
							out.put(in.get());
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						// Kept for the frame-rate check after play.
						configured = format;
					}
				}));
	}

	private static int border(Activity transmit) {
		View preview = transmit.findViewById(R.id.svCameraPreview);
		// Returns 0 for no border, otherwise the resource id the background was made from, such as
		// border_green.
		return preview.getBackground() == null ? 0 : shadowOf(preview.getBackground()).getCreatedFromResId();
	}

	/** Android makes the preview's surface; returns the camera the screen opened. */
	private static Camera createSurface(Activity transmit) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) transmit.findViewById(R.id.svCameraPreview)).getFakeSurfaceHolder();
		// Robolectric makes no surface by itself, so the test calls each callback's
		// surfaceCreated. It iterates a copy so that a callback which changes the list does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Reads the screen's private camera field, which is set only once the surface exists.
		return ReflectionHelpers.getField(transmit, "camera");
	}

	private static void playPause(Activity transmit) {
		transmit.findViewById(R.id.transmitPlayPauseButton).performClick();
	}

	@Test
	public void transmitSendsTheCameraPreviewEncodedToTheUploadCamerasPort() {
		connectStandIn();
		Activity grid = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(grid);
		grid.onCreateOptionsMenu(menu);
		// Options item 6 is Transmit, and clicking it opens the upload camera list.
		assertEquals(app().getString(R.string.menuTransmit), menu.findItem(6).getTitle().toString());
		((RoboMenuItem) menu.findItem(6)).click();
		Activity list = AppDriver.followNext(grid, 5000);
		final ListView rows = (ListView) list.findViewById(R.id.mobile_camera_list);
		AppDriver.waitFor("the upload cameras", () -> rows.getAdapter() != null, 20000);
		// The server offers one upload camera, Phone upload, held in its data as camera 9.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Phone upload", ((ICamera) rows.getAdapter().getItem(0)).getName());
		shadowOf(rows).performItemClick(0);

		Activity transmit = AppDriver.followNext(list, 5000);
		// The camera opens once, when Android has made the preview's surface.
		assertNull(ReflectionHelpers.getField(transmit, "camera"));
		Camera camera = createSurface(transmit);
		assertTrue(shadowOf(camera).isPreviewing());
		// Of 1280x720, 640x360 and 320x180, the app takes 640x360, with YV12 frames.
		assertEquals(360, camera.getParameters().getPreviewSize().height);
		assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());

		playPause(transmit);
		// Play turns the border green and configures the encoder at the settings' transmit frame
		// rate.
		assertEquals(R.drawable.border_green, border(transmit));
		assertEquals(app().getSettingsManager().getTransmitFPS(), configured.getInteger(MediaFormat.KEY_FRAME_RATE));
		// The host's camera fills the buffer the app queued and hands it to the app's callback.
		for (int i = 0; i < 10; i++) {
			// Reuses the buffer the app added, and filling it with i makes each frame's bytes
			// distinct.
			byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
			Arrays.fill(frame, (byte) i);
			shadowOf(camera).invokePreviewCallback(frame);
		}
		final ServerData.Camera upload = server.data().camera("9");
		// Each frame becomes one CHUNK at the server: 10 frames make 10 * 16 = 160 bytes, sent
		// over a single login.
		AppDriver.waitFor("10 frames at the stand-in", () -> upload.uploadFrames.get() == 10, 10000);
		assertEquals(10 * CHUNK, upload.uploadBytes.get());
		assertEquals(1, upload.uploadLogins.get());
		assertEquals(R.drawable.border_green, border(transmit));

		playPause(transmit);
		// Pause removes the border.
		assertEquals(0, border(transmit));
	}

	@Test
	public void withNoCamerasLoadedTheListLoadsThemAndTheBorderTurnsRedWhenTheUploadPortRefuses() {
		connectStandIn();
		// Camera 9's port is set to a port with nothing listening, so the upload connection is
		// refused.
		server.data().camera("9").port = closedPort();
		Activity list = Robolectric.buildActivity(MobileCamerasActivity.class).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.mobile_camera_list);
		AppDriver.waitFor("the upload cameras", () -> rows.getAdapter() != null, 20000);
		// The loading dialog names the cameras being loaded and is hidden once the list has its
		// adapter.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.loadingCameras), shadowOf((ProgressDialog) loading).getMessage().toString());
		assertFalse(loading.isShowing());
		shadowOf(rows).performItemClick(0);

		final Activity transmit = AppDriver.followNext(list, 5000);
		playPause(transmit);
		// A refused connection turns the border red; the wait gives up after 10000 ms.
		AppDriver.waitFor("a red border", () -> border(transmit) == R.drawable.border_red, 10000);
	}

	@Test
	public void aLoginAnswerInTwoPiecesLetsTheFramesGoAndPauseClosesTheConnection() throws Exception {
		connectStandIn();
		// A server whose upload port answers the login in the {1, 4, 0} form, with the status as a payload.
		try (ServerSocket upload = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accept and reads time out after 5000 ms, so a missing connection fails the test
			// instead of hanging it.
			upload.setSoTimeout(5000);
			server.data().camera("9").port = upload.getLocalPort();
			Activity list = Robolectric.buildActivity(MobileCamerasActivity.class).setup().get();
			final ListView rows = (ListView) list.findViewById(R.id.mobile_camera_list);
			AppDriver.waitFor("the upload cameras", () -> rows.getAdapter() != null, 20000);
			shadowOf(rows).performItemClick(0);
			Activity transmit = AppDriver.followNext(list, 5000);
			Camera camera = createSurface(transmit);
			playPause(transmit);
			try (Socket s = upload.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the app's opening 12 + 40 bytes before answering.
				in.readFully(new byte[12 + 40]);
				// The network splits the answer {1, 4, 0} + status 1 in two.
				byte[] answer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(4).putInt(0).putInt(1).array();
				// Writes six bytes, then after 200 ms the other ten, so the app's first read can
				// get only part of the answer.
				s.getOutputStream().write(answer, 0, 6);
				s.getOutputStream().flush();
				Thread.sleep(200);
				s.getOutputStream().write(answer, 6, 10);
				// One frame after the login, for which the test reads 12 + CHUNK bytes.
				shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(0));
				in.readFully(new byte[12 + CHUNK]);
				playPause(transmit);
				// read returns -1 at end of stream, so pause must have closed the connection.
				assertEquals(-1, in.read());
			}
		}
	}

	private static int closedPort() {
		// Binds a free loopback port and closes it on return, leaving a port number that nothing
		// listens on.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		} catch (java.io.IOException e) {
			// A failure to bind fails the test.
			throw new AssertionError(e);
		}
	}
}
