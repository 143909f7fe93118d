package com.velsarel.android.app.gpxviewer.enumeration;

public enum TrackFileType {
    /* GPS Exchange Format */
    GPX,

    /* Keyhole Markup Language */
    KML,

    LOC,

    LOC_SIMPLE,

    NONE
}
