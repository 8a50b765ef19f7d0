package com.renratia.mobile.symphony.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/************************************************
 * Receiver for the repeating alarm that SymphonyApplication schedules while alarm
 * notifications are on. Each tick starts AlarmService, which decides by itself whether a
 * fetch is due.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Starts (or re-kicks) the alarm service. AlarmService ignores the command while a fetch
     * is still running, so no state is kept here.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("Symphony", "AlarmReceiver::onReceive() - Starting alarm service.");

        context.startService(new Intent(context, AlarmService.class));
    }
}
