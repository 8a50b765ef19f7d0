package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.ISymphonyItem;

/**
 * Parameters for ImageTask.
 * 
 * @param <ItemType>
 */
public class ImageTaskArgs<ItemType extends ISymphonyItem> implements IImageTaskArgs<ItemType>
{
	/**
	 * Every field is set once in the constructor, so the getters always return the values captured
	 * at construction.
	 */
	private IConnectionManager m_manager;
	private String m_link;
	private boolean m_useCache;
	private int m_requestedWidth;
	private int m_requestedHeight;
	private ItemType m_symphonyItem;
	private String m_eTag;
	private boolean m_isHistorical;

	/**
	 * Helper factory method to return args for requirement of a thumbnail image.
	 * 
	 * @param manager
	 * @param request
	 * @param requestedWidth
	 * @param requestedHeight
	 * @return
	 */
	public static <ItemType extends ISymphonyItem> ImageTaskArgs<ItemType> createArgsForThumbnail(IConnectionManager manager, IImageRequest<ItemType> request, int requestedWidth,
			int requestedHeight)
	{
		// Thumbnail args use the item's thumbnail link, are never historical and carry an empty
		// eTag.
		return new ImageTaskArgs<ItemType>(manager, request, request.getItem().getThumbnailLink(), false, requestedWidth, requestedHeight, "");
	}

	/**
	 * Helper factory method to return args for requirement of a thumbnail image.
	 * 
	 * @param manager
	 * @param request
	 * @param requestedWidth
	 * @param requestedHeight
	 * @return
	 */
	public static <ItemType extends ISymphonyItem> ImageTaskArgs<ItemType> createArgsForThumbnailWithInstant(IConnectionManager manager, IImageRequest<ItemType> request,
			int requestedWidth, int requestedHeight, String timestamp)
	{
		// Same link and flags as createArgsForThumbnail, but the timestamp becomes the eTag.
		return new ImageTaskArgs<ItemType>(manager, request, request.getItem().getThumbnailLink(), false, requestedWidth, requestedHeight, timestamp);
	}

	/**
	 * Helper factory method to return args for requirement of a live image.
	 * 
	 * @param manager
	 * @param request
	 * @param requestedWidth
	 * @param requestedHeight
	 * @return
	 */
	public static <ItemType extends ISymphonyItem> ImageTaskArgs<ItemType> createArgsForLive(IConnectionManager manager, IImageRequest<ItemType> request, String link,
			int requestedWidth, int requestedHeight, String timestamp)
	{
		// A null link is allowed here. The constructor then falls back to the item's thumbnail
		// link.
		return new ImageTaskArgs<ItemType>(manager, request, link, false, requestedWidth, requestedHeight, timestamp);
	}

	/**
	 * Helper factory method to return args for requirement of a historical image.
	 * 
	 * @param manager
	 * @param request
	 * @param requestedWidth
	 * @param requestedHeight
	 * @return
	 */
	public static <ItemType extends ISymphonyItem> ImageTaskArgs<ItemType> createArgsForHistorical(IConnectionManager manager, IImageRequest<ItemType> request, String link,
			int requestedWidth, int requestedHeight)
	{
		// This is the only factory that sets the historical flag. Its eTag is always empty.
		return new ImageTaskArgs<ItemType>(manager, request, link, true, requestedWidth, requestedHeight, "");
	}

	/**
	 * Constructor for ImageTaskArgs.
	 * 
	 * @param manager
	 * @param request
	 * @param requestedWidth
	 * @param requestedHeight
	 */
	private ImageTaskArgs(IConnectionManager manager, IImageRequest<ItemType> request, String link, boolean isHistorical, int requestedWidth, int requestedHeight, String timestamp)
	{
		if (manager == null)
		{
			throw new IllegalArgumentException("manager");
		}

		if (request == null)
		{
			throw new IllegalArgumentException("item");
		}

		// A null link becomes the item's thumbnail link, so getUrl only returns null if that link
		// is null too.
		if (link == null)
			link = request.getItem().getThumbnailLink();

		m_manager = manager;
		// The item and its cache flag are read from the request once. Later changes on the request
		// do not reach these args.
		m_symphonyItem = request.getItem();
		m_requestedWidth = requestedWidth;
		m_requestedHeight = requestedHeight;
		m_useCache = request.useCache();
		// The timestamp is stored as the eTag unchanged. The thumbnail and historical factories
		// pass "".
		m_eTag = timestamp;
		m_isHistorical = isHistorical;
		m_link = link;
	}

	@Override
	public IConnectionManager getConnectionManager()
	{
		return m_manager;
	}

	@Override
	public String getUrl()
	{
		return m_link;
	}

	@Override
	public boolean useCache()
	{
		return m_useCache;
	}

	@Override
	public int getRequestedWidth()
	{
		return m_requestedWidth;
	}

	@Override
	public int getRequestedHeight()
	{
		return m_requestedHeight;
	}

	@Override
	public ItemType getItem()
	{
		return m_symphonyItem;
	}

	@Override
	public String getETag()
	{
		return m_eTag;
	}

	@Override
	public boolean isHistorical()
	{
		return m_isHistorical;
	}
}
