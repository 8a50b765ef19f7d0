package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.IDIO;

/**
 * Defines how to handle saving a DIO.
 */
public interface ISaveDioTaskHandler
{
    /**
     * Called after the item was successfully saved. 
     * 
     * @param savedItem The item that was saved.
     */
    public void onSaveSuccess(IDIO savedItem);

    /**
     * Called after the item failed to save.
     * 
     * @param failedItem The item that was attempted to be saved.
     */
    public void onSaveFailed(IDIO failedItem);
}
