package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

/**
 * Lets the user pick a date and time for historical video. The chosen IHistoricalSource is handed
 * over through a stack on the application: saveState pushes it, and loadState reads it and then
 * pops it.
 */
public class HistoricalController extends SymphonyControllerBase<HistoricalActivity> {

    private IHistoricalSource m_source;

    public HistoricalController(HistoricalActivity activity) {
        super(activity);        

        Log.d("Symphony", "HistoricalActivity::HistoricalActivity() - Initialization complete."); 
    }


    /**
     * m_source is pushed even when it is null, as it is after onViewLiveVideo.
     */
    @Override
    public void saveState() {

        // Save our historical video info to the application, this will persist even when
        // we rotate our screen!!
        getApplication().pushVideoTime(m_source);

        super.saveState();
    }


    @Override
    public void loadState() {
        super.loadState();

        // Reading and then popping consumes exactly one entry, so each push from saveState is
        // matched by one load.
        ISymphonyApplication app = getApplication();

        // Get our previous historical video.
        m_source = app.getVideoTime();

        // Remove this object from our application's stack
        app.popVideoTime();

        // Get the currently selected camera, will be null if
        // we are coming back to this screen directly from a server
        // connection list selection.
        ICamera camera = app.getCamera();

        // If we really are working with a camera, then set the title
        if(camera!=null) {
            getActivity().setTitle(camera.getName());
        }

        // Set our valus!!
        getActivity().setDateTime(m_source);
    }

    /**
     * The user has clicked the search button so we want to display the
     * search dialog to find alarms.
     */
    public void onSearchClicked() {
        getActivity().getAlarmSearchCriteria( getApplication().getAlarmSearchCriteria() );
    }

    @Override
    public void doSearch(String searchFor) {
        HistoricalActivity activity = getActivity();
        ISymphonyApplication app = getApplication();

        // Hide the search dialog
        activity.hideSearchDialog();

        // Set the search criteria
        app.setCameraSearchCriteria(searchFor);

        // Launch our camera list activity
        Intent intent = new Intent();
        intent.setClass(activity, CamerasActivity.class);
        activity.startActivity(intent);
    }


    public void onViewHistoricalVideo() {

        // We get the date and time that the user has selected on the historical video window
        m_source = getActivity().getDateTime();

        // Kill ourself
        getActivity().finish();
    }


    /**
     * Removes any pending time from the stack and clears m_source, so the next saveState pushes
     * null.
     */
    public void onViewLiveVideo() {

        // Remove the historical video time associated with the camera
        // we want to view live!
        if(getApplication().getVideoTime()!=null) {
            getApplication().popVideoTime();
        }

        // We're done
        m_source = null;

        // Finish!
        getActivity().finish();
    }

}
