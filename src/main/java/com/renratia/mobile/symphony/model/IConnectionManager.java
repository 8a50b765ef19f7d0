/*
 * Declares the single point of contact with a server. It covers choosing, saving and deleting
 * IServerConnection entries, connecting and disconnecting, and fetching alarms, cameras, DIOs and
 * rules. It also saves changes to DIOs, rules and alarm details, retrieves images and drives PTZ.
 * Most calls report results as lists or booleans, and getLastStatusCode exposes the last status
 * separately.
 */
package com.renratia.mobile.symphony.model;

import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;

public interface IConnectionManager
{

	ArrayList<IAlarm> getAlarmList(IHistoricalSource date);
	ArrayList<IAlarm> getAlarmListFromTime(IHistoricalSource fromDate, Instant time);
	ArrayList<ICamera> getCameraList();

	ArrayList<IDIO> getDioList();
	ArrayList<IRule> getRuleList();

	IDetailedAlarm getAlarmDetails(IAlarm alarm);
	/**
	 * ImageNotModifiedException extends ImageRetrievalException, so a caller catching both must
	 * list the subclass first or the compiler rejects the second catch.
	 */
	BitmapAndTimestamp getImage(String url, int width, int height, boolean useCache, boolean clearCache, String lastModified)
			throws ImageNotModifiedException, ImageRetrievalException;
	boolean doPTZAction(ICamera camera, int action);
	boolean doPTZPreset(IPTZPreset preset);
	List<IPTZPreset> getPTZPresets(ICamera camera);

	String getVideoProxyUrl(String managerUrl);

	IMobileServerProxy getServer();

	boolean saveDio(IDIO dio);
	boolean saveRule(IRule rule);
	boolean saveDetailedAlarm(IDetailedAlarm detailedAlarm);

	void setCurrentConnection(IServerConnection item);

	void disconnect();
	boolean connect(ICancelledTaskHandler cancelledTaskHandler);

	void delete(IServerConnection item);

	void save(IServerConnection item);

	IServerConnection getDefaultConnection();

	IServerConnection getConnection(int serverId);
	int getApiVersion();

	IServerConnection getCurrentConnection();

	void abort();

	void abortRequest();
	boolean isConnected();
	int getLastStatusCode();
	/**
	 * Only one handler is taken here, and it is the one told when the saved connection list
	 * changes.
	 */
	void setConnectionsChangedHandler(IConnectionChangedHandler connectionsChangedHandler);

	IServerInformation getConnectedServerInformation();

	boolean useJpeg();

	boolean useRtsp();

	public void newStream();

	ArrayList<IServerConnection> getExistingConnections();

	boolean hasExistingConnections();

	boolean hasDefaultConnection();

	IServerIpTypePicker getServerIpTypePicker();


}
