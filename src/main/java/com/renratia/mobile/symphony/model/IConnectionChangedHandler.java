/*
 * Callback passed to IConnectionManager.setConnectionsChangedHandler and notified when saved
 * connections change.
 */
package com.renratia.mobile.symphony.model;

public interface IConnectionChangedHandler
{
	public void NotifyConnectionsChanged();
}
