/*
 * Builds a settings screen from the preferences XML and lets a SettingsController read and write
 * each option through paired public getters and setters keyed by preference name. onCreate
 * inflates the hierarchy and creates the controller, onResume calls loadState and onStop calls
 * saveState. The value setters put a value into a list preference, show its label as the summary
 * and install a change listener that updates the summary and reports the new choice to the
 * controller. Getters return the stored value, or a fixed fallback with an error log when the key
 * is missing. The enable helpers grey rows out or back in.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.OnListPreferenceChangeListener;
import com.renratia.mobile.symphony.ui.controllers.impl.SettingsController;
import com.renratia.mobile.symphony.ui.impl.ListPreferenceMultiSelect;

import java.util.ArrayList;

/**
 * Every accessor looks its preference up by key on each call instead of caching it, so all of them
 * depend on the hierarchy inflated in onCreate. A key that is absent from that XML yields null and
 * sends the call down its logged fallback branch.
 */
public class SettingsActivity extends PreferenceActivity 
{
    /**
     * Set once in onCreate and used by loadState and saveState, by updateSummary for its Context,
     * and by every change listener. It is null until onCreate runs, and updateSummary dereferences
     * it straight away.
     */
    private SettingsController m_controller = null;

    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // This must come before any accessor runs: findPreference returns null for keys not yet
        // added, so an earlier lookup would always take the "Can't find" branch.
        addPreferencesFromResource(R.xml.preferences);
        
        // Passing this gives the controller a reference to this activity; the lifecycle callbacks
        // below then call loadState and saveState on it.
        m_controller = new SettingsController(this);
        
        // getExtras returns null when the launching Intent carried no extras, so the null check
        // guards the lookup below.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Bundle.getBoolean yields false for a missing key, so only an explicit About=true
            // opens AboutSettingsActivity on top of this screen, with request code 1.
            boolean bViewAbout = extras.getBoolean("About");

            if (bViewAbout)
            {
                Intent aboutIntent = new Intent(this, AboutSettingsActivity.class);
                startActivityForResult(aboutIntent, 1);
            }
        }
    }

    @Override 
    protected void onResume() 
    { 
        super.onResume();
        
        // This runs on every resume, not only after onCreate, including the return from the about
        // or usage screen that this activity started.
        m_controller.loadState();
    }
    
    @Override 
    protected void onStop() { 
        
        // The controller saves before super.onStop, and it does so on every stop, so leaving for
        // another app saves as well as closing the screen does.
        m_controller.saveState();
        
        super.onStop();
    }
    
    /**
     * Turns the "serverInfoPref" row into a link: it sets the summary from resources and adds a
     * click handler that opens AboutSettingsActivity. A Preference holds one click listener, so
     * calling this again replaces the earlier handler rather than adding a second.
     */
    public void setServerAbout() 
    {
        final Preference prefServerAbout = findPreference("serverInfoPref");

        if (null != prefServerAbout) 
        {
            prefServerAbout.setSummary(R.string.settingsServerInfoSummary);
            prefServerAbout.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                @Override 
                public boolean onPreferenceClick(Preference preference) 
                {
                    Intent serverInfoActivityIntent = new Intent(SettingsActivity.this, AboutSettingsActivity.class);
                    SettingsActivity.this.startActivityForResult(serverInfoActivityIntent, 1);
                    
                    // Returning true marks the click as handled, so the framework does not also
                    // fire any Intent that the XML attached to the preference.
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setServerAbout() - Can't find serverInfoPref");
        }
    }
    
    /**
     * Wires the "usagePref" row the same way as setServerAbout, but it opens
     * UsageSettingsActivity. It uses the same request code 1, so a result cannot tell the two
     * launched screens apart by code.
     */
    public void setUsage()
    {
        final Preference prefUsage = findPreference("usagePref");
        
        if (null != prefUsage)
        {
            prefUsage.setSummary(R.string.settingsUsageSummary);
            prefUsage.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                @Override 
                public boolean onPreferenceClick(Preference preference) 
                {
                    Intent usageActivityIntent = new Intent(SettingsActivity.this, UsageSettingsActivity.class);
                    SettingsActivity.this.startActivityForResult(usageActivityIntent, 1);
                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setUsage() - Can't find usagePref");
        }
    }
    
    /**
     * Selects timeout in the "timeout" list and relays later user choices to the controller.
     * ListPreference values are strings, so the int is stored as its decimal form, e.g. 15 becomes
     * "15", and the summary shows the entry label paired with "15". If that string is not among
     * the entry values, getEntry returns null and the summary is blank.
     */
    public void setServerTimeout(int timeout) 
    {
        final ListPreference timeoutPref = (ListPreference)findPreference("timeout");
        
        if (null != timeoutPref) 
        {
            timeoutPref.setDefaultValue(Integer.toString(timeout));
            // setDefaultValue only records a default for the preference, while setValue is what
            // selects the entry and persists it.
            timeoutPref.setValue(Integer.toString(timeout));
            
            timeoutPref.setSummary(timeoutPref.getEntry());
            // onPreferenceChange fires before the new value is stored, so getEntry would still
            // return the old label. The listener therefore maps newValue to its label by position
            // in the parallel entryValues and entries arrays.
            timeoutPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference timeoutPref = (ListPreference)preference;
                    CharSequence[] entryValues = timeoutPref.getEntryValues();
                    
                    // A linear search in which the first equal value wins. If newValue matches
                    // nothing, the summary keeps its old text but the controller is still told.
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) 
                        {
                            timeoutPref.setSummary(timeoutPref.getEntries()[index]);
                            break;
                        }
                    }                
                    // newValue must be a decimal integer string, e.g. "30" gives 30; otherwise
                    // parseInt throws NumberFormatException inside the listener.
                    m_controller.onServerTimeoutSettingChanged(Integer.parseInt(newValue.toString()));                    
                    // Returning true lets the preference store newValue; returning false would
                    // reject the change and keep the old value.
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setServerTimeout() - Can't find timeout");
        }
    }
    
    /**
     * Reads the stored string back as an int. The fixed 15 is returned only when the key is
     * missing, and a null or non-numeric stored value makes parseInt throw NumberFormatException.
     */
    public int getServerTimeout() 
    {
        final ListPreference timeoutPref = (ListPreference)findPreference("timeout");
        
        if (null != timeoutPref)
        {
            return Integer.parseInt(timeoutPref.getValue());
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getServerTimeout() - Can't find timeout");
            return 15;
        }
    }
    
    /**
     * A string-valued form of the setServerTimeout pattern: load is stored as given, so it must
     * equal one of the "imageLoad" entry values for a label to appear. Changes reach
     * onImageLoadSettingChanged as newValue.toString(), without parsing.
     */
    public void setImageLoad(String load)
    {
        final ListPreference imageLoadPref = (ListPreference)findPreference("imageLoad");

        if (null != imageLoadPref) 
        {
            imageLoadPref.setDefaultValue(load);
            imageLoadPref.setValue(load);
            
            imageLoadPref.setSummary(imageLoadPref.getEntry());
            imageLoadPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference imageLoadPref = (ListPreference)preference;
                    CharSequence[] entryValues = imageLoadPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) {
                            imageLoadPref.setSummary(imageLoadPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onImageLoadSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setImageLoad() - Can't find imageLoad");
        }
    }
    
    /**
     * Returns the raw stored string, which may be null if nothing has been stored yet. "Always" is
     * returned only when the "alarmsImageLoad" key is missing.
     */
    public String getAlarmsImageLoad()
    {
        final ListPreference imageLoadPref = (ListPreference)findPreference("alarmsImageLoad");

        if (null != imageLoadPref) 
        {
            return imageLoadPref.getValue();
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsImageLoad() - Can't find alarmsImageLoad");
            return "Always";
        }
    }
    
    /**
     * Same string pattern for "alarmsImageLoad", reporting to onAlarmsImageLoadSettingChanged. Its
     * getter falls back to "Always", whereas getImageLoad falls back to "WiFiOnly", so the two
     * image-load options differ when their keys are missing.
     */
    public void setAlarmsImageLoad(String load)
    {
        final ListPreference imageLoadPref = (ListPreference)findPreference("alarmsImageLoad");

        if (null != imageLoadPref) 
        {
            imageLoadPref.setDefaultValue(load);
            imageLoadPref.setValue(load);
            
            imageLoadPref.setSummary(imageLoadPref.getEntry());
            imageLoadPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference imageLoadPref = (ListPreference)preference;
                    CharSequence[] entryValues = imageLoadPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) {
                            imageLoadPref.setSummary(imageLoadPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onAlarmsImageLoadSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setAlarmsImageLoad() - Can't find alarmsImageLoad");
        }
    }
    
    /**
     * Raw stored string of "alarmsRefresh", with "WiFiOnly" only when the key is absent from the
     * inflated hierarchy.
     */
    public String getAlarmsRefresh()
    {
        final ListPreference alarmsRefreshPref = (ListPreference)findPreference("alarmsRefresh");

        if (null != alarmsRefreshPref)
            return alarmsRefreshPref.getValue();
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsRefresh() - Can't find alarmsRefresh");
            return "WiFiOnly";
        }
    }
    
    /**
     * String pattern for "alarmsRefresh", reporting to onAlarmsRefreshSettingChanged. It does not
     * enable or disable the refresh-time row itself; enableAlarmsRefreshTime does that when
     * called.
     */
    public void setAlarmsRefresh(String refresh)
    {
        final ListPreference alarmsRefreshPref = (ListPreference)findPreference("alarmsRefresh");

        if (null != alarmsRefreshPref) 
        {
            alarmsRefreshPref.setDefaultValue(refresh);
            alarmsRefreshPref.setValue(refresh);
            
            alarmsRefreshPref.setSummary(alarmsRefreshPref.getEntry());
            alarmsRefreshPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference alarmsRefreshPref = (ListPreference)preference;
                    CharSequence[] entryValues = alarmsRefreshPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) {
                            alarmsRefreshPref.setSummary(alarmsRefreshPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onAlarmsRefreshSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setAlarmsRefresh() - Can't find alarmsRefresh");
        }
    }
        
    /**
     * Integer pattern for "alarmsRefreshTime": refreshTime is shown as its decimal string, e.g. 60
     * becomes "60", and user choices are parsed back to int for onAlarmsRefreshTimeSettingChanged.
     */
    public void setAlarmsRefreshTime(int refreshTime)
    {
        final ListPreference alarmsRefreshTimePref = (ListPreference)findPreference("alarmsRefreshTime");
        
        if (null != alarmsRefreshTimePref)
        {
            alarmsRefreshTimePref.setDefaultValue(Integer.toString(refreshTime));
            alarmsRefreshTimePref.setValue(Integer.toString(refreshTime));
            
            alarmsRefreshTimePref.setSummary(alarmsRefreshTimePref.getEntry());
            alarmsRefreshTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference timePref = (ListPreference)preference;
                    CharSequence[] entryValues = timePref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            timePref.setSummary(timePref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onAlarmsRefreshTimeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setAlarmsRefreshTime() - Can't find alarmsRefreshTime");
        }
    }
    
    /**
     * Parses the stored "alarmsRefreshTime" string, with 60 when the key is missing. As in
     * getServerTimeout, a null or non-numeric value throws instead.
     */
    public int getAlarmsRefreshTime() 
    {
        final ListPreference timePref = (ListPreference)findPreference("alarmsRefreshTime");
        
        if (null != timePref)
        {
            return Integer.parseInt(timePref.getValue());
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsRefreshTime() - Can't find alarmsRefreshTime");
            return 60;
        }
    }
    
    /**
     * The stored "imageLoad" string, or "WiFiOnly" when the key is missing; this is the
     * counterpart read by the controller after setImageLoad.
     */
    public String getImageLoad()
    {
        final ListPreference imageLoadPref = (ListPreference)findPreference("imageLoad");
        
        if (null != imageLoadPref)
        {
            return imageLoadPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getImageLoad() - Can't find imageLoad");
            return "WiFiOnly";
        }
    }
    
    /**
     * String pattern for "imageRefresh"; user changes are reported to onImageRefreshSettingChanged
     * after the summary is updated from the matching entry label.
     */
    public void setImageRefresh(String refresh)
    {
        final ListPreference imageRefreshPref = (ListPreference)findPreference("imageRefresh");
        
        if (null != imageRefreshPref)
        {
            imageRefreshPref.setDefaultValue(refresh);
            imageRefreshPref.setValue(refresh);
            
            imageRefreshPref.setSummary(imageRefreshPref.getEntry());
            imageRefreshPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference preferenceImageRefresh = (ListPreference)preference;
                    CharSequence[] entryValues = preferenceImageRefresh.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            preferenceImageRefresh.setSummary(preferenceImageRefresh.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onImageRefreshSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setImageRefresh() - Can't find imageRefresh");
        }
    }
    
    /**
     * The stored "imageRefresh" string, with "WiFiOnly" returned only when the key cannot be
     * found.
     */
    public String getImageRefresh()
    {
        final ListPreference imageRefreshPref = (ListPreference)findPreference("imageRefresh");
        
        if (null != imageRefreshPref)
        {
            return imageRefreshPref.getValue();
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getImageRefresh() - Can't find imageRefresh");
            return "WiFiOnly";
        }
    }
    
    /**
     * Unlike the getters and setters, the enable helpers skip a missing key silently, with no log
     * entry. A disabled row is shown greyed out and cannot be edited, but its stored value is
     * kept.
     */
    public void enableImageRefresh(boolean isEnabled) 
    {
        final ListPreference imageRefreshPref = (ListPreference)findPreference("imageRefresh");
        
        if (null != imageRefreshPref)
            imageRefreshPref.setEnabled(isEnabled);
    }
    
    /**
     * Toggles the "imageRefreshTime" row, so a caller can lock the interval while keeping the last
     * chosen value for when the row is enabled again.
     */
    public void enableImageRefreshTime(boolean isEnabled) 
    {
        final ListPreference imageRefreshTimePref = (ListPreference)findPreference("imageRefreshTime");
        
        if (null != imageRefreshTimePref)
            imageRefreshTimePref.setEnabled(isEnabled);
    }
    
    /**
     * Toggles the "camerasRefreshTime" row; the value set by setCamerasRefreshTime stays stored
     * while the row is disabled.
     */
    public void enableCamerasRefreshTime(boolean isEnabled)
    {
        final ListPreference camerasRefreshTimePref = (ListPreference)findPreference("camerasRefreshTime");
        
        if (null != camerasRefreshTimePref)
            camerasRefreshTimePref.setEnabled(isEnabled);
    }
    
    /**
     * Toggles the "alarmsRefreshTime" row in the same way; enabling it again does not reselect or
     * re-summarise the value.
     */
    public void enableAlarmsRefreshTime(boolean isEnabled)
    {
        final ListPreference alarmsRefreshTimePref = (ListPreference)findPreference("alarmsRefreshTime");
        
        if (null != alarmsRefreshTimePref)
            alarmsRefreshTimePref.setEnabled(isEnabled);
    }
    
    /**
     * The cast to ListPreference also covers the multi-select used for this key, because
     * ListPreferenceMultiSelect is passed elsewhere where a ListPreference is expected.
     */
    public void enableAlarmsNotifyMethod(boolean isEnabled)
    {
        final ListPreference alarmsNotifyMethodPref = (ListPreference)findPreference("alarmsNotifyMethod");
        
        if (null != alarmsNotifyMethodPref)
            alarmsNotifyMethodPref.setEnabled(isEnabled);
    }
    
    /**
     * Integer pattern for "imageRefreshTime": the int becomes the selected entry value string, and
     * a user choice is parsed back and sent to onImageRefreshTimeSettingChanged.
     */
    public void setImageRefreshTime(int refreshTime)
    {
        final ListPreference imageRefreshTimePref = (ListPreference)findPreference("imageRefreshTime"); 
        
        if (null != imageRefreshTimePref)
        {
            imageRefreshTimePref.setDefaultValue(Integer.toString(refreshTime));
            imageRefreshTimePref.setValue(Integer.toString(refreshTime));
            
            imageRefreshTimePref.setSummary(imageRefreshTimePref.getEntry());
            imageRefreshTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference imageRefreshTime = (ListPreference)preference;
                    CharSequence[] entryValues = imageRefreshTime.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            imageRefreshTime.setSummary(imageRefreshTime.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onImageRefreshTimeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setImageRefreshTime() - Can't find imageRefreshTime");
        }
    }
    
    /**
     * Parses "imageRefreshTime", returning 30 only when the key is missing; the stored string must
     * be a decimal integer.
     */
    public int getImageRefreshTime() 
    {
        final ListPreference imageRefreshTimePref = (ListPreference)findPreference("imageRefreshTime");
        
        if (null != imageRefreshTimePref)
        {
            return Integer.parseInt(imageRefreshTimePref.getValue());    
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getImageRefreshTime() - Can't find imageRefreshTime");
            return 30;
        }
    }
    
    /**
     * Integer pattern for "numColumnsPortrait", e.g. numColumns 3 selects the entry whose value is
     * "3". Changes go to onNumColumnsPortraitSettingChanged as an int.
     */
    public void setNumColumnsPortrait(int numColumns)
    {
        final ListPreference portraitColumnsPref = (ListPreference)findPreference("numColumnsPortrait");
        
        if (null != portraitColumnsPref) 
        {
            portraitColumnsPref.setDefaultValue(Integer.toString(numColumns));
            portraitColumnsPref.setValue(Integer.toString(numColumns));
            
            portraitColumnsPref.setSummary(portraitColumnsPref.getEntry());
            portraitColumnsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference portraitColumnsPref = (ListPreference)preference;
                    CharSequence[] entryValues = portraitColumnsPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) 
                        {
                            portraitColumnsPref.setSummary(portraitColumnsPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onNumColumnsPortraitSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setNumColumnsPortrait() - Can't find numColumnsPortrait");
        }
    }
    
    /**
     * Parses the portrait column count, returning 2 when the key is missing.
     */
    public int getNumColumnsPortrait() 
    {
        final ListPreference portraitColumnsPref = (ListPreference)findPreference("numColumnsPortrait");
        
        if (null != portraitColumnsPref)
        {
            return Integer.parseInt(portraitColumnsPref.getValue());
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getNumColumnsPortrait() - Can't find numColumnsPortrait");
            return 2;
        }
    }

    /**
     * Landscape twin of setNumColumnsPortrait, for the "numColumnsLandscape" key and
     * onNumColumnsLandscapeSettingChanged; the two counts are stored and reported independently.
     */
    public void setNumColumnsLandscape(int numColumns)
    {
        final ListPreference landscapeColumnsPref = (ListPreference)findPreference("numColumnsLandscape");
        
        if (null != landscapeColumnsPref) 
        {
            landscapeColumnsPref.setDefaultValue(Integer.toString(numColumns));
            landscapeColumnsPref.setValue(Integer.toString(numColumns));
            
            landscapeColumnsPref.setSummary(landscapeColumnsPref.getEntry());
            landscapeColumnsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference landscapeColumnsPref = (ListPreference)preference;
                    CharSequence[] entryValues = landscapeColumnsPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) 
                        {
                            landscapeColumnsPref.setSummary(landscapeColumnsPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onNumColumnsLandscapeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setNumColumnsLandscape() - Can't find numColumnsLandscape");
        }
    }
    
    /**
     * Parses the landscape column count, with the same fallback of 2 as the portrait getter.
     */
    public int getNumColumnsLandscape() 
    {  
        final ListPreference landscapeColumnsPref = (ListPreference)findPreference("numColumnsLandscape");
        
        if (null != landscapeColumnsPref)
        {
            return Integer.parseInt(landscapeColumnsPref.getValue());
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::getNumColumnsLandscape() - Can't find numColumnsLandscape");
            return 2;
        }
    }
    
    /**
     * The stored "alarmsNotify" string, or "WiFiOnly" when the key is missing.
     */
    public String getAlarmsNotify()
    {
        final ListPreference alarmsNotifyPref = (ListPreference)findPreference("alarmsNotify");
        
        if (null != alarmsNotifyPref) 
        {
            return alarmsNotifyPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsNotify() - Can't find alarmsNotify");
            return "WiFiOnly";
        }
    }
    
    /**
     * String pattern for "alarmsNotify": notify must match an entry value for a label to be shown,
     * and changes are sent to onAlarmsNotifySettingChanged.
     */
    public void setAlarmsNotify(String notify)
    {
        final ListPreference alarmsNotifyPref = (ListPreference)findPreference("alarmsNotify");
        
        if (alarmsNotifyPref != null) 
        {
            alarmsNotifyPref.setDefaultValue(notify);
            alarmsNotifyPref.setValue(notify);
            
            alarmsNotifyPref.setSummary(alarmsNotifyPref.getEntry());
            alarmsNotifyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {    
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference alarmsNotifyPref = (ListPreference)preference;
                    CharSequence[] entryValues = alarmsNotifyPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) 
                        {
                            alarmsNotifyPref.setSummary(alarmsNotifyPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onAlarmsNotifySettingChanged(newValue.toString());                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsNotify() - Can't find alarmsNotify");
        }   
    }
    
    /**
     * Returns the stored bit mask as an int. Unlike the other int getters, it turns a null, empty
     * or non-numeric value into 0 instead of throwing: "3" gives 3, "" gives 0, and "x" gives 0
     * with the parse error logged.
     */
    public int getAlarmsNotifyMethod()
    {
        final ListPreference alarmsNotifyMethodPref = (ListPreference)findPreference("alarmsNotifyMethod");
        if (null != alarmsNotifyMethodPref)
        {
            String settings = alarmsNotifyMethodPref.getValue();
            int alarmsNotifyMethod = 0;
            
            if (settings != null && settings.length() != 0)
            {
                try
                {
                    alarmsNotifyMethod = Integer.parseInt(settings);
                }
                catch(NumberFormatException e)
                {
                    alarmsNotifyMethod = 0;
                    Log.e("Symphony", "SettingsActivity::getAlarmsNotifyMethod()" +
                            " - Can't parse value:" + settings, e);
                }
            }
            return alarmsNotifyMethod;
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsNotifyMethod() - Can't find alarmsNotifyMethod");
            return 0;
        }
    }
    
    
    /**
     * methods is a bit mask in which the values 1 and 2 each map to an option whose entry value is
     * the same number as a string. The whole mask is stored as the preference value and the
     * checked set is rebuilt from its bits: 3 stores "3" and checks ["1","2"], and 2 checks ["2"].
     * Higher bits are stored but check nothing, e.g. 4 gives an empty list.
     */
    public void setAlarmsNotifyMethod(int methods)
    {
        // The key must be declared with the ListPreferenceMultiSelect type in the XML; any other
        // preference type makes this cast throw ClassCastException.
        final ListPreferenceMultiSelect alarmsNotifyMethodPref = (ListPreferenceMultiSelect)findPreference("alarmsNotifyMethod");
        
        if (null != alarmsNotifyMethodPref) 
        {
            String methodsStr = Integer.toString(methods);
            alarmsNotifyMethodPref.setDefaultValue(methodsStr);
            alarmsNotifyMethodPref.setValue(methodsStr);
            
            // get list of settings from the bit flags
            ArrayList<String> settings = new ArrayList<String>();
            // Each test isolates one bit. Adding "1" before "2" fixes the order in which their
            // labels appear in the summary.
            if ((methods & 1) == 1)
            {
                settings.add(Integer.toString(1));
            }
            if ((methods & 2) == 2)
            {    
                settings.add(Integer.toString(2));
            }
            
            // The multi-select receives the checked values before the summary is built from the
            // same list, so the list shown and the summary agree.
            alarmsNotifyMethodPref.update(settings);
            // The returned sum is not needed here, because the mask is already known from the
            // argument.
            updateSummary(alarmsNotifyMethodPref, settings);
            alarmsNotifyMethodPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    // This preference reports a change as the list of selected entry values rather
                    // than a single string, hence the unchecked cast. Any other type would throw
                    // ClassCastException at this line.
                    @SuppressWarnings("unchecked")
                    ArrayList<String> settings = (ArrayList<String>)newValue;
                    
                    ListPreference alarmsNotifyMethodPref = (ListPreference)preference;
                    
                    // The controller receives the mask rebuilt by summing the selected values:
                    // ["1","2"] gives 3, ["2"] gives 2 and an empty list gives 0.
                    int methods = updateSummary(alarmsNotifyMethodPref, settings);
                    
                    m_controller.onAlarmsNotifyMethodSettingChanged(methods);                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getAlarmsNotifyMethod() - Can't find alarmsNotifyMethod");
        }   
    }
    
    /**
     * Builds the summary and the mask in one pass over the selected values. The text starts with
     * the settingAlarmsNotifyMethodNone string, resolved through the controller's Context, and
     * each value that matches an entry value appends ", " and its label. The sum equals a bitwise
     * OR only while each value is a distinct power of two and appears once; a duplicate "1" would
     * add 2.
     */
    private int updateSummary(ListPreference pref, ArrayList<String> settings)
    {
        CharSequence[] entryValues = pref.getEntryValues();
        String summary = m_controller.getContext().getResources().getString(
                R.string.settingAlarmsNotifyMethodNone);
        int notifySettingValues = 0;
        for (String setting : settings) 
        {
            // A non-numeric selected value makes parseInt throw here, before the summary is set.
            notifySettingValues += Integer.parseInt(setting);
            // There is no break, so every equal entry value adds its label. A selected value that
            // matches no entry still counts in the sum but adds no text.
            for (int i=0; i < entryValues.length; i++)
            {
                if (entryValues[i].equals(setting))
                {
                    summary += ", ";
                    summary += pref.getEntries()[i];
                }
            }
        }
        pref.setSummary(summary);
        return notifySettingValues;
    }
    

    /**
     * The stored "liveVideoFormat" string, or "JPEG" when the key is missing.
     */
    public String getLiveVideoFormat()
    {
        final ListPreference liveVideoFormatPref = (ListPreference)findPreference("liveVideoFormat");
        
        if (null != liveVideoFormatPref)
        {
            return liveVideoFormatPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getLiveVideoFormat() - Can't find liveVideoFormat");
            return "JPEG";
        }
    }
    
    /**
     * Uses the shared OnListPreferenceChangeListener type, built with the controller, instead of
     * an anonymous listener. Only notifyController is overridden here, and it forwards newValue as
     * a string, so summary refresh and acceptance of the change are left to that type.
     */
    public void setLiveVideoFormat(String format)
    {
        final ListPreference liveVideoFormatPref = (ListPreference)findPreference("liveVideoFormat");
        
        if (null != liveVideoFormatPref) 
        {
            liveVideoFormatPref.setDefaultValue(format);
            liveVideoFormatPref.setValue(format);
            
            liveVideoFormatPref.setSummary(liveVideoFormatPref.getEntry());
            liveVideoFormatPref.setOnPreferenceChangeListener(
                    new OnListPreferenceChangeListener(m_controller)
                    {
                        @Override
                        protected void notifyController(Object newValue)
                        {
                            m_controller.onLiveVideoSettingChanged(newValue.toString());
                        }
                    });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setLiveVideoFormat() - Can't find liveVideoFormat");
        }
    }
    
    /**
     * The stored "videoQuality" string, or "640x480" when the key is missing.
     */
    public String getVideoQuality()
    {
        final ListPreference videoQualityPref = (ListPreference)findPreference("videoQuality");
                
        if (null != videoQualityPref)
        {
            return videoQualityPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getVideoQuality() - Can't find videoQuality");
            return "640x480";
        }
    }
    
    /**
     * Same behaviour as the other string setters but written with an early return. Change handling
     * is shared through OnListPreferenceChangeListener, and only the onVideoQualitySettingChanged
     * forwarding is added here.
     */
    public void setVideoQuality(String quality)
    {
        final ListPreference videoQualityPref = (ListPreference)findPreference("videoQuality");
        
        if (null == videoQualityPref)
        {
            Log.e("Symphony", "SettingsActivity::setVideoQuality() - Can't find videoQuality");
            return;
        }
        
        videoQualityPref.setDefaultValue(quality);
        videoQualityPref.setValue(quality);
        
        videoQualityPref.setSummary(videoQualityPref.getEntry());
        
        videoQualityPref.setOnPreferenceChangeListener(
                new OnListPreferenceChangeListener(m_controller)
                {
                    @Override
                    protected void notifyController(Object newValue)
                    {
                        m_controller.onVideoQualitySettingChanged(newValue.toString());
                    }
                });
    }
    
    /**
     * The stored "liveVideoAudio" string, or "Enabled" when the key is missing.
     */
    public String getLiveVideoAudio()
    {
        final ListPreference liveVideoAudioPref = (ListPreference)findPreference("liveVideoAudio");
        
        if (null != liveVideoAudioPref)
        {
            return liveVideoAudioPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getLiveVideoAUdio() - Can't find liveVideoAudio");
            return "Enabled";
        }
    }
    
    /**
     * Anonymous-listener string pattern for "liveVideoAudio", reporting to
     * onLiveVideoAudioSettingChanged after the summary is updated.
     */
    public void setLiveVideoAudio(String audio)
    {
        final ListPreference liveVideoAudioPref = (ListPreference)findPreference("liveVideoAudio");
        
        if (null != liveVideoAudioPref) 
        {
            liveVideoAudioPref.setDefaultValue(audio);
            liveVideoAudioPref.setValue(audio);
            
            liveVideoAudioPref.setSummary(liveVideoAudioPref.getEntry());
            liveVideoAudioPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference liveVideoAudioPref = (ListPreference)preference;
                    CharSequence[] entryValues = liveVideoAudioPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) {
                            liveVideoAudioPref.setSummary(liveVideoAudioPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onLiveVideoAudioSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setLiveVideoAudio() - Can't find liveVideoAudio");
        }
    }
    
    /**
     * Toggles the "liveVideoFormat" row; disabling it does not remove the listener installed by
     * setLiveVideoFormat, but the user cannot trigger it while the row is disabled.
     */
    public void enableLiveVideoFormat(boolean isEnabled)
    {
        final ListPreference liveVideoFormatPref = (ListPreference)findPreference("liveVideoFormat");
        
        if (null != liveVideoFormatPref)
            liveVideoFormatPref.setEnabled(isEnabled);
    }
    
    /**
     * Toggles the "liveVideoAudio" row, with no log when the key is missing.
     */
    public void enableLiveVideoAudio(boolean isEnabled)
    {
        final ListPreference liveVideoAudioPref = (ListPreference)findPreference("liveVideoAudio");
        
        if (null != liveVideoAudioPref)
            liveVideoAudioPref.setEnabled(isEnabled);
    }
    
    /**
     * Toggles the "videoQuality" row; the stored quality string is untouched.
     */
    public void enableVideoQuality(boolean isEnabled)
    {
        final ListPreference videoQualityPref = (ListPreference)findPreference("videoQuality");
        
        if (null != videoQualityPref)
            videoQualityPref.setEnabled(isEnabled);
    }
    

    /**
     * The stored "camerasRefresh" string, or "Never" when the key is missing.
     */
    public String getCamerasRefresh()
    {
        final ListPreference camerasRefreshPref = (ListPreference)findPreference("camerasRefresh");
    
        if (null != camerasRefreshPref)
        {
            return camerasRefreshPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getCamerasRefresh() - Can't find camerasRefresh");
            return "Never";
        }
    }
    
    /**
     * String pattern for "camerasRefresh", reporting to onCamerasRefreshSettingChanged. The paired
     * interval row is toggled separately through enableCamerasRefreshTime.
     */
    public void setCamerasRefresh(String refresh)
    {
        final ListPreference camerasRefreshPref = (ListPreference)findPreference("camerasRefresh");
        
        if (null != camerasRefreshPref) 
        {
            camerasRefreshPref.setDefaultValue(refresh);
            camerasRefreshPref.setValue(refresh);
            
            camerasRefreshPref.setSummary(camerasRefreshPref.getEntry());
            camerasRefreshPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference camerasRefreshPref = (ListPreference)preference;
                    CharSequence[] entryValues = camerasRefreshPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue)) 
                        {
                            camerasRefreshPref.setSummary(camerasRefreshPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onCamerasRefreshSettingChanged(newValue.toString());                    
                    return true;
                }
            });
        } 
        else
        {
            Log.e("Symphony", "SettingsActivity::setCamerasRefresh() - Can't find camerasRefresh");
        }
    }
    
    /**
     * Integer pattern for "dioRefreshTime"; choices are parsed and sent to
     * onDioRefreshTimeSettingChanged, so every entry value must be a decimal integer.
     */
    public void setDioRefreshTime(int refreshTime)
    {
        final ListPreference dioRefreshTimePref = (ListPreference)findPreference("dioRefreshTime");
                
        if (null != dioRefreshTimePref)
        {
            dioRefreshTimePref.setDefaultValue(Integer.toString(refreshTime));
            dioRefreshTimePref.setValue(Integer.toString(refreshTime));
            
            dioRefreshTimePref.setSummary(dioRefreshTimePref.getEntry());
            dioRefreshTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference timePref = (ListPreference)preference;
                    CharSequence[] entryValues = timePref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            timePref.setSummary(timePref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onDioRefreshTimeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setDioRefreshTime() - Can't find dioRefreshTime");
        }
    }
    
    /**
     * Parses "dioRefreshTime", returning 60 when the key is missing.
     */
    public int getDioRefreshTime()
    {
        final ListPreference dioRefreshTimePref = (ListPreference)findPreference("dioRefreshTime");
        
        if (null != dioRefreshTimePref)
        {
            return Integer.parseInt(dioRefreshTimePref.getValue());
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getDioRefreshTime() - Can't find dioRefreshTime");
            return 60;
        }
    }
    
    /**
     * Integer pattern for "rulesRefreshTime", reporting parsed choices to
     * onRulesRefreshTimeSettingChanged.
     */
    public void setRulesRefreshTime(int refreshTime)
    {
        final ListPreference rulesRefreshTimePref = (ListPreference)findPreference("rulesRefreshTime");
                
        if (null != rulesRefreshTimePref)
        {
            rulesRefreshTimePref.setDefaultValue(Integer.toString(refreshTime));
            rulesRefreshTimePref.setValue(Integer.toString(refreshTime));
            
            rulesRefreshTimePref.setSummary(rulesRefreshTimePref.getEntry());
            rulesRefreshTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference timePref = (ListPreference)preference;
                    CharSequence[] entryValues = timePref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            timePref.setSummary(timePref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onRulesRefreshTimeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setRulesRefreshTime() - Can't find rulesRefreshTime");
        }
    }
    
    /**
     * Parses "rulesRefreshTime", returning 60 when the key is missing.
     */
    public int getRulesRefreshTime()
    {
        final ListPreference rulesRefreshTimePref = (ListPreference)findPreference("rulesRefreshTime");
        
        if (null != rulesRefreshTimePref)
        {
            return Integer.parseInt(rulesRefreshTimePref.getValue());
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getRulesRefreshTime() - Can't find rulesRefreshTime");
            return 60;
        }
    }
    
    /**
     * Integer pattern for "camerasRefreshTime", reporting parsed choices to
     * onCamerasRefreshTimeSettingChanged.
     */
    public void setCamerasRefreshTime(int refreshTime)
    {
        final ListPreference camerasRefreshTimePref = (ListPreference)findPreference("camerasRefreshTime");
                
        if (null != camerasRefreshTimePref)
        {
            camerasRefreshTimePref.setDefaultValue(Integer.toString(refreshTime));
            camerasRefreshTimePref.setValue(Integer.toString(refreshTime));
            
            camerasRefreshTimePref.setSummary(camerasRefreshTimePref.getEntry());
            camerasRefreshTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference timePref = (ListPreference)preference;
                    CharSequence[] entryValues = timePref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            timePref.setSummary(timePref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onCamerasRefreshTimeSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setCamerasRefreshTime() - Can't find camerasRefreshTime");
        }
    }
   
    /**
     * Parses "camerasRefreshTime", returning 300 when the key is missing, a larger fallback than
     * the 60 used by the other refresh-time getters.
     */
    public int getCamerasRefreshTime()
    {
        final ListPreference camerasRefreshTimePref = (ListPreference)findPreference("camerasRefreshTime");
        
        if (null != camerasRefreshTimePref)
        {
            return Integer.parseInt(camerasRefreshTimePref.getValue());
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getCameraRefreshTime() - Can't find camerasRefreshTime");
            return 300;
        }
    }

    /**
     * The stored "transmitRes" string, or "640x360" when the key is missing.
     */
    public String getVideoTransmitResolution()
    {
        final ListPreference transmitResPref = (ListPreference)findPreference("transmitRes");
                
        if (null != transmitResPref)
        {
            return transmitResPref.getValue();
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getVideoTransmitResolution() - Can't find transmitRes");
            return "640x360";
        }
    }
    
    /**
     * Early-return string setter for "transmitRes". The shared OnListPreferenceChangeListener
     * handles the change, and this override forwards the value to
     * onTransmitResolutionSettingChanged.
     */
    public void setVideoTransmitResolution(String resolution)
    {
        final ListPreference transmitResPref = (ListPreference)findPreference("transmitRes");
        
        if (null == transmitResPref)
        {
            Log.e("Symphony", "SettingsActivity::setVideoTransmitResolution() - Can't find transmitRes");
            return;
        }
        
        transmitResPref.setDefaultValue(resolution);
        transmitResPref.setValue(resolution);
        
        transmitResPref.setSummary(transmitResPref.getEntry());
        transmitResPref.setOnPreferenceChangeListener(
                new OnListPreferenceChangeListener(m_controller)
                {
                    @Override
                    protected void notifyController(Object newValue)
                    {
                        m_controller.onTransmitResolutionSettingChanged(newValue.toString());
                    }
                });
    }
   
    /**
     * Parses "transmitFPS" as an int, returning 60 when the key is missing; a non-numeric stored
     * value throws.
     */
    public int getVideoTransmitFPS()
    {
        final ListPreference transmitFPSPref = (ListPreference)findPreference("transmitFPS");
        
        if (null != transmitFPSPref)
        {
            return Integer.parseInt(transmitFPSPref.getValue());
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::getVideoTransmitFPS() - Can't find transmitFPS");
            return 60;
        }
    }
  
    /**
     * Integer pattern for "transmitFPS": fps selects the entry whose value is its decimal string,
     * and user choices are parsed and sent to onTransmitFPSSettingChanged.
     */
    public void setVideoTransmitFPS(int fps)
    {
        final ListPreference transmitFPSPref = (ListPreference)findPreference("transmitFPS");
        
        if (null != transmitFPSPref)
        {
            transmitFPSPref.setDefaultValue(Integer.toString(fps));
            transmitFPSPref.setValue(Integer.toString(fps));
            
            transmitFPSPref.setSummary(transmitFPSPref.getEntry());
            transmitFPSPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    ListPreference fpsPref = (ListPreference)preference;
                    CharSequence[] entryValues = fpsPref.getEntryValues();
                    
                    for (int index = 0; index < entryValues.length; index++) 
                    {
                        if (entryValues[index].equals(newValue))
                        {
                            fpsPref.setSummary(fpsPref.getEntries()[index]);
                            break;
                        }
                    }                
                    m_controller.onTransmitFPSSettingChanged(Integer.parseInt(newValue.toString()));                    
                    return true;
                }
            });
        }
        else
        {
            Log.e("Symphony", "SettingsActivity::setVideoTransmitFPS() - Can't find transmitFPS");
        }
    }
}
