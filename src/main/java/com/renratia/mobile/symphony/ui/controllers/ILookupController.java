package com.renratia.mobile.symphony.ui.controllers;

/**
 * Result of a server lookup. Success gives the host name, and failure an error message id.
 */
public interface ILookupController {
    void handleLookupSuccess(String hostName);
    void handleLookupFailed(int errorMessageId);
}
