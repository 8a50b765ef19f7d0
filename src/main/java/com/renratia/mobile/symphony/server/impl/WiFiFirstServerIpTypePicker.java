package com.renratia.mobile.symphony.server.impl;

import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.services.INetworkChangeListener;
import com.renratia.mobile.symphony.services.INetworkChangeReceiver;

/**
 * Picks the server address type for video connections, preferring the camera's internal (LAN)
 * server IP unless the device is on mobile data. On Wi-Fi, or while the network is not known,
 * Internal is tried first; on mobile data, External (the address the user connected with). A
 * report that the picked type failed switches to the other type, and it stays chosen until it
 * also fails or the network changes; a network change starts again from the preferred type.
 */
public class WiFiFirstServerIpTypePicker implements IServerIpTypePicker, INetworkChangeListener
{
	private ConnectivityType m_connectivityType = ConnectivityType.UNKNOWN;
	/**
	 * Unknown until the first pick, and again after every network change.
	 */
	private IpType m_ipType = IpType.Unknown;
	private boolean m_networkChanged = true;

	/**
	 * Registers the picker with the receiver, which reports the current network on its first
	 * broadcast after registration.
	 */
	public WiFiFirstServerIpTypePicker(INetworkChangeReceiver networkChangeReceiver)
	{
		if (networkChangeReceiver == null)
			throw new IllegalArgumentException("networkChangeReceiver");

		networkChangeReceiver.addNetworkChangeListener(this);
	}

	/**
	 * True if the network changed since the last pickServerIpType call, and before the first one.
	 */
	@Override
	public synchronized boolean isNetworkChangedSinceLastRequest()
	{
		return m_networkChanged;
	}

	/**
	 * Returns the type to try. Calling it again without a report or network change gives the same
	 * type.
	 */
	@Override
	public synchronized IpType pickServerIpType()
	{
		if (m_ipType == IpType.Unknown)
			m_ipType = (m_connectivityType == ConnectivityType.MOBILE) ? IpType.External : IpType.Internal;

		m_networkChanged = false;

		return m_ipType;
	}

	/**
	 * Keeps the picked type if it worked, otherwise switches to the other one. With nothing picked
	 * since the last network change the report is about the previous network and is ignored.
	 */
	@Override
	public synchronized void setLastIpTypeWorks(boolean works)
	{
		if (works || m_ipType == IpType.Unknown)
			return;

		m_ipType = (m_ipType == IpType.Internal) ? IpType.External : IpType.Internal;
	}

	@Override
	public synchronized void NetworkChanged(ConnectivityType connectivityType)
	{
		m_connectivityType = connectivityType;
		m_ipType = IpType.Unknown;
		m_networkChanged = true;
	}
}
