/*
 * Loads the camera list on a background thread from the first connection manager passed to execute
 * and reports the result to a list handler. A null list from getCameraList becomes onFailed; any
 * other list, empty ones included, goes to onSuccess. Unlike the alarm task, both callbacks also
 * check isCancelled.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;

import java.util.ArrayList;

/************************************************
 * Task for building the list of cameras.
 */
public class CameraListTask extends AsyncTask<IConnectionManager, Void, ArrayList<ICamera>>
{
    private ISymphonyItemListTaskHandler<ICamera> m_handler = null;

    public CameraListTask(ISymphonyItemListTaskHandler<ICamera> handler)
    {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(ArrayList<ICamera> results)
    {
        if (results == null)
            fireFail();
        else
            fireSuccess(results);
    }

    private synchronized void fireSuccess(ArrayList<ICamera> results)
    {
        // A null handler or a cancelled task means neither callback runs, so a caller that
        // cancelled the task hears nothing back.
        if (m_handler != null && !isCancelled())
        {
            m_handler.onSuccess(results);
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
    protected ArrayList<ICamera> doInBackground(IConnectionManager... params)
    {
        // Only params[0] is used; the manager call blocks this worker thread, never the main
        // thread.
        ArrayList<ICamera> results = params[0].getCameraList();

        if (results == null)
        {
            Log.d("Symphony", "CameraListTask::doInBackground() - getCameraList failed.");
            return null;
        }

        Log.d("Symphony", "CameraListTask::doInBackground() - getCameraList returned: " + results.size() + " camera(s).");
        return results;
    }
}
