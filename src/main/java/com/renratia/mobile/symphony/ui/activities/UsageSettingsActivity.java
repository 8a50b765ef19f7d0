package com.renratia.mobile.symphony.ui.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.format.Formatter;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IUsageManager;

/**
 * An activity that displays the data used by the client, per kind and in total, and resets the
 * counters.
 */
public class UsageSettingsActivity extends PreferenceActivity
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
		// The preferences must be inflated before updateUsageInfo runs, because findPreference
		// returns null until then and each setter would only log an error.
		addPreferencesFromResource(R.xml.preferences_usage);
		setupResetUsage();
		updateUsageInfo();
	}

	/**
	 * A function to update the usage fields from the usage manager.
	 */
	private void updateUsageInfo()
	{
		IUsageManager usageManager = ((ISymphonyApplication)getApplication()).getUsageManager();

		setUsageSummary("alarmsUsagePref", usageManager.getAlarmsUsage());
		setUsageSummary("camerasUsagePref", usageManager.getCamerasUsage());
		setUsageSummary("dioUsagePref", usageManager.getDIOUsage());
		setUsageSummary("rulesUsagePref", usageManager.getRuleUsage());
		setUsageSummary("videoJpegUsagePref", usageManager.getVideoJPEGUsage());
		setUsageSummary("videoH264UsagePref", usageManager.getVideoH264Usage());
		setUsageSummary("totalUsagePref", usageManager.getTotalUsage());
	}

	/**
	 * A function to show a byte count as the summary of a preference.
	 * @param key   The key of the preference.
	 * @param bytes The number of bytes used.
	 */
	@SuppressWarnings("deprecation")
	private void setUsageSummary(String key, long bytes)
	{
		Preference usagePref = findPreference(key);

		if (usagePref != null)
			usagePref.setSummary(Formatter.formatFileSize(this, bytes));
		else
			Log.e("Symphony", "UsageSettingsActivity::setUsageSummary() - Can't find " + key);
	}

	/**
	 * A function to make the reset preference clear all usage counters.
	 */
	@SuppressWarnings("deprecation")
	private void setupResetUsage()
	{
		Preference resetPref = findPreference("resetUsagePref");

		if (resetPref == null)
		{
			Log.e("Symphony", "UsageSettingsActivity::setupResetUsage() - Can't find resetUsagePref");
			return;
		}

		resetPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				((ISymphonyApplication)getApplication()).getUsageManager().resetUsage();
				updateUsageInfo();

				return true;
			}
		});
	}
}
