/*
 * Holds a per-instance in-memory bitmap LRU cache, sized to one eighth of the heap limit, for
 * subclasses to fill and read by string key. isDialog tells from the fragment tag whether it is
 * shown as a dialog.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.Bitmap;

import androidx.fragment.app.DialogFragment;

import androidx.collection.LruCache;

//--------------------------------------------------------------------------------------------------
// Dialog fragment with an in-memory bitmap cache
//
//--------------------------------------------------------------------------------------------------
public class BitmapCacheDialogFragment extends DialogFragment
{
	public static final String ARG_WAYPOINT_INDEX = "ARG_WAYPOINT_INDEX";
	public static final String ARG_START_END_ICON_NAME = "ARG_START_END_ICON_NAME";
	public static final String ARG_WAYPOINT_SYMBOL_NAME = "ARG_WAYPOINT_SYMBOL_NAME";
	public static final String ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON = "ARG_WAYPOINT_SET_ICON_OR_SYMBOL_ICON";

	public static final int CHOOSE_ICON_FROM_FILESYSTEM = 0;
	public static final int CHOOSE_ICON_FROM_LIBRARY_MARKER = 1;
	public static final int CHOOSE_ICON_FROM_LINKED_IMAGES = 2;

	protected LruCache mBitmapCache = null;

	public boolean isDialog()
	{
		// True only when a tag is set and contains "DIALOG"; an untagged instance is never treated
		// as a dialog.
		return getTag() != null && getTag().contains("DIALOG");
	}

	public Bitmap getBitmapFromBitmapCache(String key)
	{
		return (Bitmap) mBitmapCache.get(key);
	}

	public void addBitmapToBitmapCache(String key, Bitmap bitmap)
	{
		// Adds only when the key is absent, so an existing entry is never replaced.
		if (getBitmapFromBitmapCache(key) == null)
			mBitmapCache.put(key, bitmap);
	}

	public BitmapCacheDialogFragment()
	{
		super();

		// Heap limit in KB. For example, a 256 MB limit gives 262144 KB, so the cache size is
		// 32768 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache
		final int cacheSize = maxMemory / 8;

		// Create an LRU cache for bitmaps
		mBitmapCache = new LruCache(cacheSize)
		{
			// Row bytes times height, in KB; integer division rounds down, so a bitmap under 1 KB
			// counts as 0.
			public int sizeOf(String key, Bitmap bitmap)
			{
				// Measure a cached bitmap in kilobytes
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}

			// Generic entry point used by the cache; it casts and forwards to the typed overload.
			@Override
			public int sizeOf(Object key, Object value)
			{
				return sizeOf((String) key, (Bitmap) value);
			}
		};
	}
}
