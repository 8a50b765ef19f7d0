package com.renratia.mobile.symphony.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.AlarmsListTask;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IServiceUpdateController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Instant;

/************************************************
 * Service for managing alarm updating
 * 
 */
public class AlarmService extends Service implements IListController<IAlarm>, IConnectionTaskHandler
{
    /**
     * True from the start of a fetch or connect until its callback reports back; a start command
     * arriving meanwhile does nothing.
     */
    private boolean m_isRunning = false;
    private Timer m_updateTimer = null;
    /**
     * Server time taken just before the alarm fetch starts; saved as the last alarm time once the
     * list arrives, so the next fetch starts from there.
     */
    private Instant m_updateRequestTime = null;

    /**
     * Returns null: the service cannot be bound, only started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Foreground notification id 1 differs from id 0 used for alarm notifications, so neither
        // replaces the other.
        startForeground(1, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Don't start alarm checking if it is already running.
        if (m_isRunning)
            return Service.START_STICKY;

        // Check if the user has notifications enabled.
        ISymphonyApplication app = ((ISymphonyApplication) getApplication());

        IConnectionManager connMgr = app.getConnectionManager();
        ISettingsManager settingsManager = app.getSettingsManager();

        // Only "Always", or "WiFiOnly" while on Wi-Fi, enables checking; any other setting value
        // leaves the service idle. getAlarmsNotify must not return null.
        boolean isEnabled = ((settingsManager.getAlarmsNotify().equals("Always")) || ((settingsManager.getAlarmsNotify().equals("WiFiOnly") && app.isWifi())));

        if (isEnabled)
        {
            if (connMgr.isConnected())
            {
                m_isRunning = true;

                // If this is the first run since the service was started, otherwise
                // the timer is already active.
                if (m_updateTimer == null)
                    scheduleAlarmsReset();

                AlarmsListTask task = new AlarmsListTask(new SymphonyItemListTaskHandler<IAlarm>(this), app.getServerTimeZone());
                // If we have already been to the service before and saved the
                // last fetch
                // time then pass it in here as well
                Instant time = app.getLastAlarmTime();

                if (time != null)
                    task.setLastUpdateTime(time);

                // Set the time before executing the task
                m_updateRequestTime = DateTime.now(app.getServerTimeZone()).toInstant();

                // Capturing the time before executing makes the next fetch window start before
                // this response arrives, so alarms raised while the request is in flight are not
                // skipped.
                task.execute(app.getConnectionManager());

                return Service.START_STICKY;
            }

            // Not connected: pick the default connection, or the only saved one when exactly one
            // exists. With several saved and no default, none is chosen and the service stops.
            if (connMgr.getCurrentConnection() == null)
            {
                if (connMgr.hasDefaultConnection())
                    connMgr.setCurrentConnection(connMgr.getDefaultConnection());
                else
                    if (connMgr.hasExistingConnections() && connMgr.getExistingConnections().size() == 1)
                        connMgr.setCurrentConnection(connMgr.getExistingConnections().get(0));
            }

            if (connMgr.getCurrentConnection() != null)
            {
                m_isRunning = true;

                // ConnectTask reports to onSuccess or onFailed below; onSuccess then fetches the
                // alarm list.
                ConnectTask task = new ConnectTask(this);
                task.execute(connMgr);

                return Service.START_STICKY;
            }
        }

        // We should have jumped out by this point if we are running. If we aren't running
        // then we aren't running.
        m_isRunning = false;

        // Reached when notifications are off or no connection can be chosen; the flag is cleared
        // so the next start command checks again.
        return Service.START_STICKY;
    }

    /**
     * Clears the saved alarm time and stored alarms at the next local midnight, then every 24
     * hours after. The calendar uses the device's default time zone, not the server zone. Example:
     * called at 15:30, first reset at 00:00 the next day.
     */
    private void scheduleAlarmsReset()
    {
        Calendar calendar = new GregorianCalendar();

        // Set to midnight tomorrow morning.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // The reset task runs on the Timer's own thread, not the main thread.
        m_updateTimer = new Timer();
        m_updateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Do the actual reset.
                ISymphonyApplication app = ((ISymphonyApplication) getApplication());

                // With no saved time the next fetch requests the full list. With no stored alarms,
                // that first list is added without raising a notification.
                app.setLastAlarmTime(null);
                app.clearAlarms();
            }
        }, calendar.getTime(), 86400000); // 24-hours in milliseconds.
    }

    /**
     * Stops the reset timer; a new instance schedules its own on its first start command.
     */
    @Override
    public void onDestroy()
    {
        if (m_updateTimer != null)
            m_updateTimer.cancel();
        super.onDestroy();
    }

    /***********************************************
     * Callback handler for alarm list tasks.
     */
    @Override
    public void handleListFailure()
    {
        // We have failed to get the alarm list from the server. Call it done.
        m_isRunning = false;
        IServiceUpdateController updateController = ((ISymphonyApplication) getApplication()).getServiceUpdateController();
        if (updateController != null)
            updateController.onAlarmServiceUpdate();
    }

    /**
     * Forwards to the ArrayList overload; passing an ArrayList selects that more specific
     * overload, so this does not call itself.
     */
    public void handleListSuccess(List<IAlarm> list)
    {
        handleListSuccess(new ArrayList<IAlarm>(list));
    }

    /***********************************************
     * Callback method for when the last alarm list request succeeds.
     */
    @Override
    public void handleListSuccess(ArrayList<IAlarm> list)
    {
        // Check if we previously had alarms. If we did, we should show a notification.
        ISymphonyApplication symphonyApp = (ISymphonyApplication) getApplication();

        // Set the last alarm time after the results return
        symphonyApp.setLastAlarmTime(m_updateRequestTime);

        // An empty list changes nothing stored but still refreshes the UI and ends the run.
        if (list.size() != 0)
        {
            // Read before adding: a notification is shown only if alarms were already stored, so
            // the first population after start or a midnight reset is silent.
            boolean hadAlarms = symphonyApp.hasAlarms();
            int numNew = symphonyApp.addOrUpdateAlarms(list);

            if (hadAlarms && numNew > 0)
            {
                // The notification describes the first alarm in the returned list.
                IAlarm firstAlarm = list.get(0);
                Context applicationContext = getApplication().getApplicationContext();

                NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder notifyBuilder = new Notification.Builder(applicationContext);

                notifyBuilder.setAutoCancel(false);
                notifyBuilder.setTicker(firstAlarm.getName());
                notifyBuilder.setSmallIcon(R.drawable.icon);
                notifyBuilder.setSubText(firstAlarm.getDateString());
                int notifyMethod = symphonyApp.getSettingsManager().getAlarmsNotifyMethod();
                notifyBuilder.setDefaults(((notifyMethod & SymphonyConstants.SETTING_ALARMS_NOTIFY_METHOD_SOUND) != 0 ? Notification.DEFAULT_SOUND : 0) | ((notifyMethod & SymphonyConstants.SETTING_ALARMS_NOTIFY_METHOD_VIBRATE) != 0 ? Notification.DEFAULT_VIBRATE : 0));

                // Set intent
                Intent alarmsIntent = new Intent(applicationContext, AlarmDetailsActivity.class);
                alarmsIntent.putExtra("SymphonyAlarmId", firstAlarm.getId());

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
                // alarm id extra with the latest one.
                PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, alarmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notifyBuilder.setContentIntent(pendingIntent);
                // Ongoing and not auto-cancelled: tapping does not dismiss it, and it stays until
                // replaced or cancelled in code.
                notifyBuilder.setOngoing(true);
                Notification notification = notifyBuilder.getNotification();

                // The id allows the notification to be updated later on.
                notificationManager.notify(0, notification);
            }
        }

        // Update the view model with the new data.
        IServiceUpdateController updateController = symphonyApp.getServiceUpdateController();
        // Null when no screen has registered for updates.
        if (updateController != null)
            updateController.onAlarmServiceUpdate();

        // Cleared last so the next start command can begin a new fetch.
        m_isRunning = false;
    }

    /***********************************************
     * Callback method for when the connect request succeeds.
     */
    @Override
    public void onSuccess()
    {
        // Called after ConnectTask succeeds; the list result comes back through the list handler
        // to handleListSuccess or handleListFailure.
        ISymphonyApplication app = ((ISymphonyApplication) getApplication());
        AlarmsListTask task = new AlarmsListTask(new SymphonyItemListTaskHandler<IAlarm>(this), app.getServerTimeZone());
        Instant time = app.getLastAlarmTime();
        if (time != null)
            task.setLastUpdateTime(time);
        m_updateRequestTime = DateTime.now(app.getServerTimeZone()).toInstant();
        task.execute(app.getConnectionManager());
    }

    /***********************************************
     * Callback method for when the connect request fails.
     */
    @Override
    public void onFailed()
    {
        // Our connect failed.
        m_isRunning = false;
        IServiceUpdateController updateController = ((ISymphonyApplication) getApplication()).getServiceUpdateController();
        if (updateController != null)
            updateController.onAlarmServiceUpdate();
    }
}
