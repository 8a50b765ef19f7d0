/*
 * Argument bundle that pairs a connection manager with one detailed alarm.
 */
package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;

public interface ISaveAlarmTaskArgs
{
    IConnectionManager getConnectionManager();

    IDetailedAlarm getDetailedAlarm();
}
