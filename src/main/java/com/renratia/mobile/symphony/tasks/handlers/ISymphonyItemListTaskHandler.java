package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.ISymphonyItem;

import java.util.ArrayList;

/**
 * Defines how to handle list loading task completions.
 *
 * @param <T> The list item type.
 */
public interface ISymphonyItemListTaskHandler<T extends ISymphonyItem>
{
    /**
     * Called after a new list was loaded successfully.
     * 
     * @param result The list.
     */
    public void onSuccess(ArrayList<T> result);

    /**
     * Called after a new list failed to load.
     */
    public void onFailed();
}
