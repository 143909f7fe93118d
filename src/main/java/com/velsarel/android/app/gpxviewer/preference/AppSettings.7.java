/*
 * Holds the app's user preferences as public fields and fills them with default values through
 * private routines. Each routine first applies the matching defaults of the parent settings class.
 * The defaults are split in two: setDefaultNonResetableSettings covers the camera start position,
 * the launch and review counters, the weather refresh time and the file history, none of which
 * setDefaultSettings ever touches. setDefaultSettings covers everything else, and it resets
 * language and theme only when asked to reset the whole set. The directory, toolbar-button and
 * track-color helpers fill values that setDefaultSettings blanks or empties, so they only have an
 * effect when run after it.
 */
package com.velsarel.android.app.gpxviewer.preference;
import android.os.Environment;
import android.text.format.DateFormat;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateTypeLatLngFormat;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationChangeUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ElevationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.OrientationLock;
import com.velsarel.android.app.gpxviewer.enumeration.PrecipitationUnits;
import com.velsarel.android.app.gpxviewer.enumeration.SegmentsShowType;
import com.velsarel.android.app.gpxviewer.enumeration.SpeedUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.enumeration.TemperatureUnits;
import com.velsarel.android.app.gpxviewer.enumeration.ThemeType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class AppSettings extends AppBaseSettings {
    /**
     * Evaluated once, when the class is loaded. It is also the starting value and the last
     * fallback when the screenshot directory is chosen.
     */
    public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getPath();
    public boolean mAlwaysDownloadImages;
    public int mApplicationLastVersionCode;
    public int mApplicationLaunchCount;
    public float mCameraStartBearing;
    public float mCameraStartLat;
    public float mCameraStartLng;
    public float mCameraStartTilt;
    public float mCameraStartZoom;
    public CoordinateType mCoordinateType;
    public boolean mDisableScreenLock;
    public float mDistanceMarkersDistance;
    public DistanceUnits mDistanceUnits;
    public ElevationChangeUnits mElevationChangeUnits;
    public ElevationUnits mElevationUnits;
    public boolean mEnableCrashlytics;
    public boolean mEnableGoogleAnalytics;
    /**
     * Bit flags; the default of 15 sets the four lowest bits, enabling four gestures.
     */
    public int mEnableMapGestures;
    public String mEndMarkerIcon;
    /**
     * Replaced by a new empty list on every setDefaultSettings call, so favorites are cleared by
     * any reset, whole or partial.
     */
    public ArrayList<String> mFavoriteFiles;
    public int mFileBrowserActivitySelectedTab;
    public int mFileBrowserChooserLastIndex;
    public boolean mFileBrowserDontCloseOpenedFiles;
    public boolean mFileBrowserReverseSorting;
    public boolean mFileBrowserShowInternalFileBrowserQuestion;
    public boolean mFileBrowserShowWarningCompress;
    public FileBrowserSortType mFileBrowserSort;
    public String mFileBrowserStartDir;
    public boolean mFileBrowserUseExternalBrowser;
    public boolean mFollowGPSPosition;
    public boolean mFollowGPSShowElevation;
    public int mFollowGPSZoom;
    public boolean mGenerateOnDemandTrackGraph;
    public boolean mGenerateOnDemandTrackPreview;
    public boolean mGraphShowAllPoints;
    public boolean mGraphShowPreviewGraph;
    public boolean mGraphZoomYAxis;
    /**
     * Replaced with a new empty map only by setDefaultNonResetableSettings. The LinkedHashMap
     * keeps insertion order, and the synchronizedMap wrapper serializes single calls, but
     * iterating it still requires holding the map's own lock.
     */
    public Map<String, Long> mHistoryFiles;
    public boolean mHour24Format;
    public boolean mInAppReviewShown;
    public boolean mKeepScreenOn;
    public String mLanguage;
    public long mLastWeatherRefreshTime;
    public CoordinateTypeLatLngFormat mLatLngFormat;
    public boolean mLoadLastOpenedFiles;
    public float mMaxSpeedOnSpeedometer;
    public boolean mMovePositionDownWhenFollowingGPS;
    public boolean mMoveToTrack;
    public boolean mMoveToTracksWaypointsOnStartup;
    public float mOffTrackWarningDistance;
    public boolean mOffTrackWarningVoiceNotificationSound;
    public OffTrackWarningVoiceNotificationType mOffTrackWarningVoiceNotificationType;
    public boolean mOpenLastDirectory;
    public int mOpenWeatherMapProviderId;
    public boolean mOpenedWaypointsHiddenShowInfo;
    public OrientationLock mOrientationLock;
    public PrecipitationUnits mPrecipitationUnits;
    public boolean mRateDialogShown;
    public boolean mRecursiveCounting;
    public boolean mRotateCameraAccordingToGPS;
    public boolean mRotateMap;
    public String mScreenshotsDir;
    public float mSegmentsCustomDistanceMeters;
    public boolean mSegmentsShowTime;
    public SegmentsShowType mSegmentsShowType;
    public boolean mShowBaseMarkers;
    public boolean mShowCloseConfirmation;
    public boolean mShowCoordinates;
    public boolean mShowCrosshairs;
    public boolean mShowDirectionMarkers;
    public boolean mShowDistanceMarkers;
    public boolean mShowFlickrPhotos;
    public boolean mShowFollowGPSButton;
    public boolean mShowInFullscreen;
    /**
     * Bit flags; the default of 7 sets the three lowest bits, so three buttons show and any higher
     * bits start cleared.
     */
    public int mShowMapButtons;
    public boolean mShowMarkers;
    public boolean mShowOffTrackWarning;
    public boolean mShowOnlineMapBiggerLocationIcon;
    public boolean mShowScaleBar;
    public boolean mShowSelectedFilesCount;
    public boolean mShowToolbar;
    public boolean mShowTrackGraph;
    public boolean mShowTrackName;
    public boolean mShowTrackPreview;
    public boolean mShowWaypointNames;
    public boolean mShowWaypoints;
    public int mSmoothTrackData;
    public boolean mSpeedInGraph;
    public SpeedUnits mSpeedUnits;
    public String mStartMarkerIcon;
    public TMSMapType mTMSMapType;
    public int mTMSProviderId;
    /**
     * Emptied in setDefaultSettings immediately before setDefaultTMSProviders runs, so provider
     * defaults are rebuilt rather than appended to an old list.
     */
    public ArrayList<TMSProvider> mTMSProviders;
    public TemperatureUnits mTemperatureUnits;
    public ThemeType mTheme;
    public TimeZoneType mTimeZoneType;
    /**
     * Created empty by setDefaultSettings and filled only through setDefaultToolbarActionButtons,
     * which hands this exact list instance to the base class.
     */
    public ArrayList<Integer> mToolbarActionButtons;
    /**
     * Created empty by setDefaultSettings; setDefaultTrackColors appends to it rather than
     * replacing it, so running that helper twice without a reset in between would duplicate every
     * color.
     */
    public ArrayList<Integer> mTrackColors;
    public boolean mTrackColorsGripLeft;
    public boolean mTrackCustomColor;
    public float mTrackElevationChangeFlat;
    public TrackGraphXAxis mTrackGraphXAxis;
    public boolean mTrackInfoShowFileInfo;
    public boolean mTrackJoinSegments;
    public int mTrackLineData;
    public TrackLineDataGradientMode mTrackLineDataGradientMode;

    /**
     * Resets values that setDefaultSettings never assigns: camera start lat/lng/zoom/tilt/bearing,
     * the weather refresh time, the review and rate-dialog flags, the launch count and last
     * version code. A whole or partial reset of ordinary settings therefore leaves these intact
     * unless this method is also called. The base-class counterpart runs first.
     */
    private void setDefaultNonResetableSettings() {
        super.setDefaultNonResetableSettingsBase();

        mCameraStartLat = 0;
        mCameraStartLng = 0;
        mCameraStartZoom = 0;
        mCameraStartTilt = 0;
        mCameraStartBearing = 0;
        mLastWeatherRefreshTime = 0;

        mInAppReviewShown = false;
        mRateDialogShown = false;
        mApplicationLaunchCount = 0;
        mApplicationLastVersionCode = 0;

        // A fresh map discards any previous history, and anyone still holding the old map
        // reference keeps the stale instance.
        mHistoryFiles = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    }

    /**
     * Picks the first usable directory in a fixed order: public Pictures, then public DCIM, then
     * the external storage root. Only if the root is also unwritable does it fall back to the
     * app's own external files directory. Example: with Pictures missing and DCIM writable, the
     * result is the DCIM path. With neither usable but the root writable, the root stays selected.
     */
    private void setDefaultScreenshotsDir() {
        // Set default /sdcard/ just in case something went wrong
        mScreenshotsDir = EXTERNAL_STORAGE_DIR;

        // Public screenshots directory
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Both public directories are resolved up front, but DCIM is only consulted when the
        // Pictures check fails.
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Each candidate must both exist and be writable; an existing but read-only Pictures
        // directory falls through to DCIM.
        if (picturesDir.exists() && picturesDir.canWrite()) {
            // /sdcard/Pictures/
            mScreenshotsDir = picturesDir.getAbsolutePath();
        }
        else if (dcimDir.exists() && dcimDir.canWrite()) {
            // /sdcard/DCIM/
            mScreenshotsDir = dcimDir.getAbsolutePath();
        }
        else if (!new File(mScreenshotsDir).canWrite()) {
            // If none of the above directories are accessible we need to use app directories
            String dir = FileSystem.getExternalFilesDir(MainApplication.getAppContext(), null);

            // If the app directory lookup returns null, the storage root stays selected even
            // though it was just found unwritable.
            if (dir != null) {
                mScreenshotsDir = dir;
            }
        }
    }

    /**
     * Resets every ordinary preference and then rebuilds the default tile providers. Language and
     * theme survive a partial reset (resetWholeSettings false) but are reset when it is true. The
     * screenshot and tracks directories are left as empty strings here, and the track-color and
     * toolbar lists are left empty. The caller must run the matching helpers afterwards to give
     * those real values.
     */
    private void setDefaultSettings(boolean resetWholeSettings) {
        super.setDefaultSettingsBase();

        // With resetWholeSettings false, mLanguage and mTheme keep whatever values they held
        // before the call.
        if (resetWholeSettings) {
            // Language
            mLanguage = "";

            // UI
            mTheme = ThemeType.DARK;
        }

        // Online maps

        // Map type
        mTMSMapType = TMSMapType.NORMAL;

        // Follow GPS
        mFollowGPSPosition = false;

        // Rotate map
        mRotateMap = false;

        // Show all markers (waypoints) on map
        mShowWaypoints = true;

        // Show waypoint info/actions/preview fullscreen or as transparent
        mTransparentMarkers = true;

        // Show current altitude in Follow GPS button
        mFollowGPSShowElevation = true;

        // Fields such as mTransparentMarkers and mWaypointInfoShowFileInfo are not declared in
        // this class; they are inherited from the superclass and reset here alongside this class's
        // own fields.
        mOpenedWaypointsHiddenShowInfo = true;

        // Show/hide track info/waypoint info file part
        mTrackInfoShowFileInfo = true;
        mWaypointInfoShowFileInfo = true;

        // Zoom graph Y axis
        mGraphZoomYAxis = false;

        // Show all points in graph and preview graph
        mGraphShowAllPoints = false;

        // Show mini graph
        mGraphShowPreviewGraph = true;

        // Segments
        mSegmentsShowType = SegmentsShowType.TRACK_SEGMENTS;
        mSegmentsCustomDistanceMeters = 0;
        mSegmentsShowTime = false;

        // Color palette display
        mTrackColorsGripLeft = false;

        // File browser

        // Start directory
        mFileBrowserStartDir = null;

        // List of favourite files
        mFavoriteFiles = new ArrayList<>();

        // Start from first tab
        mFileBrowserActivitySelectedTab = 0;

        // The chooser index starts at 1, while the selected-tab indices start at 0.
        mFileBrowserChooserLastIndex = 1;
        mFileBrowserDontCloseOpenedFiles = false;
        mFileBrowserSort = FileBrowserSortType.NAME;
        mFileBrowserReverseSorting = false;
        mFileBrowserShowWarningCompress = true;
        mFileBrowserShowInternalFileBrowserQuestion = true;

        // Track tabs
        mTrackListActivitySelectedTab = 0;
        mTrackListActivityShowFiles = true;

        // Waypoint tabs
        mWaypointListActivitySelectedTab = 0;
        mWaypointListActivityShowFiles = true;

        // Keep device screen on
        mKeepScreenOn = true;
        mDisableScreenLock = false;

        // Fullscreen
        mShowInFullscreen = false;
        mOrientationLock = OrientationLock.NONE;

        // Show map buttons (bit flags)
        mShowMapButtons = 7;

        // Enabled map gestures (bit flags)
        mEnableMapGestures = 15;

        // Bigger location icon on online maps
        mShowOnlineMapBiggerLocationIcon = false;

        // Location coordinates
        mShowCoordinates = true;

        // Map crosshairs
        mShowCrosshairs = false;

        // Scale bar
        mShowScaleBar = true;

        // Follow GPS button
        mShowFollowGPSButton = true;

        // Use volume buttons as zoom
        mVolumeButtonsAsZoom = false;

        // Max speed on speedometer
        mMaxSpeedOnSpeedometer = 13.89f; // 13.89 m / s = 50 km / h = 31 mph

        // Move to first selected track/waypoint on app startup
        mMoveToTracksWaypointsOnStartup = true;

        // UI
        mShowCloseConfirmation = true;

        // Toolbar/Action bar
        mShowToolbar = true;
        mShowTrackName = true;
        mToolbarActionButtons = new ArrayList<>();

        // File browser
        mFileBrowserUseExternalBrowser = false;

        // Load last opened files on app start
        mLoadLastOpenedFiles = true;

        // Files
        mRecursiveCounting = false;
        mOpenLastDirectory = false;
        mShowSelectedFilesCount = true;

        // Both directories are blanked on purpose. setDefaultTracksDir and
        // setDefaultScreenshotsDir overwrite them with real paths and must run after this method,
        // or their results would be replaced by empty strings.
        mTracksDir = "";
        mScreenshotsDir = "";
        // The tile provider id defaults to 0, while the WMS and weather provider ids start at -1.
        mTMSProviderId = 0;
        mWMSProviderId = -1;
        mOpenWeatherMapProviderId = -1;

        // Providers
        mTMSProviders = new ArrayList<>();
        mWMSProviders = new ArrayList<>();

        // Track elevation change flat threshold
        mTrackElevationChangeFlat = 2.0f;

        // Smooth track data
        mSmoothTrackData = 15;

        // Markers
        mShowMarkers = true;
        mShowBaseMarkers = true;

        // Move to track
        mMoveToTrack = true;

        // Track graph
        mShowTrackGraph = true;
        mGenerateOnDemandTrackGraph = true;
        mSpeedInGraph = true;
        mTrackGraphXAxis = TrackGraphXAxis.DISTANCE;

        // Track preview
        mShowTrackPreview = true;
        mGenerateOnDemandTrackPreview = true;

        // Waypoint markers
        mTrackResolveOverlappingWaypoints = true;

        // Direction arrows
        mShowDirectionMarkers = false;

        // Distance markers
        mShowDistanceMarkers = false;
        // Only used once mShowDistanceMarkers is enabled, which defaults to false just above.
        mDistanceMarkersDistance = 1000;

        // Map data graph
        mTrackMapGraphData = 0;
        mTrackMapGraphDataZooming = false;
        mTrackMapGraphPin = true;

        // Track width
        mTrackWidth = 5;

        // Track outline
        mTrackOutline = false;

        // Track custom color
        mTrackCustomColor = true;

        // Track join segments
        mTrackJoinSegments = false;

        // Track line segments
        mTrackLineSegments = false;

        // Track line data
        mTrackLineData = -1;

        mTrackShowInfoMapGraphData = true;

        // Track line data gradient mode
        mTrackLineDataGradientMode = TrackLineDataGradientMode.FIXED;
        mTrackLineDataGradientModeMinValue = -Float.MAX_VALUE;
        mTrackLineDataGradientModeMaxValue = -Float.MAX_VALUE;
        mTrackLineDataGradientNumColors = 1;

        // Markers icons
        mStartMarkerIcon = "default";
        mEndMarkerIcon = "default";

        // Left empty here; setDefaultTrackColors fills it from DEFAULT_TRACK_COLORS.
        mTrackColors = new ArrayList<>();

        // Waypoints
        mWaypointShowInfoWaypointSymbolsFromDirectory = true;
        mWaypointShowWaypointPreview = true;
        mShowWaypointNames = false;
        mWaypointMarkerScale = 100;

        // The case-insensitive comparator makes keys that differ only by letter case, such as
        // "Flag" and "flag", map to one entry. The skip-list map allows concurrent reads and
        // writes without external locking.
        mWaypointSymbolIcons = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

        // ISO3 string of country, not language
        String iso3Country = MainApplication.getAppContext().getResources().getConfiguration()
                .getLocales().get(0).getISO3Country();

        // Units and coordinates

        mDistanceUnits = iso3Country != null && iso3Country.equals("USA") ? DistanceUnits.IMPERIAL_FT_MI : DistanceUnits.METRIC_M_KM;
        // Like the distance units on the line above, this compares the first locale's ISO3 country
        // code with "USA". For example, a device set to en_US yields "USA" and gets feet, miles
        // per hour, Fahrenheit and inches. en_GB yields "GBR" and gets meters, km/h, Celsius and
        // millimeters. The null check guards these comparisons; a locale with no country gives an
        // empty code and so metric units.
        mElevationUnits = iso3Country != null && iso3Country.equals("USA") ? ElevationUnits.FEETS : ElevationUnits.METERS;
        mSpeedUnits = iso3Country != null && iso3Country.equals("USA") ? SpeedUnits.MILES_PER_HOUR : SpeedUnits.KILOMETERS_PER_HOUR;
        // Elevation change units, coordinate type, lat/lng format and time zone type are fixed
        // defaults that do not depend on the country.
        mElevationChangeUnits = ElevationChangeUnits.PERCENT_OF_SLOPE;
        mTemperatureUnits = iso3Country != null && iso3Country.equals("USA") ? TemperatureUnits.FAHRENHEIT : TemperatureUnits.CELSIUS;
        mPrecipitationUnits = iso3Country != null && iso3Country.equals("USA") ? PrecipitationUnits.INCHES : PrecipitationUnits.MILLIMETERS;
        mCoordinateType = CoordinateType.LAT_LNG;
        mLatLngFormat = CoordinateTypeLatLngFormat.DEG;
        mTimeZoneType = TimeZoneType.LOCAL;
        // Copied from the system 24-hour setting at reset time; the stored value does not follow
        // later system changes unless these defaults are applied again.
        mHour24Format = DateFormat.is24HourFormat(MainApplication.getAppContext());

        // Position

        // GPS position follow
        mRotateCameraAccordingToGPS = true;
        mMovePositionDownWhenFollowingGPS = true;
        mFollowGPSZoom = 16;

        // Off track warning
        mShowOffTrackWarning = true;
        mOffTrackWarningDistance = 100;
        mOffTrackWarningVoiceNotificationType = OffTrackWarningVoiceNotificationType.NONE;
        mOffTrackWarningVoiceNotificationSound = true;

        // Approaching waypoint notification
        mWaypointNotification = true;
        mWaypointNotificationAutoHide = true;
        mWaypointNotificationDistance = 500;
        mWaypointNotificationVoiceNotificationType = WaypointNotificationVoiceNotificationType.NONE;
        mWaypointNotificationVoiceNotificationSound = true;

        // Flickr photos
        mShowFlickrPhotos = false;
        mAlwaysDownloadImages = false;

        // Crashlytics and analytics
        mEnableCrashlytics = true;
        mEnableGoogleAnalytics = true;

        // Trackbook
        mTrackbookJwtToken = "";
        mTrackbookShowTracks = true;
        mTrackbookShowWaypoints = true;

        // Must come after mTMSProviders is recreated above, so the default providers land in the
        // fresh empty list.
        setDefaultTMSProviders();
    }

    /**
     * Passes the list instance created by setDefaultSettings to the base routine. Calling this
     * before setDefaultSettings would hand over whatever list the field held at that moment, which
     * is later replaced by a new empty one.
     */
    private void setDefaultToolbarActionButtons() {
        super.setDefaultToolbarActionButtonsBase(mToolbarActionButtons);
    }

    /**
     * Appends each DEFAULT_TRACK_COLORS entry, boxed, in array order. It relies on mTrackColors
     * already existing, since setDefaultSettings is the only place shown that creates it.
     */
    private void setDefaultTrackColors() {
        for (int color : DEFAULT_TRACK_COLORS) {
            mTrackColors.add(Integer.valueOf(color));
        }
    }

    /**
     * Uses the inherited DEFAULT_TRACKS_DIR constant. It must follow setDefaultSettings, which
     * sets mTracksDir to an empty string.
     */
    private void setDefaultTracksDir() {
        mTracksDir = DEFAULT_TRACKS_DIR;
    }

}
