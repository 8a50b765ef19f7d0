package com.renratia.mobile.symphony.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.server.IServerInformation;

/**
 * An activity that displays the About information.
 */
public class AboutSettingsActivity extends PreferenceActivity 
{
	/**
	 * A function called during the creation of the activity object.
	 * @param savedInstanceState A Bundle, which contains the saved state of a previous instantiation of this object.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before updateAboutInfo runs, because findPreference
		// returns null until then and each setter would only log an error.
		addPreferencesFromResource(R.xml.preferences_about);
		updateAboutInfo();
	}
	
	/**
	 * A function to get the version of the client.
	 * @return A String, which should be the current version of the client.
	 */
	private String getClientVersion()
	{
		// Shown if the package lookup fails, so the About screen always has a version to display.
		String clientVersion = "1.0";
		
		try 
		{
            clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } 
		catch (PackageManager.NameNotFoundException e) 
		{
            Log.e("Symphony", e.getMessage());
        }
		
		return clientVersion;
	}
	
	/**
	 * A function to get the version code of the client.
	 * @return An int, which should be the current version code of the client.
	 */
	private int getVersionCode()
	{
		// Shown as the build number if the package lookup fails.
		int versionCode = 0;
		
		try 
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e("Symphony", e.getMessage());
		}
		
		return versionCode;
	}
	
	/**
	 * A function to update the different UI fields from their relevant sources. 
	 */
	private void updateAboutInfo()
	{
		ISymphonyApplication app = (ISymphonyApplication)getApplication();
		// The localized label is joined directly to the version name, e.g. the label followed by
		// "2.3"; the resource string has to carry any spacing.
		String clientVersion = getResources().getString(R.string.settingsVersion) + getClientVersion();
		int buildNumber = getVersionCode();
		IConnectionManager connectionManager = app.getConnectionManager();
		// Null when no server is connected. Each setter below then shows settingNoServerConnection
		// instead of server data.
		IServerInformation serverInfo = connectionManager.getConnectedServerInformation();
		
		setAboutSummary(clientVersion);
		setServerInfo(serverInfo);
		setServerAPIInfo(serverInfo);
		setServerStatusInfo(serverInfo);
		setBuildNumber(buildNumber);
	}
	
	/**
	 * A function to set the build number information. 
	 * @param buildNumber An int, which should be the build number information of the client.
	 */
	@SuppressWarnings("deprecation")
	private void setBuildNumber(int buildNumber)
	{
		android.preference.Preference buildNumberPref = findPreference("buildNumberPref");
		
		if(buildNumberPref != null)
			buildNumberPref.setSummary(Integer.toString(buildNumber));
		else
			Log.e("Symphony", "AboutSettingsActivity::setBuildNumber() - Can't find buildNumberPref");
	}
	
	/**
	 * A function to set the version information. 
	 * @param serverInfoSummary A String, which should be the version information of the client.
	 */
	@SuppressWarnings("deprecation")
	private void setAboutSummary(String serverInfoSummary)
	{
		android.preference.Preference aboutPref = findPreference("versionPref");
		
		if(aboutPref != null)
			aboutPref.setSummary(serverInfoSummary);
		else
			Log.e("Symphony", "AboutSettingsActivity::setAboutSummary() - Can't find versionPref");
	}
	
	/**
	 * A function to set the server information.
	 * @param serverInfo An IServerInformation, which should contain the server information.
	 */
	private void setServerInfo(IServerInformation serverInfo)
	{
		@SuppressWarnings("deprecation")
		android.preference.Preference serverInfoPref = findPreference("serverInfoPref");
		
		// A missing preference is logged and skipped rather than thrown, so the other fields still
		// get filled.
		if(serverInfoPref == null)
		{
			Log.e("Symphony", "AboutSettingsActivity::setServerInfo() - Can't find serverInfoPref");
			return;
		}
		
		if(serverInfo == null)
			serverInfoPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
		else
			serverInfoPref.setSummary(serverInfo.getServerAgent());
	}
	
	/**
	 * A function to set the version of the API information.
	 * @param serverInfo An IServerInformation, which should contain the version of the API.
	 */
	private void setServerAPIInfo(IServerInformation serverInfo)
	{
		@SuppressWarnings("deprecation")
		android.preference.Preference apiInfoPref = findPreference("serverAPIInfoPref");
		
		if(apiInfoPref == null)
		{
			Log.e("Symphony", "AboutSettingsActivity::setServerAPIInfo() - Can't find serverAPIInfoPref");
			return;
		}
		
		if(serverInfo == null)
			apiInfoPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
		else
			apiInfoPref.setSummary(String.format("API %d", serverInfo.getApiVersion()));
	}

	/**
	 * A function to show the server status in the preference activity UI.
	 * @param serverInfo An IServerInformation, which should contain the server status.
	 */
	private void setServerStatusInfo(IServerInformation serverInfo)
	{
		@SuppressWarnings("deprecation")
		android.preference.Preference serverInfoPref = findPreference("serverStatusPref");
		
		if(serverInfoPref == null)
		{
			Log.e("Symphony", "AboutSettingsActivity::setServerStatusInfo() - Can't find serverStatusPref");
			return;
		}
		
		if(serverInfo == null)
			serverInfoPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
		else
			serverInfoPref.setSummary(getResources().getText(serverInfo.getStatusResourceID()));
	}
}
