/*
 * Handles a broadcast by writing a debug log entry and then asking the application singleton for
 * its settings manager. The returned manager is not kept or used, and the receiver calls nothing
 * else.
 */
package com.renratia.mobile.symphony.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renratia.mobile.symphony.impl.SymphonyApplication;

/************************************************
 * Receiver class that will receive the boot event.
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("Symphony", "BootReceiver::onReceive() - Starting alarm service on boot.");

        SymphonyApplication.getInstance().getSettingsManager();
    }
}
