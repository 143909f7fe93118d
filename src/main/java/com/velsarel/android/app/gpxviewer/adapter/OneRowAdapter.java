/*
 * Shows an array of strings as one-line rows from a layout the caller chooses. The text of one
 * highlighted position gets a different color from the rest. That position is set at construction,
 * can be changed with setHighlighted, and is read by each getView call when it binds a row.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.velsarel.android.app.gpxviewer.R;

import unnamed.ThemeTextColor;

/**
 * Adapter for the item view which contains TextView
 */
public class OneRowAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    /**
     * This is the same array handed to the superclass, so its length is the row count and the
     * indexes used in getView stay in range.
     */
    private final String[] mNames;

    private final @LayoutRes int mLayoutResId;

    private int mHighlighted;


    public OneRowAdapter(Context context, String[] names, int highlighted, @LayoutRes int layoutResourceId) {
        // Rows from getView use mLayoutResId. The resource given here is the one ArrayAdapter's
        // own drop-down view uses, because getDropDownView is not overridden.
        super(context, R.layout.row_one_row, names);

        mNames = names;
        mLayoutResId = layoutResourceId;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(mNames[position]);

        // Every row gets one of the two colors, so a recycled view that showed the highlighted row
        // is reset.
        if (position == mHighlighted) {
            ThemeTextColor.apply(textViewTitle, R.attr.menu_item_enabled);
        } else {
            ThemeTextColor.apply(textViewTitle, R.attr.default_text_primary);
        }

        return view;
    }


    /**
     * Gets the position of the item that is currently highlighted
     *
     * @return Position of the item that is currently highlighted
     */
    public int getHighlighted() {
        return mHighlighted;
    }

    /**
     * Sets the position of item that is the currently highlighted
     *
     * @param highlighted Position of item that is the currently highlighted
     */
    public void setHighlighted(int highlighted) {
        mHighlighted = highlighted;
    }

}
