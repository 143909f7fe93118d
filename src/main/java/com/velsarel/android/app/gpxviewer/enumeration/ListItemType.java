/*
 * Marks a list entry as either an ordinary item or a header.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum ListItemType {
    LIST_ITEM,
    HEADER_ITEM
}
