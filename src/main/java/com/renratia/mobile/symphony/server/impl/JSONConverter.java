/*
 * Converts between server JSON and model objects. Gson reads JSON arrays from streams into lists
 * of the concrete model classes, returned as lists of their interfaces, and org.json parses alarm
 * details. Formatted strings build the request bodies for alarm acknowledgements and PTZ moves,
 * and one shared Joda formatter writes and reads every timestamp. Parse failures are logged and
 * return null instead of throwing, so every caller has to check for null.
 */
package com.renratia.mobile.symphony.server.impl;

import android.util.Log;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.impl.Alarm;
import com.renratia.mobile.symphony.model.impl.Camera;
import com.renratia.mobile.symphony.model.impl.DIO;
import com.renratia.mobile.symphony.model.impl.DetailedAlarm;
import com.renratia.mobile.symphony.model.impl.PTZPreset;
import com.renratia.mobile.symphony.model.impl.Rule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConverter extends SymphonyConstants
{
	/**
	 * The pattern needs milliseconds and a numeric offset. withOffsetParsed keeps the parsed
	 * offset as the DateTime's zone, so text ending in +0200 gives a DateTime at +02:00 rather
	 * than one converted to the default zone.
	 */
	private static DateTimeFormatter m_formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();

	public static String dateTimeToString(ReadableInstant dateTime)
	{
		return m_formatter.print(dateTime);
	}

	public static DateTime stringToDateTime(String value)
	{
		// Text that does not match the pattern throws IllegalArgumentException, which is not
		// caught here.
		return m_formatter.parseDateTime(value);
	}

	public static ArrayList<ICamera> streamToCameras(InputStream stream)
	{
		try
		{
			Gson gson = new Gson();

			// The reader uses the platform default charset, and the stream is left open for the
			// caller to close.
			InputStreamReader isr = new InputStreamReader(stream);

			// The TypeToken names the concrete Camera class so Gson can build objects of it. A
			// stream already at its end makes Gson return null rather than an empty list.
			return gson.fromJson(isr, new TypeToken<ArrayList<Camera>>() {}.getType());
		}
		catch (Exception ex)
		{
			Log.e("Symphony", "JSONConverter::streamToCameras() - JSON Parse Error: " + ex.toString());

			return null;
		}
	}

	public static ArrayList<IDIO> streamToDios(InputStream stream)
	{
		try
		{
			Gson gson = new Gson();

			InputStreamReader isr = new InputStreamReader(stream);

			return gson.fromJson(isr, new TypeToken<ArrayList<DIO>>() {}.getType());
		}
		catch (Exception ex)
		{
			Log.e("Symphony", "JSONConverter::streamToDios() - JSON Parse Error: " + ex.toString());

			return null;
		}
	}

	public static ArrayList<IRule> streamToRules(InputStream stream)
	{
		try
		{
			Gson gson = new Gson();

			InputStreamReader isr = new InputStreamReader(stream);

			return gson.fromJson(isr, new TypeToken<ArrayList<Rule>>() {}.getType());
		}
		catch (Exception ex)
		{
			Log.e("Symphony", "JSONConverter::streamToRules() - JSON Parse Error: " + ex.toString());

			return null;
		}
	}
	
	public static ArrayList<IPTZPreset> streamToPTZPresets(InputStream stream)
	{
		try
		{
			Gson gson = new Gson();

			InputStreamReader isr = new InputStreamReader(stream);

			return gson.fromJson(isr, new TypeToken<ArrayList<PTZPreset>>() {}.getType());
		}
		catch (Exception ex)
		{
			Log.e("Symphony", "JSONConverter::streamToPTZPresets() - JSON Parse Error: " + ex.toString());

			return null;
		}
	}	
	
	public static ArrayList<IAlarm> streamToAlarms(InputStream stream)
	{
		try
		{
			Gson gson = new Gson();

			InputStreamReader isr = new InputStreamReader(stream);

			return gson.fromJson(isr, new TypeToken<ArrayList<Alarm>>() {}.getType());
		}
		catch (Exception ex)
		{
			Log.e("Symphony", "JSONConverter::streamToAlarms() - JSON Parse Error: " + ex.toString());

			return null;
		}
	}
	
	public static IDetailedAlarm stringToAlarmDetails(IAlarm alarm, String details) 
	{
		try
		{
			JSONObject jobj = new JSONObject(details);
			// A missing Reason, Time or By key throws JSONException, which gives null. Time is
			// passed on as raw text, not parsed, and the fifth argument is always empty.
			return new DetailedAlarm(alarm, jobj.getString("Reason"), jobj.getString("Time"), jobj.getString("By"),"");
		}
		catch (JSONException ex)
		{
			Log.e("Symphony", "JSONConverter::stringToAlarmDetails() - JSON Parse Error: " + ex.toString());
			return null;
		}
	}
	
	public static String alarmDetailsToString(IDetailedAlarm details) 
	{
		// By is a user name from the server, so quote escapes it; Reason and Time hold no quote or backslash.
		String jsonFormat = "{\"By\":%s,\"Reason\":\"%s\",\"Time\":\"%s\"}";
		// Time is the moment this string is built, formatted by the shared formatter, not the time
		// the alarm occurred.
		return String.format(jsonFormat, JSONObject.quote(details.getAckUserName()),details.getStateAsString(),dateTimeToString(DateTime.now()));
	}

	public static String ptzPresetToString(IPTZPreset preset)
	{
		String jsonFormat = "{\"X\":\"%.2f\",\"Y\":\"%.2f\",\"Z\":\"%.2f\"}";
		// Locale.US forces a dot as the decimal separator whatever the device locale. Each value
		// is rounded to two decimals and quoted, so a pan of 1.234 is written as "1.23".
		return String.format(Locale.US, jsonFormat, preset.getPan(),preset.getTilt(),preset.getZoom());
	}
		
	// Maps a PTZ direction code to a single pan (X), tilt (Y) or zoom (Z) step; unknown codes give null.
	public static String ptzCommandToString(int direction)
	{
		// One fixed step where the sign gives the direction: PTZ_LEFT gives {"X":"-50"} and
		// PTZ_ZOOM_IN gives {"Z":"50"}.
		int diff = 50;
		String jsonFormat;
		switch(direction)
		{
		case PTZ_LEFT:
			jsonFormat = "{\"X\":\"-" + diff + "\"}";
			break;
		case PTZ_RIGHT:
			jsonFormat = "{\"X\":\"" + diff + "\"}";
			break;
		case PTZ_UP:
			jsonFormat = "{\"Y\":\"" + diff + "\"}";
			break;			
		case PTZ_DOWN:
			jsonFormat = "{\"Y\":\"-" + diff + "\"}";
			break;
		case PTZ_ZOOM_IN:
			jsonFormat = "{\"Z\":\"" + diff + "\"}";
			break;
		case PTZ_ZOOM_OUT:
			jsonFormat = "{\"Z\":\"-" + diff + "\"}";
			break;
		default:
			jsonFormat = null;
		}
		return jsonFormat;		
	}
}
