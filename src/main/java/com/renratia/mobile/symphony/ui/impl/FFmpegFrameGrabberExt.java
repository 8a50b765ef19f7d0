package com.renratia.mobile.symphony.ui.impl;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * The frame grabber FFmpegJavaCvPlayer reads video with: the stock javacv FFmpeg grabber, kept as
 * the app's own type so the player does not depend on the library class directly.
 *
 * FFmpeg's native libraries are loaded when the first grabber is created, not when this class is
 * merely loaded.
 */
public class FFmpegFrameGrabberExt extends FFmpegFrameGrabber
{
	/**
	 * @param filename The stream URL, e.g. an rtsp:// URL.
	 */
	public FFmpegFrameGrabberExt(String filename)
	{
		super(filename);
	}
}
