/*
 * Pairs a Bitmap with a timestamp string in two public fields; IConnectionManager.getImage returns
 * this pair.
 */
package com.renratia.mobile.symphony.model;

import android.graphics.Bitmap;

public class BitmapAndTimestamp
{
	public Bitmap Bitmap;
	public String Timestamp;
	
	public BitmapAndTimestamp(Bitmap bitmap, String timestamp)
	{
		Bitmap		= bitmap;
		Timestamp 	= timestamp;
	}
}
