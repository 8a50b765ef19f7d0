package com.renratia.mobile.symphony.tasks.handlers;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.tasks.ImageTask;

/**
 * Defines how to handle image task completions.
 *
 * @param <T> The item type for which the image was loaded.
 */
public interface IImageTaskHandler<T extends ISymphonyItem>
{
    /**
     * Called after a new image was successfully loaded.
     * 
     * @param task The task used to get the image.
     * 
     * @param bitmap The image that was created.
     * 
     * @param hash A hash value of the image that can be used to determine if an updated version was sent.
     * 
     * @param item The item for which the image was loaded.
     */
    public void onSuccess(ImageTask<T> task, Bitmap bitmap, String hash, T item);

    /**
     * Called after the image failed to load.
     * 
     * @param task The task used to get the image.
     * 
     * @param item The item for which the image was loaded.
     * 
     * @param responseCode The error response code.
     */
    public void onFailed(ImageTask<T> task, T item, int responseCode);

    /**
     * Called after no new image was loaded, because there was no new image.
     * 
     * @param task The task used to get the image.
     * 
     * @param item The item for which the image was loaded.
     */
    public void onNotModified(ImageTask<T> task, T item);
}
