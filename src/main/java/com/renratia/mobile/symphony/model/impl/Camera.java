/*
 * Describes a camera from the server: its live, historical and tracker links, its PTZ links, and
 * device details such as server IP, port and manufacturer, most of them filled by Gson through the
 * serialized names. A few members live only on the client: the preset list, the PTZ mode flag and
 * the last-modified value of its latest image. getHistLink turns the historical link template into
 * a concrete link for a given moment. compareTo orders cameras by name with a Collator created on
 * first use.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Camera extends SymphonyItem implements ICamera {
	@SerializedName("HistFootageLink")
	private String m_histLink = "";

	@SerializedName("LocationLink")
	private String m_ptzLink = "";
	@SerializedName("LocationPresetsLink")
	private String m_ptzPresetsLink = "";
	
	@SerializedName("DeviceId")
	private int m_deviceId = 0;
	@SerializedName("ServerIP")
	private String m_serverIP = "";
	
	@SerializedName("Manufacturer")
	private String m_manufacturer = "";
	@SerializedName("ResolutionWidth")
	private String m_resolutionWidth = "";
	@SerializedName("Port")
	private int m_port = 0;
	
	// These members are NOT retrieved from server...
	private List<IPTZPreset> m_ptzPresets = null;
	/**
	 * Stays false for a camera without a PTZ link, because setPTZMode checks isPTZCamera; volatile
	 * so that a write from one thread is visible to the others.
	 */
	private volatile boolean m_ptzMode = false;
	// This is the value of last modified header from last image view of this camera
	private volatile String m_imageLastModified = "";
	
	// Used in case needed for compare, pretty minimal
	private volatile Collator m_collator = null;

	
	/**
	 * liveLink and histLink must be non-empty, but ptzLink and ptzPresetsLink need only be
	 * non-null, because an empty ptzLink marks a camera without PTZ support. The tracker links,
	 * device id, server IP, manufacturer, resolution and port are not set here and keep their
	 * defaults unless Gson fills them.
	 */
	public Camera(
		String id,
		String name,
		String locationLink,
		String thumbnailLink,
		String liveLink,
		String histLink,
		String ptzLink,
		String ptzPresetsLink)
	{
		super(id, name, locationLink, thumbnailLink);
		
		if (liveLink == null || liveLink.length() == 0) {
			throw new IllegalArgumentException("liveLink");
		}
		if (histLink == null || histLink.length() == 0) {
			throw new IllegalArgumentException("histLink");
		}
		
		if (ptzLink == null) {
			throw new IllegalArgumentException("ptzLink");
		}
		
		if (ptzPresetsLink == null) {
			throw new IllegalArgumentException("ptzPresetsLink");
		}

		m_liveLink = liveLink;
		m_histLink = histLink;
		m_ptzLink = ptzLink;
		m_ptzPresetsLink = ptzPresetsLink;
}
	
	@Override
	public long getSize()
	{
		
		// Adds each link's length, counting 1 for a null link, plus Integer.SIZE, a fixed 32.
		return super.getSize()
			+ (m_liveLink != null ? m_liveLink.length() : "0".length())
			+ (m_histLink != null ? m_histLink.length() : "0".length())
			+ (m_ptzLink != null ? m_ptzLink.length() : "0".length())
			+ (m_ptzPresetsLink != null ? m_ptzPresetsLink.length() : "0".length())
			+ Integer.SIZE;
	}
	
	public String getLiveLink()
	{
		return m_liveLink;
	}
	
	@SerializedName("LiveFootageLink")
	private String m_liveLink;
	
	public String getLiveTrackerLink() {
		return m_liveTrackerLink;
	}
	
	@SerializedName("LiveTrackerLink")
	private String m_liveTrackerLink;

	public String getServerIP()
	{
		return m_serverIP;
	}
	
	public int getDeviceId()
	{
		return m_deviceId;
	}
	
	
	@Override
	public String getPTZLink() {
		return m_ptzLink;
	}
	
	@Override
	public String getPTZPresetsLink() {
		return m_ptzPresetsLink;
	}
	
	@Override
	public boolean isPTZCamera() {
		if (m_ptzLink == null)
		{
			return false;
		}
		
		// An empty link means the camera has no PTZ support
		else
		{
			return (m_ptzLink.length() > 0);
		}
	}
	
	public int compareTo(ISymphonyItem item)
	{
		if (item == null)
			return 1;
		
		// A camera compares as greater than a null or a non-camera item. Cameras order by name using the
		// default-locale Collator.
		if (!(item instanceof ICamera))
			return 1;

		return getCollator().compare(getName(), item.getName());
	}
	
	/**
	 * Created on the first name comparison and reused afterwards, so a camera that is never sorted
	 * never builds one.
	 */
	private Collator getCollator() {
		if (m_collator == null)
		{
			m_collator = Collator.getInstance();
		}
		return m_collator;
	}
	
	public boolean equals(Object object) {
		if (object == null || !(object instanceof ICamera)) {
			return false;
		}
		
		return super.equals(object);
	}
	
	@Override
	public List<IPTZPreset> getPTZPresets() {
		return m_ptzPresets;
	}
	
	@Override
	public void setPTZPresets(List<IPTZPreset> ptzPresets) {
		m_ptzPresets = ptzPresets;
	}
	
	@Override
	public boolean isInPTZMode() {
		return m_ptzMode;
	}
	
	@Override
	public void setPTZMode(boolean ptzMode) {
		if (isPTZCamera()) {
			m_ptzMode = ptzMode;
		}
		else {
			m_ptzMode = false;
		}
	}
	
	@SerializedName("HistTrackerLink")
	private String m_histTrackerLink;
	
	@Override
	public String getHistTrackerLink() {
		return m_histTrackerLink;
	}
	
	


	@Override
	public String getHistLink(IHistoricalSource source) {
		// Placeholders are filled from the moment in UTC, not in the source's own zone, and
		// without zero padding: month 3 becomes "3", not "03", and 45 ms becomes "45".
		// Placeholders missing from the template are skipped, and the stored template is never
		// changed.
		DateTime dateTime = source.toDateTime(DateTimeZone.UTC);
		String link = m_histLink.replace("{year}",        Integer.toString(dateTime.getYear()));
		link =        link.replace(      "{month}",       Integer.toString(dateTime.getMonthOfYear()));
		link =        link.replace(      "{day}",         Integer.toString(dateTime.getDayOfMonth()));
		link =        link.replace(      "{hour}",        Integer.toString(dateTime.getHourOfDay()));
		link =        link.replace(      "{minute}",      Integer.toString(dateTime.getMinuteOfHour()));
		link =        link.replace(      "{second}",      Integer.toString(dateTime.getSecondOfMinute()));
		link =        link.replace(      "{ms}",          Integer.toString(dateTime.getMillisOfSecond()));

		return link;
	}


	@Override
	public void setImageLastModified(String imageLastModified) {
		this.m_imageLastModified = imageLastModified;
	}

	@Override
	public String getImageLastModified() {
		return m_imageLastModified;
	}
	
	@Override
	public String getManufacturer() {
		return m_manufacturer;
	}

	@Override
	public String getResolutionWidth() {
		return m_resolutionWidth;
	}

	@Override
	public int getPort() {
		return m_port;
	}
}
