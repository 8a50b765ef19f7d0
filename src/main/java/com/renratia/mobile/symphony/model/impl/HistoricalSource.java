/*
 * Holds a movable point in time, which Camera.getHistLink turns into a historical link, together
 * with a paused flag. The moment is an immutable Joda DateTime; goForward and goBackwards replace
 * it under the object lock, and the getters read its fields in its own time zone. pause and play
 * only toggle a volatile flag, and nothing here stops the moment from moving while paused. isLive
 * compares the moment with the current time.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IHistoricalSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.ReadableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HistoricalSource implements IHistoricalSource {
	
	private volatile boolean m_paused = false;
	
	private DateTime m_dateTime;
	
	public HistoricalSource(ReadableDateTime dateTime) {
		if (dateTime == null) {
			throw new IllegalArgumentException("dateTime");
		}
		m_dateTime = dateTime.toDateTime();
	}
	
	public static IHistoricalSource fromMillisSinceEpoch(long millis) {
		return new HistoricalSource(new Instant(millis).toDateTime());
	}
	
	public static IHistoricalSource now(DateTimeZone tz) {
		if (tz == null) {
			throw new IllegalArgumentException("tz");
		}
		
		return new HistoricalSource(DateTime.now(tz));
	}
	
	@Override
	public DateTime toDateTime() {
		return m_dateTime;
	}
	
	@Override
	public DateTime toDateTime(DateTimeZone tz) {
		return m_dateTime.toDateTime(tz);
	}
	
	@Override
	public int getYear() {
		return m_dateTime.getYear();
	}
	
	@Override
	public int getMonth() {
		return m_dateTime.getMonthOfYear();
	}
	
	@Override
	public int getDay() {
		return m_dateTime.getDayOfMonth();
	}
	
	@Override
	public int getHour() {
		return m_dateTime.getHourOfDay();
	}
	
	@Override
	public int getMinute() {
		return m_dateTime.getMinuteOfHour();
	}
	
	@Override
	public int getSecond() {
		return m_dateTime.getSecondOfMinute();
	}
	
	@Override
	public int getMilliSecond() {
		return m_dateTime.getMillisOfSecond();
	}
	
	@Override
	public long getMillis() {
		return m_dateTime.getMillis();
	}
	
	@Override
	public synchronized String getUrlPartDate() {
		// Fields come from the stored zone without padding, so month 3, day 5 gives a string
		// ending in "/3/5".
		return getYear() + "/" + getMonth() + "/" + getDay();
	}
	
	@Override
	public synchronized String toString() {
		final DateTimeFormatter formatter = DateTimeFormat.shortDate();
		return formatter.print(m_dateTime);
	}
	
	@Override
	public synchronized void goForward(int millis) {
		// A negative count moves back: goForward(-5000) becomes goBackwards with a 5000 ms
		// Duration.
		if (millis < 0) {
			goBackwards(new Duration(-millis));
		}
		else {
			goForward(new Duration(millis));
		}
	}
	
	public synchronized void goForward(Duration duration) {
		m_dateTime = m_dateTime.plus(duration);
	}
	
	public synchronized void goBackwards(Duration duration) {
		m_dateTime = m_dateTime.minus(duration);
	}

	@Override
	public boolean isPaused() {
		return m_paused;
	}
	
	@Override
	public synchronized boolean isSameDate(DateTime date) {
		if (date == null) {
			return false;
		}
		// Each side is cut to midnight in its own zone, so the same instant held in two different
		// zones can compare as different days.
		return m_dateTime.toDateMidnight().equals(date.toDateMidnight());
	}

	@Override
	public void pause() {
		m_paused = true;
	}

	@Override
	public void play() {
		m_paused = false;
	}

	@Override
	public boolean isLive() {
		// The zone does not change the millisecond difference: the moment counts as live within
		// one minute of now on either side, so 59999 ms behind is live and 60000 ms is not.
		final IHistoricalSource now = now(SymphonyApplication.getInstance().getServerTimeZone());
		// 1 minute leeway
		return Math.abs(now.getMillis() - m_dateTime.getMillis()) < 60 * 1000L;
	}
}
