/*
 * Builds a tracks file's cache path from the track files cache directory and the file's hash, and
 * by default reports that a file exists.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.util.DiskCache;

import java.io.File;

public class TracksFileBase {

    /**
     * Returns path to a file in a cache directory.
     *
     * @param context Context
     *
     * @return path to a file in a cache directory. If directory is not available, returns null
     */
    public String getCacheFilePath(Context context) {
        String path = null;
        String cacheDir = DiskCache.getTrackFilesCacheDir(context);

        if (cacheDir != null) {
            // Casts this to TracksFile to read mFileHash, so calling it on an object that is not a
            // TracksFile throws ClassCastException. For example, cache directory /c and hash ab
            // give /c/ab.
            path = new StringBuilder(cacheDir).append(File.separator).append(((TracksFile) this).mFileHash).toString();
        }

        return path;
    }

    public boolean hasFile() {
        return true;
    }
}
