/*
 * Represents a switchable point with an input or output direction string, a changeability flag and
 * an activation state, filled by Gson or by the constructor. The direction string decides isInput
 * and isOutput. setState accepts a new activation state only for a point that is not an input and
 * may be changed. Points compare by name with a Collator created on first use, as cameras do.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;

public class DIO extends SymphonyItem implements IDIO {
	@SerializedName("Direction")
	private String m_direction;
	
	@SerializedName("CanChange")
	private boolean m_canChange = false;

	@SerializedName("Activated")
	private boolean m_activated = false;
	
	// Used in case needed for compare, pretty minimal
	private volatile Collator m_collator = null;
	

	public DIO(String id, String name, String self, String direction, boolean canChange, boolean activated) {
		// The fourth argument, which other items use for a thumbnail link, is the fixed string
		// "DIO" here.
		super(id, name, self, "DIO");

		if (direction == null || direction.length() == 0) {
			throw new IllegalArgumentException("direction");
		}

		m_direction = direction;
		m_canChange = canChange;
		m_activated = activated;
	}

	@Override
	public long getSize() {
		return super.getSize()
				+ (m_direction != null ? m_direction.length() : "0".length());
	}
	
	public int compareTo(ISymphonyItem item)
	{
		if (item == null)
			return 1;
		
		// A DIO compares as greater than a null or a non-DIO item. DIOs order by name using the
		// default-locale Collator.
		if (!(item instanceof IDIO))
			return 1;

		return getCollator().compare(getName(), item.getName());
	}
	
	private Collator getCollator() {
		if (m_collator == null)
		{
			m_collator = Collator.getInstance();
		}
		return m_collator;
	}
	
	public boolean equals(Object object) {
		if (object == null || !(object instanceof IDIO)) {
			return false;
		}
		
		return super.equals(object);
	}
	
	@Override
	public boolean canChange() {
		return m_canChange;
	}

	@Override
	public boolean isOutput() {
		// Case-sensitive substring tests: a direction of "inout" makes both isInput and isOutput
		// true, and "Out" makes neither.
		return m_direction.contains("out");
	}
	
	@Override
	public boolean isInput() {
		return m_direction.contains("in");
	}

	@Override
	public boolean isEnabled() {
		return m_activated;
	}

	@Override
	public void setState(boolean activated) throws IllegalAccessException {
		// Because the input test comes first, a direction such as "inout" is refused even when
		// canChange is true.
		if (isInput() || !canChange()) {
			throw new IllegalAccessException("Cannot set a DIO that is not an output or can't be changed.");
		}
		m_activated = activated;
	}
}
