package com.velsarel.android.app.gpxviewer.enumeration;

public enum MBTilesDataType
{
    // Vector data type.
    VECTOR,

    // Raster data type.
    RASTER
}
