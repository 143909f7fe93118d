/*
 * Locates, measures and trims the app's on-disk caches: track files, online map tiles, two image
 * folders, a shared map-image folder and the rest of the platform cache. Each dedicated cache is a
 * subfolder that getCacheDirBase resolves under the external cache dir, or under the internal one
 * when external storage is absent. There are two ways to clean. The clean*Dir methods either empty
 * a folder fully or empty it only once it exceeds its cap, while the clean*ToMaxSize methods call
 * cleanDirToMaxSize to drop the oldest files. Tile and image file names are the hex form of
 * the SHA-256 digest of the URL or link text.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.util.Patterns;

import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.codec.binary.Hex;

import unnamed.FragmentTransactionHelper;
import org.apache.commons.codec.digest.DigestUtils;

public class DiskCache extends DiskCacheBase {
    /**
     * Caps use the units returned by FileSystem.getDirSize, and each is compared against a whole
     * folder's recursive total.
     */
    public static final int CACHE_DIR_TRACKS_FILES_MAX_SIZE = 52428800;
    public static final int CACHE_DIR_ONLINE_MAPS_MAX_SIZE = 62914560;
    public static final int CACHE_DIR_IMAGES_MAX_SIZE = 41943040;
    public static final int CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE = 83886080;

    /**
     * Subfolder names joined to the cache root by getCacheDirBase. OTHER_CACHE_FILE_CONDITION
     * excludes the folders resolved from the tracks, online maps and both image names.
     */
    public static final String CACHE_DIR_TRACKS_FILES = "tracks_files";
    public static final String CACHE_DIR_ONLINE_MAPS = "online_maps";
    public static final String CACHE_DIR_IMAGES = "images";
    public static final String CACHE_DIR_IMAGES_ORIGINAL = "images_original";
    public static final String CACHE_DIR_TRACKBOOK_TRACKS_FILES = "trackbook_tracks_files";

    /**
     * Lives under the internal files dir rather than a cache dir.
     */
    public static final String SHARE_DIR_MAP_IMAGES = "images_map";



    /**
     * Trims a folder by age instead of wiping it. Nothing happens when dir is null or its
     * recursive size is within maxSize. Otherwise every subfolder is removed whole. Loose files
     * are then deleted oldest first until the total is at most 90 % of maxSize or no files remain.
     * With CACHE_DIR_TRACKS_FILES_MAX_SIZE, for example, the stop threshold is 52428800 * 0.9 =
     * 47185920. The context argument is not read.
     */
    public static void cleanDirToMaxSize(Context context, String dir, int maxSize) {
        if (dir != null) {
            int dirSize = FileSystem.getDirSize(dir, true);
            if (dirSize > maxSize) {
                File[] files = new File(dir).listFiles();
                ArrayList<File> fileList = new ArrayList<>();

                for (File file : files) {
                    if (file.isDirectory()) {
                        // Subdirectories are removed entirely
                        FileSystem.cleanDir(file.getAbsolutePath(), true);
                        // cleanDir empties the folder first because File.delete removes only empty
                        // directories.
                        file.delete();
                    } else {
                        fileList.add(file);
                    }
                }

                new ListItemFile.ListItemFileComparator();

                // Oldest files first
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        // Ascending lastModified keeps index 0 as the oldest remaining file.
                        // Collections.sort is stable, so files with equal times keep their listing
                        // order.
                        return Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
                    }
                });

                // Remove oldest files until the dir shrinks to 90 % of the maximum size
                while (dirSize > maxSize * 0.9 && fileList.size() > 0) {
                    fileList.get(0).delete();
                    fileList.remove(0);
                    // The size is re-read from disk after each delete. A failed delete leaves the
                    // size unchanged, but the file still leaves the list, so the loop ends once
                    // the list is empty.
                    dirSize = FileSystem.getDirSize(dir, true);
                }
            }
        }
    }

    /**
     * Returns the subfolder path, or null when no cache root exists or the folder could not be
     * created.
     */
    public static String getTrackFilesCacheDir(Context context) {
        return getCacheDirBase(context, CACHE_DIR_TRACKS_FILES);
    }

    public static int getTracksFilesCacheDirSize(Context context) {
        String cacheDir = getTrackFilesCacheDir(context);
        return FileSystem.getDirSize(cacheDir, true);
    }

    public static void cleanTrackFilesCacheDir(Context context) {
        cleanTrackFilesCacheDir(context, false);
    }

    /**
     * clearAll empties the folder unconditionally. Otherwise the folder is emptied completely, not
     * trimmed, but only when it exceeds CACHE_DIR_TRACKS_FILES_MAX_SIZE.
     * cleanTrackFilesCacheDirToMaxSize keeps the newest files instead.
     */
    public static void cleanTrackFilesCacheDir(Context context, boolean clearAll) {
        String cacheDir = getTrackFilesCacheDir(context);

        if (cacheDir != null) {
            if (clearAll) {
                FileSystem.cleanDir(cacheDir, true); // Clean all
            } else {
                // Conditional clean the dir (according to maximum allowed size)
                int cacheDirSize = FileSystem.getDirSize(cacheDir, true);
                if (cacheDirSize > CACHE_DIR_TRACKS_FILES_MAX_SIZE) {
                    FileSystem.cleanDir(cacheDir, true);
                }
            }
        }
    }

    public static void cleanTrackFilesCacheDirToMaxSize(Context context) {
        cleanDirToMaxSize(context, getTrackFilesCacheDir(context), CACHE_DIR_TRACKS_FILES_MAX_SIZE);
    }



    public static String getOnlineMapsCacheDir(Context context) {
        return getCacheDirBase(context, CACHE_DIR_ONLINE_MAPS);
    }

    public static int getOnlineMapsCacheDirSize(Context context) {
        String cacheDir = getOnlineMapsCacheDir(context);
        return FileSystem.getDirSize(cacheDir, true);
    }

    public static void cleanOnlineMapsCacheDir(Context context) {
        cleanOnlineMapsCacheDir(context, false);
    }

    /**
     * Mirrors cleanTrackFilesCacheDir with CACHE_DIR_ONLINE_MAPS_MAX_SIZE: a full wipe when
     * clearAll is set or the folder is over the cap, otherwise nothing.
     */
    public static void cleanOnlineMapsCacheDir(Context context, boolean clearAll) {
        String cacheDir = getOnlineMapsCacheDir(context);

        if (cacheDir != null) {
            if (clearAll) {
                FileSystem.cleanDir(cacheDir, true);
            } else {
                // Conditional clean the dir (according to maximum allowed size)
                int cacheDirSize = FileSystem.getDirSize(cacheDir, true);
                if (cacheDirSize > CACHE_DIR_ONLINE_MAPS_MAX_SIZE) {
                    FileSystem.cleanDir(cacheDir, true);
                }
            }
        }
    }

    public static void cleanOnlineMapsCacheDirToMaxSize(Context context) {
        cleanDirToMaxSize(context, getOnlineMapsCacheDir(context), CACHE_DIR_ONLINE_MAPS_MAX_SIZE);
    }

    /**
     * The tile path is the online-maps folder, a separator, then a key derived from the full URL
     * text. Each distinct URL string maps to one flat file name, with no subfolders.
     */
    public static String getOnlineMapTilePathForTileUrl(Context context, URL url) {
        final String DIR_SEPARATOR = File.separator;

        StringBuilder cacheDirOnlineMapTilesBuilder = FragmentTransactionHelper.newStringBuilder(DiskCache.getOnlineMapsCacheDir(context));
        cacheDirOnlineMapTilesBuilder.append(DIR_SEPARATOR);
        // Hex.encodeHex emits two lowercase hex characters per hash byte, so the key is usable as
        // a file name.
        cacheDirOnlineMapTilesBuilder.append(new String(Hex.encodeHex(DigestUtils.sha256(url.toString()))));

        return cacheDirOnlineMapTilesBuilder.toString();
    }


    public static String getImagesCacheDir(Context context, boolean originalImages) {
        return getCacheDirBase(context, originalImages ? CACHE_DIR_IMAGES_ORIGINAL : CACHE_DIR_IMAGES);
    }

    public static int getImagesCacheDirSize(Context context) {
        String cacheDir = getImagesCacheDir(context, false);
        String cacheOriginalDir = getImagesCacheDir(context, true);
        return FileSystem.getDirSize(cacheDir, true) + FileSystem.getDirSize(cacheOriginalDir, true);
    }

    public static void cleanImagesCacheDirs(Context context) {
        cleanImagesCacheDirs(context, false);
    }

    /**
     * Cleans the two image folders independently. With clearAll both are emptied, waypoint icons
     * included. Otherwise, once the images folder is over CACHE_DIR_IMAGES_MAX_SIZE, it is cleaned
     * with a condition that spares files used as custom waypoint icons. Once the original-images
     * folder is over its cap, it is emptied without that guard.
     */
    public static void cleanImagesCacheDirs(final Context context, boolean clearAll) {
        String cacheDir = getImagesCacheDir(context, false);
        String cacheOriginalDir = getImagesCacheDir(context, true);

        if (cacheDir != null) {
            if (clearAll) {
                FileSystem.cleanDir(cacheDir, true);
            } else {
                // Conditional clean the dir (according to maximum allowed size)
                int cacheDirSize = FileSystem.getDirSize(cacheDir, true);
                if (cacheDirSize > CACHE_DIR_IMAGES_MAX_SIZE) {
                    // The condition returns false to protect a file. For each candidate file it
                    // scans every waypoint of all loaded tracks files, so the cost grows with
                    // files times waypoints.
                    FileSystem.cleanDir(cacheDir, true, new FileSystem.FileCondition() {
                        @Override
                        public boolean onFileCondition(File file) {
                            // Don't allow to remove icons needed for used waypoints

                            boolean condition = true;

                            // Find waypoints with custom icons and check if they use the given image file,
                            // if so, don't allow to remove it
                            TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();
                            GlobalTracksFilesIndex index = tracksFiles.getWaypointFirstIndex();

                            // The walk runs from getWaypointFirstIndex through
                            // getWaypointNextIndex until a null index. With no waypoints the file
                            // stays removable.
                            while (index != null) {
                                Waypoint waypoint = tracksFiles.getWaypoint(index);

                                // Only waypoints flagged mCustomIcon count, and their stored icon
                                // path must equal the file's absolute path as an exact string.
                                if (waypoint.mCustomIcon && waypoint.mIcon.equals(file.getAbsolutePath())) {
                                    condition = false;
                                    break;
                                }

                                // Get next waypoint index
                                index = tracksFiles.getWaypointNextIndex(index);
                            }

                            return condition;
                        }
                    });

                }
            }
        }

        if (cacheOriginalDir != null) {
            if (clearAll) {
                FileSystem.cleanDir(cacheOriginalDir, true); // Clean all
            } else {
                // Conditional clean the dir (according to maximum allowed size)
                int cacheOriginalDirSize = FileSystem.getDirSize(cacheOriginalDir, true);
                if (cacheOriginalDirSize > CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE) {
                    FileSystem.cleanDir(cacheOriginalDir, true);
                }
            }
        }
    }

    /**
     * Each image folder is trimmed by age against its own cap. This path applies no waypoint-icon
     * guard.
     */
    public static void cleanImagesCacheDirsToMaxSize(Context context) {
        cleanDirToMaxSize(context, getImagesCacheDir(context, false), CACHE_DIR_IMAGES_MAX_SIZE);
        cleanDirToMaxSize(context, getImagesCacheDir(context, true), CACHE_DIR_IMAGES_ORIGINAL_MAX_SIZE);
    }

    /**
     * Returns null when the chosen folder is unavailable or empty, or when the link does not fully
     * match Patterns.WEB_URL. Otherwise the file name is derived from the link as for map tiles,
     * so the same link always maps to the same path within a folder.
     */
    public static String getImageCachePathForLink(Context context, String link, boolean originalImage) {
        String cacheDir = getImagesCacheDir(context, originalImage);
        if (cacheDir != null && !cacheDir.equals("")) {
            if (Patterns.WEB_URL.matcher(link).matches()) {
                final String DIR_SEPARATOR = File.separator;

                StringBuilder pathBuilder = new StringBuilder(cacheDir);
                pathBuilder.append(DIR_SEPARATOR);
                pathBuilder.append(new String(Hex.encodeHex(DigestUtils.sha256(link))));

                return pathBuilder.toString();
            }
        }

        return null;
    }



    /**
     * The path is only computed here; the folder is not created.
     */
    public static String getMapImagesShareDir(Context context) {
        StringBuilder pathBuilder = new StringBuilder(context.getFilesDir().getAbsolutePath());
        return FragmentTransactionHelper.joinPath(pathBuilder, File.separator, SHARE_DIR_MAP_IMAGES);
    }

    /**
     * The folder's contents go first so that the final delete of the folder itself can succeed.
     */
    public static void cleanMapImagesShareDir(Context context) {
        String cacheDir = getMapImagesShareDir(context);
        if (cacheDir != null) {
            FileSystem.cleanDir(cacheDir, true);

            // Remove main dir as well
            File cacheFile = new File(cacheDir);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }



    public static String getCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * Falls back to the internal cache dir, so the dedicated subfolders live on external storage
     * whenever it is available. Returns null only when both dirs are unavailable.
     */
    public static String getExternalCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            // Fall back to the internal cache dir
            cacheDir = context.getCacheDir();
        }
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * Measures everything in the platform cache roots except the dedicated folders. When external
     * storage fell back to internal, the two paths are equal, compared case-insensitively. In that
     * case only one root is measured, so it is not counted twice.
     */
    public static int getOtherCacheSize(Context context) {
        String cacheDir = getCacheDir(context);
        String externalCacheDir = getExternalCacheDir(context);

        if (cacheDir != null && externalCacheDir != null && !cacheDir.equalsIgnoreCase(externalCacheDir)) {
            // Return sum of cache dir and external cache dir
            return FileSystem.getDirSize(cacheDir, true, OTHER_CACHE_FILE_CONDITION) +
                    FileSystem.getDirSize(externalCacheDir, true, OTHER_CACHE_FILE_CONDITION);
        } else {
            return FileSystem.getDirSize(cacheDir, true, OTHER_CACHE_FILE_CONDITION);
        }
    }

    /**
     * Uses the same root selection as getOtherCacheSize, and the condition leaves the dedicated
     * folders to their own clean methods. Nothing happens when the internal cache dir is null.
     */
    public static void cleanOtherCache(Context context) {
        String cacheDir = getCacheDir(context);
        String externalCacheDir = getExternalCacheDir(context);

        if (cacheDir != null && externalCacheDir != null && !cacheDir.equalsIgnoreCase(externalCacheDir)) {
            // Clean cache dir and external cache dir
            FileSystem.cleanDir(cacheDir, true, OTHER_CACHE_FILE_CONDITION);
            FileSystem.cleanDir(externalCacheDir, true, OTHER_CACHE_FILE_CONDITION);
        } else if (cacheDir != null) {
            // Clean cache dir
            FileSystem.cleanDir(cacheDir, true, OTHER_CACHE_FILE_CONDITION);
        }
    }


}
