/*
 * Gesture hooks a controller implements: left and right swipes and a single tap.
 */
package com.renratia.mobile.symphony.ui.controllers;

public interface IGestureController {
    void handleLeftSwipe();
    void handleRightSwipe();
    void onSingleTap();
}
