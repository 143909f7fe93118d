/*
 * The outcome of showing an image: success or one of four failures.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ImageShowResult {
    FAILED_NOT_LOADED,
    FAILED_OUT_OF_MEMORY,
    FAILED_DOWNLOAD_IMAGES_DISABLED,
    FAILED_NOT_CONNECTED,
    SUCCESS;
}
