/*
 * Binds ListItemDragAndDrop items to rows inflated from a layout the caller chooses, and fills the
 * title, description and image views only where that layout has them. The constructor loads the
 * items through addAll. Each row's id comes from its item's hashCode, and hasStableIds returns
 * true, so an id stays with its item when the list is reordered. A color item gets a swatch bitmap
 * that is built once and kept on the item, drawn over a pattern background; any other item shows
 * its own drawable.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.AlphaPatternDrawable;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDrop;
import com.velsarel.android.app.gpxviewer.model.ListItemDragAndDropColor;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.List;

import com.nhaarman.listviewanimations.ArrayAdapter;

/**
 * Adapter for lists whose items can be reordered by drag and drop.
 */
public class DragAndDropAdapter extends ArrayAdapter<ListItemDragAndDrop> {

    private LayoutInflater mInflater;

    private int mLayoutResId;

    private float mDensity;

    public DragAndDropAdapter(Context context, List<ListItemDragAndDrop> list, @LayoutRes int layoutResourceId) {
        mInflater = LayoutInflater.from(context);
        // Screen density is kept so that dp sizes can be converted to pixels for the pattern
        // background and the color bitmap.
        mDensity = context.getResources().getDisplayMetrics().density;

        mLayoutResId = layoutResourceId;
        addAll(list);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item object, not from its position, so it stays the same when the
        // item is dragged to a new place.
        return ((ListItemDragAndDrop) getItem(position)).hashCode();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View view;
        // A recycled row is reused when one is given; every shown field is set again below, so no
        // content from the previous item stays.
        if (convertView == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        } else {
            view = convertView;
        }

        ListItemDragAndDrop listItem = (ListItemDragAndDrop) getItem(position);

        //noinspection ConstantConditions
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        //noinspection ConstantConditions
        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        //noinspection ConstantConditions
        ImageView imageViewImage = view.findViewById(R.id.imageViewImage);

        if (textViewTitle != null) {
            textViewTitle.setText(listItem.getName());
        }
        if (textViewDescription != null) {
            textViewDescription.setText(listItem.getDescription());
        }
        if (imageViewImage != null) {
            if (listItem instanceof ListItemDragAndDropColor) {
                ListItemDragAndDropColor listItemColor = (ListItemDragAndDropColor) listItem;

                // 5 dp converted to pixels, e.g. 15 px at density 3.0, is passed to the pattern
                // drawable that is set as the image background.
                AlphaPatternDrawable drawable = new AlphaPatternDrawable((int) (5 * mDensity));
                imageViewImage.setBackground(drawable);

                // The bitmap is created only on the item's first display and stored on the item,
                // so later binds of the same item reuse it.
                if (listItemColor.getBitmap() == null) {
                    Bitmap bitmap = Util.createColorBitmap(listItemColor.getData(), mDensity);
                    listItemColor.setBitmap(bitmap);
                }
                imageViewImage.setImageBitmap(listItemColor.getBitmap());
            } else {
                imageViewImage.setBackground(null);
                imageViewImage.setImageDrawable(listItem.getDrawable());
            }
            // A value of zero clears the color filter.
            if (listItem.getColorFilterImage() != 0) {
                imageViewImage.setColorFilter(listItem.getColorFilterImage());
            } else {
                imageViewImage.clearColorFilter();
            }
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
