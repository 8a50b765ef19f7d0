package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;

/**
 * Passes image loading results to the image task controller.
 *
 * @param <T> The item type.
 */
public class ImageTaskHandler<T extends ISymphonyItem> implements IImageTaskHandler<T>
{
    private IImageTaskController<T> m_controller = null;

    /**
     * Creates a new image task handler that notifies the given controller.
     * 
     * @param controller The controller handling notifications about image loading task messages.
     */
    public ImageTaskHandler(IImageTaskController<T> controller)
    {
        // A null controller is rejected here, so the callbacks can forward to it without checking.
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }

    @Override
    public void onSuccess(ImageTask<T> task, Bitmap bitmap, String hash, T item)
    {
        // item.getName() runs before the controller is called. A null item therefore throws here,
        // and the controller is never notified.
        Log.d("Symphony", "ImageTaskHandler::onSuccess() - Got image for " + item.getName()); //$NON-NLS-1$
        // The controller takes the item before the bitmap and hash, which is a different order
        // from this callback's parameters.
        m_controller.handleImageSuccess(task, item, bitmap, hash);
    }

    @Override
    public void onFailed(ImageTask<T> task, T item, int responseCode)
    {
        Log.d("Symphony", "ImageTaskHandler::onFailed() - Getting image failed for " + item.getName()); //$NON-NLS-1$
        // The response code is passed through unchanged so the controller can tell failure kinds
        // apart.
        m_controller.handleImageFailure(task, item, responseCode);
    }

    @Override
    public void onNotModified(ImageTask<T> task, T item)
    {
        Log.d("Symphony", "ImageTaskHandler::onNotModified() - No updated image for " + item.getName()); //$NON-NLS-1$
        m_controller.handleImageNotModified(task, item);
    }
}
