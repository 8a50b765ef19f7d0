package com.renratia.mobile.symphony.ui;

import android.content.Context;
import android.content.res.Resources;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;

/**
 * An interface for the base symphony client controller.
 */
public interface ISymphonyControllerBase
{
	/**
	 * Attempts to perform a search with the given text.
	 *
	 * @param text
	 */
	void doSearch(String text);

	/**
	 * @return a Context
	 */
	Context getContext();

	/**
	 * @return a Resources object
	 */
	Resources getResources();

	/**
	 * @return the version number for this runtime build of the client.
	 */
	String getClientVersion();

	/**
	 * Counterpart of loadState; what state is kept is left to the implementing controller.
	 */
	void saveState();

	/**
	 * Restores what saveState stored.
	 */
	void loadState();

	/**
	 * @return the currently connected server, or null if none
	 */
	IServerConnection getCurrentConnection();

	/**
	 *
	 * @return An IConnectionManager for making server works.
	 */
	IConnectionManager getConnectionManager();

	/**
	 * Switches to the Connect Screen.
	 */
	void switchToConnectScreen();
}
