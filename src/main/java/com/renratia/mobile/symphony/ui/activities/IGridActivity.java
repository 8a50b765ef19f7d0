/*
 * Contract for a screen showing items in a grid with per-item images that can be requested,
 * optionally from cache, and cancelled.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.content.Context;
import android.widget.GridView;

import com.renratia.mobile.symphony.model.ISymphonyItem;

public interface IGridActivity
{
    int getImageWidth();
    int getImageHeight();
    GridView getGrid();
    void requestImage(ISymphonyItem item, boolean useCache);
    void cancelImage(ISymphonyItem item);
    Context getContext();
}
