/*
 * The export outcome: success, or one of three named failure causes.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ExporterResult {
    FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE,
    FAILED_CANNOT_WRITE,
    FAILED_ERROR_WHILE_EXPORTING,
    SUCCESS
}
