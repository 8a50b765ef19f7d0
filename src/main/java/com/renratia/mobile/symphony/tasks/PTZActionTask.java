/*
 * Runs one pan-tilt-zoom request against a connection manager off the UI thread and reports
 * success or failure to a handler on the UI thread. The request is either a numbered command for a
 * camera or a move to a stored preset. The constructor used decides the mode: the preset form
 * leaves the camera null and the command at -1, so its callbacks receive -1.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler;

public class PTZActionTask extends AsyncTask<IConnectionManager, Void, Boolean>
{
    private IPTZActionTaskHandler m_handler = null;
    /**
     * -1 marks no command; it stays so for preset tasks and is still handed to the handler.
     */
    private int m_ptzCommand = -1;
    private ICamera m_camera = null;
    private IPTZPreset m_preset = null;
    
    public PTZActionTask(ICamera camera, int ptzCommand, IPTZActionTaskHandler handler)
    {
        m_ptzCommand = ptzCommand;
        m_handler = handler;
        m_camera = camera;
    }
    
    public PTZActionTask(IPTZPreset preset, IPTZActionTaskHandler handler)
    {
        m_preset = preset;
        m_handler = handler;
    }
    
    /**
     * The Boolean comes from a primitive result in doInBackground, so unboxing it here never meets
     * null.
     */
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
            m_handler.onPTZActionSuccess(m_ptzCommand);
        }
    }
    
    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onPTZActionFailed(m_ptzCommand);
        }
    }
    
    @Override
    protected Boolean doInBackground(IConnectionManager... params)
    {
        IConnectionManager manager = params[0];
        boolean result = false;
        // A preset, when set, takes precedence; m_camera is read only on the command path.
        if (m_preset == null)
        {
            result = manager.doPTZAction(m_camera, m_ptzCommand);
        }
        else
        {
            result = manager.doPTZPreset(m_preset);
        }
        
        if (!result)
        {
            Log.d("Symphony", "PTZActionTask::doInBackground() - doPTZAction/doPTZPreset failed.");
        }
        else
        {
            Log.d("Symphony", "PTZActionTask::doInBackground() - doPTZAction/doPTZPreset success.");
        }
        return result;
    }
}
