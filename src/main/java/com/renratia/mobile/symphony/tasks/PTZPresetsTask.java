/*
 * Loads the stored pan-tilt-zoom presets for one camera in the background, writes them onto that
 * camera, and tells a handler on the UI thread whether loading worked. doInBackground returns the
 * camera on success and null on failure, and onPostExecute uses that null as the failure signal.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.tasks.handlers.IPTZPresetsTaskHandler;

import java.util.List;

public class PTZPresetsTask extends AsyncTask<IConnectionManager, Void, ICamera>
{
    private IPTZPresetsTaskHandler m_handler = null;
    private ICamera m_camera;
    
    /**
     * A null camera is rejected at once because doInBackground dereferences it; the handler may be
     * null, in which case results are dropped.
     */
    public PTZPresetsTask(ICamera camera, IPTZPresetsTaskHandler handler)
    {
        if (camera == null)
        {
            throw new IllegalArgumentException("camera");
        }
        
        m_camera = camera;
        m_handler = handler;
        
    }

    @Override
    protected void onPostExecute(ICamera camera)
    {
        if (camera == null)
        {
            fireFail();
        }
        else
        {
            fireSuccess(camera);
        }
    }
    
    private synchronized void fireSuccess(ICamera camera)
    {
        if (m_handler != null)
        {
            m_handler.onLoadPTZPresetsSuccess(camera);
        }
    }
    
    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onLoadPTZPresetsFailed();
        }
    }
    
    @Override
    protected ICamera doInBackground(IConnectionManager... params)
    {
        IConnectionManager manager = params[0];
        
        // The list is raw-typed and passed unchanged to the camera.
        List presets = manager.getPTZPresets(m_camera);
        if (presets == null)
        {
            Log.d("Symphony", "PTZPresetsTask::doInBackground() - getPTZPresets failed.");
            // On failure the camera's presets are set to null, so presets from an earlier load are
            // not kept.
            m_camera.setPTZPresets(null);
            return null;
        }
        else
        {
            Log.d("Symphony", "PTZPresetsTask::doInBackground() - getPTZPresets returned " + presets.size() + " preset(s).");
            m_camera.setPTZPresets(presets);
            return m_camera;
        }
    }
}
