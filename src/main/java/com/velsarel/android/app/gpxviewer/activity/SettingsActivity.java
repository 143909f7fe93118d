/*
 * Runs the settings screen. It builds lists of headers, sections and setting rows, shows them
 * either in one list or in two lists side by side depending on screen width, and writes every
 * change straight into the AppSettings singleton. onCreate snapshots the settings the main
 * activity depends on into the mOriginal* fields. After each change an updateMainActivity* method
 * compares that snapshot with the current value and sets a flag on AppState's main activity saying
 * what to reload, redraw or restart. Clicks go through CustomOnItemClickListener, which first
 * offers them to SettingsBaseActivity and otherwise opens a dialog whose callback stores the value
 * and rebuilds the row.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemHeader;
import com.velsarel.android.app.gpxviewer.model.ListItemSection;
import com.velsarel.android.app.gpxviewer.model.ListItemSetting;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import unnamed.FragmentTransactionHelper;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

/**
 * Listens for file browser completion because the directory and file pickers opened from setting
 * rows report their selection back through onFileBrowserBaseComplete. Setting values are never
 * cached here; every row is rebuilt from AppSettings when its value may have changed.
 */
public class SettingsActivity extends SettingsBaseActivity implements FileBrowserBaseFragment.OnCompleteListener {
    /**
     * Bundle key under which mCurrentSection survives recreation, so a rotated or restored screen
     * reopens the same section instead of the section list.
     */
    private static final String ARG_SECTION = "ARG_SECTION";

    /**
     * Screens at least this many dp wide keep both lists visible. For example, a 600 dp wide phone
     * gets one list at a time, while a 800 dp tablet in landscape shows the section list and the
     * open section together.
     */
    private static final int MIN_WIDTH_DP_TO_SHOW_TWO_LISTVIEWS = 660;

    /**
     * Root layout; on newer platform versions the window insets are applied to it in onCreate.
     */
    protected RelativeLayout mRelativeLayoutSettings;
    private Toolbar mToolbarActionbar = null;
    private ListView mListViewMain = null;
    /**
     * Stays non-null only in the two-list layout. onCreate nulls it on narrow screens, and the
     * rest of the class tests it for null to decide between the single-list and two-list
     * behaviour.
     */
    private ListView mListViewSecondary = null;
    /**
     * Also nulled on narrow screens together with the secondary list.
     */
    private ImageView mImageViewDivider = null;
    /**
     * In the two-list layout this adapter always holds the section list (section 0). In the
     * single-list layout openSection replaces it with whatever section is open, including the
     * section list itself.
     */
    private ListItemArrayAdapter mAdapterMain = null;
    /**
     * Holds the open section's rows in the two-list layout; stays null in the single-list layout.
     */
    private ListItemArrayAdapter mAdapterSecondary = null;

    /**
     * Each listener keeps its own reference to an adapter, so openSection must hand it the new
     * adapter whenever it swaps one; otherwise clicks would read rows from the old list.
     */
    private CustomOnItemClickListener mOnClickListenerMain = null;
    private CustomOnItemClickListener mOnClickListenerSecondary = null;

    /**
     * Index of the open section, where 0 means the list of sections itself. It selects the help
     * link and the toolbar title and is saved in the instance state bundle.
     */
    private int mCurrentSection = 0;

    /**
     * Export target remembered while the system storage access screen is shown; onActivityResult
     * reads it when the result for request code 1015 or 1019 arrives.
     */
    private File mExportSettingsFile = null;

    /**
     * The cache cleaning task, if one was started. It is checked before starting another one and
     * cancelled in onDestroy.
     */
    private CleanCacheDirsTask mCleanCacheDirsTask = null;

    /**
     * The mOriginal* fields below hold the setting values as they were when onCreate ran. Because
     * each updateMainActivity* method recomputes its flag from a fresh comparison instead of only
     * setting it, a setting changed and then changed back leaves its flag false.
     */
    protected String mOriginalLanguage;
    protected ThemeType mOriginalTheme;
    protected int mOriginalShowMapButtons;
    protected int mOriginalEnableMapGestures;
    protected int mOriginalOnlineMapProvider;
    protected int mOriginalWMSMapProviderId;
    /**
     * Snapshot of the weather overlay provider id; compared in
     * updateMainActivityReloadOpenweathermap.
     */
    protected int mOriginalOpenweathermap;
    protected boolean mOriginalTrackResolveOverlappingWaypoints;
    protected boolean mOriginalShowDirectionMarkers;
    protected boolean mOriginalShowDistanceMarkers;
    protected float mOriginalDistanceMarkersDistance;
    protected float mOriginalTrackElevationChangeFlat;
    /**
     * Stores the bit mask of smoothing options, built one bit per checked item in the smoothing
     * dialog.
     */
    protected int mOriginalSmoothTrackData;
    protected boolean mOriginalShowMarkers;
    protected boolean mOriginalShowBaseMarkers;
    protected boolean mOriginalShowTrackGraph;
    protected boolean mOriginalSpeedInGraph;
    protected TrackGraphXAxis mOriginalTrackGraphXAxis;
    protected float mOriginalTrackWidth;
    protected boolean mOriginalTrackOutline;
    protected boolean mOriginalTrackCustomColor;
    protected boolean mOriginalTrackJoinSegments;
    protected boolean mOriginalTrackLineSegments;
    /**
     * Integer code of the data shown along the track line; codes 0, 1, 2 and 7 are paired with
     * unit settings in updateMainActivityRedrawTracks.
     */
    protected int mOriginalTrackLineData;
    protected TrackLineDataGradientMode mOriginalTrackLineDataGradientMode;
    protected float mOriginalTrackLineDataGradientModeMinValue;
    protected float mOriginalTrackLineDataGradientModeMaxValue;
    protected int mOriginalTrackLineDataGradientNumColors;
    /**
     * Integer code of the data shown in the map graph; -1 is written when the graph is hidden.
     */
    protected int mOriginalTrackShowGraphData;
    protected boolean mOriginalTransparentMarkers;
    protected boolean mOriginalShowWaypointNames;
    /**
     * Waypoint marker scale in percent, as produced by the seek bar callback.
     */
    protected int mOriginalWaypointMarkerScale;
    protected boolean mOriginalWaypointNotification;
    protected float mOriginalWaypointNotificationDistance;
    protected DistanceUnits mOriginalDistanceUnits;
    protected ElevationUnits mOriginalElevationUnits;
    protected SpeedUnits mOriginalSpeedUnits;
    protected ElevationChangeUnits mOriginalElevationChangeUnits;
    protected TemperatureUnits mOriginalTemperatureUnits;
    protected TimeZoneType mOriginalTimeZone;
    protected boolean mOriginalHour24Format;
    protected int mOriginalFollowGPSZoom;
    protected boolean mOriginalShowOffTrackWarning;
    protected float mOriginalOffTrackWarningDistance;
    protected boolean mOriginalEnableFabric;
    protected boolean mOriginalEnableGoogleAnalytics;

    /**
     * Hands the language setting to MainApplication right after super has attached the base
     * context, so the activity's context is set up before any resource is loaded in onCreate.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MainApplication.setLanguage(this, base);
    }

    /**
     * Builds the layout for the current width, attaches adapters and click listeners, restores the
     * open section, and finally takes the snapshot that all the updateMainActivity* methods
     * compare against. The snapshot is read from the live AppSettings singleton, so it reflects
     * whatever values the singleton holds at the moment the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView; views inflated afterwards resolve their
        // theme attributes from it.
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_settings);

        // An enabled callback routes the system back gesture through handleOnBack, so in the
        // single-list layout back returns from an open section to the section list instead of
        // closing the screen.
        OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleOnBack();
            }
        });

        mRelativeLayoutSettings = (RelativeLayout) findViewById(R.id.relativeLayoutSettings);
        if (mRelativeLayoutSettings != null) {
            // Insets are applied only on API 35 and newer, where drawing behind the system bars is
            // the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Util.setWindowInsets(mRelativeLayoutSettings);
            }
        }

        mToolbarActionbar = (Toolbar) findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Util.refreshAppCompatActivityLabel(this);

        mListViewMain = (ListView) findViewById(R.id.listViewMain);
        mListViewSecondary = (ListView) findViewById(R.id.listViewSecondary);
        mImageViewDivider = (ImageView) findViewById(R.id.imageViewDivider);

        // Width is measured in pixels and converted to dp so the threshold means the same on
        // screens of different densities.
        Point sizeInPx = Util.getDisplaySize(this);
        int widthInDp = Util.pxToDp(Util.getDisplayMetrics(this), sizeInPx.x);

        // narrow screens show only one list at a time
        if (widthInDp < MIN_WIDTH_DP_TO_SHOW_TWO_LISTVIEWS) {
            // The layout may lack the secondary list altogether, in which case only the fields are
            // cleared below.
            if (mListViewSecondary != null) {
                mListViewSecondary.setVisibility(View.GONE);

                // The cast assumes the main list sits inside a LinearLayout; it is widened to fill
                // the screen because it is now the only list.
                LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mListViewMain.getLayoutParams();
                mainLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                mListViewMain.setLayoutParams(mainLayoutParams);

                // The sole list drops its own background so it blends with the screen.
                mListViewMain.setBackgroundColor(getColor(android.R.color.transparent));
            }

            if (mImageViewDivider != null) {
                mImageViewDivider.setVisibility(View.GONE);
            }

            // From here on a null secondary list marks the single-list layout for every other
            // method.
            mListViewSecondary = null;
            mImageViewDivider = null;
        }
        else {
            if (mImageViewDivider != null) {
                // The divider drawable follows the theme so it stays visible on both dark and
                // light backgrounds.
                ThemeType theme = AppSettings.getInstance().mTheme;

                if (theme == ThemeType.DARK) {
                    mImageViewDivider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
                }
                else {
                    mImageViewDivider.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
                }
            }
        }

        // Without a saved state the section stays at 0, the section list.
        if (savedInstanceState != null) {
            mCurrentSection = savedInstanceState.getInt(ARG_SECTION, mCurrentSection);
        }

        // In this branch the condition inside the call is always true, so the main list always
        // gets section 0. The highlighted row index is the open section minus one: a fresh start
        // (section 0) highlights row 0, the first section, while a restored section 4 highlights
        // row 3, so the highlight matches the section shown beside it.
        if (mListViewSecondary != null) {
            mAdapterMain = new ListItemArrayAdapter(this, getListItems(mListViewSecondary != null ? 0 : mCurrentSection),
                    (mCurrentSection == 0 ? 1 : mCurrentSection) - 1, 1);
        }
        else {
            // Here the condition is always false, so the single list shows the restored section
            // directly, or the section list when the section is 0.
            mAdapterMain = new ListItemArrayAdapter(this, getListItems(mListViewSecondary != null ? 0 : mCurrentSection));
        }

        // The listener receives the adapter itself rather than looking it up, which is why
        // openSection later rebinds it.
        mOnClickListenerMain = new CustomOnItemClickListener(mAdapterMain);

        mListViewMain.setAdapter(mAdapterMain);
        mListViewMain.setOnItemClickListener(mOnClickListenerMain);

        if (mListViewSecondary != null) {
            // The secondary list shows the open section, or section 1 when the section list is
            // current, so the right-hand pane is never left empty.
            mAdapterSecondary = new ListItemArrayAdapter(this, getListItems(mCurrentSection != 0 ? mCurrentSection : 1));

            mOnClickListenerSecondary = new CustomOnItemClickListener(mAdapterSecondary);

            mListViewSecondary.setAdapter(mAdapterSecondary);
            mListViewSecondary.setOnItemClickListener(mOnClickListenerSecondary);
        }
        else {
            // Only the single-list layout names the open section in the toolbar; the two-list
            // layout shows it by highlighting.
            updateToolbarTitle(mCurrentSection);
        }

        // Snapshot starts here; everything up to the end of onCreate copies current values that
        // later decide which main activity flags are set.
        mOriginalLanguage = AppSettings.getInstance().mLanguage;
        mOriginalTheme = AppSettings.getInstance().mTheme;
        mOriginalShowMapButtons = AppSettings.getInstance().mShowMapButtons;
        mOriginalEnableMapGestures = AppSettings.getInstance().mEnableMapGestures;
        // The TMS provider id is stored as the original online map provider.
        mOriginalOnlineMapProvider = AppSettings.getInstance().mTMSProviderId;
        mOriginalWMSMapProviderId = AppSettings.getInstance().mWMSProviderId;
        mOriginalOpenweathermap = AppSettings.getInstance().mOpenWeatherMapProviderId;

        mOriginalTrackResolveOverlappingWaypoints = AppSettings.getInstance().mTrackResolveOverlappingWaypoints;
        mOriginalShowDirectionMarkers = AppSettings.getInstance().mShowDirectionMarkers;
        mOriginalShowDistanceMarkers = AppSettings.getInstance().mShowDistanceMarkers;
        mOriginalDistanceMarkersDistance = AppSettings.getInstance().mDistanceMarkersDistance;
        mOriginalTrackElevationChangeFlat = AppSettings.getInstance().mTrackElevationChangeFlat;
        mOriginalSmoothTrackData = AppSettings.getInstance().mSmoothTrackData;

        mOriginalShowMarkers = AppSettings.getInstance().mShowMarkers;
        mOriginalShowBaseMarkers = AppSettings.getInstance().mShowBaseMarkers;
        mOriginalShowTrackGraph = AppSettings.getInstance().mShowTrackGraph;
        mOriginalSpeedInGraph = AppSettings.getInstance().mSpeedInGraph;
        mOriginalTrackGraphXAxis = AppSettings.getInstance().mTrackGraphXAxis;
        mOriginalTrackWidth = AppSettings.getInstance().mTrackWidth;
        mOriginalTrackOutline = AppSettings.getInstance().mTrackOutline;
        mOriginalTrackCustomColor = AppSettings.getInstance().mTrackCustomColor;
        mOriginalTrackJoinSegments = AppSettings.getInstance().mTrackJoinSegments;
        mOriginalTrackLineSegments = AppSettings.getInstance().mTrackLineSegments;
        mOriginalTrackLineData = AppSettings.getInstance().mTrackLineData;
        mOriginalTrackLineDataGradientMode = AppSettings.getInstance().mTrackLineDataGradientMode;
        mOriginalTrackLineDataGradientModeMinValue = AppSettings.getInstance().mTrackLineDataGradientModeMinValue;
        mOriginalTrackLineDataGradientModeMaxValue = AppSettings.getInstance().mTrackLineDataGradientModeMaxValue;
        mOriginalTrackLineDataGradientNumColors = AppSettings.getInstance().mTrackLineDataGradientNumColors;
        mOriginalTrackShowGraphData = AppSettings.getInstance().mTrackMapGraphData;
        mOriginalTransparentMarkers = AppSettings.getInstance().mTransparentMarkers;
        mOriginalShowWaypointNames = AppSettings.getInstance().mShowWaypointNames;
        mOriginalWaypointMarkerScale = AppSettings.getInstance().mWaypointMarkerScale;
        mOriginalWaypointNotification = AppSettings.getInstance().mWaypointNotification;
        mOriginalWaypointNotificationDistance = AppSettings.getInstance().mWaypointNotificationDistance;

        mOriginalDistanceUnits = AppSettings.getInstance().mDistanceUnits;
        mOriginalElevationUnits = AppSettings.getInstance().mElevationUnits;
        mOriginalSpeedUnits = AppSettings.getInstance().mSpeedUnits;
        mOriginalElevationChangeUnits = AppSettings.getInstance().mElevationChangeUnits;
        mOriginalTemperatureUnits = AppSettings.getInstance().mTemperatureUnits;
        mOriginalTimeZone = AppSettings.getInstance().mTimeZoneType;
        mOriginalHour24Format = AppSettings.getInstance().mHour24Format;

        mOriginalFollowGPSZoom = AppSettings.getInstance().mFollowGPSZoom;
        mOriginalShowOffTrackWarning = AppSettings.getInstance().mShowOffTrackWarning;
        mOriginalOffTrackWarningDistance = AppSettings.getInstance().mOffTrackWarningDistance;

        // The Crashlytics setting is snapshotted under the Fabric name; both privacy values feed
        // updateMainActivityRestartApplicationPrivacy.
        mOriginalEnableFabric = AppSettings.getInstance().mEnableCrashlytics;
        mOriginalEnableGoogleAnalytics = AppSettings.getInstance().mEnableGoogleAnalytics;
    }

    /**
     * Window mode is reapplied and every row is rebuilt each time the screen returns to the
     * foreground, so values changed in activities started from here, such as the map or icon
     * managers, appear without recreating the lists.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The same call is made right after the fullscreen and orientation lock settings change.
        Util.setWindowMode(this);

        updateListItems(mAdapterMain);

        // The secondary adapter exists only in the two-list layout.
        if (mAdapterSecondary != null) {
            updateListItems(mAdapterSecondary);
        }
    }

    /**
     * Cancelling with interruption allowed; the task itself also checks isCancelled and
     * isDestroyed between cache callbacks and before touching the UI.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCleanCacheDirsTask != null) {
            mCleanCacheDirsTask.cancel(true);
        }
    }

    /**
     * Settings and app state are written on every pause, so changes made on this screen are stored
     * as soon as it goes to the background, not only when it closes.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppState.getInstance().saveState();
        AppSettings.getInstance().saveSettings(null);
    }

    /**
     * The open section is put into the bundle before super saves the rest of the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_SECTION, mCurrentSection);

        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the settings menu and tints the help icon with the theme's primary text color.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);

        MenuItem menuItemHelp = menu.findItem(R.id.menu_help);

        if (menuItemHelp != null) {
            Drawable drawable = getDrawable(R.drawable.menu_help_padding);

            if (drawable != null) {
                // mutate gives this drawable its own state, so the color filter does not change
                // other users of the same drawable resource.
                drawable.mutate();

                Util.setColorFilter(drawable, AppSettings.getInstance().getColor(R.attr.default_text_primary));

                menuItemHelp.setIcon(drawable);
            }
        }

        return true;
    }

    /**
     * The toolbar's up arrow behaves exactly like the back gesture; any other item falls through
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            handleOnBack();
        }
        else if (itemId == R.id.menu_help) {
            onHelpButtonPressed();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Single-list layout with a section open: returns to the section list. Otherwise the screen
     * closes. For example, in section 3 on a phone the first back shows the section list and the
     * second back finishes the activity; on a tablet one back always finishes.
     */
    public void handleOnBack() {
        if (mListViewSecondary == null && mCurrentSection > 0) {
            openSection(0);
        }
        else {
            finish();
        }
    }

    /**
     * The ARG_DIRECTORY value put into the picker's arguments when it was opened tells which
     * picker completed: tracks directory, screenshots directory, export directory or import file.
     * Only the first selected entry is used. An empty selection or missing arguments does nothing.
     */
    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selection, Bundle arguments) {
        if (selection.size() > 0 && arguments != null) {
            String directory = arguments.getString("ARG_DIRECTORY");

            if (directory != null) {
                // The tracks directory is stored only if it is not the storage root; picking the
                // root shows a failure dialog and keeps the old value.
                if (directory.equals("VALUE_ARG_DIRECTORY_TRACK")) {
                    if (selection.get(0) != null) {
                        String selectedDirectory = selection.get(0);

                        // The root check ignores case, so any spelling of AppSettings.ROOT_DIR is
                        // refused.
                        if (!selectedDirectory.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            AppSettings.getInstance().mTracksDir = selectedDirectory;
                        }
                        else {
                            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                        }
                    }

                    // In the two-list layout the directory row sits in the secondary list; in the
                    // single-list layout it is in the main one. The row is rebuilt either way, so
                    // after a refused root pick it still shows the old directory.
                    ListItemArrayAdapter currentAdapter = mAdapterSecondary != null ? mAdapterSecondary : mAdapterMain;

                    updateListItemSetting(currentAdapter, R.string.settings_item_file_browser_tracks_routes_directory_name);
                }
                else if (directory.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS")) {
                    if (selection.get(0) != null) {
                        String selectedDirectory = selection.get(0);

                        if (!selectedDirectory.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            AppSettings.getInstance().mScreenshotsDir = selectedDirectory;
                        }
                        else {
                            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                        }
                    }

                    ListItemArrayAdapter currentAdapter = mAdapterSecondary != null ? mAdapterSecondary : mAdapterMain;

                    updateListItemSetting(currentAdapter, R.string.settings_item_file_browser_screenshots_directory_name);
                }
                else if (directory.equals("VALUE_ARG_DIRECTORY_NON_SPECIFIC")) {
                    if (selection.get(0) != null) {
                        String selectedDirectory = selection.get(0);

                        if (!selectedDirectory.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            File file = null;

                            // Dots in the version name become underscores and a leading underscore
                            // is added, so version 2.5.1 yields the suffix _2_5_1. When the
                            // version name equals the not-available string, no suffix is added.
                            String versionName = Util.getVersionName(this);
                            String appendVersionName = versionName.equalsIgnoreCase(getString(R.string.other_not_available)) ? "" :
                                    "_" + versionName.replace(".", "_");

                            // The prefix, the version suffix and the extension are given to
                            // FragmentTransactionHelper.buildFileName, which produces the final
                            // name inside the selected directory.
                            file = new File(selectedDirectory, FragmentTransactionHelper.concat("gpx_viewer",
                                    appendVersionName, "_settings.cfg"));

                            // A final copy is needed because the anonymous callback below captures
                            // it.
                            final File finalFile = file;

                            // Both the overwrite confirmation and the direct path run the export
                            // through this one callback, so they behave identically.
                            SimpleCallback overwriteFileConfirmationCallback = new SimpleCallback() {
                                @Override
                                public void call() {
                                    exportSettingsTo(SettingsActivity.this, finalFile.getAbsolutePath());
                                }
                            };

                            // An existing file is overwritten only after the user answers yes; no
                            // leaves it untouched and exports nothing.
                            if (file.exists()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                                dialogBuilder.setMessage(getString(R.string.dialog_overwrite_file));
                                dialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                overwriteFileConfirmationCallback.call();
                                            }
                                        });
                                dialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);

                                dialogBuilder.show();
                            }
                            else {
                                overwriteFileConfirmationCallback.call();
                            }
                        }
                        else {
                            // The root directory is refused for the export as well.
                            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_failure_select_directory);
                        }
                    }
                }
                else if (directory.equals("VALUE_ARG_FILE_NON_SPECIFIC")) {
                    if (selection.get(0) != null) {
                        AppState.getInstance().mMainActivity.mRestartApplicationImportSettings = selection.get(0);

                        finish();
                    }
                }
            }
        }
    }

    /**
     * Completes an export that needed storage access. Request code 1015 is the one used by
     * exportSettingsFile both for the volume access intent and for the document tree picker, and
     * 1019 for the all-files access screen. Every result, whatever its code, is also passed to
     * TTSWrapper and then to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a missing result intent skips the export entirely.
        if (requestCode == 1015 && data != null && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            // Only the read and write grant bits of the returned flags are kept;
            // takePersistableUriPermission accepts only these, and persisting them lets a later
            // export reuse the tree through getPersistedUriPermissions.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            if (mExportSettingsFile != null) {
                final File finalFile = mExportSettingsFile;

                // The granted tree is used to reach the export file's parent directory as a
                // document.
                DocumentFile directoryDocumentFile = FileSystem.createDocumentFileDir(this, treeUri, finalFile.getParentFile());

                if (directoryDocumentFile != null) {
                    DocumentFile documentFile;

                    // An existing file is opened through its document so it gets overwritten;
                    // otherwise a new document with the file's name is created in the directory.
                    if (finalFile.exists()) {
                        documentFile = FileSystem.getDocumentFile(this, finalFile);
                    }
                    else {
                        documentFile = directoryDocumentFile.createFile("", finalFile.getName());
                    }

                    // Any failure while opening the output stream is reported with the export
                    // error dialog.
                    try {
                        exportSettingsFile(finalFile.getAbsolutePath(), getContentResolver().openOutputStream(documentFile.getUri()));
                    }
                    catch (Exception e) {
                        Dialog.showOkDialog(this, R.string.dialog_error_export_settings);
                    }
                }
            }
        }

        // The all-files access screen is left with a canceled result whatever the user chose, so
        // the export is simply tried again with direct file access.
        if (requestCode == 1019 && mExportSettingsFile != null) {
            try {
                exportSettingsFile(mExportSettingsFile.getAbsolutePath(), new FileOutputStream(mExportSettingsFile));
            }
            catch (Exception e) {
                Dialog.showOkDialog(this, R.string.dialog_error_export_settings);
            }
        }

        TTSWrapper.onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a header row for a header name resource. Headers known to SettingsBaseActivity take
     * priority; the rest are created here with the shared header layout. Unknown ids yield null.
     * updateListItems calls this again for every header row, so each call builds a fresh row
     * object.
     */
    @Override
    public ListItemHeader getListItemHeader(int nameResId) {
        ListItemHeader listItemHeader = super.getListItemHeader(nameResId);

        if (listItemHeader != null) {
            return listItemHeader;
        }

        if (nameResId == R.string.settings_header_general) {
            return new ListItemHeader(getString(R.string.settings_header_general), R.string.settings_header_general,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_screen) {
            return new ListItemHeader(getString(R.string.settings_header_screen), R.string.settings_header_screen,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_map) {
            return new ListItemHeader(getString(R.string.settings_header_map), R.string.settings_header_map,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_user_interface) {
            return new ListItemHeader(getString(R.string.settings_header_user_interface),
                    R.string.settings_header_user_interface, R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_default_directories) {
            return new ListItemHeader(getString(R.string.settings_header_default_directories),
                    R.string.settings_header_default_directories, R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_maps) {
            return new ListItemHeader(getString(R.string.settings_header_maps), R.string.settings_header_maps,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_maps_managers) {
            return new ListItemHeader(getString(R.string.settings_header_maps_managers),
                    R.string.settings_header_maps_managers, R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_graph) {
            return new ListItemHeader(getString(R.string.settings_header_graph), R.string.settings_header_graph,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_line) {
            return new ListItemHeader(getString(R.string.settings_header_line), R.string.settings_header_line,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_notifications) {
            return new ListItemHeader(getString(R.string.settings_header_notifications),
                    R.string.settings_header_notifications, R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_units) {
            return new ListItemHeader(getString(R.string.settings_header_units), R.string.settings_header_units,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_formats) {
            return new ListItemHeader(getString(R.string.settings_header_formats), R.string.settings_header_formats,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_time) {
            return new ListItemHeader(getString(R.string.settings_header_time), R.string.settings_header_time,
                    R.layout.row_settings_list_header);
        }
        if (nameResId == R.string.settings_header_privacy) {
            return new ListItemHeader(getString(R.string.settings_header_privacy), R.string.settings_header_privacy,
                    R.layout.row_settings_list_header);
        }

        return null;
    }

    /**
     * Returns a section row for a section name resource, asking SettingsBaseActivity first and
     * returning null for unknown ids. Each section row carries its name resource id, which the
     * click listener looks up in SECTION_NAME_RES_ID to find the section index to open.
     */
    @Override
    public ListItemSection getListItemSection(int nameResId) {
        ListItemSection listItemSection = super.getListItemSection(nameResId);

        if (listItemSection != null) {
            return listItemSection;
        }

        // Every section created here uses the same section row layout and passes its numeric
        // argument through as given.
        if (nameResId == R.string.settings_section_user_interface) {
            return new ListItemSection(getString(R.string.settings_section_user_interface),
                    R.string.settings_section_user_interface, 2131231755, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_track_route) {
            return new ListItemSection(getString(R.string.settings_section_track_route),
                    R.string.settings_section_track_route, 2131231571, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_waypoint) {
            return new ListItemSection(getString(R.string.settings_section_waypoint),
                    R.string.settings_section_waypoint, 2131231616, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_maps) {
            return new ListItemSection(getString(R.string.settings_section_maps), R.string.settings_section_maps,
                    2131231033, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_file_browser) {
            return new ListItemSection(getString(R.string.settings_section_file_browser),
                    R.string.settings_section_file_browser, 2131231588, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_units) {
            return new ListItemSection(getString(R.string.settings_section_units), R.string.settings_section_units,
                    2131231727, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_gps) {
            return new ListItemSection(getString(R.string.settings_section_gps), R.string.settings_section_gps,
                    2131231601, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_images) {
            return new ListItemSection(getString(R.string.settings_section_images), R.string.settings_section_images,
                    2131230992, R.layout.row_settings_list_section);
        }
        if (nameResId == R.string.settings_section_miscellaneous) {
            return new ListItemSection(getString(R.string.settings_section_miscellaneous),
                    R.string.settings_section_miscellaneous, 2131231607, R.layout.row_settings_list_section);
        }

        return null;
    }

    /**
     * Builds the row for one setting from the current AppSettings values, so calling it again
     * after a change refreshes the row's description. SettingsBaseActivity is asked first; unknown
     * ids return null. The last constructor argument says whether the row carries a switch: true
     * rows are toggled in place by the click listener, false rows open a dialog or another
     * activity instead.
     */
    @Override
    public ListItemSetting getListItemSetting(int nameResId) {
        ListItemSetting listItemSetting = super.getListItemSetting(nameResId);

        if (listItemSetting != null) {
            return listItemSetting;
        }

        // The description shows the current language's display name, filled into the description
        // text by Text.formatSelectableSettingDesc.
        if (nameResId == R.string.settings_item_user_interface_language_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_language_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_user_interface_language_desc,
                    AppSettings.getInstance().getLanguageDisplayName(this, true)),
                    R.string.settings_item_user_interface_language_name, false);
        }
        // The theme name is filled in the same way as the language.
        if (nameResId == R.string.settings_item_user_interface_visual_theme_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_visual_theme_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_user_interface_visual_theme_desc,
                    AppSettings.getInstance().getThemeTypeName(this, true)),
                    R.string.settings_item_user_interface_visual_theme_name, false);
        }
        // Plain switch rows like this one have a fixed description; only the switch state changes.
        if (nameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_keep_screen_on_name),
                    getString(R.string.settings_item_user_interface_keep_screen_on_desc),
                    R.string.settings_item_user_interface_keep_screen_on_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_disable_screen_lock_name),
                    getString(R.string.settings_item_user_interface_disable_screen_lock_desc),
                    R.string.settings_item_user_interface_disable_screen_lock_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_in_fullscreen_name),
                    getString(R.string.settings_item_user_interface_show_in_fullscreen_desc),
                    R.string.settings_item_user_interface_show_in_fullscreen_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_orientation_lock_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_orientation_lock_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_user_interface_orientation_lock_desc,
                    AppSettings.getInstance().getOrientationLockName(this)),
                    R.string.settings_item_user_interface_orientation_lock_name, false);
        }
        // The description lists the names of the checked map buttons joined with a comma and a
        // space, taken from the mShowMapButtons bit mask.
        if (nameResId == R.string.settings_item_user_interface_show_map_buttons_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_map_buttons_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_user_interface_show_map_buttons_desc,
                    Text.join(AppSettings.getInstance().getShowMapButtonsOnlyCheckedStrings(this), ", ")),
                    R.string.settings_item_user_interface_show_map_buttons_name, false);
        }
        // Same construction as the map buttons row, based on the map gestures bit mask.
        if (nameResId == R.string.settings_item_user_interface_enable_map_gestures_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_enable_map_gestures_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_user_interface_enable_map_gestures_desc,
                    Text.join(AppSettings.getInstance().getEnableMapGesturesOnlyCheckedStrings(this), ", ")),
                    R.string.settings_item_user_interface_enable_map_gestures_name, false);
        }
        if (nameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name),
                    getString(R.string.settings_item_user_interface_show_online_map_bigger_location_icon_desc),
                    R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_coordinates_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_coordinates_name),
                    getString(R.string.settings_item_user_interface_show_coordinates_desc),
                    R.string.settings_item_user_interface_show_coordinates_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_crosshairs_name),
                    getString(R.string.settings_item_user_interface_show_crosshairs_desc),
                    R.string.settings_item_user_interface_show_crosshairs_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_scale_bar_name),
                    getString(R.string.settings_item_user_interface_show_scale_bar_desc),
                    R.string.settings_item_user_interface_show_scale_bar_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_follow_gps_button_name),
                    getString(R.string.settings_item_user_interface_show_follow_gps_button_desc),
                    R.string.settings_item_user_interface_show_follow_gps_button_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_volume_buttons_as_zoom_name),
                    getString(R.string.settings_item_user_interface_volume_buttons_as_zoom_desc),
                    R.string.settings_item_user_interface_volume_buttons_as_zoom_name, true);
        }
        // The maximum speed is stored in meters per second and converted to the current speed
        // units only for display.
        if (nameResId == R.string.settings_item_user_interface_max_speed_on_speedometer_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_max_speed_on_speedometer_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_user_interface_max_speed_on_speedometer_desc,
                    Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(AppSettings.getInstance().mMaxSpeedOnSpeedometer),
                    true, false)), R.string.settings_item_user_interface_max_speed_on_speedometer_name, false);
        }
        if (nameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name),
                    getString(R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_desc),
                    R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_close_confirmation_name),
                    getString(R.string.settings_item_user_interface_show_close_confirmation_desc),
                    R.string.settings_item_user_interface_show_close_confirmation_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_toolbar_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_toolbar_name),
                    getString(R.string.settings_item_user_interface_show_toolbar_desc),
                    R.string.settings_item_user_interface_show_toolbar_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_show_track_route_name_name),
                    getString(R.string.settings_item_user_interface_show_track_route_name_desc),
                    R.string.settings_item_user_interface_show_track_route_name_name, true);
        }
        if (nameResId == R.string.settings_item_user_interface_toolbar_action_buttons_name) {
            return new ListItemSetting(getString(R.string.settings_item_user_interface_toolbar_action_buttons_name),
                    getString(R.string.settings_item_user_interface_toolbar_action_buttons_desc),
                    R.string.settings_item_user_interface_toolbar_action_buttons_name, false);
        }
        // Clearing history is an action, not a stored value, so the row has a fixed description
        // and no switch.
        if (nameResId == R.string.settings_item_file_browser_clear_history_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_clear_history_name),
                    getString(R.string.settings_item_file_browser_clear_history_desc),
                    R.string.settings_item_file_browser_clear_history_name, false);
        }
        if (nameResId == R.string.settings_item_file_browser_external_file_browser_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_external_file_browser_name),
                    getString(R.string.settings_item_file_browser_external_file_browser_desc),
                    R.string.settings_item_file_browser_external_file_browser_name, true);
        }
        if (nameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_reopen_last_files_name),
                    getString(R.string.settings_item_file_browser_reopen_last_files_desc),
                    R.string.settings_item_file_browser_reopen_last_files_name, true);
        }
        if (nameResId == R.string.settings_item_file_browser_recursive_counting_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_recursive_counting_name),
                    getString(R.string.settings_item_file_browser_recursive_counting_desc),
                    R.string.settings_item_file_browser_recursive_counting_name, true);
        }
        if (nameResId == R.string.settings_item_file_browser_open_last_directory_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_open_last_directory_name),
                    getString(R.string.settings_item_file_browser_open_last_directory_desc),
                    R.string.settings_item_file_browser_open_last_directory_name, true);
        }
        if (nameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_show_selected_files_count_name),
                    getString(R.string.settings_item_file_browser_show_selected_files_count_desc),
                    R.string.settings_item_file_browser_show_selected_files_count_name, true);
        }
        // The description shows the stored tracks directory path as it is.
        if (nameResId == R.string.settings_item_file_browser_tracks_routes_directory_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_tracks_routes_directory_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_file_browser_tracks_routes_directory_desc,
                    AppSettings.getInstance().mTracksDir),
                    R.string.settings_item_file_browser_tracks_routes_directory_name, false);
        }
        // The description shows the stored screenshots directory path.
        if (nameResId == R.string.settings_item_file_browser_screenshots_directory_name) {
            return new ListItemSetting(getString(R.string.settings_item_file_browser_screenshots_directory_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_file_browser_screenshots_directory_desc,
                    AppSettings.getInstance().mScreenshotsDir),
                    R.string.settings_item_file_browser_screenshots_directory_name, false);
        }
        // Rows that open another activity have fixed descriptions.
        if (nameResId == R.string.settings_item_map_tms_manager_name) {
            return new ListItemSetting(getString(R.string.settings_item_map_tms_manager_name),
                    getString(R.string.settings_item_map_tms_manager_desc), R.string.settings_item_map_tms_manager_name,
                    false);
        }
        if (nameResId == R.string.settings_item_map_wms_manager_name) {
            return new ListItemSetting(getString(R.string.settings_item_map_wms_manager_name),
                    getString(R.string.settings_item_map_wms_manager_desc), R.string.settings_item_map_wms_manager_name,
                    false);
        }
        if (nameResId == R.string.settings_item_track_route_move_to_track_route_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_move_to_track_route_name),
                    getString(R.string.settings_item_track_route_move_to_track_route_desc),
                    R.string.settings_item_track_route_move_to_track_route_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_show_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_icons_name),
                    getString(R.string.settings_item_track_route_show_icons_desc),
                    R.string.settings_item_track_route_show_icons_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_show_base_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_base_icons_name),
                    getString(R.string.settings_item_track_route_show_base_icons_desc),
                    R.string.settings_item_track_route_show_base_icons_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_track_route_preview_name),
                    getString(R.string.settings_item_track_route_show_track_route_preview_desc),
                    R.string.settings_item_track_route_show_track_route_preview_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_generate_on_demand_track_route_preview_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_generate_on_demand_track_route_preview_name),
                    getString(R.string.settings_item_track_route_generate_on_demand_track_route_preview_desc),
                    R.string.settings_item_track_route_generate_on_demand_track_route_preview_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_resolve_overlapping_waypoints_name),
                    getString(R.string.settings_item_track_route_resolve_overlapping_waypoints_desc),
                    R.string.settings_item_track_route_resolve_overlapping_waypoints_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_show_direction_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_direction_icons_name),
                    getString(R.string.settings_item_track_route_show_direction_icons_desc),
                    R.string.settings_item_track_route_show_direction_icons_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_show_distance_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_distance_icons_name),
                    getString(R.string.settings_item_track_route_show_distance_icons_desc),
                    R.string.settings_item_track_route_show_distance_icons_name, true);
        }
        // The stored distance is in meters. It is converted and formatted with the same 10000
        // argument that the input dialog uses, so the description and the dialog's prefilled value
        // agree.
        if (nameResId == R.string.settings_item_track_route_distance_icons_distance_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_distance_icons_distance_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_track_route_distance_icons_distance_desc,
                    Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mDistanceMarkersDistance,
                    10000.0F), 10000.0, true, true)), R.string.settings_item_track_route_distance_icons_distance_name,
                    false);
        }
        // The stored value is an angle of incline; it is shown converted into the current
        // elevation change units.
        if (nameResId == R.string.settings_item_track_route_elevation_change_flat_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_elevation_change_flat_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_track_route_elevation_change_flat_desc,
                    Unit.formatElevationChange(Unit.convertAngleOfInclineToCurrentElevationChangeUnits(AppSettings.getInstance().mTrackElevationChangeFlat),
                    true, true)), R.string.settings_item_track_route_elevation_change_flat_name, false);
        }
        // The description lists the checked smoothing options from the mSmoothTrackData bit mask.
        if (nameResId == R.string.settings_item_track_route_smooth_data_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_smooth_data_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_track_route_smooth_data_desc,
                    Text.join(AppSettings.getInstance().getSmoothDataOnlyCheckedStrings(this), ", ")),
                    R.string.settings_item_track_route_smooth_data_name, false);
        }
        if (nameResId == R.string.settings_item_track_route_start_end_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_start_end_icons_name),
                    getString(R.string.settings_item_track_route_start_end_icons_desc),
                    R.string.settings_item_track_route_start_end_icons_name, false);
        }
        if (nameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_track_route_graph_name),
                    getString(R.string.settings_item_track_route_show_track_route_graph_desc),
                    R.string.settings_item_track_route_show_track_route_graph_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_generate_on_demand_track_route_graph_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_generate_on_demand_track_route_graph_name),
                    getString(R.string.settings_item_track_route_generate_on_demand_track_route_graph_desc),
                    R.string.settings_item_track_route_generate_on_demand_track_route_graph_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_speed_in_graph_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_speed_in_graph_name),
                    getString(R.string.settings_item_track_route_speed_in_graph_desc),
                    R.string.settings_item_track_route_speed_in_graph_name, true);
        }
        // The description names the current graph x axis choice.
        if (nameResId == R.string.settings_item_track_route_graph_x_axis_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_graph_x_axis_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_track_route_graph_x_axis_desc,
                    Track.getTrackGraphXAxisName(this, AppSettings.getInstance().mTrackGraphXAxis)),
                    R.string.settings_item_track_route_graph_x_axis_name, false);
        }
        // The description names the data currently shown in the map graph.
        if (nameResId == R.string.settings_item_track_route_show_graph_data_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_show_graph_data_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_track_route_show_graph_data_desc,
                    Track.getTrackDataName(this, AppSettings.getInstance().mTrackMapGraphData)),
                    R.string.settings_item_track_route_show_graph_data_name, false);
        }
        // The width is rounded for display, so a stored 5.6 appears as 6.
        if (nameResId == R.string.settings_item_track_route_line_width_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_line_width_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_track_route_line_width_desc,
                    String.valueOf(Math.round(AppSettings.getInstance().mTrackWidth))),
                    R.string.settings_item_track_route_line_width_name, false);
        }
        if (nameResId == R.string.settings_item_track_route_outline_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_outline_name),
                    getString(R.string.settings_item_track_route_outline_desc),
                    R.string.settings_item_track_route_outline_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_custom_color_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_custom_color_name),
                    getString(R.string.settings_item_track_route_custom_color_desc),
                    R.string.settings_item_track_route_custom_color_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_join_segments_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_join_segments_name),
                    getString(R.string.settings_item_track_route_join_segments_desc),
                    R.string.settings_item_track_route_join_segments_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_line_segments_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_line_segments_name),
                    getString(R.string.settings_item_track_route_line_segments_desc),
                    R.string.settings_item_track_route_line_segments_name, true);
        }
        if (nameResId == R.string.settings_item_track_route_track_route_colors_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_track_route_colors_name),
                    getString(R.string.settings_item_track_route_track_route_colors_desc),
                    R.string.settings_item_track_route_track_route_colors_name, false);
        }
        // The description names the data currently drawn along the track line.
        if (nameResId == R.string.settings_item_track_route_line_data_name) {
            return new ListItemSetting(getString(R.string.settings_item_track_route_line_data_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_track_route_line_data_desc,
                    Track.getTrackDataName(this, AppSettings.getInstance().mTrackLineData)),
                    R.string.settings_item_track_route_line_data_name, false);
        }
        if (nameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
            return new ListItemSetting(getString(R.string.settings_item_waypoint_show_waypoint_icon_name),
                    getString(R.string.settings_item_waypoint_show_waypoint_icon_desc),
                    R.string.settings_item_waypoint_show_waypoint_icon_name, true);
        }
        if (nameResId == R.string.settings_item_waypoint_transparent_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_waypoint_transparent_icons_name),
                    getString(R.string.settings_item_waypoint_transparent_icons_desc),
                    R.string.settings_item_waypoint_transparent_icons_name, true);
        }
        if (nameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
            return new ListItemSetting(getString(R.string.settings_item_waypoint_show_waypoint_names_name),
                    getString(R.string.settings_item_waypoint_show_waypoint_names_desc),
                    R.string.settings_item_waypoint_show_waypoint_names_name, true);
        }
        // The marker scale is shown as a percentage of the stored value.
        if (nameResId == R.string.settings_item_waypoint_waypoint_marker_scale_name) {
            return new ListItemSetting(getString(R.string.settings_item_waypoint_waypoint_marker_scale_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_waypoint_waypoint_marker_scale_desc,
                    Unit.formatPercentage(AppSettings.getInstance().mWaypointMarkerScale, true, false)),
                    R.string.settings_item_waypoint_waypoint_marker_scale_name, false);
        }
        if (nameResId == R.string.settings_item_waypoint_icons_name) {
            return new ListItemSetting(getString(R.string.settings_item_waypoint_icons_name),
                    getString(R.string.settings_item_waypoint_icons_desc), R.string.settings_item_waypoint_icons_name,
                    false);
        }
        // The unit rows below all show the long name of the currently selected unit.
        if (nameResId == R.string.settings_item_units_distance_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_distance_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_distance_desc,
                    Unit.getInstance().getCurrentDistanceUnitsLong()), R.string.settings_item_units_distance_name,
                    false);
        }
        if (nameResId == R.string.settings_item_units_elevation_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_elevation_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_elevation_desc,
                    Unit.getInstance().getCurrentElevationUnitsLong()), R.string.settings_item_units_elevation_name,
                    false);
        }
        if (nameResId == R.string.settings_item_units_speed_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_speed_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_speed_desc,
                    Unit.getInstance().getCurrentSpeedUnitsLong()), R.string.settings_item_units_speed_name, false);
        }
        if (nameResId == R.string.settings_item_units_elevation_change_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_elevation_change_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_elevation_change_desc,
                    Unit.getInstance().getCurrentElevationChangeUnitsLong()),
                    R.string.settings_item_units_elevation_change_name, false);
        }
        if (nameResId == R.string.settings_item_units_temperature_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_temperature_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_temperature_desc,
                    Unit.getInstance().getCurrentTemperatureUnitsLong()), R.string.settings_item_units_temperature_name,
                    false);
        }
        if (nameResId == R.string.settings_item_units_precipitation_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_precipitation_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_precipitation_desc,
                    Unit.getInstance().getCurrentPrecipitationUnitsLong()),
                    R.string.settings_item_units_precipitation_name, false);
        }
        // The coordinate type row shows the current coordinate type.
        if (nameResId == R.string.settings_item_units_coordinate_type_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_coordinate_type_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_coordinate_type_desc,
                    Unit.getInstance().getCurrentCoordinateType()), R.string.settings_item_units_coordinate_type_name,
                    false);
        }
        // A fixed sample coordinate is formatted with the current latitude and longitude format,
        // and the first element of the result is shown as a preview of that format.
        if (nameResId == R.string.settings_item_units_lat_lng_format_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_lat_lng_format_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_lat_lng_format_desc,
                    Unit.formatCoordinate(this, new LatLng(26.95623, 26.95623), CoordinateType.LAT_LNG)[0]),
                    R.string.settings_item_units_lat_lng_format_name, false);
        }
        // The time zone row shows the current time zone setting.
        if (nameResId == R.string.settings_item_units_time_zone_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_time_zone_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_units_time_zone_desc,
                    Unit.getInstance().getCurrentTimeZoneSetting()), R.string.settings_item_units_time_zone_name, false);
        }
        if (nameResId == R.string.settings_item_units_hour_24_format_name) {
            return new ListItemSetting(getString(R.string.settings_item_units_hour_24_format_name),
                    getString(R.string.settings_item_units_hour_24_format_desc),
                    R.string.settings_item_units_hour_24_format_name, true);
        }
        if (nameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_rotate_map_according_to_gps_name),
                    getString(R.string.settings_item_gps_rotate_map_according_to_gps_desc),
                    R.string.settings_item_gps_rotate_map_according_to_gps_name, true);
        }
        if (nameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_move_map_when_following_gps_name),
                    getString(R.string.settings_item_gps_move_map_when_following_gps_desc),
                    R.string.settings_item_gps_move_map_when_following_gps_name, true);
        }
        // The follow GPS zoom level is shown as a plain integer.
        if (nameResId == R.string.settings_item_gps_follow_gps_zoom_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_follow_gps_zoom_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_gps_follow_gps_zoom_desc,
                    String.valueOf(AppSettings.getInstance().mFollowGPSZoom)),
                    R.string.settings_item_gps_follow_gps_zoom_name, false);
        }
        if (nameResId == R.string.settings_item_gps_show_off_track_warning_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_show_off_track_warning_name),
                    getString(R.string.settings_item_gps_show_off_track_warning_desc),
                    R.string.settings_item_gps_show_off_track_warning_name, true);
        }
        // The off-track distance is stored in meters and shown in the current distance units,
        // converted with the argument 1.0 that its input dialog also uses.
        if (nameResId == R.string.settings_item_gps_off_track_warning_distance_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_off_track_warning_distance_name),
                    Text.formatSelectableSettingDesc(this, R.string.settings_item_gps_off_track_warning_distance_desc,
                    String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mOffTrackWarningDistance,
                    1.0F), 1.0, true, true))), R.string.settings_item_gps_off_track_warning_distance_name, false);
        }
        // The description names the currently selected voice notification for the off-track
        // warning.
        if (nameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_off_track_warning_voice_notification_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_gps_off_track_warning_voice_notification_desc,
                    AppSettings.getInstance().getOffTrackWarningVoiceNotificationName(this)),
                    R.string.settings_item_gps_off_track_warning_voice_notification_name, false);
        }
        if (nameResId == R.string.settings_item_gps_waypoint_notification_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_waypoint_notification_name),
                    getString(R.string.settings_item_gps_waypoint_notification_desc),
                    R.string.settings_item_gps_waypoint_notification_name, true);
        }
        if (nameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_waypoint_notification_auto_hide_name),
                    getString(R.string.settings_item_gps_waypoint_notification_auto_hide_desc),
                    R.string.settings_item_gps_waypoint_notification_auto_hide_name, true);
        }
        // The waypoint notification distance is displayed exactly like the off-track distance.
        if (nameResId == R.string.settings_item_gps_waypoint_notification_distance_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_waypoint_notification_distance_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_gps_waypoint_notification_distance_desc,
                    String.valueOf(Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(AppSettings.getInstance().mWaypointNotificationDistance,
                    1.0F), 1.0, true, true))), R.string.settings_item_gps_waypoint_notification_distance_name, false);
        }
        if (nameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name) {
            return new ListItemSetting(getString(R.string.settings_item_gps_waypoint_notification_voice_notification_name),
                    Text.formatSelectableSettingDesc(this,
                    R.string.settings_item_gps_waypoint_notification_voice_notification_desc,
                    AppSettings.getInstance().getWaypointNotificationVoiceNotificationName(this)),
                    R.string.settings_item_gps_waypoint_notification_voice_notification_name, false);
        }
        if (nameResId == R.string.settings_item_images_show_flickr_photos_name) {
            return new ListItemSetting(getString(R.string.settings_item_images_show_flickr_photos_name),
                    getString(R.string.settings_item_images_show_flickr_photos_desc),
                    R.string.settings_item_images_show_flickr_photos_name, true);
        }
        if (nameResId == R.string.settings_item_images_always_download_images_name) {
            return new ListItemSetting(getString(R.string.settings_item_images_always_download_images_name),
                    getString(R.string.settings_item_images_always_download_images_desc),
                    R.string.settings_item_images_always_download_images_name, true);
        }
        if (nameResId == R.string.settings_item_miscellaneous_clear_cache_data_name) {
            return new ListItemSetting(getString(R.string.settings_item_miscellaneous_clear_cache_data_name),
                    getString(R.string.settings_item_miscellaneous_clear_cache_data_desc),
                    R.string.settings_item_miscellaneous_clear_cache_data_name, false);
        }
        if (nameResId == R.string.settings_item_miscellaneous_import_export_settings_name) {
            return new ListItemSetting(getString(R.string.settings_item_miscellaneous_import_export_settings_name),
                    getString(R.string.settings_item_miscellaneous_import_export_settings_desc),
                    R.string.settings_item_miscellaneous_import_export_settings_name, false);
        }
        if (nameResId == R.string.settings_item_miscellaneous_reset_settings_name) {
            return new ListItemSetting(getString(R.string.settings_item_miscellaneous_reset_settings_name),
                    getString(R.string.settings_item_miscellaneous_reset_settings_desc),
                    R.string.settings_item_miscellaneous_reset_settings_name, false);
        }
        if (nameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
            return new ListItemSetting(getString(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name),
                    getString(R.string.settings_item_miscellaneous_enable_fabric_crashlytics_desc),
                    R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name, true);
        }
        if (nameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
            return new ListItemSetting(getString(R.string.settings_item_miscellaneous_enable_google_analytics_name),
                    getString(R.string.settings_item_miscellaneous_enable_google_analytics_desc),
                    R.string.settings_item_miscellaneous_enable_google_analytics_name, true);
        }

        // No row is known for this resource id; callers pass the null on to the adapter as is.
        return null;
    }

    /**
     * The language only triggers a restart if it differs from the snapshot; choosing the original
     * language again clears the flag.
     */
    public void updateMainActivityRestartApplicationLanguage(String language) {
        AppState.getInstance().mMainActivity.mRestartApplicationLanguage = !mOriginalLanguage.equals(language);
    }

    /**
     * Same rule for the theme: the restart flag is set only when the chosen theme differs from the
     * snapshot.
     */
    public void updateMainActivityRestartApplicationTheme(ThemeType newTheme) {
        AppState.getInstance().mMainActivity.mRestartApplicationTheme = mOriginalTheme != newTheme;
    }

    /**
     * The chosen language is handed to the main activity rather than applied here.
     */
    public void updateMainActivitySetNewLanguage(String newLanguage) {
        AppState.getInstance().mMainActivity.mSetNewLanguage = newLanguage;
    }

    /**
     * The chosen theme index is handed to the main activity as well.
     */
    public void updateMainActivitySetNewTheme(int newTheme) {
        AppState.getInstance().mMainActivity.mSetNewTheme = newTheme;
    }

    /**
     * The whole bit mask is compared, so changing any single map button's visibility sets the
     * flag.
     */
    public void updateMainActivityRefreshMapButtons() {
        AppState.getInstance().mMainActivity.mRefreshMapButtons = mOriginalShowMapButtons != AppSettings.getInstance().mShowMapButtons;
    }

    public void updateMainActivityRefreshMapGestures() {
        AppState.getInstance().mMainActivity.mRefreshMapGestures = mOriginalEnableMapGestures != AppSettings.getInstance().mEnableMapGestures;
    }

    /**
     * The TMS map is reloaded either when the TMS manager activity reports a provider change or
     * when the selected provider id differs from the snapshot.
     */
    public void updateMainActivityReloadTMSMap() {
        AppState.getInstance().mMainActivity.mReloadTMSMap = AppState.getInstance().mTMSManagerActivity.mProviderChanged
                || mOriginalOnlineMapProvider != AppSettings.getInstance().mTMSProviderId;
    }

    /**
     * Same rule for the WMS map, using the WMS manager activity's change flag.
     */
    public void updateMainActivityReloadWMSMap() {
        AppState.getInstance().mMainActivity.mReloadWMSMap = AppState.getInstance().mWMSManagerActivity.mProviderChanged
                || mOriginalWMSMapProviderId != AppSettings.getInstance().mWMSProviderId;
    }

    /**
     * Compares only the selected weather overlay provider id.
     */
    public void updateMainActivityReloadOpenweathermap() {
        AppState.getInstance().mMainActivity.mReloadOpenweathermap = mOriginalOpenweathermap != AppSettings.getInstance().mOpenWeatherMapProviderId;
    }

    /**
     * Track files are reopened when overlapping waypoint handling, data smoothing or the flat
     * elevation threshold differ from the snapshot; these values are used while the track files
     * are processed.
     */
    public void updateMainActivityReopenTrackFiles() {
        AppState.getInstance().mMainActivity.mReopenTrackFiles = mOriginalTrackResolveOverlappingWaypoints != AppSettings.getInstance().mTrackResolveOverlappingWaypoints
                || mOriginalSmoothTrackData != AppSettings.getInstance().mSmoothTrackData
                || mOriginalTrackElevationChangeFlat != AppSettings.getInstance().mTrackElevationChangeFlat;
    }

    /**
     * Markers are redrawn when icons or symbols were changed in their activities, or when any
     * marker related setting differs from the snapshot. The distance marker interval counts only
     * while distance markers are shown: changing the interval with distance markers switched off
     * leaves that term false.
     */
    public void updateMainActivityRedrawMarkers() {
        AppState.getInstance().mMainActivity.mRedrawMarkers = AppState.getInstance().mTrackIconsActivity.mIconsChanged
                || AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged
                || mOriginalShowDirectionMarkers != AppSettings.getInstance().mShowDirectionMarkers
                || mOriginalShowDistanceMarkers != AppSettings.getInstance().mShowDistanceMarkers
                || mOriginalTimeZone != AppSettings.getInstance().mTimeZoneType
                || mOriginalShowMarkers != AppSettings.getInstance().mShowMarkers
                || mOriginalShowBaseMarkers != AppSettings.getInstance().mShowBaseMarkers
                || mOriginalTransparentMarkers != AppSettings.getInstance().mTransparentMarkers
                || mOriginalShowWaypointNames != AppSettings.getInstance().mShowWaypointNames
                || mOriginalWaypointMarkerScale != AppSettings.getInstance().mWaypointMarkerScale
                || mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits
                || mOriginalHour24Format != AppSettings.getInstance().mHour24Format
                || (AppSettings.getInstance().mShowDistanceMarkers
                && mOriginalDistanceMarkersDistance != AppSettings.getInstance().mDistanceMarkersDistance)
                || (AppSettings.getInstance().mShowDistanceMarkers
                && mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits);
    }

    public void updateMainActivityRegenerateGraphs() {
        // Graphs are also regenerated whenever on-demand graph generation is off or the graph
        // activity reports changed show options, besides any changed graph or unit setting.
        AppState.getInstance().mMainActivity.mRegenerateGraphs = !mOriginalLanguage.equals(AppSettings.getInstance().mLanguage)
                || mOriginalShowTrackGraph != AppSettings.getInstance().mShowTrackGraph
                || !AppSettings.getInstance().mGenerateOnDemandTrackGraph
                || AppState.getInstance().mGraphActivity.mShowOptionsChanged
                || mOriginalSpeedInGraph != AppSettings.getInstance().mSpeedInGraph
                || mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis
                || mOriginalDistanceUnits != AppSettings.getInstance().mDistanceUnits
                || mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits
                || mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits
                || mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits
                || mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits
                || mOriginalHour24Format != AppSettings.getInstance().mHour24Format;
    }

    /**
     * Previews are regenerated when track colors changed, the custom color switch differs from the
     * snapshot, previews are enabled or on-demand preview generation is off.
     */
    public void updateMainActivityRegeneratePreviews() {
        AppState.getInstance().mMainActivity.mRegeneratePreviews = AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged
                || mOriginalTrackCustomColor != AppSettings.getInstance().mTrackCustomColor
                || AppSettings.getInstance().mShowTrackPreview
                || !AppSettings.getInstance().mGenerateOnDemandTrackPreview;
    }

    /**
     * The graph is reloaded when its data code or x axis changed, or when the unit of the data it
     * shows changed. Data code 0 is paired with elevation units, 1 with speed units, 2 with
     * elevation change units and 7 with temperature units. For example, with code 1 a change of
     * elevation units alone does not set the flag.
     */
    public void updateMainActivityReloadGraph() {
        AppState.getInstance().mMainActivity.mReloadGraph = mOriginalTrackShowGraphData != AppSettings.getInstance().mTrackMapGraphData
                || mOriginalTrackGraphXAxis != AppSettings.getInstance().mTrackGraphXAxis
                || (AppSettings.getInstance().mTrackMapGraphData == 0 && mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits)
                || (AppSettings.getInstance().mTrackMapGraphData == 1 && mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits)
                || (AppSettings.getInstance().mTrackMapGraphData == 2 && mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits)
                || (AppSettings.getInstance().mTrackMapGraphData == 7 && mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits);
    }

    /**
     * SettingsBaseActivity updates its own part first. The flag then covers every line style
     * value, the gradient settings and, as in updateMainActivityReloadGraph, the unit paired with
     * the line data code.
     */
    public void updateMainActivityRedrawTracks() {
        super.updateMainActivityRedrawTracksBase();

        AppState.getInstance().mMainActivity.mRedrawTracks = AppState.getInstance().mTrackColorsActivity.mTrackColorsChanged
                || mOriginalTrackWidth != AppSettings.getInstance().mTrackWidth
                || mOriginalTrackOutline != AppSettings.getInstance().mTrackOutline
                || mOriginalTrackCustomColor != AppSettings.getInstance().mTrackCustomColor
                || mOriginalTrackJoinSegments != AppSettings.getInstance().mTrackJoinSegments
                || mOriginalTrackLineSegments != AppSettings.getInstance().mTrackLineSegments
                || mOriginalTrackLineData != AppSettings.getInstance().mTrackLineData
                || mOriginalTrackLineDataGradientMode != AppSettings.getInstance().mTrackLineDataGradientMode
                || mOriginalTrackLineDataGradientModeMinValue != AppSettings.getInstance().mTrackLineDataGradientModeMinValue
                || mOriginalTrackLineDataGradientModeMaxValue != AppSettings.getInstance().mTrackLineDataGradientModeMaxValue
                || mOriginalTrackLineDataGradientNumColors != AppSettings.getInstance().mTrackLineDataGradientNumColors
                || (AppSettings.getInstance().mTrackLineData == 0 && mOriginalElevationUnits != AppSettings.getInstance().mElevationUnits)
                || (AppSettings.getInstance().mTrackLineData == 1 && mOriginalSpeedUnits != AppSettings.getInstance().mSpeedUnits)
                || (AppSettings.getInstance().mTrackLineData == 2 && mOriginalElevationChangeUnits != AppSettings.getInstance().mElevationChangeUnits)
                || (AppSettings.getInstance().mTrackLineData == 7 && mOriginalTemperatureUnits != AppSettings.getInstance().mTemperatureUnits);
    }

    /**
     * The warning is refreshed when it is switched on or off, or when its distance changes while
     * it is on. A distance change with the warning off leaves the flag false.
     */
    public void updateMainActivityHideOffTrackWarning() {
        AppState.getInstance().mMainActivity.mHideOffTrackWarning = mOriginalShowOffTrackWarning != AppSettings.getInstance().mShowOffTrackWarning
                || (AppSettings.getInstance().mShowOffTrackWarning
                && mOriginalOffTrackWarningDistance != AppSettings.getInstance().mOffTrackWarningDistance);
    }

    /**
     * Only relevant while the map follows the GPS position; otherwise the flag stays false even if
     * the zoom changed.
     */
    public void updateMainActivityUpdateFollowGPSZoom() {
        AppState.getInstance().mMainActivity.mUpdateFollowGPSZoom = AppSettings.getInstance().mFollowGPSPosition &&
                mOriginalFollowGPSZoom != AppSettings.getInstance().mFollowGPSZoom;
    }

    /**
     * Same pattern as the off-track warning: toggling the notification always counts, a distance
     * change counts only while notifications are on.
     */
    public void updateMainActivityReloadWaypointNotification() {
        AppState.getInstance().mMainActivity.mReloadWaypointNotification = mOriginalWaypointNotification != AppSettings.getInstance().mWaypointNotification
                || (AppSettings.getInstance().mWaypointNotification
                && mOriginalWaypointNotificationDistance != AppSettings.getInstance().mWaypointNotificationDistance);
    }

    /**
     * Either privacy switch differing from the snapshot requests a restart.
     */
    public void updateMainActivityRestartApplicationPrivacy() {
        AppState.getInstance().mMainActivity.mRestartApplicationPrivacy = mOriginalEnableFabric != AppSettings.getInstance().mEnableCrashlytics
                || mOriginalEnableGoogleAnalytics != AppSettings.getInstance().mEnableGoogleAnalytics;
    }

    /**
     * Replaces every row with a freshly built one found by its name resource id, then notifies
     * once at the end, so the list redraws a single time however many rows changed. Rows that are
     * neither settings, sections nor headers are left as they are.
     */
    public void updateListItems(ListItemArrayAdapter currentAdapter) {
        for (int i = 0; i < currentAdapter.getCount(); i++) {
            if (currentAdapter.getItem(i) instanceof ListItemSetting) {
                currentAdapter.setItem(i, getListItemSetting(((ListItemSetting) currentAdapter.getItem(i)).getNameResId()));
            }
            else if (currentAdapter.getItem(i) instanceof ListItemSection) {
                currentAdapter.setItem(i, getListItemSection(((ListItemSection) currentAdapter.getItem(i)).getNameResId()));
            }
            else if (currentAdapter.getItem(i) instanceof ListItemHeader) {
                currentAdapter.setItem(i, getListItemHeader(((ListItemHeader) currentAdapter.getItem(i)).getNameResId()));
            }
        }

        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the first setting row with this name resource id. If the adapter holds no such row,
     * for example when the row belongs to the other list, nothing happens.
     */
    public void updateListItemSetting(ListItemArrayAdapter currentAdapter, int nameResId) {
        for (int i = 0; i < currentAdapter.getCount(); i++) {
            if (currentAdapter.getItem(i) instanceof ListItemSetting && ((ListItemSetting) currentAdapter.getItem(i)).getNameResId() == nameResId) {
                updateListItemSetting(currentAdapter, i, nameResId);
                break;
            }
        }
    }

    /**
     * The row at the given position is located again through getPosition and replaced with a row
     * rebuilt from the current settings; the adapter is then told to redraw.
     */
    public void updateListItemSetting(ListItemArrayAdapter currentAdapter, int position, int nameResId) {
        currentAdapter.setItem(currentAdapter.getPosition((ListItem) currentAdapter.getItem(position)),
                getListItemSetting(nameResId));

        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the visible section. In the two-list layout only the secondary list gets a new
     * adapter and the main list moves its highlight to row section minus one; in the single-list
     * layout the main list itself is replaced and the toolbar title updated. In both cases the
     * matching listener is rebound to the new adapter, because it reads rows from its own adapter
     * reference.
     */
    private void openSection(int section) {
        mCurrentSection = section;

        if (mListViewSecondary != null) {
            mAdapterSecondary = new ListItemArrayAdapter(this, getListItems(mCurrentSection));

            CustomOnItemClickListener.setAdapterFor(mOnClickListenerSecondary, mAdapterSecondary);

            mListViewSecondary.setAdapter(mAdapterSecondary);

            // The highlight is the section index minus one, so opening section 2 highlights row 1.
            mAdapterMain.setHighlighted(mCurrentSection-1);
            mAdapterMain.notifyDataSetChanged();
        }
        else {
            mAdapterMain = new ListItemArrayAdapter(this, getListItems(mCurrentSection));

            CustomOnItemClickListener.setAdapterFor(mOnClickListenerMain, mAdapterMain);

            mListViewMain.setAdapter(mAdapterMain);

            updateToolbarTitle(mCurrentSection);
        }
    }

    /**
     * SECTION_NAME_RES_ID maps a section's name resource id to its index, so the title is found by
     * scanning for the entry whose value is the wanted index and using its key. If no entry
     * matches, the title stays as it was.
     */
    private void updateToolbarTitle(int section) {
        for (Map.Entry<Integer, Integer> entry : SECTION_NAME_RES_ID.entrySet()) {
            if (entry.getValue() == section) {
                mToolbarActionbar.setTitle(entry.getKey());
                break;
            }
        }
    }

    /**
     * Opens the help page registered for the open section; a section without a link makes the help
     * button do nothing.
     */
    private void onHelpButtonPressed() {
        String url = SECTION_HELP_LINK.get(mCurrentSection);

        if (url != null) {
            Util.openInternetBrowser(this, url, 0);
        }
    }

    /**
     * Writes the settings to a file path. It first tries a plain FileOutputStream. If that cannot
     * be opened, the platform version decides how access is obtained: volume access on API 28 and
     * lower, persisted document tree grants or the tree picker on API 29, and the all-files access
     * settings screen on API 30 and newer.
     */
    private void exportSettingsFile(String path) {
        File file = new File(path);
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
        }
        catch (Exception e) {
            // no direct write access, fall back to the storage access paths below
        }

        // Direct access worked; after the write attempt the method returns, and the overloaded
        // exportSettingsFile has already shown its own result dialog.
        if (fileOutputStream != null) {
            try {
                exportSettingsFile(path, fileOutputStream);

                return;
            }
            catch (Exception e) {
                // reported by the error dialog below
            }
        }
        else {
            // On API 28 and lower the storage volume holding the file can be asked for access as a
            // whole; the result returns through onActivityResult with request code 1015.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // ask for access to the whole storage volume
                StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                StorageVolume storageVolume = storageManager.getStorageVolume(file);

                if (storageVolume != null) {
                    // A null argument to createAccessIntent asks for the whole volume rather than
                    // a single directory; a null intent means the volume offers no such access and
                    // the error dialog is shown.
                    Intent externalStorageIntent = storageVolume.createAccessIntent(null);

                    if (externalStorageIntent != null) {
                        // Remembered before the activity starts so onActivityResult knows what to
                        // write.
                        mExportSettingsFile = file;

                        try {
                            externalStorageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            startActivityForResult(externalStorageIntent, 1015);

                            return;
                        }
                        catch (Exception e) {
                            // reported by the error dialog below
                        }
                    }
                }
            }
            else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // try the already granted document trees first
                List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();

                // Only persisted grants that allow writing are tried, in the order the system
                // returns them; the first tree that yields a writable document wins and ends the
                // method.
                for (UriPermission uriPermission : uriPermissions) {
                    if (uriPermission.isWritePermission()) {
                        // Resolves the file's parent directory inside the granted tree.
                        DocumentFile directoryDocumentFile = FileSystem.createDocumentFileDir(this, uriPermission.getUri(), file.getParentFile());

                        if (directoryDocumentFile != null) {
                            DocumentFile documentFile;

                            // An existing file is overwritten through its document; otherwise a
                            // new document is created with the file's name.
                            if (file.exists()) {
                                documentFile = FileSystem.getDocumentFile(this, file);
                            }
                            else {
                                documentFile = directoryDocumentFile.createFile("", file.getName());
                            }

                            // A grant that fails here is skipped and the next one is tried.
                            if (documentFile != null) {
                                try {
                                    exportSettingsFile(path, getContentResolver().openOutputStream(documentFile.getUri()));

                                    return;
                                }
                                catch (Exception e) {
                                    // try the next granted tree
                                }
                            }
                        }
                    }
                }

                // No persisted grant worked, so the user is asked to pick a document tree; the
                // export continues in onActivityResult.
                mExportSettingsFile = file;

                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1015);

                    return;
                }
                catch (Exception e) {
                    // reported by the error dialog below
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Remembered for the result of the all-files access request, which uses request
                // code 1019.
                mExportSettingsFile = file;

                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                    startActivityForResult(intent, 1019);

                    return;
                }
                catch (Exception e) {
                    // reported by the error dialog below
                }
            }
        }

        // Reached when the branches above do not return early; the export is reported as failed.
        Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
    }

    /**
     * AppSettings writes the settings into the stream and reports success as a boolean. On success
     * the written file is refreshed through FileSystem and its path is shown in the success
     * dialog; on failure the error dialog appears.
     */
    private void exportSettingsFile(String path, OutputStream os) {
        if (AppSettings.getInstance().exportSettingsToFile(os)) {
            File file = new File(path);
            FileSystem.refreshFile(file);

            Dialog.showOkDialog(SettingsActivity.this, String.format(getString(R.string.dialog_success_export_settings), path));
        }
        else {
            Dialog.showOkDialog(SettingsActivity.this, R.string.dialog_error_export_settings);
        }
    }

    /**
     * Handles clicks for one list. Section rows open their section, switch rows flip their switch
     * and store the new state, and other setting rows open a dialog or an activity.
     * SettingsBaseActivity always gets the first chance to handle a click; only when it returns
     * false does the code below run. Dialog callbacks read the listener's adapter at callback time
     * through getAdapter.
     */
    private class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Replaced by openSection whenever the list it serves gets a new adapter.
         */
        private ListItemArrayAdapter mAdapter;

        private CustomOnItemClickListener(ListItemArrayAdapter currentAdapter) {
            mAdapter = currentAdapter;
        }

        /**
         * Lets the anonymous dialog callbacks inside onItemClick reach the listener's current
         * adapter when they refresh a row.
         */
        public static ListItemArrayAdapter getAdapter(CustomOnItemClickListener listener) {
            return listener.mAdapter;
        }

        /**
         * Called by openSection to point the listener at a freshly created adapter.
         */
        public static void setAdapterFor(CustomOnItemClickListener listener, ListItemArrayAdapter currentAdapter) {
            listener.setAdapter(currentAdapter);
        }

        private void setAdapter(ListItemArrayAdapter currentAdapter) {
            mAdapter = currentAdapter;
        }

        /**
         * Row types are told apart with instanceof; any other row type, such as a header, ignores
         * the click.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mAdapter.getItem(position) instanceof ListItemSection) {
                ListItemSection itemSection = (ListItemSection) mAdapter.getItem(position);

                // The base class returns true when it handled the section itself.
                if (!SettingsActivity.super.onClickListItemSectionBase(mAdapter, position, itemSection)) {
                    // The section's name resource id is translated to its index through
                    // SECTION_NAME_RES_ID before opening it.
                    openSectionIndex(SettingsActivity.this, SECTION_NAME_RES_ID.get(itemSection.getNameResId()));
                }
            }
            else if (mAdapter.getItem(position) instanceof ListItemSetting) {
                ListItemSetting itemSetting = (ListItemSetting) mAdapter.getItem(position);

                // Same rule for setting rows: the base class handles its own settings first and
                // the chain below runs only for the rest.
                if (!SettingsActivity.super.onClickListItemSettingBase(mAdapter, v, position, itemSetting)) {
                    int nameResId = itemSetting.getNameResId();

                    // Switch rows change their value on a click anywhere in the row, not only on
                    // the switch.
                    if (itemSetting.getWithSwitchButton()) {
                        // The switch is looked up in the clicked row's view and flipped first;
                        // every branch below then reads its new state from it, so the switch on
                        // screen and the stored value always end up equal.
                        SwitchCompat mSwitchButton = v.findViewById(R.id.switchButton);
                        mSwitchButton.setChecked(!mSwitchButton.isChecked());

                        if (nameResId == R.string.settings_item_user_interface_keep_screen_on_name) {
                            AppSettings.getInstance().mKeepScreenOn = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_disable_screen_lock_name) {
                            AppSettings.getInstance().mDisableScreenLock = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_in_fullscreen_name) {
                            // Fullscreen takes effect immediately by reapplying the window mode to
                            // this screen.
                            AppSettings.getInstance().mShowInFullscreen = mSwitchButton.isChecked();

                            Util.setWindowMode(SettingsActivity.this);
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_online_map_bigger_location_icon_name) {
                            AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_coordinates_name) {
                            AppSettings.getInstance().mShowCoordinates = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_crosshairs_name) {
                            AppSettings.getInstance().mShowCrosshairs = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_scale_bar_name) {
                            AppSettings.getInstance().mShowScaleBar = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_follow_gps_button_name) {
                            AppSettings.getInstance().mShowFollowGPSButton = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_volume_buttons_as_zoom_name) {
                            AppSettings.getInstance().mVolumeButtonsAsZoom = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_move_to_tracks_routes_waypoints_startup_name) {
                            AppSettings.getInstance().mMoveToTracksWaypointsOnStartup = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_close_confirmation_name) {
                            AppSettings.getInstance().mShowCloseConfirmation = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_toolbar_name) {
                            AppSettings.getInstance().mShowToolbar = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_track_route_name_name) {
                            AppSettings.getInstance().mShowTrackName = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_file_browser_external_file_browser_name) {
                            AppSettings.getInstance().mFileBrowserUseExternalBrowser = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_file_browser_reopen_last_files_name) {
                            AppSettings.getInstance().mLoadLastOpenedFiles = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_file_browser_recursive_counting_name) {
                            // Recursive counting changes what the file browser shows, so the
                            // browser is marked for a reload.
                            AppSettings.getInstance().mRecursiveCounting = mSwitchButton.isChecked();

                            AppState.getInstance().mFileBrowserFragment.mNeedsReload = true;
                        }
                        else if (nameResId == R.string.settings_item_file_browser_open_last_directory_name) {
                            AppSettings.getInstance().mOpenLastDirectory = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_file_browser_show_selected_files_count_name) {
                            AppSettings.getInstance().mShowSelectedFilesCount = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_icons_name) {
                            // Each marker related switch recomputes the main activity's redraw
                            // flag right after storing the value, because that method compares the
                            // current settings with the snapshot.
                            AppSettings.getInstance().mShowMarkers = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_base_icons_name) {
                            AppSettings.getInstance().mShowBaseMarkers = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                        }
                        else if (nameResId == R.string.settings_item_track_route_move_to_track_route_name) {
                            AppSettings.getInstance().mMoveToTrack = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_track_route_graph_name) {
                            // Showing the graph also refreshes the on-demand generation and speed
                            // rows, which are built from the current settings and change with this
                            // switch.
                            AppSettings.getInstance().mShowTrackGraph = mSwitchButton.isChecked();

                            updateMainActivityRegenerateGraphs();
                            updateListItemSetting(mAdapter, R.string.settings_item_track_route_generate_on_demand_track_route_graph_name);
                            updateListItemSetting(mAdapter, R.string.settings_item_track_route_speed_in_graph_name);
                        }
                        else if (nameResId == R.string.settings_item_track_route_generate_on_demand_track_route_graph_name) {
                            AppSettings.getInstance().mGenerateOnDemandTrackGraph = mSwitchButton.isChecked();

                            updateMainActivityRegenerateGraphs();
                        }
                        else if (nameResId == R.string.settings_item_track_route_speed_in_graph_name) {
                            AppSettings.getInstance().mSpeedInGraph = mSwitchButton.isChecked();

                            updateMainActivityRegenerateGraphs();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_track_route_preview_name) {
                            // The on-demand preview row is rebuilt along with this switch for the
                            // same reason.
                            AppSettings.getInstance().mShowTrackPreview = mSwitchButton.isChecked();

                            updateMainActivityRegeneratePreviews();
                            updateListItemSetting(mAdapter, R.string.settings_item_track_route_generate_on_demand_track_route_preview_name);
                        }
                        else if (nameResId == R.string.settings_item_track_route_generate_on_demand_track_route_preview_name) {
                            AppSettings.getInstance().mGenerateOnDemandTrackPreview = mSwitchButton.isChecked();

                            updateMainActivityRegeneratePreviews();
                        }
                        else if (nameResId == R.string.settings_item_track_route_resolve_overlapping_waypoints_name) {
                            AppSettings.getInstance().mTrackResolveOverlappingWaypoints = mSwitchButton.isChecked();

                            updateMainActivityReopenTrackFiles();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_direction_icons_name) {
                            AppSettings.getInstance().mShowDirectionMarkers = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_distance_icons_name) {
                            // The distance icon interval row is rebuilt, since the redraw flag and
                            // that row depend on whether distance markers are shown.
                            AppSettings.getInstance().mShowDistanceMarkers = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                            updateListItemSetting(mAdapter, R.string.settings_item_track_route_distance_icons_distance_name);
                        }
                        else if (nameResId == R.string.settings_item_track_route_outline_name) {
                            AppSettings.getInstance().mTrackOutline = mSwitchButton.isChecked();

                            updateMainActivityRedrawTracks();
                        }
                        else if (nameResId == R.string.settings_item_track_route_custom_color_name) {
                            // The custom color affects both drawn tracks and previews, so both
                            // flags are recomputed.
                            AppSettings.getInstance().mTrackCustomColor = mSwitchButton.isChecked();

                            updateMainActivityRedrawTracks();
                            updateMainActivityRegeneratePreviews();
                        }
                        else if (nameResId == R.string.settings_item_track_route_join_segments_name) {
                            AppSettings.getInstance().mTrackJoinSegments = mSwitchButton.isChecked();

                            updateMainActivityRedrawTracks();
                        }
                        else if (nameResId == R.string.settings_item_track_route_line_segments_name) {
                            // Line segments affect the line data row, which is rebuilt after the
                            // flag update.
                            AppSettings.getInstance().mTrackLineSegments = mSwitchButton.isChecked();

                            updateMainActivityRedrawTracks();
                            updateListItemSetting(mAdapter, R.string.settings_item_track_route_line_data_name);
                        }
                        else if (nameResId == R.string.settings_item_waypoint_show_waypoint_icon_name) {
                            AppSettings.getInstance().mWaypointShowWaypointPreview = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_waypoint_transparent_icons_name) {
                            AppSettings.getInstance().mTransparentMarkers = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                        }
                        else if (nameResId == R.string.settings_item_waypoint_show_waypoint_names_name) {
                            AppSettings.getInstance().mShowWaypointNames = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                        }
                        else if (nameResId == R.string.settings_item_gps_waypoint_notification_name) {
                            // Switching waypoint notifications refreshes the auto-hide, distance
                            // and voice notification rows that belong to it.
                            AppSettings.getInstance().mWaypointNotification = mSwitchButton.isChecked();

                            updateMainActivityReloadWaypointNotification();
                            updateListItemSetting(mAdapter, R.string.settings_item_gps_waypoint_notification_auto_hide_name);
                            updateListItemSetting(mAdapter, R.string.settings_item_gps_waypoint_notification_distance_name);
                            updateListItemSetting(mAdapter, R.string.settings_item_gps_waypoint_notification_voice_notification_name);
                        }
                        else if (nameResId == R.string.settings_item_gps_waypoint_notification_auto_hide_name) {
                            AppSettings.getInstance().mWaypointNotificationAutoHide = mSwitchButton.isChecked();

                            updateMainActivityReloadWaypointNotification();
                        }
                        else if (nameResId == R.string.settings_item_units_hour_24_format_name) {
                            // The 24 hour format appears in marker texts and in graphs, so both
                            // flags are recomputed.
                            AppSettings.getInstance().mHour24Format = mSwitchButton.isChecked();

                            updateMainActivityRedrawMarkers();
                            updateMainActivityRegenerateGraphs();
                        }
                        else if (nameResId == R.string.settings_item_gps_rotate_map_according_to_gps_name) {
                            AppSettings.getInstance().mRotateCameraAccordingToGPS = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_gps_move_map_when_following_gps_name) {
                            AppSettings.getInstance().mMovePositionDownWhenFollowingGPS = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_gps_show_off_track_warning_name) {
                            // Switching the off-track warning refreshes its distance and voice
                            // notification rows.
                            AppSettings.getInstance().mShowOffTrackWarning = mSwitchButton.isChecked();

                            updateMainActivityHideOffTrackWarning();
                            updateListItemSetting(mAdapter, R.string.settings_item_gps_off_track_warning_distance_name);
                            updateListItemSetting(mAdapter, R.string.settings_item_gps_off_track_warning_voice_notification_name);
                        }
                        else if (nameResId == R.string.settings_item_images_show_flickr_photos_name) {
                            AppSettings.getInstance().mShowFlickrPhotos = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_images_always_download_images_name) {
                            AppSettings.getInstance().mAlwaysDownloadImages = mSwitchButton.isChecked();
                        }
                        else if (nameResId == R.string.settings_item_miscellaneous_enable_fabric_crashlytics_name) {
                            // The Crashlytics switch is applied to the privacy helper at once with
                            // the application context; the restart flag is recomputed as well.
                            AppSettings.getInstance().mEnableCrashlytics = mSwitchButton.isChecked();

                            AppState.getInstance().mPrivacy.enableFirebaseCrashlytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableCrashlytics);

                            updateMainActivityRestartApplicationPrivacy();
                        }
                        else if (nameResId == R.string.settings_item_miscellaneous_enable_google_analytics_name) {
                            // Analytics is applied the same way as Crashlytics.
                            AppSettings.getInstance().mEnableGoogleAnalytics = mSwitchButton.isChecked();

                            AppState.getInstance().mPrivacy.enableFirebaseAnalytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableGoogleAnalytics);

                            updateMainActivityRestartApplicationPrivacy();
                        }
                    }
                    else {
                        // The language dialog lists the system default first and then every
                        // localized language, so all arrays are one longer than the language list.
                        if (nameResId == R.string.settings_item_user_interface_language_name) {
                            String[] languages = getResources().getStringArray(R.array.localized_languages);
                            String[] items = new String[languages.length+1];
                            String[] itemDescriptions = new String[languages.length+1];
                            Integer[] itemFlags = new Integer[languages.length+1];
                            boolean[] itemFlagsCheckable = new boolean[languages.length+1];
                            int checkedItem = -1;

                            // Every entry in the language list can be checked.
                            for (int j = 0; j < languages.length+1; j++) {
                                itemFlagsCheckable[j] = true;
                            }

                            // the first item stands for the system language
                            for (int j = 0; j < languages.length+1; j++) {
                                // Entry 0 uses the empty language code, which stands for the
                                // system language; entry j uses languages[j - 1]. With three
                                // localized languages the dialog shows four rows.
                                String language = "";

                                if (j > 0) {
                                    language = languages[j-1];
                                }

                                items[j] = AppSettings.getLanguageDisplayName(SettingsActivity.this, language);
                                itemDescriptions[j] = AppSettings.getLanguageDescription(language);
                                itemFlags[j] = Util.getDrawableId(SettingsActivity.this, AppSettings.getLanguageFlag(language));

                                // The current language, compared as a code, marks the row that
                                // starts checked; checkedItem stays -1 if no row matches.
                                if (AppSettings.getInstance().getLanguage(true).equals(language)) {
                                    checkedItem = j;
                                }
                            }

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(getString(R.string.settings_item_user_interface_language_name));
                            // The neutral button opens the translations website in a browser.
                            dialogBuilder.setNeutralButton(R.string.dialog_button_help_translation, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.openInternetBrowser(SettingsActivity.this, getString(R.string.other_translations_website), 0);
                                }
                            });

                            TwoRowsImageAdapter adapter = new TwoRowsImageAdapter(SettingsActivity.this,
                                    items, itemDescriptions, itemFlags, itemFlagsCheckable, checkedItem, false,
                                    R.layout.row_two_rows_image, null, null);

                            // The same index mapping is applied to the choice: which 0 gives the
                            // empty code, which 2 gives the second localized language. The
                            // language is not written to AppSettings here; the restart flag and
                            // the new language go to the main activity, and the row is rebuilt.
                            dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String language = "";

                                    if (which > 0) {
                                        language = getResources().getStringArray(R.array.localized_languages)[which-1];
                                    }

                                    updateMainActivityRestartApplicationLanguage(language);
                                    updateMainActivitySetNewLanguage(language);

                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_user_interface_language_name);
                                }
                            });

                            AlertDialog alertDialog = dialogBuilder.show();
                            Dialog.setListPaddingInDialog(SettingsActivity.this, alertDialog);
                        }
                        else if (nameResId == R.string.settings_item_user_interface_visual_theme_name) {
                            // Relies on the visual_themes array having the same order as
                            // ThemeType, because the checked index is an ordinal and the chosen
                            // index is used in ThemeType.values().
                            String[] items = getResources().getStringArray(R.array.visual_themes);
                            int checkedItem = AppSettings.getInstance().getThemeType(true).ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_user_interface_visual_theme_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As with the language, the new theme goes only to the
                                            // main activity, which decides about a restart.
                                            updateMainActivityRestartApplicationTheme(ThemeType.values()[which]);
                                            updateMainActivitySetNewTheme(which);

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_user_interface_visual_theme_name);
                                        }
                                    });
                        }
                        else if (nameResId == R.string.settings_item_user_interface_orientation_lock_name) {
                            // The orientation_locks array must follow OrientationLock's order,
                            // since the chosen index indexes values().
                            String[] items = getResources().getStringArray(R.array.orientation_locks);
                            int checkedItem = AppSettings.getInstance().mOrientationLock.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_user_interface_orientation_lock_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The orientation lock is stored and applied to this
                                            // screen at once.
                                            AppSettings.getInstance().mOrientationLock = OrientationLock.values()[which];

                                            Util.setWindowMode(SettingsActivity.this);

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_user_interface_orientation_lock_name);
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_user_interface_show_map_buttons_name) {
                            // Multi-choice dialog: ticking boxes only edits the local checkedItems
                            // array, and the stored mask changes only when OK is pressed. Cancel
                            // discards the ticks.
                            String[] items = AppSettings.getInstance().getShowMapButtonsStrings(SettingsActivity.this);
                            boolean[] checkedItems = AppSettings.getInstance().getShowMapButtonsChecked(SettingsActivity.this);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(getString(R.string.settings_item_user_interface_show_map_buttons_name));
                            dialogBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
                            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The mask is rebuilt from scratch with one bit per item
                                    // index: ticking items 0 and 2 gives 1 | 4 = 5. The previous
                                    // mask is cleared first so unticked items lose their bit.
                                    AppSettings.getInstance().mShowMapButtons = 0;

                                    // one bit per checked button
                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            AppSettings.getInstance().mShowMapButtons |= 1 << i;
                                        }
                                    }

                                    // The row is rebuilt before the refresh flag is recomputed;
                                    // both read the new mask.
                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_user_interface_show_map_buttons_name);

                                    updateMainActivityRefreshMapButtons();
                                }
                            });

                            AlertDialog alertDialog = dialogBuilder.show();
                            Dialog.setListPaddingInDialog(SettingsActivity.this, alertDialog);
                        }
                        else if (nameResId == R.string.settings_item_user_interface_enable_map_gestures_name) {
                            // Map gestures use the same multi-choice dialog and bit mask scheme as
                            // the map buttons.
                            String[] items = AppSettings.getInstance().getEnableMapGesturesStrings(SettingsActivity.this);
                            boolean[] checkedItems = AppSettings.getInstance().getEnableMapGesturesChecked(SettingsActivity.this);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(getString(R.string.settings_item_user_interface_enable_map_gestures_name));
                            dialogBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
                            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // One bit per checked gesture, rebuilt from zero on every OK.
                                    AppSettings.getInstance().mEnableMapGestures = 0;

                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            AppSettings.getInstance().mEnableMapGestures |= 1 << i;
                                        }
                                    }

                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_user_interface_enable_map_gestures_name);

                                    updateMainActivityRefreshMapGestures();
                                }
                            });

                            AlertDialog alertDialog = dialogBuilder.show();
                            Dialog.setListPaddingInDialog(SettingsActivity.this, alertDialog);
                        }
                        else if (nameResId == R.string.settings_item_user_interface_max_speed_on_speedometer_name) {
                            // The dialog title carries the short speed unit, and the prefilled
                            // value is the stored meters per second converted to that unit and
                            // formatted for AppSettings.LOCALE.
                            String title = String.format(getString(R.string.dialog_max_speed_speedometer), Unit.getInstance().getCurrentSpeedUnitsShort());

                            String value = Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(
                                    AppSettings.getInstance().mMaxSpeedOnSpeedometer), false, false, AppSettings.LOCALE);

                            Dialog.showEnterIntegerNumberInputDialog(SettingsActivity.this, title, value,
                                    new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText editText) {
                                            // An empty input leaves the setting unchanged.
                                            if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                                float valueInSpeedUnits = 0;

                                                try {
                                                    // Float.valueOf throws NumberFormatException for
                                                    // text that is not a number; it is caught below as
                                                    // IllegalArgumentException and the old value stays.
                                                    valueInSpeedUnits = Float.valueOf(editText.getText().toString());

                                                    valueInSpeedUnits = Unit.convertCurrentSpeedUnitsToMetersPerSecond(valueInSpeedUnits);

                                                    // Values below 1 m/s after conversion are ignored;
                                                    // for example 3 km/h converts to about 0.83 m/s and
                                                    // is dropped.
                                                    if (valueInSpeedUnits >= 1) {
                                                        AppSettings.getInstance().mMaxSpeedOnSpeedometer = valueInSpeedUnits;

                                                        getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                                position, R.string.settings_item_user_interface_max_speed_on_speedometer_name);
                                                    }
                                                }
                                                catch (IllegalArgumentException e) {
                                                    // not a number, keep the previous value
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_user_interface_toolbar_action_buttons_name) {
                            // The current section index is set to 1 before the toolbar buttons
                            // activity starts; nothing is reloaded by this.
                            setCurrentSectionToOne(SettingsActivity.this);

                            Intent intent = new Intent(SettingsActivity.this,
                                    ToolbarActionButtonsActivity.class);

                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_file_browser_clear_history_name) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setMessage(getString(R.string.dialog_confirm_clear_history));
                            // History is cleared only after confirmation, and the history browser
                            // is flagged to reload so it does not keep showing the old entries.
                            dialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mHistoryFiles.clear();
                                            AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = true;

                                            Toast.makeText(SettingsActivity.this, R.string.dialog_clear_history_successfull, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            dialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);

                            dialogBuilder.show();
                        }
                        else if (nameResId == R.string.settings_item_file_browser_tracks_routes_directory_name) {
                            // A fragment still registered under the directory dialog tag is looked
                            // up and passed to the transaction before the new picker is shown
                            // under that same tag.
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = FragmentTransactionHelper.beginTransaction(fm, fm);

                            Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");

                            if (dialogFragment != null) {
                                ft.remove(dialogFragment);
                            }

                            ft.addToBackStack(null);

                            FileBrowserFragment fragment = new FileBrowserFragment();

                            // The shared file browser state is primed with the current tracks
                            // directory so the picker starts there.
                            AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_TRACKS,
                                    AppSettings.getInstance().mTracksDir);

                            Bundle arguments = new Bundle();
                            arguments.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_TRACKS.ordinal());
                            arguments.putBoolean("ARG_MULTISELECTION", false);
                            arguments.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mTracksDir);
                            // This ARG_DIRECTORY value is what onFileBrowserBaseComplete uses to
                            // recognize the tracks directory result.
                            arguments.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_TRACK");
                            fragment.setArguments(arguments);
                            // setRetainInstance keeps the picker fragment instance across
                            // configuration changes such as rotation.
                            fragment.setRetainInstance(true);

                            fragment.show(ft, "TAG_DIALOG_DIRECTORY");
                        }
                        else if (nameResId == R.string.settings_item_file_browser_screenshots_directory_name) {
                            // The screenshots picker mirrors the tracks picker, differing only in
                            // filter type, start directory and result marker.
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = FragmentTransactionHelper.beginTransaction(fm, fm);

                            Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");

                            if (dialogFragment != null) {
                                ft.remove(dialogFragment);
                            }

                            ft.addToBackStack(null);

                            FileBrowserFragment fragment = new FileBrowserFragment();

                            AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_SCREENSHOTS,
                                    AppSettings.getInstance().mScreenshotsDir);

                            Bundle arguments = new Bundle();
                            arguments.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_SCREENSHOTS.ordinal());
                            arguments.putBoolean("ARG_MULTISELECTION", false);
                            arguments.putString("ARG_HOME_DIRECTORY", AppSettings.getInstance().mScreenshotsDir);
                            arguments.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS");
                            fragment.setArguments(arguments);
                            fragment.setRetainInstance(true);

                            fragment.show(ft, "TAG_DIALOG_DIRECTORY");
                        }
                        else if (nameResId == R.string.settings_item_map_wms_map_provider_name) {
                            AppSettings.MapItems nativeObj = AppSettings.getInstance().getWMSProviderItems(SettingsActivity.this);

                            Dialog.showMapItemsDialog(SettingsActivity.this, R.string.settings_item_map_wms_map_provider_name, nativeObj, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WMSProvider wmsProvider = AppSettings.getInstance().getWMSProviderById(nativeObj.mIds[which]);

                                    boolean updateAdapter = false;

                                    // A provider that exists but is not fully configured is not
                                    // selected; instead a dialog offers to open its settings in
                                    // WMSProviderActivity.
                                    if (wmsProvider != null) {
                                        if (wmsProvider.isCorrectlySet()) {
                                            updateAdapter = true;

                                            AppSettings.getInstance().mWMSProviderId = wmsProvider.mId;
                                        }
                                        else {
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                                            dialogBuilder.setMessage(getString(R.string.dialog_wms_use_no_image_format_or_layers));
                                            dialogBuilder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                                            dialogBuilder.setPositiveButton(getString(R.string.dialog_button_settings),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent(SettingsActivity.this, WMSProviderActivity.class);
                                                            intent.putExtra("EXTRA_WMS_PROVIDER_ID", wmsProvider.mId);
                                                            startActivity(intent);
                                                        }
                                                    }
                                            );

                                            dialogBuilder.show();
                                        }
                                    }
                                    else if (nativeObj.mIds[which] == -1) {
                                        updateAdapter = true;

                                        AppSettings.getInstance().mWMSProviderId = -1;
                                    }

                                    // The row and the reload flag are updated only when a provider
                                    // id was actually stored.
                                    if (updateAdapter) {
                                        getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                position, R.string.settings_item_map_wms_map_provider_name);

                                        updateMainActivityReloadWMSMap();
                                    }
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_map_openweathermap_name) {
                            // The weather overlay dialog uses the same parallel id arrays, plus
                            // mAvailable telling which providers can be used.
                            AppSettings.MapItems nativeObj = AppSettings.getInstance().getOpenWeatherMapItems(SettingsActivity.this);

                            Dialog.showMapItemsDialog(SettingsActivity.this, R.string.settings_item_map_openweathermap_name, nativeObj, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean updateAdapter = false;

                                    // which is compared with -1 first so the array is never
                                    // indexed with -1; in that case the row is refreshed without
                                    // storing a new id.
                                    if (which == -1 || nativeObj.mAvailable[which]) {
                                        updateAdapter = true;

                                        if (which != -1) {
                                            AppSettings.getInstance().mOpenWeatherMapProviderId = nativeObj.mIds[which];
                                        }
                                    }
                                    else {
                                        Intent intent = new Intent(SettingsActivity.this, OnlineServicesActivity.class);
                                        startActivity(intent);
                                    }

                                    if (updateAdapter) {
                                        getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                position, R.string.settings_item_map_openweathermap_name);

                                        updateMainActivityReloadOpenweathermap();
                                    }
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_map_tms_manager_name) {
                            Intent intent = new Intent(SettingsActivity.this, TMSManagerActivity.class);
                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_map_wms_manager_name) {
                            Intent intent = new Intent(SettingsActivity.this, WMSManagerActivity.class);
                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_track_route_distance_icons_distance_name) {
                            // Title and prefilled value use the current distance units with the
                            // same 10000 argument as the row description, formatted for
                            // AppSettings.LOCALE.
                            String title = String.format(getString(R.string.dialog_distance_icons_distance),
                                    Unit.getInstance().getCurrentDistanceUnitsShort(10000.0F));

                            String value = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(
                                    AppSettings.getInstance().mDistanceMarkersDistance, 10000.0F),
                                    10000.0, false, true, AppSettings.LOCALE);

                            Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this, title, value,
                                    new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText editText) {
                                            if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                                float valueInMeters = 0;

                                                try {
                                                    // The entered number is in the displayed units and
                                                    // is converted back to meters before being checked
                                                    // and stored.
                                                    valueInMeters = Float.valueOf(editText.getText().toString());
                                                    valueInMeters = Unit.convertCurrentDistanceUnitsToMeters(valueInMeters, 10000.0F);

                                                    // Intervals below 0.1 m are ignored and the previous
                                                    // value stays.
                                                    if (valueInMeters >= 0.1F) {
                                                        AppSettings.getInstance().mDistanceMarkersDistance = valueInMeters;

                                                        getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                                position, R.string.settings_item_track_route_distance_icons_distance_name);

                                                        updateMainActivityRedrawMarkers();
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    // not a number, keep the previous value
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_track_route_elevation_change_flat_name) {
                            // The flat elevation threshold is entered in the current elevation
                            // change units and stored as an angle of incline.
                            String title = String.format(getString(R.string.dialog_define_elevation_change_flat),
                                    Unit.getInstance().getCurrentElevationChangeUnitsShort());

                            String value = Unit.formatElevationChange(Unit.convertAngleOfInclineToCurrentElevationChangeUnits(
                                    AppSettings.getInstance().mTrackElevationChangeFlat), false, true, AppSettings.LOCALE);

                            Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this, title, value,
                                    new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText editText) {
                                            if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                                float valueInAngleOfIncline = 0;

                                                try {
                                                    valueInAngleOfIncline = Float.valueOf(editText.getText().toString());

                                                    // No range check applies here; any parsed number is
                                                    // converted and stored.
                                                    valueInAngleOfIncline = Unit.convertCurrentElevationChangeUnitsToAngleOfIncline(valueInAngleOfIncline);

                                                    AppSettings.getInstance().mTrackElevationChangeFlat = valueInAngleOfIncline;

                                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                            position, R.string.settings_item_track_route_elevation_change_flat_name);

                                                    // The threshold is used when track files are
                                                    // processed, so the reopen flag is recomputed.
                                                    updateMainActivityReopenTrackFiles();
                                                }
                                                catch (IllegalArgumentException e) {
                                                    // not a number, keep the previous value
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_track_route_smooth_data_name) {
                            // Smoothing options use the same multi-choice dialog and bit mask as
                            // the map buttons.
                            String[] items = AppSettings.getInstance().getSmoothDataStrings(SettingsActivity.this);
                            boolean[] checkedItems = AppSettings.getInstance().getSmoothDataChecked(SettingsActivity.this);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(getString(R.string.settings_item_track_route_smooth_data_name));
                            dialogBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
                            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rebuilt from zero; ticking only item 1 gives the mask 2.
                                    AppSettings.getInstance().mSmoothTrackData = 0;

                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            AppSettings.getInstance().mSmoothTrackData |= 1 << i;
                                        }
                                    }

                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_track_route_smooth_data_name);

                                    updateMainActivityReopenTrackFiles();
                                }
                            });

                            AlertDialog alertDialog = dialogBuilder.show();
                            Dialog.setListPaddingInDialog(SettingsActivity.this, alertDialog);
                        }
                        else if (nameResId == R.string.settings_item_track_route_start_end_icons_name) {
                            Intent intent = new Intent(SettingsActivity.this, TrackIconsActivity.class);
                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_track_route_line_width_name) {
                            // The seek bar starts at the rounded current width and receives 3 and
                            // 26 as its limits.
                            Dialog.showSeekBarDialog(SettingsActivity.this, getString(R.string.settings_item_track_route_line_width_name), Math.round(AppSettings.getInstance().mTrackWidth), 3, 26, new SimpleCallbackParam<Integer>() {
                                @Override
                                public void call(Integer progress) {
                                    // Progress counts from zero, so the stored width is progress
                                    // plus 3: progress 0 gives width 3, progress 5 gives width 8.
                                    AppSettings.getInstance().mTrackWidth = progress + 3;

                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_track_route_line_width_name);

                                    updateMainActivityRedrawTracks();
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_track_route_graph_x_axis_name) {
                            // The x axis dialog returns the chosen axis directly; storing it only
                            // requires the graph to reload.
                            Dialog.showTrackGraphXAxisDialog(SettingsActivity.this, new SimpleCallbackParam<TrackGraphXAxis>() {
                                @Override
                                public void call(TrackGraphXAxis value) {
                                    AppSettings.getInstance().mTrackGraphXAxis = value;

                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_track_route_graph_x_axis_name);

                                    updateMainActivityReloadGraph();
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_track_route_show_graph_data_name) {
                            Dialog.showGraphWithDataDialog(SettingsActivity.this, new SimpleCallbackParam<Integer>() {
                                @Override
                                public void call(Integer value) {
                                    // -1 from the dialog means no graph: the data code is set to
                                    // -1 and the main activity is told to hide the graph.
                                    if (value != -1) {
                                        AppSettings.getInstance().mTrackMapGraphData = value;
                                        AppState.getInstance().mMainActivity.mHideGraph = false;

                                        // After picking graph data an information dialog appears
                                        // until the user ticks its do-not-show-again box.
                                        if (AppSettings.getInstance().mTrackShowInfoMapGraphData) {
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                                            View view = getLayoutInflater().inflate(R.layout.dialog_checkbox, null);

                                            TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
                                            final CheckBox checkBoxDontShowAgain = (CheckBox) view.findViewById(R.id.checkboxDontShowAgain);

                                            textViewMessage.setText(R.string.dialog_show_track_data_in_graph_info);

                                            dialogBuilder.setView(view);
                                            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The tick is saved only when OK is pressed;
                                                    // dismissing the dialog otherwise keeps showing it
                                                    // next time.
                                                    AppSettings.getInstance().mTrackShowInfoMapGraphData = !checkBoxDontShowAgain.isChecked();
                                                }
                                            });

                                            dialogBuilder.show();
                                        }
                                    }
                                    else {
                                        AppSettings.getInstance().mTrackMapGraphData = -1;
                                        AppState.getInstance().mMainActivity.mHideGraph = true;
                                    }

                                    // Whatever was chosen, the row is rebuilt and the graph reload
                                    // flag recomputed.
                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_track_route_show_graph_data_name);

                                    updateMainActivityReloadGraph();
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_track_route_track_route_colors_name) {
                            Intent intent = new Intent(SettingsActivity.this, TrackColorsActivity.class);
                            intent.putExtra("EXTRA_TRACK_COLOR_TYPE", TrackColorType.TRACK_ROUTE.ordinal());
                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_track_route_line_data_name) {
                            // The line data dialog stores its own values; the callback only
                            // rebuilds the row and recomputes the track redraw flag.
                            Dialog.showTrackLineDataDialog(SettingsActivity.this, getLayoutInflater(), new SimpleCallback() {
                                @Override
                                public void call() {
                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_track_route_line_data_name);

                                    updateMainActivityRedrawTracks();
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_waypoint_waypoint_marker_scale_name) {
                            // The seek bar covers 50 to 200 percent in steps of 5.
                            Dialog.showSeekBarImageScaleDialog(SettingsActivity.this,
                                    getString(R.string.settings_item_waypoint_waypoint_marker_scale_name),
                                    AppSettings.getInstance().mWaypointMarkerScale, 50, 200, 5, new SimpleCallbackParam<Integer>() {
                                        @Override
                                        public void call(Integer progress) {
                                            // Progress counts steps from the minimum: progress 10
                                            // gives 10 * 5 + 50 = 100 percent, progress 30 gives
                                            // 200 percent.
                                            AppSettings.getInstance().mWaypointMarkerScale = progress * 5 + 50;

                                            // Cached marker bitmaps are dropped so markers are
                                            // rendered again at the new scale instead of reusing
                                            // bitmaps of the old size.
                                            AppState.getInstance().mCaching.mCachedBitmaps.clear();

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_waypoint_waypoint_marker_scale_name);

                                            updateMainActivityRedrawMarkers();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_waypoint_icons_name) {
                            Intent intent = new Intent(SettingsActivity.this, WaypointSymbolIconsActivity.class);
                            startActivity(intent);
                        }
                        else if (nameResId == R.string.settings_item_gps_waypoint_notification_distance_name) {
                            // The waypoint notification distance is entered in the current
                            // distance units using the 1.0 argument, the same one the row
                            // description uses.
                            String title = String.format(getString(R.string.dialog_waypoint_notification_distance),
                                    Unit.getInstance().getCurrentDistanceUnitsShort(1.0F));

                            String value = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(
                                    AppSettings.getInstance().mWaypointNotificationDistance, 1.0F),
                                    1.0, false, true, AppSettings.LOCALE);

                            Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this, title, value,
                                    new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText editText) {
                                            if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                                try {
                                                    float valueInMeters = Float.valueOf(editText.getText().toString());

                                                    // Converted back to meters and stored with no range
                                                    // check.
                                                    valueInMeters = Unit.convertCurrentDistanceUnitsToMeters(valueInMeters, 1.0F);

                                                    AppSettings.getInstance().mWaypointNotificationDistance = valueInMeters;

                                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                            position, R.string.settings_item_gps_waypoint_notification_distance_name);

                                                    updateMainActivityReloadWaypointNotification();
                                                } catch (IllegalArgumentException e) {
                                                    // not a number, keep the previous value
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_gps_waypoint_notification_voice_notification_name) {
                            // The voice notification dialog stores its own choice; the callback
                            // only rebuilds the row.
                            Dialog.showWaypointNotificationVoiceNotificationDialog(SettingsActivity.this, getLayoutInflater(), new SimpleCallback() {
                                @Override
                                public void call() {
                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_gps_waypoint_notification_voice_notification_name);
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_units_distance_name) {
                            // Unit lists must follow their enum's order, since the checked index
                            // is an ordinal and the choice indexes values().
                            String[] items = Unit.getInstance().mDistanceUnitsLong;
                            int checkedItem = AppSettings.getInstance().mDistanceUnits.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_distance_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mDistanceUnits = DistanceUnits.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_distance_name);

                                            // Distance units appear in markers and graphs, so all
                                            // three related flags are recomputed.
                                            updateMainActivityRedrawMarkers();
                                            updateMainActivityRegenerateGraphs();
                                            updateMainActivityReloadGraph();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_speed_name) {
                            String[] items = Unit.getInstance().mSpeedUnitsLong;
                            int checkedItem = AppSettings.getInstance().mSpeedUnits.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_speed_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Speed units can appear along the track line, so the
                                            // track redraw flag is recomputed along with the graph
                                            // flags.
                                            AppSettings.getInstance().mSpeedUnits = SpeedUnits.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_speed_name);

                                            updateMainActivityRedrawTracks();
                                            updateMainActivityRegenerateGraphs();
                                            updateMainActivityReloadGraph();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_elevation_change_name) {
                            String[] items = Unit.getInstance().mElevationChangeUnitsLong;
                            int checkedItem = AppSettings.getInstance().mElevationChangeUnits.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_elevation_change_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Elevation change units are handled like speed units.
                                            AppSettings.getInstance().mElevationChangeUnits = ElevationChangeUnits.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_elevation_change_name);

                                            updateMainActivityRedrawTracks();
                                            updateMainActivityRegenerateGraphs();
                                            updateMainActivityReloadGraph();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_temperature_name) {
                            String[] items = Unit.getInstance().mTemperatureUnitsLong;
                            int checkedItem = AppSettings.getInstance().mTemperatureUnits.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_temperature_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Temperature units are handled like speed units.
                                            AppSettings.getInstance().mTemperatureUnits = TemperatureUnits.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_temperature_name);

                                            updateMainActivityRedrawTracks();
                                            updateMainActivityRegenerateGraphs();
                                            updateMainActivityReloadGraph();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_precipitation_name) {
                            // Precipitation units set no main activity flag; only the row is
                            // rebuilt.
                            String[] items = Unit.getInstance().mPrecipitationUnitsLong;
                            int checkedItem = AppSettings.getInstance().mPrecipitationUnits.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_precipitation_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mPrecipitationUnits = PrecipitationUnits.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_precipitation_name);
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_coordinate_type_name) {
                            // The coordinate types come from Unit and must follow CoordinateType's
                            // order.
                            int checkedItem = AppSettings.getInstance().mCoordinateType.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_coordinate_type_name),
                                    Unit.getInstance().mCoordinateTypes, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mCoordinateType = CoordinateType.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_coordinate_type_name);
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_lat_lng_format_name) {
                            // The fixed sample coordinate is formatted once per format so every
                            // row previews the same point; the four rows follow the order of
                            // CoordinateTypeLatLngFormat, matching the ordinal used for the
                            // checked row.
                            LatLng latLng = new LatLng(26.95623, 26.95623);
                            String[] items = new String[4];
                            items[0] = Unit.formatCoordinate(SettingsActivity.this, latLng, CoordinateType.LAT_LNG, CoordinateTypeLatLngFormat.DEG)[0];
                            items[1] = Unit.formatCoordinate(SettingsActivity.this, latLng, CoordinateType.LAT_LNG, CoordinateTypeLatLngFormat.DEG_MIN)[0];
                            items[2] = Unit.formatCoordinate(SettingsActivity.this, latLng, CoordinateType.LAT_LNG, CoordinateTypeLatLngFormat.DEG_MIN_SEC)[0];
                            items[3] = Unit.formatCoordinate(SettingsActivity.this, latLng, CoordinateType.LAT_LNG, CoordinateTypeLatLngFormat.LETTERS_DEG_MIN_SEC)[0];
                            int checkedItem = AppSettings.getInstance().mLatLngFormat.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_lat_lng_format_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mLatLngFormat = CoordinateTypeLatLngFormat.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_lat_lng_format_name);
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_units_time_zone_name) {
                            // Time zone choice affects marker texts, so the marker redraw flag is
                            // recomputed.
                            String[] items = Unit.getInstance().mTimeZoneSettings;
                            int checkedItem = AppSettings.getInstance().mTimeZoneType.ordinal();

                            Dialog.showListOneRowDialog(SettingsActivity.this, getString(R.string.settings_item_units_time_zone_name),
                                    items, checkedItem, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings.getInstance().mTimeZoneType = TimeZoneType.values()[which];

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_units_time_zone_name);

                                            updateMainActivityRedrawMarkers();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_gps_follow_gps_zoom_name) {
                            // The seek bar receives 1 and 20 as its limits and starts at the
                            // stored zoom.
                            Dialog.showSeekBarDialog(SettingsActivity.this, getString(R.string.settings_item_gps_follow_gps_zoom_name),
                                    AppSettings.getInstance().mFollowGPSZoom, 1, 20, new SimpleCallbackParam<Integer>() {
                                        @Override
                                        public void call(Integer progress) {
                                            // Progress counts from zero, so progress 0 stores zoom
                                            // 1 and progress 15 stores zoom 16.
                                            AppSettings.getInstance().mFollowGPSZoom = progress + 1;

                                            getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                    position, R.string.settings_item_gps_follow_gps_zoom_name);

                                            updateMainActivityUpdateFollowGPSZoom();
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_gps_off_track_warning_distance_name) {
                            // Title and prefilled value use the current distance units with the
                            // 1.0 argument.
                            String title = String.format(getString(R.string.dialog_off_track_warning_distance),
                                    Unit.getInstance().getCurrentDistanceUnitsShort(1.0F));

                            String value = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(
                                    AppSettings.getInstance().mOffTrackWarningDistance, 1.0F),
                                    1.0, false, true, AppSettings.LOCALE);

                            Dialog.showEnterDecimalNumberInputDialog(SettingsActivity.this, title, value,
                                    new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText editText) {
                                            if (editText.getText() != null && !editText.getText().toString().equals("")) {
                                                try {
                                                    float valueInMeters = Float.valueOf(editText.getText().toString());

                                                    valueInMeters = Unit.convertCurrentDistanceUnitsToMeters(valueInMeters, 1.0F);
                                                    // The converted distance is clamped to 5 through
                                                    // 1500 meters: an entry of 2000 m is stored as 1500
                                                    // and an entry of 3 m as 5.
                                                    valueInMeters = Math.min(valueInMeters, 1500.0F);
                                                    valueInMeters = Math.max(valueInMeters, 5.0F);

                                                    AppSettings.getInstance().mOffTrackWarningDistance = valueInMeters;

                                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                                            position, R.string.settings_item_gps_off_track_warning_distance_name);

                                                    updateMainActivityHideOffTrackWarning();
                                                } catch (IllegalArgumentException e) {
                                                    // not a number, keep the previous value
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                        else if (nameResId == R.string.settings_item_gps_off_track_warning_voice_notification_name) {
                            Dialog.showOffTrackWarningVoiceNotificationDialog(SettingsActivity.this, getLayoutInflater(), new SimpleCallback() {
                                @Override
                                public void call() {
                                    getOuterActivity().updateListItemSetting(getAdapter(CustomOnItemClickListener.this),
                                            position, R.string.settings_item_gps_off_track_warning_voice_notification_name);
                                }
                            });
                        }
                        else if (nameResId == R.string.settings_item_miscellaneous_clear_cache_data_name) {
                            // One checkbox per cache item, all unticked; DiskCacheBase's callback
                            // list is expected to use the same order.
                            String[] items = DiskCacheBase.getCacheItems(SettingsActivity.this);
                            boolean[] checkedItems = new boolean[items.length];

                            for (int j = 0; j < checkedItems.length; j++) {
                                checkedItems[j] = false;
                            }

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(getString(R.string.settings_item_miscellaneous_clear_cache_data_name));
                            dialogBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // OK hands the ticked array to a new cleaning task.
                            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new task starts only if none exists or the existing one is
                                    // no longer running, so a second OK during a cleanup is
                                    // ignored.
                                    if (getCleanCacheDirsTask(SettingsActivity.this) == null
                                            || getCleanCacheDirsTask(SettingsActivity.this).getStatus() != AsyncTask.Status.RUNNING) {
                                        setCleanCacheDirsTask(SettingsActivity.this, new CleanCacheDirsTask());
                                        // The checked array is passed as the single varargs
                                        // element and read as args[0] by the task.
                                        getCleanCacheDirsTask(SettingsActivity.this).execute(new boolean[][] {checkedItems});
                                    }
                                }
                            });

                            AlertDialog alertDialog = dialogBuilder.show();
                            Dialog.setListPaddingInDialog(SettingsActivity.this, alertDialog);

                        }
                        else if (nameResId == R.string.settings_item_miscellaneous_import_export_settings_name) {
                            // Import opens a file picker under the file dialog tag; export opens a
                            // directory picker under the directory dialog tag. Both start in
                            // AppSettings.EXTERNAL_STORAGE_DIR.
                            final CharSequence[] items = new CharSequence[] {getString(R.string.other_import), getString(R.string.other_export)};

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(itemSetting.getName());
                            dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        FragmentManager fm = getSupportFragmentManager();
                                        FragmentTransaction ft = FragmentTransactionHelper.beginTransaction(fm, fm);

                                        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FILE");

                                        if (dialogFragment != null) {
                                            ft.remove(dialogFragment);
                                        }

                                        ft.addToBackStack(null);

                                        FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                                        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.CONFIGURATIONS,
                                                AppSettings.EXTERNAL_STORAGE_DIR);

                                        Bundle arguments = new Bundle();
                                        arguments.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.CONFIGURATIONS.ordinal());
                                        arguments.putBoolean("ARG_MULTISELECTION", false);
                                        arguments.putString("ARG_HOME_DIRECTORY", AppSettings.EXTERNAL_STORAGE_DIR);
                                        // This value makes onFileBrowserBaseComplete treat the
                                        // selection as a settings file to import.
                                        arguments.putString("ARG_DIRECTORY", "VALUE_ARG_FILE_NON_SPECIFIC");
                                        fileBrowserFragment.setArguments(arguments);
                                        fileBrowserFragment.setRetainInstance(true);

                                        fileBrowserFragment.show(ft, "TAG_DIALOG_FILE");
                                    }
                                    else if (which == 1) {
                                        FragmentManager fm = getSupportFragmentManager();
                                        FragmentTransaction ft = FragmentTransactionHelper.beginTransaction(fm, fm);

                                        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");

                                        if (dialogFragment != null) {
                                            ft.remove(dialogFragment);
                                        }

                                        ft.addToBackStack(null);

                                        FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

                                        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.CONFIGURATIONS,
                                                AppSettings.EXTERNAL_STORAGE_DIR);

                                        Bundle arguments = new Bundle();
                                        arguments.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.CONFIGURATIONS.ordinal());
                                        arguments.putBoolean("ARG_MULTISELECTION", false);
                                        arguments.putString("ARG_HOME_DIRECTORY", AppSettings.EXTERNAL_STORAGE_DIR);
                                        // This value makes onFileBrowserBaseComplete build the
                                        // export file name inside the chosen directory.
                                        arguments.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_NON_SPECIFIC");
                                        fileBrowserFragment.setArguments(arguments);
                                        fileBrowserFragment.setRetainInstance(true);

                                        fileBrowserFragment.show(ft, "TAG_DIALOG_DIRECTORY");
                                    }
                                }
                            });

                            dialogBuilder.show();
                        }
                        else if (nameResId == R.string.settings_item_miscellaneous_reset_settings_name) {
                            // Reset is not done here; the main activity is flagged to reset the
                            // settings and restart, and this screen closes so that can happen.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setMessage(R.string.dialog_confirm_reset_settings_to_defaults);
                            dialogBuilder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppState.getInstance().mMainActivity.mRestartApplicationResetSettings = true;

                                    dialog.dismiss();

                                    finish();
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogBuilder.show();
                        }
                    }
                }
            }
        }

        /**
         * Gives the anonymous callbacks inside the listener a typed reference to the activity for
         * rebuilding rows.
         */
        final SettingsActivity getOuterActivity() {
            return SettingsActivity.this;
        }
    }

    /**
     * Clears the selected caches off the UI thread while an indeterminate progress dialog is
     * shown. Every step checks whether the task was cancelled or the activity is finishing or
     * destroyed, so no dialog or toast is shown for a screen that is gone.
     */
    private class CleanCacheDirsTask extends AsyncTask<boolean[], Void, Void> {
        private ProgressDialog mProgressDialog = null;

        @Override
        public void onPreExecute() {
            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                mProgressDialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.dialog_please_wait),
                        getString(R.string.dialog_please_wait), true);
            }
        }

        @Override
        public Void doInBackground(boolean[]... args) {
            boolean[] checkedItems = args[0];

            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                // The callbacks are indexed like the checkbox items, so ticking item 2 runs
                // callbacks[2].
                SimpleCallback[] callbacks = DiskCacheBase.getClearCacheCallbacks(SettingsActivity.this);
                boolean anyCleared = false;

                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        callbacks[i].call();

                        anyCleared = true;
                    }

                    // Checked after each item, so a cancel or a closing screen stops the cleanup
                    // between items.
                    if (isCancelled() || isFinishing() || isDestroyed()) {
                        return null;
                    }
                }

                // A toast is shown only if at least one item was cleared, and it is posted to the
                // UI thread because toasts cannot be shown from this worker thread.
                if (anyCleared) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                Toast.makeText(SettingsActivity.this, R.string.dialog_clear_cache_data_successfull, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                cancelProgressDialog();
            }

            return null;
        }

        /**
         * Dismisses the progress dialog from the UI thread, only while the activity is alive and
         * the dialog is showing; exceptions from the dismissal are swallowed.
         */
        private void cancelProgressDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isCancelled() && !isFinishing() && !isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.cancel();
                        }
                    }
                    catch (Exception e) {
                        // the dialog may already be detached from the window
                    }
                }
            });
        }
    }

    /**
     * Static accessors let the dialog callbacks inside the click listener read and replace the
     * activity's task field.
     */
    public static CleanCacheDirsTask getCleanCacheDirsTask(SettingsActivity settingsActivity) {
        return settingsActivity.mCleanCacheDirsTask;
    }

    public static void setCleanCacheDirsTask(SettingsActivity settingsActivity, CleanCacheDirsTask cleanCacheDirsTask) {
        settingsActivity.mCleanCacheDirsTask = cleanCacheDirsTask;
    }

    /**
     * Sets the open section index to 1 without rebuilding any list.
     */
    public static void setCurrentSectionToOne(SettingsActivity settingsActivity) {
        settingsActivity.mCurrentSection = 1;
    }

    /**
     * Used by the overwrite confirmation callback to start the export for a given path.
     */
    public static void exportSettingsTo(SettingsActivity settingsActivity, String path) {
        settingsActivity.exportSettingsFile(path);
    }

    /**
     * Used by the click listener to open the section whose index it looked up.
     */
    public static void openSectionIndex(SettingsActivity settingsActivity, int section) {
        settingsActivity.openSection(section);
    }
}
