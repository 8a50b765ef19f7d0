package com.renratia.mobile.symphony.ui.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.ui.activities.IGridActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract adapter used by grid activities to display all the objects pertaining to the grid.
 * @param <T> The class of the objects to be placed within the grid.
 */
public abstract class GridAdapter <T extends ISymphonyItem> extends BaseAdapter implements Filterable {

    private List<T> m_items;
    private List<GridItemWidget> m_widgetsInView;
    private LayoutInflater m_inflater;

    private IGridActivity m_activity;

    /**
     * Initializes a new instance of the GridAdapter<T> class.
     * @param activity The activity using this adapter.
     * @param items    The objects placed within the grid.
     */
    public GridAdapter(IGridActivity activity, List<T> items) {

        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }
        if (items == null) {
            throw new IllegalArgumentException("items");
        }

        m_inflater = LayoutInflater.from(activity.getContext());
        m_activity = activity;
        // The list is stored by reference, so count and items follow later changes to the caller's
        // list.
        m_items = items;
        m_widgetsInView = new ArrayList<GridItemWidget>();
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public T getItem(int position) {
        return m_items.get(position);
    }

    /**
     * Gets the layout inflator for the adapter.
     * @return The layout inflater.
     */
    protected LayoutInflater getInflater() {
        return m_inflater;
    }

    /**
     * Gets the list of widgets representing objects on screen.
     * @return The list of widgets.
     */
    protected List<GridItemWidget> getWidgetsInView() {
        return m_widgetsInView;
    }

    /**
     * Gets the width of the images that will be used for widgets.
     * @return The image width.
     */
    protected int getImageWidth() {
        return m_activity.getImageWidth();
    }

    /**
     * Gets the height of the images that will be used for widgets.
     * @return The image height.
     */
    protected int getImageHeight() {
        return m_activity.getImageHeight();
    }

    /**
     * Cancels the loading of a image for the specified item.
     * @param item The item to cancel the loading for.
     */
    protected void cancelImage(ISymphonyItem item) {
        m_activity.cancelImage(item);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * Gets the tile of the item at a position, from the grid_item layout or the recycled tile:
     * tagged with its widget, showing the item's cached image, or the placeholder image when the
     * tile shows another item than before. The subclass sets the tile's title.
     * @param placeholder The image resource shown until the item's image comes, or 0 for none.
     */
    protected View getTile(int position, View convertView, ViewGroup parent, int placeholder) {
        T item = getItem(position);
        GridItemWidget widget;
        // True when the tile shows another item than before, so its old image must not stay.
        boolean itemChanged = true;

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.grid_item, parent, false);

            TextView title = (TextView) convertView.findViewById(R.id.gridItemTitle);
            ImageView image = (ImageView) convertView.findViewById(R.id.gridItemImage);
            // The tile's image has the thumbnail size the controller requests.
            image.getLayoutParams().height = getImageHeight();

            // This constructor also sets the title to its normal colour.
            widget = new GridItemWidget(item.getId(), title, image, position);
            convertView.setTag(widget);
        }
        else {
            widget = (GridItemWidget) convertView.getTag();

            if (widget.getId().equals(item.getId())) {
                itemChanged = false;
            }
            else {
                // The recycled tile leaves its old item: a pending image request for that item is
                // no longer needed, and its status colour does not apply to the new one.
                int oldPosition = widget.getPosition();
                if (oldPosition < getCount() && getItem(oldPosition).getId().equals(widget.getId())) {
                    cancelImage(getItem(oldPosition));
                }

                widget.setId(item.getId());
                widget.normal();
            }

            widget.setPosition(position);
        }

        Bitmap cachedImage = fastImageForWidget(item);
        if (cachedImage != null) {
            widget.getImage().setImageBitmap(cachedImage);
        }
        else if (itemChanged) {
            widget.getImage().setImageResource(placeholder);
        }

        return convertView;
    }

    /**
     * Gets an image for the widget from the cache.
     * @param item The item whose image to get.
     * @return The image or null if not present in the cache.
     */
    protected Bitmap fastImageForWidget(T item) {
        Bitmap cachedImage = null;
        ImageCache cache = ImageCache.getInstance();
        // The size is part of the key, so one thumbnail at two sizes is two cache entries; link
        // "x" at 100 by 80 gives "x?width=100&height=80".
        String imgkey = item.getThumbnailLink() + "?width=" + getImageWidth() + "&height=" + getImageHeight();

        if (cache.hasImage(imgkey)) {
            cachedImage = cache.getImage(imgkey);
        }

        return cachedImage;
    }

    /**
     * Sets an image to the specified item.
     * @param item The item the image belongs to.
     * @param view The image to place.
     * @param keepStatus Whether the widget's status should be maintained.
     */
    public synchronized void setImage(T item, Bitmap view, boolean keepStatus) {
        GridItemWidget widget = findWidget(item);
        if (widget != null) {
            // Without keepStatus, the title colour is reset to normal before the new image is
            // shown.
            if (!keepStatus) widget.normal();
            widget.getImage().setImageBitmap(view);
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Loads all images of the widgets visible on screen.
     * @param useCache     Whether the cached image can be used.
     * @param forceRequest Whether the images should be requested regardless of the cache.
     */
    public synchronized void loadVisibleImages(boolean useCache, boolean forceRequest) {
        // The visible-widget list is rebuilt from scratch on each call, so widgets that scrolled
        // off screen stop being found by findWidget.
        m_widgetsInView.clear();
        int count = m_activity.getGrid().getChildCount();
        // Grid children are indexed from 0, but items are indexed from the first visible position:
        // with offset 12 and 6 children, items 12 to 17 are read.
        int offset = m_activity.getGrid().getFirstVisiblePosition();

        for (int cpt = 0; cpt < count; cpt++) {
            try {
                // The item is read before the view is checked; an index past the end of the list
                // throws and is caught below, which ends the scan.
                final T item = getItem(cpt + offset);
                View view = m_activity.getGrid().getChildAt(cpt);

                // The scan stops at the first missing child or untagged view, so widgets after it
                // are not recorded even if they exist.
                if (view == null) {
                    break;
                }

                GridItemWidget widget = (GridItemWidget) view.getTag();
                if (widget == null) {
                    break;
                }

                m_widgetsInView.add(widget);

                // With useCache false, only the widget list is rebuilt and no image is shown or
                // requested; findWidget relies on this.
                if (useCache) {
                    final Bitmap cachedImage = fastImageForWidget(item);

                    if (cachedImage != null) {
                        // Posted to the view so the image is set from the view's message queue.
                        // keepStatus is true so an error or warning colour already shown stays.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                setImage(item, cachedImage, true);
                            }
                        });
                    }

                    // A request is made on a cache miss, or always when forced, even if a cached
                    // image was just shown.
                    if (forceRequest || cachedImage == null) {
                        m_activity.requestImage(item, false);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                break;
            }
        }
    }

    /**
     * Determines whether the specified item can currently be seen on the grid.
     * @param item The object to verify.
     * @return Whether the object is visible.
     */
    public synchronized Boolean isInView(T item) {
        // Checked here because findWidget reads the item's id when logging a miss.
        if (item == null) return false;
        return findWidget(item) != null;
    }

    /**
     * Sets the widget representing the specified object to indicate that there was an error retrieving the image from the server.
     * @param item The object the image failed to be retrieved for.
     */
    public synchronized void setBadImage(T item) {
        GridItemWidget widget = findWidget(item);
        if (widget != null) {
            widget.error();
        }
    }

    /**
     * Sets the widget representing the specified object to indicate the image is stale.
     * @param item The object the image is stale.
     */
    public synchronized void setStaleImage(T item) {
        GridItemWidget widget = findWidget(item);
        if (widget != null) {
            widget.warning();
        }
    }

    /**
     * Finds the widget representing the specified object.
     * @param item The object.
     * @return The widget or null if not found.
     */
    protected GridItemWidget findWidget(T item) {

        // Not synchronized itself; the public callers hold the adapter lock, and the nested
        // synchronized loadVisibleImages call re-enters the same lock.
        GridItemWidget retVal = findWidgetHelper(item);

        if (retVal != null) {
            return retVal;
        }

        // On a miss, the widget list is rebuilt once from the grid without loading images, and the
        // lookup is retried; null is still possible.
        Log.e("Symphony", "GridAdapter::findWidget() - Cannot find item with id: " + item.getId() + " in the grid.");
        loadVisibleImages(false, false);
        retVal = findWidgetHelper(item);

        return retVal;
    }

    /**
     * Finds the widget representing the specified object using the m_widgetsInView collection.
     * @param item The object..
     * @return The widget or null if not found.
     */
    private GridItemWidget findWidgetHelper(T item) {
        for (GridItemWidget w : m_widgetsInView) {
            // Matched by id; a widget's id is never null or empty, as its constructor and setter
            // reject that.
            if (w.getId().equals(item.getId())) {
                return w;
            }
        }
        return null;
    }
}
