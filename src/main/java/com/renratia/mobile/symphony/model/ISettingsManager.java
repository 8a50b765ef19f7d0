/*
 * Getters and setters for user preferences: grid columns per orientation, server timeout, video
 * size and quality, transmit resolution and FPS, live audio, and per-list refresh times with load,
 * refresh and notify options.
 */
package com.renratia.mobile.symphony.model;

public interface ISettingsManager
{
	void setNumColumnsPortrait(int val);

	int getNumColumnsPortrait();

	void setServerTimeout(int val);

	int getServerTimeout();

	void setNumColumnsLandscape(int val);

	int getNumColumnsLandscape();

	String getLiveVideoAudio();

	/**
	 * This interface has no setters for video width and height or for transmit width and height;
	 * only the transmit resolution string and FPS can be set.
	 */
	int getVideoWidth();

	int getVideoHeight();

	int getTransmitVideoWidth();

	int getTransmitVideoHeight();

	String getTransmitResolution();

	int getTransmitFPS();

	/**
	 * Refresh times are ints, kept separate from the string refresh options for alarms, cameras
	 * and images.
	 */
	int getAlarmsRefreshTime();

	int getDioRefreshTime();

	int getRulesRefreshTime();

	int getCamerasRefreshTime();

	int getImageRefreshTime();

	int getAlarmsNotifyMethod();

	String getAlarmsNotify();

	String getAlarmsLoad();

	String getAlarmsRefresh();

	String getCamerasRefresh();

	String getImageRefresh();

	String getImageLoad();

	void setAlarmsLoad(String val);

	void setAlarmsRefresh(String val);

	void setImageLoad(String val);

	void setImageRefresh(String val);

	void setLiveVideoAudio(String val);

	void setAlarmsNotify(String val);

	void setAlarmsNotifyMethod(int notifyMethod);

	void setAlarmsRefreshTime(int alarmRefreshTime);

	void setDioRefreshTime(int dioRefreshTime);

	void setRulesRefreshTime(int rulesRefreshTime);

	void setTransmitResolution(String val);

	void setTransmitFPS(int val);

	void setCamerasRefreshTime(int val);

	void setCamerasRefresh(String val);

	void setImageRefreshTime(int val);

	String getVideoQuality();

	void setVideoQuality(String videoQuality);

}
