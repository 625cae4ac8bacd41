package com.draratro.smarttennissensor.util;

import android.graphics.Bitmap;

/**
 * Bitmap cache class.
 */
public final class BitmapCache {
	/** instance of BitmapCache */
	private static BitmapCache instance = null;
	/** cache */
	private android.support.v4.util.LruCache<String, Bitmap>
			cache = null;
	/** max memory size */
	private int maxMemory = 0;
	/** max cache size */
	private static int maxCacheSize = 0;

	/**
	 * Constructor.
	 */
	private BitmapCache() {
		// maxMemory is in bytes and is cast to int; the cache gets 15%, e.g. 256 MiB gives about
		// 38 MiB.
		int memoryClass = (int) Runtime.getRuntime().maxMemory();
		this.maxMemory = memoryClass;
		maxCacheSize = (int) (memoryClass * 0.15F);
	}

	public static synchronized BitmapCache getInstance() {
		if( instance == null ){
			instance = new BitmapCache();

			instance.cache = new android.support.v4.util.LruCache<String, Bitmap>(
					maxCacheSize ) {
				// size of an entry in bytes
				@Override
				protected int sizeOf( String key, Bitmap bitmap ) {
					// Entry size is counted in bytes so it is measured in the same unit as
					// maxCacheSize.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
		return instance;
	}

	/**
	 * get bitmap
	 *
	 * @param key
	 * @return bitmap
	 */
	public Bitmap getBitmap( String key ) {
		return this.cache.get( key );
	}

	/**
	 * put bitmap
	 *
	 * @param key
	 * @param bitmap
	 */
	public void putBitmap( String key, Bitmap bitmap ) {
		// An existing entry for the key is kept and the new bitmap is ignored.
		if( this.getBitmap( key ) == null ){
			this.cache.put( key, bitmap );
		}
	}

	/**
	 * peek bitmap
	 *
	 * @param key
	 * @return bitmap
	 */
	public Bitmap peekBitmap( String key ) {
		return this.cache.remove( key );
	}

	/**
	 * clear cache
	 */
	public void clear() {
		this.cache.evictAll();
	}
}
