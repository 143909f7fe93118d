/*
 * Shows search results as a list, either as a dialog or inside an activity, and passes the user's
 * choice to the hosting activity. Results are tracks and waypoints given by global index, plus map
 * features. They arrive as a Serializable under ARG_SEARCH_RESULTS in the arguments and are
 * written back on state save, so a recreated fragment reads them from saved state first.
 * onCreateView restores the data and wires the buttons, then onViewCreated calls fill, which
 * builds rows whose internal name holds a kind prefix plus an index or a JSON copy. The click
 * listener parses that name back to choose which callback to call on the host captured in
 * onAttach.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mapzen.pelias.gson.Feature;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SearchResultsFragment extends BitmapCacheDialogFragment
{
    /**
     * Interface for activities hosting this fragment.
     */
    public interface SearchResultsFragmentListener
    {
        /**
         * Called with the parsed global index of a clicked waypoint row; unlike a map feature
         * click, the fragment stays open afterwards.
         */
        void onSearchResultWaypointClickListener(GlobalTracksFilesIndex globalWaypointIdx);
        void onSearchResultTrackClickListener(GlobalTracksFilesIndex globalTrackIdx);
        /**
         * Receives a Feature rebuilt from the row's JSON, so it is a new object equal in content,
         * not the instance held in SearchResults.
         */
        void onSearchResultMapFeatureClickListener(Feature mapFeature);
        /**
         * Called by the New search button, after the dialog, if any, has been dismissed.
         */
        void onNewSearchListenerListener();
    }

    public static final String TAG_DIALOG_SEARCH_RESULTS = "TAG_DIALOG_SEARCH_RESULTS";
    /**
     * The same key is used in the arguments and in saved state, so the saved value replaces the
     * argument value on recreation.
     */
    public static final String ARG_SEARCH_RESULTS = "ARG_ELEMENT_SEARCH_RESULTS";
    /**
     * Stays null when the host does not implement the interface; every callback is guarded, so
     * item clicks and New search then do nothing.
     */
    private SearchResultsFragmentListener mSearchResultsFragmentListener = null;
    private View mView = null;
    private ListView mListView = null;
    /**
     * Built by fill; the click listener reads rows back from it by position, so it must be set
     * before any click.
     */
    private ListItemArrayAdapter mAdapter = null;
    private SearchResults mSearchResults = null;

    /**
     * Carried through a Bundle with putSerializable, so the list elements must be serializable as
     * well. Whatever the list order here, rows always appear as tracks, then waypoints, then map
     * features.
     */
    public static class SearchResults implements Serializable
    {
        public ArrayList<GlobalTracksFilesIndex> mTrackIdxs = new ArrayList<>();
        public ArrayList<GlobalTracksFilesIndex> mWaypointIdxs = new ArrayList<>();

        public ArrayList<Feature> mMapFeatures = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A Context that is not an Activity leaves the listener unchanged, which is null on first
        // attach and after onDetach.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                // Throws ClassCastException when the activity lacks the interface, which the catch
                // below turns into a null listener.
                mSearchResultsFragmentListener = (SearchResultsFragmentListener)activity;
            }
            catch (ClassCastException e)
            {
                // The hosting activity does not implement needed interface, nothing to do here...
                mSearchResultsFragmentListener = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state takes priority over the arguments; if neither holds the key, mSearchResults
        // stays null, fill adds no adapter and only the empty view shows.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(ARG_SEARCH_RESULTS))
                mSearchResults = (SearchResults)savedInstanceState.getSerializable(ARG_SEARCH_RESULTS);
        }
        else if (getArguments() != null)
        {
            Bundle args = getArguments();

            if (args.containsKey(ARG_SEARCH_RESULTS))
                mSearchResults = (SearchResults)args.getSerializable(ARG_SEARCH_RESULTS);
        }

        mView = inflater.inflate(R.layout.fragment_search_results, container, false);

        mListView = (ListView)mView.findViewById(android.R.id.list);
        // The empty view is shown whenever the list has no adapter or no rows, for example when
        // every stored index no longer resolves to a track or waypoint.
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));

        mListView.setOnItemClickListener(mOnClickListener);

        Button buttonCancel = (Button)mView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeFragment();
            }
        });

        Button buttonNewSearch = (Button)mView.findViewById(R.id.buttonNewSearch);
        buttonNewSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a listener this button does nothing at all, not even dismiss the dialog.
                if (mSearchResultsFragmentListener != null)
                {
                    if (isDialog())
                    {
                        try
                        {
                            // An IllegalArgumentException from dismissal is swallowed so the
                            // listener is still called.
                            dismissAllowingStateLoss();
                        }
                        catch (IllegalArgumentException ignored) { }
                    }

                    mSearchResultsFragmentListener.onNewSearchListenerListener();
                }
            }
        });

        // In dialog mode both buttons take the dialog button height and font size, and the list
        // gets a bottom margin of the same height so its last row is not covered by the buttons.
        // The casts require the layout to place the buttons in a LinearLayout and the list in a
        // RelativeLayout.
        if (isDialog())
        {
            int buttonHeight = getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
            int buttonFontHeight = getResources().getDimensionPixelSize(R.dimen.dialog_button_font_height);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)buttonCancel.getLayoutParams();
            params.height = buttonHeight;
            buttonCancel.setLayoutParams(params);
            buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontHeight);

            params = (LinearLayout.LayoutParams)buttonNewSearch.getLayoutParams();
            params.height = buttonHeight;
            buttonNewSearch.setLayoutParams(params);
            buttonNewSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontHeight);

            RelativeLayout.LayoutParams paramsList = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
            paramsList.bottomMargin = buttonHeight;
            mListView.setLayoutParams(paramsList);
        }

        return mView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so no callback reaches an activity this fragment has left.
        mSearchResultsFragmentListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Arguments are copied first and then the current results are put under the same key, so
        // they replace the copy from the arguments.
        if (getArguments() != null)
            outState.putAll(getArguments());

        outState.putSerializable(ARG_SEARCH_RESULTS, mSearchResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // fill runs here because it needs mListView, which onCreateView sets.
        fill();
    }

    private void fill()
    {
        if (mSearchResults != null)
        {
            ArrayList<ListItem> listItems = new ArrayList<>();

            Drawable defaultTrackDrawable = getActivity().getDrawable(R.drawable.ic_track_default_128dp);
            // The tinted default icon is one Drawable object shared by every track row without a
            // preview.
            Util.setColorFilter(defaultTrackDrawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));

            ListItem listItem;

            // Indexes whose track no longer exists are skipped, so the list can hold fewer rows
            // than the results.
            for (GlobalTracksFilesIndex globalTrackIdx : mSearchResults.mTrackIdxs)
            {
                Track track = AppState.getInstance().getAllTracksFiles().getTrack(globalTrackIdx);
                if (track != null)
                {
                    // The click handler splits this name on a space and expects exactly two parts,
                    // so the index's string form must contain no space and must be readable by
                    // GlobalTracksFilesIndex.fromString.
                    String itemName = "track" + " " + globalTrackIdx;

                    Drawable trackDrawable = defaultTrackDrawable;
                    if (track.mPreview != null)
                    {
                        // Use the stored preview image of the track as its icon
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray()));
                        trackDrawable = new BitmapDrawable(getResources(), bitmap);
                    }

                    listItem = new ListItemWithIcon(this, getActivity(), itemName, track.mName, track.mDesc, trackDrawable, R.layout.row_search_result);
                    listItems.add(listItem);
                }
            }

            for (GlobalTracksFilesIndex globalWaypointIdx : mSearchResults.mWaypointIdxs)
            {
                Waypoint waypoint = AppState.getInstance().getAllTracksFiles().getWaypoint(globalWaypointIdx);
                if (waypoint != null)
                {
                    String itemName = "waypoint" + " " + globalWaypointIdx;

                    // Each waypoint gets its own marker bitmap built from that waypoint, rather
                    // than a shared default icon.
                    Bitmap waypointMarkerBitmap = MapMarker.getWaypointMarkerBitmap(getActivity(), waypoint);
                    Drawable waypointDrawable = new BitmapDrawable(getResources(), waypointMarkerBitmap);

                    listItem = new ListItemWithIcon(this, getActivity(), itemName, waypoint.mName, waypoint.mDesc, waypointDrawable, R.layout.row_search_result);
                    listItems.add(listItem);
                }
            }

            // One Gson instance serves every feature in the loop.
            Gson gson = new GsonBuilder().create();

            Drawable defaultMapFeatureDrawable = getActivity().getDrawable(R.drawable.ic_map_marker_red_96dp);
            Util.setColorFilter(defaultMapFeatureDrawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));

            for (Feature mapFeature : mSearchResults.mMapFeatures)
            {
                if (mapFeature != null)
                {
                    // The prefix "map_feature " is 12 characters, which is the offset the click
                    // handler passes to substring to recover the JSON.
                    String itemName = "map_feature" + " " + gson.toJson(mapFeature);
                    // Null features are skipped; the name becomes the row title and the label its
                    // second line.
                    listItems.add(new ListItemWithIcon(this, getActivity(), itemName, mapFeature.properties.name, mapFeature.properties.label, defaultMapFeatureDrawable, R.layout.row_search_result));
                }
            }

            mAdapter = new ListItemArrayAdapter(getActivity(), listItems, -1, 0);
            mListView.setAdapter(mAdapter);
        }
    }

    //-- Event handling ----------------------------------------------------------------------------

    /**
     * Search result item click listener.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The cast holds because fill adds only ListItemWithIcon rows.
            ListItemWithIcon listItem = (ListItemWithIcon)mAdapter.getItem(position);

            if (listItem.getInternalName().startsWith("track") || listItem.getInternalName().startsWith("waypoint"))
            {
                // Get global index from list item
                String[] internalNameParts = listItem.getInternalName().split(" ");
                if (internalNameParts.length == 2)
                {
                    // A null result means the index text could not be parsed, and the click is
                    // then ignored.
                    GlobalTracksFilesIndex globalTrackWaypointIdx = GlobalTracksFilesIndex.fromString(internalNameParts[1]);
                    if (globalTrackWaypointIdx != null)
                    {
                        // The prefix test above is loose, so this exact match is needed: a name
                        // such as "tracks 3" passes startsWith but fails here and is ignored.
                        if (internalNameParts[0].equals("track"))
                        {
                            if (mSearchResultsFragmentListener != null)
                                mSearchResultsFragmentListener.onSearchResultTrackClickListener(globalTrackWaypointIdx);
                        }
                        else if (internalNameParts[0].equals("waypoint"))
                        {
                            if (mSearchResultsFragmentListener != null)
                                mSearchResultsFragmentListener.onSearchResultWaypointClickListener(globalTrackWaypointIdx);
                        }
                    }
                }
            }
            else if (listItem.getInternalName().startsWith("map_feature"))
            {
                // For example "map_feature {...}" yields "{...}", the JSON written by fill.
                String mapFeatureJson = listItem.getInternalName().substring(12);

                Gson gson = new GsonBuilder().create();
                Feature mapFeature = gson.fromJson(mapFeatureJson, new TypeToken<Feature>(){}.getType());
                if (mapFeature != null)
                {
                    if (mSearchResultsFragmentListener != null)
                    {
                        mSearchResultsFragmentListener.onSearchResultMapFeatureClickListener(mapFeature);

                        // Only a map feature click closes the fragment, and only when a listener
                        // exists to receive it.
                        closeFragment();
                    }
                }
            }
        }
    };

    /**
     * Dismiss the dialog or finish the activity.
     */
    private void closeFragment()
    {
        // As a dialog, it is dismissed only while showing and resumed, otherwise nothing happens;
        // embedded in an activity, the whole activity finishes.
        if (isDialog())
        {
            if (getDialog() != null  &&  getDialog().isShowing()  &&  isResumed())
            {
                try
                {
                    dismissAllowingStateLoss();
                }
                catch (IllegalArgumentException ignored)
                { }
            }
        }
        else getActivity().finish();
    }
}
