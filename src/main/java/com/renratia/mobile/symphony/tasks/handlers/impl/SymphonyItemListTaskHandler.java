package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IListController;

import java.util.ArrayList;

/**
 * Passes list load successes and failures to the list controller.
 * 
 * @param <T>
 *            The list item type.
 */
public class SymphonyItemListTaskHandler<T extends ISymphonyItem> implements ISymphonyItemListTaskHandler<T>
{
    private IListController<T> m_controller = null;

    /**
     * Creates a new list handler that notifies the given controller about list load successes and failures.
     * 
     * @param controller
     *            The controller that handles list load successes or failures.
     */
    public SymphonyItemListTaskHandler(IListController<T> controller)
    {
        // A null controller is rejected here, so both callbacks can forward to it without
        // checking.
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }

    @Override
    public void onFailed()
    {
        Log.d("Symphony", "SymphonyItemListTaskHandler::onFailed() - Getting list failed.");
        // No error detail is available here; the controller only learns that loading failed.
        m_controller.handleListFailure();
    }

    @Override
    public void onSuccess(ArrayList<T> result)
    {
        Log.d("Symphony", "SymphonyItemListTaskHandler::onSuccess() - Got valid list.");
        // The list is passed on as received. An empty list still counts as a success and is never
        // reported as a failure.
        m_controller.handleListSuccess(result);
    }
}
