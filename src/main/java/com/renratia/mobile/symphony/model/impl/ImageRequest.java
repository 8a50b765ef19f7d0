/*
 * Wraps the item whose image is wanted, together with a flag saying whether a cached image may be
 * used; the one-argument constructor sets that flag to true.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.ISymphonyItem;

public class ImageRequest<ItemType extends ISymphonyItem> implements IImageRequest<ItemType> {

	private ItemType m_symphonyItem = null;
	private boolean m_useCache;

	public ImageRequest(ItemType item) {
		if (item == null) {
			throw new IllegalArgumentException("item");
		}

		m_symphonyItem = item;
		m_useCache = true;
	}
	
	public ImageRequest(ItemType item, boolean useCache) {
		if (item == null) {
			throw new IllegalArgumentException("item");
		}
		m_useCache = useCache;
		m_symphonyItem = item;
	}
	
	@Override
	public boolean useCache() {
		return m_useCache;
	}

	@Override
	public ItemType getItem() {
		return m_symphonyItem;
	}

	@Override
	public boolean equals(Object o) {
		// Equality ignores the cache flag and the type argument, so two requests for equal items
		// are equal even if one bypasses the cache.
		if (this == o)
			return true;

		if (!(o instanceof ImageRequest<?>))
			return false;

		ImageRequest<?> request = (ImageRequest<?>) o;

		return getItem().equals(request.getItem());
	}

	/**
	 * Like equality, the hash is the item's alone.
	 */
	@Override
	public int hashCode() {
		return getItem().hashCode();
	}
}
