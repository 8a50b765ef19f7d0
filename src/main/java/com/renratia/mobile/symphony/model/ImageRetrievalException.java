/*
 * Checked exception for a failed image retrieval that carries only a message.
 */
package com.renratia.mobile.symphony.model;

public class ImageRetrievalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImageRetrievalException(String message)
	{
		super(message);
	}
};
