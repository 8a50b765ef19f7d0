/*
 * Callback contract that reports a new connectivity category to each listener.
 */
package com.renratia.mobile.symphony.services;

public interface INetworkChangeListener
{
    public enum ConnectivityType
    {
        UNKNOWN,
        NOT_CONNECTED,
        WIFI,
        MOBILE
    }

    void NetworkChanged(ConnectivityType connectivityType);
}
