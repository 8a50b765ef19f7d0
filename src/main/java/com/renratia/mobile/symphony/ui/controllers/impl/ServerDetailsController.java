package com.renratia.mobile.symphony.ui.controllers.impl;

import android.os.Bundle;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.tasks.IPLookupTask;
import com.renratia.mobile.symphony.tasks.handlers.impl.ConnectionIPLookupHandler;
import com.renratia.mobile.symphony.ui.activities.ServerDetailsActivity;
import com.renratia.mobile.symphony.ui.controllers.ILookupController;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

public class ServerDetailsController extends SymphonyControllerBase<ServerDetailsActivity> implements ILookupController {

	private IServerConnection m_connection;
	private boolean m_isLoadingState;

	/**
	 * Creates an instance of the server details controller. If no connection is found for the
	 * given connection ID, a serverAdd scheme is assumed, and a new connection object is created.
	 *  
	 * @param activity
	 */
	public ServerDetailsController(ServerDetailsActivity activity) {
		super(activity);

		m_connection = null;
		m_isLoadingState = false;

		IConnectionManager manager = getConnectionManager();

		Bundle extras = activity.getIntent().getExtras();
		int connectionId = -2;
		if (extras != null)
			connectionId = extras.getInt("SymphonyConnectionId");

		if (connectionId != -2) {
			m_connection = manager.getConnection(connectionId);
		}

		if (m_connection == null) {
			// Assume server add scheme.
			m_connection = new ServerConnection();
			activity.setTitle(R.string.serverAdd);
		}
		else {
			// Server Details scheme.
			activity.setTitle(R.string.serverDetails);
		}

		Log.d("Symphony", "ServerDetailsController::ServerDetailsController() - Initialization complete.");
	}

	/**
	 * Sets the host name of the server. This host name is not immediately validated.
	 * 
	 */
	public void setServerAddress(String value) {
		m_connection.setServerAddress(value);
	}

	/**
	 * Sets the port number of the server. Any port number is accepted and not immediately validated.
	 * 
	 */
	public void setServerPort(int value) {
		m_connection.setServerPort(value);
	}

	/**
	 * Sets the description of the server connection to set. 
	 * 
	 */
	public void setServerDescription(String value) {
		m_connection.setServerDescription(value);
	}

	/**
	 * Sets the username for this server connection.
	 * 
	 */
	public void setUserName(String value) {
		m_connection.setUserName(value);
	}

	/**
	 * Sets the password for this server connection.
	 * 
	 */
	public void setPassword(String value) {
		m_connection.setPassword(value);
	}

	/**
	 * Sets whether this server connection should be the default one. 
	 * 
	 */
	public void setDefault(boolean value) {
		m_connection.setDefault(value);
	} 

	@Override
	public void saveState() {
		if (m_isLoadingState)
			return;

		super.saveState();
	}

	/**
	 * Loads the state of the controller (such as the server info).
	 * 
	 */
	@Override
	public void loadState() {
		super.loadState();

		m_isLoadingState = true;

		ServerDetailsActivity activity = getActivity();

		activity.setServerDescription(m_connection.getServerDescription());
		activity.setServerAddress(m_connection.getServerAddress());
		activity.setServerPort(m_connection.getServerPort());
		activity.setUserName(m_connection.getUserName());
		activity.setPassword(m_connection.getPassword());
		activity.setDefault(m_connection.isDefault());
		activity.setErrorText(getApplication().getLastError());

		m_isLoadingState = false;
	}

	/**
	 * Handles saving the server details.
	 * 
	 */
	private void onSave() {
		Log.d("Symphony", "ServerDetailsController::onSave() - Saving");

		ServerDetailsActivity activity = getActivity();
		// Pull out the current info from the activity.
		if (activity.pushStateToController()) {
			if (m_connection.getServerAddress().length() == 0) {
				// Server name cannot be empty.
				String errorMessage = getResources().getString(R.string.connectErrorEmptyServerName);
				getApplication().setLastError(errorMessage);
				activity.setErrorText(errorMessage);
			}
			else {
				// Look up by the server's IP address or URL.
				IPLookupTask task = new IPLookupTask(new ConnectionIPLookupHandler(this));
				task.execute(m_connection.getServerAddress());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.renratia.mobile.symphony.ui.controllers.ILookupController#handleLookupSuccess(java.lang.String)
	 */
	@Override
	public void handleLookupSuccess(String ipAddress) {
		ServerDetailsActivity activity = getActivity();

		boolean moveDismiss = true;

		getApplication().setLastError("");

		// Check now for empty username. Abort if empty.
		if (m_connection.getUserName().length() == 0) {
			String errorMessage = getResources().getString(R.string.connectErrorEmptyUserName);
			getApplication().setLastError(errorMessage);
			activity.setErrorText(errorMessage);
			moveDismiss = false;
		}
		// Check now for empty password. Abort if empty.
		else if (m_connection.getPassword().length() == 0) {
			String errorMessage = getResources().getString(R.string.connectErrorEmptyPassword);
			getApplication().setLastError(errorMessage);
			activity.setErrorText(errorMessage);
			moveDismiss = false;
		}

		if (moveDismiss) {
			activity.setErrorText("");

			getConnectionManager().save(m_connection);

			// Disconnect with this connection.
			IServerConnection currentConnection = getConnectionManager().getCurrentConnection();

			if (currentConnection != null)
				if (currentConnection.getServerId() == m_connection.getServerId())
					getConnectionManager().disconnect();

			// Dismiss the activity.
			activity.finish();
		}
	}

	/* (non-Javadoc)
	 * @see com.renratia.mobile.symphony.ui.controllers.ILookupController#handleLookupFailed(int)
	 */
	@Override
	public void handleLookupFailed(int resultCode) {
		if (!m_connection.isNew()) {
			// In an edit scheme, we respect their settings, even if the server address cannot currently be resolved.
			handleLookupSuccess(m_connection.getServerAddress());
		}
		else {
			// Cannot look up the server name.
			String message = getResources().getString(R.string.connectErrorBadServerName);
			getApplication().setLastError(message);
			getActivity().setErrorText(message);
		}
	}

	/**
	 * Saves the server details when the back button is pressed.
	 * 
	 */
	public boolean onBackButton() {
		onSave();

		return false;
	} 
}
