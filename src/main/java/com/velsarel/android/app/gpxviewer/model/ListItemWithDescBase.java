/*
 * Base for list rows that carry a name, a description and an image resource name, and that sort
 * alphabetically by name. The constructor passes the fragment, activity and image resource to
 * ListItemAsyncImage, which holds mImageRes. It keeps the name, description and row layout for
 * subclasses to inflate. Every such row is enabled and reports the LIST_ITEM view type.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

public abstract class ListItemWithDescBase extends ListItemAsyncImage
                                           implements Comparable<ListItemWithDescBase>, ListItem {
    protected int mLayoutResId;
    protected String mName;
    protected String mDescription;

    public ListItemWithDescBase(Fragment fragment, Activity activity, String name, String desc,
                                String imageRes, int layoutResId) {
        super(fragment, activity, imageRes);
        mName = name;
        mDescription = desc;
        mLayoutResId = layoutResId;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    /**
     * Both names are lowercased in AppSettings.LOCALE before comparing, so "apple" sorts before
     * "Banana" even though 'B' comes before 'a' in plain String order. A null name on either side
     * throws.
     */
    @Override
    public int compareTo(ListItemWithDescBase item) {
        String itemName1 = getName().toLowerCase(AppSettings.LOCALE);
        String itemName2 = item.getName().toLowerCase(AppSettings.LOCALE);

        return itemName1.compareTo(itemName2);
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // Getters
    // ------------------------------------------------------------------------------------------------------------ //

    public String getDescription() {
        return mDescription;
    }

    public String getImageRes() {
        return mImageRes;
    }

    // ------------------------------------------------------------------------------------------------------------ //
    // Overriden getters
    // ------------------------------------------------------------------------------------------------------------ //

    @Override
    public String getName() {
        return mName;
    }
}
