/*
 * A non-clickable header row that shows a fixed name in textViewHeader. It reports the header view
 * type so an adapter can keep it apart from normal rows.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;

public class ListItemHeader implements ListItem
{
    private final String mName;
    private final int mNameResId;

    private int mLayoutResId;

    public ListItemHeader(String name, int nameResId, int layoutResId)
    {
        mName = name;
        mNameResId = nameResId;

        mLayoutResId = layoutResId;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    public int getNameResId()
    {
        return mNameResId;
    }

    @Override
    public boolean isEnabled()
    {
        // Always false, so the list treats headers as separators that cannot be selected.
        return false;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        if (convertView == null)
        {
            // Inflated only when no recycled view is given; the layout must contain textViewHeader
            // or the setText below fails.
            convertView = inflater.inflate(mLayoutResId, null);
        }

        TextView header = convertView.findViewById(R.id.textViewHeader);
        header.setText(mName);

        return convertView;
    }

    @Override
    public int getViewType()
    {
        return ListItemType.HEADER_ITEM.ordinal();
    }
}
