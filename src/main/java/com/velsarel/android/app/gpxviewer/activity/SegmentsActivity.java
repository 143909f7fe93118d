/*
 * Splits one loaded track into segments and shows statistics for each segment in a table that
 * gives every segment two rows. The track is identified by a GlobalTracksFilesIndex taken from the
 * launching intent or from saved state, and each method looks the Track up again in AppState. The
 * options menu writes the chosen mode into AppSettings, then calls showSegments, which starts a
 * ShowSegmentsTask. The mode is whole track segments, a preset length from SHOW_TYPE_MAPPINGS or a
 * custom length. That task builds a Segment list on a worker thread through addDataToSegment and
 * posts table rows to the UI thread. onCreate removes header columns the track has no data for,
 * and each row drops the matching cells.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SegmentsShowType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SegmentsActivity extends AppCompatActivity
{
    // Preset segment lengths in meters, one row for each distance units option
    private static final float[][] SHOW_TYPE_MAPPINGS = new float[][]
    {
        new float[] { 50, 100, 200, 500, 1000 },

        new float[] { 500, 1000, 2000, 5000, 10000 },

        new float[] { 804.672f, 1609.344f, 3218.688f, 8046.720f, 16093.440f },

        new float[] { 926, 1852, 3704, 9260, 18520 },

        new float[] { 15.24f, 30.48f, 60.96f, 152.4f, 304.8f },

        new float[] { 45.72f, 91.44f, 182.88f, 457.2f, 914.4f },
    };

    /**
     * Intent extra holding the string form of a GlobalTracksFilesIndex; onCreate parses it with
     * fromString only on a fresh start, when there is no saved state.
     */
    public static final String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentTrack.toString(); after recreation
     * onCreate reads this instead of the intent extra.
     */
    public static final String ARG_TRACK_INDEX = "ARG_TRACK_INDEX";

    /**
     * Menu id 0 selects track segment mode. Ids 1 up to the row length of SHOW_TYPE_MAPPINGS pick
     * preset lengths, and the id one past that opens the custom length dialog, so this id must
     * stay below all of them.
     */
    private static final int MENU_ITEM_ID_TRACK_SEGMENTS = 0;
    /**
     * Set far above the preset and custom ids so it never collides with them;
     * onOptionsItemSelected tests it before the generic menuItemId >= 1 branch, which would
     * otherwise catch it.
     */
    private static final int MENU_ITEM_ID_SHOW_TIME = 1001;

    /**
     * Root layout, used only to apply window insets on the newest platform level checked in
     * onCreate.
     */
    private RelativeLayout mRelativeLayoutSegments = null;
    private Toolbar mToolbarActionbar = null;

    /**
     * Holds the header rows first and the segment rows after them; the task removes every child
     * from index 3 onward before adding rows, so the leading children of this layout must not
     * change in number.
     */
    private TableLayout mTableLayout = null;
    /**
     * The header views below are cached so onCreate can remove whole columns the track lacks, and
     * so the time column can be shown or hidden again from the menu.
     */
    private TableRow mTableRowHeaderTop = null;
    private TableRow mTableRowHeaderBottom = null;
    private TextView mTextViewDurationHeaderTop = null;
    private TextView mTextViewTimeHeaderTop = null;
    private TextView mTextViewElevationHeaderTop = null;
    private TextView mTextViewSpeedHeaderTop = null;
    private TextView mTextViewCadenceHeaderTop = null;
    private TextView mTextViewHeartrateHeaderTop = null;
    private TextView mTextViewPowerHeaderTop = null;
    private TextView mTextViewTemperatureHeaderTop = null;
    /**
     * Bottom header labels belong to the second row of each segment, which shows the segment's own
     * length, duration, end time and maxima.
     */
    private TextView mTextViewDurationHeaderBottom = null;
    private TextView mTextViewTimeHeaderBottom = null;
    private TextView mTextViewElevationHeaderBottom = null;
    private TextView mTextViewSpeedHeaderBottom = null;
    private TextView mTextViewCadenceHeaderBottom = null;
    private TextView mTextViewHeartrateHeaderBottom = null;
    private TextView mTextViewPowerHeaderBottom = null;
    private TextView mTextViewTemperatureHeaderBottom = null;
    /**
     * Each divider image goes with its column: every column removal or hide also drops the
     * matching divider, so no separator is left without a column.
     */
    private ImageView mImageViewDurationHeaderDividerTop = null;
    private ImageView mImageViewTimeHeaderDividerTop = null;
    private ImageView mImageViewElevationHeaderDividerTop = null;
    private ImageView mImageViewSpeedHeaderDividerTop = null;
    private ImageView mImageViewCadenceHeaderDividerTop = null;
    private ImageView mImageViewHeartrateHeaderDividerTop = null;
    private ImageView mImageViewPowerHeaderDividerTop = null;
    private ImageView mImageViewTemperatureHeaderDividerTop = null;
    private ImageView mImageViewDurationHeaderDividerBottom = null;
    private ImageView mImageViewTimeHeaderDividerBottom = null;
    private ImageView mImageViewElevationHeaderDividerBottom = null;
    private ImageView mImageViewSpeedHeaderDividerBottom = null;
    private ImageView mImageViewCadenceHeaderDividerBottom = null;
    private ImageView mImageViewHeartrateHeaderDividerBottom = null;
    private ImageView mImageViewPowerHeaderDividerBottom = null;
    private ImageView mImageViewTemperatureHeaderDividerBottom = null;

    /**
     * Shown in onPreExecute and hidden in both onPostExecute and onCancelled, so it is hidden
     * however the task ends.
     */
    private ProgressBar mProgressBar = null;

    /**
     * showSegments replaces this reference only when the previous task is not RUNNING, and
     * cancelShowSegmentsTask cancels it only while RUNNING.
     */
    private ShowSegmentsTask mShowSegmentsTask = null;

    /**
     * An index into AppState's global track list rather than the Track itself; every method
     * resolves it again with getTrack. While it is null, showSegments starts no task and onCreate
     * leaves all header columns in place.
     */
    private GlobalTracksFilesIndex mCurrentTrack = null;

    /**
     * Applies the app's language right after the base context is attached, before onCreate loads
     * any resources.
     */
    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MainApplication.setLanguage(this, base);
    }

    /**
     * Reapplies the app's language with the current base context whenever the configuration
     * changes.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainApplication.setLanguage(this, getBaseContext());
    }

    /**
     * Builds the screen in a fixed order: theme, layout, back handling, toolbar, view lookups,
     * track index, column pruning by available data, title, and finally the first showSegments
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the inflated views use it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_segments);

        // Back navigation cancels a running segment task before finishing, the same as the toolbar
        // home button in onOptionsItemSelected.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                cancelShowSegmentsTask();
                finish();
            }
        });

        mRelativeLayoutSegments = findViewById(R.id.relativeLayoutSegments);

        // Insets are applied only if the layout has this root view and the platform is at least
        // the level checked here.
        if (mRelativeLayoutSegments != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                Util.setWindowInsets(mRelativeLayoutSegments);

        // The toolbar becomes the action bar, so the options menu and the title set later appear
        // on it.
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        // Home-as-up shows the toolbar back arrow; its click arrives as android.R.id.home in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Util.refreshAppCompatActivityLabel(this);

        // Every view below is looked up before the track is resolved, because the pruning that
        // follows removes some of them from their rows.
        mTableLayout = findViewById(R.id.tableLayoutSegments);
        mTableRowHeaderTop = findViewById(R.id.tableRowHeaderTop);
        mTableRowHeaderBottom = findViewById(R.id.tableRowHeaderBottom);
        mTextViewDurationHeaderTop = findViewById(R.id.textViewDurationHeaderTop);
        mTextViewTimeHeaderTop = findViewById(R.id.textViewTimeHeaderTop);
        mTextViewElevationHeaderTop = findViewById(R.id.textViewElevationHeaderTop);
        mTextViewSpeedHeaderTop = findViewById(R.id.textViewSpeedHeaderTop);
        mTextViewCadenceHeaderTop = findViewById(R.id.textViewCadenceHeaderTop);
        mTextViewHeartrateHeaderTop = findViewById(R.id.textViewHeartrateHeaderTop);
        mTextViewPowerHeaderTop = findViewById(R.id.textViewPowerHeaderTop);
        mTextViewTemperatureHeaderTop = findViewById(R.id.textViewTemperatureHeaderTop);
        mTextViewDurationHeaderBottom = findViewById(R.id.textViewDurationHeaderBottom);
        mTextViewTimeHeaderBottom = findViewById(R.id.textViewTimeHeaderBottom);
        mTextViewElevationHeaderBottom = findViewById(R.id.textViewElevationHeaderBottom);
        mTextViewSpeedHeaderBottom = findViewById(R.id.textViewSpeedHeaderBottom);
        mTextViewCadenceHeaderBottom = findViewById(R.id.textViewCadenceHeaderBottom);
        mTextViewHeartrateHeaderBottom = findViewById(R.id.textViewHeartrateHeaderBottom);
        mTextViewPowerHeaderBottom = findViewById(R.id.textViewPowerHeaderBottom);
        mTextViewTemperatureHeaderBottom = findViewById(R.id.textViewTemperatureHeaderBottom);
        mImageViewDurationHeaderDividerTop = findViewById(R.id.imageViewDurationHeaderDividerTop);
        mImageViewTimeHeaderDividerTop = findViewById(R.id.imageViewTimeHeaderDividerTop);
        mImageViewElevationHeaderDividerTop = findViewById(R.id.imageViewElevationHeaderDividerTop);
        mImageViewSpeedHeaderDividerTop = findViewById(R.id.imageViewSpeedHeaderDividerTop);
        mImageViewCadenceHeaderDividerTop = findViewById(R.id.imageViewCadenceHeaderDividerTop);
        mImageViewHeartrateHeaderDividerTop = findViewById(R.id.imageViewHeartrateHeaderDividerTop);
        mImageViewPowerHeaderDividerTop = findViewById(R.id.imageViewPowerHeaderDividerTop);
        mImageViewTemperatureHeaderDividerTop = findViewById(R.id.imageViewTemperatureHeaderDividerTop);
        mImageViewDurationHeaderDividerBottom = findViewById(R.id.imageViewDurationHeaderDividerBottom);
        mImageViewTimeHeaderDividerBottom = findViewById(R.id.imageViewTimeHeaderDividerBottom);
        mImageViewElevationHeaderDividerBottom = findViewById(R.id.imageViewElevationHeaderDividerBottom);
        mImageViewSpeedHeaderDividerBottom = findViewById(R.id.imageViewSpeedHeaderDividerBottom);
        mImageViewCadenceHeaderDividerBottom = findViewById(R.id.imageViewCadenceHeaderDividerBottom);
        mImageViewHeartrateHeaderDividerBottom = findViewById(R.id.imageViewHeartrateHeaderDividerBottom);
        mImageViewPowerHeaderDividerBottom = findViewById(R.id.imageViewPowerHeaderDividerBottom);
        mImageViewTemperatureHeaderDividerBottom = findViewById(R.id.imageViewTemperatureHeaderDividerBottom);

        // Toggled only by ShowSegmentsTask.
        mProgressBar = findViewById(R.id.progressBar);

        // A fresh start reads the index from the intent; after recreation the saved bundle is
        // used, and the intent extra is ignored.
        if (savedInstanceState == null)
            mCurrentTrack = GlobalTracksFilesIndex.fromString(getIntent().getStringExtra(EXTRA_TRACK_INDEX));
        else
        {
            final String currentTrackIndex = savedInstanceState.getString(ARG_TRACK_INDEX);
            mCurrentTrack = GlobalTracksFilesIndex.fromString(currentTrackIndex);
        }

        if (mCurrentTrack != null)
        {
            // Column pruning happens only when both the index and the Track resolve; otherwise
            // every header column stays.
            final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

            if (currentTrack != null)
            {
                // Columns without data are removed from the header rows outright, because this
                // activity never brings them back. Only the time column is hidden with GONE, since
                // the show time menu item can show it again.
                if (!currentTrack.hasTimeData())
                {
                    mTableRowHeaderTop.removeView(mTextViewDurationHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewDurationHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewDurationHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewDurationHeaderDividerBottom);
                }

                // The time column needs both the user setting and time data; onOptionsItemSelected
                // and the row building check the same condition again.
                if (!AppSettings.getInstance().mSegmentsShowTime || !currentTrack.hasTimeData())
                {
                    mTextViewTimeHeaderTop.setVisibility(View.GONE);
                    mImageViewTimeHeaderDividerTop.setVisibility(View.GONE);
                    mTextViewTimeHeaderBottom.setVisibility(View.GONE);
                    mImageViewTimeHeaderDividerBottom.setVisibility(View.GONE);
                }

                // hasData(0) controls the elevation columns. Indices 1, 4, 5, 6 and 7 below
                // control speed, cadence, heart rate, power and temperature, and the same indices
                // are used when each segment row is filled.
                if (!currentTrack.hasData(0))
                {
                    mTableRowHeaderTop.removeView(mTextViewElevationHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewElevationHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewElevationHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewElevationHeaderDividerBottom);
                }

                if (!currentTrack.hasData(1))
                {
                    mTableRowHeaderTop.removeView(mTextViewSpeedHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewSpeedHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewSpeedHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewSpeedHeaderDividerBottom);
                }

                if (!currentTrack.hasData(4))
                {
                    mTableRowHeaderTop.removeView(mTextViewCadenceHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewCadenceHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewCadenceHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewCadenceHeaderDividerBottom);
                }

                if (!currentTrack.hasData(5))
                {
                    mTableRowHeaderTop.removeView(mTextViewHeartrateHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewHeartrateHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewHeartrateHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewHeartrateHeaderDividerBottom);
                }

                if (!currentTrack.hasData(6))
                {
                    mTableRowHeaderTop.removeView(mTextViewPowerHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewPowerHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewPowerHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewPowerHeaderDividerBottom);
                }

                if (!currentTrack.hasData(7))
                {
                    mTableRowHeaderTop.removeView(mTextViewTemperatureHeaderTop);
                    mTableRowHeaderTop.removeView(mImageViewTemperatureHeaderDividerTop);
                    mTableRowHeaderBottom.removeView(mTextViewTemperatureHeaderBottom);
                    mTableRowHeaderBottom.removeView(mImageViewTemperatureHeaderDividerBottom);
                }
            }
        }

        // The title is the track name. If the track cannot be resolved, the toolbar keeps the
        // label set by refreshAppCompatActivityLabel.
        if (getSupportActionBar() != null)
        {
            final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
            if (currentTrack != null)
                getSupportActionBar().setTitle(currentTrack.mName);
        }

        // The first computation uses the mSegmentsShowType and mSegmentsShowTime already held in
        // AppSettings.
        showSegments();
    }

    /**
     * Adds items after inflating R.menu.segments. Item ids double as order values and, for ids
     * from 1, as SegmentsShowType ordinals in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.segments, menu);

        menu.add(Menu.NONE, MENU_ITEM_ID_TRACK_SEGMENTS, Menu.NONE, getString(R.string.segments_activity_menu_track_segments));

        final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
        // The unit helpers resolve the display units from a track length; with no resolvable track
        // the fallback length 1.0 is passed.
        final float trackLength = (currentTrack != null ? currentTrack.mLength : 1.0f);

        // Row of SHOW_TYPE_MAPPINGS for the units chosen for this track.
        final int distanceUnitsIntInMappings = getDistanceUnitsIntInMappings();

        // The preset and custom items are added only when the resolved units map to a row of
        // SHOW_TYPE_MAPPINGS; otherwise the menu has only the track segments and show time items.
        if (distanceUnitsIntInMappings < SHOW_TYPE_MAPPINGS.length)
        {
            // Labels in the meters row are whole numbers; every other row gets one decimal place.
            final String floatFormat = (distanceUnitsIntInMappings == DistanceUnits.METERS.ordinal() ? "%.0f" : "%.1f");

            for (int i = 0; i < SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length; i++)
            {
                // Each preset length in meters is converted to the display units and formatted
                // with a unit suffix, so the labels follow the units chosen for this track's
                // length.
                final String menuTitle = Unit.formatDistance(
                        Unit.convertMetersToCurrentDistanceUnits(SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings][i],
                                trackLength),
                        trackLength,
                        true,
                        floatFormat);

                // Id and order are both i + 1, so the first preset gets id 1 and, when chosen,
                // becomes SegmentsShowType ordinal 1.
                menu.add(Menu.NONE, i + 1, i + 1, menuTitle);
            }

            // The custom length item takes the id just past the presets, 6 for the five-column
            // rows; onOptionsItemSelected uses that id to open the dialog.
            menu.add(Menu.NONE, SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length + 1,
                    SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length + 1,
                    getString(R.string.segments_activity_menu_define));
        }

        // Order value 1001 places this item after all length items; its checked state starts from
        // the stored setting.
        final MenuItem showTimeMenuItem = menu.add(Menu.NONE, MENU_ITEM_ID_SHOW_TIME, MENU_ITEM_ID_SHOW_TIME, getString(R.string.segments_activity_menu_show_time));
        showTimeMenuItem.setCheckable(true);
        showTimeMenuItem.setChecked(AppSettings.getInstance().mSegmentsShowTime);

        return true;
    }

    /**
     * Cancels a running task before the activity is destroyed, so its worker loop stops at the
     * next isCancelled check.
     */
    @Override
    public void onDestroy()
    {
        cancelShowSegmentsTask();
        super.onDestroy();
    }

    /**
     * Branch order matters: home first, then id 0, then the show time id, then every remaining id
     * of 1 or more. Ids of 1 or more index SegmentsShowType.values(), so that enum must list
     * TRACK_SEGMENTS first, then the presets, then the custom entry, in menu order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int menuItemId = item.getItemId();

        if (menuItemId == android.R.id.home)
        {
            cancelShowSegmentsTask();
            finish();
            return true;
        }

        if (menuItemId == MENU_ITEM_ID_TRACK_SEGMENTS)
        {
            // Track segment mode is set only when the track still resolves; otherwise the choice
            // is ignored and the table is not rebuilt.
            if (mCurrentTrack != null)
                if (AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack) != null)
                {
                    AppSettings.getInstance().mSegmentsShowType = SegmentsShowType.TRACK_SEGMENTS;
                    showSegments();
                }
        }
        else if (menuItemId == MENU_ITEM_ID_SHOW_TIME)
        {
            // Flips the item's checked state here and stores it in AppSettings, where onCreate,
            // this method and the task read it.
            item.setChecked(!item.isChecked());
            AppSettings.getInstance().mSegmentsShowTime = item.isChecked();

            final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

            if (currentTrack != null)
            {
                // The header time column is shown only when the setting is on and time data
                // exists; showSegments below rebuilds the rows themselves.
                if (AppSettings.getInstance().mSegmentsShowTime && currentTrack.hasTimeData())
                {
                    mTextViewTimeHeaderTop.setVisibility(View.VISIBLE);
                    mImageViewTimeHeaderDividerTop.setVisibility(View.VISIBLE);
                    mTextViewTimeHeaderBottom.setVisibility(View.VISIBLE);
                    mImageViewTimeHeaderDividerBottom.setVisibility(View.VISIBLE);
                }
                else
                {
                    mTextViewTimeHeaderTop.setVisibility(View.GONE);
                    mImageViewTimeHeaderDividerTop.setVisibility(View.GONE);
                    mTextViewTimeHeaderBottom.setVisibility(View.GONE);
                    mImageViewTimeHeaderDividerBottom.setVisibility(View.GONE);
                }
            }

            // Rebuilds the rows so their time cells match the new header state.
            showSegments();
        }
        else if (menuItemId >= 1)
        {
            // Length items need the same units row the menu was built with, so it is resolved
            // again from the track length.
            final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
            final float trackLength = (currentTrack != null ? currentTrack.mLength : 1.0f);
            final int distanceUnitsIntInMappings = getDistanceUnitsIntInMappings();

            // The id one past the preset count is the custom length item. Smaller ids are presets,
            // and a larger id fails both tests and changes nothing.
            if (menuItemId == SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length + 1)
            {
                // The dialog prompt shows the short unit label for this track, and the typed value
                // is read in those units.
                Dialog.showEnterDecimalNumberInputDialog(this,
                        String.format(getString(R.string.dialog_define_segment_length),
                                Unit.getInstance().getCurrentDistanceUnitsShort(trackLength)),
                        "",
                        new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText result)
                            {
                                // Text that does not parse leaves the value at 0, which fails the
                                // > 0 test below, so invalid input changes nothing.
                                final String enteredValue = result.getText().toString();
                                float checkedValue = 0;

                                try
                                {
                                    checkedValue = Float.parseFloat(enteredValue);
                                }
                                catch (NumberFormatException e)
                                {
                                    //  nothing
                                }

                                // A negative entry is taken as its absolute value, so -200 acts
                                // like 200.
                                checkedValue = Math.abs(checkedValue);

                                if (checkedValue > 0)
                                {
                                    // Converted with the track length, so the same units as in the
                                    // dialog prompt are used.
                                    float segmentLengthMeters = Unit.convertCurrentDistanceUnitsToMeters(checkedValue, trackLength);

                                    // Lengths under 50 meters are rejected. The value is not
                                    // saved, the mode is left unchanged, and an error dialog shows
                                    // the 50 meter minimum converted to display units. For
                                    // example, an entry that converts to 30 meters takes this
                                    // branch.
                                    if (segmentLengthMeters < 50)
                                    {
                                        segmentLengthMeters = 50;
                                        checkedValue = Unit.convertMetersToCurrentDistanceUnits(segmentLengthMeters);
                                        // Meters show as a whole number; other units use the
                                        // decimal format helper with 3 as its argument.
                                        final String floatFormat = (Unit.resolveDistanceUnits(trackLength) == DistanceUnits.METERS ?
                                                        "%.0f" :
                                                        Util.getFormatStringForDecimalFloat(checkedValue, 3));

                                        Dialog.showOkDialog(SegmentsActivity.this,
                                                String.format(getString(R.string.dialog_error_define_segment_length),
                                                    Unit.formatDistance(checkedValue, segmentLengthMeters, true, floatFormat)));

                                        // Returns before any setting is written, so the previous
                                        // mode and custom length stay in effect.
                                        return;
                                    }

                                    // The length is stored in meters before the mode changes,
                                    // because the task reads mSegmentsCustomDistanceMeters
                                    // whenever the mode ordinal is past the preset count.
                                    AppSettings.getInstance().mSegmentsCustomDistanceMeters = segmentLengthMeters;

                                    // menuItemId is the custom item's id here, so the stored
                                    // ordinal is one past the preset ordinals.
                                    AppSettings.getInstance().mSegmentsShowType =
                                            SegmentsShowType.values()[menuItemId];

                                    showSegments();
                                }
                            }
                        }
                );
            }
            else if (menuItemId < SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length + 1)
            {
                // Preset ids 1 to 5 become ordinals 1 to 5; the task subtracts 1 to pick the
                // column of SHOW_TYPE_MAPPINGS.
                AppSettings.getInstance().mSegmentsShowType =
                        SegmentsShowType.values()[menuItemId];

                showSegments();
            }
        }

        // Returns true for every id, including ones that no branch handled.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves AppState whenever the screen goes to the background.
        AppState.getInstance().saveState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the window mode each time the activity returns to the foreground.
        Util.setWindowMode(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores null when no track index exists; onCreate then parses null with fromString in the
        // same way as a missing intent extra.
        outState.putString(ARG_TRACK_INDEX,
                mCurrentTrack != null ? mCurrentTrack.toString() : null);
    }

    /**
     * Returns the row of SHOW_TYPE_MAPPINGS for the units resolved from the track length, counted
     * from METERS, so the DistanceUnits constants from METERS on must follow the row order of that
     * table. With no track the fallback length 1.0 is used.
     */
    private int getDistanceUnitsIntInMappings()
    {
        final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

        final float trackLength = (currentTrack != null ? currentTrack.mLength : 1.0f);

        return Unit.resolveDistanceUnits(trackLength).ordinal() - DistanceUnits.METERS.ordinal();
    }

    private void showSegments()
    {
        // Starts a task only when a track index exists and no task is RUNNING; a call made while
        // one runs is ignored rather than queued.
        if (mCurrentTrack != null)
            if (mShowSegmentsTask == null || mShowSegmentsTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                mShowSegmentsTask = new ShowSegmentsTask();
                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of behind
                // them on the serial default executor.
                mShowSegmentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
    }

    private void cancelShowSegmentsTask()
    {
        // cancel(true) also interrupts the worker thread. The loops in doInBackground check
        // isCancelled and return early, and onCancelled then hides the progress bar. Row updates
        // already posted to the UI thread still run.
        if (mShowSegmentsTask != null && mShowSegmentsTask.getStatus() == AsyncTask.Status.RUNNING)
            mShowSegmentsTask.cancel(true);
    }

    /**
     * Adds the point at index key to the running totals of segment: elevation change from the
     * previous point, maxima for speed, cadence, heart rate, power and temperature, and sums that
     * the caller later divides by mPointsCount. mSpeedAvg is left for callers, which compute it
     * from length and duration.
     */
    private void addDataToSegment(Track currentTrack, Segment segment, int key)
    {
        final TrackPoint trackPoint = currentTrack.mTrackPoints.get(key);

        // The first point of the track has no predecessor, so it adds no elevation change.
        if (key > 0)
        {
            final TrackPoint previousTrackPoint = currentTrack.mTrackPoints.get(key - 1);

            // Gain collects rises and loss collects drops as negative numbers: for elevations 100,
            // 104 and 101 the gain becomes 4 and the loss -3.
            final float elevationChange = trackPoint.mElevation - previousTrackPoint.mElevation;

            if (elevationChange > 0)
                segment.mElevationGain += elevationChange;

            if (elevationChange < 0)
                segment.mElevationLoss += elevationChange;
        }

        if (trackPoint.mSpeed > segment.mSpeedMax)
            segment.mSpeedMax = trackPoint.mSpeed;

        // Summed here and turned into an average by the caller; the same applies to heart rate,
        // power and temperature below.
        segment.mCadenceAvg += trackPoint.mCadence;

        if (trackPoint.mCadence > segment.mCadenceMax)
            segment.mCadenceMax = trackPoint.mCadence;

        segment.mHeartrateAvg += trackPoint.mHeartRate;

        if (trackPoint.mHeartRate > segment.mHeartrateMax)
            segment.mHeartrateMax = trackPoint.mHeartRate;

        segment.mPowerAvg += trackPoint.mPower;

        if (trackPoint.mPower > segment.mPowerMax)
            segment.mPowerMax = trackPoint.mPower;

        segment.mTemperatureAvg += trackPoint.mTemperature;

        if (trackPoint.mTemperature > segment.mTemperatureMax)
            segment.mTemperatureMax = trackPoint.mTemperature;

        // Counts every point added, so averages are divided by the number of points, not by
        // distance or time.
        segment.mPointsCount++;
    }

    /**
     * Values the table shows for one segment. The top row shows the start and average values; the
     * bottom row shows the segment's own length, duration, end time and maxima.
     */
    private class Segment
    {
        public LatLng mLatLngStart;                // The starting position of the segment
        public LatLng mLatLngEnd;                  // The end position of the segment

        public float mLengthStart;                 // The length of all previous segments
        public float mLengthSegment;               // The length of this segment

        public float mDurationStart;               // The duration of the track until start of the segment
        public float mDurationSegment;             // The duration of this segment

        public long mTimeStart;                    // The time of the start of the segment
        public long mTimeEnd;                      // The time of the end of the segment

        /**
         * Gain is zero or more; loss is zero or less when built by addDataToSegment, or is copied
         * from the track when the whole track is one segment.
         */
        public float mElevationGain;
        public float mElevationLoss;

        /**
         * Shown through convertMetersPerSecondToCurrentSpeedUnits, so it holds meters per second,
         * computed as length over duration.
         */
        public float mSpeedAvg;
        public float mSpeedMax;

        /**
         * The fields named Avg hold running sums until the task divides them by mPointsCount; the
         * maxima start at 0 and only rise.
         */
        public float mCadenceAvg;
        public float mCadenceMax;

        public float mHeartrateAvg;
        public float mHeartrateMax;

        public float mPowerAvg;
        public float mPowerMax;

        public float mTemperatureAvg;
        public float mTemperatureMax;

        /**
         * Number of track points summed into this segment; both constructors start it at 0.
         */
        public int mPointsCount;

        /**
         * Copies every value except mPointsCount, which the other constructor sets to 0, and
         * shares the LatLng references. The task uses it so that a segment already added to the
         * list is not changed while the next one is set up from the same values.
         */
        public Segment(Segment segment)
        {
            this(
                  segment.mLatLngStart,
                  segment.mLatLngEnd,
                  segment.mLengthStart,
                  segment.mLengthSegment,
                  segment.mDurationStart,
                  segment.mDurationSegment,
                  segment.mTimeStart,
                  segment.mTimeEnd,
                  segment.mElevationGain,
                  segment.mElevationLoss,
                  segment.mSpeedAvg,
                  segment.mSpeedMax,
                  segment.mCadenceAvg,
                  segment.mCadenceMax,
                  segment.mHeartrateAvg,
                  segment.mHeartrateMax,
                  segment.mPowerAvg,
                  segment.mPowerMax,
                  segment.mTemperatureAvg,
                  segment.mTemperatureMax
                  );
        }

        /**
         * Takes the values in field order; mPointsCount is not a parameter.
         */
        public Segment(LatLng latLngStart,
                LatLng latLngEnd,
                float lengthStart,
                float lengthSegment,
                float durationStart,
                float durationSegment,
                long timeStart,
                long timeEnd,
                float elevationGain,
                float elevationLoss,
                float speedAvg,
                float speedMax,
                float cadenceAvg,
                float cadenceMax,
                float heartrateAvg,
                float heartrateMax,
                float powerAvg,
                float powerMax,
                float temperatureAvg,
                float temperatureMax)
        {
            mLatLngStart = latLngStart;
            mLatLngEnd = latLngEnd;
            mLengthStart = lengthStart;
            mLengthSegment = lengthSegment;
            mDurationStart = durationStart;
            mDurationSegment = durationSegment;
            mTimeStart = timeStart;
            mTimeEnd = timeEnd;
            mElevationGain = elevationGain;
            mElevationLoss = elevationLoss;
            mSpeedAvg = speedAvg;
            mSpeedMax = speedMax;
            mCadenceAvg = cadenceAvg;
            mCadenceMax = cadenceMax;
            mHeartrateAvg = heartrateAvg;
            mHeartrateMax = heartrateMax;
            mPowerAvg = powerAvg;
            mPowerMax = powerMax;
            mTemperatureAvg = temperatureAvg;
            mTemperatureMax = temperatureMax;
            mPointsCount = 0;
        }
    }

    /**
     * Computes the segment list in doInBackground according to mSegmentsShowType, then fills the
     * table by posting one Runnable per segment to the UI thread. It returns no result, and the
     * progress bar is shown for the whole run.
     */
    private class ShowSegmentsTask extends AsyncTask<Void,Void,Void>
    {
        @Override
        public void onPreExecute()
        {
            // onPreExecute runs on the UI thread, so the view can be changed here directly.
            showProgressBar();
        }

        /**
         * Builds the segment list for the current mode, then clears and refills the table through
         * UI thread Runnables. It returns null in every case and stops early when cancelled. The
         * list belongs to this run only and is read only by the Runnables it posts.
         */
        @Override
        public Void doInBackground(Void... params)
        {
            // Resolved again on the worker thread; if the track is gone, the table is left as it
            // was.
            final Track currentTrack = AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);

            if (currentTrack != null)
            {
                final List<Segment> segments = new ArrayList<>();

                // Track segment mode turns each recorded track segment into one table segment;
                // mSegments holds the index of each segment's first track point.
                if (AppSettings.getInstance().mSegmentsShowType == SegmentsShowType.TRACK_SEGMENTS)
                {
                    // Create one segment for each track segment

                    if (currentTrack.mSegments.size() > 1)         // There are multiple segments
                    {
                        // Checks for cancellation once per segment, before any work on it.
                        for (int segment = 0; segment < currentTrack.mSegments.size(); segment++)
                        {
                            if (isCancelled())
                                return null;

                            // A range ends just before the next segment's first point, or at the
                            // last track point for the final segment. For starts 0, 40 and 90 in a
                            // track of 120 points, the ranges are 0 to 39, 40 to 89 and 90 to 119.
                            int segmentFirstTrackPoint = currentTrack.mSegments.get(segment);
                            int segmentLastTrackPoint = currentTrack.mTrackPoints.size() - 1;

                            if (segment + 1 < currentTrack.mSegments.size())
                                segmentLastTrackPoint = currentTrack.mSegments.get(segment + 1) - 1;

                            // A start index past the end of the point list is skipped rather than
                            // read.
                            if (segmentFirstTrackPoint < currentTrack.mTrackPoints.size())
                            {
                                final TrackPoint startTrackPoint = currentTrack.mTrackPoints.get(segmentFirstTrackPoint);
                                final TrackPoint endTrackPoint = currentTrack.mTrackPoints.get(segmentLastTrackPoint);
                                // Length and duration are differences of the cumulative distance
                                // and time at the range ends, so they cover the whole range,
                                // including its last point.
                                final float segmentLength = endTrackPoint.mDistanceFromStart - startTrackPoint.mDistanceFromStart;
                                final float segmentDuration = endTrackPoint.mTimeFromStart - startTrackPoint.mTimeFromStart;
                                // mTimeFromStart is multiplied by 1000 before it is added to the
                                // track start in milliseconds; the end time adds the duration the
                                // same way.
                                final long segmentTimestamp = currentTrack.mStartTimeMillis + (long)(startTrackPoint.mTimeFromStart * 1000);

                                final Segment newSegment = new Segment(
                                                        startTrackPoint.mLatLng,
                                                        endTrackPoint.mLatLng,
                                                        startTrackPoint.mDistanceFromStart,
                                                        segmentLength,
                                                        startTrackPoint.mTimeFromStart,
                                                        segmentDuration,
                                                        segmentTimestamp,
                                                        segmentTimestamp + (long)(segmentDuration * 1000),
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0,
                                                        0
                                );

                                // The loop includes segmentLastTrackPoint, so every point of a
                                // range, its last one too, adds its elevation change and maxima.
                                for (int trackPoint = segmentFirstTrackPoint; trackPoint <= segmentLastTrackPoint; trackPoint++)
                                    addDataToSegment(currentTrack, newSegment, trackPoint);

                                // Averages are completed only for segments that gathered points;
                                // speed is length over duration, so a zero duration leaves it at
                                // 0.
                                if (newSegment.mPointsCount > 0)
                                {
                                    if (newSegment.mDurationSegment > 0)
                                        newSegment.mSpeedAvg = newSegment.mLengthSegment / newSegment.mDurationSegment;

                                    newSegment.mCadenceAvg /= newSegment.mPointsCount;
                                    newSegment.mHeartrateAvg /= newSegment.mPointsCount;
                                    newSegment.mPowerAvg /= newSegment.mPointsCount;
                                    newSegment.mTemperatureAvg /= newSegment.mPointsCount;

                                    segments.add(newSegment);
                                }
                            }
                        }
                    }
                    else        // Track with only one segment
                    {
                        // The whole-track statistics go into one segment starting at distance and
                        // duration 0. Its positions come from the track's start and end time
                        // points when they exist, and are null otherwise.
                        final Point startTimePoint = currentTrack.getStartTimePoint();
                        final Point endTimePoint = currentTrack.getEndTimePoint();

                        final LatLng startPointLatLng = (startTimePoint != null ? startTimePoint.mLatLng : null);
                        final LatLng endPointLatLng = (endTimePoint != null ? endTimePoint.mLatLng : null);

                        final Segment newSegment = new Segment(
                                startPointLatLng,
                                endPointLatLng,
                                0,
                                currentTrack.mLength,
                                0,
                                currentTrack.mDuration,
                                currentTrack.mStartTimeMillis,
                                currentTrack.mStartTimeMillis + (long)(currentTrack.mDuration * 1000),
                                currentTrack.mElevationGain,
                                currentTrack.mElevationLoss,
                                currentTrack.mSpeedAvg,
                                currentTrack.mSpeedMax,
                                currentTrack.mCadenceAvg,
                                currentTrack.mCadenceMax,
                                currentTrack.mHeartRateAvg,
                                currentTrack.mHeartRateMax,
                                currentTrack.mPowerAvg,
                                currentTrack.mPowerMax,
                                currentTrack.mTemperatureAvg,
                                currentTrack.mTemperatureMax
                        );

                        segments.add(newSegment);
                    }
                }
                else if (AppSettings.getInstance().mSegmentsShowType.ordinal() > SegmentsShowType.TRACK_SEGMENTS.ordinal())
                {
                    if (isCancelled())
                        return null;

                    // Same units row as the menu, so a chosen ordinal points at the length whose
                    // label the user saw.
                    final int distanceUnitsIntInMappings = getDistanceUnitsIntInMappings();

                    if (distanceUnitsIntInMappings < SHOW_TYPE_MAPPINGS.length)
                    {
                        float maxDistance = 0;

                        // Ordinals 1 to 5 index columns 0 to 4; ordinal 6 or higher uses the
                        // stored custom length. For the row 500, 1000, 2000, 5000, 10000, ordinal
                        // 2 gives 1000 meters.
                        if (AppSettings.getInstance().mSegmentsShowType.ordinal() <= SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length)
                            maxDistance = SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings][AppSettings.getInstance().mSegmentsShowType.ordinal() - 1];
                        else if (AppSettings.getInstance().mSegmentsShowType.ordinal() >= SHOW_TYPE_MAPPINGS[distanceUnitsIntInMappings].length + 1)
                            maxDistance = AppSettings.getInstance().mSegmentsCustomDistanceMeters;

                        // A length of 0, as with a custom value never stored, produces no
                        // segments.
                        if (maxDistance > 0)
                            if (currentTrack.mTrackPoints.size() > 1)
                            {
                                // The first open segment starts at point 0 with no end position;
                                // the loop adds to its totals until a boundary is crossed.
                                Segment newSegment = new Segment(
                                        currentTrack.mTrackPoints.get(0).mLatLng,
                                        null,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0
                                );

                                addDataToSegment(currentTrack, newSegment, 0);

                                // Distance from the start at which the open segment closes; it
                                // always sits on a multiple of maxDistance, so with 1000 the
                                // boundaries are 1000, 2000, 3000 and so on.
                                float nextSegmentLengthMax = maxDistance;

                                for (int trackPoint = 1; trackPoint < currentTrack.mTrackPoints.size(); trackPoint++)
                                {
                                    if (isCancelled())
                                        return null;

                                    final TrackPoint currentTrackPoint = currentTrack.mTrackPoints.get(trackPoint);

                                    // A segment closes when a point reaches the next boundary or
                                    // when the last point is reached, whatever its distance.
                                    if (currentTrackPoint.mDistanceFromStart >= nextSegmentLengthMax ||
                                            trackPoint == currentTrack.mTrackPoints.size() - 1)
                                    {
                                        if (newSegment.mPointsCount > 0)
                                        {
                                            // The previous point is needed only to interpolate the
                                            // time at a boundary.
                                            final TrackPoint prevTrackPoint = currentTrack.mTrackPoints.get(trackPoint - 1);
                                            // Start of the open segment and how far the current
                                            // point lies past it. With maxDistance 1000, boundary
                                            // 2000 and the point at 3400, the start is 1000, the
                                            // distance 2400, and ceil gives 3 pieces.
                                            final float segmentNumberStart = nextSegmentLengthMax - maxDistance;
                                            final float metersBetweenLastTwoTrackPoints = currentTrackPoint.mDistanceFromStart - segmentNumberStart;
                                            int newSegments = (int)Math.ceil(metersBetweenLastTwoTrackPoints / maxDistance);

                                            // For a point that is not the last, the final piece
                                            // stays open and continues. In the example above, 2
                                            // pieces close, 1000 to 2000 and 2000 to 3000, and the
                                            // point opens the piece from 3000. On the last point
                                            // every piece closes.
                                            if (trackPoint < currentTrack.mTrackPoints.size() - 1)
                                                newSegments--;

                                            // When one jump between points crosses several
                                            // boundaries, every piece from it gets the same
                                            // totals, so the averages must be divided only once.
                                            boolean dataAveraged = false;

                                            for (int newSegmentIndex = 0; newSegmentIndex < newSegments; newSegmentIndex++)
                                            {
                                                if (isCancelled())
                                                    return null;

                                                // Each closed piece starts at the previous boundary
                                                // and is maxDistance long.
                                                newSegment.mLengthStart = nextSegmentLengthMax - maxDistance;
                                                newSegment.mLengthSegment = maxDistance;

                                                // The final piece of the track ends at the last
                                                // point: a last point at 2300, with its piece
                                                // starting at 2000, gives a length of 300. When no
                                                // segment came before, the whole distance to that
                                                // point is used.
                                                if (trackPoint == currentTrack.mTrackPoints.size() - 1 && newSegmentIndex == newSegments - 1)
                                                {
                                                    // This is the last segment

                                                    if (segments.size() > 0)
                                                        newSegment.mLengthSegment = currentTrackPoint.mDistanceFromStart - newSegment.mLengthStart;
                                                    else
                                                        newSegment.mLengthSegment = currentTrackPoint.mDistanceFromStart;
                                                }

                                                // Add time properties of the new segment

                                                if (currentTrack.hasTimeData())
                                                {
                                                    final float segmentDuration;

                                                    // The final piece ends at the last point's time;
                                                    // other pieces end at the time interpolated where
                                                    // the boundary lies between the previous and current
                                                    // point.
                                                    if (trackPoint == currentTrack.mTrackPoints.size() - 1 && newSegmentIndex == newSegments - 1)
                                                        segmentDuration = currentTrackPoint.mTimeFromStart;
                                                    else
                                                    {
                                                        // Fraction of the gap between the two points covered
                                                        // up to the boundary. Previous point at 950 m and
                                                        // 300 s, current at 1030 m and 330 s, boundary 1000:
                                                        // the fraction is 50 / 80 = 0.625, and the end time
                                                        // is 300 + 30 * 0.625 = 318.75 s.
                                                        final float tempFraction = (nextSegmentLengthMax - prevTrackPoint.mDistanceFromStart) /
                                                                (currentTrackPoint.mDistanceFromStart - prevTrackPoint.mDistanceFromStart);

                                                        // Interpolate the time at the segment boundary
                                                        segmentDuration = (currentTrackPoint.mTimeFromStart - prevTrackPoint.mTimeFromStart) * tempFraction + prevTrackPoint.mTimeFromStart;
                                                    }

                                                    // segmentDuration is a time from the track start, so
                                                    // each piece starts where the last added segment
                                                    // ended, and its duration is the difference; the
                                                    // first piece starts at 0.
                                                    newSegment.mDurationStart = 0;
                                                    newSegment.mDurationSegment = segmentDuration;

                                                    if (segments.size() > 0)
                                                    {
                                                        newSegment.mDurationStart = segments.get(segments.size() - 1).mDurationStart +
                                                                segments.get(segments.size() - 1).mDurationSegment;

                                                        newSegment.mDurationSegment = segmentDuration - newSegment.mDurationStart;
                                                    }

                                                    // Average speed is computed only for a positive
                                                    // duration; otherwise it keeps the value it already
                                                    // had.
                                                    if (newSegment.mDurationSegment > 0)
                                                        newSegment.mSpeedAvg = newSegment.mLengthSegment / newSegment.mDurationSegment;

                                                    // The speed maximum taken from the points can be
                                                    // lower than the average computed over a piece, so
                                                    // it is raised to at least that average.
                                                    if (newSegment.mSpeedAvg > newSegment.mSpeedMax)
                                                        newSegment.mSpeedMax = newSegment.mSpeedAvg;

                                                    // Start and end times in milliseconds: the track
                                                    // start time plus the cumulative seconds, times
                                                    // 1000.
                                                    newSegment.mTimeStart = currentTrack.mStartTimeMillis + (long)(newSegment.mDurationStart * 1000);
                                                    newSegment.mTimeEnd = newSegment.mTimeStart + (long)(newSegment.mDurationSegment * 1000);
                                                }

                                                // Pieces after the first are copies that carry the
                                                // values already divided, so dividing again would
                                                // shrink them. Elevation gain and loss are split
                                                // evenly, so a gain of 30 over 3 pieces gives 10
                                                // each.
                                                if (!dataAveraged)
                                                {
                                                    // Average the common data once

                                                    newSegment.mCadenceAvg /= newSegment.mPointsCount;
                                                    newSegment.mHeartrateAvg /= newSegment.mPointsCount;
                                                    newSegment.mPowerAvg /= newSegment.mPointsCount;
                                                    newSegment.mTemperatureAvg /= newSegment.mPointsCount;

                                                    if (newSegments >= 2)
                                                    {
                                                        newSegment.mElevationGain /= newSegments;
                                                        newSegment.mElevationLoss /= newSegments;
                                                    }

                                                    dataAveraged = true;
                                                }

                                                // Every piece from one jump ends at the current
                                                // point's position, because no position is
                                                // interpolated.
                                                newSegment.mLatLngEnd = currentTrackPoint.mLatLng;

                                                segments.add(newSegment);

                                                // Start a new segment

                                                newSegment = new Segment(newSegment);
                                                // The copy keeps the piece just added unchanged,
                                                // while the next piece reuses its averaged values
                                                // and starts at the current point.
                                                newSegment.mLatLngStart = currentTrackPoint.mLatLng;

                                                // The next boundary follows from the segment count,
                                                // so with 2 segments and maxDistance 1000 it becomes
                                                // 3000.
                                                nextSegmentLengthMax = (segments.size() + 1) * maxDistance;
                                            }
                                        }

                                        // After closing, the current point opens a fresh segment
                                        // and is added to it, so a boundary point counts toward
                                        // the next segment, including its elevation change from
                                        // the previous point.
                                        newSegment = new Segment(
                                                currentTrackPoint.mLatLng,
                                                null,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0
                                        );

                                        addDataToSegment(currentTrack, newSegment, trackPoint);
                                    }
                                    else
                                        addDataToSegment(currentTrack, newSegment, trackPoint);
                                }
                            }
                            else
                            {
                                // With one point or none, the whole-track statistics become a
                                // single segment. Here the start distance and start duration are
                                // the full length and duration, not 0 as in track segment mode.
                                final Point startTimePoint = currentTrack.getStartTimePoint();
                                final Point endTimePoint = currentTrack.getEndTimePoint();

                                final LatLng startPointLatLng = (startTimePoint != null ? startTimePoint.mLatLng : null);
                                final LatLng endPointLatLng = (endTimePoint != null ? endTimePoint.mLatLng : null);

                                final Segment newSegment = new Segment(
                                        startPointLatLng,
                                        endPointLatLng,
                                        currentTrack.mLength,
                                        currentTrack.mLength,
                                        currentTrack.mDuration,
                                        currentTrack.mDuration,
                                        currentTrack.mStartTimeMillis,
                                        currentTrack.mStartTimeMillis + (long)(currentTrack.mDuration * 1000),
                                        currentTrack.mElevationGain,
                                        currentTrack.mElevationLoss,
                                        currentTrack.mSpeedAvg,
                                        currentTrack.mSpeedMax,
                                        currentTrack.mCadenceAvg,
                                        currentTrack.mCadenceMax,
                                        currentTrack.mHeartRateAvg,
                                        currentTrack.mHeartRateMax,
                                        currentTrack.mPowerAvg,
                                        currentTrack.mPowerMax,
                                        currentTrack.mTemperatureAvg,
                                        currentTrack.mTemperatureMax
                                );

                                segments.add(newSegment);
                            }
                    }
                }

                // A cancelled task leaves the current table as it was.
                if (!isCancelled())
                {
                    // Removes earlier segment rows and keeps the first three children of the
                    // table. It is posted before any row Runnable from this thread, so it runs
                    // before they add rows.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mTableLayout.getChildCount() > 3)
                                mTableLayout.removeViews(3, mTableLayout.getChildCount() - 3);
                        }
                    });

                    // The loop stops on cancellation, but Runnables already posted still add their
                    // rows.
                    for (int segment = 0; segment < segments.size()  && !isCancelled(); segment++)
                    {
                        // Final copy of the index, so the Runnable can read the segment later.
                        final int newSegment = segment;

                        // Rows are inflated on the worker thread without a parent and attached
                        // only on the UI thread; each segment gets a top row, a bottom row and a
                        // divider row.
                        final TableRow rowTop = (TableRow)getLayoutInflater().inflate(R.layout.row_segments_table_top_row, null);
                        final TableRow rowBottom = (TableRow)getLayoutInflater().inflate(R.layout.row_segments_table_bottom_row, null);
                        final TableRow rowDivider = (TableRow)getLayoutInflater().inflate(R.layout.row_segments_table_divider_row, null);

                        // Units are resolved from the whole track length, the same way as for the
                        // menu, so all rows use one unit.
                        final DistanceUnits trackDistanceUnits = Unit.resolveDistanceUnits(currentTrack.mLength);

                        final float lengthStartCurrentDistanceUnits = Unit.convertMetersToCurrentDistanceUnits(segments.get(segment).mLengthStart, currentTrack.mLength);
                        // Meters, feet and yards use the format helper with 1 as its argument;
                        // other units use 3.
                        final String lengthStartFormat = (trackDistanceUnits == DistanceUnits.METERS ||
                                trackDistanceUnits == DistanceUnits.FEETS  ||
                                trackDistanceUnits == DistanceUnits.YARDS ? Util.getFormatStringForDecimalFloat(lengthStartCurrentDistanceUnits, 1) :
                                Util.getFormatStringForDecimalFloat(lengthStartCurrentDistanceUnits, 3));

                        final float lengthSegmentCurrentDistanceUnits = Unit.convertMetersToCurrentDistanceUnits(segments.get(segment).mLengthSegment, currentTrack.mLength);
                        final String lengthSegmentFormat = (trackDistanceUnits == DistanceUnits.METERS ||
                                trackDistanceUnits == DistanceUnits.FEETS  ||
                                trackDistanceUnits == DistanceUnits.YARDS ? Util.getFormatStringForDecimalFloat(lengthSegmentCurrentDistanceUnits, 1) :
                                Util.getFormatStringForDecimalFloat(lengthSegmentCurrentDistanceUnits, 3));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                // The list is not changed after this loop starts, so the captured
                                // index stays valid when the Runnable runs.
                                final Segment segsegment = segments.get(newSegment);

                                TextView lengthTopTextView = rowTop.findViewById(R.id.textViewLength);
                                // The top row shows the distance at which the segment starts; the
                                // bottom row shows its length.
                                lengthTopTextView.setText(Unit.formatDistance(lengthStartCurrentDistanceUnits, currentTrack.mLength, true, lengthStartFormat));

                                TextView lengthBottomTextView = rowBottom.findViewById(R.id.textViewLength);
                                lengthBottomTextView.setText(Unit.formatDistance(lengthSegmentCurrentDistanceUnits, currentTrack.mLength, true, lengthSegmentFormat));

                                // Duration cells are removed when the track has no time, as the
                                // header columns were in onCreate, so the cells stay under their
                                // headers.
                                if (currentTrack.hasTimeData())
                                {
                                    TextView durationTopTextView = rowTop.findViewById(R.id.textViewDuration);
                                    durationTopTextView.setText(Unit.formatDuration(segsegment.mDurationStart));

                                    TextView durationBottomTextView = rowBottom.findViewById(R.id.textViewDuration);
                                    durationBottomTextView.setText(Unit.formatDuration(segsegment.mDurationSegment));
                                }
                                else
                                {
                                    TextView durationTopTextView = rowTop.findViewById(R.id.textViewDuration);
                                    rowTop.removeView(durationTopTextView);

                                    ImageView durationTopImageView = rowTop.findViewById(R.id.imageViewDurationDivider);
                                    rowTop.removeView(durationTopImageView);

                                    TextView durationBottomTextView = rowBottom.findViewById(R.id.textViewDuration);
                                    rowBottom.removeView(durationBottomTextView);

                                    ImageView durationBottomImageView = rowBottom.findViewById(R.id.imageViewDurationDivider);
                                    rowBottom.removeView(durationBottomImageView);
                                }

                                // Time cells are hidden with GONE rather than removed, matching
                                // the header time column that the show time item can hide or show.
                                // The top row shows the start time at the start position; the
                                // bottom row shows the end time at the end position.
                                if (AppSettings.getInstance().mSegmentsShowTime && currentTrack.hasTimeData())
                                {
                                    final TextView timeTopTextView = rowTop.findViewById(R.id.textViewTime);
                                    timeTopTextView.setText(Unit.formatTime(SegmentsActivity.this,
                                            segsegment.mTimeStart,
                                            segsegment.mLatLngStart,
                                            true,
                                            true,
                                            true));

                                    final TextView timeBottomTextView = rowBottom.findViewById(R.id.textViewTime);
                                    timeBottomTextView.setText(Unit.formatTime(SegmentsActivity.this,
                                            segsegment.mTimeEnd,
                                            segsegment.mLatLngEnd,
                                            true,
                                            true,
                                            true));
                                }
                                else
                                {
                                    final TextView timeTopTextView = rowTop.findViewById(R.id.textViewTime);
                                    timeTopTextView.setVisibility(View.GONE);

                                    final ImageView timeTopImageView = rowTop.findViewById(R.id.imageViewTimeDivider);
                                    timeTopImageView.setVisibility(View.GONE);

                                    final TextView timeBottomTextView = rowBottom.findViewById(R.id.textViewTime);
                                    timeBottomTextView.setVisibility(View.GONE);

                                    final ImageView timeBottomImageView = rowBottom.findViewById(R.id.imageViewTimeDivider);
                                    timeBottomImageView.setVisibility(View.GONE);
                                }

                                // The top row holds elevation gain and the bottom row elevation
                                // loss, each converted to the current elevation units.
                                if (currentTrack.hasData(0))
                                {
                                    TextView elevationTopTextView = rowTop.findViewById(R.id.textViewElevation);
                                    elevationTopTextView.setText(Unit.formatElevation(Unit.convertMetersToCurrentElevationUnits(segsegment.mElevationGain), true, true));

                                    TextView elevationBottomTextView = rowBottom.findViewById(R.id.textViewElevation);
                                    elevationBottomTextView.setText(Unit.formatElevation(Unit.convertMetersToCurrentElevationUnits(segsegment.mElevationLoss), true, true));
                                }
                                else
                                {
                                    TextView elevationTopTextView = rowTop.findViewById(R.id.textViewElevation);
                                    rowTop.removeView(elevationTopTextView);

                                    ImageView elevationTopImageView = rowTop.findViewById(R.id.imageViewElevationDivider);
                                    rowTop.removeView(elevationTopImageView);

                                    TextView elevationBottomTextView = rowBottom.findViewById(R.id.textViewElevation);
                                    rowBottom.removeView(elevationBottomTextView);

                                    ImageView elevationBottomImageView = rowBottom.findViewById(R.id.imageViewElevationDivider);
                                    rowBottom.removeView(elevationBottomImageView);
                                }

                                // The top row holds the average speed and the bottom row the
                                // maximum; cadence, heart rate, power and temperature below use
                                // the same layout of average over maximum.
                                if (currentTrack.hasData(1))
                                {
                                    TextView speedTopTextView = rowTop.findViewById(R.id.textViewSpeed);
                                    speedTopTextView.setText(Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(segsegment.mSpeedAvg), true, true));

                                    TextView speedBottomTextView = rowBottom.findViewById(R.id.textViewSpeed);
                                    speedBottomTextView.setText(Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(segsegment.mSpeedMax), true, true));
                                }
                                else
                                {
                                    TextView speedTopTextView = rowTop.findViewById(R.id.textViewSpeed);
                                    rowTop.removeView(speedTopTextView);

                                    ImageView speedTopImageView = rowTop.findViewById(R.id.imageViewSpeedDivider);
                                    rowTop.removeView(speedTopImageView);

                                    TextView speedBottomTextView = rowBottom.findViewById(R.id.textViewSpeed);
                                    rowBottom.removeView(speedBottomTextView);

                                    ImageView speedBottomImageView = rowBottom.findViewById(R.id.imageViewSpeedDivider);
                                    rowBottom.removeView(speedBottomImageView);
                                }

                                if (currentTrack.hasData(4))
                                {
                                    TextView cadenceTopTextView = rowTop.findViewById(R.id.textViewCadence);
                                    cadenceTopTextView.setText(Unit.formatCadence(Unit.convertRpmToCurrentCadenceUnits(segsegment.mCadenceAvg), true, true));

                                    TextView cadenceBottomTextView = rowBottom.findViewById(R.id.textViewCadence);
                                    cadenceBottomTextView.setText(Unit.formatCadence(Unit.convertRpmToCurrentCadenceUnits(segsegment.mCadenceMax), true, true));
                                }
                                else
                                {
                                    TextView cadenceTopTextView = rowTop.findViewById(R.id.textViewCadence);
                                    rowTop.removeView(cadenceTopTextView);

                                    ImageView cadenceTopImageView = rowTop.findViewById(R.id.imageViewCadenceDivider);
                                    rowTop.removeView(cadenceTopImageView);

                                    TextView cadenceBottomTextView = rowBottom.findViewById(R.id.textViewCadence);
                                    rowBottom.removeView(cadenceBottomTextView);

                                    ImageView cadenceBottomImageView = rowBottom.findViewById(R.id.imageViewCadenceDivider);
                                    rowBottom.removeView(cadenceBottomImageView);
                                }

                                if (currentTrack.hasData(5))
                                {
                                    TextView heartrateTopTextView = rowTop.findViewById(R.id.textViewHeartrate);
                                    heartrateTopTextView.setText(Unit.formatHeartrate(Unit.convertBpmToCurrentHeartrateUnits(segsegment.mHeartrateAvg), true, true));

                                    TextView heartrateBottomTextView = rowBottom.findViewById(R.id.textViewHeartrate);
                                    heartrateBottomTextView.setText(Unit.formatHeartrate(Unit.convertBpmToCurrentHeartrateUnits(segsegment.mHeartrateMax), true, true));
                                }
                                else
                                {
                                    TextView heartrateTopTextView = rowTop.findViewById(R.id.textViewHeartrate);
                                    rowTop.removeView(heartrateTopTextView);

                                    ImageView heartrateTopImageView = rowTop.findViewById(R.id.imageViewHeartrateDivider);
                                    rowTop.removeView(heartrateTopImageView);

                                    TextView heartrateBottomTextView = rowBottom.findViewById(R.id.textViewHeartrate);
                                    rowBottom.removeView(heartrateBottomTextView);

                                    ImageView heartrateBottomImageView = rowBottom.findViewById(R.id.imageViewHeartrateDivider);
                                    rowBottom.removeView(heartrateBottomImageView);
                                }

                                if (currentTrack.hasData(6))
                                {
                                    TextView powerTopTextView = rowTop.findViewById(R.id.textViewPower);
                                    powerTopTextView.setText(Unit.formatPower(Unit.convertWattsToCurrentPowerUnits(segsegment.mPowerAvg), true, true));

                                    TextView powerBottomTextView = rowBottom.findViewById(R.id.textViewPower);
                                    powerBottomTextView.setText(Unit.formatPower(Unit.convertWattsToCurrentPowerUnits(segsegment.mPowerMax), true, true));
                                }
                                else
                                {
                                    TextView powerTopTextView = rowTop.findViewById(R.id.textViewPower);
                                    rowTop.removeView(powerTopTextView);

                                    ImageView powerTopImageView = rowTop.findViewById(R.id.imageViewPowerDivider);
                                    rowTop.removeView(powerTopImageView);

                                    TextView powerBottomTextView = rowBottom.findViewById(R.id.textViewPower);
                                    rowBottom.removeView(powerBottomTextView);

                                    ImageView powerBottomImageView = rowBottom.findViewById(R.id.imageViewPowerDivider);
                                    rowBottom.removeView(powerBottomImageView);
                                }

                                if (currentTrack.hasData(7))
                                {
                                    TextView temperatureTopTextView = rowTop.findViewById(R.id.textViewTemperature);
                                    temperatureTopTextView.setText(Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(segsegment.mTemperatureAvg), true, true));

                                    TextView temperatureBottomTextView = rowBottom.findViewById(R.id.textViewTemperature);
                                    temperatureBottomTextView.setText(Unit.formatTemperature(Unit.convertCelsiusToCurrentTemperatureUnits(segsegment.mTemperatureMax), true, true));
                                }
                                else
                                {
                                    TextView temperatureTopTextView = rowTop.findViewById(R.id.textViewTemperature);
                                    rowTop.removeView(temperatureTopTextView);

                                    ImageView temperatureTopImageView = rowTop.findViewById(R.id.imageViewTemperatureDivider);
                                    rowTop.removeView(temperatureTopImageView);

                                    TextView temperatureBottomTextView = rowBottom.findViewById(R.id.textViewTemperature);
                                    rowBottom.removeView(temperatureBottomTextView);

                                    ImageView temperatureBottomImageView = rowBottom.findViewById(R.id.imageViewTemperatureDivider);
                                    rowBottom.removeView(temperatureBottomImageView);
                                }

                                // The three rows are added in this order after any rows already in
                                // the table, so segments appear in list order.
                                mTableLayout.addView(rowTop);
                                mTableLayout.addView(rowBottom);
                                mTableLayout.addView(rowDivider);
                            }
                        });
                    }
                }
            }

            return null;
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the progress bar is hidden either way.
         */
        @Override
        public void onCancelled(Void result)
        {
            hideProgressBar();
        }

        @Override
        public void onPostExecute(Void result)
        {
            hideProgressBar();
        }

        /**
         * Called from onPreExecute on the UI thread.
         */
        private void showProgressBar()
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        private void hideProgressBar()
        {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
