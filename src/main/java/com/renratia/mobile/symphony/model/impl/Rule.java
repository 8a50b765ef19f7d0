package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;

/**
 * Implementation of <code>IRule</code>. Note that this class is intended
 * to be built using GSON and is made up of private fields that
 * are marked with the @SerializedName annotation, thus allowing them
 * to be set by GSON's automatic deserialization mechanism.
 */
public class Rule
	extends SymphonyItem
	implements IRule
{

	/**
	 * Constructor.
	 * 
	 * @param id <code>String</code> identifying <code>IRule</code> uniquely.
	 * @param name <code>String</code> representation of this <code>IRule</code>'s name.
	 * @param link <code>String</code> representation of a link to get image of rule data for this <code>IRule</code>.
	 * @param state <code>boolean</code> representation of the rule's state.
	 * @param changeable <code>boolean</code> representation of whether or not rule can be changed.
	 * @throws IllegalArgumentException If any <code>String</code> parameter is null or zero in length.
	 */
	public Rule(String id,
				String name,
				String link,
				boolean state,
				boolean changeable)
	{
		// The fourth argument fills the base class's thumbnail link, which the base constructor
		// rejects when null or empty, so a fixed non-empty string passes that check.
		super(id,
			name,
			link,
			"Rule");
		// Field initializers below run before this body, so the false defaults do not overwrite
		// these assignments.
		this.m_activated = state;
		this.m_canChange = changeable;
	}

	/** Use to identify whether or not we can update the state of this rule. */
	@SerializedName("CanChange")
	private boolean m_canChange = false;

	/** Use to remember whether or not this rule is currently activated. */
	@SerializedName("Activated")
	private boolean m_activated = false;

	/** Use for quicker sorting of Rules. */
	private volatile Collator m_collator = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canChange()
	{
		return m_canChange;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSize()
	{
		// One more than the base size, so a rule whose id is "abc" reports 4.
		return super.getSize() + 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(ISymphonyItem item)
	{
		// Null and non-rule items both compare as smaller, so rules sort after them.
		if (item == null)
		{
			return 1;
		}
		
		if (!(item instanceof IRule))
		{
			return 1;
		}

		// Sort by name using the default locale's collation rules.
		return getCollator().compare(getName(),
			item.getName());
	}

	/**
	 * Method to retrieve a cached copy of a <code>Collator</code>. This method
	 * facilitates quicker sorting as <code>Collator</code> is a <i>heavyweight</i> class
	 * and therefore having to create one for every compare is costly.
	 * 
	 * @return <code>Collator</code> to use.
	 */
	private Collator getCollator()
	{
		// The volatile field is read once so that the null check and the return use the same
		// reference.
		Collator collator = m_collator;
		
		if (collator == null)
		{
			collator = Collator.getInstance();
			m_collator = collator;
		}
		
		return collator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object object)
	{
		// Only another IRule can be equal. The id comparison itself is done in the base class.
		if (object == null || (object instanceof IRule == false))
		{
			return false;
		}
		
		return super.equals(object);
	}

	//
	// * IRule Interface Implementation Details/Methods.
	//

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled()
	{
		return m_activated;
	}

	/**
	 * {@inheritDoc}
	 * @throws IllegalAccessException If Symphony User does not have required permissions to change
	 * 	the state of the <code>IRule</code>.
	 */
	@Override
	public void setState(boolean isEnabled)
		throws IllegalAccessException
	{
		// The check runs before any change, so the state stays as it was when this throws.
		if (canChange() == false)
		{
			throw new IllegalAccessException("You do not have permissions to alter the rule state");
		}
		
		m_activated = isEnabled;
	}
}
