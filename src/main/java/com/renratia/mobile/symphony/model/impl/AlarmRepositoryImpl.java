/*
 * Gives access to alarms by joining an in-memory AlarmCollection, used for lookup by id, with an
 * IConnectionManager, used to fetch and save the detailed form of an alarm.
 */
package com.renratia.mobile.symphony.model.impl;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.model.AlarmCollection;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;

public class AlarmRepositoryImpl implements AlarmRepository
{
	private final AlarmCollection mAlarms;
	private final IConnectionManager mConnectionManager;

	/**
	 * Both collaborators are required and kept for the object's lifetime, so a null one fails here
	 * rather than at the first lookup or request.
	 */
	public AlarmRepositoryImpl(final AlarmCollection alarms, final IConnectionManager cm)
	{
		if (alarms == null)
		{
			throw new IllegalArgumentException("alarms cannot be null");
		}
		if (cm == null)
		{
			throw new IllegalArgumentException("cm cannot be null");
		}

		mAlarms = alarms;
		mConnectionManager = cm;
	}

	@Override
	public IAlarm getAlarm(final String alarmId)
	{
		return mAlarms.find(alarmId);
	}

	@Override
	public IDetailedAlarm getDetailedAlarm(final IAlarm alarm)
	{
		return mConnectionManager.getAlarmDetails(alarm);
	}

	@Override
	public boolean save(final IDetailedAlarm alarm)
	{
		return mConnectionManager.saveDetailedAlarm(alarm);
	}

	@Override
	public Bitmap getImage(final IAlarm alarm)
	{
		return null;
	}
}
