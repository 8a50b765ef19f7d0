/*
 * Models one alarm from the server: its timestamp, view flag, camera id, and its acknowledgement,
 * comment and view links. Gson fills it through the serialized names, or the validating
 * constructor builds it. getDate parses the stored timestamp with the inherited formatter, and
 * compareTo builds on it to order alarms newest first. getSize adds the lengths of the alarm's own
 * strings to the inherited estimate, and equals narrows the inherited equality to other alarms.
 */
package com.renratia.mobile.symphony.model.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Alarm extends SymphonyItem implements IAlarm {

	@SerializedName("Timestamp")
	private String m_date = "";

	@SerializedName("CanChange")
	private boolean m_canChange = true;

	@SerializedName("Viewed")
	private boolean m_viewed = false;

	@SerializedName("AcknowledgementLink")
	private String m_ackLink;
	
	@SerializedName("CommentLink")
	private String m_commentLink;
	
	@SerializedName("ViewLink")
	private String m_viewLink;

	@SerializedName("CameraId")
	private String m_cameraId;
	
	/**
	 * Each string argument checked here must be non-empty, or an IllegalArgumentException naming
	 * it is thrown; id, name, self and thumbnailLink go to SymphonyItem's constructor first.
	 */
	public Alarm(String id, String name, String date, String self, String thumbnailLink, boolean viewed,
			String ackLink, String commentLink, String viewLink, String cameraId, boolean canChange) {
		super(id, name, self, thumbnailLink);

		if (date == null || date.length() == 0) {
			throw new IllegalArgumentException("date");
		}
		
		if (ackLink == null || ackLink.length() == 0) {
			throw new IllegalArgumentException("ackLink");
		}
		
		if (commentLink == null || commentLink.length() == 0) {
			throw new IllegalArgumentException("commentLink");
		}
		
		if (viewLink == null || viewLink.length() == 0) {
			throw new IllegalArgumentException("viewLink");
		}
		
		if (cameraId == null || cameraId.length() == 0) {
			throw new IllegalArgumentException("cameraId");
		}

		m_date = date;
		m_viewed = viewed;
		m_ackLink = ackLink;
		m_commentLink = commentLink;
		m_viewLink = viewLink;
		m_cameraId = cameraId;
		m_canChange = canChange;
	}

	@Override
	public long getSize() {
		// A null string counts as length 1, except a null camera id, which counts as 4.
		return super.getSize()
				+ (m_date != null ? m_date.length() : "0".length())
				+ (m_ackLink != null ? m_ackLink.length() : "0".length())
				+ (m_commentLink != null ? m_commentLink.length() : "0".length())
				+ (m_viewLink != null ? m_viewLink.length() : "0".length())
				+ (m_cameraId != null ? m_cameraId.length() : 4L);
	}
	
	@Override
	public String getDateString() {
		return m_date;
	}

	@Override
	public DateTime getDate() {
		// An unparseable timestamp is logged and replaced by the current time, so callers never
		// get null, but such an alarm sorts and shows as if it had just happened.
		DateTime date;
		try {
			date = m_dateTimeFormatter.parseDateTime(m_date);
		}
		catch (IllegalArgumentException ex) {
			Log.e("Symphony", "Alarm::getDate() - Error parsing date for alarm " + m_date);
			date = new DateTime();
		}
		
		return date;
	}
	
	@Override
	public boolean isViewed() {
		return m_viewed;
	}

	@Override
	public String getAckLink() {
		return m_ackLink;
	}
	
	@Override
	public String getCommentLink() {
		return m_commentLink;
	}
	
	@Override
	public String getViewLink() {
		return m_viewLink;
	}
	
	@Override
	public String getCameraId() {
		return m_cameraId;
	}

	@Override
	public int compareTo(ISymphonyItem item) {
		if (item == null)
			return 1;

		// This alarm always compares as greater than a null or a non-alarm item.
		if (!(item instanceof IAlarm))
			return 1;
		
		return compareTo((IAlarm)item);
	}

	public int compareTo(IAlarm alarm) {
		if (alarm == null)
			return 1;

		// Compares the argument's date with this one's, reversing natural order: an alarm at a
		// later time compares as less, so a sort puts the newest first.
		return alarm.getDate().compareTo(this.getDate());
	}

	@Override
	public boolean equals(Object object) {
		// Only alarms can be equal; between two alarms, SymphonyItem.equals decides.
		if (object == null || !(object instanceof IAlarm)) {
			return false;
		}

		return super.equals(object);
	}
	
	@Override
	public boolean canChange() {
		return m_canChange;
	}
}
