/*
 * On a list preference change, shows the entry label that matches the new value as the summary. It
 * then passes the value to the subclass's notifyController hook, which can use the shared
 * controller field, and accepts the change.
 */
package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.preference.ListPreference;
import android.preference.Preference;

import com.renratia.mobile.symphony.ui.controllers.impl.SettingsController;

/**
 * Handles preference changes by updating the preference summary with the list entry name.
 */
public abstract class OnListPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
    protected SettingsController m_controller = null;

    protected OnListPreferenceChangeListener(SettingsController controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // The preference must be a ListPreference, or this cast throws ClassCastException.
        ListPreference listPreference = (ListPreference)preference;
        CharSequence[] entryValues = listPreference.getEntryValues();
        
        for (int i = 0; i < entryValues.length; i++)
        {
            // Entries and entry values are read as parallel arrays matched by index. If no value
            // matches, the summary keeps its old text.
            if (entryValues[i].equals(newValue))
            {
                listPreference.setSummary(listPreference.getEntries()[i]);
                break;
            }
        }
        
        notifyController(newValue);
        
        // Returning true lets the new value be saved.
        return true;
    }

    protected abstract void notifyController(Object newValue);
}
