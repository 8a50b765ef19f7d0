package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.ICamera;

/**
 * Defines how to handle a PTZ preset loading task being completed.
 */
public interface IPTZPresetsTaskHandler
{
    /**
     * Called after the PTZ presets were loaded for the given camera. 
     * 
     * @param camera The camera for which the presets were loaded.
     */
    public void onLoadPTZPresetsSuccess(ICamera camera);

    /**
     * Called after the PTZ presets failed to load. 
     */
    public void onLoadPTZPresetsFailed();
}
