/*
 * A single no-argument update hook for a controller to implement.
 */
package com.renratia.mobile.symphony.ui.controllers;

public interface IUpdateController {
    void update();
}
