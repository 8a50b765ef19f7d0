package com.renratia.mobile.symphony.model;

/**
 * An interface defining the basic properties of a symphony item.
 */
public interface ISymphonyItem extends Comparable<ISymphonyItem>
{
	/**
	 * AlarmCollection.find matches items by comparing getId with equals.
	 */
	String getId();

	String getName();

	long getSize();

	String getLink();

	String getThumbnailLink();
}
