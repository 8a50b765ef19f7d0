/*
 * Wraps one Activity and gives its screens a common base for reaching the application's settings
 * and connection manager, reporting client version and build date, naming the current server, and
 * opening the other screens from menu clicks. The accessors form a chain: the wrapped activity
 * gives the application, which gives the managers, which give the current connection. Each menu
 * handler builds an explicit Intent and starts it from the wrapped activity. switchToConnectScreen
 * resets and re-picks the current connection before it closes this screen and opens the cameras
 * screen. loadState, saveState and doSearch do nothing in this class.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.IPLookupTask;
import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;
import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SymphonyControllerBase<ActivityType extends Activity> extends SymphonyConstants implements ISymphonyControllerBase
{
    /**
     * Set once by the constructor, which rejects null, so every accessor below can dereference it
     * without a check.
     */
    private ActivityType m_activity = null;

    public SymphonyControllerBase(ActivityType activity)
    {
        if (activity == null)
        {
            throw new IllegalArgumentException("activity");
        }
        
        m_activity = activity;
    }
    
    public ActivityType getActivity()
    {
        return m_activity;
    }
    
    public Resources getResources()
    {
        return getActivity().getResources();
    }
    
    public Context getContext()
    {
        return getActivity();
    }
    
    /**
     * Casts the Activity's Application to ISymphonyApplication; a ClassCastException results if
     * the running Application class does not implement it, and the settings and connection
     * accessors below all depend on this cast.
     */
    public ISymphonyApplication getApplication()
    {
        return (ISymphonyApplication)getActivity().getApplication();
    }
    
    public ISettingsManager getSettings()
    {
        return getApplication().getSettingsManager();
    }
    
    public IConnectionManager getConnectionManager()
    {
        return getApplication().getConnectionManager();
    }
    
    /**
     * May return null when no connection is selected; getUserName and requestServerName both check
     * for that case.
     */
    public IServerConnection getCurrentConnection()
    {
        return getConnectionManager().getCurrentConnection();
    }
    
    public String getClientVersion()
    {
        // Fallback returned when the package manager cannot find this package; the error is logged
        // and "1.0" is reported instead.
        String version = "1.0";
        
        try
        {
            version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("Symphony", e.getMessage());
        }
        
        return version;
    }
    
    /**
     * Takes the build date from the modification time of the classes.dex entry inside the
     * installed package file at sourceDir, and returns an empty string if the package lookup or
     * the zip read fails.
     */
    public String getBuildDate()
    {
        String buildDate = "";
        
        try
        {
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), 0);
            
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            
            long time = ze.getTime();
            zf.close();
            // SimpleDateFormat.getInstance() gives the default locale's short date and time
            // format, so the text differs between devices.
            buildDate = SimpleDateFormat.getInstance().format(new Date(time));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("Symphony", e.getMessage());
        }
        catch (IOException e)
        {
            Log.e("Symphony", e.getMessage());
        }
        
        return buildDate;
    }
    
    public String getUserName()
    {
        // An empty string, not null, is returned when there is no current connection.
        IServerConnection connection = getCurrentConnection();
        
        if (connection == null)
        {
            return "";
        }
        
        return connection.getUserName();
    }
    
    /**
     * The result always arrives through the handler. With no connection it gets "" and with a
     * connection that prefers its description it gets that description, both synchronously.
     * Otherwise the handler is passed to an IPLookupTask executed with the server address as its
     * single argument, and that task reports to the same handler.
     */
    public void requestServerName(IIPLookupTaskHandler handler)
    {
        IServerConnection connection = getCurrentConnection();
        
        if (connection == null)
        {
            handler.onSuccess("");
            
            return;
        }
        
        if (connection.useDescription())
        {
            handler.onSuccess(connection.getServerDescription());
            
            return;
        }
        
        IPLookupTask task = new IPLookupTask(handler);
        
        task.execute(new String[] { connection.getServerAddress()});
    }
    
    public void onSettingsClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onSettingsClicked() - Settings menu item clicked.");
        
        /*
         * Simply start the Settings activity.
         */
        Intent intent = new Intent();
        
        intent.setClass(getActivity(), SettingsActivity.class);
        
        // Request code 1 routes a result back to the activity's onActivityResult; the other menu
        // handlers use -1, and Android delivers no result for a negative request code.
        getActivity().startActivityForResult(intent, 1);
    }
    
    public void onAlarmsClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onAlarmsClicked() - Alarms menu item clicked.");
        
        /*
         * Simply start the Alarms activity.
         */
        Intent intent = new Intent();
        
        intent.setClass(getActivity(), AlarmsActivity.class);
        
        getActivity().startActivityForResult(intent, -1);
    }
    
    public void onCamerasClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onCamerasClicked() - Cameras menu item clicked.");
        
        /*
         * Simply start the Cameras activity.
         */
        Intent intent = new Intent();
        
        intent.setClass(getActivity(), CamerasActivity.class);
        
        getActivity().startActivityForResult(intent, -1);
    }
    
    public void onDioClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onDioClicked() - Dio menu item clicked.");
        
        /*
         * Simply start the DIO activity.
         */
        Intent intent = new Intent();
        
        intent.setClass(getActivity(), DioActivity.class);
        
        getActivity().startActivityForResult(intent, -1);
    }
    
    public void onRulesClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onRulesClicked() - Rules menu item clicked.");
        
        /*
         * Simply start the Rules activity.
         */
        Intent intent = new Intent();
        
        intent.setClass(getActivity(), RulesActivity.class);
        
        getActivity().startActivityForResult(intent, -1);
    }

    public void onServersClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onServersClicked() - Servers menu item clicked.");

        /*
         * Simply start the Connections activity.
         */
        Intent intent = new Intent();

        intent.setClass(getActivity(), ConnectionsActivity.class);

        getActivity().startActivityForResult(intent, -1);
    }

    public void onTransmitClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onTransmitClicked() - Transmit menu item clicked.");

        /*
         * Simply start the MobileCameras activity.
         */
        Intent intent = new Intent();

        intent.setClass(getActivity(), MobileCamerasActivity.class);

        getActivity().startActivityForResult(intent, -1);
    }

    /**
     * After the current connection is cleared, the default connection is chosen; failing that, the
     * sole existing connection. With several connections and no default, none stays selected. The
     * cameras screen is then started with request code 1.
     */
    public void switchToConnectScreen()
    {
        IConnectionManager connMgr = getConnectionManager();
        
        // Clearing first means no earlier selection survives when neither rule below applies.
        connMgr.setCurrentConnection(null);

        // back to main, with the default or only connection as current, or with no current connection selected
        if (connMgr.hasDefaultConnection())
        {
            connMgr.setCurrentConnection(connMgr.getDefaultConnection());
        }
        else if (connMgr.hasExistingConnections() && connMgr.getExistingConnections().size() == 1)
        {
            connMgr.setCurrentConnection(connMgr.getExistingConnections().get(0));
        }
        
        // finish() only schedules this activity to close, so it can still start the cameras screen
        // below, which replaces it rather than stacking on top.
        getActivity().finish();
        
        Intent intent;
        
        intent = new Intent();
        
        intent.setClass(getActivity(), CamerasActivity.class);
        
        getActivity().startActivityForResult(intent, 1);
    }
    
    /**
     * Empty here, like saveState and doSearch below.
     */
    public void loadState()
    {
        return;
    }
    
    public void saveState()
    {
        return;
    }
    
    public void doSearch(String searchText)
    {
        return;
    }
}
