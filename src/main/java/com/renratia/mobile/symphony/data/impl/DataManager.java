package com.renratia.mobile.symphony.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ServerConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manager class for handling all client local storage.
 * 
 * Provides an interface to client local storage.  Supports
 * retrieval of server connection data via the GUI, as well as
 * user settings and storing of usage data.
 * 
 * 
 * Usage is a singleton class that works in combination with 
 * ClientDataStore and ServerConnection classes.
 * 
 */
public class DataManager {
	
	/*
	 * Sole instance of this class for use as a singleton
	 */
	public static DataManager m_manager;
	
	/*
	 * Customized database class.  Handles lower level SQLite routines
	 */
	private ClientDataStore m_db = null;
	
	/**
	 * Gets the singleton instance of this class.
	 * 
	 * This instance will handle all data access to client local storage
	 * and provide a consistent interface.
	 * 
	 * @param context Android context
	 * @return The sole instance of DataManager (singleton)
	 */
	public static DataManager getDataManager(Context context) {
		if (m_manager == null) m_manager = new DataManager(context);
		return m_manager;
	}
	
	/**
	 * Creates a new instance of the class.
	 * 
	 * Only ever called once - do not add multiple calls to this
	 * method anywhere.
	 * 
	 * @param context Android context
	 */
	private DataManager(Context context) { 
		m_db = new ClientDataStore(context);
	}

	/**
	 * Returns all server connections from the database.
	 * 
	 * Returns all server connection entries found in 
	 * the database in an ArrayList sorted by description,
	 * or by address where no description is used.
	 * 
	 * @return List of all server connection entries
	 */
	public ArrayList<IServerConnection> getServerConnections() {

		ArrayList<IServerConnection> result = new ArrayList<IServerConnection>();
		
		//sync to allow multiple data access 
		synchronized(this) {
			// fetch server connection data
			Cursor connections = m_db.getServerConnections();

			// iterate over connection data
			if (connections.moveToFirst())
				do {
					// parse data into list
					IServerConnection conn = createFromCursor(connections);
					if (conn != null) result.add(conn);
				} while (connections.moveToNext());
			connections.close();
		}
		
		// sort collection
		Collections.sort(result, new Comparator<IServerConnection>() {
			@Override
			public int compare(IServerConnection lhs, IServerConnection rhs) {
				String lhsdesc = (lhs.useDescription() ? lhs.getServerDescription() : lhs.getServerAddress() );
				String rhsdesc = (rhs.useDescription() ? rhs.getServerDescription() : rhs.getServerAddress() );
				return lhsdesc.compareToIgnoreCase(rhsdesc);
			};
		});

		// return data
		return result;
	}

	/**
	 * Returns the default server connection.
	 * 
	 * Returns the default server connection used for
	 * application auto-connect.
	 * 
	 * @return The default server connection or null if none exists
	 */
	public IServerConnection getDefaultServerConnection() {
		//sync to allow multiple data access
		synchronized(this) {			
			// fetch default connection data
			Cursor c = m_db.getDefaultServerConnection();
			// generate return data
			IServerConnection conn = c.moveToFirst() ? createFromCursor(c) : null;
			c.close();
			return conn;
		}
	}

	/**
	 * Saves a new or existing server connection.
	 * 
	 * Creates a new server connection entry in the database
	 * or updates an existing database record depending on the
	 * internal ID.
	 * 
	 * @param conn The new or existing connection data
	 */
	public void saveServerConnection(IServerConnection conn) {
		//sync to allow multiple data access		
		synchronized(this) {					
			// create database values
			ContentValues cv = createValuesFromConnection(conn);

			int key = conn.getServerId();
			if (key < 0)
				// insert
				m_db.insertServerConnection(cv);
			else
				// update
				m_db.updateServerConnection(cv, key);				
		}
	}

	/**
	 * Deletes a server connection entry.
	 * 
	 * Removes a server connection entry from the database.
	 * 
	 * @param conn The connection entry to delete
	 */
	public void deleteServerConnection(IServerConnection conn) {
		//sync to allow multiple data access				
		synchronized(this) {					
			int key = conn.getServerId();
			if (key >= 0) m_db.deleteServerConnection(key);
		}
	}

	/** 
	 * Generates database values for a given connection.
	 * 
	 * Generates a set of database values using the server
	 * connection entry specified.
	 * 
	 * @param conn The connection data to convert
	 * @return The connection data converted to database values
	 */
	private ContentValues createValuesFromConnection(IServerConnection conn) {
		ContentValues res = new ContentValues();
		res.put(ClientDataStore.DB_SERVER_CONNECTION_NAME, conn.getServerAddress());
		res.put(ClientDataStore.DB_SERVER_CONNECTION_PORT, conn.getServerPort());
		res.put(ClientDataStore.DB_SERVER_CONNECTION_DESCRIPTION, conn.getServerDescription());
		res.put(ClientDataStore.DB_SERVER_CONNECTION_USER, conn.getUserName());
		res.put(ClientDataStore.DB_SERVER_CONNECTION_PASS, conn.getPassword());
		res.put(ClientDataStore.DB_SERVER_CONNECTION_DEFAULT, conn.isDefault() ? 1 : 0);	    	
		return res;
	}

	/**
	 * Generates setting values used for database entries.
	 * 
	 * Generates a ContentValues object containing setting
	 * values for database insert or update.
	 * 
	 * @param val The value of the setting
	 * @return Settings values for the database
	 */
	private ContentValues createValuesFromSetting(String val) {
		ContentValues res = new ContentValues();
		res.put(ClientDataStore.DB_SETTINGS_VALUE, val);
		return res;		
	}

	/**
	 * Generates a usage value for the database.
	 * 
	 * Generates a ContentValues object containing usage
	 * values for database insert or update.
	 * 
	 * @param val The value of the usage entry.
	 * @return Usage values for the database.
	 */
	private ContentValues createValuesFromUsage(long val) {
		ContentValues res = new ContentValues();
		res.put(ClientDataStore.DB_USAGE_VALUE, val);
		return res;		
	}
	
	/**
	 * Generates a server connection data entry for database cursor.
	 * 
	 * Generates a ServerConnection object using the
	 * retrieved database entry.
	 * 
	 * @param cursor The database entry.
	 * @return A populated server connection model.
	 */
	private IServerConnection createFromCursor(Cursor cursor) {
		int serverID = cursor.getInt(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_ID));
		String serverName = cursor.getString(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_NAME));
		int serverPort = cursor.getInt(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_PORT));
		String desc = cursor.getString(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_DESCRIPTION));
		String user = cursor.getString(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_USER));
		String pass = cursor.getString(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_PASS));
		boolean autoconnect = cursor.getInt(cursor.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_DEFAULT)) == 1;			
		return new ServerConnection(serverID, serverName, serverPort, desc, user, pass, autoconnect);
	}

	/**
	 * Retrieves a setting value from a database entry.
	 * 
	 * Retrieves the value of a setting entry from
	 * the database result specified.
	 * 
	 * @param cursor The database entry.
	 * @return The value of the setting retrieved.
	 */
	private String getSettingValueFromCursor(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(ClientDataStore.DB_SETTINGS_VALUE));
	}

	/**
	 * Saves an updated setting.
	 * 
	 * Updates the database entry containing a settings
	 * value using the integer value specified.
	 * 
	 * @param setting The name of the setting
	 * @param value The value of the setting
	 */
	public void saveSetting(String setting, int value) {
		saveSetting(setting, Integer.toString(value));
	}
	
	/**
	 * Saves an updated setting.
	 * 
	 * Updates the database entry containing a settings
	 * value using the string value specified.
	 * 
	 * @param setting The name of the setting
	 * @param value The value of the setting
	 */
	public void saveSetting(String setting, String value) {
		//sync to allow multiple data access				
		synchronized(this) {					
			// create values
			ContentValues cv = createValuesFromSetting(value);

			// update
			m_db.updateSetting(cv, setting);
		}
	}

	/**
	 * Retrieves the value of the specified setting.
	 * 
	 * Retrieves the value of a settings entry from
	 * the database using the name specified.
	 * 
	 * @param setting The name of the setting.
	 * @return The value of the setting or null if not found.
	 */
	public String getSetting(String setting) {
		//sync to allow multiple data access						
		synchronized(this) {					
			// fetch setting data
			Cursor c = m_db.getSetting(setting);

			String value = c.moveToFirst() ? getSettingValueFromCursor(c) : null;
			c.close();
			return value;
		}
	}

	/**
	 * Retrieves the value of specified usage entry.
	 * 
	 * Retrieves the value of a usage entry from
	 * the database using the name specified.
	 * 
	 * @param usage The name of the usage entry.
	 * @return The value for the usage entry or 0 if not found.
	 */
	public long getUsageValue(String usage) {
		//sync to allow multiple data access		
		synchronized(this) {			
			// fetch usage data
			Cursor c = m_db.getUsage(usage);

			long value = c.moveToFirst() ? getUsageValueFromCursor(c) : 0;
			c.close();
			return value;
		}
	}

	/**
	 * Fetches the stored value of a usage entry.
	 * 
	 * Fetches the value stored in a usage record found
	 * in the database.
	 * 
	 * @param cursor The database record
	 * @return The value of the usage entry.
	 */
	private long getUsageValueFromCursor(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(ClientDataStore.DB_USAGE_VALUE));
	}

	/**
	 * Saves an updated usage value.
	 * 
	 * Updates the database entry containing a usage
	 * value using the long value specified.
	 * 
	 * @param usage The name of the usage entry
	 * @param value The new value of the usage entry
	 */
	public void saveUsageValue(String usage, long value) {
		//sync to allow multiple data access				
		synchronized(this) {					
			// create values
			ContentValues cv = createValuesFromUsage(value);

			// update
			m_db.setUsage(cv, usage);
		}
	}
}
