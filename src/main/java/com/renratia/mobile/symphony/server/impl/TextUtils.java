package com.renratia.mobile.symphony.server.impl;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers for the server protocol. Not android.text.TextUtils.
 */
public final class TextUtils
{
	private TextUtils()
	{
	}

	/**
	 * Encodes a password for the "pass" argument of the RTSP video URL: standard Base64 of its
	 * UTF-8 bytes, without line breaks (as the user name in MobileServerProxy's Basic
	 * authentication). This is a transport encoding, not a secret: the video proxy reverses it
	 * with a Base64 decode after URL-decoding the argument. For example "pw" gives "cHc=".
	 *
	 * @param password The plain password; null is treated as empty.
	 * @return The encoded password, never null; "" for a null or empty password.
	 */
	public static String encodePassword(String password) throws UnsupportedEncodingException
	{
		if (password == null || password.length() == 0)
			return "";

		return Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
	}
}
