/*
 * Hooks a controller receives when scrolling starts and when it stops.
 */
package com.renratia.mobile.symphony.ui.controllers;

public interface IScrollController {
    void scrollStarting();
    void scrollStop();
}
