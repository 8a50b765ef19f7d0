/*
 * Saves one rule through a connection manager on a background thread and reports success or
 * failure to a required handler on the UI thread, handing back the rule that was saved.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.tasks.handlers.ISaveRuleTaskHandler;

public class SaveRuleTask extends AsyncTask<IConnectionManager, Void, Boolean>
{
    private ISaveRuleTaskHandler m_handler = null;
    private IRule m_item = null;
    
    /**
     * Handler and rule must be non-null; each null throws IllegalArgumentException named after its
     * parameter.
     */
    public SaveRuleTask(ISaveRuleTaskHandler handler, IRule item)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("handler");
        }
        if (item == null)
        {
            throw new IllegalArgumentException("item");
        }
        
        m_handler = handler;
        m_item = item;
    }
    
    @Override
    protected void onPostExecute(Boolean success)
    {
        // false from saveRule routes to onSaveFailed, true to onSaveSuccess; both receive m_item.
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
            m_handler.onSaveSuccess(m_item);
        }
    }
    
    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onSaveFailed(m_item);
        }
    }
    
    @Override
    protected Boolean doInBackground(IConnectionManager... params)
    {
        // Only the first manager given to execute is used, so at least one must be supplied.
        IConnectionManager manager = params[0];
        Log.d("Symphony", "SaveRuleTask::doInBackground() - Saving rule state.");
        return manager.saveRule(m_item);
    }
}
