/*
 * Callbacks a connection screen's controller takes: the connection outcome, a password, back and
 * rotate events, and cancelling camera loading or the connection.
 */
package com.renratia.mobile.symphony.ui.controllers;

import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;

public interface IConnectionController extends ISymphonyControllerBase {
    void handleConnectionSuccess();
    void handleConnectionFailed();
    void setPassword(String password);
    void onBackPressed();
    void onRotate();
    void cancelLoadingCameras();
    void cancelConnection();
}
