/*
 * Declares the shared application state that screens read and write: camera, DIO and rule lists
 * each paired with a search string and scroll position, push and pop stacks for the current camera
 * and for alarm and video historical sources, an alarm repository with day, interval and id
 * queries, and accessors for settings, connection, usage and service-update objects. Only
 * signatures appear here, so what empty stacks, unknown ids or null arguments yield is decided by
 * the implementing class.
 */
package com.renratia.mobile.symphony;

import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.ui.controllers.IServiceUpdateController;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Interval;

public interface ISymphonyApplication
{
	// last error getter/setter
	String getLastError();

	void setLastError(String lastError);

	// cameras getter/setter
	ArrayList<ICamera> getCameras();

	void setCameras(ArrayList<ICamera> cameras);

	// camera stack
	ICamera getCamera();

	/**
	 * getCamera takes no argument, so which camera it returns is set by these push and pop calls,
	 * not by the caller of getCamera.
	 */
	void pushCamera(ICamera camera);

	void popCamera();

	void popAllCameras();

	ICamera getNextCamera();

	ICamera getPreviousCamera();

	ICamera getCameraById(String cameraId);

	// search criteria
	String getCameraSearchCriteria();

	void setCameraSearchCriteria(String criteria);

	// scroll position
	int getCameraScrollPosition();

	void setCameraScrollPosition(int pos);

	// available dios getter/setter
	ArrayList<IDIO> getDIOs();

	void setDIOs(ArrayList<IDIO> dios);

	// search criteria
	String getDioSearchCriteria();

	void setDioSearchCriteria(String criteria);

	// scroll position
	int getDioScrollPosition();

	void setDioScrollPosition(int pos);

	// available rules getter/setter
	ArrayList<IRule> getRules();

	void setRules(ArrayList<IRule> rules);

	// search criteria
	String getRulesSearchCriteria();

	void setRulesSearchCriteria(String criteria);

	// scroll position
	int getRulesScrollPosition();

	void setRulesScrollPosition(int pos);

	// alarm time stack
	IHistoricalSource getAlarmTime();

	void pushAlarmTime(IHistoricalSource time);

	void popAlarmTime();

	void popAllAlarmTimes();

	// video time stack
	IHistoricalSource getVideoTime();

	void pushVideoTime(IHistoricalSource time);

	void popVideoTime();

	void popAllVideoTimes();

	// alarm getters/setters
	AlarmRepository getAlarmRepository();

	IAlarm getAlarmById(String id);

	/**
	 * Day and interval queries take Joda values that carry their own zone and bounds; the zone
	 * returned by getServerTimeZone below is available for building them.
	 */
	List<IAlarm> getAlarmsOnDay(DateTime day);

	List<IAlarm> getAlarms(Interval interval);

	void clearAlarms(Interval targetInterval);

	/**
	 * Returns an int count rather than void; this signature does not fix whether it counts
	 * additions, updates or both.
	 */
	int addOrUpdateAlarms(List<IAlarm> alarms);

	void updateAlarmsNotify();

	/**
	 * Overload of the Interval version above that takes no range.
	 */
	void clearAlarms();
	
	boolean hasAlarms();

	// navigating to next and previous alarms
	IAlarm getNextAlarm(IAlarm alarm);

	IAlarm getPreviousAlarm(IAlarm alarm);

	// search criteria
	String getAlarmSearchCriteria();

	void setAlarmSearchCriteria(String criteria);

	// scroll position
	int getAlarmScrollPosition();

	void setAlarmScrollPosition(int pos);

	// last time alarms were updated from server
	Instant getLastAlarmTime();

	void setLastAlarmTime(Instant instant);

	// properties
	ISettingsManager getSettingsManager();

	// server time zone
	DateTimeZone getServerTimeZone();

	IConnectionManager getConnectionManager();

	IServiceUpdateController getServiceUpdateController();

	void setServiceUpdateController(IServiceUpdateController controller);

	IUsageManager getUsageManager();

	boolean isWifi();

	ICamera getTransmitCamera();

	void setTransmitCamera(ICamera camera);
}
