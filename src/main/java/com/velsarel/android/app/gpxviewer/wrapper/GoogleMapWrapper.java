/*
 * Drives a Google map fragment for the app's track viewer and presents it through the app's
 * map-wrapper interface. init obtains the map asynchronously, and initMap then wires the click,
 * camera and info-window handlers, the UI options and the internal markers. The public methods add
 * and remove markers, polylines and tile overlays, or move the camera, and they do nothing until
 * mMap is set. Markers and polylines live in two concurrent maps keyed by small integer ids, which
 * the rest of the app holds instead of map objects. Location comes from a fused location client
 * whose request is rebuilt when a location-changed callback is set, and an alarm receiver posts a
 * bus event that re-registers updates while the activity is in the background.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.TrackInfoActivity;
import com.velsarel.android.app.gpxviewer.activity.WaypointInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.GoogleMarkerInfoWindowAdapter;
import com.velsarel.android.app.gpxviewer.callback.OnPanListener;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.event.GoogleMapWrapperCommandEvent;
import com.velsarel.android.app.gpxviewer.fragment.CustomMapFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import com.velsarel.android.app.gpxviewer.model.TMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.UrlTileProviderTransparent;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.model.WMSTileProviderFactory;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.FragmentTransactionHelper;

/**
 * Fields such as mFocusMarker, mPadding, mOnPanListener, mOnScaleListener, mLastClickedTrack,
 * mLastClickedWaypoint and mDisposableManager are not declared here, so they come from
 * GoogleMapBaseWrapper and are shared with its code.
 */
public class GoogleMapWrapper extends GoogleMapBaseWrapper {

    // Location settings
    private static final long LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL = 200;
    /**
     * Intervals in milliseconds. updateLocationRequest uses 200 while a location-changed callback
     * is registered and this 2000 otherwise. The chosen value goes to the builder constructor and
     * to both its setMinUpdateIntervalMillis and setMaxUpdateDelayMillis calls.
     */
    private static final long LOCATION_UPDATE_DEFAULT_INTERVAL = 2000;
    /**
     * The same displacement is passed to setMinUpdateDistanceMeters in the constructor and in updateLocationRequest, so
     * every request this class builds shares it.
     */
    private static final float LOCATION_UPDATE_SMALLEST_DISPLACEMENT = 2.0f; // 2M

    // Delays
    private static final long INIT_ON_COORDINATES_AND_SCALE_CALL_DELAY = 1000; // 1s

    // Native objects
    private SupportMapFragment mMapFragment = null;
    /**
     * Null until onMapReady delivers the map in init, and null again after cleanup. Nearly every
     * public method checks it and then does nothing or returns -1, false or null; deinit leaves it
     * set.
     */
    private GoogleMap mMap = null;
    /**
     * Created in init. requestLocationUpdates, removeLocationUpdates and getLastLocation all skip
     * their work while it is null, so none of them has any effect before init has run.
     */
    private FusedLocationProviderClient mFusedLocationClient = null;

    // Location
    private GoogleLocationCallback mGoogleLocationCallback = null;
    /**
     * Records whether a request is registered. requestLocationUpdates(boolean) registers only on a
     * change from false to true and removes only on a change from true to false. The flag changes
     * only when fine location permission is granted.
     */
    private boolean mLocationUpdatesEnabled = false;
    /**
     * Last value passed to setMapMyLocationEnabled while the map existed. GoogleLocationCallback
     * shows the custom location marker only while this is true and the bigger-icon setting is on.
     */
    private boolean mMyLocationEnabled = false;
    /**
     * Built in the constructor with the default interval and replaced by updateLocationRequest.
     * requestLocationUpdates() sends whichever instance is current, so the request must be rebuilt
     * before registering again.
     */
    private LocationRequest mLocationRequest = null;
    /**
     * Latest fix from GoogleLocationCallback: the last element of the result list, or null when
     * that list was empty. updateMapLocationMarker and hideMapLocationMarker do nothing while it
     * is null.
     */
    private Location mLocation = null;
    /**
     * Set together with mLocationAlarmPendingIntent by startLocationAlarmManagerUpdates and
     * cleared together by stopLocationAlarmManagerUpdates. scheduleLocationAlarmManagerUpdate does
     * nothing while it is null.
     */
    private AlarmManager mAlarmManager = null;
    private PendingIntent mLocationAlarmPendingIntent = null;
    /**
     * Called with every location result, including null. While it is non-null,
     * updateLocationRequest uses the 200 ms interval instead of 2000 ms.
     */
    private SimpleCallbackParam<Location> mLocationChangedCallback = null;

    // Tile overlays
    private TileOverlay mTileOverlayTMS = null;
    /**
     * Each reference holds at most one overlay. updateMapType calls clearTileCache and remove on the old overlay and
     * nulls the field before creating its replacement, and gives the overlays 0 (TMS), 1 (WMS) and
     * 2 (OpenWeatherMap) through setZIndex.
     */
    private TileOverlay mTileOverlayWMS = null;
    private TileOverlay mTileOverlayOpenweathermap = null;

    // Markers, polylines
    private ConcurrentHashMap<Integer, GoogleMarkerWrapper> mMarkers = new ConcurrentHashMap<>();
    /**
     * Wrappers are keyed by the id that addMarker or addPolyline returned. Each id is the lowest
     * free non-negative integer, so an id freed by a remove can be handed out again.
     * ConcurrentHashMap lets the keySet loops in clearMap and the id lookups run without
     * ConcurrentModificationException if entries change meanwhile.
     */
    private ConcurrentHashMap<Integer, GooglePolylineWrapper> mPolylines = new ConcurrentHashMap<>();

    // Special markers
    private int mMapLocationMarker = -1;
    /**
     * Ids of the plain and bearing location markers made by createMapLocationMarker. They are -1
     * before that and after clearMap, and getMarker then returns null for them, so the
     * location-marker methods quietly skip them.
     */
    private int mMapLocationBearingMarker = -1;

    /**
     * Stores the fragment and builds a default location request. No map exists yet; init must be
     * called before any map method has an effect.
     */
    public GoogleMapWrapper(AppCompatActivity activity, SupportMapFragment mapFragment) {
        super(activity);

        // The fragment is used by getMapAsync, by setVisibility and getMapView, and by initMap and
        // updateMapType, which check for CustomMapFragment to decide scale-bar support.
        mMapFragment = mapFragment;

        // Location
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,
                LOCATION_UPDATE_DEFAULT_INTERVAL);
        locationRequestBuilder.setWaitForAccurateLocation(true);

        locationRequestBuilder.setMinUpdateIntervalMillis(LOCATION_UPDATE_DEFAULT_INTERVAL);
        locationRequestBuilder.setMaxUpdateDelayMillis(LOCATION_UPDATE_DEFAULT_INTERVAL);
        locationRequestBuilder.setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT);
        // Uses the same settings updateLocationRequest builds when no location-changed callback is
        // registered, so a valid request exists before any callback is set.
        mLocationRequest = locationRequestBuilder.build();
    }

    /* Initialization and deinitialization methods */

    // Initializes map objects
    private void initMap() {
        // Set last known camera position
        if (!Float.isNaN(AppSettings.getInstance().mCameraStartZoom)) {
            // A NaN start zoom means no camera position was saved, and the map keeps its default
            // view. Otherwise padding is zeroed around the move so the saved position is applied
            // to the unpadded map. setPadding also moves the crosshair margins, and both are
            // restored right after.
            Rect padding = getPadding();

            setPadding(new Rect(0, 0, 0, 0));

            moveCamera(new CameraPosition(new LatLng(AppSettings.getInstance().mCameraStartLat, AppSettings.getInstance().mCameraStartLng),
                    AppSettings.getInstance().mCameraStartZoom,
                    AppSettings.getInstance().mCameraStartTilt,
                    AppSettings.getInstance().mCameraStartBearing));

            setPadding(padding);
        }

        // Set on info window adapter
        mMap.setInfoWindowAdapter(new GoogleMarkerInfoWindowAdapter(getActivity()));

        // Set on marker click handler
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Becomes true only when a track marker resolves to an existing track in
                // MainActivity. In that case the graph or editor takes over, and the camera is not
                // animated to the marker below.
                boolean canShowInfoWindow = false;

                // Track
                GlobalTracksFilesIndex trackIndex = TracksFiles.getTrackMarkerIndex(marker.getTitle());

                // The marker's title is looked up first as a track marker and then as a
                // waypoint marker. A null result means the marker is of neither kind.
                if (trackIndex != null) {
                    // Show graph or edit track
                    mLastClickedTrack = trackIndex;

                    if (getActivity() instanceof MainActivity) {
                        Track track = AppState.getInstance().getAllTracksFiles().getTrack(trackIndex);

                        // A marker index can point at no track, and then nothing is shown and
                        // canShowInfoWindow stays false.
                        if (track != null) {
                            canShowInfoWindow = true;

                            // The graph is shown when a graph data source is chosen (not -1) and
                            // the activity allows a graph. Otherwise the track opens in edit mode
                            // only when editing is allowed and files cannot be opened or closed at
                            // that moment.
                            if (AppSettings.getInstance().mTrackMapGraphData != -1 && ((MainActivity) getActivity()).canShowGraph()) {
                                ((MainActivity) getActivity()).showGraph(track);
                            } else {
                                if (((MainActivity) getActivity()).canEditTrack() && !((MainActivity) getActivity()).canOpenOrCloseFiles()) {
                                    ((MainActivity) getActivity()).hideGraph();
                                    ((MainActivity) getActivity()).editTrack(track);
                                }
                            }
                        }
                    }
                } else {
                    // Waypoint
                    GlobalTracksFilesIndex waypointIndex = TracksFiles.getWaypointMarkerIndex(marker.getTitle());

                    if (waypointIndex != null) {
                        // Remembered so that a later info-window click on this marker opens
                        // WaypointInfoActivity.
                        mLastClickedWaypoint = waypointIndex;
                    }

                    // For a non-track marker the graph stays visible only when it is pinned.
                    if (!AppSettings.getInstance().mTrackMapGraphPin) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).hideGraph();
                        }
                    }
                }

                // Reset focus marker
                if (mFocusMarker > -1) {
                    // The focus marker is the hidden temporary marker created for a POI click. It
                    // is removed on every marker, POI or map click, so at most one exists at a
                    // time.
                    removeMarker(mFocusMarker);

                    setFocusMarker(-1);
                }

                // Show info window when allowed, move camera when no track was handled
                if (new GoogleMarkerWrapper(marker).canShowInfoWindow()) {
                    marker.showInfoWindow();

                    if (!canShowInfoWindow) {
                        // Animates for 300 ms to the marker's position. The LatLng overload takes
                        // the timed path because the duration is not -1.
                        animateCamera(marker.getPosition(), 300, false, null, null);
                    }
                }

                // Call marker click handler
                GoogleMapWrapper.this.onMarkerClick(marker);

                // Returning true marks the click as handled by this listener; the base class's
                // onMarkerClick has already been notified on the line above.
                return true;
            }
        });

        // Set on POI click handler
        GoogleMap.OnPoiClickListener onPoiClickListener = new GoogleMap.OnPoiClickListener() {
            @Override
            public void onPoiClick(PointOfInterest poi) {
                // Reset state
                mLastClickedTrack = null;
                // Clearing both indexes means a later info-window click on the POI marker opens
                // neither the track screen nor the waypoint screen.
                mLastClickedWaypoint = null;

                // Reset focus marker
                if (mFocusMarker > -1) {
                    removeMarker(mFocusMarker);

                    setFocusMarker(-1);
                }

                // Add temporary marker to show info window
                MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
                markerOptions.setAlpha(0); // Hide temporary marker
                markerOptions.setTitle("0^" + poi.name);
                markerOptions.setSnippet("");
                markerOptions.setPosition(poi.latLng);
                markerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());
                markerOptions.setAnchor(0.5f, 0.25f);

                // addMarker returns -1 when the map is missing or rejects the options. That leaves
                // no focus marker and skips the info window below.
                setFocusMarker(addMarker(markerOptions));

                // Show info window
                if (mFocusMarker > -1) {
                    // getMarker returns null if the id is unknown, so the info window and camera
                    // move need both a valid id and a stored wrapper.
                    MarkerWrapper marker = getMarker(mFocusMarker);

                    if (marker != null) {
                        marker.showInfoWindow();

                        // The camera goes to the POI position itself, not to the marker, for 300
                        // ms.
                        animateCamera(poi.latLng, 300, false, null, null);
                    }
                }
            }
        };

        // Register POI click handler
        mMap.setOnPoiClickListener(onPoiClickListener);

        // Set on map click handler
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Reset state
                mLastClickedTrack = null;
                // Same reset as a POI click: a plain map click clears the last-clicked track and
                // waypoint and removes the focus marker.
                mLastClickedWaypoint = null;

                // Reset focus marker
                if (mFocusMarker > -1) {
                    removeMarker(mFocusMarker);

                    setFocusMarker(-1);
                }

                // Hide graph when not pinned
                if (!AppSettings.getInstance().mTrackMapGraphPin) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).hideGraph();
                    }
                }
            }
        });

        // Set on info window click handler
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the track screen only when the last click was a track and this marker is
                // also a track marker. The index is passed as its string form in EXTRA_SHOW_TRACK,
                // and the result comes back to the activity under request code 1003.
                if (mLastClickedTrack != null && TracksFiles.getTrackMarkerIndex(marker.getTitle()) != null) {
                    Intent showTrackInfoIntent = new Intent(getActivity(), TrackInfoActivity.class);

                    showTrackInfoIntent.putExtra("EXTRA_SHOW_TRACK", mLastClickedTrack.toString());

                    getActivity().startActivityForResult(showTrackInfoIntent, 1003);
                    // Returning here keeps a track marker from also being tested as a waypoint.
                    return;
                }

                // Mirrors the track branch, using EXTRA_SHOW_WAYPOINT and request code 1005.
                if (mLastClickedWaypoint != null && TracksFiles.getWaypointMarkerIndex(marker.getTitle()) != null) {
                    Intent showWaypointInfoIntent = new Intent(getActivity(), WaypointInfoActivity.class);

                    showWaypointInfoIntent.putExtra("EXTRA_SHOW_WAYPOINT", mLastClickedWaypoint.toString());

                    getActivity().startActivityForResult(showWaypointInfoIntent, 1005);
                }
            }
        });

        // Set on polyline click handler
        if (getActivity() instanceof MainActivity) {
            // Registered only for MainActivity because the handler casts the activity to it. Other
            // activities get no polyline click handling.
            mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                @Override
                public void onPolylineClick(Polyline polyline) {
                    // The polyline must be visible before the lookup. getPolylineId then searches
                    // mPolylines linearly and returns -1 when the polyline is not tracked, and in
                    // that case nothing happens.
                    if (polyline != null && polyline.isVisible()) {
                        int polylineId = getPolylineId(polyline);

                        if (polylineId != -1) {
                            // Same graph-or-edit choice as a track marker click. When no track
                            // owns the polyline, the graph hides unless it is pinned.
                            Track track = AppState.getInstance().getAllTracksFiles().getTrackByPolylineId(polylineId);

                            if (track != null) {
                                if (AppSettings.getInstance().mTrackMapGraphData != -1 && ((MainActivity) getActivity()).canShowGraph()) {
                                    ((MainActivity) getActivity()).showGraph(track);
                                } else {
                                    if (((MainActivity) getActivity()).canEditTrack() && !((MainActivity) getActivity()).canOpenOrCloseFiles()) {
                                        ((MainActivity) getActivity()).hideGraph();
                                        ((MainActivity) getActivity()).editTrack(track);
                                    }
                                }
                            } else {
                                // Hide graph when not pinned
                                if (!AppSettings.getInstance().mTrackMapGraphPin) {
                                    ((MainActivity) getActivity()).hideGraph();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Init coordinates and scale
        // Init text views
        final TextView textViewCoordinates = (TextView) getActivity().findViewById(R.id.textViewCoordinates);

        // These views are looked up in the activity's layout, so the activity must contain them.
        // Their margins are reset here to the Google-map dimensions, and the refresh methods
        // adjust them later.
        final TextView textViewScaleBar = (TextView) getActivity().findViewById(R.id.textViewScaleBar);
        final ImageView imageViewScaleBar = (ImageView) getActivity().findViewById(R.id.imageViewScaleBar);

        // Update positions
        RelativeLayout.LayoutParams textViewCoordinatesParams = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();

        // Starting margins for the coordinates label. refreshCoordinatesViews later swaps them for
        // the variants that depend on the zoom buttons and the scale bar.
        textViewCoordinatesParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right);
        textViewCoordinatesParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom);

        // Setting the params again makes the view re-layout with the changed margins.
        textViewCoordinates.setLayoutParams(textViewCoordinatesParams);

        // Make visible
        if (AppSettings.getInstance().mShowCoordinates && textViewCoordinates.getVisibility() != View.VISIBLE) {
            // The label is only made visible here, never hidden, so a label that is already
            // visible stays as it is when mShowCoordinates is off.
            textViewCoordinates.setVisibility(View.VISIBLE);
        }

        // OnPanListener
        mOnPanListener = OnPanListener.create(getActivity(), textViewCoordinates, this);

        // Set OnScaleListener when enabled
        if (mMapFragment instanceof CustomMapFragment) {
            // The scale bar is supported only with CustomMapFragment. mCanShowScaleBar records
            // this for the settings state and for the two refresh methods, which read it to pick
            // margins and height.
            AppState.getInstance().mSettingsActivity.mCanShowScaleBar = true;

            // Make visible
            if (AppSettings.getInstance().mShowScaleBar) {
                if (textViewScaleBar.getVisibility() != View.VISIBLE) {
                    textViewScaleBar.setVisibility(View.VISIBLE);
                }

                if (imageViewScaleBar.getVisibility() != View.VISIBLE) {
                    imageViewScaleBar.setVisibility(View.VISIBLE);
                }
            }

            // Update positions
            RelativeLayout.LayoutParams textViewScaleBarParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();

            textViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right);
            textViewScaleBarParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_bottom);

            textViewScaleBar.setLayoutParams(textViewScaleBarParams);

            RelativeLayout.LayoutParams imageViewScaleBarParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();

            imageViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right);
            imageViewScaleBarParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_bottom);

            imageViewScaleBar.setLayoutParams(imageViewScaleBarParams);

            // Built only in this branch, so mOnScaleListener stays null with a plain
            // SupportMapFragment, and the null checks below skip it.
            mOnScaleListener = OnScaleListener.create(getActivity(), textViewScaleBar, imageViewScaleBar, this);

            // The camera-move listener is installed only here. With a plain SupportMapFragment no
            // camera move drives the pan listener or onCameraMove, and the pan listener gets only
            // the delayed call below.
            mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    if (mOnPanListener != null) {
                        mOnPanListener.onPan();
                    }

                    if (mOnScaleListener != null) {
                        mOnScaleListener.onScale();
                    }

                    // Passes the current camera position to the base class's onCameraMove after
                    // the pan and scale listeners have run.
                    GoogleMapWrapper.this.onCameraMove(mMap.getCameraPosition());
                }
            });
        } else {
            // Without CustomMapFragment, both scale-bar views are hidden with GONE, so they take
            // no layout space.
            AppState.getInstance().mSettingsActivity.mCanShowScaleBar = false;
            // Hide
            if (textViewScaleBar.getVisibility() != View.GONE) {
                textViewScaleBar.setVisibility(View.GONE);
            }

            if (imageViewScaleBar.getVisibility() != View.GONE) {
                imageViewScaleBar.setVisibility(View.GONE);
            }
        }

        // Init callbacks
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once, one second after init, so the coordinates and scale views show values
                // before the first camera move. Handler() binds to the current thread's looper,
                // which is the thread that ran initMap.
                if (mOnPanListener != null) {
                    mOnPanListener.onPan();
                }

                if (mOnScaleListener != null) {
                    mOnScaleListener.onScale();
                }
            }
        }, INIT_ON_COORDINATES_AND_SCALE_CALL_DELAY);

        // Init map buttons and gestures
        refreshMapButtons();
        // Both methods turn the bit flags in AppSettings into UI settings. refreshMapButtons also
        // repositions the coordinates and scale-bar views.
        refreshMapGestures();

        // Disable the map toolbar
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);

        // Enable indoor maps, result is ignored
        mMap.setIndoorEnabled(true);

        // Enable 3D buildings
        mMap.setBuildingsEnabled(true);

        // Set map type to none
        mMap.setMapType(0);

        // Reset map style
        mMap.setMapStyle(new MapStyleOptions("[]"));

        // Create internal markers
        createMapGraphSelectionMarker();
        createMapLocationMarker();
    }

    // Deinitializes map objects
    private void deinitMap(boolean reuseMap) {
        // Removes the listeners that initMap set by passing null to the same setters, then clears
        // the map. reuseMap is passed to clearMap as removePointOverlays, so true also removes
        // markers and polylines from the map, while false only forgets their ids.
        if (mMap != null) {
            // Cleanup
            mOnPanListener = null;
            mOnScaleListener = null;

            mMap.setInfoWindowAdapter(null);
            mMap.setOnMarkerClickListener(null);
            mMap.setOnMapClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
            mMap.setOnPolylineClickListener(null);
            mMap.setOnCameraMoveListener(null);

            clearMap(reuseMap);
        }
    }

    /**
     * Adds two hidden, flat, centred markers that differ only in icon. Z-index 10000 places them
     * above markers with lower z-index, such as the off-track label at 5, and
     * GoogleLocationCallback makes one of them visible.
     */
    private void createMapLocationMarker() {
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
        markerOptions.setTitle("");
        markerOptions.setSnippet("");
        markerOptions.setPosition(new LatLng(0, 0));
        markerOptions.setVisible(false);
        markerOptions.setFlat(true);
        markerOptions.setAnchor(0.5f, 0.5f);
        markerOptions.setZIndex(10000);
        markerOptions.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                R.drawable.gm_location));

        // Each marker's id is kept for updateMapLocationMarker. A -1 id from a failed add simply
        // makes later getMarker calls return null.
        mMapLocationMarker = addMarker(markerOptions);

        markerOptions.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(),
                R.drawable.gm_location_bearing));

        mMapLocationBearingMarker = addMarker(markerOptions);
    }

    /* Location methods */

    // Adds location request to the fused location client instance for location update subscription
    private void requestLocationUpdates() {
        // Registers mGoogleLocationCallback with the fused client on Looper.myLooper(), so the
        // thread that calls this matters. The public requestLocationUpdates(boolean) calls this
        // only when the flag changes from false to true.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mGoogleLocationCallback, Looper.myLooper());
        }
    }

    // Removes location request from the fused location client instance
    private void removeLocationUpdates() {
        // Removal names the listener by the same callback object used at registration.
        // mGoogleLocationCallback must therefore still be the instance that was registered, and
        // init replaces it with a new one on every call.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mGoogleLocationCallback);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm 10 × 1000 = 10000 ms from now through setAndAllowWhileIdle,
     * so it can fire while the device idles. onEvent schedules the next one after each firing,
     * which makes a repeating chain that runs until stopLocationAlarmManagerUpdates cancels the
     * PendingIntent.
     */
    private void scheduleLocationAlarmManagerUpdate() {
        if (mAlarmManager != null) {
            mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000, mLocationAlarmPendingIntent);
        }
    }

    /**
     * The bearing selects which marker is shown. A nonzero bearing shows mMapLocationBearingMarker
     * rotated to that bearing, and a zero bearing shows mMapLocationMarker; the other marker is
     * hidden. For example, bearing 90 shows the bearing marker rotated by 90 and hides the plain
     * one.
     */
    private void updateMapLocationMarker() {
        if (mLocation != null) {
            // Update map location marker
            MarkerWrapper markerBearing = getMarker(mLocation.getBearing() != 0 ? mMapLocationBearingMarker :
                    mMapLocationMarker);
            MarkerWrapper markerNonBearing = getMarker(mLocation.getBearing() == 0 ? mMapLocationBearingMarker :
                    mMapLocationMarker);

            if (markerBearing != null) {
                markerBearing.setVisibility(true);
                markerBearing.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));

                if (mLocation.getBearing() != 0) {
                    markerBearing.setRotation(mLocation.getBearing());
                }
            }

            if (markerNonBearing != null) {
                markerNonBearing.setVisibility(false);
            }
        }
    }

    /**
     * The ternaries pick the same two ids as updateMapLocationMarker, and both markers are hidden.
     * While mLocation is null nothing is hidden, and the markers keep their current visibility.
     */
    private void hideMapLocationMarker() {
        // Update map location marker
        if (mLocation != null) {
            // Update map location marker
            MarkerWrapper markerBearing = getMarker(mLocation.getBearing() != 0 ? mMapLocationBearingMarker :
                    mMapLocationMarker);
            MarkerWrapper markerNonBearing = getMarker(mLocation.getBearing() == 0 ? mMapLocationBearingMarker :
                    mMapLocationMarker);

            if (markerBearing != null) {
                markerBearing.setVisibility(false);
            }

            if (markerNonBearing != null) {
                markerNonBearing.setVisibility(false);
            }
        }
    }

    /* Other methods */

    // Creates invisible marker for map graph track selections
    private void createMapGraphSelectionMarker() {
        // A marker id is always set, and a -1 from a failed add is stored in the base class as is.
        // The marker is never made visible here.
        MarkerOptionsWrapper markerOptions = new MarkerOptionsWrapper();
        markerOptions.setTitle("");
        markerOptions.setSnippet("");
        markerOptions.setPosition(new LatLng(0, 0));
        markerOptions.setVisible(false);
        markerOptions.setIcon(MapMarker.getDefaultMarkerBitmap());

        setMapGraphSelectionMarker(addMarker(markerOptions));
    }

    /* Public methods */

    @Override
    public boolean isInited() {
        // True as soon as onMapReady has stored a non-null map.
        return mMap != null;
    }

    @Override
    public boolean isInitedFully() {
        // Same test as isInited; this wrapper has no later initialisation stage.
        return mMap != null;
    }

    @Override
    public View getMapView() {
        // Returns null after cleanup, when the fragment reference has been dropped, or while the
        // fragment has no view.
        if (mMapFragment != null) {
            return mMapFragment.getView();
        }
        return null;
    }

    @Override
    public void getLastLocation(final SimpleCallbackParam<Location> callback) {
        // Asks the fused client for its last location and gets the result when the task completes,
        // on TaskExecutors.MAIN_THREAD. The callback runs only for a location
        // that Util.isLocationValid accepts. An exception reading the task result, a null result
        // or an invalid location means the callback is never called.
        if (mFusedLocationClient != null) {
            Task<Location> lastLocationTask = mFusedLocationClient.getLastLocation();

            OnCompleteListener<Location> onCompleteListener = new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    Location lastKnownLocation = null;

                    try {
                        lastKnownLocation = task.getResult();
                    } catch (Exception e) { /* Do nothing */ }

                    if (Util.isLocationValid(lastKnownLocation)) {
                        if (callback != null) {
                            callback.call(lastKnownLocation);
                        }
                    }
                }
            };

            // Register completion listener on the main thread executor
            lastLocationTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, onCompleteListener);
        }
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public boolean isLocationValid() {
        // Delegates to Util.isLocationValid, so a null location, before the first result or after
        // an empty one, counts as invalid.
        return Util.isLocationValid(mLocation);
    }

    @Override
    public void setMapMyLocationEnabled(boolean enabled) {
        // With the bigger-icon setting on, false is passed to setMyLocationEnabled, and the custom markers
        // driven by GoogleLocationCallback take its place, so enabling also starts location
        // updates. Disabling does not stop updates; the next location result hides the markers
        // because mMyLocationEnabled is then false.
        if (mMap != null) {
            // Show only map location marker and not Google Maps location button when bigger icon for online map is enabled
            if (AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon) {
                mMap.setMyLocationEnabled(false);

                if (enabled) {
                    requestLocationUpdates(enabled);

                    if (getActivity() instanceof  MainActivity) {
                        ((MainActivity) getActivity()).showGoogleMapLocationButton();
                    }

                } else {
                    if (getActivity() instanceof  MainActivity) {
                        ((MainActivity) getActivity()).hideGoogleMapLocationButton();
                    }
                }
            } else {
                // Without the bigger icon, enabled goes straight to setMyLocationEnabled.
                // setMyLocationButtonEnabled receives it only when bit 2 of mShowMapButtons is set,
                // and the app's own button and markers are hidden.
                mMap.setMyLocationEnabled(enabled);

                if ((AppSettings.getInstance().mShowMapButtons & 2) > 0) {
                    mMap.getUiSettings().setMyLocationButtonEnabled(enabled);
                }

                if (getActivity() instanceof  MainActivity) {
                    ((MainActivity) getActivity()).hideGoogleMapLocationButton();
                }

                hideMapLocationMarker();
            }

            // Stored only while the map exists. When mMap is null the whole call has no effect.
            mMyLocationEnabled = enabled;
        }
    }

    @Override
    public boolean getMapMyLocationEnabled() {
        // Reports false whenever the map is missing, whatever value was stored earlier.
        if (mMap != null) {
            return mMyLocationEnabled;
        }
        return false;
    }

    @Override
    public Rect getPadding() {
        // Returns the padding last stored by setPadding, kept in the base class. It is not read
        // back from the map.
        return mPadding;
    }

    @Override
    public void setPadding(Rect padding) {
        // Stores the padding first, then sets left, top, right and bottom on the map. The same
        // values become the crosshair layout margins, so the crosshair area matches the padded map
        // area.
        if (mMap != null) {
            // Set padding to the map view
            mPadding = padding;

            mMap.setPadding(padding.left, padding.top, padding.right, padding.bottom);

            // Set padding to the crosshair view
            RelativeLayout relativeLayoutCrosshair = (RelativeLayout) getActivity().findViewById(R.id.relativeLayoutCrosshair);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayoutCrosshair.getLayoutParams();

            layoutParams.topMargin = mPadding.top;
            layoutParams.bottomMargin = mPadding.bottom;
            layoutParams.leftMargin = mPadding.left;
            layoutParams.rightMargin = mPadding.right;

            relativeLayoutCrosshair.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void refreshMapGestures() {
        // Each bit of mEnableMapGestures switches one gesture: bit 1 rotate, bit 2 scroll, bit 4
        // tilt and bit 8 zoom. For example, the value 5 (bits 1 and 4) enables rotate and tilt and
        // disables scroll and zoom.
        if (mMap != null) {
            // Gesture flag 1
            mMap.getUiSettings().setRotateGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 1) > 0);

            // Gesture flag 2
            mMap.getUiSettings().setScrollGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 2) > 0);

            // Gesture flag 4
            mMap.getUiSettings().setTiltGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 4) > 0);

            // Gesture flag 8
            mMap.getUiSettings().setZoomGesturesEnabled((AppSettings.getInstance().mEnableMapGestures & 8) > 0);
        }
    }

    @Override
    public void refreshMapButtons() {
        // Bit 1 of mShowMapButtons switches the compass, bit 2 the my-location button and bit 4
        // the zoom controls. For example, 6 hides the compass and shows the other two. Bit 4 also
        // selects the margins in both refresh methods.
        if (mMap != null) {
            // Map button flag 1
            mMap.getUiSettings().setCompassEnabled((AppSettings.getInstance().mShowMapButtons & 1) > 0);

            // Map button flag 2
            mMap.getUiSettings().setMyLocationButtonEnabled((AppSettings.getInstance().mShowMapButtons & 2) > 0);

            // Map button flag 4
            mMap.getUiSettings().setZoomControlsEnabled((AppSettings.getInstance().mShowMapButtons & 4) > 0);

            refreshCoordinatesViews();
            refreshScaleBarViews();
        }
    }

    @Override
    public void refreshCoordinatesViews() {
        // Nothing changes while coordinates are hidden, so the margins catch up only on the next
        // call after the setting is turned on.
        if (AppSettings.getInstance().mShowCoordinates) {
            TextView textViewCoordinates = (TextView) getActivity().findViewById(R.id.textViewCoordinates);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewCoordinates.getLayoutParams();

            // Update information views positions (avoid zoom controls in the bottom right corner)
            if ((AppSettings.getInstance().mShowMapButtons & 4) > 0) {
                layoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right);
            } else {
                layoutParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_right_wo_zoom_buttons);
            }

            // When the scale bar is both supported and enabled, the label gets a fixed height of
            // 50 dp converted to pixels and the normal bottom margin. Otherwise its height wraps
            // its content and it uses the margin for the no-scale-bar layout.
            if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar && AppSettings.getInstance().mShowScaleBar) {
                layoutParams.height = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 50, false);
                layoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom);
            } else {
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_coordinates_margin_bottom_wo_scale_bar);
            }

            textViewCoordinates.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void refreshScaleBarViews() {
        // Update information views positions (avoid zoom controls in the bottom right corner)
        if (AppState.getInstance().mSettingsActivity.mCanShowScaleBar && AppSettings.getInstance().mShowScaleBar) {
            // Runs only when the scale bar is supported and enabled. The text and the image each
            // have a right margin in two variants, one for when the zoom buttons are shown and one
            // for when they are not, and bit 4 of mShowMapButtons picks between them.
            TextView textViewScaleBar = (TextView) getActivity().findViewById(R.id.textViewScaleBar);
            ImageView imageViewScaleBar = (ImageView) getActivity().findViewById(R.id.imageViewScaleBar);

            if ((AppSettings.getInstance().mShowMapButtons & 4) > 0) {
                RelativeLayout.LayoutParams textViewScaleBarParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();

                textViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right);

                textViewScaleBar.setLayoutParams(textViewScaleBarParams);

                RelativeLayout.LayoutParams imageViewScaleBarParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();

                imageViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right);

                imageViewScaleBar.setLayoutParams(imageViewScaleBarParams);
            } else {
                RelativeLayout.LayoutParams textViewScaleBarParams = (RelativeLayout.LayoutParams) textViewScaleBar.getLayoutParams();

                textViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_text_view_scale_bar_margin_right_wo_zoom_buttons);

                textViewScaleBar.setLayoutParams(textViewScaleBarParams);

                RelativeLayout.LayoutParams imageViewScaleBarParams = (RelativeLayout.LayoutParams) imageViewScaleBar.getLayoutParams();

                imageViewScaleBarParams.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.gm_image_view_scale_bar_margin_right_wo_zoom_buttons);

                imageViewScaleBar.setLayoutParams(imageViewScaleBarParams);
            }
        }
    }

    @Override
    public void setLocationChangedCallback(SimpleCallbackParam<Location> callback) {
        // The whole call is ignored while mMap is null, so a callback set before the map arrives
        // is not kept. With permission, the request is rebuilt so its interval follows the
        // callback: setting one switches to 200 ms, and passing null returns to 2000 ms.
        if (mMap != null) {
            mLocationChangedCallback = callback;

            if (RequestPermissionsWrapper.checkPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                updateLocationRequest();
            }
        }
    }

    @Override
    public SimpleCallbackParam<Location> getLocationChangedCallback() {
        return mLocationChangedCallback;
    }

    /**
     * Without an activity or without permission nothing happens, and the flag does not change, so
     * a later call made after permission is granted still registers. For example, calling with
     * true twice registers once, and following that with false removes the registration once.
     */
    @Override
    public void requestLocationUpdates(boolean enable) {
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            if (RequestPermissionsWrapper.checkPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                if (enable) {
                    if (!mLocationUpdatesEnabled) {
                        requestLocationUpdates();
                    }
                } else {
                    if (mLocationUpdatesEnabled) {
                        removeLocationUpdates();
                    }
                }

                mLocationUpdatesEnabled = enable;
            }
        }
    }

    @Override
    public boolean getLocationUpdatesEnabled() {
        return mLocationUpdatesEnabled;
    }

    @Override
    public void updateLocationRequest() {
        // Unregistering first clears mLocationUpdatesEnabled, so the true call at the end
        // registers the new request. Without that step the flag would still be true and the new
        // request would never be sent. With permission this always leaves updates enabled, even if
        // they were off before the call.
        if (RequestPermissionsWrapper.checkPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            requestLocationUpdates(false);

            // Example: with a callback registered, 200 is passed to the constructor and both interval setters.
            // Without one, all three get 2000. The displacement stays at 2.0 either way.
            LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,
                    mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                    LOCATION_UPDATE_DEFAULT_INTERVAL);
            locationRequestBuilder.setWaitForAccurateLocation(true);

            locationRequestBuilder.setMinUpdateIntervalMillis(mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                    LOCATION_UPDATE_DEFAULT_INTERVAL);

            locationRequestBuilder.setMaxUpdateDelayMillis(mLocationChangedCallback != null ? LOCATION_UPDATE_LOCATION_CHANGED_CALLBACK_INTERVAL :
                    LOCATION_UPDATE_DEFAULT_INTERVAL);

            locationRequestBuilder.setMinUpdateDistanceMeters(LOCATION_UPDATE_SMALLEST_DISPLACEMENT);

            mLocationRequest = locationRequestBuilder.build();

            requestLocationUpdates(true);
        }
    }

    @Override
    public void setVisibility(boolean isVisible) {
        // Each call builds a fresh transaction from the activity's support fragment manager. The
        // two branches differ only in the show or hide call made before commit, and nothing happens
        // without an activity.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            if (isVisible) {
                FragmentTransaction transaction = FragmentTransactionHelper.beginTransaction(fragmentManager, fragmentManager);
                transaction.show(mMapFragment);
                transaction.commit();
                return;
            }

            FragmentTransaction transaction = FragmentTransactionHelper.beginTransaction(fragmentManager, fragmentManager);
            transaction.hide(mMapFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean getVisibility() {
        if (getActivity() != null) {
            // Relies on Fragment.isVisible, which is true only while the fragment is added, not
            // hidden and has a visible view.
            return mMapFragment.isVisible();
        }
        return false;
    }

    @Override
    public void init(final SimpleCallback initFailedCallback, final SimpleCallback initSuccessCallback) {
        // Creates a new fused client and a new location callback on every call. It then
        // initialises at once when the map already exists, as after deinit, which leaves mMap set,
        // or otherwise waits for getMapAsync.
        AppCompatActivity activity = getActivity();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mGoogleLocationCallback = new GoogleLocationCallback();

        // Initialize map
        if (mMap != null) {
            initMap();

            if (initSuccessCallback != null) {
                initSuccessCallback.call();
            }
        } else {
            // onMapReady delivers the map later. A null map calls initFailedCallback.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    if (mMap != null) {
                        // Reset map
                        mMap.clear();

                        initMap();

                        if (initSuccessCallback != null) {
                            initSuccessCallback.call();
                        }

                    } else {
                        if (initFailedCallback != null) {
                            initFailedCallback.call();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void startLocationAlarmManagerUpdates() {
        // Runs only while location updates are enabled. Any earlier alarm is cancelled first, so
        // at most one pending alarm exists. The PendingIntent is a broadcast to
        // LocationAlarmReceiver with request code 0 and FLAG_IMMUTABLE.
        if (mLocationUpdatesEnabled) {
            if (mAlarmManager != null) {
                stopLocationAlarmManagerUpdates();
            }

            mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getActivity(), LocationAlarmReceiver.class);

            mLocationAlarmPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            scheduleLocationAlarmManagerUpdate();
        }
    }

    @Override
    public void stopLocationAlarmManagerUpdates() {
        // Stop alarm
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mLocationAlarmPendingIntent);
        }

        mAlarmManager = null;
        mLocationAlarmPendingIntent = null;
    }

    @Override
    public void moveCamera(CameraPosition cameraPosition) {
        // Unlike animateCamera, this takes no duration or callbacks.
        if (mMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

            mMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void animateCamera(final CameraPosition cameraPosition, int duration, boolean waitForResult, final SimpleCallback onFinishCallback, final SimpleCallback onCancelCallback) {
        // A duration of -1 selects the default animation length. Any other value is passed on as the duration.
        // The CancelableCallback forwards finish and cancel to whichever callbacks are non-null.
        // IllegalArgumentException and IllegalStateException thrown while starting the animation
        // are swallowed, and neither callback then runs.
        if (mMap != null) {
            GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (onFinishCallback != null) {
                        onFinishCallback.call();
                    }
                }

                @Override
                public void onCancel() {
                    if (onCancelCallback != null) {
                        onCancelCallback.call();
                    }
                }
            };

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

            try {
                if (duration != -1) {
                    mMap.animateCamera(cameraUpdate, duration, cancelableCallback);
                } else {
                    mMap.animateCamera(cameraUpdate, cancelableCallback);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Ignore camera update errors
            }
        }
    }

    @Override
    public void animateCamera(LatLng location, int duration, boolean waitForResult, final SimpleCallback onFinishCallback, final SimpleCallback onCancelCallback) {
        if (mMap != null) {
            GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (onFinishCallback != null) {
                        onFinishCallback.call();
                    }
                }

                @Override
                public void onCancel() {
                    if (onCancelCallback != null) {
                        onCancelCallback.call();
                    }
                }
            };

            // Create camera update
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(location);

            try {
                if (duration != -1) {
                    mMap.animateCamera(cameraUpdate, duration, cancelableCallback);
                } else {
                    mMap.animateCamera(cameraUpdate, cancelableCallback);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Ignore camera update errors
            }
        }
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int width, int height, int padding, int duration, boolean waitForResult,
                              final SimpleCallback onFinishCallback, final SimpleCallback onCancelCallback) {
        if (mMap != null) {
            GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (onFinishCallback != null) {
                        onFinishCallback.call();
                    }
                }

                @Override
                public void onCancel() {
                    if (onCancelCallback != null) {
                        onCancelCallback.call();
                    }
                }
            };

            // Create camera update
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

            try {
                if (duration != -1) {
                    mMap.animateCamera(cameraUpdate, duration, cancelableCallback);
                } else {
                    mMap.animateCamera(cameraUpdate, cancelableCallback);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Ignore camera update errors
            }
        }
    }

    @Override
    public void stopCameraAnimation() {
        if (mMap != null) {
            mMap.stopAnimation();
        }
    }

    @Override
    public Point toScreenLocation(LatLng coordinates) {
        // The LatLng is projected to a screen Point. The method returns null when the map is
        // missing.
        if (mMap != null) {
            Projection projection = mMap.getProjection();

            return projection.toScreenLocation(coordinates);
        }
        return null;
    }

    @Override
    public LatLng fromScreenLocation(Point coordinates) {
        // The Point is projected back to a LatLng. The method returns null when the map is
        // missing.
        if (mMap != null) {
            Projection projection = mMap.getProjection();

            return projection.fromScreenLocation(coordinates);
        }
        return null;
    }

    @Override
    public CameraPosition getCameraPosition() {
        if (mMap != null) {
            // An OutOfMemoryError while reading the position is caught, and the method then
            // returns null, as in the no-map case, so callers must handle null.
            try {
                return mMap.getCameraPosition();
            } catch (OutOfMemoryError e) { /* Handle OutOfMemoryError */ }
        }
        return null;
    }

    @Override
    public void onLowMemory() {
        // Forwards the system's low-memory signal to the map fragment, which is null after
        // cleanup.
        if (mMapFragment != null) {
            mMapFragment.onLowMemory();
        }
    }

    @Override
    public void handleEventRxBus(Object event) {
        // Only LocationAlarmUpdate events, posted by LocationAlarmReceiver, are handled. Every
        // other event type is ignored.
        if (event instanceof GoogleMapWrapperCommandEvent.LocationAlarmUpdate) {
            onEvent((GoogleMapWrapperCommandEvent.LocationAlarmUpdate)event);
        }
    }

    @Override
    public void cleanup() {
        // After this, isInited returns false and getMapView returns null. The base class's cleanup
        // then runs.
        mMap = null;
        mMapFragment = null;

        super.cleanup();
    }

    @Override
    public void deinit(boolean reuseMap) {
        // Order: handlers and map objects are cleared first, then location updates are stopped
        // (with permission only, because requestLocationUpdates(false) does nothing without it),
        // then the base class's disposables are disposed. mMap stays set, so a later init reuses
        // it.
        deinitMap(reuseMap);

        // Remove location listeners
        if (RequestPermissionsWrapper.checkPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            requestLocationUpdates(false);
        }

        mDisposableManager.disposeAll();
    }

    // Map layers methods
    @Override
    public void updateMapType(boolean resetTMSProvider, boolean resetWMSProvider, boolean resetOpenWeatherMapLayers, final SimpleCallback callback,
                              final SimpleCallback callbackErrors, final SimpleCallback callbackFinished) {
        // Each flag rebuilds one layer on its own: the base TMS layer with its colours and licence
        // views, the WMS overlay, and the OpenWeatherMap overlay. callbackFinished runs even when
        // mMap is null. callback and callbackErrors are reached only through the OpenWeatherMap
        // branch.
        if (mMap != null) {
            if (resetTMSProvider) {
                final TMSProvider mapProvider = AppSettings.getInstance().getTMSProvider();

                LinearLayout linearLayoutOpenWeatherMapLegendRight = (LinearLayout) getActivity().findViewById(R.id.linearLayoutOpenWeatherMapLegendRight);

                TextView textViewCrosshairTitle = (TextView) getActivity().findViewById(R.id.textViewCrosshairTitle);
                TextView textViewCrosshairSubtitle = (TextView) getActivity().findViewById(R.id.textViewCrosshairSubtitle);
                TextView textViewCoordinates = (TextView) getActivity().findViewById(R.id.textViewCoordinates);

                TextView textViewScaleBar = (TextView) getActivity().findViewById(R.id.textViewScaleBar);
                ImageView imageViewScaleBar = (ImageView) getActivity().findViewById(R.id.imageViewScaleBar);

                TextView textViewMapLicense = (TextView) getActivity().findViewById(R.id.textViewMapLicense);
                ImageView imageViewMapLicense = (ImageView) getActivity().findViewById(R.id.imageViewMapLicense);

                // Reset current
                if (mTileOverlayTMS != null) {
                    mTileOverlayTMS.clearTileCache();
                    mTileOverlayTMS.remove();
                }

                // The old overlay is dropped before the provider is examined, so a missing or
                // unavailable provider leaves no TMS overlay.
                mTileOverlayTMS = null;

                // Set map
                if (mapProvider == null) {
                    // With no provider, the map gets the same map type 0 and empty-style calls as
                    // initMap, and a max zoom preference of 21.
                    mMap.setMapType(0);

                    mMap.setMapStyle(new MapStyleOptions("[]"));

                    mMap.setMaxZoomPreference(21f);
                } else {
                    // A provider without URLs adds no tile overlay. mTMSMapType picks 3 for
                    // TERRAIN, 4 for SATELLITE and 1 for any other type, and each choice is
                    // followed by the same zoom-preference reset, style and max zoom 21 calls.
                    if (mapProvider.mUrls == null) {
                        if (AppSettings.getInstance().mTMSMapType == TMSMapType.TERRAIN) {
                            mMap.setMapType(3);

                            mMap.resetMinMaxZoomPreference();

                            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google_map_style));

                            mMap.setMaxZoomPreference(21f);
                        } else if (AppSettings.getInstance().mTMSMapType == TMSMapType.SATELLITE) {
                            mMap.setMapType(4);

                            mMap.resetMinMaxZoomPreference();

                            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google_map_style));

                            mMap.setMaxZoomPreference(21f);
                        } else {
                            mMap.setMapType(1);

                            mMap.resetMinMaxZoomPreference();

                            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google_map_style));

                            mMap.setMaxZoomPreference(21f);
                        }
                    } else {
                        // A provider with URLs adds an overlay only when mAvailable is true.
                        // Otherwise the map keeps whatever type and style it had and shows no TMS
                        // overlay.
                        if (mapProvider.mAvailable) {
                            // TMS provider
                            TileProvider provider = TMSTileProviderFactory.createTMSTileProvider(mapProvider);

                            mMap.setMapType(0);

                            mMap.setMapStyle(new MapStyleOptions("[]"));

                            // The max zoom preference is the provider's mMaxZoom here, while the
                            // branches without tiles pass 21.
                            mMap.setMaxZoomPreference(mapProvider.mMaxZoom);

                            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                            tileOverlayOptions.tileProvider(provider);

                            mTileOverlayTMS = mMap.addTileOverlay(tileOverlayOptions);

                            // Initialize properties
                            if (mTileOverlayTMS != null) {
                                // Z-index 0 here, 1 for WMS and 2 for OpenWeatherMap are the only
                                // values these overlays receive.
                                mTileOverlayTMS.setZIndex(0);
                            }
                        }
                    }
                }

                // Set OpenWeatherMap legend
                if (getActivity() instanceof MainActivity) {
                    // The legend is regenerated and shown whenever MainActivity allows it, so a
                    // change of base layer also refreshes it.
                    if (((MainActivity) getActivity()).canShowOpenWeatherMapLegend()) {
                        ((MainActivity) getActivity()).generateOpenWeatherMapLegend();
                        ((MainActivity) getActivity()).showOpenWeatherMapLegend();
                    } else {
                        ((MainActivity) getActivity()).hideOpenWeatherMapLegend();
                    }
                }

                // Update colors
                boolean isLightMap = isLightMap();

                // Update colors
                for (int viewId = 0; viewId < linearLayoutOpenWeatherMapLegendRight.getChildCount(); viewId++) {
                    // Every child of the right legend column is cast to TextView, so that layout
                    // must hold only TextViews. Each child gets the light-map or normal text and
                    // shadow colour with a shadow radius of 5.
                    TextView currentTextView = (TextView) linearLayoutOpenWeatherMapLegendRight.getChildAt(viewId);

                    if (isLightMap) {
                        currentTextView.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text_light_map));
                        currentTextView.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow_light_map));
                    } else {
                        currentTextView.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text));
                        currentTextView.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow));
                    }
                }

                // The crosshair labels and coordinates follow the same light or dark choice, so
                // they stay readable on the new base layer.
                if (isLightMap) {
                    textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_text_light_map));
                    textViewCrosshairTitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_shadow_light_map));

                    textViewCrosshairSubtitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_text_light_map));
                    textViewCrosshairSubtitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_shadow_light_map));

                    textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text_light_map));
                    textViewCoordinates.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow_light_map));
                } else {
                    textViewCrosshairTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_text));
                    textViewCrosshairTitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_shadow));

                    textViewCrosshairSubtitle.setTextColor(AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_text));
                    textViewCrosshairSubtitle.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.crosshair_title_subtitle_shadow));

                    textViewCoordinates.setTextColor(AppSettings.getInstance().getColor(R.attr.coordinates_text));
                    textViewCoordinates.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.coordinates_shadow));
                }

                // The scale-bar colours and background drawable change only with
                // CustomMapFragment, the only case in which the scale bar is shown.
                if (mMapFragment instanceof CustomMapFragment) {
                    if (isLightMap) {
                        // Update colors
                        textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text_light_map));
                        textViewScaleBar.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow_light_map));

                        imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar_light_map);
                    } else {
                        // Update colors
                        textViewScaleBar.setTextColor(AppSettings.getInstance().getColor(R.attr.scale_bar_text));
                        textViewScaleBar.setShadowLayer(5, 0, 0, AppSettings.getInstance().getColor(R.attr.scale_bar_shadow));

                        imageViewScaleBar.setBackgroundResource(R.drawable.scale_bar);
                    }
                }

                // The licence label opens the provider's licence URLs in a dialog. Its listener is
                // set to null when there is no provider or no URLs, so no listener from an earlier
                // provider remains.
                if (mapProvider != null && mapProvider.mLicenseUrls != null) {
                    textViewMapLicense.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialog.showLinksDialog(getActivity(), mapProvider.mLicenseUrls);
                        }
                    });
                } else {
                    textViewMapLicense.setOnClickListener(null);
                }

                // The licence text is cleared to an empty string when there is no provider or no
                // licence text, replacing the previous provider's text.
                if (mapProvider != null && mapProvider.mLicense != null) {
                    textViewMapLicense.setText(mapProvider.mLicense);
                } else {
                    textViewMapLicense.setText("");
                }

                // The licence image is shown only for a positive resource id; otherwise it is GONE
                // and takes no space.
                if (mapProvider != null && mapProvider.mLicenseImageResId > 0) {
                    imageViewMapLicense.setImageResource(mapProvider.mLicenseImageResId);
                    imageViewMapLicense.setVisibility(View.VISIBLE);
                } else {
                    imageViewMapLicense.setVisibility(View.GONE);
                }
            }

            // The WMS overlay is rebuilt only when mWMSProviderId is not -1 and getWMSProvider
            // returns a provider. Otherwise the overlay is simply removed.
            if (resetWMSProvider) {
                // Reset current
                if (mTileOverlayWMS != null) {
                    mTileOverlayWMS.clearTileCache();
                    mTileOverlayWMS.remove();
                }

                mTileOverlayWMS = null;

                // Overlay
                if (AppSettings.getInstance().mWMSProviderId > -1) {
                    WMSProvider WMSProvider = AppSettings.getInstance().getWMSProvider();

                    if (WMSProvider != null) {
                        TileProvider provider = WMSTileProviderFactory.createWMSTileProvider(WMSProvider);

                        // GoogleMap
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.tileProvider(provider);

                        mTileOverlayWMS = mMap.addTileOverlay(tileOverlayOptions);

                        // Initialize properties
                        mTileOverlayWMS.setZIndex(1);
                    }
                }
            }

            if (resetOpenWeatherMapLayers) {
                // Reset current
                if (mTileOverlayOpenweathermap != null) {
                    mTileOverlayOpenweathermap.clearTileCache();
                    mTileOverlayOpenweathermap.remove();
                }

                mTileOverlayOpenweathermap = null;

                // Overlay
                TileProvider tmsTransparentProvider = null;

                // The id is checked against OPENWEATHERMAP_PROVIDERS. For example, with three
                // providers only ids 0, 1 and 2 build a 256 × 256 transparent tile provider with
                // that entry's opacity and URLs; any other id leads to callbackErrors.
                if (AppSettings.getInstance().mOpenWeatherMapProviderId > -1 &&
                        AppSettings.getInstance().mOpenWeatherMapProviderId < AppSettings.OPENWEATHERMAP_PROVIDERS.length) {

                    OpenWeatherMapProvider provider = AppSettings.OPENWEATHERMAP_PROVIDERS[AppSettings.getInstance().mOpenWeatherMapProviderId];

                    tmsTransparentProvider = new UrlTileProviderTransparent(256,
                            256,
                            provider.mOpacity,
                            true,
                            provider.mUrls);
                }

                if (tmsTransparentProvider != null) {

                    // GoogleMap
                    TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                    tileOverlayOptions.tileProvider(tmsTransparentProvider);

                    mTileOverlayOpenweathermap = mMap.addTileOverlay(tileOverlayOptions);

                    // Initialize properties
                    mTileOverlayOpenweathermap.setZIndex(2);

                    // The refresh time and the shared provider's tile counters are reset only when
                    // a new overlay was created, just before the success callback runs.
                    AppSettings.getInstance().mLastWeatherRefreshTime = System.currentTimeMillis();

                    // Reset provider stats
                    AppState.getInstance().mTMSTransparentProvider.mLoadedTiles = 0;
                    AppState.getInstance().mTMSTransparentProvider.mNotLoadedTiles = 0;

                    callback.call();
                } else {
                    // Reached when the id is -1 or out of range, after any old overlay has already
                    // been removed.
                    callbackErrors.call();
                }
            }
        }

        // Runs after every requested layer has been handled, and also when mMap is null.
        if (callbackFinished != null) {
            callbackFinished.call();
        }
    }

    @Override
    public boolean isLightMap() {
        // With no provider or no mIsLightMap array, the map counts as light. An array with an
        // entry for every TMSMapType is indexed by the current type's ordinal, and a shorter array
        // uses only its first element. For example, a one-element array gives the same answer for
        // every map type.
        TMSProvider mapProvider = AppSettings.getInstance().getTMSProvider();

        if (mapProvider != null && mapProvider.mIsLightMap != null) {
            if (mapProvider.mIsLightMap.length >= TMSMapType.values().length) {
                return mapProvider.mIsLightMap[AppSettings.getInstance().mTMSMapType.ordinal()];
            }

            return mapProvider.mIsLightMap[0];
        }

        return true;
    }

    /* Markers, polylines */

    @Override
    public int addMarker(MarkerOptionsWrapper markerOptions) {
        // Returns -1 when there is no map, when the options convert to null, or when adding throws
        // or returns null. Any exception from adding is swallowed.
        int markerId = -1;

        if (mMap != null) {
            MarkerOptions googleMarkerOptions = markerOptions.toGoogleMarkerOptions();

            if (googleMarkerOptions != null) {
                Marker googleMarker = null;

                try {
                    googleMarker = mMap.addMarker(googleMarkerOptions);
                } catch (Exception e) { /* Do nothing */ }

                if (googleMarker != null) {
                    GoogleMarkerWrapper googleMarkerWrapper = new GoogleMarkerWrapper(googleMarker, markerOptions);
                    // Linear search for the lowest unused id. For example, with ids 0, 1 and 3 in
                    // use, the new marker gets 2. Freed ids are reused, so callers must drop an id
                    // once its marker is removed.
                    int id = 0;

                    while (true) {
                        if (!mMarkers.containsKey(id)) {
                            break;
                        }

                        id++;
                    }

                    markerId = id;

                    mMarkers.put(markerId, googleMarkerWrapper);
                }
            }
        }

        return markerId;
    }

    @Override
    public int addPolyline(PolylineOptionsWrapper polylineOptionsWrapper) {
        // Same id scheme as addMarker, but in a separate map, so a marker and a polyline can have
        // the same number.
        int polylineId = -1;

        if (mMap != null) {
            PolylineOptions googlePolylineOptions = polylineOptionsWrapper.toGooglePolylineOptions();

            if (googlePolylineOptions != null) {
                Polyline googlePolyline = null;

                try {
                    googlePolyline = mMap.addPolyline(googlePolylineOptions);
                } catch (Exception e) { /* Do nothing */ }

                if (googlePolyline != null) {
                    GooglePolylineWrapper googlePolylineWrapper = new GooglePolylineWrapper(googlePolyline, polylineOptionsWrapper);
                    int id = 0;

                    while (true) {
                        if (!mPolylines.containsKey(id)) {
                            break;
                        }

                        id++;
                    }

                    polylineId = id;

                    mPolylines.put(polylineId, googlePolylineWrapper);
                }
            }
        }

        return polylineId;
    }

    @Override
    public boolean removeMarker(int markerId) {
        // The marker is removed from the map before its entry is dropped. An unknown id or a
        // missing map gives false.
        boolean result = false;

        if (mMap != null && mMarkers.containsKey(markerId)) {
            GoogleMarkerWrapper googleMarkerWrapper = mMarkers.get(markerId);

            Marker marker = googleMarkerWrapper.getMarker();

            // Remove marker
            marker.remove();

            mMarkers.remove(markerId);

            result = true;
        }

        return result;
    }

    @Override
    public boolean removePolyline(int polylineId) {
        // Mirrors removeMarker for polylines.
        boolean result = false;

        if (mMap != null && mPolylines.containsKey(polylineId)) {
            GooglePolylineWrapper googlePolylineWrapper = mPolylines.get(polylineId);

            Polyline polyline = googlePolylineWrapper.getPolyline();

            // Remove polyline
            polyline.remove();

            mPolylines.remove(polylineId);

            result = true;
        }

        return result;
    }

    @Override
    public MarkerWrapper getMarker(int markerId) {
        // Returns the stored wrapper for a known id, and null for -1, for removed ids or when
        // there is no map.
        if (mMap != null && mMarkers.containsKey(markerId)) {
            return mMarkers.get(markerId);
        }

        return null;
    }

    @Override
    public PolylineWrapper getPolyline(int polylineId) {
        // Returns null for -1, for removed ids or when there is no map.
        if (mMap != null && mPolylines.containsKey(polylineId)) {
            return mPolylines.get(polylineId);
        }

        return null;

    }

    @Override
    public void clearMap(boolean removePointOverlays) {
        // Remove all markers and polylines
        if (removePointOverlays) {
            // With removePointOverlays, every tracked marker and then every polyline is removed
            // from the map one at a time.
            for (int markerId : mMarkers.keySet()) {
                GoogleMarkerWrapper googleMarkerWrapper = mMarkers.get(markerId);

                Marker marker = googleMarkerWrapper.getMarker();

                marker.remove();
            }

            for (int polylineId : mPolylines.keySet()) {
                GooglePolylineWrapper googlePolylineWrapper = mPolylines.get(polylineId);

                Polyline polyline = googlePolylineWrapper.getPolyline();

                polyline.remove();
            }
        }

        // Both maps and all special ids are reset even when the map-side objects stay. After
        // clearMap(false) those objects remain on the map but can no longer be reached by id.
        mMarkers.clear();
        mPolylines.clear();

        setOffTrackWarningLinePolyline(-1);
        setOffTrackWarningTextMarker(-1);

        setMapGraphSelectionMarker(-1);

        setFocusMarker(-1);

        mMapLocationMarker = -1;
        mMapLocationBearingMarker = -1;

        // The base class's own cleanup runs last, with the same flag.
        super.clearMap(removePointOverlays);
    }

    /**
     * Linear search over mPolylines using equals. The cost grows with the number of polylines, and
     * -1 means the polyline is not tracked.
     */
    public int getPolylineId(Polyline polyline) {
        for (int polylineId : mPolylines.keySet()) {
            GooglePolylineWrapper googlePolylineWrapper = mPolylines.get(polylineId);

            if (googlePolylineWrapper.getPolyline().equals(polyline)) {
                return polylineId;
            }
        }

        return -1;
    }

    /**
     * Same linear equals search over mMarkers; returns -1 for a marker this wrapper did not add.
     */
    public int getMarkerId(Marker marker) {
        for (int markerId : mMarkers.keySet()) {
            GoogleMarkerWrapper googleMarkerWrapper = mMarkers.get(markerId);

            if (googleMarkerWrapper.getMarker().equals(marker)) {
                return markerId;
            }
        }

        return -1;
    }

    @Override
    public void makeScreenshot(final OnScreenshotReadyCallback onScreenshotReadyCallback) {
        // The bitmap arrives later in onSnapshotReady. Nothing is called back when the map is
        // missing.
        if (mMap != null) {
            GoogleMap.SnapshotReadyCallback onSnapshotReadyListener = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // Forwards the bitmap unchanged; onScreenshotReadyCallback must be non-null.
                    onScreenshotReadyCallback.onScreenshotReady(bitmap);
                }
            };

            // Request snapshot
            mMap.snapshot(onSnapshotReadyListener);
        }
    }

    @Override
    public void showOffTrackWarning(int warningLineColor, LatLng offTrackLocation, LatLng trackLocation) {
        // Any existing warning is removed first, so at most one line and label pair is on the map
        // at a time.
        if (isShowingOffTrackWarning()) {
            hideOffTrackWarning();
        }

        if (isInited()) {
            DisplayMetrics displayMetrics = Util.getDisplayMetrics(getActivity());

            // The text and stroke colours follow isLightMap, so the label stays readable on both
            // light and dark base layers.
            int warningTextColor = AppSettings.getInstance().getColor(isLightMap() ? R.attr.off_track_warning_text_light_map : R.attr.off_track_warning_text);

            int warningTextStrokeColor = AppSettings.getInstance().getColor(isLightMap() ? R.attr.off_track_warning_stroke_light_map : R.attr.off_track_warning_stroke);

            // The dashed line uses the user's track width, converted from dp to pixels with the
            // current display metrics.
            int trackWidth = Util.dpToPx(displayMetrics, AppSettings.getInstance().mTrackWidth);

            // Polyline
            PolylineOptionsWrapper polylineOptionsWrapper = new PolylineOptionsWrapper();
            polylineOptionsWrapper.setWidth(trackWidth);
            // Z-index 2001, and the line is not clickable, so the polyline click handler never
            // receives it.
            polylineOptionsWrapper.setZIndex(2001);
            polylineOptionsWrapper.setClickable(false);
            polylineOptionsWrapper.getPoints().add(offTrackLocation);
            polylineOptionsWrapper.getPoints().add(trackLocation);
            polylineOptionsWrapper.setColor(warningLineColor);
            polylineOptionsWrapper.setDash(true);

            // The polyline id is stored in the base class. A -1 from a failed add means only the
            // label may be registered.
            setOffTrackWarningLinePolyline(addPolyline(polylineOptionsWrapper));

            // Marker
            float distanceDiff = Util.distance(offTrackLocation, trackLocation);
            // The distance is passed both converted to the current distance unit and raw to
            // Unit.formatDistance. The resulting string is drawn into the marker bitmap.
            String distanceDiffFormatted = Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(distanceDiff), distanceDiff, true, true);

            Bitmap markerIcon = MapMarker.getDistanceTextMarkerBitmap(distanceDiffFormatted, warningTextColor, warningTextStrokeColor);

            MarkerOptionsWrapper markerOptionsWrapper = new MarkerOptionsWrapper();
            markerOptionsWrapper.setTitle("");
            markerOptionsWrapper.setSnippet("");
            markerOptionsWrapper.setPosition(trackLocation);
            markerOptionsWrapper.setZIndex(5); // Show at top
            markerOptionsWrapper.setIcon(markerIcon);
            markerOptionsWrapper.setAnchor(0.5f, 1.2f); // Hold on center/bottom

            // The label sits at the on-track end of the line.
            setOffTrackWarningTextMarker(addMarker(markerOptionsWrapper));
        }
    }

    @Override
    public void hideOffTrackWarning() {
        // Both ids are read and reset to -1 before removal, so isShowingOffTrackWarning returns
        // false even if a removal fails.
        if (isInited()) {
            int warningLineId = getOffTrackWarningLinePolyline();
            int warningTextId = getOffTrackWarningTextMarker();

            setOffTrackWarningLinePolyline(-1);
            setOffTrackWarningTextMarker(-1);

            // Remove
            if (warningLineId > -1) {
                removePolyline(warningLineId);
            }

            if (warningTextId > -1) {
                removeMarker(warningTextId);
            }
        }
    }

    @Override
    public boolean isShowingOffTrackWarning() {
        if (isInited()) {
            // True while either part is still registered, so a half-created warning also counts
            // and is cleared by the next show.
            return getOffTrackWarningLinePolyline() > -1 || getOffTrackWarningTextMarker() > -1;
        }

        return false;
    }

    // Receivers
    // Receives location updates from the fused location client
    private class GoogleLocationCallback extends LocationCallback {
        /**
         * Runs for each location result from the fused client. It updates mLocation, notifies the
         * location-changed callback, and then shows or hides the custom location marker and
         * button.
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Location has been changed
            mLocation = locationResult.getLocations().isEmpty() ? null : (Location) locationResult.getLocations().get(locationResult.getLocations().size() - 1);

            // Call user callback
            if (mLocationChangedCallback != null) {
                // The callback receives null when the result held no locations.
                mLocationChangedCallback.call(mLocation);
            }

            // The custom marker and button are shown only when the map is ready, my-location is on
            // and the bigger-icon setting is on. In every other case both markers are hidden and
            // the button is removed, which is how turning my-location off takes effect at the next
            // result.
            if (isInited() && mMyLocationEnabled && AppSettings.getInstance().mShowOnlineMapBiggerLocationIcon) {
                updateMapLocationMarker();

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showGoogleMapLocationButton();
                }

            } else {
                hideMapLocationMarker();

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).hideGoogleMapLocationButton();
                }
            }
        }

        /**
         * Availability changes are ignored. Only actual location results update state.
         */
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Do nothing
        }
    }

    /**
     * A static nested class, so the system can create it from the PendingIntent without a wrapper
     * instance. It holds a partial wake lock while it posts a LocationAlarmUpdate to the
     * application's bus, and handleEventRxBus sends that event to onEvent, which re-registers
     * updates while the activity is in the background and schedules the next alarm.
     */
    public static class LocationAlarmReceiver extends BroadcastReceiver {
        private static final String GOOGLE_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG = "GPXVIEWER:GOOGLE_MAP_WRAPPER_" +
                "ALARM_RECEIVER_WAKE_LOCK_TAG";

        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    GOOGLE_MAP_WRAPPER_ALARM_RECEIVER_WAKE_LOCK_TAG);

            // Keeps the CPU awake while the event is posted after an idle-time alarm.
            wakeLock.acquire();

            // Create event
            GoogleMapWrapperCommandEvent.LocationAlarmUpdate locationAlarmUpdateEvent =
                    new GoogleMapWrapperCommandEvent.LocationAlarmUpdate();

            // Broadcast event
            ((MainApplication) context.getApplicationContext()).getRxBus().post(locationAlarmUpdateEvent);

            // Released as soon as post returns, so work that subscribers do later is not covered
            // by this lock.
            wakeLock.release();
        }
    }

    /* Event methods */

    public void onEvent(GoogleMapWrapperCommandEvent.LocationAlarmUpdate event) {
        // Update location even when the app is minimized
        if (!((MainActivity) getActivity()).getIsActivityInForeground() &&
                RequestPermissionsWrapper.checkPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            // Remove old request
            removeLocationUpdates();

            // Restart request
            requestLocationUpdates();
        }

        // Schedule next alarm
        scheduleLocationAlarmManagerUpdate();
    }
}
