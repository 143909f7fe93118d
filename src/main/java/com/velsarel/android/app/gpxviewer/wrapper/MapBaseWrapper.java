/*
 * Base class of MapWrapper. It keeps the id of the marker MainActivity places for a Panoramio
 * photo (-1 while there is none), read and set through getPanoramioPhotoMarker and
 * setPanoramioPhotoMarker. The activity itself is kept by MapWrapper.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MapBaseWrapper
{
    protected int mPanoramioPhotoMarker = -1;

    public MapBaseWrapper(AppCompatActivity activity)
    {
    }

    public int getPanoramioPhotoMarker()
    {
        return mPanoramioPhotoMarker;
    }

    public void setPanoramioPhotoMarker(int panoramioPhotoMarker)
    {
        mPanoramioPhotoMarker = panoramioPhotoMarker;
    }
}
