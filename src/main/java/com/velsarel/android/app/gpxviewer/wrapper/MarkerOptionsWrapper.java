/*
 * Collects marker settings in a map-independent form and turns them into Google Maps MarkerOptions
 * on demand. Setters only store values, except setIcon, which also derives an icon descriptor.
 * toGoogleMarkerOptions copies position, texts, anchors, visibility, flatness, rotation, alpha,
 * z-index and that descriptor. Offset, sprite and the raw bitmap stay available only through the
 * getters.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerOptionsWrapper
{
    /**
     * Starts at 0,0 rather than null, so toGoogleMarkerOptions succeeds unless setPosition(null)
     * was called.
     */
    private LatLng mLatLng = new LatLng(0, 0);
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private String mTitle = "";
    private String mSnippet = "";
    private Bitmap mIcon = null;
    private BitmapDescriptor mIconDescriptor = null;
    /**
     * Anchors are fractions of the icon: 0.5, 1.0 puts the icon's bottom centre on the position,
     * and the info-window anchor 0.5, 0.0 below uses its top centre.
     */
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;
    private boolean mVisible = true;
    private boolean mFlat = false;
    private float mRotation = 0.0f;
    private float mInfoWindowAnchorU = 0.5f;
    private float mInfoWindowAnchorV = 0.0f;
    private float mAlpha = 1.0f;
    private float mZIndex = 1.0f;

    /**
     * Sprite resource name and size as given to setSprite; empty name and 0 size until then.
     */
    private String mSprite = "";
    private int mSpriteWidth = 0;
    private int mSpriteHeight = 0;

    public MarkerOptionsWrapper()
    {

    }

    public float getAlpha()
    {
        return mAlpha;
    }

    public float getAnchorU()
    {
        return mAnchorU;
    }

    public float getAnchorV()
    {
        return mAnchorV;
    }

    public boolean getFlat()
    {
        return mFlat;
    }

    public Bitmap getIcon()
    {
        return mIcon;
    }

    public float getInfoWindowAnchorU()
    {
        return mInfoWindowAnchorU;
    }

    public int getOffsetX()
    {
        return mOffsetX;
    }

    public int getOffsetY()
    {
        return mOffsetY;
    }

    public LatLng getPosition()
    {
        return mLatLng;
    }

    public float getRotation()
    {
        return mRotation;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public String getSprite()
    {
        return mSprite;
    }

    public int getSpriteHeight()
    {
        return mSpriteHeight;
    }

    public int getSpriteWidth()
    {
        return mSpriteWidth;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public boolean getVisible()
    {
        return mVisible;
    }

    public float getZIndex()
    {
        return mZIndex;
    }

    public void setAlpha(float mAlpha)
    {
        this.mAlpha = mAlpha;
    }

    public void setAnchor(float anchorU, float anchorV)
    {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setFlat(boolean flat)
    {
        mFlat = flat;
    }

    /**
     * The descriptor, not the bitmap, is what reaches MarkerOptions. If fromBitmap throws, the
     * exception is dropped and mIconDescriptor keeps its previous value. The Google options then
     * carry the older icon, or none, while getIcon returns the new bitmap.
     */
    public void setIcon(Bitmap icon)
    {
        mIcon = icon;

        try
        {
            mIconDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        }
        catch (Exception e)
        {

        }
    }

    public void setInfoWindowAnchorU(float infoWindowAnchorU)
    {
        mInfoWindowAnchorU = infoWindowAnchorU;
    }

    public float setInfoWindowAnchorV()
    {
        return mInfoWindowAnchorV;
    }

    public void setInfoWindowAnchorV(float infoWindowAnchorV)
    {
        mInfoWindowAnchorV = infoWindowAnchorV;
    }

    public void setOffset(int offsetX, int offsetY)
    {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    public void setPosition(LatLng position)
    {
        mLatLng = position;
    }

    public void setRotation(float rotation)
    {
        mRotation = rotation;
    }

    public void setSnippet(String snippet)
    {
        mSnippet = snippet;
    }

    public void setSprite(String resourceName, int spriteWidth, int spriteHeight)
    {
        mSprite = resourceName;
        mSpriteWidth = spriteWidth;
        mSpriteHeight = spriteHeight;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public void setZIndex(float zIndex)
    {
        mZIndex = zIndex;
    }

    public MarkerOptions toGoogleMarkerOptions()
    {
        // Default marker options
        MarkerOptions markerOptions = new MarkerOptions();

        // A null position is refused by MarkerOptions.position with an IllegalArgumentException
        // (missing argument), so no options are returned.
        if (mLatLng != null)
        {
            markerOptions.position(mLatLng);
            markerOptions.title(mTitle);
            markerOptions.snippet(mSnippet);
            markerOptions.anchor(mAnchorU, mAnchorV);
            markerOptions.visible(mVisible);
            markerOptions.flat(mFlat);
            markerOptions.rotation(mRotation);
            markerOptions.infoWindowAnchor(mInfoWindowAnchorU, mInfoWindowAnchorV);
            markerOptions.alpha(mAlpha);
            markerOptions.zIndex(mZIndex);

            // Without a descriptor, for example when setIcon was never called, the icon field is
            // left as MarkerOptions created it.
            if (mIconDescriptor != null)
            {
                try
                {
                    markerOptions.icon(mIconDescriptor);
                }
                catch (Exception e)
                {

                }
            }

            return markerOptions;
        }
        else
        {
            return null;
        }
    }
}
