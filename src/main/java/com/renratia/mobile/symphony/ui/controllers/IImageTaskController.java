package com.renratia.mobile.symphony.ui.controllers;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.tasks.ImageTask;

/**
 * Outcomes of an ImageTask for one item: a bitmap, a failure with its response code, or not modified.
 */
public interface IImageTaskController<ItemType extends ISymphonyItem> {
    void handleImageSuccess(ImageTask<ItemType> task, ItemType item, final Bitmap bitmap, String url);
    void handleImageFailure(ImageTask<ItemType> task, ItemType item, int responseCode);
    void handleImageNotModified(ImageTask<ItemType> task, ItemType item);
}
