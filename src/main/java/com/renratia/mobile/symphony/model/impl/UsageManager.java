/*
 * Tracks six usage counters (alarms, cameras, DIO, rules, JPEG video, H264 video) in one
 * process-wide instance. The counters are loaded from DataManager when that instance is built, and
 * each is written back under its own key whenever its value changes. The context-taking
 * getUsageManager must run before the no-argument one, which throws if no instance exists yet.
 * Each add method goes through its setter, so every change, reset included, is saved at once, and
 * a value that stays the same causes no write.
 */
package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.util.Log;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.model.IUsageManager;

public class UsageManager extends SymphonyConstants implements IUsageManager
{
	public static IUsageManager	m_manager;
		
	/**
	 * Creates nothing: it throws IllegalArgumentException unless getUsageManager(Context) has
	 * already built the instance.
	 */
	public static IUsageManager getUsageManager()
	{		
		if (m_manager == null)
		{
			throw new IllegalArgumentException("UsageManager::getUsageManager() - Usage manager not created.");
		}

		return m_manager;
	}
	
	/**
	 * Builds the instance on the first call only. Later calls return it and ignore their context,
	 * so the first context is the one used for all DataManager access.
	 */
	public static IUsageManager getUsageManager(Context context)
	{
		if (m_manager == null)
		{
			if (context == null)
			{
				throw new IllegalArgumentException("context");
			}
			
			m_manager = new UsageManager(context); 
		}

		return m_manager;
	}
	
	private Context m_context    = null;
	
	/**
	 * Each counter starts at 0, and LoadData passes that value to loadUsage as the fallback.
	 */
	private long    m_alarmsUsage   = 0;
	private long    m_camerasUsage  = 0;
	private long    m_dioUsage      = 0;
	private long    m_rulesUsage    = 0;
	private long    m_videoJPEGUsage = 0;
	private long    m_videoH264Usage = 0;
	
	private UsageManager(Context context)
	{
		m_context = context;

		// Loading inside the constructor means the counters already hold the stored values before
		// the instance is handed out.
		LoadData();
	}

	private void LoadData()
	{
		Log.d("Symphony", "UsageManager::LoadData() - Loading Usage Data. . .");

		m_alarmsUsage = loadUsage("Alarms", m_alarmsUsage);
		m_camerasUsage = loadUsage("Cameras", m_camerasUsage);
		m_dioUsage = loadUsage("DIO", m_dioUsage);
		m_rulesUsage = loadUsage("Rules", m_rulesUsage);
		m_videoJPEGUsage = loadUsage("VideoJPEG", m_videoJPEGUsage);
		m_videoH264Usage = loadUsage("VideoH264", m_videoH264Usage);

		Log.d("Symphony", "UsageManager::LoadData() - Usage data loaded.");
	}
	
	/**
	 * Any exception from DataManager is swallowed, and the counter keeps defaultValue, which is 0
	 * during construction.
	 */
	private long loadUsage(String key, long defaultValue)
	{
		try
		{
			return getDataManager().getUsageValue(key);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	private DataManager getDataManager()
	{
		// Looks DataManager up with the stored context on every call instead of caching it.
		return DataManager.getDataManager(m_context);
	}

	public long getAlarmsUsage()
	{
		return m_alarmsUsage;
	}

	public void addAlarmsUsage(long size)
	{
		// Example: with usage at 100, adding 25 calls setAlarmsUsage(125), which saves 125; adding
		// 0 leaves the value equal, so nothing is written.
		this.setAlarmsUsage(this.getAlarmsUsage() + size);
	}

	public void setAlarmsUsage(long val)
	{
		// Skipping equal values avoids a DataManager write when nothing changed; every other
		// setter follows the same pattern with its own key.
		if (val != m_alarmsUsage)
		{
			m_alarmsUsage = val;

			getDataManager().saveUsageValue("Alarms", m_alarmsUsage);
		}
	}

	public long getCamerasUsage()
	{
		return m_camerasUsage;
	}
	
	public void addCamerasUsage(long size)
	{
		this.setCamerasUsage(this.getCamerasUsage() + size);
	}

	public void setCamerasUsage(long val)
	{
		if (val != m_camerasUsage)
		{
			m_camerasUsage = val;

			getDataManager().saveUsageValue("Cameras", m_camerasUsage);
		}
	}

	public long getDIOUsage()
	{
		return m_dioUsage;
	}
	
	public void addDIOUsage(long size)
	{
		this.setDIOUsage(this.getDIOUsage() + size);
	}
	
	public void setDIOUsage(long val)
	{
		if (val != m_dioUsage)
		{
			m_dioUsage = val;

			getDataManager().saveUsageValue("DIO", m_dioUsage);
		}
	}

	public long getRuleUsage()
	{
		return m_rulesUsage;
	}
	
	public void addRuleUsage(long size)
	{
		this.setRuleUsage(getRuleUsage() + size);
	}
	
	public void setRuleUsage(long val)
	{
		if (val != m_rulesUsage)
		{
			m_rulesUsage = val;

			getDataManager().saveUsageValue("Rules", m_rulesUsage);
		}
	}

	public long getVideoJPEGUsage()
	{
		return m_videoJPEGUsage;
	}
	
	public void addVideoJPEGUsage(long size)
	{
		this.setVideoJPEGUsage(this.getVideoJPEGUsage() + size);
	}

	public void setVideoJPEGUsage(final long val)
	{
		if (val != m_videoJPEGUsage)
		{
			m_videoJPEGUsage = val;

			getDataManager().saveUsageValue("VideoJPEG", m_videoJPEGUsage);
		}
	}

	public long getVideoH264Usage()
	{
		return m_videoH264Usage;
	}
	
	public void addVideoH264Usage(long size)
	{
		this.setVideoH264Usage(this.getVideoH264Usage() + size);
	}

	public void setVideoH264Usage(long val)
	{
		if (val != m_videoH264Usage)
		{
			m_videoH264Usage = val;

			getDataManager().saveUsageValue("VideoH264", m_videoH264Usage);
		}
	}

	public long getTotalUsage()
	{
		// Sums the six in-memory counters and reads nothing back from storage.
		return (this.getAlarmsUsage() + this.getCamerasUsage() + this.getDIOUsage() + this.getRuleUsage() + this
		               .getVideoJPEGUsage() + this.getVideoH264Usage());
	}

	public void resetUsage()
	{
		// Each setter saves only the counters that were not already 0, so a reset writes at most
		// six values, and none if all are 0.
		setAlarmsUsage(0);
		setCamerasUsage(0);
		setDIOUsage(0);
		setRuleUsage(0);
		setVideoH264Usage(0);
		setVideoJPEGUsage(0);
	}
}
