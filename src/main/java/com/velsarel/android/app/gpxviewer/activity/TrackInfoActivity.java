/*
 * Presents one info page per loaded track across all tracks files, supplying the count, order,
 * titles, visibility and page fragments that InfoBaseActivity uses for its pager. The current
 * track lives in AppState's shared TrackInfoActivity state, not in the activity, so getNext and
 * getPrev step from that stored index. On creation the page is chosen from the intent extra, then
 * the stored current track, then the first track. File-browser results are forwarded to the
 * TrackInfoFragment on the visible page, and color changes recolor the header divider under the
 * pager.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.TrackInfoFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.OnBackPressedCallback;

public class TrackInfoActivity extends InfoBaseActivity implements FileBrowserBaseFragment.OnCompleteListener, TrackInfoFragment.OnTrackColorChanged
{
    /**
     * The intent extra holds a GlobalTracksFilesIndex in string form, which onCreate parses with
     * fromString.
     */
    public static final String EXTRA_SHOW_TRACK = "EXTRA_SHOW_TRACK";

    private Toolbar mToolbarActionbar = null;
    private LinearLayout mLinearLayoutTrackInfo = null;

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        MainApplication.setLanguage(this, base);
    }

    @Override
    public int getCount()
    {
        return AppState.getInstance().getAllTracksFiles().getTracksCount();
    }

    @Override
    public GlobalTracksFilesIndex getCurrent()
    {
        return AppState.getInstance().mTrackInfoActivity.mCurrent;
    }

    @Override
    public GlobalTracksFilesIndex getFirst()
    {
        return AppState.getInstance().getAllTracksFiles().getTrackFirstIndex();
    }

    @Override
    public GlobalTracksFilesIndex getIndex(int position)
    {
        return AppState.getInstance().getAllTracksFiles().getTrackIndex(position);
    }

    @Override
    public GlobalTracksFilesIndex getLast()
    {
        return AppState.getInstance().getAllTracksFiles().getTrackLastIndex();
    }

    /**
     * Each page fragment gets its track index as a string and its pager position. The position is
     * what onFileBrowserBaseComplete later compares with mPager.getCurrentItem(). A position with
     * no track stores a null index.
     */
    @Override
    public Fragment getNewFragment(int fragmentPosition)
    {
        // Get track index for that page
        GlobalTracksFilesIndex index = getIndex(fragmentPosition);

        Bundle args = new Bundle();
        args.putString("ARG_INDEX", index != null ? index.toString() : null);
        args.putInt("ARG_FRAGMENT_POSITION", fragmentPosition);

        Fragment fragment = new TrackInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public GlobalTracksFilesIndex getNext()
    {
        // Without a stored current track there is nothing to step from, so null is returned;
        // getPrev does the same.
        GlobalTracksFilesIndex current = AppState.getInstance().mTrackInfoActivity.mCurrent;

        if (current != null)
        {
            return AppState.getInstance().getAllTracksFiles().getTrackNextIndex(current);
        }

        return null;
    }

    @Override
    public String getNothingToShowText()
    {
        return getString(R.string.tracks_routes_info_no_tracks_routes_loaded);
    }

    @Override
    public int getPosition(GlobalTracksFilesIndex index)
    {
        return AppState.getInstance().getAllTracksFiles().getTrackPosition(index);
    }

    @Override
    public GlobalTracksFilesIndex getPrev()
    {
        GlobalTracksFilesIndex current = AppState.getInstance().mTrackInfoActivity.mCurrent;

        if (current != null)
        {
            return AppState.getInstance().getAllTracksFiles().getTrackPrevIndex(current);
        }

        return null;
    }

    @Override
    public String getTitle(GlobalTracksFilesIndex index)
    {
        // A track with an empty name gets the localized "not available" text, and an index with no
        // track gets an empty title.
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);

        if (track != null)
        {
            if (track.mName.equals("") || track.mName.equals(""))
            {
                return getString(R.string.other_not_available);
            }

            else
            {
                return track.mName;
            }
        }

        return "";
    }

    @Override
    public boolean getVisible(GlobalTracksFilesIndex index)
    {
        // A track counts as visible only when both it and its file are visible. For example, a
        // visible track in a hidden file reports false, while an index with no track reports true.
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);

        if (track != null)
        {
            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(track);

            return track.mVisible && tracksFile.mTracksVisible;
        }

        return true;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The action bar is updated according to whether gesture navigation is on, and this is
        // checked once the window is attached.
        if (getSupportActionBar() != null)
        {
            if (Util.isGestureNavigationEnabled(this))
            {
                getSupportActionBar().show();
            }

            else
            {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_track_info);

        // Called when user uses the "Back" softbutton on the Android phone
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                finish();
            }
        });

        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mLinearLayoutTrackInfo = findViewById(R.id.linearLayoutTrackInfo);

        if (mLinearLayoutTrackInfo != null)
        {
            if (Build.VERSION.SDK_INT >= 35)
            {
                Util.setWindowInsets(mLinearLayoutTrackInfo);
            }
        }

        setUp();

        // Get the passed information if any
        GlobalTracksFilesIndex index = GlobalTracksFilesIndex.fromString(getIntent().getStringExtra(EXTRA_SHOW_TRACK));
        TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();
        GlobalTracksFilesIndex current = AppState.getInstance().mTrackInfoActivity.mCurrent;

        // Pages are chosen in order: first the requested index, if it still resolves to a track,
        // then the stored current track, then the first track. A requested index whose file was
        // closed therefore falls back to the last viewed track.
        if (index != null && allTracksFiles.getTrack(index) != null)
        {
            // Set ViewPager to the relevant page
            mPager.setCurrentItem(getPosition(index));

            // Initialize display
            selectPage(index);
        }

        else
        if (allTracksFiles.getTrack(current) != null)
        {
            // Set ViewPager to the relevant page
            mPager.setCurrentItem(getPosition(current));

            selectPage(current);
        }

        else
        {
            // Initialize display with first page
            selectPage(getFirst());
        }
    }

    /**
     * Delivers a file-browser result to the page that opened the browser. All fragments are
     * scanned, and those without arguments are skipped. The result goes only to a
     * TrackInfoFragment whose stored ARG_FRAGMENT_POSITION equals the pager's current item.
     */
    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> items, Bundle args)
    {
        // Get the current Fragment
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = (List<Fragment>) fm.getFragments();

        // Guess which fragment is visible by comparing its position with the current ViewPager item
        for (Fragment fragment : fragments)
        {
            if (fragment.getArguments() == null)
            {
                continue;
            }

            if ((fragment instanceof TrackInfoFragment) && (fragment.getArguments().getInt("ARG_FRAGMENT_POSITION") == mPager.getCurrentItem()))
            {
                ((TrackInfoFragment)fragment).onFileBrowserBaseComplete(items, args);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackColorChanged(GlobalTracksFilesIndex index)
    {
        setColorBottomDivider(index);
    }

    @Override
    public void setColorBottomDivider(GlobalTracksFilesIndex index)
    {
        Track track = AppState.getInstance().getAllTracksFiles().getTrack(index);

        // The divider takes the track color only when the track has polylines or data polylines;
        // otherwise it uses the themed default color.
        if (track != null && (track.mPolylines != null || track.mDataPolylines != null))
        {
            // Construct a color with alpha (60% opaque) from track.getColor()
            String rgb = Util.color2rgb(track.getColor(index));
            // The first character of the rgb string is dropped and "#99" is prefixed, so "#3366FF"
            // becomes "#993366FF". 0x99 is 153 of 255, which gives the 60% alpha.
            String colorAlpha = "#99" + rgb.substring(1);
            int color = Util.argb2color(colorAlpha);

            mImageViewHeaderBottomDivider.setBackgroundColor(color);
        }

        else
        {
            mImageViewHeaderBottomDivider.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.info_header_bottom_divider));
        }
    }

    @Override
    public void setCurrent(GlobalTracksFilesIndex index)
    {
        // This shared index is what getCurrent, getNext and getPrev read.
        AppState.getInstance().mTrackInfoActivity.mCurrent = index;
    }
}
