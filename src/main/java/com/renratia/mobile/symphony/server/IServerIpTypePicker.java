/*
 * Picks an internal or external server IP type, and takes feedback on whether that pick worked.
 */
package com.renratia.mobile.symphony.server;

public interface IServerIpTypePicker
{
	public enum IpType
	{
		Unknown,

		Internal,

		External
	}

	boolean isNetworkChangedSinceLastRequest();

	IpType pickServerIpType();

	void setLastIpTypeWorks(boolean works);
}
