/*
 * Abstract handle to one marker already on the map, so callers can read and change it without
 * knowing the map backend. Implementations supply all getters, setters and info-window control.
 * The only shared logic decides whether an info window has anything to show.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.util.Text;

public abstract class MarkerWrapper
{
    public abstract float getAlpha();
    public abstract float getAnchorU();
    public abstract float getAnchorV();
    public abstract boolean getFlat();
    public abstract boolean getInfoWindowShown();
    public abstract LatLng getPosition();
    public abstract float getRotation();
    public abstract String getSnippet();
    public abstract String getSprite();
    public abstract int getSpriteHeight();
    public abstract int getSpriteWidth();
    public abstract String getTitle();
    public abstract float getZIndex();

    public abstract void hideInfoWindow();

    public abstract void setAlpha(float alpha);
    public abstract void setAnchor(float anchorU, float anchorV);
    public abstract void setFlat(boolean flat);
    public abstract void setIcon(Bitmap icon);
    public abstract void setPosition(LatLng latLng);
    public abstract void setRotation(float rotation);
    public abstract void setSnippet(String snippet);
    public abstract void setSprite(String resourceName, int spriteWidth, int spriteHeight);
    public abstract void setTitle(String title);
    public abstract void setVisibility(boolean visible);
    public abstract void setZIndex(float zIndex);

    public abstract void showInfoWindow();

    public abstract boolean getVisibility();

    /**
     * True when the title is non-empty after Text.removeBeginningNumberFromTitle, or when the
     * snippet is non-null and non-empty; && binds tighter than ||, so the snippet test is the
     * second alternative. Example: an empty title and an empty snippet give false.
     */
    public boolean canShowInfoWindow()
    {
        String title = Text.removeBeginningNumberFromTitle(getTitle());
        boolean hasTitle = title != null && !title.equals("");

        return hasTitle || getSnippet() != null && !getSnippet().equals("");
    }
}
