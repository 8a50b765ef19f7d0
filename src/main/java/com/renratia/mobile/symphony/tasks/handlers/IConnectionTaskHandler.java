package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Defines how to handle connection task completions.
 */
public interface IConnectionTaskHandler
{
    /**
     * Called after a connection was established.
     */
    public void onSuccess();

    /**
     * Called when the connection failed.
     */
    public void onFailed();
}
