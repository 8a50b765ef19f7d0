package com.renratia.mobile.symphony.ui.impl;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.tasks.PTZActionTask;
import com.renratia.mobile.symphony.tasks.PTZPresetsTask;
import com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.IPTZPresetsTaskHandler;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;
import com.renratia.mobile.symphony.ui.controllers.IGestureController;

import java.util.List;

/**
 * The base controller object for handling a PTZ camera activity.
 */
abstract public class PTZCameraControllerBase<T extends PTZCameraActivityBase> extends SymphonyControllerBase<T> implements IGestureController, IPTZActionTaskHandler, IPTZPresetsTaskHandler {
    
    ///////////////////////////////////////////////////
    //// Type Definitions 
    ///////////////////////////////////////////////////
    protected interface IGetCamera {
        /**
         * Returning null makes handleSwipe stop before switching cameras.
         */
        ICamera getCamera(ISymphonyApplication application);
    }
    
    
    ///////////////////////////////////////////////////
    //// Member Variables
    ///////////////////////////////////////////////////
    protected ICamera m_camera = null;
    /**
     * Set only by loadState, after a camera is found, so it stays null until the first successful
     * loadState.
     */
    protected IVideoUrlProvider m_videoUrlProvider = null;

    

    /**
     * This is our array of possible "playback" speeds.
     */
    protected int[] m_speeds = new int[]{-32,-16,-8,-4,-2,-1, 1, 2, 4, 8, 16, 32};
    
    /**
     * The current "speed" value, an index into the speeds array above.
     */
    protected int m_speedIndex = 6;
    
    
    ///////////////////////////////////////////////////
    //// Abstract Functionality
    ///////////////////////////////////////////////////
    
    
    /**
     * This method will pause the video playback.  Called from saveState().
     * 
     */
    protected abstract void pauseVideo();
    
    
    /**
     * Refresh the image provider and update the UI.
     */
    public abstract void refresh();
    
    
    ///////////////////////////////////////////////////
    //// Implementation Details
    ///////////////////////////////////////////////////

    /**
     * Create a new controller object.
     * 
     * @param activity
     *          The activity to use for all operations.
     */
    public PTZCameraControllerBase(T activity) {        
        super(activity);
        
        Log.d("Symphony", "PTZCameraControllerBase::PTZCameraControllerBase() - Initialization complete.");
    }
    
    
    /**
     * Save the state.
     * 
     * This is called onPause() so it gets called when another activity is brought up and when the screen turns off.
     */
    public void saveState() {
        // Hide existing dialogs
        getActivity().hideSearchDialog();

        // Pause the video
        if (false == getActivity().isLive()) {
            // Only recorded playback is paused. A live view is left running.
            pauseVideo();
        }
        
        if (m_camera != null) {
            // The presets are dropped here. loadState fetches them again because getPTZPresets()
            // then returns null.
            m_camera.setPTZPresets(null); // discard presets for memory
        }
        
        
        // Save the base state
        super.saveState();
    }
    
    
    /**
     * Load the state.
     * 
     * This is called onResume() so it gets called every time onto this activity
     * and when the screen is brought back on to this activity.
     * 
     * Note: Any start up code in this method must be resilient to the case where 
     *       you leave the app and it is killed then re-opened.
     */
    public void loadState() {
        super.loadState();

        // Load the camera for the controller
        PTZCameraActivityBase activity = getActivity();
        // With no current camera the activity closes and nothing below runs, so the url provider
        // keeps its previous value.
        m_camera = getApplication().getCamera();
        if (m_camera == null) {
            activity.finish();
            return;
        }
        
        // Setup the view
        activity.showCameraName(m_camera.getName());
        if (activity.isLive()) {
        	// Load the PTZ presents if we don't have them already
        	if (m_camera.isPTZCamera()) {
        		// Fetch only when missing. The result arrives later, through
        		// onLoadPTZPresetsSuccess.
        		if (m_camera.getPTZPresets() == null) {
        			PTZPresetsTask task = new PTZPresetsTask(m_camera, this);
        			task.execute(getConnectionManager());
        		}
        	}
        	
        	// Show PTZ mode if camera is in PTZ mouse mode
	        if (m_camera.isInPTZMode()) {
	        	activity.updatePTZMode();
	        }
        }
	    	        
        
        // Assign default layouts, scale factor, etc
        activity.resetScaleFactor();
        
        // select the correct url provider
        final IConnectionManager conMan = getConnectionManager();
        // Built on every loadState, so after a swipe the provider follows the new camera. V7 is
        // used for RTSP connections, V6 otherwise.
        if (conMan.useRtsp()) {
        	m_videoUrlProvider = new VideoUrlProviderV7(conMan, m_camera); 
        } else {	
        	m_videoUrlProvider = new VideoUrlProviderV6(getConnectionManager(), m_camera); 
        }
	}
    
    
    /**
     * Called when the PTZ presets have loaded successfully.
     * 
     * @param camera
     *            the camera with loaded presets.
     */
    public void onLoadPTZPresetsSuccess(ICamera camera)  {
    	// The task hands back the camera that holds the loaded presets. Storing it is what lets
    	// hasPTZPresets and handlePTZPresetClicked see them, unless a swipe has moved to another
    	// camera since the task started.
    	if (camera.equals(m_camera)) {
    		m_camera = camera;
    	}
    }
    
    
    /**
     * Called when the current view has a left swipe event on it.
     * 
     * This method will move to the previous camera.
     */
    public void handleLeftSwipe() {
        handleSwipe(new IGetCamera() {
            @Override
            public ICamera getCamera(ISymphonyApplication application) {
                return application.getPreviousCamera();
            }
        });
    }


    /**
     * Called when the current view has a right swipe event on it.
     * 
     * This method will move to the next camera.
     */
    public void handleRightSwipe() {
        handleSwipe(new IGetCamera() {
            @Override
            public ICamera getCamera(ISymphonyApplication application) {
                return application.getNextCamera();
            }
        });
    }    
    
    
    /**
     * Get the media url provider for the current camera and stream type.
     * 
     * @return the media link provider.
     */
    public IVideoUrlProvider getVideoUrlProvider() {
        return m_videoUrlProvider;
    }
    

        
    /**
     * Get the assigned camera.
     * 
     * @return the assigned camera for this controller.
     */
    public ICamera getAssignedCamera() {
        return m_camera;
    }
    
    
    /**
     * Handle swipe events to the left or right of the screen.  This method 
     * will handle moving to the previous or next camera.
     * 
     * @param getCamera
     *            The interface used to move to the next or previous cameras.
     */
    protected void handleSwipe(IGetCamera getCamera) {
        // Close up the current state
        saveState();

        // Resave the application state
        ISymphonyApplication application = getApplication();
        // The neighbour is looked up before popping, while the current camera is still on the
        // application's stack.
        ICamera camera = getCamera.getCamera(application);
        if (camera == null) {
            return;
        }
        // Pop then push replaces the current camera entry instead of stacking a new one, so the
        // stack depth does not grow with each swipe.
        application.popCamera();
        application.pushCamera(camera);        

        // Reload the view
        loadState();
    }

    
    /**
     * Called when the user clicks on the search menu item.
     */
    public void onSearchClicked() {
        // Shows the dialog pre-filled with the stored criteria. The user's answer comes back
        // through doSearch.
        getActivity().getCameraSearchCriteria(getApplication().getCameraSearchCriteria());
    }
    

    /**
     * On search requested.  Start the search activity and populate it with the
     * user defined search criteria.
     * 
     * @param criteria
     *          The search criteria to assign.
     */
    public void doSearch(String criteria) {
        // Setup convenience objects
        PTZCameraActivityBase activity = getActivity();
        ISymphonyApplication application = getApplication();
        
        // Close the search box
        activity.hideSearchDialog();
        
        // Set the search criteria
        application.setCameraSearchCriteria(criteria);
            
        // Forward them to the cameras list
        Intent intent = new Intent();
        // The criteria reach the cameras list through the application, not through the intent.
        intent.setClass(activity, CamerasActivity.class);
        activity.startActivity(intent);        
    }    
    
	
	/**
     * Pass to the activity to update the PTZ mode 
     */
    public void handlePTZModeChange() {
    	// Like the other PTZ handlers below, this dereferences m_camera without a check, so it
    	// needs a successful loadState first.
    	m_camera.setPTZMode(!m_camera.isInPTZMode());
        getActivity().updatePTZMode();
    }    
       
    
    public boolean hasPTZPresets() {
    	List<IPTZPreset> presets = m_camera.getPTZPresets();
    	// Null means the presets are not loaded yet or were dropped by saveState. Null and an
    	// empty list both give false.
    	if (null == presets) { return false; }
    	return !presets.isEmpty();
    }	
    
	
	/**
     * Show the PTZ presets. 
     */
    public void handlePTZPresetClicked() {
    	// Can still be null here if the presets task has not finished.
    	List<IPTZPreset> presets = m_camera.getPTZPresets();
    	getActivity().showPTZPresets(presets);
    }
	   
    
    /**
     * Set the camera presets 
     */
    public void handlePTZPreset(IPTZPreset preset) {
    	Log.d("Symphony", "PTZCameraControllerBase::handlePTZPreset() - Switching to preset - " + preset.getName());

    	PTZActionTask task = new PTZActionTask(preset, this);
		task.execute(this.getConnectionManager());
    }   

    
    /**
     * Handles a PTZ "Pan Left" command.
     */
    public void handlePanLeft() {
    	Log.d("Symphony", "PTZCameraControllerBase::Panning Left...");

    	// The numeric command is passed through to PTZActionTask and comes back unchanged in
    	// onPTZActionSuccess or onPTZActionFailed. Each call starts one task, with no throttling.
    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_LEFT, this);
		task.execute(this.getConnectionManager());
    }
    

    /**
     * Handles a PTZ "Pan Right" command.
     */
    public void handlePanRight() {
    	Log.d("Symphony", "PTZCameraControllerBase::Panning Right...");

    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_RIGHT, this);
		task.execute(this.getConnectionManager());
    }
    

    /**
     * Handles a PTZ "Tilt Up" command. 
     */
    public void handleTiltUp() {
    	Log.d("Symphony", "PTZCameraControllerBase::Tilting Up...");
    	
    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_UP, this);
		task.execute(this.getConnectionManager());      
    }
    

    /**
     * Handles a PTZ "Tilt Down" command.
     */
    public void handleTiltDown() {
    	Log.d("Symphony", "PTZCameraControllerBase::Tilting Down...");

    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_DOWN, this);
		task.execute(this.getConnectionManager());
    }
    

    /**
     * Handles a PTZ "Zoom In" command.
     */
    public void handleZoomIn() {
    	Log.d("Symphony", "PTZCameraControllerBase::Zooming In...");

    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_ZOOM_IN, this);
		task.execute(this.getConnectionManager());
    }
    

    /**
     * Handles a PTZ "Zoom Out" command.
     */
    public void handleZoomOut() {
    	Log.d("Symphony", "PTZCameraControllerBase::Zooming Out...");

    	PTZActionTask task = new PTZActionTask(m_camera, PTZ_ZOOM_OUT, this);
		task.execute(this.getConnectionManager());   
    }
    
    
    /**
     * NOT IMPLEMENTED.
     */
    public void handleDirectionChange() {
    	
    }
    
    
    /**
     * NOT IMPLEMENTED.
     */
    public void handleSpeedChange() {
    	
    }
    
    
    public boolean getPTZMode() {
        return m_camera.isInPTZMode();
    }
    
    
    public boolean isPTZSupported() {
    	return m_camera.isPTZCamera();
    }

    
    /**
     *  Called when loading the PTZ presets fails.
     */
    public void onLoadPTZPresetsFailed() {
    }


    /**
     * Called when moving to a PTZ position has succeeded.
     * 
     * NOTE: Currently do not need to do anything, just use the finish callback for later.
     * 
     * @see com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler#onPTZActionSuccess(int)
     */
	public void onPTZActionSuccess(int command) {
		Log.d("Symphony", "PTZCameraControllerBase::onPTZActionSuccess(" + command + ")");
	}


    /**
     * Called when moving to a PTZ position has failed. 
     * 
     * NOTE: Currently handled the same way as a success.
     * 
     * @see com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler#onPTZActionFailed(int)
     */
	public void onPTZActionFailed(int command) {
		// A failure gets the same treatment as a success, which is only a log line.
		onPTZActionSuccess(command);
	}


    /**
     * Handles when the user clicks the HISTORICAL button.
     */
    public void handleHistorical() {
        // Save the current camera
        getApplication().pushCamera(m_camera);

        // Go to historical mode
        Intent intent = new Intent();
        intent.setClass(getActivity(), HistoricalActivity.class);
        // The camera pushed above stays on the stack until handleHistoricalComplete pops it, so
        // each call here needs one matching completion.
        getActivity().startActivityForResult(intent, 6);
    }
    
    
    /**
     * Handles when the historical activity has completed.
     */
    public void handleHistoricalComplete() {
        // Remove the saved camera
        getApplication().popCamera();
    }    
    
    
    /**
     * Handles when the user clicks the LIVE button.
     */
    public void handleLive() {
        // Re-save the video time state
        ISymphonyApplication application = getApplication();
        // The top video time is replaced with null, which getHistoricalSource reports as live.
        application.popVideoTime();
        application.pushVideoTime(null);
        
        // Update the view
        m_camera.setPTZMode(false);
        getActivity().updatePTZMode();
        refresh();
    }


    @Override
    public void onSingleTap() {
        getActivity().togglePlaybackControls();
    }

    
    /**
     * Handle the speedup by going to the next index in the 
     * list of speeds, wrapping back to normal speed at the end.
     */
    public void speedup() {
        // Past the last index (32x) this wraps to index 6, speed 1. For example: 16 -> 32 -> 1.
        if (m_speedIndex == m_speeds.length-1) {
            m_speedIndex = 6;
        } else {
            m_speedIndex+=1;
        }
    }

    
    /**
     * Handle the slowdown by going to the previous index in the 
     * list of speeds, wrapping back to normal reverse speed at the start.
     */
    public void slowdown() {
        // Past index 0 (-32) this wraps to index 5, speed -1. The array holds no 0, so stepping
        // between -1 and 1 never stops playback.
        if (m_speedIndex == 0) {
            m_speedIndex = 5;
        } else {
            m_speedIndex-=1;
        }
    }


    /**
     * Handle the pause/play by resetting the value back to 1.
     */
    public void handlePlayPause() {
        // Only the speed is reset. No paused flag is kept in this class.
        m_speedIndex = 6;        
    }
    

    /**
     * Get the current playback speed.
     * @return the speed.
     */
    public int getPlaybackSpeed() {
        // m_speedIndex must stay within 0..11. speedup and slowdown keep it there, and subclasses
        // writing the protected field must do the same.
        return m_speeds[m_speedIndex];        
    }    

    
    /**
     * Get the current playback speed.
     * @return the speed.
     */
    public String getPlaybackSpeedAsString() {
        // Load our speed -- assume forwards
        int value = m_speeds[m_speedIndex];
        // No speed is 0, so every value is either forwards or backwards.
        boolean forwards = value > 0;
        
        // Get the friendly name of the speed
        Resources res = getActivity().getResources();
        // For example, -8 gives speedPlaying + " 8x " + speedBackwards.
        String acc = res.getString(R.string.speedPlaying) + " ";
        acc+=Math.abs(value);
        acc+="x ";

        // Append the backwards or forwards string
        if (forwards) {
            acc+=res.getString(R.string.speedForwards);
        } else {
            acc+=res.getString(R.string.speedBackwards);
        }

        return acc;
    }
    
    
    /**
     * Get the assigned historical source for this PTZ camera activity.
     * 
     * @return the historical source, can be null and will default to live.
     */
    public IHistoricalSource getHistoricalSource() {
        // Null means live playback.
        return getApplication().getVideoTime();
    }    
    
}
