/*
 * Receives the outcome of loading a list: the items on success, or a failure with no details.
 */
package com.renratia.mobile.symphony.ui.controllers;

import com.renratia.mobile.symphony.model.ISymphonyItem;

import java.util.ArrayList;

public interface IListController<ItemType extends ISymphonyItem> {
    void handleListSuccess(ArrayList<ItemType> items);
    void handleListFailure();
}
