/*
 * Drag-and-drop list entry that carries a bitmap and a second int value instead of a drawable and
 * a colour filter.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;

public class ListItemDragAndDropColor extends ListItemDragAndDrop {

    private Bitmap mBitmap;
    private int mDataExtra;

    public ListItemDragAndDropColor(String name, String description, int data, int data2, Bitmap bitmap) {
        // Passes 0 and null, so getColorFilterImage returns 0 and getDrawable returns null until a
        // setter changes them.
        super(name, description, data, 0, null);

        mDataExtra = data2;
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getData2() {
        return mDataExtra;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public void setDataExtra(int dataExtra) {
        this.mDataExtra = dataExtra;
    }
}
