/*
 * Shows rows with a title, a description and an optional image. Each row is marked available or
 * not, one position can be highlighted, and each row can have a customize icon. getView chooses
 * colors by availability first and by highlight second. Unavailable rows are dimmed, show a
 * shopping cart icon, and show the customize icon without a click handler. Clicking an available
 * row's customize icon calls the callback with that row's position, through the static
 * getCustomizeClickCallback. The image source (resource ids, drawables or none) is fixed by the
 * constructor used, and every per-row array must have an entry for every name.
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
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

/**
 * Adapter for the item view which contains two TextViews and ImageViews
 */
public class TwoRowsImageAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    private final String[] mNames;
    private final String[] mDescriptions;
    private final Drawable[] mImages;
    private final Integer[] mImageResources;
    /**
     * One flag per row; false selects the unavailable styling.
     */
    private final boolean[] mAvailable;

    private final @LayoutRes int mLayoutResId;

    private int mHighlighted;
    /**
     * When false, getView never sets a color filter on the main image.
     */
    private boolean mColorizeImage;

    /**
     * May be null, in which case no row shows the customize icon.
     */
    private SimpleCallbackParam<Integer> mOnCustomizeClickCallback;
    /**
     * Optional icon resource per row for the customize button. When the array is null every row
     * uses ic_tune, and a 0 entry hides the button for that row.
     */
    private final int[] mCustomizeResources;


    public TwoRowsImageAdapter(Context context,
                               String[] names,
                               String[] descriptions,
                               Integer[] imageResources,
                               boolean[] available,
                               int highlighted,
                               boolean colorizeImage,
                               @LayoutRes int layoutResourceId,
                               SimpleCallbackParam<Integer> onCustomizeClickCallback,
                               int[] customizeResources) {
        // The caller's layout is also given to ArrayAdapter, and names sets the row count.
        super(context, layoutResourceId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = null;
        mImageResources = imageResources;
        mLayoutResId = layoutResourceId;
        mAvailable = available;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
        mCustomizeResources = customizeResources;
    }

    public TwoRowsImageAdapter(Context context,
                               String[] names,
                               String[] descriptions,
                               Drawable[] images,
                               boolean[] available,
                               int highlighted,
                               boolean colorizeImage,
                               @LayoutRes int layoutResourceId,
                               SimpleCallbackParam<Integer> onCustomizeClickCallback,
                               int[] customizeResources) {
        super(context, layoutResourceId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = images;
        mImageResources = null;
        mLayoutResId = layoutResourceId;
        mAvailable = available;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
        mCustomizeResources = customizeResources;
    }

    public TwoRowsImageAdapter(Context context,
                               String[] names,
                               String[] descriptions,
                               boolean[] available,
                               int highlighted,
                               boolean colorizeImage,
                               @LayoutRes int layoutResourceId,
                               SimpleCallbackParam<Integer> onCustomizeClickCallback,
                               int[] customizeResources) {
        super(context, layoutResourceId, names);

        mNames = names;
        mDescriptions = descriptions;
        mImages = null;
        mImageResources = null;
        mLayoutResId = layoutResourceId;
        mAvailable = available;
        mInflater = LayoutInflater.from(context);
        mHighlighted = highlighted;
        mColorizeImage = colorizeImage;
        mOnCustomizeClickCallback = onCustomizeClickCallback;
        mCustomizeResources = customizeResources;
    }

    /**
     * Gets the callback used when items' customize icon is clicked
     */
    public static SimpleCallbackParam getCustomizeClickCallback(TwoRowsImageAdapter adapter) {
        // Returns the raw callback type; the click listener in getView calls it with an Integer
        // position.
        return adapter.mOnCustomizeClickCallback;
    }

    /**
     * The position parameter is final so the click listener created below can capture the position
     * of the row it was bound for.
     */
    @NonNull
    @Override
    public View getView(final int finalPosition, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(mNames[finalPosition]);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        textViewDescription.setText(mDescriptions[finalPosition]);

        ImageView imageViewImage = view.findViewById(R.id.imageViewImage);
        // The cart and customize views may be missing from the layout, so both are null-checked
        // below; the title, description and image views must be present.
        ImageView imageViewShoppingCart = view.findViewById(R.id.imageViewShoppingCart);
        ImageView imageViewCustomize = view.findViewById(R.id.imageViewCustomize);

        // Availability is tested first. Highlight colors apply only to available rows, and every
        // unavailable row gets menu_item_unavailable.
        if (mAvailable[finalPosition]) { // available item
            if (finalPosition == mHighlighted) { // highlighted
                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                if (mColorizeImage) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
                }
            } else { // not highlighted
                textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_secondary));
                if (mColorizeImage) {
                    imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                }
            }

            // Restores full opacity in case this recycled view last showed an unavailable row at
            // 0.6.
            imageViewImage.setAlpha(1.0f);

            if (imageViewShoppingCart != null) {
                imageViewShoppingCart.setVisibility(View.GONE);
            }

            if (imageViewCustomize != null) {
                // The icon is shown only when a callback exists and the row's icon entry, if
                // entries were given, is non-zero. For example, with customizeResources {a, 0},
                // row 0 shows icon a and row 1 hides the button; with customizeResources null,
                // every row shows ic_tune.
                if (mOnCustomizeClickCallback != null && (mCustomizeResources == null || mCustomizeResources[finalPosition] != 0)) { // Customization allowed
                    //noinspection ConstantConditions
                    imageViewCustomize.setImageResource(mCustomizeResources != null ? mCustomizeResources[finalPosition] : R.drawable.ic_tune);
                    imageViewCustomize.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));

                    imageViewCustomize.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                    imageViewCustomize.setVisibility(View.VISIBLE);

                    // Sets onClick listener for imageViewCustomize
                    imageViewCustomize.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new listener is set on every bind, so a recycled view calls back
                            // with its current position and not the one it was first bound to.
                            TwoRowsImageAdapter.getCustomizeClickCallback(TwoRowsImageAdapter.this).call(finalPosition);
                        }
                    });
                } else { // Customization not allowed
                    imageViewCustomize.setVisibility(View.GONE);
                }
            }
        } else {
            textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            textViewDescription.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            if (mColorizeImage) {
                imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
            }

            // Dims the image of an unavailable row; the available branch sets it back to 1.0.
            imageViewImage.setAlpha(0.6f);

            if (imageViewShoppingCart != null) {
                imageViewShoppingCart.setVisibility(View.VISIBLE);
            }

            if (imageViewCustomize != null) {
                if (mOnCustomizeClickCallback != null && (mCustomizeResources == null || mCustomizeResources[finalPosition] != 0)) { // Customization allowed
                    //noinspection ConstantConditions
                    imageViewCustomize.setImageResource(mCustomizeResources != null ? mCustomizeResources[finalPosition] : R.drawable.ic_tune);
                    imageViewCustomize.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));

                    // The ripple and listeners are cleared so that a recycled view that last
                    // showed an available row does not keep a clickable customize icon. The icon
                    // stays visible, tinted with the unavailable color.
                    imageViewCustomize.setBackgroundResource(0);
                    imageViewCustomize.setOnTouchListener(null);
                    imageViewCustomize.setOnClickListener(null);
                    imageViewCustomize.setVisibility(View.VISIBLE);
                } else { // Customization not allowed
                    imageViewCustomize.setVisibility(View.GONE);
                }
            }
        }

        // Each constructor leaves at most one source non-null; with neither source, every row
        // hides its image view.
        if(mImageResources != null) {
            imageViewImage.setImageResource(mImageResources[finalPosition]);
            imageViewImage.setVisibility(View.VISIBLE);
        } else if(mImages != null){
            imageViewImage.setImageDrawable(mImages[finalPosition]);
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

    /**
     * Gets item name from adapter
     */
    public String getItemName(int position) {
        // Reads the array the adapter was built with, indexed by the same position that getView
        // uses.
        return mNames[position];
    }

    /**
     * Gets item description from adapter
     */
    public String getItemDescription(int position) {
        return mDescriptions[position];
    }

}
