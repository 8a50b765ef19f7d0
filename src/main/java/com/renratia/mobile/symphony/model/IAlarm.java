/*
 * Extends ISymphonyItem with alarm links, change and viewed flags, a date in two forms, and a
 * camera id.
 */
package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;

public interface IAlarm extends ISymphonyItem
{
	String getAckLink();

	String getCommentLink();

	String getViewLink();

	boolean canChange();
	boolean isViewed();

	String getDateString();
	DateTime getDate();


	String getCameraId();

}
