/*
 * Loads the DIO list on a background thread from the first connection manager passed to execute
 * and reports it to a list handler on the main thread. A null result from getDioList is reported
 * as a failure, while an empty list still counts as success. Unlike the camera task, callbacks are
 * not suppressed when isCancelled is true.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;

import java.util.ArrayList;

/************************************************
 * Task for building the list of DIOs.
 */
public class DioListTask extends AsyncTask<IConnectionManager, Void, ArrayList<IDIO>>
{
    private ISymphonyItemListTaskHandler<IDIO> m_handler = null;

    public DioListTask(ISymphonyItemListTaskHandler<IDIO> handler)
    {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(ArrayList<IDIO> results)
    {
        if (results == null)
            fireFail();
        else
            fireSuccess(results);
    }

    private synchronized void fireSuccess(ArrayList<IDIO> results)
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
    protected ArrayList<IDIO> doInBackground(IConnectionManager... params)
    {
        // Only params[0] is read. Executing without an argument throws before any manager call is
        // made.
        ArrayList<IDIO> results = params[0].getDioList();

        if (results == null)
        {
            Log.d("Symphony", "DioListTask::doInBackground() - getDioList failed.");
            return null;
        }

        Log.d("Symphony", "DioListTask::doInBackground() - getDioList returned: " + results.size() + " dio(s).");
        return results;
    }
}
