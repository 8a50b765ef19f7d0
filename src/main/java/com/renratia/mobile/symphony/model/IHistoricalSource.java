package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface IHistoricalSource
{
	boolean isPaused();


	long getMillis();

	int getYear();

	int getMonth();

	int getDay();

	int getHour();

	int getMinute();

	int getSecond();

	int getMilliSecond();


	void play();

	void pause();

	/**
	 * Moves the position by milliseconds.
	 */
	void goForward(int millis);

	// returns the format used in the URLs to indicate the date
	// For live this means special format identifying it is live
	String getUrlPartDate();

	// If the date represents live time
	boolean isLive();

    /**
     * Compares against a DateTime, while getMillis and the field getters expose the position as
     * numbers.
     */
    boolean isSameDate(DateTime time);

	/**
	 * Returns the current time as a DateTime object. This will return
	 * the local time.
	 */
    DateTime toDateTime();
    
    /**
     * Returns the current time as a DateTime object. This will return the time
     * according to the specified time zone.
     * 
     * @param timeZone
     */
    DateTime toDateTime(DateTimeZone timeZone);
}
