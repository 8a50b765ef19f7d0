/*
 * Fetches alarms on a background thread from the connection manager passed to execute, then hands
 * the list or a failure to a handler on the main thread. The query is tied to a historical source
 * fixed at construction. If setLastUpdateTime was called before execute, only alarms from that
 * instant are requested; otherwise the full list is requested. A null list from the manager
 * becomes onFailed, while an empty list still counts as success.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;

import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

/************************************************
 * Task for building the list of alarms.
 */
public class AlarmsListTask extends AsyncTask<IConnectionManager, Void, ArrayList<IAlarm>>
{
    private ISymphonyItemListTaskHandler<IAlarm> m_handler = null;
    private IHistoricalSource m_when = null;
    /**
     * Null until setLastUpdateTime is called; doInBackground uses it to choose between the full
     * query and the from-time query.
     */
    private Instant m_lastUpdated = null;

    public AlarmsListTask(ISymphonyItemListTaskHandler<IAlarm> handler, IHistoricalSource when)
    {
        m_handler = handler;
        m_when = when;
    }

    /**
     * Builds the historical source with HistoricalSource.now for the given zone before delegating
     * to the main constructor.
     */
    public AlarmsListTask(ISymphonyItemListTaskHandler<IAlarm> handler, DateTimeZone zone)
    {
        this(handler, HistoricalSource.now(zone));
    }

    @Override
    protected void onPostExecute(ArrayList<IAlarm> results)
    {
        if (results == null)
            fireFail();
        else
            fireSuccess(results);
    }

    private synchronized void fireSuccess(ArrayList<IAlarm> results)
    {
        if (m_handler != null)
        {
            m_handler.onSuccess(results);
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
    protected ArrayList<IAlarm> doInBackground(IConnectionManager... params)
    {
        // Only the first argument is read. Calling execute with no argument fails with an index
        // error before the manager is queried.
        IConnectionManager svc = params[0];
        ArrayList<IAlarm> results;

        if (m_lastUpdated == null)
            results = svc.getAlarmList(m_when);
        else
            results = svc.getAlarmListFromTime(m_when, m_lastUpdated);

        if (results == null)
        {
            Log.d("Symphony", "AlarmsTask::doInBackground() - getAlarmList failed.");
            return null;
        }

        Log.d("Symphony", "AlarmsTask::doInBackground() - getAlarmList returned: " + results.size() + " alarm(s).");
        return results;
    }

    /**
     * Must be called before execute, because doInBackground reads the field on the worker thread.
     * Null is rejected, so once set the field always holds a real instant.
     */
    public void setLastUpdateTime(Instant value)
    {
        if (value == null)
            throw new IllegalArgumentException("value");

        m_lastUpdated = value;
    }
}
