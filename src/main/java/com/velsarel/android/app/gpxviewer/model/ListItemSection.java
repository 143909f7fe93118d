/*
 * A single settings-style list row with a title and an icon, sortable by title ignoring case. It
 * reports the plain LIST_ITEM view type and is always enabled, so the list treats it as a
 * clickable row. The stored name resource id is not used for drawing and is only returned to
 * callers.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import unnamed.NullHandler;

public class ListItemSection implements Comparable<ListItemSection>, ListItem {
    private String mName;
    private int mNameResId;
    private int mImageResId;
    private int mLayoutResId;

    public ListItemSection(String name, int nameResId, int imageResId) {
        // Defaults to the row_settings_list_item layout.
        this(name, nameResId, imageResId, R.layout.row_settings_list_item);
    }

    public ListItemSection(String name, int nameResId, int imageResId, int layoutResId) {
        mName = name;
        mNameResId = nameResId;
        mImageResId = imageResId;
        mLayoutResId = layoutResId;
    }

    @Override
    public int compareTo(ListItemSection o) {
        // When either name is null, NullHandler.handleNull is called and items with a null name
        // sort before named items.
        if (this.mName != null && o.getName() != null) {
            return this.mName.toLowerCase(AppSettings.LOCALE).compareTo(o.getName().toLowerCase(AppSettings.LOCALE));
        } else {
            NullHandler.handleNull();
            return (this.mName == null ? 0 : 1) - (o.getName() == null ? 0 : 1);
        }
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public int getImageResId() {
        return mImageResId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getNameResId() {
        return mNameResId;
    }

    @Override
    public View getView(LayoutInflater inflater, View row) {
        if (row == null) {
            // A recycled row is reused as it is, and only its title and icon are replaced.
            row = inflater.inflate(mLayoutResId, null);
        }

        TextView txtViewTitle = (TextView) row.findViewById(R.id.textViewTitle);
        ImageView imgViewImage = (ImageView) row.findViewById(R.id.imageViewImage);

        if (txtViewTitle != null) {
            txtViewTitle.setText(mName);
        }

        if (imgViewImage != null) {
            // Tints the icon with the theme's primary text color, taken from AppSettings.
            imgViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
            imgViewImage.setImageResource(mImageResId);
        }

        return row;
    }
}
