/*
 * Saves a detailed alarm through the connection manager carried in its argument object and reports
 * the outcome to a handler on the UI thread: false calls onSaveFailed, true calls onSaveSuccess.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.tasks.handlers.ISaveAlarmTaskHandler;

public class SaveAlarmTask extends AsyncTask<ISaveAlarmTaskArgs, Void, Boolean>
{
    private ISaveAlarmTaskHandler m_handler = null;
    
    public SaveAlarmTask(ISaveAlarmTaskHandler handler)
    {
        m_handler = handler;
    }
    
    @Override
    protected void onPostExecute(Boolean success)
    {
        if (!success)
        {
            fireFail();
        }
        else
        {
            fireSuccess();
        }
    }
    
    private synchronized void fireSuccess()
    {
        if (m_handler != null)
        {
            m_handler.onSaveSuccess();
        }
    }
    
    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onSaveFailed();
        }
    }
    
    @Override
    protected Boolean doInBackground(ISaveAlarmTaskArgs... params)
    {
        // Only the first argument is read; when it is a SaveAlarmTaskArgs, both its manager and
        // its alarm are non-null.
        ISaveAlarmTaskArgs args = params[0];
        Log.d("Symphony", "SaveAlarmTask::doInBackground() - Saving alarm.");
        return args.getConnectionManager().saveDetailedAlarm(args.getDetailedAlarm());
    }
}
