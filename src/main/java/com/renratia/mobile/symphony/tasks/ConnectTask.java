/*
 * Runs the connection manager's connect call on a background thread and reports the outcome to a
 * connection handler. The task passes itself to connect in its ICancelledTaskHandler role. A true
 * return from connect leads to onSuccess and a false one to onFailed. Neither callback runs once
 * the task is cancelled or when no handler was given.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;

/************************************************
 * Task for establishing the connection to the server.
 */
public class ConnectTask extends AsyncTask<IConnectionManager, Void, Boolean> implements ICancelledTaskHandler
{
    IConnectionTaskHandler m_handler = null;

    public ConnectTask(IConnectionTaskHandler handler)
    {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The value is auto-unboxed. doInBackground only ever returns true or false, so it is
        // never null here.
        if (result)
            fireSuccess();
        else
            fireFail();
    }

    private synchronized void fireSuccess()
    {
        if (m_handler != null && !isCancelled())
        {
            m_handler.onSuccess();
        }
    }

    private synchronized void fireFail()
    {
        if (m_handler != null && !isCancelled())
        {
            m_handler.onFailed();
        }
    }

    @Override
    protected Boolean doInBackground(IConnectionManager... params)
    {
        // Connect
        boolean result = params[0].connect(this);

        if (result)
        {
            Log.d("Symphony", "ConnectTask::doInBackground() - Connect Returned: OK");
            return true;
        }
        else
        {
            Log.d("Symphony", "ConnectTask::doInBackground() - Connect Returned: error.");
            return false;
        }
    }
}
