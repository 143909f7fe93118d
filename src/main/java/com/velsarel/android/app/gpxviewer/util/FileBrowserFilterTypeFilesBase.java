/*
 * The file extensions each FileBrowserFilterType lists, each with its leading dot, in the order the
 * browser counts and shows them. Compressed tracks (.gpz, .kmz) follow their plain format. The file
 * browser builds icon names from these: "file_icon_" plus the extension without its dot (.gpz and
 * .kmz take the gpx and kml icons).
 */
package com.velsarel.android.app.gpxviewer.util;

import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;

public class FileBrowserFilterTypeFilesBase {

    private static final String[] FILE_TYPES_TRACKS = {".gpx", ".gpz", ".kml", ".kmz", ".loc"};
    private static final String[] FILE_TYPES_IMAGES = {".jpg", ".jpeg", ".png"};
    private static final String[] FILE_TYPES_CONFIGURATIONS = {".cfg"};
    private static final String[] FILE_TYPES_NONE = {};

    /**
     * Returns the extensions listed for the given filter type; a directory-only type gets an empty
     * array, so its directories show zero counts and no files.
     */
    public static String[] getFileTypes(FileBrowserFilterType filterType) {
        switch (filterType) {
            case TRACKS:
            case DIRECTORY_TRACKS:
                return FILE_TYPES_TRACKS;
            case MARKER_IMAGES:
            case DIRECTORY_SCREENSHOTS:
                return FILE_TYPES_IMAGES;
            case CONFIGURATIONS:
                return FILE_TYPES_CONFIGURATIONS;
            default:
                return FILE_TYPES_NONE;
        }
    }
}
