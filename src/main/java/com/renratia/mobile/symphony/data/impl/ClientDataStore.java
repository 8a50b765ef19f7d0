package com.renratia.mobile.symphony.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite data store for client data
 *
 * Provides low level access to data stored in a local sqlite
 * database for storing server connection details, user settings
 * and others.
 *
 */
class ClientDataStore 
	extends SQLiteOpenHelper{

	// database constants
	private static final String DB_NAME = "Symphony"; 
	private static final int DB_VERSION = 7;

	private static final String DB_SERVER_CONNECTION_TABLE = "ServerConnections";
	public static final String DB_SERVER_CONNECTION_ID = "ServerId";
	public static final String DB_SERVER_CONNECTION_NAME = "ServerName";
	public static final String DB_SERVER_CONNECTION_PORT = "ServerPort";
	public static final String DB_SERVER_CONNECTION_DESCRIPTION = "Description";
	public static final String DB_SERVER_CONNECTION_USER = "UserName"; 
	public static final String DB_SERVER_CONNECTION_PASS = "Password";
	public static final String DB_SERVER_CONNECTION_DEFAULT = "Automatic";

	private static final String DB_SETTINGS_TABLE = "Settings";
	public static final String DB_SETTINGS_NAME = "SettingName";
	public static final String DB_SETTINGS_VALUE = "SettingValue";

	private static final String DB_USAGE_TABLE = "Usage";
	public static final String DB_USAGE_NAME = "UsageName";
	public static final String DB_USAGE_VALUE = "UsageValue";

	/**
	 * Creates a new instance of the class.
	 * 
	 * Creates an instance of the SQLite client data store helper class
	 * for the given context.
	 * 
	 * @param context Android context
	 */
	public ClientDataStore(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Handles initialisation of a new database file.
	 * 
	 * Called when a database cannot be found.  Creates a new
	 * database, including creating tables and default values.
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("Symphony", "ClientData::onCreate() - Creating a new v" + DB_VERSION + " database.");

		db.execSQL("CREATE TABLE " + DB_SERVER_CONNECTION_TABLE + 
				" (" +
				DB_SERVER_CONNECTION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				DB_SERVER_CONNECTION_NAME + " TEXT NOT NULL, " +
				DB_SERVER_CONNECTION_PORT + " INTEGER, " +
				DB_SERVER_CONNECTION_DESCRIPTION + " TEXT, " +
				DB_SERVER_CONNECTION_USER + " TEXT, " +
				DB_SERVER_CONNECTION_PASS + " TEXT, " +
				DB_SERVER_CONNECTION_DEFAULT + " INTEGER" +
				")"
				);

		db.execSQL("CREATE TABLE " + DB_SETTINGS_TABLE + 
				" (" + 
				DB_SETTINGS_NAME + " TEXT NOT NULL PRIMARY KEY, " + 
				DB_SETTINGS_VALUE + " TEXT" + 
				")"
				);

		setupSettingDefaults(db);		
		setupUsageDefaults(db);
		
		Log.d("Symphony", "ClientData::onCreate() - Database created - v" + DB_VERSION);	    	    	
	}

	private void setupSettingDefaults(SQLiteDatabase db) {
		addVersion1Settings(db);
		addVersion2Settings(db);
		addVersion3Settings(db);
		addVersion4Settings(db);
		addVersion6Settings(db);
		addVersion7Settings(db);
	}
	
	private void setupUsageDefaults(SQLiteDatabase db) {
		addVersion1UsageData(db);
		addVersion2UsageData(db);
	}
	
	private void addVersion1Settings(SQLiteDatabase db) {
		addSetting(db, "ServerTimeout", Integer.valueOf(15));
		addSetting(db, "ImageRefresh", "WiFiOnly");
		addSetting(db, "ImageRefreshTime", Integer.valueOf(30));
		addSetting(db, "LoadImagesOnStartup", "WiFiOnly");
		addSetting(db, "NumImageColsPortrait", Integer.valueOf(2));
		addSetting(db, "NumImageColsLandscape", Integer.valueOf(2));
		addSetting(db, "LoadAlarmImages", "Always");
		addSetting(db, "AlarmsRefresh", "WiFiOnly");
		addSetting(db, "AlarmsRefreshTime", Integer.valueOf(60));
		addSetting(db, "AlarmsNotify", "WiFiOnly");
		addSetting(db, "LiveVideoAudio", "Enabled");
	}

	private void addVersion2Settings(SQLiteDatabase db) {
		addSetting(db, "CamerasRefresh", "Never");
		addSetting(db, "CamerasRefreshTime", Integer.valueOf(300));
		addSetting(db, "AlarmsNotifyMethod", Integer.valueOf(0));
	}

	private void addVersion3Settings(SQLiteDatabase db) {
		addSetting(db, "VideoQuality", "640x480");
	}

	private void addVersion4Settings(SQLiteDatabase db) {
		addSetting(db, "DIORefreshTime", Integer.valueOf(60));
	}

	private void addVersion6Settings(SQLiteDatabase db) {
		addSetting(db, "RulesRefreshTime", Integer.valueOf(60));
	}
	
	private void addVersion7Settings(SQLiteDatabase db) {
		addSetting(db, "TransmitResolution", "640x360");
		addSetting(db, "TransmitFPS", Integer.valueOf(5));
	}
	
	private void addSetting(SQLiteDatabase db, String name, String value) {
		ContentValues vals = new ContentValues();
		vals.put(DB_SETTINGS_NAME, name);
		vals.put(DB_SETTINGS_VALUE, value);
		db.insert(DB_SETTINGS_TABLE, null, vals);		
	}
	
	private void addSetting(SQLiteDatabase db, String name, Integer value) {
		ContentValues vals = new ContentValues();
		vals.put(DB_SETTINGS_NAME, name);
		vals.put(DB_SETTINGS_VALUE, value);
		db.insert(DB_SETTINGS_TABLE, null, vals);				
	}
	
	private void addVersion1UsageData(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DB_USAGE_TABLE + 
				" (" + 
				DB_USAGE_NAME + " TEXT NOT NULL PRIMARY KEY, " + 
				DB_USAGE_VALUE + " BIGINT" + 
				")"
				);

        // initialise usage table with values
	    ContentValues vals = new ContentValues();        	
        vals.put(DB_USAGE_NAME, "Alarms");
        vals.put(DB_USAGE_VALUE, 0L);
        db.insert(DB_USAGE_TABLE, null, vals);        
	    vals = new ContentValues();
	    vals.put(DB_USAGE_NAME, "Cameras");
	    vals.put(DB_USAGE_VALUE, 0L);
	    db.insert(DB_USAGE_TABLE, null, vals);
	    vals = new ContentValues();
	    vals.put(DB_USAGE_NAME, "DIO");
	    vals.put(DB_USAGE_VALUE, 0L);
	    db.insert(DB_USAGE_TABLE, null, vals);
	    vals = new ContentValues();
	    vals.put(DB_USAGE_NAME, "VideoJPEG");
	    vals.put(DB_USAGE_VALUE, 0L);
	    db.insert(DB_USAGE_TABLE, null, vals);
	    vals = new ContentValues();
	    vals.put(DB_USAGE_NAME, "VideoH264");
	    vals.put(DB_USAGE_VALUE, 0L);
	    db.insert(DB_USAGE_TABLE, null, vals);		
	}
	
	private void addVersion2UsageData(SQLiteDatabase db) {
	    ContentValues vals = new ContentValues();
	    vals.put(DB_USAGE_NAME, "Rules");
	    vals.put(DB_USAGE_VALUE, 0L);
	    db.insert(DB_USAGE_TABLE, null, vals);
	}
	
	/**
	 * Handles upgrading the database version.
	 * 
	 * Called when the current database needs to be upgraded.  Upgrades
	 * the database as required.
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Symphony", "ClientData::onUpdate() - Performing database upgrade (v" + oldVersion + " -> v" + newVersion + ")"); 
		if (oldVersion < 2) addVersion2Settings(db);		
		if (oldVersion < 3) addVersion3Settings(db);				
		if (oldVersion < 4) addVersion4Settings(db);
		if (oldVersion < 5) addVersion1UsageData(db);	
		if (oldVersion < 6) {
			addVersion6Settings(db);	
			addVersion2UsageData(db);					
		}			
		if (oldVersion < 7) {
			addVersion7Settings(db);
		}					
		Log.d("Symphony", "ClientData::onUpdate() - Database upgrade complete"); 	    	    	
	}

	/**
	 * Generic usage retrieval method.
	 * 
	 * Retrieves the value of a usage table entry using the name
	 * specified.
	 * 
	 * @param name Name of the usage entry
	 * @return A cursor over the matching usage entry, if any
	 */
	public Cursor getUsage(String name) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_USAGE_TABLE + " WHERE " + DB_USAGE_NAME + "=?", new String[] { name });
	}

	/**
	 * Usage update method.
	 * 
	 * Performs an update on the usage table using the values provided.
	 * 
	 * @param vals Values for the data update
	 * @param name Name of the usage
	 */
	public void setUsage(ContentValues vals, String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(DB_USAGE_TABLE, vals, DB_USAGE_NAME + "=?", new String[] { name });
		db.close();		
	}

	/**
	 * Generic settings retrieval method.
	 * 
	 * Retrieves the value of a settings table entry using the name
	 * specified.
	 * 
	 * @param name Name of the settings entry
	 * @return A cursor over the matching settings entry, if any
	 */
	public Cursor getSetting(String name) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SETTINGS_TABLE + " WHERE " + DB_SETTINGS_NAME + "=?", new String[] { name });
	}

	/**
	 * Generic settings table retrieval method.
	 * 
	 * Retrieves the entire settings table.
	 * 
	 * @return Cursor containing all settings table entries.
	 */
	public Cursor getAllSettings() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SETTINGS_TABLE, new String[0]);
	}

	/**
	 * Setting entry insertion method.
	 * 
	 * Inserts a new setting entry into the settings table using the
	 * values provided. 
	 * 
	 * @param vals New settings entry values.
	 */
	public void insertSetting(ContentValues vals) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(DB_SETTINGS_TABLE, null, vals);		
		db.close();		
	}

	/**
	 * Setting update method.
	 * 
	 * Updates a settings table record.
	 * 
	 * @param vals Updated settings entry values.
	 */
	public void updateSetting(ContentValues vals, String key) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(DB_SETTINGS_TABLE, vals, DB_SETTINGS_NAME + "=?", new String[] { key });
		db.close();		
	}

	/**
	 * Generic server connection data retrieval method.
	 * 
	 * Retrieves the entire server connections table.
	 * 
	 * @return Cursor containing all server connections table entries.
	 */
	public Cursor getServerConnections() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SERVER_CONNECTION_TABLE, new String[0]);
	}

	/**
	 * Default server data retrieval method.
	 * 
	 * Retrieves the server connection data entry used for automatic
	 * connection.
	 * 
	 * @return Cursor containing the automatic server data
	 */
	public Cursor getDefaultServerConnection() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SERVER_CONNECTION_TABLE + " WHERE " + DB_SERVER_CONNECTION_DEFAULT + "=1", new String[0]);
	}

	/**
	 * Server connection data insertion method.
	 * 
	 * Inserts a new server connection data entry into the server
	 * connection data table using the values provided. 
	 * 
	 * @param vals New server connection data values.
	 */
	public void insertServerConnection(ContentValues vals) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(DB_SERVER_CONNECTION_TABLE, DB_SERVER_CONNECTION_ID, vals);		
		db.close();		
	}

	/**
	 * Server connection data update method.
	 * 
	 * Updates a existing server connection data entry.
	 * 
	 * @param vals Updated server connection data values.
	 */
	public void updateServerConnection(ContentValues vals, int key) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(DB_SERVER_CONNECTION_TABLE, vals, DB_SERVER_CONNECTION_ID + "=?", new String[] { Integer.toString(key) });
		db.close();		
	}

	/**
	 * Server connection data deletion method.
	 * 
	 * Deletes a existing server connection data entry using
	 * the key provided.
	 * 
	 * @param key Server connection entry key.
	 */
	public void deleteServerConnection(int key) {
		SQLiteDatabase db = this.getWritableDatabase();		
		db.delete(DB_SERVER_CONNECTION_TABLE, DB_SERVER_CONNECTION_ID + "=?", new String[] { Integer.toString(key) });
		db.close();
	}
}
