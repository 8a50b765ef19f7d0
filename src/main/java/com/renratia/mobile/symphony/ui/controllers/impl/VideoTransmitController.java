/*
 * Sends camera frames to the server over a plain socket. The activity passes raw frames to
 * addData, which runs them through the AvcEncoder and queues each non-empty result in encDataList.
 * startStream builds the encoder from the width, height and frame rate, then starts a sender
 * thread. That thread connects to the server address and camera port, authenticates, and drains
 * the queue, putting a 12-byte header before each chunk. stopStream clears isStreaming, which ends
 * the sender loop and closes the socket. The preview border turns green on start and red when
 * connecting, authenticating or writing fails.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.VideoTransmitActivity;
import com.renratia.mobile.symphony.ui.impl.AvcEncoder;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class VideoTransmitController extends SymphonyControllerBase<VideoTransmitActivity>  {

	private static final String TAG = "VideoTransmitController";
	/**
	 * Written, together with PROTOCOL_TYPE, as the first field of both the authentication packet
	 * and every frame header.
	 */
	private static final int PROTOCOL_VERSION = 1;
	private static final int PROTOCOL_TYPE = 0x0;
	private static final int DEFAULT_BIT_RATE = 500000;

	/**
	 * Creates an instance of the video transmit controller and assigns the video transmit activity 
	 * that owns this controller.
	 *
	 */
	public VideoTransmitController(VideoTransmitActivity videoTransmitActivity) {
		super(videoTransmitActivity);

		Log.d(TAG, "VideoTransmitController::VideoTransmitController() - Initialization complete.");
		// These values are read only once, when the controller is built. The transmit camera must
		// be set on the application first, or the call to getPort below throws.
		m_camera = this.getApplication().getTransmitCamera();
		m_ip = getApplication().getConnectionManager().getServer().getAddress();
		m_port = m_camera.getPort();
		m_fps = getSettings().getTransmitFPS();
		m_username = getCurrentConnection().getUserName();
		m_password = getCurrentConnection().getPassword();
	}

	private ICamera m_camera;
	private String m_ip;
	private int m_port;
	private int m_fps;
	private String m_username;
	private String m_password;

	/**
	 * Volatile because the UI thread writes it while the sender thread and addData read it.
	 */
	public volatile boolean isStreaming = false;
	Socket socket;
	AvcEncoder encoder;
	SurfaceView cameraPreview;

	private InputStream mInputStream;
	private OutputStream mOutputStream;

	/**
	 * Shared by addData and the sender thread; every change is made while holding this list's own
	 * monitor.
	 */
	ArrayList<byte[]> encDataList = new ArrayList<byte[]>();
	ArrayList<Integer> encDataLengthList = new ArrayList<Integer>();

	private int m_width;
	private int m_height;

	public void setWidth(int width){
		this.m_width = width;	
	}

	public void setHeight(int height){
		this.m_height = height;
	}

	@Override
	public void loadState() {
		super.loadState();
	}

	/**
	 * Add data to encoder
	 *
	 */
	public void addData(byte[] data){
		if(isStreaming){
			// Once 101 or more chunks are waiting, for example because the network is stalled,
			// each new frame is dropped before it is encoded.
			if(encDataList.size() > 100){
				Log.e(TAG, "OUT OF BUFFER");
				return;
			}
			byte[] edata = encoder.offerEncoder(data);
			// The encoder can return an empty array, which is not queued.
			if(edata.length > 0){
				synchronized (encDataList) {
					encDataList.add(edata);
				}
			}
		}	
	}

	/**
	 * Start transmission
	 *
	 */
	public void startStream(){
		isStreaming = true;
		cameraPreview = (SurfaceView) this.getActivity().findViewById(R.id.svCameraPreview);
		cameraPreview.setBackgroundResource(R.drawable.border_green);
		encoder = new AvcEncoder();
		// Uses m_width and m_height as they stand, so setWidth and setHeight must be called before
		// this.
		encoder.init(m_width, m_height, m_fps, DEFAULT_BIT_RATE);

		// Each call to startStream starts its own sender thread.
		new Thread(senderRun).start();
	}

	/**
	 * Stop transmission
	 *
	 */
	public void stopStream(){
		isStreaming = false;
		cameraPreview = (SurfaceView) this.getActivity().findViewById(R.id.svCameraPreview);
		cameraPreview.setBackgroundResource(0);
		if(encoder!= null){
			encoder.close();
		}
		encoder = null;
	}

	/**
	 * Send data
	 */
	Runnable senderRun = new Runnable(){

		@Override
		public void run() {		
			try {
				// Connecting blocks, which is one reason this work runs off the UI thread.
				socket = new Socket(m_ip, m_port);
				mInputStream = new BufferedInputStream(socket.getInputStream());
				mOutputStream = new BufferedOutputStream(socket.getOutputStream());
				boolean authenticate = requestAuthenticate();
				if (authenticate == false) {
					closeSocket();
					// Views may only be changed on the main thread, so the border change is posted
					// to the main looper.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						public void run(){
							cameraPreview.setBackgroundResource(R.drawable.border_red);
						}
					});
					return;
				}
			} catch (Exception ex) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					public void run(){
						cameraPreview.setBackgroundResource(R.drawable.border_red);
					}
				});
				ex.printStackTrace();
				closeSocket();
				return;
			}

			byte[] dataBuffer = null;
			boolean bEmpty = false;
			// Polls the queue, sleeping 10 ms whenever it is empty.
			while(isStreaming){			
				synchronized (encDataList) {
					if (encDataList.size() == 0) {
						bEmpty = true;
					} else {
						bEmpty = false;
						// Taking index 0 sends chunks in the order addData queued them.
						dataBuffer = encDataList.remove(0);
					}
				}

				if(bEmpty){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				else{
					try {
						// The header holds version, payload length and type, each as a 4-byte
						// little-endian integer. A 1500-byte chunk gives 01 00 00 00 DC 05 00 00
						// 00 00 00 00.
						ByteBuffer headerBuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);;
						headerBuffer.putInt(PROTOCOL_VERSION).putInt(dataBuffer.length).putInt(PROTOCOL_TYPE);
						byte[] header = headerBuffer.array();
						mOutputStream.write(header);
						mOutputStream.write(dataBuffer, 0, dataBuffer.length);
						mOutputStream.flush();
					} catch (IOException e) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								cameraPreview.setBackgroundResource(R.drawable.border_red);
							}
						});
						e.printStackTrace();
						break;
					}
				}
			}
			// Reached after stopStream clears the flag or after a write fails.
			closeSocket();
		}
	};

	/**
	 * Closes the connection, and with it its streams
	 */
	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Authenticate
	 *
	 */
	private boolean requestAuthenticate() throws IllegalStateException, IOException {
		byte[] version = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PROTOCOL_VERSION).array();
		byte[] type = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PROTOCOL_TYPE).array();
		// The payload is the SHA-1 hex of "user:password": 40 ASCII bytes, so the length field is
		// 40. If sha1 returns null, getBytes throws and the sender's catch shows the red border.
		byte[] auth = sha1(String.format("%s:%s", m_username, m_password)).getBytes(StandardCharsets.US_ASCII);
		byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(auth.length).array();
		// Same field order as the frame header: version, length, type, then payload.
		mOutputStream.write(version);
		mOutputStream.write(length);
		mOutputStream.write(type);
		mOutputStream.write(auth);
		mOutputStream.flush();
		Response resp = Response.parseResponse(this.mInputStream);
		// A status of 1 means the server accepted the credentials; any other value is treated as a
		// refusal.
		if (resp.status == 1) {
			// Authenticated OK
			return true;
		}
		return false;
	}

	/**
	 * Build encoded password with sha1 encoding
	 *
	 */
	private String sha1(String s) {
		try {

			// Create SHA1 Hash
			MessageDigest digest = MessageDigest.getInstance("SHA-1"); 
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Adding 0x100 forces three hex digits, and substring drops the leading 1. For
				// example, 0x0a becomes 0x10a, then "10a", then "0a".
				hexString.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
			}
			return hexString.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;  
	}

	static class Response {
		public int status;

		public static Response parseResponse(InputStream inputStream) throws IOException, IllegalStateException,
		SocketException {
			Response response = new Response();
			byte[] respHeader = new byte[16];
			DataInputStream in = new DataInputStream(inputStream);
			// The 12-byte header holds the response type in bytes 4 to 7. Type 4 means a separate
			// 4-byte status follows; for any other type the status is read from bytes 8 to 11.
			// readFully throws if the stream ends early.
			in.readFully(respHeader, 0, 12);
			int respTypeInt = ByteBuffer.wrap(respHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (respTypeInt == 4) {
				in.readFully(respHeader, 0, 4);
				response.status = ByteBuffer.wrap(respHeader, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			} else {
				response.status = ByteBuffer.wrap(respHeader, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
			Log.d(TAG, "Response from server: " + response.status);
			return response;
		}
	}
}
