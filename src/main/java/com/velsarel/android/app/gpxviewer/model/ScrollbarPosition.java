/*
 * A saved scroll position of a list: the index of the first visible row and the pixel offset of
 * that row's top edge, as ListView.setSelectionFromTop takes them back. AppState stores these as
 * JSON through Gson, so the two public fields are the whole saved form.
 */
package com.velsarel.android.app.gpxviewer.model;

public class ScrollbarPosition {

    public int mIndex;
    public int mTop;

    public ScrollbarPosition(int index, int top) {
        mIndex = index;
        mTop = top;
    }
}
