/*
 * Pairs an ISymphonyItem subtype with a flag saying whether a cached image may be used.
 */
package com.renratia.mobile.symphony.model;

public interface IImageRequest<ItemType extends ISymphonyItem> {
	public ItemType getItem();
	public boolean useCache();
}
