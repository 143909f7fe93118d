package com.velsarel.android.app.gpxviewer.enumeration;

public enum SegmentsShowType {
    /* By the actual track segments in the loaded file */
    TRACK_SEGMENTS,
    SEG_50_M,
    SEG_100_M,
    SEG_200_M,
    SEG_500_M,
    SEG_1000_M,

    /* User defined custom value */
    CUSTOM
}
