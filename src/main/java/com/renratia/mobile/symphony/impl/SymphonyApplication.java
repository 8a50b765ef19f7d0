/*
 * Holds app-wide state for the process as a single Application instance that other code reaches
 * through getInstance: the lazily created usage, connection and settings managers, server lists of
 * cameras, DIOs and rules, per-list search text and scroll positions, and navigation stacks of
 * cameras and historical times. The first call to any manager getter runs init, which builds every
 * missing manager, creates the image cache and then schedules or cancels the repeating alarm-check
 * broadcast. Alarms live in one AlarmCollection made in the constructor, which is read directly
 * here and also handed to the lazily built alarm repository.
 */
package com.renratia.mobile.symphony.impl;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.model.AlarmCollection;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.model.impl.AlarmRepositoryImpl;
import com.renratia.mobile.symphony.model.impl.ConnectionManager;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.model.impl.UsageManager;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.services.AlarmReceiver;
import com.renratia.mobile.symphony.ui.controllers.IServiceUpdateController;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * The Symphony Applicaiton. Used for storing universal state information.
 * 
 */
public class SymphonyApplication extends Application implements ISymphonyApplication
{

	/**
	 * Set by the constructor, so it stays null until Android has created the Application object.
	 */
	private static ISymphonyApplication m_instance;
	/**
	 * Connection manager.
	 */
	private IConnectionManager m_manager = null;

	/**
	 * Settings Manager.
	 */
	private ISettingsManager m_settings = null;

	/**
	 * Usage Manager.
	 */
	private IUsageManager m_usage = null;

	/**
	 * The list of cameras from the currently connected server.
	 */
	private ArrayList<ICamera> m_cameras = null;

	/**
	 * The list of DIOs from the currently connected server.
	 */
	private ArrayList<IDIO> m_dios = null;

	/**
	 * The list of rules from the currently connected server.
	 */
	private ArrayList<IRule> m_rules = null;

	/**
	 * The last error that occured.
	 */
	private String m_lastError = "";

	/**
	 * Camera stack.
	 */
	private Stack<ICamera> m_currentCameras = new Stack<ICamera>();

	/**
	 * The search criteria for the camera list.
	 */
	private String m_cameraSearchCriteria = "";

	/**
	 * The search criteria for the alarm list.
	 */
	private String m_alarmSearchCriteria = "";

	/**
	 * The search criteria for the dio list.
	 */
	private String m_dioSearchCriteria = "";

	/**
	 * The search criteria for the rules list.
	 */
	private String m_rulesSearchCriteria = "";

	/**
	 * The last position scrolled to in the camera list.
	 */
	private int m_cameraScrollPosition = 0;

	/**
	 * The last position scrolled to in the dio list.
	 */
	private int m_dioScrollPosition = 0;

	/**
	 * The last position scrolled to in the alarm list.
	 */
	private int m_alarmScrollPosition = 0;

	/**
	 * The last position scrolled to in the rules list.
	 */
	private int m_rulesScrollPosition = 0;

	/**
	 * Stack of historical times.
	 */
	private Stack<IHistoricalSource> m_alarmTimes = new Stack<IHistoricalSource>();
	
	/**
	 * Stack of video times.
	 */
	private Stack<IHistoricalSource> m_videoTimes = new Stack<IHistoricalSource>();
	
	/**
	 * The service update controller.
	 */
	private IServiceUpdateController m_serviceController = null;
	
	/**
	 * Collection of alarms received.
	 */
	private AlarmCollection m_alarmCollection;
	
	/**
	 * The time of the last alarm.
	 */
	private Instant m_lastAlarmTime;

	/**
	 * Returned and replaced only through getTransmitCamera and setTransmitCamera; it is separate
	 * from the camera stack.
	 */
	private ICamera m_currentTransmitCamera;

	/**
	 * Built on first request by getAlarmRepository and then reused.
	 */
	private AlarmRepository m_alarmRepository;

	/**
	 * Instantiates the application.
	 */
	public SymphonyApplication()
	{
		// Publishing the instance here lets getInstance work before onCreate has run.
		m_instance = this;
		// Created eagerly, unlike the managers, so the alarm methods never see a null collection.
		m_alarmCollection = new AlarmCollection();
	}
	
	public static ISymphonyApplication getInstance()
	{
		return m_instance;
	}

	@Override
	public void onTerminate()
	{
		// The manager exists only if some getter has already triggered init, so there may be
		// nothing to shut down.
		if (m_manager != null)
		{
			// Pending work is aborted first, and the connection is then disconnected.
			m_manager.abort();
			m_manager.disconnect();
		}

		super.onTerminate();
	}

	@Override
	public IConnectionManager getConnectionManager()
	{
		if (m_manager == null)
		{
			// init fills in every missing manager, not just this one, so calling any one of these
			// getters prepares the other two as well.
			init();
		}

		return m_manager;
	}

	@Override
	public ISettingsManager getSettingsManager()
	{
		if (m_settings == null)
		{
			init();
		}

		return m_settings;
	}

	@Override
	public IUsageManager getUsageManager()
	{
		if (m_usage == null)
		{
			init();
		}

		return m_usage;
	}

	@Override
	public ArrayList<ICamera> getCameras()
	{
		return m_cameras;
	}

	@Override
	public void setCameras(ArrayList<ICamera> cameras)
	{
		m_cameras = cameras;
	}

	@Override
	public ArrayList<IDIO> getDIOs()
	{
		return m_dios;
	}

	@Override
	public void setDIOs(ArrayList<IDIO> dios)
	{
		m_dios = dios;
	}

	@Override
	public ArrayList<IRule> getRules()
	{
		return m_rules;
	}

	@Override
	public void setRules(ArrayList<IRule> rules)
	{
		m_rules = rules;
	}
	
	@Override
	public Instant getLastAlarmTime()
	{
		return m_lastAlarmTime;
	}
	
	@Override
	public void setLastAlarmTime(Instant lastAlarmTime)
	{
		m_lastAlarmTime = lastAlarmTime;
	}
	
	@Override
	public IServiceUpdateController getServiceUpdateController()
	{
		return m_serviceController;
	}
	
	@Override
	public void setServiceUpdateController(IServiceUpdateController controller)
	{
		m_serviceController = controller;
	}

	@Override
	public String getLastError()
	{
		return m_lastError;
	}

	@Override
	public void setLastError(String lastError)
	{
		// Null is stored as an empty string, and the field starts as one, so getLastError never
		// returns null; the four search-criteria setters below follow the same rule.
		if (lastError != null)
		{
			m_lastError = lastError;
		}
		else
		{
			m_lastError = "";
		}
	}

	@Override
	public void pushCamera(ICamera camera)
	{
		// Null is ignored so that getCamera's null result always means the stack is empty.
		if (camera == null)
		{
			return;
		}

		m_currentCameras.push(camera);
	}

	@Override
	public void popCamera()
	{
		if (!m_currentCameras.empty())
		{
			m_currentCameras.pop();
		}
	}

	@Override
	public void popAllCameras()
	{
		m_currentCameras.clear();
	}

	@Override
	public ICamera getCamera()
	{
		if (m_currentCameras.empty())
		{
			return null;
		}

		// The top of the stack is the camera currently being viewed; popCamera goes back to the
		// one pushed before it.
		return m_currentCameras.peek();
	}

	@Override
	public void setCameraSearchCriteria(String criteria)
	{
		if (criteria != null)
		{
			m_cameraSearchCriteria = criteria;
		}
		else
		{
			m_cameraSearchCriteria = "";
		}
	}

	@Override
	public String getCameraSearchCriteria()
	{
		return m_cameraSearchCriteria;
	}

	@Override
	public void setAlarmSearchCriteria(String criteria)
	{
		if (criteria != null)
		{
			m_alarmSearchCriteria = criteria;
		}
		else
		{
			m_alarmSearchCriteria = "";
		}
	}

	@Override
	public String getAlarmSearchCriteria()
	{
		return m_alarmSearchCriteria;
	}

	@Override
	public void setDioSearchCriteria(String criteria)
	{
		if (criteria != null)
		{
			m_dioSearchCriteria = criteria;
		}
		else
		{
			m_dioSearchCriteria = "";
		}
	}

	@Override
	public String getDioSearchCriteria()
	{
		return m_dioSearchCriteria;
	}

	@Override
	public void setRulesSearchCriteria(String criteria)
	{
		if (criteria != null)
		{
			m_rulesSearchCriteria = criteria;
		}
		else
		{
			m_rulesSearchCriteria = "";
		}
	}

	@Override
	public String getRulesSearchCriteria()
	{
		return m_rulesSearchCriteria;
	}

	@Override
	public int getCameraScrollPosition()
	{
		return m_cameraScrollPosition;
	}

	@Override
	public void setCameraScrollPosition(int position)
	{
		m_cameraScrollPosition = position;
	}

	@Override
	public int getDioScrollPosition()
	{
		return m_dioScrollPosition;
	}

	@Override
	public void setDioScrollPosition(int position)
	{
		m_dioScrollPosition = position;
	}

	@Override
	public int getRulesScrollPosition()
	{
		return m_rulesScrollPosition;
	}

	@Override
	public void setRulesScrollPosition(int position)
	{
		m_rulesScrollPosition = position;
	}

	@Override
	public int getAlarmScrollPosition()
	{
		return m_alarmScrollPosition;
	}

	@Override
	public void setAlarmScrollPosition(int position)
	{
		m_alarmScrollPosition = position;
	}

	/**
	 * Initializes the application managers that have not been created yet.
	 */
	private void init()
	{
		// Managers are created in the order usage, connection, settings; the connection manager is
		// given this application as well as the context.
		if (m_usage == null)
		{
			Log.d("Symphony", "SymphonyApplication::init() - Creating new usage manager.");
			m_usage = UsageManager.getUsageManager(getApplicationContext());
			Log.d("Symphony", "SymphonyApplication::init() - Usage manager created.");
		}
		else
		{
			Log.d("Symphony", "SymphonyApplication::init() - Using existing usage manager.");
		}

		if (m_manager == null)
		{
			Log.d("Symphony", "SymphonyApplication::init() - Creating new connection manager.");
			m_manager = ConnectionManager.getConnectionManager(this, getApplicationContext());
			Log.d("Symphony", "SymphonyApplication::init() - Connection manager created.");
		}
		else
		{
			Log.d("Symphony", "SymphonyApplication::init() - Using existing connection manager.");
		}
		
		if (m_settings == null)
		{
			Log.d("Symphony", "SymphonyApplication::init() - Creating new settings manager.");
			m_settings = SettingsManager.getSettingsManager(getApplicationContext());
			Log.d("Symphony", "SymphonyApplication::init() - Settings manager created.");
		}
		else
		{
			Log.d("Symphony", "SymphonyApplication::init() - Using existing settings manager.");
		}
		
		// Create the image cache.
		ImageCache.create(getApplicationContext());
		
		// Setup the alarm notify service.
		updateAlarmsNotify();
	}
	
	@Override
	public void updateAlarmsNotify()
	{
		boolean notify = false;
		
		// Reads m_settings without a null check, so it depends on the settings manager already
		// existing; init creates it before making this call. Notification is on for "Always", or
		// for "WiFiOnly" when isWifi reports a non-mobile connection.
		if ((m_settings.getAlarmsNotify().equals("Always")) ||
			(isWifi() && m_settings.getAlarmsNotify().equals("WiFiOnly")))
		{
			notify = true;
		}
		
		if (notify)
		{
			startAlarmsService();
		}
		else 
		{
			stopAlarmsService();
		}
	}
	
	/**
	 * Starts the alarm service.
	 */
	private void startAlarmsService()
	{
		Context context = getApplicationContext();
		Intent service = new Intent(context, AlarmReceiver.class);
		// Request code 0 and the same AlarmReceiver intent are used in stopAlarmsService, so its
		// cancel applies to the schedule set here.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, 
		        service, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// A trigger time of 500 ms after the epoch is already in the past, so the first broadcast
		// is due at once, and it then repeats about every 30 seconds. Because the timing is
		// inexact, the system may batch or delay the deliveries.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 500L, 30000L, pendingIntent);
	}
	
	/**
	 * Stops the alarm service.
	 */
	private void stopAlarmsService()
	{
		Context context = getApplicationContext();
		Intent service = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, 
		        service, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Cancelling when nothing is scheduled has no effect, so updateAlarmsNotify can call this
		// on every change.
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public boolean isWifi()
	{
		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info[] = conn.getAllNetworkInfo();
		boolean hasMobile = false;
		boolean hasWifi = false;

		for (NetworkInfo i : info)
		{
			// Any connected network whose type name is not MOBILE is counted as WiFi, so other
			// connection types also make this method return true.
			if (i.getTypeName().equalsIgnoreCase("MOBILE") && i.isConnected())
			{
				hasMobile = true;
			}
			else if (i.isConnected())
			{
				hasWifi = true;
			}
		}

		if (hasWifi)
		{
			Log.d("Symphony", "SymphonyApplication::isWifi() - WiFi connected.");
		}
		else if (hasMobile)
		{
			Log.d("Symphony", "SymphonyApplication::isWifi() - WiFi not connected (mobile only).");
		}
		else
		{
			Log.d("Symphony", "SymphonyApplication::isWifi() - No network connection.");
		}

		return hasWifi;
	}

	@Override
	public ICamera getNextCamera()
	{
		ICamera camera = getCamera();
		if (camera == null || m_cameras == null)
		{
			return null;
		}

		// indexOf matches with equals, so the current camera must be equal to an element of the
		// latest camera list; otherwise the result is null.
		int index = m_cameras.indexOf(camera);

		if (index == -1)
		{
			return null;
		}

		index += 1;
		// Wraps to the start of the list. For example, with 3 cameras the one at index 2 leads to
		// index 0.
		if (index >= m_cameras.size())
		{
			index = 0;
		}

		return m_cameras.get(index);
	}

	@Override
	public ICamera getPreviousCamera()
	{
		ICamera camera = getCamera();
		if (camera == null || m_cameras == null)
		{
			return null;
		}

		int index = m_cameras.indexOf(camera);

		if (index == -1)
		{
			return null;
		}

		index -= 1;
		if (index < 0)
		{
			// Wraps to the end of the list. For example, with 3 cameras the one at index 0 leads
			// to index 2.
			index = m_cameras.size() - 1;
		}

		return m_cameras.get(index);
	}

	@Override
	public ICamera getCameraById(String id)
	{
		if (m_cameras == null || id == null)
		{
			return null;
		}

		for (ICamera camera : m_cameras)
		{
			// A linear scan that returns the first camera with a matching id.
			if (camera.getId().equals(id))
			{
				return camera;
			}
		}

		return null;
	}

	@Override
	public IAlarm getNextAlarm(IAlarm alarm)
	{
		// Passes an offset of -1, so "next" is the alarm one position earlier in that day's list;
		// getPreviousAlarm passes +1.
		return getAlarmOffsetFromCurrent(alarm, -1);
	}

	@Override
	public IAlarm getPreviousAlarm(IAlarm alarm)
	{
		return getAlarmOffsetFromCurrent(alarm, 1);
	}

	private IAlarm getAlarmOffsetFromCurrent(IAlarm alarm, int offset)
	{
		// Ensure the supplied alarm is valid.
		if (alarm == null)
		{
			return null;
		}

		// Get list of alarms on that day.
		List<IAlarm> alarms = getAlarmsOnDay(alarm.getDate());

		// Find the alarm in the list.
		int index = alarms.indexOf(alarm);
		// The alarm has to be found in the list for its own date; one that is not in the
		// collection gives null.
		if (index == -1)
		{
			return null;
		}

		// Create the offset index.
		int count = alarms.size();
		// Java's remainder keeps the sign of the dividend, so the result is corrected below. For
		// example, with count 5, index 0 and offset -1 gives -1 % 5 = -1, which becomes 4. Index 4
		// with offset +1 gives 5 % 5 = 0. The list cannot be empty here because indexOf found the
		// alarm.
		index = (index + offset) % count;
		if (index < 0)
		{
			index += count;
		}

		// Return the new alarm.
		return alarms.get(index);
	}

	@Override
	public IAlarm getAlarmById(String id)
	{
		return m_alarmCollection.find(id);
	}

	@Override
	public IHistoricalSource getAlarmTime()
	{
		if (m_alarmTimes.empty())
		{
			// The current server time is pushed, not just returned, so later calls give the same
			// instance until it is popped. This call can also run init through getServerTimeZone.
			pushAlarmTime(HistoricalSource.now(getServerTimeZone()));
		}

		return m_alarmTimes.peek();
	}

	@Override
	public void pushAlarmTime(IHistoricalSource time)
	{
		if (time == null)
		{
			return;
		}

		m_alarmTimes.push(time);
	}

	@Override
	public void popAlarmTime()
	{
		if (m_alarmTimes.empty())
		{
			return;
		}

		m_alarmTimes.pop();
	}

	@Override
	public void popAllAlarmTimes()
	{
		m_alarmTimes.clear();
	}

	@Override
	public IHistoricalSource getVideoTime()
	{
		if (m_videoTimes.empty())
		{
			// Unlike getAlarmTime, nothing is pushed, so each call made while the stack is empty
			// builds a new current time.
			return HistoricalSource.now(getServerTimeZone());
		}

		return m_videoTimes.peek();
	}

	@Override
	public void pushVideoTime(IHistoricalSource videoTime)
	{
		// Has no null check, unlike pushAlarmTime, so a pushed null would later be returned by
		// getVideoTime.
		m_videoTimes.push(videoTime);		
	}

	@Override
	public void popVideoTime()
	{
		if (m_videoTimes.empty())
		{
			return;
		}

		m_videoTimes.pop();
	}
	
	@Override
	public void popAllVideoTimes()
	{
		m_videoTimes.clear();
	}

	@Override
	public DateTimeZone getServerTimeZone()
	{
		// UTC is used unless a connected server reports its own time zone.
		DateTimeZone timeZone = DateTimeZone.UTC;

		// Uses the lazy getter, so asking for the time zone can create all the managers and
		// reschedule the alarm broadcast.
		IConnectionManager connectionManager = getConnectionManager();
		if (connectionManager != null)
		{
			IServerInformation information = connectionManager.getConnectedServerInformation();
			if (information != null)
			{
				timeZone = information.getTimeZone();
			}
		}

		return timeZone;
	}
	
	@Override
	public boolean hasAlarms()
	{
		return (m_alarmCollection.size() > 0);
	}

	@Override
	public List<IAlarm> getAlarmsOnDay(DateTime date)
	{
		// The day runs from midnight to the next midnight in the date's own zone, so a
		// daylight-saving change day is 23 or 25 hours long.
		return getAlarms(new Interval(date.toDateMidnight(), date.toDateMidnight().plusDays(1)));
	}

	@Override
	public List<IAlarm> getAlarms(Interval interval)
	{
		return m_alarmCollection.findAll(interval);
	}

	@Override
	public int addOrUpdateAlarms(List<IAlarm> alarms)
	{
		return m_alarmCollection.addAll(alarms);
	}

	@Override
	public void clearAlarms()
	{
		m_alarmCollection.clear();
	}

	@Override
	public void clearAlarms(Interval interval)
	{
		m_alarmCollection.clear(interval);
	}
	
	@Override
	public AlarmRepository getAlarmRepository()
	{
		if (m_alarmRepository == null)
		{
			// Receives the same collection object this class reads and clears, together with the
			// connection manager.
			m_alarmRepository = new AlarmRepositoryImpl(m_alarmCollection, getConnectionManager());
		}
		
		return m_alarmRepository;
	}

	@Override
	public ICamera getTransmitCamera()
	{
		return m_currentTransmitCamera;
	}

	@Override
	public void setTransmitCamera(ICamera camera)
	{
		m_currentTransmitCamera = camera;
	}
}
