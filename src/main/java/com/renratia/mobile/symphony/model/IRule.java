/*
 * A switchable rule item: isEnabled reads its state, and setState may throw
 * IllegalAccessException.
 */
package com.renratia.mobile.symphony.model;

public interface IRule extends ISymphonyItem {
	boolean isEnabled();
	void setState(boolean on) throws IllegalAccessException;
	boolean canChange();

}
