package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Defines how to handle IP lookup task completions.
 */
public interface IIPLookupTaskHandler
{
    /**
     * Called after the IP lookup finished successfully. 
     * 
     * @param ipAddress The IP address that was found.
     */
    public void onSuccess(String ipAddress);

    /**
     * Called after the IP lookup failed.
     */
    public void onFailed();
}
