package com.renratia.mobile.symphony.ui.controllers;

/**
 * Result of a server lookup. Success gives the server URL, and failure gives a failure count.
 */
public interface ILookupController {
    void handleLookupSuccess(String serverUrl);
    void handleLookupFailed(int failureCount);
}
