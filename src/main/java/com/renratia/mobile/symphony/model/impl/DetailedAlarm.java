/*
 * Extends an alarm with its acknowledgement details: the state string, the acknowledgement time
 * and user, a comment, and a client-side flag for the acknowledge action. It can be built from raw
 * fields or from an existing IAlarm, whose fields are copied through the validating constructor.
 * The state is stored as a string, and two private helpers convert it to and from the interface's
 * integer constants.
 */
package com.renratia.mobile.symphony.model.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class DetailedAlarm extends Alarm implements IDetailedAlarm
{
	@SerializedName("Reason")
	private String m_state;
	
	@SerializedName("Time")
	private String m_ackDate;

	@SerializedName("By")
	private String m_ackUserName;
	
	private String m_comment;
	/**
	 * Set by neither constructor; it starts false and changes only through setAckClicked.
	 */
	private boolean m_isAckClicked = false;

	/**
	 * ackUserName and comment must be non-null but may be empty; state and ackDate may be null,
	 * which getSize counts as 1 and getAckDate treats as no date.
	 */
	public DetailedAlarm(String id, String name, String date, String self, String thumbnailLink, boolean viewed,
			String ackLink, String commentLink, String viewLink,
			String state, String ackDate, String ackUserName,
			String comment, String cameraId, boolean canChange)
	{
		super(id, name, date, self, thumbnailLink, viewed, ackLink, commentLink, viewLink, cameraId, canChange);

		if (ackUserName == null)
		{
			throw new IllegalArgumentException("ackUserName");
		}

		if (comment == null)
		{
			throw new IllegalArgumentException("comment");
		}

		m_state = state;
		m_ackDate = ackDate;
		m_ackUserName = ackUserName;
		m_comment = comment;
	}

	public DetailedAlarm(IAlarm alarm, String state, String ackDate, String ackUserName, String comment)
	{
		this(
			alarm.getId(),
			alarm.getName(),
			alarm.getDateString(),
			alarm.getLink(),
			alarm.getThumbnailLink(),
			alarm.isViewed(),
			alarm.getAckLink(),
			alarm.getCommentLink(),
			alarm.getViewLink(),
			state,
			ackDate,
			ackUserName,
			comment,
			alarm.getCameraId(),
			alarm.canChange());
	}
	
	@Override
	public long getSize()
	{
		return super.getSize()
				+ (m_state != null ? m_state.length() : "0".length())
				+ (m_ackDate != null ? m_ackDate.length() : "0".length())
				+ m_ackUserName.length()
				+ m_comment.length();
	}
	
	@Override
	public int getState() {
		return stringToAlarmAckState(m_state);
	}

	@Override
	public String getStateAsString() {
		return m_state;
	}


	@Override
	public void setState(int state) {
		// Any value other than Real or FalsePositive is stored as "None", so getState then returns
		// None.
		m_state = alarmAckStateToString(state);
	}

	@Override
	public void setState(String state) {
		m_state = state;
	}

	@Override
	public String getAckDateString() {
		return m_ackDate;
	}

	@Override
	public DateTime getAckDate() {
		// Unlike Alarm.getDate, which falls back to the current time, this returns null both for a
		// missing date and for one that fails to parse, so callers must handle null.
		DateTime date = null;
		if ((m_ackDate != null) && m_ackDate.length() != 0) {
			try {
				date = m_dateTimeFormatter.parseDateTime(m_ackDate);
			}
			catch (IllegalArgumentException ex) {
				Log.e("Symphony", "DetailedAlarm::getAckDate() - Error parsing date for alarm " + m_ackDate);
			}
		} else {
			date = null;
		}
		return date;
	}


	@Override
	public String getAckUserName() {
		return m_ackUserName;
	}

	@Override
	public String getComment() {
		return m_comment;
	}

	@Override
	public void setComment(String comment) {
		if (comment == null)
		{
			throw new IllegalArgumentException("comment");
		}	
		
		m_comment = comment;
	}
	
	@Override
	public boolean isAckClicked() {
		return m_isAckClicked;
	}
	
	@Override
	public void setAckClicked(boolean ackClicked) {
		m_isAckClicked = ackClicked;
	}

	// 1 = real, 2 = false positive, 0 = none
	private int stringToAlarmAckState(String value) {
		int state;
		if ("Real".equals(value)) {
			state = Real;
		}
		else if ("FalsePositive".equals(value)) {
			state = FalsePositive;
		}
		else {
			state = None;
		}
		return state;
	}
	
	private String alarmAckStateToString(int state) {
		String value;
		switch (state) {
		case Real:
			value = "Real";
			break;
		case FalsePositive:
			value = "FalsePositive";
			break;
		default:
			value = "None";
			break;
		}
		return value;
	}
}
