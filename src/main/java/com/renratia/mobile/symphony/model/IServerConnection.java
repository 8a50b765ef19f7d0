/*
 * Holds one saved server's settings: description, address, port, credentials, a cached host name,
 * and whether it is new or the default.
 */
package com.renratia.mobile.symphony.model;

public interface IServerConnection {

	boolean useDescription();

	void setServerDescription(String serverDescription);

	void setServerAddress(String serverAddress);

	void setServerPort(int serverPort);

	/**
	 * Gets whether this is a new connection or an existing one.
	 */
	boolean isNew();

	void setDefault(boolean isDefault);

	boolean isDefault();

	String getServerDescription();

	String getServerAddress();

	int getServerId();

	int getServerPort();

	String getUserName();

	String getPassword();

	void setUserName(String userName);

	void setPassword(String password);

	/**
	 * The cached host name is stored apart from the configured server address.
	 */
	void setCachedHostName(String cachedHostName);

	String getCachedHostName();

}
