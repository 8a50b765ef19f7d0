/*
 * Bundles the connection manager and the alarm that SaveAlarmTask needs into one execute argument.
 */
package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;

public class SaveAlarmTaskArgs implements ISaveAlarmTaskArgs
{
    private IConnectionManager m_manager;
    private IDetailedAlarm m_alarm;
    
    /**
     * Both values are required; a null in either throws IllegalArgumentException naming that
     * parameter, so the getters never return null.
     */
    public SaveAlarmTaskArgs(IConnectionManager manager, IDetailedAlarm alarm)
    {
        if (manager == null)
        {
            throw new IllegalArgumentException("manager");
        }
        if (alarm == null)
        {
            throw new IllegalArgumentException("alarm");
        }
        
        m_manager = manager;
        m_alarm = alarm;
    }

    @Override
    public IConnectionManager getConnectionManager()
    {
        return m_manager;
    }

    @Override
    public IDetailedAlarm getDetailedAlarm()
    {
        return m_alarm;
    }
}
