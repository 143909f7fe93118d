/*
 * Names four export formats and maps a track file type and compression flag onto one.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ExportTracksFileType {
    GPX,
    GPZ,
    KML,
    KMZ;

    /**
     * GPX and KML give their compressed or plain form, so (KML, true) gives KMZ; any other type,
     * or null, returns null.
     */
    public static ExportTracksFileType convertTracksFileType(TrackFileType trackFileType, boolean isCompressed) {
        if (trackFileType == TrackFileType.GPX) {
            if (isCompressed) {
                return GPZ;
            } else {
                return GPX;
            }
        } else if (trackFileType == TrackFileType.KML) {
            if (isCompressed) {
                return KMZ;
            } else {
                return KML;
            }
        } else {
            return null;
        }
    }
}
