/*
 * A single hook a controller implements to react to an alarm service update.
 */
package com.renratia.mobile.symphony.ui.controllers;

public interface IServiceUpdateController {
    void onAlarmServiceUpdate();
}
