/*
 * Checked ImageRetrievalException subtype that lets callers tell an unmodified image apart from
 * other failures.
 */
package com.renratia.mobile.symphony.model;

public class ImageNotModifiedException extends ImageRetrievalException
{
	private static final long serialVersionUID = 1L;

	public ImageNotModifiedException(String message)
	{
		super(message);
	}
};
