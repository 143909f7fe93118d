/*
 * Base of TrackColorsActivity, missing from the first commit and written from what the subclass
 * uses of it: the help address of the track colour screen, and the name and description of the
 * numbered colour rows (colour 1, 2, ...), which fill() and refresh() rebuild from the row index.
 */
package com.velsarel.android.app.gpxviewer.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.android.app.gpxviewer.R;

public abstract class TrackColorsBaseActivity extends AppCompatActivity
{
    private static final String HELP_LINK = "https://docs.example/app/doku.php?id=docs:settings_track_route_colors";

    protected String getHelpLink()
    {
        return HELP_LINK;
    }

    protected String formatColorName(int colorNum)
    {
        return getString(R.string.track_route_colors_color_name, colorNum);
    }

    protected String formatColorDesc(int colorNum)
    {
        return getString(R.string.track_route_colors_color_desc, colorNum);
    }
}
