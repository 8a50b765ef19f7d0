package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Defines how to handle saving an alarm.
 */
public interface ISaveAlarmTaskHandler
{
    /**
     * Called after the item was successfully saved. 
     */
    public void onSaveSuccess();

    /**
     * Called after the item failed to save.
     */
    public void onSaveFailed();
}
