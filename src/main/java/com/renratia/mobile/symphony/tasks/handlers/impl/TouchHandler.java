package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renratia.mobile.symphony.ui.controllers.IGestureController;
import com.renratia.mobile.symphony.ui.impl.SymphonyGestureDetector;

/**
 * Handles touch events by passing them to a gesture detector.
 */
public class TouchHandler implements View.OnTouchListener
{
    private IGestureController m_controller;
    private GestureDetector m_gestureDetector;

    /**
     * Creates a new touch handler that notifies the given controller about touch events.
     * 
     * @param controller The controller that handles touch events.
     */
    public TouchHandler(IGestureController controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }
        m_controller = controller;
        // One detector is built per handler. It keeps gesture state between events, so it must see
        // every event from the same view in order.
        m_gestureDetector = new GestureDetector(new SymphonyGestureDetector(m_controller));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false lets the view handle the event itself.
        return m_gestureDetector.onTouchEvent(event);
    }
}
