/*
 * Mutable holder for one entry in a drag-and-drop list, made of a name, a description, an int
 * value, an int colour-filter value and a drawable. The constructor sets all five, and each one
 * can then be read or replaced through its getter and setter, or directly because the fields are
 * public.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.drawable.Drawable;

@SuppressWarnings("WeakerAccess")
public class ListItemDragAndDrop {

    public String mName;
    public String mDescription;
    public int mData;
    public int mColorFilterImage;
    /**
     * May be null, because ListItemDragAndDropColor passes null here.
     */
    public Drawable mDrawable;

    /**
     * Stores each argument as given, with no checks, so null strings or a null drawable are kept.
     */
    public ListItemDragAndDrop(String name, String description, int data, int colorFilterImage, Drawable drawable) {
        mName = name;
        mDescription = description;
        mData = data;
        mColorFilterImage = colorFilterImage;
        mDrawable = drawable;
    }

    public int getColorFilterImage() {
        return mColorFilterImage;
    }

    public int getData() {
        return mData;
    }

    public String getDescription() {
        return mDescription;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getName() {
        return mName;
    }

    public void setColorFilterImage(int colorFilterImage) {
        this.mColorFilterImage = colorFilterImage;
    }

    public void setData(int data) {
        this.mData = data;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setDrawable(Drawable drawable) {
        this.mDrawable = drawable;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
