package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.tasks.CameraListTask;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity;
import com.renratia.mobile.symphony.ui.activities.VideoTransmitActivity;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;

  /**
   * Lists only cameras whose manufacturer is "Mobile" and whose width equals the transmit width
   * setting. Clicking one opens VideoTransmitActivity for it.
   */
  public class MobileCamerasController extends SymphonyControllerBase<MobileCamerasActivity> implements IListController<ICamera> {

    /*
     * Member Variables
     */
    private ArrayAdapter<ICamera>  m_adapter = null;
    /**
     * This is only a reference to the running fetch. Setting it to null does not cancel the task.
     */
    private CameraListTask         m_cameraListTask = null;


    /*
     * Constructors
     */
    public MobileCamerasController(MobileCamerasActivity activity) {
        super(activity);
        Log.d("Symphony", "MobileCamerasController::MobileCamerasController() - Initialization complete.");
    }


    /*
     * Overrides & Interface Implementations
     */
    public void loadState() {
        super.loadState();

        // Get the list of camera data from the application
        ArrayList<ICamera> cameras = getApplication().getCameras();

        // If we do not have any camera data we have to go fetch it.
        if(cameras==null) {
            loadCameras();
        }
        // Otherwise, display what we have right away.
        else {
            handleListSuccess(cameras);
        }
    }


    private void loadCameras() {
        Log.d("Symphony","MobileCamerasController::loadCameras() - Loading camera data");
        getActivity().showLoadingCamerasDialog();
        update();
    }


    public void update() {
        Log.d("Symphony","CamerasController::update() - Updating camera data");
        m_cameraListTask = new CameraListTask(new SymphonyItemListTaskHandler<ICamera>(this));
        m_cameraListTask.execute(getConnectionManager());
    }


    public void cancelLoadingCameras() {

        getActivity().hideLoadingCamerasDialog();

        // Cancel the camera task and clean up our reference to it
        if(m_cameraListTask!=null) {
            m_cameraListTask.cancel(true);
        }
        m_cameraListTask = null;

        // If we do not already have camera data, we should now
        // redirect the user back to the server connections list.
        if(getApplication().getCameras()==null) {
            // With no cached cameras there is nothing to show, so the user is sent back to the
            // server list.
            redirectOnFail();
        }
    }
    

    private void redirectOnFail() {
        // The connection is closed first and then cleared, so the server list opens with no
        // current connection.
        getConnectionManager().disconnect();
        getConnectionManager().setCurrentConnection(null);
        onServersClicked();
    }


    @Override
    public void handleListFailure() {

        // Save our last error
        String lastError = getApplication().getLastError();

        // Hide our loading dialog
        MobileCamerasActivity activity = getActivity();
        activity.hideLoadingCamerasDialog();
        m_cameraListTask = null;

        Log.d("Symphony","MobileCamerasController::handleListFailure() - Load camera data failed: " + lastError);
    }

    @Override
    public void handleListSuccess(ArrayList<ICamera> cameraList) {

        MobileCamerasActivity activity = getActivity();
        activity.hideLoadingCamerasDialog();

        // Keep only mobile cameras whose width matches the configured transmit width
        ArrayList<ICamera> mobileCameraList = new ArrayList<ICamera>();

        for (ICamera camera : cameraList) {

            // The manufacturer must be exactly "Mobile", with case counted. The width string is
            // parsed as an integer: "320" passes when the transmit width is 320, and a non-numeric
            // width throws NumberFormatException.
            if(camera.getManufacturer().equals("Mobile") && Integer.parseInt(camera.getResolutionWidth()) == getApplication().getSettingsManager().getTransmitVideoWidth())
                mobileCameraList.add(camera);
        }

        // Remove our task from memory
        m_cameraListTask = null;

        // An empty filtered list gives an empty adapter, and no message is shown for it.
        m_adapter = new ArrayAdapter<ICamera>(
                activity,
                android.R.layout.simple_list_item_1,
                mobileCameraList);

        activity.setArrayAdapter(m_adapter);

        // Set the click listener for this list
        activity.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int index, long arg3) {
                ICamera camera = m_adapter.getItem(index);
                goTransmit(camera);
            }
        });

        Log.d("Symphony","CamerasController::handleListSuccess() - Loaded camera data.");
    }

    public void goTransmit(ICamera camera) {
        if(camera==null) return;

        // The chosen camera is stored on the application before the transmit screen starts.
        getApplication().setTransmitCamera(camera);

        Log.d("Symphony","MobileCamerasController::goTransmit() - Transmitting video from camera " + camera.getName());

        // Instantiate an intent to transmit video
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoTransmitActivity.class);
        getActivity().startActivity(intent);
    }

}
