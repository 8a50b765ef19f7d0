package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.util.Log;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.model.ISettingsManager;

/**
 * Singleton holding the user settings. Each value starts at the default set below and is replaced
 * by a stored value when LoadData finds a usable one. Setters write through to DataManager only
 * when the value actually changes.
 */
public class SettingsManager
	extends SymphonyConstants
	implements ISettingsManager
{
	/** Singleton instance of this class. */
	public static ISettingsManager m_manager;

	/** Android context to use for various functionality that is dependant on some sort of context. */
	private Context m_context = null;

	// Declare all the properties.

	private int m_serverTimeout = SETTING_SERVER_TIMEOUT_DEFAULT;
	/**
	 * These initial values are the fallbacks passed to the loaders. Changing one changes the
	 * default for any setting that has never been saved.
	 */
	private String m_imageRefresh = "WiFiOnly";
	private int m_imageRefreshTime = SETTING_IMAGE_REFRESH_TIME_DEFAULT;
	private String m_imageLoad = "WiFiOnly";
	private String m_camerasRefresh = "Never";
	private int m_camerasRefreshTime = SETTING_CAMERAS_REFRESH_TIME_DEFAULT;
	private int m_dioRefreshTime = SETTING_DIO_REFRESH_TIME_DEFAULT;
	private int m_rulesRefreshTime = SETTING_RULES_REFRESH_TIME_DEFAULT;
	private int m_numColumnsPortrait = SETTING_NUM_IMAGE_COLS_PORTRAIT_DEFAULT;
	private int m_numColumnsLandscape = SETTING_NUM_IMAGE_COLS_LANDSCAPE_DEFAULT;
	private String m_alarmsLoadImages = "Always";
	private String m_alarmsRefresh = "WiFiOnly";
	private int m_alarmsRefreshTime = SETTING_ALARMS_REFRESH_TIME_DEFAULT;
	private String m_alarmsNotify = "WiFiOnly";
	private int m_alarmsNotifyMethod = SETTING_ALARMS_NOTIFY_METHOD_DEFAULT;
	private String m_transmitResolution = "640x360";
	private int m_transmitFPS = SETTING_TRANSMIT_FPS_DEFAULT;
	private String m_liveVideoAudio = "Disabled";
	private String m_videoQuality = "640x480";

	/**
	 * <code>static</code> access method providing a globally accessible
	 * reference implementation of <code>ISettingsManager</code>.
	 * 
	 * @return <code>ISettingsManager</code> implementation.
	 * @throws IllegalArgumentException If singleton is null.
	 */
	public static ISettingsManager getSettingsManager()
	{
		// Throws until getSettingsManager(Context) has run at least once.
		if (m_manager == null)
		{
			throw new IllegalArgumentException("SettingsManager::getSettingsManager() - Settings manager not created.");
		}

		return m_manager;
	}

	/**
	 * <code>static</code> construction method providing a globally accessible
	 * reference implementation of <code>ISettingsManager</code>.
	 * 
	 * @param context <code>Context</code> to use.
	 * @return <code>ISettingsManager</code> reference implementation.
	 * @throws IllegalArgumentException If context is null.
	 */
	public static ISettingsManager getSettingsManager(Context context)
	{
		// The check and the assignment are not synchronized. Once the instance exists, every later
		// call returns it and ignores the context passed in.
		if (m_manager == null)
		{
			// A null context is rejected only when no instance exists yet.
			if (context == null)
			{
				throw new IllegalArgumentException("context");
			}

			m_manager = new SettingsManager(context);
		}

		return m_manager;
	}

	/**
	 * Constructor. Made private because this is a singleton class.
	 * 
	 * @param context <code>Context</code> instance that this
	 * method will use.
	 */
	private SettingsManager(Context context)
	{
		super();
		// The context must be set before LoadData, because every load goes through getDataManager,
		// which uses it.
		m_context = context;
		
		LoadData();
	}

	/**
	 * Method to load all <code>ISettingsManager</code> specific values 
	 * from <code>DataManager</code>.
	 */
	private void LoadData()
	{
		Log.d("Symphony", "SettingsManager::LoadData() - Loading Settings. . .");

		// Each load passes the current field as the default, so a missing or unparsable stored
		// value leaves the initial value in place.
		m_serverTimeout = loadSettingAsInt("ServerTimeout",
										m_serverTimeout);

		m_imageLoad = loadSettingAsString("LoadImagesOnStartup",
										m_imageLoad);

		m_imageRefresh = loadSettingAsString("ImageRefresh",
										m_imageRefresh);

		m_imageRefreshTime = loadSettingAsInt("ImageRefreshTime",
											m_imageRefreshTime);

		m_camerasRefresh = loadSettingAsString("CamerasRefresh",
											m_camerasRefresh);

		m_camerasRefreshTime = loadSettingAsInt("CamerasRefreshTime",
											m_camerasRefreshTime);

		m_numColumnsPortrait = loadSettingAsInt("NumImageColsPortrait",
											m_numColumnsPortrait);

		m_numColumnsLandscape = loadSettingAsInt("NumImageColsLandscape",
											m_numColumnsLandscape);

		m_alarmsLoadImages = loadSettingAsString("LoadAlarmImages",
											m_alarmsLoadImages);
		
		m_alarmsRefresh = loadSettingAsString("AlarmsRefresh",
											m_alarmsRefresh);

		m_alarmsRefreshTime = loadSettingAsInt("AlarmsRefreshTime",
											m_alarmsRefreshTime);

		m_alarmsNotify = loadSettingAsString("AlarmsNotify",
											m_alarmsNotify);
		
		m_alarmsNotifyMethod = loadSettingAsInt("AlarmsNotifyMethod",
											m_alarmsNotifyMethod);

		m_liveVideoAudio = loadSettingAsString("LiveVideoAudio",
											m_liveVideoAudio);
		
		m_videoQuality = loadSettingAsString("VideoQuality",
											m_videoQuality);
		// Only video quality is checked against allowed values on load. A stored "800x600" becomes
		// "640x480".
		m_videoQuality = ensureVideoQualityFromRange(m_videoQuality);

		m_dioRefreshTime = loadSettingAsInt("DIORefreshTime",
											m_dioRefreshTime);

		m_rulesRefreshTime = loadSettingAsInt("RulesRefreshTime",
											m_rulesRefreshTime);

		m_transmitResolution = loadSettingAsString("TransmitResolution",
												m_transmitResolution);

		m_transmitFPS = loadSettingAsInt("TransmitFPS",
											m_transmitFPS);

		Log.d("Symphony", "SettingsManager::LoadData() - Settings loaded.");
	}

	/**
	 * Video quality must be either 640x480 or 1920x1080.  We need to verify
	 * that the stored quality setting is one of those.  If
	 * it is not, we want to switch into the default quality.
	 * 
	 * @param value The video quality setting that we are ensurring is in valid range.
	 * @return "640x480" if value is bad,
	 * value if it is good.
	 */
	private String ensureVideoQualityFromRange(String value)
	{
		// The match ignores case, and a matching value is returned unchanged. The value must be
		// non-null. The loader never passes null here, because it falls back to the default.
		if (value.equalsIgnoreCase("640x480")
			|| value.equalsIgnoreCase("1920x1080"))
		{
			return value;
		}
		else
		{
			return "640x480";
		}
	}
	
	/**
	 * Convenience method to load the setting as a String. If an error occurs,
	 * a message will be output to Logcat and the defaultValue will be returned.
	 * 
	 * @param key Key to retrieve.
	 * @param defaultValue Value to return if null is returned from preferences
	 * @return String corresponding to setting that has been loaded.
	 */
	private String loadSettingAsString(String key,
									String defaultValue)
	{
		String value = getDataManager().getSetting(key);
		
		// Only null counts as missing. An empty stored string is returned as it is.
		if (value != null)
		{
			Log.d("Symphony",
				"SettinsgManager::LoadData() - " + key + " --> " + value);
			defaultValue = value;
		}
		else
		{
			Log.d("Symphony",
				"SettinsgManager::LoadData() - Could not load setting - "
					+ key
					+ " using default value of: " + defaultValue);
		}
		
		return defaultValue;
	}

	/**
	 * Convenience method to load the setting as an int. If an error occurs,
	 * a message will be output to Logcat and the defaultValue will be returned.
	 * 
	 * @param key Key to retrieve.
	 * @param defaultValue Value to return if the setting is missing or not a number
	 * @return int corresponding to setting that has been loaded.
	 */
	private int loadSettingAsInt(String key,
								int defaultValue)
	{
		int returnValue = defaultValue;
		String value = getDataManager().getSetting(key);
		
		if (value != null)
		{
			try
			{
				// A value that does not parse, such as "abc" or " 5" with a leading space, keeps
				// the default and is logged.
				returnValue = Integer.parseInt(value);
				Log.d("Symphony",
					"SettinsgManager::LoadData() - " + key + " --> " + returnValue);
			}
			catch (NumberFormatException exception)
			{
				Log.d("Symphony",
					"SettinsgManager::LoadData() - Could not load setting - "
						+ key
						+ " using default value of: " + defaultValue);
			}
		}
		else
		{
			Log.d("Symphony",
				"SettinsgManager::LoadData() - Could not load setting - "
					+ key
					+ " using default value of: " + defaultValue);
		}
		
		return returnValue;
	}

	/**
	 * Access method to retrieve the <code>DataManager</code> single
	 * instance.
	 * 
	 * @return <code>DataManager</code> instance.
	 */
	private DataManager getDataManager()
	{
		return DataManager.getDataManager(m_context);
	}

	/**
	 * Returns the server timeout value for
	 * requests to the Symphony server.
	 */
	@Override
	public int getServerTimeout()
	{
		return m_serverTimeout;
	}

	/**
	 * Sets the server timeout value for
	 * requests to the Symphony server. This will be immediately
	 * saved to the preferences.
	 */
	@Override
	public void setServerTimeout(final int timeout)
	{
		// Saving only on change avoids a write when the same value is set again.
		if (timeout != m_serverTimeout)
		{
			m_serverTimeout = timeout;
			getDataManager().saveSetting("ServerTimeout",
										m_serverTimeout);
		}
	}

	/**
	 * Returns when image refresh will occur.
	 */
	@Override
	public String getImageRefresh()
	{
		return m_imageRefresh;
	}

	/**
	 * Sets when image refresh will occur.
	 */
	@Override
	public void setImageRefresh(final String value)
	{
		// The value must be non-null, or equals throws before anything is stored. The same rule
		// holds for every String setter in this class.
		if (value.equals(m_imageRefresh) == true)
		{
			return;
		}

		m_imageRefresh = value;
		
		getDataManager().saveSetting("ImageRefresh",
									m_imageRefresh);
	}

	/**
	 * Returns the interval in between each refresh.
	 */
	@Override
	public int getImageRefreshTime()
	{
		return m_imageRefreshTime;
	}

	/**
	 * Sets the interval in between each refresh.
	 */
	@Override
	public void setImageRefreshTime(final int value)
	{
		if (value == m_imageRefreshTime)
		{
			return;
		}

		m_imageRefreshTime = value;
		
		getDataManager().saveSetting("ImageRefreshTime",
									m_imageRefreshTime);
	}

	/**
	 * Returns when to load images.
	 */
	@Override
	public String getImageLoad()
	{
		return m_imageLoad;
	}

	/**
	 * Sets when to load images.
	 */
	@Override
	public void setImageLoad(final String value)
	{
		if (value.equals(m_imageLoad) == true)
		{
			return;
		}

		m_imageLoad = value;
		
		getDataManager().saveSetting("LoadImagesOnStartup",
									m_imageLoad);
	}

	/**
	 * Returns when camera refresh will occur.
	 */
	@Override
	public String getCamerasRefresh()
	{
		return m_camerasRefresh;
	}

	/**
	 * Sets when camera refresh will occur.
	 */
	@Override
	public void setCamerasRefresh(final String value)
	{
		if (value.equals(m_camerasRefresh) == true)
		{
			return;
		}

		m_camerasRefresh = value;

		getDataManager().saveSetting("CamerasRefresh",
									value);
	}

	/**
	 * Returns the camera refresh time in seconds.
	 */
	@Override
	public int getCamerasRefreshTime()
	{
		return m_camerasRefreshTime;
	}

	/**
	 * Sets the camera refresh time in seconds.
	 */
	@Override
	public void setCamerasRefreshTime(final int value)
	{
		if (value == m_camerasRefreshTime)
		{
			return;
		}

		m_camerasRefreshTime = value;
		
		getDataManager().saveSetting("CamerasRefreshTime",
									m_camerasRefreshTime);
	}

	@Override
	public int getDioRefreshTime()
	{
		return m_dioRefreshTime;
	}

	@Override
	public void setDioRefreshTime(final int refreshTimeInSeconds)
	{
		if (refreshTimeInSeconds == m_dioRefreshTime)
		{
			return;
		}

		m_dioRefreshTime = refreshTimeInSeconds;
		
		getDataManager().saveSetting("DIORefreshTime",
									m_dioRefreshTime);
	}

	@Override
	public int getRulesRefreshTime()
	{
		return m_rulesRefreshTime;
	}

	@Override
	public void setRulesRefreshTime(final int refreshTimeInSeconds)
	{
		if (refreshTimeInSeconds == m_rulesRefreshTime)
		{
			return;
		}
		
		m_rulesRefreshTime = refreshTimeInSeconds;
		
		getDataManager().saveSetting("RulesRefreshTime",
									m_rulesRefreshTime);
	}

	/**
	 * Returns the number of columns for the grid view in portrait mode.
	 */
	@Override
	public int getNumColumnsPortrait()
	{
		return m_numColumnsPortrait;
	}

	/**
	 * Sets the number of columns for the grid view in portrait mode.
	 */
	@Override
	public void setNumColumnsPortrait(final int value)
	{
		if (value == m_numColumnsPortrait)
		{
			return;
		}

		m_numColumnsPortrait = value;
		
		getDataManager().saveSetting("NumImageColsPortrait",
									m_numColumnsPortrait);
	}

	/**
	 * Returns the number of columns for the grid view in landscape mode.
	 */
	@Override
	public int getNumColumnsLandscape()
	{
		return m_numColumnsLandscape;
	}

	/**
	 * Sets the number of columns for the grid view in landscape mode.
	 */
	@Override
	public void setNumColumnsLandscape(final int value)
	{
		if (value == m_numColumnsLandscape)
		{
			return;
		}

		m_numColumnsLandscape = value;
		
		getDataManager().saveSetting("NumImageColsLandscape",
									m_numColumnsLandscape);
	}

	/**
	 * Returns when alarm images will be loaded.
	 */
	@Override
	public String getAlarmsLoad()
	{
		return m_alarmsLoadImages;
	}

	/**
	 * Sets when alarm images will be loaded.
	 */
	@Override
	public void setAlarmsLoad(final String value)
	{
		if (value.equals(m_alarmsLoadImages) == true)
		{
			return;
		}

		m_alarmsLoadImages = value;
		
		getDataManager().saveSetting("LoadAlarmImages",
									m_alarmsLoadImages);
	}

	/**
	 * Returns when alarm refresh will occur.
	 */
	@Override
	public String getAlarmsRefresh()
	{
		return m_alarmsRefresh;
	}

	/**
	 * Sets when alarm refresh will occur.
	 */
	@Override
	public void setAlarmsRefresh(final String value)
	{
		if (value.equals(m_alarmsRefresh) == true)
		{
			return;
		}

		m_alarmsRefresh = value;

		getDataManager().saveSetting("AlarmsRefresh",
									value);
	}

	/**
	 * Returns the alarm refresh time in seconds.
	 */
	@Override
	public int getAlarmsRefreshTime()
	{
		return m_alarmsRefreshTime;
	}

	/**
	 * Sets the alarm refresh time in seconds.
	 */
	@Override
	public void setAlarmsRefreshTime(final int value)
	{
		if (value == m_alarmsRefreshTime)
		{
			return;
		}

		m_alarmsRefreshTime = value;

		getDataManager().saveSetting("AlarmsRefreshTime",
									m_alarmsRefreshTime);
	}

	/**
	 * Returns when alarm notifications will occur.
	 */
	@Override
	public String getAlarmsNotify()
	{
		return m_alarmsNotify;
	}

	/**
	 * Sets when alarm notifications will occur.
	 */
	@Override
	public void setAlarmsNotify(final String value)
	{
		if (value.equals(m_alarmsNotify) == true)
		{
			return;
		}

		m_alarmsNotify = value;
		
		getDataManager().saveSetting("AlarmsNotify",
									m_alarmsNotify);
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getAlarmsNotifyMethod()
	 */
	@Override
	public int getAlarmsNotifyMethod()
	{
		return m_alarmsNotifyMethod;
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#setAlarmsNotifyMethod(int)
	 */
	@Override
	public void setAlarmsNotifyMethod(final int value)
	{
		if (value == m_alarmsNotifyMethod)
		{
			return;
		}

		m_alarmsNotifyMethod = value;

		getDataManager().saveSetting("AlarmsNotifyMethod",
									value);
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getVideoQuality()
	 */
	@Override
	public String getVideoQuality()
	{
		return m_videoQuality;
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#setVideoQuality(String)
	 */
	@Override
	public void setVideoQuality(final String value)
	{
		// This setter stores the value without the range check that loading applies. The next load
		// replaces any value other than the two allowed ones with "640x480".
		if (value.equals(m_videoQuality) == true)
		{
			return;
		}
		
		m_videoQuality = value;
		
		getDataManager().saveSetting("VideoQuality",
									m_videoQuality);
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getVideoWidth()
	 */
	@Override
	public int getVideoWidth()
	{
		String value = getVideoQuality();
		// The quality must have the form width, lowercase x, height. For example, "640x480" splits
		// into "640" and "480", giving a width of 640. If there is no number before the x, this
		// throws NumberFormatException.
		String[] dimensions = value.split("x");
		return Integer.parseInt(dimensions[0]);
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getVideoHeight()
	 */
	@Override
	public int getVideoHeight()
	{
		String value = getVideoQuality();
		// This takes the part after the x, so "1920x1080" gives 1080. A value with no x throws
		// ArrayIndexOutOfBoundsException.
		String[] dimensions = value.split("x");
		return Integer.parseInt(dimensions[1]);
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getLiveVideoAudio()
	 */
	@Override
	public String getLiveVideoAudio()
	{
		return m_liveVideoAudio;
	}

	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#setLiveVideoAudio(String)
	 */
	@Override
	public void setLiveVideoAudio(final String value)
	{
		if (value.equals(m_liveVideoAudio) == true)
		{
			return;
		}

		m_liveVideoAudio = value;
		
		getDataManager().saveSetting("LiveVideoAudio",
									m_liveVideoAudio);
	}

	/**
	 * Returns the current transmit resolution
	 */
	@Override
	public String getTransmitResolution()
	{
		return m_transmitResolution;
	}

	/**
	 * Sets the transmit resolution
	 */
	@Override
	public void setTransmitResolution(final String value)
	{
		if (value.equals(m_transmitResolution) == true)
		{
			return;
		}
		
		m_transmitResolution = value;
		
		getDataManager().saveSetting("TransmitResolution",
									m_transmitResolution);
	}
	
	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getTransmitVideoWidth()
	 */
	@Override
	public int getTransmitVideoWidth()
	{
		String value = getTransmitResolution();
		// This uses the same width-x-height form as video quality, so the default "640x360" gives
		// a width of 640. Transmit resolution is not range-checked on load, so a stored value in
		// another form throws here.
		String[] dimensions = value.split("x");
		return Integer.parseInt(dimensions[0]);
	}
	
	/**
	 * @see com.renratia.mobile.symphony.model.ISettingsManager#getTransmitVideoHeight()
	 */
	@Override
	public int getTransmitVideoHeight()
	{
		String value = getTransmitResolution();
		// The part after the x gives the height, so "640x360" gives 360.
		String[] dimensions = value.split("x");
		return Integer.parseInt(dimensions[1]);
	}
	
	/**
	 * Returns the transmit FPS
	 */
	@Override
	public int getTransmitFPS()
	{
		return m_transmitFPS;
	}
	
	/**
	 *  Sets the transmit FPS
	 */
	@Override
	public void setTransmitFPS(final int value)
	{
		if (value == m_transmitFPS)
		{
			return;
		}

		m_transmitFPS = value;
		
		getDataManager().saveSetting("TransmitFPS",
									m_transmitFPS);
	}
}
