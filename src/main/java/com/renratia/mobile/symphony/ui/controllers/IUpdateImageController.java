/*
 * A single no-argument hook, updateImages, for a controller to implement.
 */
package com.renratia.mobile.symphony.ui.controllers;

public interface IUpdateImageController {
    void updateImages();
}
