/*
 * Shared helpers behind DiskCache: resolving and creating a named subfolder of the cache root, and
 * building the cache screen's labels and their matching clear actions. getCacheItems and
 * getClearCacheCallbacks act as parallel arrays: index 0 is images, 1 online maps, 2 tracks files
 * and 3 other cache. The label at position i is therefore cleared by the callback at the same
 * position, and both must change together. OTHER_CACHE_FILE_CONDITION links the generic clean to
 * the dedicated folders by excluding them.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.File;

import unnamed.FragmentTransactionHelper;

public class DiskCacheBase {
    // Accepts every file except the app's own dedicated cache dirs
    protected static final FileSystem.FileCondition OTHER_CACHE_FILE_CONDITION = new FileSystem.FileCondition() {
        // The four folders are resolved once, through the application context, when this instance
        // is built during class initialization. Resolving them also creates them via
        // getCacheDirBase, and later changes in storage state are not picked up.
        private String mImagesCacheDir = DiskCache.getImagesCacheDir(MainApplication.getAppContext(), false);
        private String mImagesOriginalCacheDir = DiskCache.getImagesCacheDir(MainApplication.getAppContext(), true);
        private String mOnlineMapsCacheDir = DiskCache.getOnlineMapsCacheDir(MainApplication.getAppContext());
        private String mTracksFilesCacheDir = DiskCache.getTrackFilesCacheDir(MainApplication.getAppContext());

        private File mImagesCacheDirFile = mImagesCacheDir != null ? new File(mImagesCacheDir) : null;
        private File mImagesOriginalCacheDirFile = mImagesOriginalCacheDir != null ? new File(mImagesOriginalCacheDir) : null;
        private File mOnlineMapsCacheDirFile = mOnlineMapsCacheDir != null ? new File(mOnlineMapsCacheDir) : null;
        private File mTracksFilesCacheDirFile = mTracksFilesCacheDir != null ? new File(mTracksFilesCacheDir) : null;

        @Override
        public boolean onFileCondition(File file) {
            // File.compareTo compares abstract pathnames, so only the same path form matches. A
            // folder that could not be resolved is null and excludes nothing.
            if ((mImagesCacheDirFile == null || file.compareTo(mImagesCacheDirFile) != 0) &&
                    (mImagesOriginalCacheDirFile == null || file.compareTo(mImagesOriginalCacheDirFile) != 0) &&
                    (mOnlineMapsCacheDirFile == null || file.compareTo(mOnlineMapsCacheDirFile) != 0) &&
                    (mTracksFilesCacheDirFile == null || file.compareTo(mTracksFilesCacheDirFile) != 0)) {
                return true;
            }

            return false;
        }
    };


    /**
     * Joins relPath to the root from getExternalCacheDir and creates the folder with a single
     * mkdir if it is missing. Returns the path only if the folder exists afterwards. Returns null
     * for a null or empty root, or when creation failed.
     */
    public static String getCacheDirBase(Context context, String relPath) {
        String cacheDir = DiskCache.getExternalCacheDir(context);

        if (cacheDir != null && !cacheDir.equals("")) {
            StringBuilder pathBuilder = new StringBuilder(cacheDir);
            cacheDir = FragmentTransactionHelper.joinPath(pathBuilder, File.separator, relPath);
            File cacheDirFile = new File(cacheDir);

            if (!cacheDirFile.exists()) {
                cacheDirFile.mkdir();
            }

            if (cacheDirFile.exists()) {
                return cacheDir;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Appends a newline and the formatted size to the first four labels from R.array.cache_items.
     * Any further labels are returned unchanged. Each size walks its folders recursively on the
     * calling thread.
     */
    public static String[] getCacheItems(ContextThemeWrapper context) {
        String[] cacheItems = context.getResources().getStringArray(R.array.cache_items);

        for (int i = 0; i < cacheItems.length; i++) {
            if (i == 0) {
                cacheItems[i] += "\n" + Unit.formatFileSize(DiskCache.getImagesCacheDirSize(context));
            } else if (i == 1) {
                cacheItems[i] += "\n" + Unit.formatFileSize(DiskCache.getOnlineMapsCacheDirSize(context));
            } else if (i == 2) {
                cacheItems[i] += "\n" + Unit.formatFileSize(DiskCache.getTracksFilesCacheDirSize(context));
            } else if (i == 3) {
                cacheItems[i] += "\n" + Unit.formatFileSize(DiskCache.getOtherCacheSize(context));
            }
        }

        return cacheItems;
    }

    /**
     * Each callback wipes its cache fully with clearAll set. The exception is the other-cache
     * callback, which always spares the dedicated folders.
     */
    public static SimpleCallback[] getClearCacheCallbacks(final Context context) {
        SimpleCallback[] simpleCallback = new SimpleCallback[]{
                new SimpleCallback() {
                    @Override
                    public void call() {
                        DiskCache.cleanImagesCacheDirs(context, true);
                    }
                },
                new SimpleCallback() {
                    @Override
                    public void call() {
                        DiskCache.cleanOnlineMapsCacheDir(context, true);
                    }
                },
                new SimpleCallback() {
                    @Override
                    public void call() {
                        DiskCache.cleanTrackFilesCacheDir(context, true);
                    }
                },
                new SimpleCallback() {
                    @Override
                    public void call() {
                        DiskCache.cleanOtherCache(context);
                    }
                }
        };

        return simpleCallback;
    }



}
