package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.IDetailedAlarm;

/**
 * Defines how to handle the loading of a detailed alarm.
 */
public interface IDetailedAlarmTaskHandler
{
    /**
     * Called after a detailed alarm was successfully loaded. 
     * 
     * @param detailedAlarm The loaded detailed alarm.
     */
    public void onSuccess(IDetailedAlarm detailedAlarm);

    /**
     * Called after we failed to load a detailed alarm.
     */
    public void onFailed();
}
