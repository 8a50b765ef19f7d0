/*
 * Contract for subscribing and unsubscribing listeners to connectivity-category changes.
 */
package com.renratia.mobile.symphony.services;

public interface INetworkChangeReceiver
{
    void addNetworkChangeListener(INetworkChangeListener listener);
    void removeNetworkChangeListener(INetworkChangeListener listener);
}
