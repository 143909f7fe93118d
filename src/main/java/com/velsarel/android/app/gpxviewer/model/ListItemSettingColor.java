/*
 * Shows a settings row whose right-hand image is a swatch of one colour instead of a switch. The
 * constructors pass false as the switch flag to ListItemSetting and read the display density.
 * getView uses that density to size the background pattern and to create the colour bitmap once,
 * then caches the bitmap in mBitmap for later binds.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemSettingColor extends ListItemSetting {

    /**
     * Created on the first getView from mColor and mDensity, then reused for every later bind of
     * this item.
     */
    private Bitmap mBitmap;

    private int mColor;
    /**
     * Read once in the constructor so that getView can turn dp into pixels without a Context.
     */
    private float mDensity;

    public ListItemSettingColor(Context context, String name, String description, int nameResId, int layoutResId,
                                int color) {
        this(context, name, new SpannableString(description), nameResId, layoutResId, color);
    }

    public ListItemSettingColor(Context context, String name, SpannableString description, int nameResId,
                                int layoutResId, int color) {
        super(name, description, nameResId, false, layoutResId);
        mColor = color;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public ListItemSettingColor(Context context, String name, String description, int nameResId, int color) {
        // The default layout row_two_rows_image_right supplies the imageViewImage that getView
        // fills.
        this(context, name, description, nameResId, R.layout.row_two_rows_image_right, color);
    }

    public ListItemSettingColor(Context context, String name, SpannableString description, int nameResId, int color) {
        this(context, name, new SpannableString(description), nameResId, R.layout.row_two_rows_image_right, color);
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(mLayoutResId, null);
        }

        TextView title = view.findViewById(R.id.textViewTitle);
        TextView desc = view.findViewById(R.id.textViewDescription);
        ImageView image = view.findViewById(R.id.imageViewImage);

        // For example, a recycled ListItemSetting switch row shares this view type but has no
        // imageViewImage, so a new view is inflated.
        if (title == null || desc == null || image == null) {
            // recycled view does not have the expected layout, inflate a new one
            view = inflater.inflate(mLayoutResId, null);
            title = view.findViewById(R.id.textViewTitle);
            desc = view.findViewById(R.id.textViewDescription);
            image = view.findViewById(R.id.imageViewImage);
        }

        if (title != null)
            title.setText(mName);
        if (desc != null)
            desc.setText(mDescription);
        if (image != null) {
            // The pattern size of 5 dp is turned into pixels and truncated; a density of 2.75
            // gives (int) 13.75 = 13 px. The pattern is set as the background, so it is drawn
            // behind the colour bitmap.
            image.setBackground(new AlphaPatternDrawable((int)(5 * mDensity)));

            // color bitmap is created once and cached
            if (mBitmap == null)
                mBitmap = Util.createColorBitmap(mColor, mDensity);

            image.setImageBitmap(mBitmap);
        }

        return view;
    }
}
