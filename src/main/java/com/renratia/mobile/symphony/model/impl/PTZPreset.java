/*
 * A named PTZ preset position. Gson reads it with X, Y and Z mapped to pan, tilt and zoom, or a
 * constructor builds it and requires a non-empty link and name.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IPTZPreset;
import com.google.gson.annotations.SerializedName;

public class PTZPreset implements IPTZPreset {
	@SerializedName("LocationLink")
	private String m_link;
	@SerializedName("Name")
	private String m_name;
	@SerializedName("X")
	private double m_pan;
	@SerializedName("Y")
	private double m_tilt;
	@SerializedName("Z")
	private double m_zoom;
	
	public PTZPreset(String link, String name, double pan, double tilt, double zoom)
	{
		if (link == null || link.length() == 0) {
			throw new IllegalArgumentException("link");
		}
		
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("name");
		}

		m_link = link;
		m_name = name;
		m_pan = pan;
		m_tilt = tilt;
		m_zoom = zoom;
	}
	
	@Override
	public String getLink() {
		return m_link;
	}
	@Override
	public String getName() {
		return m_name;
	}
	@Override
	public double getPan() {
		return m_pan;
	}
	@Override
	public double getTilt() {
		return m_tilt;
	}
	@Override
	public double getZoom() {
		return m_zoom;
	}
	
	@Override
	public int compareTo(IPTZPreset preset) {
		if (preset == null)
			return 1;
		
		if (!(preset instanceof IPTZPreset))
			return 1;
		
		// Orders by name with String.compareTo, which is case-sensitive and ignores locale, unlike
		// the Collator used for cameras: "Zoom" sorts before "door".
		return getName().compareTo(preset.getName());

	}
	
	@Override
	public String toString() {
		// Returns only the name, so code that shows presets through toString shows their names.
		return m_name;
	}
}
