/*
 * Declares what a server connection offers: authentication with an encoding mode and a
 * cancellation handler, list calls that return raw InputStreams for cameras, DIO, rules, alarms
 * and PTZ presets, image fetches keyed by an etag, and writes that report success as a boolean.
 * Abort, disconnect and reset calls control the connection's lifetime.
 */
package com.renratia.mobile.symphony.server;

import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageResponse;
import com.renratia.mobile.symphony.server.impl.MobileServerProxy;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.InputStream;

import org.joda.time.Instant;

public interface IMobileServerProxy
{
	void abort();

	boolean authenticate(ICancelledTaskHandler taskHandler, MobileServerProxy.EncodingMode encodingMode);

	void disconnect();

	boolean doPTZAction(String uri, String content);
	
	boolean doPTZPresetAction(String uri, String content);

	String getAddress();
	
	String getAlarmDetails(String uri);

	/**
	 * Unlike the other list calls, this one takes a historical source and a starting instant.
	 */
	InputStream getAlarmList(IHistoricalSource historicalSource, Instant since);

	int getApiVersion();

	InputStream getCameraList();

	InputStream getDioList();

	ImageResponse getImage(String uri, String etag);

	int getLastStatus();

	InputStream getPTZPresets(String uri);

	InputStream getRuleList();

	IServerInformation getServerInformation();

	String getVideoProxyUrl(String url);

	boolean isRtspSupported();

	void resetConnection();

	boolean saveAlarmAck(String uri, String content);
	
	boolean saveAlarmComment(String uri, String comment);

	boolean saveDio(String dioId, boolean state);

	boolean saveRule(String ruleId, boolean state);

	void updateCapabilities();	
}
