package com.renratia.mobile.symphony.server.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A response of the local video server (VideoHttpServerBase): status line text, content type and
 * body.
 */
public class VideoHttpResponse
{
	/**
	 * Status of the no-argument response, which the proxy returns when it could not get the video
	 * from the mobile server; an error status makes the player fail at once instead of treating an
	 * empty stream as a finished one.
	 */
	public static final String STATUS_BAD_GATEWAY = "502 Bad Gateway";

	private String m_status;
	private String m_mimeType;
	private InputStream m_data;
	private long m_length;

	/**
	 * An empty text/plain response with status STATUS_BAD_GATEWAY.
	 */
	public VideoHttpResponse()
	{
		this(STATUS_BAD_GATEWAY, "text/plain", "");
	}

	/**
	 * A response whose body is copied from the stream until it ends; its length is not known in
	 * advance.
	 *
	 * @param status The status text after the HTTP version, e.g. "200 OK".
	 */
	public VideoHttpResponse(String status, String mimeType, InputStream data)
	{
		m_status = status;
		m_mimeType = mimeType;
		m_data = data;
		m_length = -1;
	}

	/**
	 * A response whose body is the text in UTF-8.
	 *
	 * @param status The status text after the HTTP version, e.g. "403 Forbidden".
	 */
	public VideoHttpResponse(String status, String mimeType, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

		m_status = status;
		m_mimeType = mimeType;
		m_data = new ByteArrayInputStream(bytes);
		m_length = bytes.length;
	}

	public String getStatus()
	{
		return m_status;
	}

	public String getMimeType()
	{
		return m_mimeType;
	}

	/**
	 * The body; null for no body.
	 */
	public InputStream getData()
	{
		return m_data;
	}

	/**
	 * The body length in bytes, or -1 when it is only known at the end of the stream.
	 */
	public long getLength()
	{
		return m_length;
	}
}
