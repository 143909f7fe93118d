/*
 * Shows a numbered list of linked images, one row per pair of image path and description. When the
 * tracks file is a ZIP archive, each image is decoded from the archive into the row's icon. The
 * three values come from the fragment arguments on first creation and from the saved instance
 * state after recreation, and onSaveInstanceState writes the same keys back. onCreateView inflates
 * and wires the list, loads that state, and only then calls fill(), which sets the adapter on the
 * list and on the inherited mAdapter field.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fragment used to show a list of linked images.
 */
public class LinkedImagesFragment extends ImageBrowserBaseFragment {

    /**
     * Tag string for a linked-image dialog; nothing in this class reads it.
     */
    public final static String TAG_DIALOG_LINKED_IMAGE = "TAG_DIALOG_LINKED_IMAGE";

    /**
     * The fragment arguments listed below represent the state of this fragment for later reference.
     */
    public final static String ARG_CUSTOM_ICONS_TRACKS_FILE_PATH = "ARG_CUSTOM_ICONS_TRACKS_FILE_PATH";
    /**
     * Parallel lists: path i is shown with description i.
     */
    public final static String ARG_CUSTOM_ICONS_PATHS = "ARG_CUSTOM_ICONS_PATHS";
    public final static String ARG_CUSTOM_ICONS_DESCRIPTIONS = "ARG_CUSTOM_ICONS_DESCRIPTIONS";

    /**
     * Assigned in onCreateView before fill(), which dereferences it.
     */
    protected ListView mListView = null;

    /**
     * Path of the tracks file; fill() uses it to decide whether images are read out of a ZIP
     * archive.
     */
    private String mTracksFilePath = null;

    private ArrayList<String> mCustomIconsPaths = null;
    private ArrayList<String> mCustomIconsDescriptions = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_linked_images, container, false);
        mListView = mView.findViewById(android.R.id.list);
        // Row clicks go to the inherited mOnClickListener.
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));

        initViews();

        // Raises the list's bottom edge by getBottomHeight(); the cast needs the list's parent to
        // be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        lp.bottomMargin = getBottomHeight();
        mListView.setLayoutParams(lp);

        // If content of the fragment was saved previously
        if (savedInstanceState != null) {
            // Saved state wins over the arguments; a missing key yields null, and fill() then
            // shows no rows.
            mTracksFilePath = savedInstanceState.getString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH);
            mCustomIconsPaths = savedInstanceState.getStringArrayList(ARG_CUSTOM_ICONS_PATHS);
            mCustomIconsDescriptions = savedInstanceState.getStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS);

        } else if (getArguments() != null) {
            Bundle args = getArguments();

            // Each key is copied only when present, so an absent key leaves its field null.
            if (args.containsKey(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH)) {
                mTracksFilePath = args.getString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH);
            }

            if (args.containsKey(ARG_CUSTOM_ICONS_PATHS)) {
                mCustomIconsPaths = args.getStringArrayList(ARG_CUSTOM_ICONS_PATHS);
            }

            if (args.containsKey(ARG_CUSTOM_ICONS_DESCRIPTIONS)) {
                mCustomIconsDescriptions = args.getStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS);
            }
        }

        fill();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Arguments are copied first, then the three current values overwrite the same keys, so
        // the saved bundle holds the latest state.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }

        outState.putString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH, mTracksFilePath);
        outState.putStringArrayList(ARG_CUSTOM_ICONS_PATHS, mCustomIconsPaths);
        outState.putStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS, mCustomIconsDescriptions);
    }

    /**
     * Fill the list with proper data
     */
    private void fill() {

        // Both lists are required; otherwise no adapter is set and the empty view stays visible.
        if (mCustomIconsPaths == null || mCustomIconsDescriptions == null) {
            return;
        }

        ArrayList<ListItemWithIcon> itemList = new ArrayList<>();
        ListItemWithIcon item;
        String title;

        // Stops at the shorter list, so 3 paths and 2 descriptions give two rows; titles count
        // from 1 (i = 0 gives 1).
        for (int i = 0; i < mCustomIconsPaths.size() && i < mCustomIconsDescriptions.size(); i++) {
            title = String.format(getActivity().getString(R.string.other_linked_image), i + 1);

            // Only zipped tracks get a decoded image; any other file passes a null image along
            // with the path.
            if (FileSystem.isTracksFileZipped(mTracksFilePath)) {
                // Create Drawable from InputStream in case of ZIP file
                InputStream inputStream = FileSystem.getInputStreamForPathInZipFile(mTracksFilePath, mCustomIconsPaths.get(i));
                // When no stream is returned, the row is still added, with a null image.
                if (inputStream != null) {
                    // decodeStream returns null for data it cannot decode, and the drawable then
                    // wraps that null bitmap.
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // Closing failed; the decoded bitmap is still used.
                        }
                    }
                    BitmapDrawable image = new BitmapDrawable(MainApplication.getAppContext().getResources(), bitmap);
                    item = new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i),
                            title, mCustomIconsDescriptions.get(i), image);
                    itemList.add(item);
                } else {
                    item = new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i),
                            title, mCustomIconsDescriptions.get(i), null);
                    itemList.add(item);
                }
            } else {
                item = new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i),
                        title, mCustomIconsDescriptions.get(i), null);
                itemList.add(item);
            }
        }

        // The adapter receives a copy of the item list.
        ArrayList listCopy = new ArrayList<>(itemList);
        ListItemArrayAdapter adapter = new ListItemArrayAdapter(getActivity(), listCopy);
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }
}
