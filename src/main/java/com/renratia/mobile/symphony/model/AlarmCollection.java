package com.renratia.mobile.symphony.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.Interval;

/**
 * Alarm list kept sorted. Every method locks the instance, and findAll returns a separate list.
 */
public class AlarmCollection
{
    private List<IAlarm> mAlarms = new ArrayList<IAlarm>();

    public synchronized int size()
    {
        return mAlarms.size();
    }

    public synchronized int addAll(Collection<IAlarm> c)
    {
        if (c == null)
        {
            throw new NullPointerException("c");
        }

        if (c.isEmpty())
        {
            return 0;
        }

        int startingSize = mAlarms.size();

        // Remove any existing alarms
        mAlarms.removeAll(c);

        // Add all new elements
        mAlarms.addAll(c);

        int difference = mAlarms.size() - startingSize;

        // Re-sorted by the alarms' Comparable order after every add.
        Collections.sort(mAlarms);

        return difference;
    }

    /**
     * Removes all alarms
     */
    public synchronized void clear()
    {
        mAlarms.clear();
    }

    /**
     * Removes all alarms that fall with in a specific interval
     * 
     * @param interval
     */
    public synchronized void clear(Interval interval)
    {
        // Interval.contains includes the start instant and excludes the end.
        List<IAlarm> inside = findAll(interval);

        mAlarms.removeAll(inside);
    }

    /**
     * Returns all alarms that fall with in a specific interval
     * 
     * @param interval
     */
    public synchronized List<IAlarm> findAll(Interval interval)
    {
        LinkedList<IAlarm> list = new LinkedList<IAlarm>();

        for (IAlarm alarm : mAlarms)
        {
            if (interval.contains(alarm.getDate()))
            {
                list.add(alarm);
            }
        }

        return list;
    }

    /**
     * Finds an alarm with a specific id.
     * 
     * @param id
     */
    public synchronized IAlarm find(String id)
    {
        for (IAlarm alarm : mAlarms)
        {
            // Returns the first alarm whose id equals the argument, or null when none does.
            if (alarm.getId().equals(id))
            {
                return alarm;
            }
        }

        return null;
    }
}
