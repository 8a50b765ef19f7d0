/*
 * A named PTZ preset with a link, pan, tilt and zoom values, and an ordering.
 */
package com.renratia.mobile.symphony.model;

public interface IPTZPreset extends Comparable<IPTZPreset> {
	String getLink();
	String getName();
	
	double getPan();
	double getTilt();
	double getZoom();
}
