/*
 * Turns connectivity broadcasts into one of four categories and forwards the category to
 * registered listeners, but only when it differs from the last one seen. onReceive works out the
 * category from the active network, compares it with the stored field, updates the field and then
 * walks the listener list. The stored category and the listener list are per-instance state, so
 * listeners added to one receiver object are never called by another.
 */
package com.renratia.mobile.symphony.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renratia.mobile.symphony.services.INetworkChangeListener.ConnectivityType;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver implements INetworkChangeReceiver
{
    /**
     * Starts as UNKNOWN, which getConnectivityType never returns, so the first broadcast this
     * object receives always notifies listeners.
     */
    private ConnectivityType _connectivityType = ConnectivityType.UNKNOWN;
    private List<INetworkChangeListener> _listeners = new ArrayList<INetworkChangeListener>();

    @Override
    public void addNetworkChangeListener(INetworkChangeListener listener) {
        // Duplicates are allowed; a listener added twice is called twice for each change.
        _listeners.add(listener);
    }

    @Override
    public void removeNetworkChangeListener(INetworkChangeListener listener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        _listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityType currentConnectivityType = getConnectivityType(context);

        // Only notify everyone if there's a change in network connectivity type
        if (_connectivityType != currentConnectivityType)
        {
            _connectivityType = currentConnectivityType;
            onNetworkChanged(_connectivityType);
        }
    }

    private ConnectivityType getConnectivityType(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is present but not connected counts as NOT_CONNECTED. Any connected type
        // other than Wi-Fi, Ethernet for example, is reported as MOBILE.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
        {
            return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ?
                ConnectivityType.WIFI : ConnectivityType.MOBILE;
        }

        return ConnectivityType.NOT_CONNECTED;
    }

    protected void onNetworkChanged(ConnectivityType connectivityType) {
        // Listeners run in registration order on the thread that delivered the broadcast. A
        // callback must not add or remove listeners, because changing the ArrayList during this
        // loop makes its iterator throw ConcurrentModificationException.
        for (INetworkChangeListener listener : _listeners)
            listener.NetworkChanged(connectivityType);
    }
}
