package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Defines how to handle network task completions.
 */
public interface INetworkTaskHandler
{
    /**
     * Called after the network task call finished. 
     * 
     * @param result The result.
     */
    public void onNetworkTaskComplete(String result);

}
