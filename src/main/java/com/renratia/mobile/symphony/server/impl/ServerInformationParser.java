package com.renratia.mobile.symphony.server.impl;

import android.util.Log;

import com.renratia.mobile.symphony.server.IServerInformation;

import java.text.ParseException;

import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON object the server sends in reply to the handshake request (GET /).
 *
 * Keys (all optional unless marked required):
 * <ul>
 * <li>ServerAgent: string, required. Name and version of the server; the handshake accepts the
 * server only if it contains the application name.</li>
 * <li>ApiVersion: int, required. The handshake accepts the server only from version 2.</li>
 * <li>CamerasPath, AlarmsPath, DioPath, RulesPath: server-relative paths starting with "/".
 * Missing or empty means the server offers no such list.</li>
 * <li>TimeZone: string, a time zone id such as "America/Toronto".</li>
 * <li>UtcOffset: int, minutes from UTC, such as -240.</li>
 * <li>LocalTime: string, the server clock as yyyy-MM-dd'T'HH:mm:ss.SSSZ.</li>
 * <li>StatusCode: int, the server's health as an HTTP status; 200 when missing.</li>
 * <li>Status: string, the server's health as text.</li>
 * <li>VideoProxyListeningPort, RtspPort, FarmId: int; 0 when missing.</li>
 * <li>VendorType: string.</li>
 * <li>Licensed: boolean; false when missing.</li>
 * </ul>
 * The server time zone comes from TimeZone, else from UtcOffset, else from the offset in
 * LocalTime, else it is UTC.
 */
public class ServerInformationParser
{
	/**
	 * @param json The reply body; may be null when reading it failed.
	 * @return The server information, never null.
	 * @throws ParseException When the text is missing or not a JSON object, a required key is
	 *             missing or of the wrong type, or UtcOffset is not a number.
	 */
	public IServerInformation parse(String json) throws ParseException
	{
		if (json == null)
			throw new ParseException("No server information", 0);

		try
		{
			JSONObject jobj = new JSONObject(json);

			if (jobj.isNull("ServerAgent"))
				throw new ParseException("ServerAgent missing", 0);

			String serverAgent = jobj.getString("ServerAgent");
			int apiVersion = jobj.getInt("ApiVersion");

			Duration utcOffset = null;
			if (!jobj.isNull("UtcOffset"))
				utcOffset = Duration.standardMinutes(jobj.getInt("UtcOffset"));

			DateTime localTime = null;
			if (!jobj.isNull("LocalTime"))
			{
				try
				{
					localTime = JSONConverter.stringToDateTime(jobj.getString("LocalTime"));
				}
				catch (IllegalArgumentException ex)
				{
					Log.e("Symphony", "ServerInformationParser::parse() - Bad LocalTime: " + ex.toString());
				}
			}

			DateTimeZone timeZone = null;
			if (!jobj.isNull("TimeZone"))
			{
				try
				{
					timeZone = DateTimeZone.forID(jobj.getString("TimeZone"));
				}
				catch (IllegalArgumentException ex)
				{
					Log.e("Symphony", "ServerInformationParser::parse() - Unknown TimeZone: " + ex.toString());
				}
			}

			if (timeZone == null && utcOffset != null)
				timeZone = DateTimeZone.forOffsetMillis((int) utcOffset.getMillis());

			if (timeZone == null && localTime != null)
				timeZone = localTime.getZone();

			if (timeZone == null)
				timeZone = DateTimeZone.UTC;

			return new ServerInformation(
					getPath(jobj, "AlarmsPath"),
					apiVersion,
					getPath(jobj, "CamerasPath"),
					getPath(jobj, "DioPath"),
					jobj.optInt("FarmId", 0),
					localTime,
					jobj.optInt("RtspPort", 0),
					getPath(jobj, "RulesPath"),
					serverAgent,
					jobj.optString("Status", ""),
					jobj.optInt("StatusCode", HttpStatus.SC_OK),
					timeZone,
					utcOffset,
					jobj.optString("VendorType", ""),
					jobj.optInt("VideoProxyListeningPort", 0),
					jobj.optBoolean("Licensed", false));
		}
		catch (JSONException ex)
		{
			Log.e("Symphony", "ServerInformationParser::parse() - JSON Parse Error: " + ex.toString());

			throw new ParseException(ex.toString(), 0);
		}
	}

	/**
	 * Returns the path under the given key, or null when it is missing, null or empty.
	 */
	private String getPath(JSONObject jobj, String key) throws JSONException
	{
		if (jobj.isNull(key))
			return null;

		String path = jobj.getString(key);

		return path.length() == 0 ? null : path;
	}
}
