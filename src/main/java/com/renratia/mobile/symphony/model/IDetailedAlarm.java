package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;

public interface IDetailedAlarm extends IAlarm
{
	/**
	 * Values for getState and setState(int). Interface fields are implicitly public static final.
	 */
	int None = 0;
	int Real = 1;
	int FalsePositive = 2;
	

	/**
	 * @return the ackUserName
	 */
	String getAckUserName();

	/**
	 * @return the ackDate
	 */
	DateTime getAckDate();

	String getAckDateString();

	/**
	 * @return the state
	 */
	int getState();

	String getStateAsString();

	void setState(int state);

	void setState(String state);

	/**
	 * @return the comment
	 */
	String getComment();

	/**
	 * @param comment
	 *            the comment to set
	 */
	void setComment(String comment);

	void setAckClicked(boolean ackClicked);

	boolean isAckClicked();

}
