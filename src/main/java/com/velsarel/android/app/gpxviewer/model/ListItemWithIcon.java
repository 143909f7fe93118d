/*
 * Row showing a title, a description and an image; the image comes from a ready Drawable or, when
 * none was given, from an asynchronous load. The short constructor defaults the layout to
 * row_two_rows_image_right. Every instance passes "file_icon_jpeg" as the image resource, so only
 * the internal name differs between async loads. getView fills a recycled or freshly inflated view
 * from the fields set at construction, while mId is separate and stays 0 until setId is called.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemWithIcon extends ListItemWithDescBase {
    private String mInternalName;
    private Drawable mDrawable;
    private int mId;

    public ListItemWithIcon(Fragment fragment, Activity activity, String internalName,
                            String name, String desc, Drawable drawable, int layoutResId) {
        super(fragment, activity, name, desc, "file_icon_jpeg", layoutResId);
        mInternalName = internalName;
        mDrawable = drawable;
    }

    public ListItemWithIcon(Fragment fragment, Activity activity, String internalName,
                            String name, String desc, Drawable drawable) {
        this(fragment, activity, internalName, name, desc, drawable,
             R.layout.row_two_rows_image_right);
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // ListItem interface
    // ------------------------------------------------------------------------------------------------------------ //

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    /**
     * convertView is the recycled row handed in by the adapter, and inflating only when it is null
     * avoids building a new view hierarchy for every row. The title and description views are
     * optional in the layout, but the image view is used without a null check in both branches, so
     * any layout passed in must contain imageViewImage.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(mLayoutResId, null);
        }

        // Line 1
        TextView txtTitle = view.findViewById(R.id.textViewTitle);

        // Line 2
        TextView txtDesc = view.findViewById(R.id.textViewDescription);

        // Image
        ImageView imgImage = view.findViewById(R.id.imageViewImage);

        if (txtTitle != null) {
            txtTitle.setText(mName);
        }
        if (txtDesc != null) {
            txtDesc.setText(mDescription);
        }
        // Without a drawable, the row gets 5dp of vertical padding and a fixed 50dp square image
        // slot before the load starts, so it already has its final size while the bitmap is still
        // arriving.
        if (mDrawable != null) {
            imgImage.setImageDrawable(mDrawable);
        } else {
            DisplayMetrics metrics = Util.getDisplayMetrics(getActivity());
            int padding = Util.dpToPx(metrics, 5);
            int imageSize = Util.dpToPx(metrics, 50);

            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);

            imgImage.getLayoutParams().width = imageSize;
            imgImage.getLayoutParams().height = imageSize;

            // Load the image asynchronously, keyed by the internal name
            loadBitmap(mInternalName, mImageRes, imgImage);
        }

        return view;
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // Getters
    // ------------------------------------------------------------------------------------------------------------ //

    public int getId() {
        return mId;
    }

    public String getInternalName() {
        return mInternalName;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // Setters
    // ------------------------------------------------------------------------------------------------------------ //

    public void setId(int mId) {
        this.mId = mId;
    }
}
