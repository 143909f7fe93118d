/*
 * Row of the file browsers. It shows a file's name, data text and date, and loads its thumbnail
 * through the inherited asynchronous image loading. For files it can also show a star that toggles
 * membership in the app-wide favorites list. ListItemFileComparator orders rows by the sort type
 * and direction read from AppSettings at each comparison. Toggling a favorite flags the browser
 * fragments held in AppState for reload so that they pick up the change.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.Comparator;

public class ListItemFile extends ListItemWithDescBase {

    protected String mDate;
    protected String mData;
    protected File mFile;
    /**
     * An empty path makes loadBitmap show the mImageRes drawable directly.
     */
    protected String mImageFilePath;
    protected boolean mShowFavorite;

    /**
     * Drawable names that are resolved at run time through Util.getDrawableId.
     */
    private final static String FAV_SET_ICON_NAME = "fav_set";
    private final static String FAV_NOT_SET_ICON_NAME = "fav_not_set";

    public ListItemFile(Fragment parentFragment, Activity parentActivity,
                        File file, String name, String data, String date, String desc,
                        String imageRes, int resId, String imageFilePath, boolean showFavorite) {
        super(parentFragment, parentActivity, name, desc, imageRes, resId);

        mData = data;
        mDate = date;
        mFile = file;
        mImageFilePath = imageFilePath;
        mShowFavorite = showFavorite;
    }

    /**
     * Variant without a thumbnail file and without the favorite star.
     */
    public ListItemFile(Fragment parentFragment, Activity parentActivity,
                        File file, String name, String data, String date, String desc,
                        String imageRes, int resId) {
        super(parentFragment, parentActivity, name, desc, imageRes, resId);

        mData = data;
        mDate = date;
        mFile = file;
        mImageFilePath = "";
        mShowFavorite = false;
    }

    public String getData() {
        return mData;
    }

    public String getDate() {
        return mDate;
    }

    public File getFile() {
        return mFile;
    }

    public static class ListItemFileComparator implements Comparator<ListItemFile> {
        public int compare(ListItemFile f1, ListItemFile f2) {
            // Null items always sort last; this check runs before the swap, so reverse sorting
            // does not move them.
            if (f1 == null) {
                return 1;
            }

            if (f2 == null) {
                return -1;
            }

            // reorder the files if reverse sorting set
            if (AppSettings.getInstance().mFileBrowserReverseSorting) {
                // Swapping the arguments reverses every ordering below, including the name
                // fallback.
                ListItemFile temp = f1;
                f1 = f2;
                f2 = temp;
            }

            if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.TYPE) {
                String name1 = f1.getName();
                String name2 = f2.getName();

                // Extensions decide only when both names contain a dot and the extensions differ.
                // For "a.gpx" and "b.kml", "gpx" < "kml" decides; "a.gpx" against "b.GPX", or a
                // name without a dot, falls through to the name comparison.
                int lastIdx1 = name1.lastIndexOf('.');
                if (lastIdx1 > -1) {
                    int lastIdx2 = name2.lastIndexOf('.');
                    if (lastIdx2 > -1) {
                        String ext1 = name1.substring(lastIdx1 + 1);
                        String ext2 = name2.substring(lastIdx2 + 1);

                        int comp = ext1.toLowerCase(AppSettings.LOCALE).compareTo(ext2.toLowerCase(AppSettings.LOCALE));

                        if (comp != 0) {
                            return comp;
                        }
                    }
                }
            } else if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.SIZE) {
                // Size decides only when neither entry is a directory; otherwise the name
                // comparison applies.
                if (!f1.getFile().isDirectory() && !f2.getFile().isDirectory()) {
                    Long size1 = f1.getFile().length();
                    Long size2 = f2.getFile().length();
                    return size1.compareTo(size2);
                }
            } else if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.MODIFICATION_TIME) {
                Long date1 = f1.getFile().lastModified();
                Long date2 = f2.getFile().lastModified();
                // The arguments are taken in opposite order, so newer files come first unless
                // reverse sorting is on.
                return date2.compareTo(date1);
            }

            // Fallback for every sort type: the name, ignoring case in AppSettings.LOCALE.
            return f1.getName().toLowerCase(AppSettings.LOCALE).compareTo(f2.getName().toLowerCase(AppSettings.LOCALE));
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View row) {
        if (row == null) {
            // Inflates only when the list gives no recycled row. A reused row still carries the
            // previous item's texts, images and listener, so every field is set again below.
            row = View.inflate(getActivity(), mLayoutResId, null);
        }

        TextView txtViewTitle = (TextView) row.findViewById(R.id.textViewTitle);
        TextView txtViewDesc = (TextView) row.findViewById(R.id.textViewDescription);
        TextView txtViewDate = (TextView) row.findViewById(R.id.textViewDate);
        final ImageView imgViewImage = (ImageView) row.findViewById(R.id.imageViewImage);

        if (txtViewTitle != null) {
            txtViewTitle.setText(this.mName);
        }

        if (txtViewDesc != null) {
            txtViewDesc.setText(mData);
        }

        if (txtViewDate != null) {
            txtViewDate.setText(mDate);
            txtViewDate.setSelected(true);
        }

        // The thumbnail path goes first and mImageRes is the fallback name; loadBitmap also
        // cancels any load still running for a recycled view.
        loadBitmap(mImageFilePath, mImageRes, imgViewImage);

        // Favorite image
        ImageView imgViewFav = (ImageView) row.findViewById(R.id.imageViewFavorite);

        RelativeLayout.LayoutParams txtViewTitleLayoutParams = (RelativeLayout.LayoutParams) txtViewTitle.getLayoutParams();

        // do not show favorite icon for a directory
        if (mImageRes.startsWith("directory_icon") || mImageRes.equalsIgnoreCase("directory_up") || !mShowFavorite) {
            txtViewTitleLayoutParams.rightMargin = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 10);
            txtViewTitle.setLayoutParams(txtViewTitleLayoutParams);

            imgViewFav.setVisibility(View.GONE);

            return row;
        } else {
            txtViewTitleLayoutParams.rightMargin = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 35);
            txtViewTitle.setLayoutParams(txtViewTitleLayoutParams);

            if (mResources == null) {
                mResources = getActivity().getResources();
            }
            // The star state is looked up by mDescription in AppSettings.mFavoriteFiles, so that
            // string serves as the favorite key.
            Bitmap bmp = BitmapFactory.decodeResource(mResources, Util.getDrawableId(getActivity(),
                    AppSettings.getInstance().mFavoriteFiles.contains(mDescription) ? FAV_SET_ICON_NAME : FAV_NOT_SET_ICON_NAME));

            imgViewFav.setImageBitmap(bmp);

            imgViewFav.setVisibility(View.VISIBLE);
        }

        // Only reached when the star is visible, because the other branch returns early. Each tap
        // removes the key if it is present, or else appends it, and swaps the icon to match.
        imgViewFav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Update the list of favorites
                int itm = AppSettings.getInstance().mFavoriteFiles.indexOf(mDescription);
                if (itm > -1) {
                    AppSettings.getInstance().mFavoriteFiles.remove(itm);
                    Drawable drawable = getActivity().getDrawable(Util.getDrawableId(getActivity(), FAV_NOT_SET_ICON_NAME));
                    ((ImageView) view).setImageDrawable(drawable);
                } else {
                    AppSettings.getInstance().mFavoriteFiles.add(mDescription);
                    Drawable drawable = getActivity().getDrawable(Util.getDrawableId(getActivity(), FAV_SET_ICON_NAME));
                    ((ImageView) view).setImageDrawable(drawable);
                }

                // Parent fragment is not FileBrowserFragment
                // so we know that FileBrowserFragment exists and set its reload flag
                // as the list of favorite files has been changed
                if (!(getFragment() instanceof FileBrowserFragment)) {
                    AppState.getInstance().mFileBrowserFragment.mNeedsReload = true;
                }
                // Favorite Files Browser
                AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = true;
                // Parent fragment is not HistoryBrowserFragment
                // so we know that HistoryBrowserFragment exists and set its reload flag
                // as the list of favorite files has been changed
                if (!(getFragment() instanceof HistoryBrowserFragment)) {
                    AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = true;
                }
            }
        });

        return row;
    }
}
