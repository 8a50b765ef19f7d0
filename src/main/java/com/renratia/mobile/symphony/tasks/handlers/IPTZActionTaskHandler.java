package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Defines how to handle a PTZ action task being completed.
 */
public interface IPTZActionTaskHandler
{
    /**
     * Called after the PTZ action succeeded. 
     * 
     * @param ptzAction The action that was invoked.
     */
    public void onPTZActionSuccess(int ptzAction);

    /**
     * Called if the task failed. 
     * 
     * @param ptzAction The action that was invoked.
     */
    public void onPTZActionFailed(int ptzAction);
}
