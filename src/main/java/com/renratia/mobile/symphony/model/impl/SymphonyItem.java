package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class implements all the common functionality required by most of
 * the <code>ISymphonyItem</code> implementations. If more advanced
 * functionality is required by derived classes for this class, then derived
 * classes may implement those interface methods.
 */
public abstract class SymphonyItem
	implements ISymphonyItem
{
	/**
	 * Default and only constructor. Use to create a new instance of this class.
	 * 
	 * @param id <code>String</code> identifying <code>ISymphonyItem</code> uniquely.
	 * @param name <code>String</code> representation of this <code>ISymphonyItem</code>'s name.
	 * @param link <code>String</code> representation of a link to get image of data for this <code>ISymphonyItem</code>.
	 * @param thumbnailLink <code>String</code> representation of a link to get thumbnail image of data for this <code>ISymphonyItem</code>.
	 * @throws IllegalArgumentException If any parameter is null or Strings are zero in length.
	 */
	public SymphonyItem(final String id,
						final String name,
						final String link,
						final String thumbnailLink)
	{
		super();
		
		// All four strings are required. The first null or empty one is named in the exception
		// message, and no field is set until every check has passed.
		if (id == null || id.length() == 0)
		{
			throw new IllegalArgumentException("id");
		}

		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("name");
		}

		if (link == null || link.length() == 0)
		{
			throw new IllegalArgumentException("link");
		}

		if (thumbnailLink == null || thumbnailLink.length() == 0)
		{
			throw new IllegalArgumentException("thumbnailLink");
		}
		
		m_id = id;
		m_name = name;
		m_link = link;
		m_thumbnailLink = thumbnailLink;
	}

	/** The unique identifier for this <code>ISymphonyItem</code>. */
	@SerializedName("Id")
	private String m_id = null;

	/** The name of this <code>ISymphonyItem</code>. */
	@SerializedName("Name")
	private String m_name = null;

	/** The link used to access image of the data associated with this <code>ISymphonyItem</code> from the Symphony server. */
	@SerializedName("Link")
	private String m_link = null;

	/** The link used to access thumbnail image of the data associated with this <code>ISymphonyItem</code> from the Symphony server. */
	@SerializedName("ThumbnailLink")
	private String m_thumbnailLink = null;

	/**
	 * Use to convert a <code>String</code> representation of an ISO 8601 style
	 * date time to an instance of <code>DateTime</code>.
	 * <br/>
	 * Requires: Joda jar library. 
	 */
	protected static DateTimeFormatter m_dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSize()
	{
		long size = 0;
		
		// When an id is set, the size is its length, for example 3 for "abc".
		if (m_id != null)
		{
			size = m_id.length();
		}
		else if (m_name != null)
		{
			size = m_name.length();
		}
		else if (m_link != null)
		{
			size = m_link.length();
		}
		else if (m_thumbnailLink != null)
		{
			size = m_thumbnailLink.length();
		}
		
		return size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return m_name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId()
	{
		return m_id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLink()
	{
		return m_link;
	}

	@Override
	public String getThumbnailLink()
	{
		return m_thumbnailLink;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object object)
	{
		// The same instance is equal at once. Otherwise, any ISymphonyItem with the same id is
		// equal, whatever its name, links or implementing class. Subclasses such as Rule narrow
		// the type first.
		if (this == object)
		{
			return true;
		}
		else if (object instanceof ISymphonyItem == false)
		{
			return false;
		}

		ISymphonyItem item = (ISymphonyItem)object;
		// The constructor rejects a null id, so items built through it never throw here.
		return getId().equals(item.getId());
	}

	/**
	 * Equal items share their id, so the hash is the id's.
	 */
	@Override
	public int hashCode()
	{
		return getId() != null ? getId().hashCode() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Returns the name alone, without the id.
		return m_name;
	}
}
