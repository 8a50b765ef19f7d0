/*
 * Declares a single query that reports whether a cancellation has been requested.
 */
package com.renratia.mobile.symphony.tasks.handlers;

public interface ICancelledTaskHandler
{
    public abstract boolean isCancelled();
}
