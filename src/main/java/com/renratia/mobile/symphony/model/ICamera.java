/*
 * Extends ISymphonyItem with camera capabilities: PTZ presets and a toggleable PTZ mode, live and
 * historical links, and the server IP, port and device id behind the camera.
 */
package com.renratia.mobile.symphony.model;

import java.util.List;

public interface ICamera extends ISymphonyItem
{

	List<IPTZPreset> getPTZPresets();

    void setPTZPresets(List<IPTZPreset> presets);

	boolean isPTZCamera();

	String getPTZLink();

	boolean isInPTZMode();

	void setPTZMode(boolean value);

	String getPTZPresetsLink();

	String getHistTrackerLink();

	String getLiveTrackerLink();

	String getLiveLink();

	/**
	 * The returned link depends on the given historical source.
	 */
	String getHistLink(IHistoricalSource date);
	
	String getImageLastModified();

	void setImageLastModified(String imageLastModified);
	
	int getDeviceId();
	
	String getServerIP();
	
	int getPort();
	
	String getResolutionWidth();
	
	String getManufacturer();
}
