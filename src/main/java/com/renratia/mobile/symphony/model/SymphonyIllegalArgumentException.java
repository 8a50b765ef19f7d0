/*
 * Unchecked argument error carrying an int resource id, with the id in decimal as its message.
 */
package com.renratia.mobile.symphony.model;

public class SymphonyIllegalArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = -1251091632452410829L;
	private int _resourceId;
	
	public SymphonyIllegalArgumentException(int resourceId)
	{
		super(Integer.toString(resourceId));
		_resourceId = resourceId;
	}
	
	/**
	 * Returns the id given to the constructor, so the caller can look it up.
	 */
	public int GetResourceId()
	{
		return _resourceId;
	}

}
