package com.renratia.mobile.symphony.ui.controllers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

public class SettingsController extends SymphonyControllerBase<SettingsActivity> {

	/**
	 * Creates an instance of the SettingController and assigns the settings activity 
	 * that owns this controller.
	 * 
	 * @param settingsActivity
	 */
	public SettingsController(SettingsActivity settingsActivity) {
		super(settingsActivity);

		Log.d("Symphony", "SettingsController::SettingsController() - Initialization complete.");
	}

	@Override
	public void saveState() {
		ISettingsManager manager = getApplication().getSettingsManager();
		SettingsActivity activity = getActivity();

		manager.setServerTimeout(activity.getServerTimeout());
		manager.setImageLoad(activity.getImageLoad());
		manager.setImageRefresh(activity.getImageRefresh());
		manager.setImageRefreshTime(activity.getImageRefreshTime());
		manager.setCamerasRefresh(activity.getCamerasRefresh());
		manager.setCamerasRefreshTime(activity.getCamerasRefreshTime());
		manager.setDioRefreshTime(activity.getDioRefreshTime());
		manager.setRulesRefreshTime(activity.getRulesRefreshTime());
		manager.setNumColumnsPortrait(activity.getNumColumnsPortrait());
		manager.setNumColumnsLandscape(activity.getNumColumnsLandscape());

		manager.setAlarmsLoad(activity.getAlarmsImageLoad());
		manager.setAlarmsRefresh(activity.getAlarmsRefresh());
		manager.setAlarmsRefreshTime(activity.getAlarmsRefreshTime());

		manager.setAlarmsNotify(activity.getAlarmsNotify());
		
		manager.setAlarmsNotifyMethod(activity.getAlarmsNotifyMethod());

		manager.setTransmitResolution(activity.getVideoTransmitResolution());
		manager.setTransmitFPS(activity.getVideoTransmitFPS());

		IConnectionManager connectionManager = getConnectionManager();
		if (connectionManager.isConnected()) {
			if (connectionManager.useRtsp()) {
				// Capture RTSP specific video settings.
				manager.setVideoQuality(activity.getVideoQuality());
				manager.setLiveVideoAudio(activity.getLiveVideoAudio());
			}
		}

		Log.d("Symphony", "SettingsController::SaveState() - Save complete.");

		super.saveState();
	}

	@Override
	public void loadState() {
		super.loadState();

		ISettingsManager settingsManager = getApplication().getSettingsManager();
		SettingsActivity activity = getActivity();

		activity.setServerAbout();
		activity.setUsage();
	
		activity.setServerTimeout(settingsManager.getServerTimeout());

		activity.setImageLoad(settingsManager.getImageLoad());
		activity.setImageRefresh(settingsManager.getImageRefresh());
		activity.setImageRefreshTime(settingsManager.getImageRefreshTime());
		activity.setCamerasRefresh(settingsManager.getCamerasRefresh());
		activity.setCamerasRefreshTime(settingsManager.getCamerasRefreshTime());
		activity.setDioRefreshTime(settingsManager.getDioRefreshTime());
		activity.setRulesRefreshTime(settingsManager.getRulesRefreshTime());
		activity.setNumColumnsPortrait(settingsManager.getNumColumnsPortrait());
		activity.setNumColumnsLandscape(settingsManager.getNumColumnsLandscape());

		activity.setAlarmsImageLoad(settingsManager.getAlarmsLoad());
		activity.setAlarmsRefresh(settingsManager.getAlarmsRefresh());
		activity.setAlarmsRefreshTime(settingsManager.getAlarmsRefreshTime());

		// Alarm notification settings.
		activity.setAlarmsNotify(settingsManager.getAlarmsNotify());
		activity.setAlarmsNotifyMethod(settingsManager.getAlarmsNotifyMethod());

		// Video streaming settings.
		activity.setVideoTransmitResolution(settingsManager.getTransmitResolution());
		activity.setVideoTransmitFPS(settingsManager.getTransmitFPS());

		IConnectionManager connectionManager = getConnectionManager();
		if (connectionManager.isConnected()) {
			if (connectionManager.useRtsp()) {
				// Show the RTSP video settings.
				activity.setLiveVideoFormat("RTSP");
				activity.setVideoQuality(settingsManager.getVideoQuality());
				activity.setLiveVideoAudio("Disabled");
			}
			else {
				// Show the defaults otherwise.
				activity.setLiveVideoFormat("JPEG");
				activity.setVideoQuality("");
				activity.setLiveVideoAudio("Disabled");
			}
		}
		else {
			// Clear out the video settings.
			activity.setLiveVideoFormat("");
			activity.setVideoQuality("");
			activity.setLiveVideoAudio("");
		}
		
		updateVisibility();

		Log.d("Symphony", "SettingsController::LoadState() - Load complete.");
	}

	/**
	 * Updates the visibility of the setting fields.
	 * 
	 */
	private void updateVisibility() {
		ISettingsManager manager = getApplication().getSettingsManager();
		SettingsActivity activity = getActivity();

		boolean enableCameraTime = false;
		boolean enableImageRefresh = false;
		boolean enableImageRefreshTime = false;
		boolean enableAlarmsRefreshTime = false;
		boolean enableVideoFormat = false;
		boolean enableVideoAudio = false;
		boolean enableVideoQuality = false;
		boolean enableAlarmsNotifyMethod = false;
		
		// Determine image show.
		enableImageRefresh = !manager.getImageLoad().equals("Never");
		
		// Determine image refresh.
		if (enableImageRefresh)
			enableImageRefreshTime = !manager.getImageRefresh().equals("Never");

		// Determine alarms refresh (aka, notification).
		enableAlarmsRefreshTime = !manager.getAlarmsRefresh().equals("Never");

		// Determine when to display the camera refresh time.
		enableCameraTime = !manager.getCamerasRefresh().equals("Never");

		IConnectionManager connectionManager = getConnectionManager();
		if (connectionManager.isConnected()) {
			if (connectionManager.useRtsp())
				enableVideoQuality = true;
		}
		
		enableAlarmsNotifyMethod = !manager.getAlarmsNotify().equals("Never");
		
		activity.enableCamerasRefreshTime(enableCameraTime);
		activity.enableImageRefresh(enableImageRefresh);
		activity.enableImageRefreshTime(enableImageRefreshTime);
		activity.enableAlarmsRefreshTime(enableAlarmsRefreshTime);
		activity.enableLiveVideoFormat(enableVideoFormat);
		activity.enableLiveVideoAudio(enableVideoAudio);
		activity.enableVideoQuality(enableVideoQuality);
		activity.enableAlarmsNotifyMethod(enableAlarmsNotifyMethod);
	}

	/**
	 * Handles the onImageLoad() event and disables certain fields if there is no photo images
	 * to show.
	 * 
	 */
	public void onImageLoadSettingChanged(String value) {
		ISettingsManager manager = getApplication().getSettingsManager();

		manager.setImageLoad(value);

		updateVisibility();
	}

	/**
	 * Handles the onImageRefresh() event and disables the image refresh time text field when the refresh
	 * time is set to "never".
	 * 
	 */
	public void onImageRefreshSettingChanged(String value) {
		ISettingsManager manager = getApplication().getSettingsManager();

		manager.setImageRefresh(value);

		updateVisibility();
	}

	/**
	 * Handles the onImageRefreshTime() event and saves the new image refresh time
	 * to the settings manager.
	 * 
	 */
	public void onImageRefreshTimeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setImageRefreshTime(newValue);

		updateVisibility();
	}

	/**
	 * Handles the onDioRefreshTime() event and saves the new refresh time to the settings
	 * manager.
	 * 
	 */
	public void onDioRefreshTimeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setDioRefreshTime(newValue);
		updateVisibility();
	}

	/**
	 * Handles the onRulesRefreshTime() event and saves the new refresh time to the settings
	 * manager.
	 * 
	 */
	public void onRulesRefreshTimeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setRulesRefreshTime(newValue);
		updateVisibility();
	}

	/**
	 * Handles the onCameraRefresh() event and disables the camera refresh time field when the refresh
	 * time is set to "never".
	 * 
	 */
	public void onCamerasRefreshSettingChanged(String value) {
		getApplication().getSettingsManager().setCamerasRefresh(value);

		updateVisibility();
	}

	/**
	 * Handles the onServerTimeout() event and updates the server timeout value.
	 * 
	 */
	public void onServerTimeoutSettingChanged(int newValue) {
		getApplication().getSettingsManager().setServerTimeout(newValue);
	}

	/**
	 * Handles the onCameraRefreshTime() event and updates the camera refresh time value.
	 * 
	 */
	public void onCamerasRefreshTimeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setCamerasRefreshTime(newValue);
	}

	/**
	 * Handles the onAlarmsRefreshTime() event and updates the alarms refresh time value.
	 * 
	 */
	public void onAlarmsRefreshTimeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setAlarmsRefreshTime(newValue);
	}

	/**
	 * Handles the onNumColumnsLandscape() event and updates the number of columns of cameras
	 * to show in landscape.
	 * 
	 */
	public void onNumColumnsLandscapeSettingChanged(int newValue) {
		getApplication().getSettingsManager().setNumColumnsLandscape(newValue);
	}

	/**
	 * Handles the onNumColumnsPortrait() event and updates the number of columns of cameras
	 * to show in portrait.
	 * 
	 */
	public void onNumColumnsPortraitSettingChanged(int newValue) {
		getApplication().getSettingsManager().setNumColumnsPortrait(newValue);
	}

	/**
	 * Handles the onAlarmsRefresh() event and disables the alarms refresh time field
	 * when the alarms refresh time is "never".
	 * 
	 */
	public void onAlarmsRefreshSettingChanged(String value) {
		getApplication().getSettingsManager().setAlarmsRefresh(value);
		
		updateVisibility();
	}

	/**
	 * Handles the onAlarmsImageLoad() event and saves the new alarms image load setting
	 * to the settings manager.
	 * 
	 */
	public void onAlarmsImageLoadSettingChanged(String value) {
		getApplication().getSettingsManager().setAlarmsLoad(value);
	}

	/**
	 * Handles the onAlarmsNotifySettingChanged() event and disables all notification objects
	 * if "never" is selected.
	 * 
	 */
	public void onAlarmsNotifySettingChanged(String value) {
		getApplication().getSettingsManager().setAlarmsNotify(value);
		getApplication().updateAlarmsNotify();
		updateVisibility();
	}

	/**
	 * Handles the onAlarmsNotifyMethodSettingChanged() event and saves the new notification method
	 * to the settings manager.
	 * 
	 */
	public void onAlarmsNotifyMethodSettingChanged(int method) {
		getApplication().getSettingsManager().setAlarmsNotifyMethod(method);
	}
	
	/**
	 * Handles the onLiveVideoFormat() event and disables other video settings that are touched by this.
	 * 
	 */
	public void onLiveVideoSettingChanged(String value) {

		updateVisibility();
	}

	/**
	 * Handles the onVideoQuality() event and pushes the setting to the model.
	 * 
	 */
	public void onVideoQualitySettingChanged(String value) {
		getApplication().getSettingsManager().setVideoQuality(value);
	}

	/**
	 * Handles the onLiveVideoAudio() event and pushes the setting to the model.
	 * 
	 */
	public void onLiveVideoAudioSettingChanged(String value) {
		getApplication().getSettingsManager().setLiveVideoAudio(value);
	}

	/**
	 * Handles the onTransmitResolutionSettingChanged() event and saves the new video transmit resolution
	 * setting to the settings manager. 
	 * 
	 * @param value
	 */
	public void onTransmitResolutionSettingChanged(String value) {
		getApplication().getSettingsManager().setTransmitResolution(value);
	}

	/**
	 * Handles the onTransmitFPSSettingChanged()event and saves the new video transmit FPS
	 * setting to the settings manager.
	 * 
	 * @param value
	 */
	public void onTransmitFPSSettingChanged(int value) {
		getApplication().getSettingsManager().setTransmitFPS(value);
	}
}
