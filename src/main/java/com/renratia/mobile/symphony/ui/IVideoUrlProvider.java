package com.renratia.mobile.symphony.ui;

import com.renratia.mobile.symphony.model.IHistoricalSource;

import java.net.InetSocketAddress;

/**
 * An interface to provide an access to the video data providing server.
 */
public interface IVideoUrlProvider
{
	/**
	 * Host and port of the server that delivers video. The URL methods below build on it,
	 * embedding camera, size, format and rate, where a width or height of 0 asks for the highest
	 * resolution.
	 */
	InetSocketAddress getVideoServerSocketAddress();

	/**
	 *
	 * @param cameraId A string, which uniquely identifies the camera that the URL is being obtained for.
	 * @param source A IHistoricalSource, which contains the start time for the video stream to be pulled from.
	 * @param requestWidth An int, which represents the request width of the returning video. 0 for the highest possible resolution.
	 * @param requestHeight An int, which represents the request height of the returning video. 0 for the highes possible resolution.
	 * @param useJpeg A boolean, which represents whether or not to use JPEGs. If false, will use H264.
	 * @param hertz An int, which tells the sampling hertz for the stream.
	 * @return A string, which contains the URL with all of the provided parameters embedded.
	 */
	String getHistoricalUrl(String cameraId, IHistoricalSource source, int requestWidth, int requestHeight, boolean useJpeg, int hertz);

	/**
	 *
	 * @param cameraId A string, which uniquely identifies the camera that the URL is being obtained for.
	 * @param requestWidth An int, which represents the request width of the returning video. 0 for the highest possible resolution.
	 * @param requestHeight An int, which represents the request height of the returning video. 0 for the highest possible resolution.
	 * @param useJpeg A boolean, which represents whether or not to use JPEGs. If false, will use H264.
	 * @return  A string, which contains the URL with all of the provided parameters embedded.
	 */
	String getLiveUrl(String cameraId, int requestWidth, int requestHeight, boolean useJpeg);
}
