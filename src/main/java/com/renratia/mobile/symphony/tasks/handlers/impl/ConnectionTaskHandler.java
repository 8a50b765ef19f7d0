package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IConnectionController;

/**
 * Passes connection successes and failures to the connection controller.
 */
public class ConnectionTaskHandler implements IConnectionTaskHandler
{
    private IConnectionController m_controller = null;

    /**
     * Creates a new connection handler that notifies the given controller about connection successes 
     * and failures.
     * 
     * @param controller The controller that will manage notifications about successes or failures. 
     */
    public ConnectionTaskHandler(IConnectionController controller)
    {
        // A null controller is rejected here, so the callbacks can use it without checking.
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }
        m_controller = controller;
    }

    @Override
    public void onSuccess()
    {
        Log.d("Symphony", "ConnectionTaskHandler::onSuccess() - Connection established.");
        // This handler keeps no state of its own; the controller alone decides what a success or
        // failure means.
        m_controller.handleConnectionSuccess();
    }

    @Override
    public void onFailed()
    {
        Log.d("Symphony", "ConnectionTaskHandler::onFailed() - Connection failed.");
        m_controller.handleConnectionFailed();
    }
}
