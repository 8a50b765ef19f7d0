package com.renratia.mobile.symphony.server.impl;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.server.IServerInformation;

import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * The server details sent in reply to the handshake request, as read by ServerInformationParser.
 * Values cannot change after construction.
 */
public class ServerInformation implements IServerInformation
{
	private String m_alarmsPath;
	private int m_apiVersion;
	private String m_camerasPath;
	private String m_dioPath;
	private int m_farmId;
	private DateTime m_localTime;
	private int m_rtspPort;
	private String m_rulesPath;
	private String m_serverAgent;
	private String m_status;
	private int m_statusCode;
	private DateTimeZone m_timeZone;
	private Duration m_utcOffset;
	private String m_vendorType;
	private int m_videoProxyListeningPort;
	private boolean m_isLicensed;

	/**
	 * Paths may be null (the server offers no such list). The parser never passes a null server
	 * agent, status, vendor type or time zone, because callers use them unchecked; local time and
	 * UTC offset may be null.
	 */
	public ServerInformation(String alarmsPath, int apiVersion, String camerasPath, String dioPath, int farmId,
			DateTime localTime, int rtspPort, String rulesPath, String serverAgent, String status, int statusCode,
			DateTimeZone timeZone, Duration utcOffset, String vendorType, int videoProxyListeningPort, boolean isLicensed)
	{
		m_alarmsPath = alarmsPath;
		m_apiVersion = apiVersion;
		m_camerasPath = camerasPath;
		m_dioPath = dioPath;
		m_farmId = farmId;
		m_localTime = localTime;
		m_rtspPort = rtspPort;
		m_rulesPath = rulesPath;
		m_serverAgent = serverAgent;
		m_status = status;
		m_statusCode = statusCode;
		m_timeZone = timeZone;
		m_utcOffset = utcOffset;
		m_vendorType = vendorType;
		m_videoProxyListeningPort = videoProxyListeningPort;
		m_isLicensed = isLicensed;
	}

	@Override
	public String getAlarmsPath()
	{
		return m_alarmsPath;
	}

	@Override
	public int getApiVersion()
	{
		return m_apiVersion;
	}

	@Override
	public String getCamerasPath()
	{
		return m_camerasPath;
	}

	@Override
	public String getDioPath()
	{
		return m_dioPath;
	}

	@Override
	public int getFarmId()
	{
		return m_farmId;
	}

	@Override
	public DateTime getLocalTime()
	{
		return m_localTime;
	}

	@Override
	public int getRtspPort()
	{
		return m_rtspPort;
	}

	@Override
	public String getRulesPath()
	{
		return m_rulesPath;
	}

	@Override
	public String getServerAgent()
	{
		return m_serverAgent;
	}

	@Override
	public String getStatus()
	{
		return m_status;
	}

	/**
	 * The server's own health as an HTTP-style code; 200 when it reports no problem.
	 */
	@Override
	public int getStatusCode()
	{
		return m_statusCode;
	}

	/**
	 * A string resource describing the status code, using the same messages as connection
	 * errors; any code without its own message gives the generic one.
	 */
	@Override
	public int getStatusResourceID()
	{
		switch (m_statusCode)
		{
			case HttpStatus.SC_OK:
				return R.string.serverStatusOk;
			case HttpStatus.SC_NOT_FOUND:
				return R.string.connectError404;
			case HttpStatus.SC_UNAUTHORIZED:
			case HttpStatus.SC_FORBIDDEN:
				return R.string.connectError403;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				return R.string.connectError500;
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				return R.string.connectError503;
			default:
				return R.string.connectError000;
		}
	}

	/**
	 * Never null; UTC when the server gave no usable zone.
	 */
	@Override
	public DateTimeZone getTimeZone()
	{
		return m_timeZone;
	}

	@Override
	public Duration getUtcOffset()
	{
		return m_utcOffset;
	}

	@Override
	public String getVendorType()
	{
		return m_vendorType;
	}

	@Override
	public int getVideoProxyListeningPort()
	{
		return m_videoProxyListeningPort;
	}

	@Override
	public boolean isLicensed()
	{
		return m_isLicensed;
	}

	@Override
	public boolean supportsDio()
	{
		return m_apiVersion >= SymphonyConstants.API_REQUIRED_FOR_DIO && m_dioPath != null;
	}

	@Override
	public boolean supportsRules()
	{
		return m_apiVersion >= SymphonyConstants.API_REQUIRED_FOR_RULES && m_rulesPath != null;
	}
}
