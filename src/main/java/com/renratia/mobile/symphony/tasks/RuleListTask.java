/*
 * Fetches the rule list from a connection manager in the background and delivers it to a handler
 * on the UI thread. A null list from getRuleList means failure; any non-null list, even an empty
 * one, goes to onSuccess.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;

import java.util.ArrayList;

public class RuleListTask extends AsyncTask<IConnectionManager, Void, ArrayList<IRule>>
{
    private ISymphonyItemListTaskHandler<IRule> m_handler = null;
    
    public RuleListTask(ISymphonyItemListTaskHandler<IRule> handler)
    {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(ArrayList<IRule> result)
    {
        if (result == null)
        {
            fireFail();
        }
        else
        {
            fireSuccess(result);
        }
    }
    
    /**
     * Like fireFail, this is synchronized on the task and does nothing when no handler was given.
     */
    private synchronized void fireSuccess(ArrayList<IRule> items)
    {
        if (m_handler != null)
        {
            m_handler.onSuccess(items);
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
    protected ArrayList<IRule> doInBackground(IConnectionManager... params)
    {
        // Only the first manager passed to execute is used, so at least one must be supplied.
        IConnectionManager manager = params[0];
        ArrayList<IRule> rules = manager.getRuleList();
        if (rules == null)
        {
            Log.d("Symphony", "RuleListTask::doInBackground() - getRuleList failed.");
            return null;
        }
        else
        {
            Log.d("Symphony", "RuleListTask::doInBackground() - getRuleList returned: " + rules.size() + " rule(s).");
            return rules;
        }
    }
}
