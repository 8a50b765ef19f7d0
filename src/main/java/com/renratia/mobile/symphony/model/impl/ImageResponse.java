/*
 * Pairs a required image stream with its ETag, which may be null; getStream hands back the stored
 * stream itself.
 */
package com.renratia.mobile.symphony.model.impl;

import java.io.InputStream;

public class ImageResponse {

	private InputStream _stream;
	private String _eTag;

	public ImageResponse(final InputStream stream, final String eTag) {
		if (stream == null) {
			throw new IllegalArgumentException("stream");
		}

		_stream = stream;
		_eTag = eTag;
	}

	public InputStream getStream() {
		return _stream;
	}

	public String getETag() {
		return _eTag;
	}
}
