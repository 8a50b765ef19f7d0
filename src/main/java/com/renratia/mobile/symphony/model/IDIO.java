package com.renratia.mobile.symphony.model;

public interface IDIO extends ISymphonyItem {
	boolean isInput();
	boolean isOutput();
	boolean isEnabled();
	/**
	 * Declares the checked IllegalAccessException. canChange reports whether the user may change
	 * the state.
	 */
	void setState(boolean on) throws IllegalAccessException;
	
	/**
	 * Determines whether the user has permission to change the state of this
	 * DIO.
	 */
	boolean canChange();
}
