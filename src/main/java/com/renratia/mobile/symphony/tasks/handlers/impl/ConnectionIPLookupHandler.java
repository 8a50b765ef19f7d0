package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.ILookupController;

/**
 * Passes IP lookup results to the lookup controller.
 */
public class ConnectionIPLookupHandler implements IIPLookupTaskHandler
{
    private ILookupController m_controller = null;

    /**
     * Creates a new connection IP lookup handler that notifies the given controller about lookup 
     * successes and failures.
     * 
     * @param controller The controller that handles lookup successes or failures.
     */
    public ConnectionIPLookupHandler(ILookupController controller)
    {
        // A null controller is rejected up front, so the callbacks below can call it without a
        // null check.
        if (controller == null)
        {
            throw new IllegalArgumentException("controler");
        }
        m_controller = controller;
    }

    @Override
    public void onSuccess(String ipAddress)
    {
        m_controller.handleLookupSuccess(ipAddress);
    }

    @Override
    public void onFailed()
    {
        Log.d("Symphony", "SwitchServersConnectionIPLookupHandler::onFailed() - Cannot switch connection.");
        // Every failure reports the connectError500 string resource, whatever the cause; no
        // failure detail reaches the controller.
        m_controller.handleLookupFailed(R.string.connectError500);
    }
}
