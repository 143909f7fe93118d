/*
 * Shows an array of strings as one-line rows, each with an optional image. The constructor picks
 * the image source: resource ids, ready drawables, or none, in which case the image view is
 * hidden. One position is highlighted by its text color, and when colorizing is on the image is
 * tinted to match. Other rows use the primary text color. The highlighted position is read at each
 * bind and can be changed with setHighlighted.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import unnamed.ThemeTextColor;

/**
 * Adapter for the item view which contains TextView and ImageView
 */
public class OneRowImageAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    private final String[] mNames;
    /**
     * At most one of mImageResources and mImages is non-null. Whichever is given must have an
     * entry for every name, since getView indexes it by row position.
     */
    private final Integer[] mImageResources;
    private final Drawable[] mImages;

    private final @LayoutRes int mLayoutResId;

    private int mHighlighted;
    /**
     * When false, getView never sets a color filter, so images keep their own colors.
     */
    private boolean mColorizeImage;


    public OneRowImageAdapter(Context context, String[] names, Integer[] imageResources, int highlighted, boolean colorizeImage, @LayoutRes int layoutResourceId) {
        // The row count comes from names. row_one_row is used only by ArrayAdapter's own drop-down
        // view; getView inflates mLayoutResId.
        super(context, R.layout.row_one_row, names);
        
        mNames = names;
        mImageResources = imageResources;
        mImages = null;
        mLayoutResId = layoutResourceId;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
    }

    public OneRowImageAdapter(Context context, String[] names, Drawable[] images, int highlighted, boolean colorizeImage, @LayoutRes int layoutResourceId) {
        super(context, R.layout.row_one_row, names);
        
        mNames = names;
        mImageResources = null;
        mImages = images;
        mLayoutResId = layoutResourceId;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
    }

    public OneRowImageAdapter(Context context, String[] names, int highlighted, boolean colorizeImage, @LayoutRes int layoutResourceId) {
        super(context, R.layout.row_one_row, names);
        
        mNames = names;
        mImageResources = null;
        mImages = null;
        mLayoutResId = layoutResourceId;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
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

        ImageView imageViewImage = view.findViewById(R.id.imageViewImage);
        // Both branches color the title, so a recycled row loses any old highlight. For example,
        // with mHighlighted 0 only the first row gets menu_item_enabled.
        if (position == mHighlighted) {
            ThemeTextColor.apply(textViewTitle, R.attr.menu_item_enabled);
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
            }
        } else {
            ThemeTextColor.apply(textViewTitle, R.attr.default_text_primary);
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
            }
        }

        // Each constructor leaves at most one source non-null, so these checks never have to
        // choose between two sources; with neither source, every row hides its image view.
        if(mImageResources != null) {
            imageViewImage.setImageResource(mImageResources[position]);
            imageViewImage.setVisibility(View.VISIBLE);
        } else if(mImages != null){
            imageViewImage.setImageDrawable(mImages[position]);
            imageViewImage.setVisibility(View.VISIBLE);
        } else {
            imageViewImage.setVisibility(View.GONE);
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
        // Only the position is stored; rows already on screen keep their colors until getView
        // binds them again.
        mHighlighted = highlighted;
    }

}
