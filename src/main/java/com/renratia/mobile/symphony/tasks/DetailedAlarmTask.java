/*
 * Fetches the detailed form of a single alarm on a background thread and delivers it, or a
 * failure, to a detail handler. The alarm is fixed at construction and passed to getAlarmDetails
 * on the first connection manager given to execute. A null result from the manager is the only
 * failure signal, and callbacks are not skipped on cancellation.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.tasks.handlers.IDetailedAlarmTaskHandler;

/************************************************
 * Task for retrieving details about an alarm.
 */
public class DetailedAlarmTask extends AsyncTask<IConnectionManager, Void, IDetailedAlarm>
{
    private IDetailedAlarmTaskHandler m_handler = null;
    private IAlarm m_alarm;

    public DetailedAlarmTask(IAlarm alarm, IDetailedAlarmTaskHandler handler)
    {
        // A null alarm is rejected at construction rather than when the background query runs. A
        // null handler is accepted and simply means no callbacks are made.
        if (alarm == null)
            throw new IllegalArgumentException("alarm");

        m_alarm = alarm;
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(IDetailedAlarm result)
    {
        if (result == null)
            fireFail();
        else
            fireSuccess(result);
    }

    private synchronized void fireSuccess(IDetailedAlarm result)
    {
        if (m_handler != null)
        {
            m_handler.onSuccess(result);
        }
    }

    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onFailed();
        }
    }

    @Override
    protected IDetailedAlarm doInBackground(IConnectionManager... params)
    {
        IConnectionManager svc = params[0];
        IDetailedAlarm result;

        result = svc.getAlarmDetails(m_alarm);

        if (result == null)
        {
            Log.d("Symphony", "DetailedAlarmTask::doInBackground() - getAlarmDetails failed.");
            return null;
        }

        Log.d("Symphony", "AlarmsTask::doInBackground() - getAlarmDetails returned 1 alarm.");
        return result;
    }
}
