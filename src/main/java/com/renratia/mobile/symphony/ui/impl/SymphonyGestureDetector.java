/*
 * Turns touch gestures into controller calls: a horizontal fling that is long, fast and nearly
 * level becomes a swipe callback, and a confirmed single tap becomes onSingleTap. An instance
 * serves as the listener given to an Android GestureDetector.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renratia.mobile.symphony.ui.controllers.IGestureController;

public class SymphonyGestureDetector extends GestureDetector.SimpleOnGestureListener
{
    private IGestureController m_controller;
    
    public SymphonyGestureDetector(IGestureController controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }
    
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true from onDown lets GestureDetector go on to report the fling and tap events
        // of the same gesture.
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Distances are in pixels of MotionEvent coordinates; the velocity threshold is in pixels
        // per second as reported by GestureDetector.
        final int SWIPE_MIN_DISTANCE = 400;
        final int SWIPE_MAX_OFF_PATH = 250;
        final int SWIPE_THRESHOLD_VELOCITY = 200;
        
        try
        {
            // Example: from (500,300) to (50,320) gives dx 450 > 400 and dy 20 <= 250, so with
            // |velocityX| over 200 handleRightSwipe is called.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            {
                return false;
            }
            
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                // A finger moving right to left calls handleRightSwipe, and left to right calls
                // handleLeftSwipe.
                m_controller.handleRightSwipe();
            }
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                m_controller.handleLeftSwipe();
            }
        }
        catch (Exception e)
        {
            // nothing
        }
        
        // false is returned whether or not a swipe was dispatched; any exception from the checks
        // or the callbacks has been swallowed above.
        return false;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) 
    {
        m_controller.onSingleTap();
        
        // SimpleOnGestureListener's default returns false, so the tap is reported to the
        // controller without being marked consumed.
        return super.onSingleTapConfirmed(e);
    }
}
