package com.renratia.mobile.symphony.data.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * Handles all caching for images in client.  Performs
 * caching in memory as well as disk.
 * 
 * 
 */
public class ImageCache {
	
	// this class as singleton
	private static ImageCache m_instance = null;
	
	// in-memory cache of weakly referenced bitmaps, keyed by hash
	private HashMap<String, WeakReference<Bitmap>> m_cache; 

	private Context m_context = null;
	
	private String m_serverAddress = "";
	
	/**
	 * Create an instance of the cache.
	 * 
	 * Creates an instance of this class as 
	 * a singleton.  Must have a valid context;
	 * the cache keeps only its application
	 * context.
	 * 
	 * @param context Any context of the application
	 */
	public static synchronized void create(Context context) {
		if (m_instance == null) m_instance = new ImageCache(context);			
	}
	
	/**
	 * Return instance of cache.
	 * 
	 * Retrieves the sole instance of this 
	 * class as a singleton.  Instance must have
	 * been created by previously calling #create.
	 * 
	 * @return Singleton instance of this class
	 */
	public static synchronized ImageCache getInstance() {
		if (m_instance == null) Log.wtf("Symphony", "ImageCache::getInstance() - getInstance called before ImageCache::create()");
		return m_instance;
	}
	
	//hide constructor
	private ImageCache(Context context) {
		if (context == null) throw new IllegalArgumentException("context");
		m_cache = new HashMap<String, WeakReference<Bitmap>>();
		m_context = context.getApplicationContext();
	}
	
	/**
	 * Sets the address of the server
	 * 
	 * Specifies the name of the server to use
	 * when creating cache file names.  Must be
	 * set before getting or setting an image.
	 * 
	 * @param serverAddress Cache key for server name 
	 */
	public synchronized void setServerAddress(String serverAddress) {
		if (serverAddress == null) 
			throw new IllegalArgumentException("address");
		m_serverAddress = serverAddress;
	}
	
	/**
	 * Determines whether an image already exists in the cache.
	 * 
	 * Checks to see whether a image already exists
	 * in the cache for the given URL.  If found, image
	 * is added to the in-memory cache.
	 * 
	 * @param imageUrl Relative image URL
	 * @return True if image exists in cache, false otherwise
	 */
	public synchronized boolean hasImage(String imageUrl) {
		// compute hash for url
		String url = getHash(imageUrl);
		
		// check memory cache
		Bitmap bit = bitmapFromCache(url);
		if (bit == null) {
			// not in memory cache, check file system
			loadFromDisk(url);
			bit = bitmapFromCache(url);
		}
		
		// return result
		boolean res = (bit != null);
		
		if (res)
			Log.v("Symphony", "ImageCache::hasImage() - Cache hit - " + imageUrl);
		else
			Log.v("Symphony", "ImageCache::hasImage() - Cache miss - " + imageUrl);
			
		return res;
	}
	
	/**
	 * Prunes the cache path.
	 * 
	 * Deletes files older than one day from the cache
	 * path but does not clean the in-memory cache.
	 * 
	 */
	public synchronized void clear() {
		Log.d("Symphony", "ImageCache::clear() - Starting cache prune, deleting files order than 1 day.");
		
		int numDeleted = 0;
		try {
			// get files from cache directory
			File cacheDir = m_context.getCacheDir();
			File[] files = cacheDir.listFiles();
			// delete files older than 1 day
			for (File f : files) {					
				if (f.isFile() &&
					f.lastModified() < (new Date().getTime() - 1000 * 60 * 60 * 24) &&
					f.delete())
						numDeleted++;
			}
		} catch ( Exception e ) {
			Log.e("Symphony", "ImageCache::clear() - Failed to clean the cache: " + e.getMessage());
		}
			
		Log.d("Symphony", String.format("ImageCache::clear() - Cache pruning completed, %d file(s) deleted.", numDeleted));		
	}
	
	/**
	 * Gets an image from the cache.
	 * 
	 * Retrieves an image represented by a given URL from the
	 * in-memory cache, or from disk when the memory copy has
	 * been collected, and returns the corresponding bitmap.
	 * 
	 * @param imageUrl Relative image URL
	 * @return Bitmap data or null if not cached
	 */
	public synchronized Bitmap getImage(String imageUrl) {
		// retrieve actual image
		String url = getHash(imageUrl);
		Bitmap bit = bitmapFromCache(url);
		if (bit == null) {
			loadFromDisk(url);
			bit = bitmapFromCache(url);
		}
		
		if (bit != null)
			Log.v("Symphony", "ImageCache::getImage() - Cache hit - " + imageUrl);
		else
			Log.v("Symphony", "ImageCache::getImage() - Cache miss - " + imageUrl);
		
		return bit;
	}
	
	/**
	 * Saves an image to the cache.
	 * 
	 * Saves the given bitmap in the cache using the specified URL.
	 * If URL already exists as a cache entry, the existing data is
	 * overwritten.
	 * 
	 * @param imageUrl Relative image URL
	 * @param data Bitmap data to be cached.
	 */
	public synchronized void setImage(String imageUrl, Bitmap data) {
		// compute hash for url
		String url = getHash(imageUrl);
		
		// remove it from cache if it exists
		if (bitmapFromCache(url) != null)
			m_cache.remove(url);
		
		// add to local cache
		m_cache.put(url, new WeakReference<Bitmap>(data));		
		
		File f = new File(m_context.getCacheDir(),url);
		if (f.exists()) f.delete();
		try {
			if ( f.createNewFile() )
			{
				FileOutputStream out = new FileOutputStream(f);
				try {
					data.compress(Bitmap.CompressFormat.PNG, 0, out);
					out.flush();
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.w("Symphony", "ImageCache::setImage() - Cannot store image in cache.  Is the cache full?");
		}		
	}
	
	/**
	 * Retrieves an image from disk cache storage.
	 * 
	 * Retrieves an image from disc using the given
	 * URL hash as the filename.  If found, image data
	 * is added to memory cache and can be retrieved
	 * normally.
	 * 
	 * @param hashUrl Hashed url to get file name
	 */
	private void loadFromDisk(String hashUrl) {
		// attempt to retrieve image from cache
		File f = new File(m_context.getCacheDir(),hashUrl);
		if (f.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
			m_cache.put(hashUrl, new WeakReference<Bitmap>(bmp));
		}		
	}
	
	/**
	 * Generates a hash of the given image URL.
	 * 
	 * Generates a hash code for the image URL and
	 * current server name.  Hash code is useful when
	 * storing image cached data as we don't need to know
	 * or rebuild the URL.
	 * 
	 * @param imageUrl relative image URL
	 * @return Cache hash for the image
	 */
	private String getHash(String imageUrl) {
		String result = m_serverAddress + imageUrl;
		try {
			// different combination of these two strings results in different hash
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(result.getBytes());		
			result = new BigInteger(md.digest()).toString(16);				
		} catch (NoSuchAlgorithmException e) {
			// cannot make a hash
		}
		
		return result;
	}
	
	/**
	 * Returns the Bitmap data stored in the cache.
	 * 
	 * Searches the in-memory cache and returns the Bitmap
	 * with the given hash code.
	 * 
	 * @param url Hashed url for cached image
	 * @return Bitmap data or null if not in cache
	 */
	private Bitmap bitmapFromCache(String url) {				
		if (m_cache.containsKey(url)) {			
			WeakReference<Bitmap> wbit = m_cache.get(url);							
			if (wbit != null) {			
				Bitmap bit = wbit.get();
				if (bit == null) m_cache.remove(url);
				return bit;
			}
		}		
		
		return null;
	}
}
