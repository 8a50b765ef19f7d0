/*
 * Describes what a server reports about itself: the paths to its resource lists, API version, time
 * zone and offset, ports, licence, status and whether it supports DIO and rules.
 */
package com.renratia.mobile.symphony.server;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public interface IServerInformation
{
	String getAlarmsPath();

	int getApiVersion();

	String getCamerasPath();

	String getDioPath();

	int getFarmId();

	DateTime getLocalTime();

	int getRtspPort();

	String getRulesPath();

	String getServerAgent();

	String getStatus();

	int getStatusCode();
	
	int getStatusResourceID();

	DateTimeZone getTimeZone();

	Duration getUtcOffset();

	String getVendorType();

	int getVideoProxyListeningPort();

	boolean isLicensed();

	boolean supportsDio();

	boolean supportsRules();	
}
