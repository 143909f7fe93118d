/*
 * Matches file names and paths against the extensions of a FileBrowserFilterType. All comparisons
 * ignore case, so "TRIP.GPX" is a track file like "trip.gpx".
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;

import java.util.Locale;

public class FileBrowserFilterTypeFiles extends FileBrowserFilterTypeFilesBase {

    /**
     * True when the path (or bare file name) ends with the given extension, e.g. ".gpx" matches
     * "/sdcard/trip.GPX" but not "/sdcard/trip.gpx.bak". A null path matches nothing.
     */
    public static boolean filePathContainsFilterString(String filter, String filePath) {
        return filePath != null && filter != null
                && filePath.toLowerCase(Locale.ROOT).endsWith(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * True when the path ends with one of the extensions of the filter type.
     */
    public static boolean filePathContainsFilterType(FileBrowserFilterType filterType, String filePath) {
        for (String filter : getFileTypes(filterType)) {
            if (filePathContainsFilterString(filter, filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the extension (with its dot, e.g. ".png") is one of those of the filter type.
     */
    public static boolean filterTypeContainsExtension(FileBrowserFilterType filterType, String fileExt) {
        for (String filter : getFileTypes(filterType)) {
            if (filter.equalsIgnoreCase(fileExt)) {
                return true;
            }
        }
        return false;
    }
}
