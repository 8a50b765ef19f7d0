package com.renratia.mobile.symphony.ui.impl;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes camera preview frames to H.264 with the platform encoder. Input frames are YV12 as the
 * camera delivers them with 16-byte aligned strides (a Y plane, then V, then U); output is an
 * Annex-B byte stream in which every key frame is preceded by the stream's SPS and PPS, so a
 * receiver can start decoding at any key frame.
 *
 * All calls must come from one thread; none of them blocks for long or throws.
 */
public class AvcEncoder
{
	private static final String MIME_TYPE = "video/avc";
	/**
	 * Seconds between key frames.
	 */
	private static final int I_FRAME_INTERVAL = 1;
	/**
	 * Longest wait for a free input buffer; a frame that finds none is dropped.
	 */
	private static final long INPUT_TIMEOUT_US = 10000;

	private MediaCodec m_codec = null;
	private int m_width;
	private int m_height;
	private int m_frameRate;
	private int m_colorFormat;
	private long m_frameIndex = 0;
	/**
	 * SPS and PPS from the encoder's codec config buffer.
	 */
	private byte[] m_codecConfig = null;
	private MediaCodec.BufferInfo m_bufferInfo = new MediaCodec.BufferInfo();

	/**
	 * Creates and starts the encoder. On failure the error is logged and offerEncoder returns
	 * nothing.
	 *
	 * @param width Frame width in pixels, even.
	 * @param height Frame height in pixels, even.
	 * @param frameRate Frames per second offered.
	 * @param bitRate Target bits per second.
	 */
	public void init(int width, int height, int frameRate, int bitRate)
	{
		m_width = width;
		m_height = height;
		m_frameRate = frameRate;
		m_frameIndex = 0;
		m_codecConfig = null;

		try
		{
			m_codec = MediaCodec.createEncoderByType(MIME_TYPE);
			m_colorFormat = selectColorFormat(m_codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats);

			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_colorFormat);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

			m_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			m_codec.start();

			Log.d("Symphony", "AvcEncoder::init() - Encoding " + width + "x" + height + " at " + frameRate + " fps, color format " + m_colorFormat);
		}
		catch (Exception e)
		{
			Log.e("Symphony", "AvcEncoder::init() - Cannot start the H.264 encoder - " + e.toString());
			close();
		}
	}

	/**
	 * Queues one frame and returns the encoded data that is ready, which may belong to earlier
	 * frames.
	 *
	 * @param input One YV12 preview frame.
	 * @return The encoded bytes, empty (never null) when none are ready or the encoder is not
	 *         running.
	 */
	public byte[] offerEncoder(byte[] input)
	{
		if (m_codec == null)
			return new byte[0];

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			int inputIndex = m_codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
			if (inputIndex >= 0)
			{
				int size = fillInputBuffer(inputIndex, input);
				long presentationTimeUs = m_frameIndex * 1000000L / m_frameRate;
				m_codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
				m_frameIndex++;
			}

			int outputIndex;
			while ((outputIndex = m_codec.dequeueOutputBuffer(m_bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				// Negative values are format or buffer changes, which need no action here.
				if (outputIndex < 0)
					continue;

				ByteBuffer outputBuffer = m_codec.getOutputBuffer(outputIndex);
				byte[] data = new byte[m_bufferInfo.size];
				outputBuffer.position(m_bufferInfo.offset);
				outputBuffer.get(data);

				if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					m_codecConfig = data;
				}
				else
				{
					if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && m_codecConfig != null)
						output.write(m_codecConfig, 0, m_codecConfig.length);

					output.write(data, 0, data.length);
				}

				m_codec.releaseOutputBuffer(outputIndex, false);
			}
		}
		catch (IllegalStateException e)
		{
			// The codec failed or was released; what was gathered so far is still returned.
			Log.e("Symphony", "AvcEncoder::offerEncoder() - Encoder error - " + e.toString());
		}

		return output.toByteArray();
	}

	/**
	 * Stops and releases the encoder. Calling it again does nothing.
	 */
	public void close()
	{
		if (m_codec == null)
			return;

		try
		{
			m_codec.stop();
		}
		catch (IllegalStateException e)
		{
			// Not started, or already failed.
		}

		m_codec.release();
		m_codec = null;
	}

	/**
	 * Prefers the flexible YUV 4:2:0 format, whose layout the codec describes through an Image,
	 * then NV12, then I420.
	 */
	private int selectColorFormat(int[] colorFormats)
	{
		int[] preferred = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar };

		for (int format : preferred)
		{
			for (int supported : colorFormats)
			{
				if (supported == format)
					return format;
			}
		}

		throw new IllegalArgumentException("No supported YUV 4:2:0 input format");
	}

	/**
	 * Copies a YV12 frame into the codec's input buffer in the codec's layout.
	 *
	 * @return The number of bytes to queue: the size of a packed 4:2:0 frame.
	 */
	private int fillInputBuffer(int index, byte[] input)
	{
		int chromaWidth = m_width / 2;
		int chromaHeight = m_height / 2;
		int yStride = (int) Math.ceil(m_width / 16.0f) * 16;
		int uvStride = (int) Math.ceil(m_width / 32.0f) * 16;
		int vOffset = yStride * m_height;
		int uOffset = vOffset + uvStride * chromaHeight;

		Image image = m_codec.getInputImage(index);
		if (image != null)
		{
			Image.Plane[] planes = image.getPlanes();
			copyPlane(input, 0, yStride, m_width, m_height, planes[0].getBuffer(), 0, planes[0].getRowStride(), planes[0].getPixelStride());
			copyPlane(input, uOffset, uvStride, chromaWidth, chromaHeight, planes[1].getBuffer(), 0, planes[1].getRowStride(), planes[1].getPixelStride());
			copyPlane(input, vOffset, uvStride, chromaWidth, chromaHeight, planes[2].getBuffer(), 0, planes[2].getRowStride(), planes[2].getPixelStride());

			return m_width * m_height * 3 / 2;
		}

		// No Image for this buffer: write the packed layout of the chosen format.
		ByteBuffer buffer = m_codec.getInputBuffer(index);
		int ySize = m_width * m_height;
		copyPlane(input, 0, yStride, m_width, m_height, buffer, 0, m_width, 1);

		if (m_colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
		{
			// I420: U plane, then V plane.
			copyPlane(input, uOffset, uvStride, chromaWidth, chromaHeight, buffer, ySize, chromaWidth, 1);
			copyPlane(input, vOffset, uvStride, chromaWidth, chromaHeight, buffer, ySize + ySize / 4, chromaWidth, 1);
		}
		else
		{
			// NV12: U and V interleaved.
			copyPlane(input, uOffset, uvStride, chromaWidth, chromaHeight, buffer, ySize, m_width, 2);
			copyPlane(input, vOffset, uvStride, chromaWidth, chromaHeight, buffer, ySize + 1, m_width, 2);
		}

		return ySize * 3 / 2;
	}

	/**
	 * Copies a width x height plane from src (rows srcStride apart) to dst, where rows are
	 * dstRowStride apart and pixels dstPixelStride apart.
	 */
	private void copyPlane(byte[] src, int srcOffset, int srcStride, int width, int height,
			ByteBuffer dst, int dstOffset, int dstRowStride, int dstPixelStride)
	{
		for (int row = 0; row < height; row++)
		{
			int srcRow = srcOffset + row * srcStride;
			int dstRow = dstOffset + row * dstRowStride;

			if (dstPixelStride == 1)
			{
				dst.position(dstRow);
				dst.put(src, srcRow, width);
			}
			else
			{
				for (int column = 0; column < width; column++)
					dst.put(dstRow + column * dstPixelStride, src[srcRow + column]);
			}
		}
	}
}
