package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.widget.AbsListView;

import com.renratia.mobile.symphony.ui.controllers.IScrollController;

/**
 * Handles scroll events of a list view.
 */
public class ImageScrollHandler implements AbsListView.OnScrollListener
{
    private IScrollController m_controller;

    /**
     * Creates a new scroll handler that notifies the given controller about scroll events.
     * 
     * @param controller The controller that handles scroll events.
     */
    public ImageScrollHandler(IScrollController controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }
        m_controller = controller;
    }

    /**
     * Per-frame position updates are deliberately ignored; only state changes reach the
     * controller.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Every state other than idle counts as scrolling, whether it is touch scrolling or a
        // fling. scrollStarting can therefore be called twice before the matching scrollStop.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            m_controller.scrollStarting();
        }
        else
        {
            m_controller.scrollStop();
        }
    }
}
