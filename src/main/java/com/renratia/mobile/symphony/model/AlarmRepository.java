/*
 * Declares alarm lookup by id, loading of alarm details and images, and saving of detailed alarms.
 */
package com.renratia.mobile.symphony.model;

import android.graphics.Bitmap;

public interface AlarmRepository {
	public IDetailedAlarm getDetailedAlarm(IAlarm alarm);
	
	public boolean save(IDetailedAlarm alarm);
	
	public IAlarm getAlarm(String alarmId);
	
	public Bitmap getImage(IAlarm alarm);
}
