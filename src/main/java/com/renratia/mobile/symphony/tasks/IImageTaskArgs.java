/*
 * Everything ImageTask needs for one fetch: the manager, the URL, the requested size, cache and
 * historical flags, an ETag, and the item to report back.
 */
package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISymphonyItem;

public interface IImageTaskArgs<ItemType extends ISymphonyItem>
{
    IConnectionManager getConnectionManager();

    String getUrl();

    int getRequestedWidth();

    int getRequestedHeight();

    boolean useCache();

    boolean isHistorical();

    String getETag();

    ItemType getItem();
}
