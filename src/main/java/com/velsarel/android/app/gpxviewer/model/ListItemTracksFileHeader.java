/*
 * Renders the header row for one loaded tracks file: its name, an icon chosen by file type, and a
 * show icon styled by visibility. The header stores only the first track and first waypoint
 * indexes. getView uses them to find the owning TracksFile in AppState. When a track index exists,
 * the header follows that file's track visibility; otherwise it follows waypoint visibility. The
 * getters hand the path and these indexes to callers.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemTracksFileHeader implements ListItem {

    private final String mFileName;
    private final String mFilePath;
    private final TrackFileType mFileType;
    private int mLayoutResId;

    /**
     * Either index may be null. With both null, getView sets only the title and file icon, leaving
     * text colour, alpha and the show icon as the view already had them.
     */
    private final GlobalTracksFilesIndex mFirstTrackIndex;
    private final GlobalTracksFilesIndex mFirstWaypointIndex;

    public ListItemTracksFileHeader(String fileName,
                                    String filePath,
                                    GlobalTracksFilesIndex firstTrackIndex,
                                    GlobalTracksFilesIndex firstWaypointIndex,
                                    TrackFileType fileType,
                                    int layoutId) {
        this.mFileName = fileName;
        this.mFilePath = filePath;
        this.mFirstTrackIndex = firstTrackIndex;
        this.mFirstWaypointIndex = firstWaypointIndex;
        this.mFileType = fileType;
        this.mLayoutResId = layoutId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public GlobalTracksFilesIndex getFirstTrackIndex() {
        return mFirstTrackIndex;
    }

    public GlobalTracksFilesIndex getFirstWaypointIndex() {
        return mFirstWaypointIndex;
    }

    @Override
    public String getName() {
        return mFileName;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getViewType() {
        return ListItemType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        if (convertView == null) {
            convertView = inflater.inflate(mLayoutResId, null);
        }

        // Title and icon are set on every bind, before the visibility styling, because they do not
        // depend on AppState.
        TextView name = convertView.findViewById(R.id.textViewTitle);
        name.setText(mFileName);

        ImageView image = convertView.findViewById(R.id.imageViewImage);

        // A resource name, not an id, is chosen and resolved at runtime through
        // Util.getDrawableId. GPX, KML and both LOC types get their own icons; any other type
        // falls back to the storage icon.
        String drawableResourceId;
        if (mFileType == TrackFileType.GPX) {
            drawableResourceId = "file_icon_gpx";
        }
        else if (mFileType == TrackFileType.KML) {
            drawableResourceId = "file_icon_kml";
        }
        else if (mFileType == TrackFileType.LOC || mFileType == TrackFileType.LOC_SIMPLE) {
            drawableResourceId = "file_icon_loc";
        }
        else {
            drawableResourceId = "file_icon_storage";
        }

        image.setImageDrawable(MainApplication.getAppContext().getDrawable(Util.getDrawableId(MainApplication.getAppContext(), drawableResourceId)));

        // The track index takes priority, so a file with both tracks and waypoints is styled by
        // mTracksVisible alone.
        if (mFirstTrackIndex != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mFirstTrackIndex);

            // A TracksFile that cannot be found is styled exactly like a hidden one: disabled text
            // colour, 0.4 icon alpha and the hidden show icon.
            name.setTextColor(tracksFile != null && tracksFile.mTracksVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            image.setAlpha(tracksFile != null && tracksFile.mTracksVisible ? 1.0f : 0.4f);

            ImageView show = convertView.findViewById(R.id.imageViewShow);
            show.setColorFilter(tracksFile != null && tracksFile.mTracksVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(tracksFile != null && tracksFile.mTracksVisible ?
                    MainApplication.getAppContext().getDrawable(2131231737) :
                    MainApplication.getAppContext().getDrawable(2131230966));
        }
        else if (mFirstWaypointIndex != null) {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mFirstWaypointIndex);

            name.setTextColor(tracksFile != null && tracksFile.mWaypointsVisible ?
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter) :
                    AppSettings.getInstance().getColor(R.attr.settings_item_disabled));

            image.setAlpha(tracksFile != null && tracksFile.mWaypointsVisible ? 1.0f : 0.4f);

            ImageView show = convertView.findViewById(R.id.imageViewShow);
            // Only this branch sets the show icon to VISIBLE explicitly; the track branch leaves
            // its visibility as the layout or recycled view had it.
            show.setVisibility(View.VISIBLE);
            show.setColorFilter(tracksFile != null && tracksFile.mWaypointsVisible ?
                    AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
                    AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            show.setImageDrawable(tracksFile != null && tracksFile.mWaypointsVisible ?
                    MainApplication.getAppContext().getDrawable(2131231737) :
                    MainApplication.getAppContext().getDrawable(2131230966));
        }

        return convertView;
    }
}
