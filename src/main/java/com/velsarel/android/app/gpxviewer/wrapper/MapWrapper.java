/*
 * Base for map backends: holds the map state shared by every implementation and declares, as
 * abstract methods, the camera, marker, polyline, location and screenshot operations a concrete
 * map must supply. The constructor keeps only a weak reference to the activity. It then subscribes
 * twice to the application's bus, once to the normal stream and once to the sticky one, and hands
 * every event to the subclass's handleEventRxBus through the main-thread scheduler. Marker and
 * polyline ids returned by addMarker and addPolyline are stored in int fields here and resolved
 * back through getMarker and getPolyline. cleanup drops both bus subscriptions and then the
 * activity reference.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.callback.OnPanListener;
import com.velsarel.android.app.gpxviewer.callback.OnScaleListener;
import com.velsarel.android.app.gpxviewer.callback.OnScreenshotReadyCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Threading;

import java.lang.ref.WeakReference;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class MapWrapper extends MapBaseWrapper
{
    /**
     * Animation lengths in milliseconds, meant for the duration parameters of the camera calls.
     */
    public final static int VOLUME_BUTTON_ZOOM_ANIMATION_DURATION_MILLIS = 300;
    public final static int KEYBOARD_ZOOM_ANIMATION_DURATION_MILLIS = 100;
    public final static int KEYBOARD_MOVE_ANIMATION_DURATION_MILLIS = 50;
    public final static int ALARM_MANAGER_UPDATE_PERIOD = 10000;
    /**
     * Sentinel for a duration argument; -1 can never be a real animation length, so an
     * implementation can tell it apart and pick its own default.
     */
    public final static int USE_DEFAULT_DURATION = -1;

    public final static int MOVE_TO_MARKER_ANIMATION_DURATION = 300;

    /**
     * Holds the two bus subscriptions made in subscribeRxBus. An empty group is what lets
     * subscribeRxBus subscribe again, and unsubscribeRxBus clears the group rather than disposing
     * the group itself.
     */
    private final CompositeDisposable mRxBusCompositeDisposable = new CompositeDisposable();

    protected Threading.DisposableManager mDisposableManager = new Threading.DisposableManager();

    /**
     * Weak so this wrapper does not keep the activity alive; getActivity returns null once the
     * activity is collected or after cleanup.
     */
    private WeakReference<AppCompatActivity> mActivity = null; // Can be null -> use getActivity instead

    protected OnPanListener mOnPanListener = null;
    protected OnScaleListener mOnScaleListener = null;

    protected Rect mPadding = new Rect(0, 0, 0, 0);

    /**
     * Two independent switches for camera updates; setting either one back to true can arm the
     * follow-GPS cooldown in MainActivity, see setCanUpdateCamera.
     */
    protected boolean mCanUpdateCamera = true;
    protected boolean mCanUpdateCameraExt = true;

    protected boolean mMyLocationEnabled = false;

    /**
     * Track-file indexes remembered for drawing and for the last clicked track and waypoint; null
     * means none is set.
     */
    protected GlobalTracksFilesIndex mDrawingTrack = null;
    protected GlobalTracksFilesIndex mLastClickedTrack = null;
    protected GlobalTracksFilesIndex mLastClickedWaypoint = null;

    /**
     * Hold ids returned by addPolyline and addMarker so the objects can later be fetched or
     * removed; each starts at -1 until a setter stores an id.
     */
    protected int mOffTrackWarningLinePolyline = -1;
    protected int mOffTrackWarningTextMarker = -1;
    protected int mMapGraphSelectionMarker = -1;
    protected int mFocusMarker = -1;

    /**
     * Graph view state: whether the camera is animating for it, and which track and graph data it
     * shows; hideShowingTrackMarkerInfoWindow reads this track's start and end marker ids.
     */
    protected boolean mAnimatingCameraGraph = false;
    protected Track mShowingGraphTrack = null;
    protected Graph.GraphData mShowingGraphData = null;

    public MapWrapper(AppCompatActivity activity)
    {
        super(activity);

        // Stored before subscribing, so getActivity already works when the first bus event is
        // handled.
        mActivity = new WeakReference<>(activity);

        subscribeRxBus();
    }

    /**
     * Subscribes only when no subscription is held, so a second call while subscribed does
     * nothing; after unsubscribeRxBus has cleared the group, a call subscribes afresh.
     */
    private void subscribeRxBus()
    {
        // Number of subscriptions currently held, subscribe only once
        int size = mRxBusCompositeDisposable.size();

        // Each stream is subscribed on the background scheduler and observed on the main-thread
        // scheduler, so handleEventRxBus is reached through the main-thread scheduler.
        if (size == 0)
        {
            Observable<Object> observable = MainApplication.getInstance().getRxBus().asObservable();
            Scheduler backgroundScheduler = Schedulers.io();
            Observable<Object> subscribedOnObservable = observable.subscribeOn(backgroundScheduler);
            Scheduler mainThreadScheduler = AndroidSchedulers.mainThread();

            Disposable observer = subscribedOnObservable.observeOn(mainThreadScheduler).subscribe(new Consumer<Object>()
            {
                @Override
                public void accept(Object event)
                {
                    MapWrapper.this.handleEventRxBus(event);
                }
            });
            // Added to the group so unsubscribeRxBus can dispose it; the sticky subscription below
            // follows the same pattern.
            mRxBusCompositeDisposable.add(observer);

            // Sticky events go to the same handleEventRxBus, so a handler receives live and sticky
            // events without being told which is which.
            Observable<Object> stickyObservable = MainApplication.getInstance().getRxBus().asStickyObservable();
            Observable<Object> subscribedOnStickyObservable = stickyObservable.subscribeOn(backgroundScheduler);

            Disposable stickyObserver = subscribedOnStickyObservable.observeOn(mainThreadScheduler).subscribe(new Consumer<Object>()
            {
                @Override
                public void accept(Object event)
                {
                    MapWrapper.this.handleEventRxBus(event);
                }
            });
            mRxBusCompositeDisposable.add(stickyObserver);
        }
    }

    private void unsubscribeRxBus()
    {
        // Disposes both subscriptions and empties the group. The group itself stays undisposed,
        // so subscribeRxBus reads it as zero subscriptions.
        mRxBusCompositeDisposable.clear();
    }

    /**
     * Both callOn...Listener methods do nothing while their listener field is null.
     */
    public void callOnPanListener()
    {
        if (mOnPanListener != null)
        {
            mOnPanListener.onPan();
        }
    }

    public void callOnScaleListener()
    {
        if (mOnScaleListener != null)
        {
            mOnScaleListener.onScale();
        }
    }

    /**
     * Unsubscribes before dropping the activity. It also sets mActivity to null, so it is meant to
     * run once; afterwards getActivity returns null and the camera-flag setters no longer reach
     * MainActivity.
     */
    public void cleanup()
    {
        unsubscribeRxBus();

        mActivity.clear();
        mActivity = null;
    }

    public AppCompatActivity getActivity()
    {
        return mActivity != null ? mActivity.get() : null;
    }

    public boolean getAnimatingCameraGraph()
    {
        return mAnimatingCameraGraph;
    }

    public boolean getCanUpdateCamera()
    {
        return mCanUpdateCamera;
    }

    public boolean getCanUpdateCameraExt()
    {
        return mCanUpdateCameraExt;
    }

    public Threading.DisposableManager getDisposableManager()
    {
        return mDisposableManager;
    }

    public GlobalTracksFilesIndex getDrawingTrack()
    {
        return mDrawingTrack;
    }

    public int getFocusMarker()
    {
        return mFocusMarker;
    }

    public GlobalTracksFilesIndex getLastClickedTrack()
    {
        return mLastClickedTrack;
    }

    public GlobalTracksFilesIndex getLastClickedWaypoint()
    {
        return mLastClickedWaypoint;
    }

    public int getMapGraphSelectionMarker()
    {
        return mMapGraphSelectionMarker;
    }

    public boolean getMyLocationEnabled()
    {
        return mMyLocationEnabled;
    }

    public int getOffTrackWarningLinePolyline()
    {
        return mOffTrackWarningLinePolyline;
    }

    public int getOffTrackWarningTextMarker()
    {
        return mOffTrackWarningTextMarker;
    }

    public Graph.GraphData getShowingGraphData()
    {
        return mShowingGraphData;
    }

    public Track getShowingGraphTrack()
    {
        return mShowingGraphTrack;
    }

    /**
     * Does nothing when no graph track is showing. Otherwise the track's start and end marker ids
     * are resolved through the subclass's getMarker, and an id with no marker yields null and is
     * skipped.
     */
    public void hideShowingTrackMarkerInfoWindow()
    {
        if (mShowingGraphTrack != null)
        {
            MarkerWrapper startMarker = getMarker(mShowingGraphTrack.mStartMarker);
            MarkerWrapper endMarker = getMarker(mShowingGraphTrack.mEndMarker);

            if (startMarker != null)
            {
                startMarker.hideInfoWindow();
            }

            if (endMarker != null)
            {
                endMarker.hideInfoWindow();
            }
        }
    }

    public void setAnimatingCameraGraph(boolean animatingCameraGraph)
    {
        mAnimatingCameraGraph = animatingCameraGraph;
    }

    /**
     * The follow-GPS update cooldown is enabled only when the flag is switched to true,
     * updateCooldown is set and the activity is a MainActivity; false never disables it here.
     * Example: setCanUpdateCamera(true) arms it, while setCanUpdateCamera(true, false) and
     * setCanUpdateCamera(false) leave it as it was.
     */
    public void setCanUpdateCamera(boolean canUpdateCamera, boolean updateCooldown)
    {
        mCanUpdateCamera = canUpdateCamera;

        if (getActivity() instanceof  MainActivity && mCanUpdateCamera && updateCooldown)
        {
            ((MainActivity)getActivity()).getFollowGPSLocationChangedCallback().setUpdateCameraCooldownEnabled(true);
        }
    }

    public void setCanUpdateCamera(boolean canUpdateCamera)
    {
        setCanUpdateCamera(canUpdateCamera, true);
    }

    /**
     * Same rule as setCanUpdateCamera, applied to the second flag; both flags arm the same
     * cooldown.
     */
    public void setCanUpdateCameraExt(boolean canUpdateCameraExt, boolean updateCooldown)
    {
        mCanUpdateCameraExt = canUpdateCameraExt;

        if (getActivity() instanceof  MainActivity && mCanUpdateCameraExt && updateCooldown)
        {
            ((MainActivity)getActivity()).getFollowGPSLocationChangedCallback().setUpdateCameraCooldownEnabled(true);
        }
    }

    public void setCanUpdateCameraExt(boolean canUpdateCameraExt)
    {
        setCanUpdateCameraExt(canUpdateCameraExt, true);
    }

    public void setDrawingTrack(GlobalTracksFilesIndex drawingTrack)
    {
        mDrawingTrack = drawingTrack;
    }

    public void setFocusMarker(int focusMarker)
    {
        mFocusMarker = focusMarker;
    }

    public void setLastClickedTrack(GlobalTracksFilesIndex lastClickedTrack)
    {
        mLastClickedTrack = lastClickedTrack;
    }

    public void setLastClickedWaypoint(GlobalTracksFilesIndex lastClickedWaypoint)
    {
        mLastClickedWaypoint = lastClickedWaypoint;
    }

    public void setMapGraphSelectionMarker(int mapGraphSelectionMarker)
    {
        mMapGraphSelectionMarker = mapGraphSelectionMarker;
    }

    public void setMyLocationEnabled(boolean myLocationEnabled)
    {
        mMyLocationEnabled = myLocationEnabled;
    }

    public void setOffTrackWarningLinePolyline(int offTrackWarningLinePolyline)
    {
        mOffTrackWarningLinePolyline = offTrackWarningLinePolyline;
    }

    public void setOffTrackWarningTextMarker(int offTrackWarningTextMarker)
    {
        mOffTrackWarningTextMarker = offTrackWarningTextMarker;
    }

    public void setShowingGraphData(Graph.GraphData showingGraphData)
    {
        mShowingGraphData = showingGraphData;
    }

    public void setShowingGraphTrack(Track showingGraphTrack)
    {
        mShowingGraphTrack = showingGraphTrack;
    }

    /**
     * Operations each map backend supplies; the ids from addMarker and addPolyline are the keys
     * for getMarker, getPolyline, removeMarker and removePolyline.
     */
    public abstract void animateCamera(CameraPosition cameraPosition, int duration, boolean moveLookAtTop, SimpleCallback onFinishedCallback, SimpleCallback onCanceledCallback);
    public abstract void animateCamera(LatLng position, int duration, boolean moveLookAtTop, SimpleCallback onFinishedCallback, SimpleCallback onCanceledCallback);
    public abstract void animateCamera(LatLngBounds bounds, int paddingLeftPixels, int paddingTopPixels, int paddingRightPixels, int paddingBottomPixels, boolean reuseZoom, SimpleCallback onFinishedCallback, SimpleCallback onCanceledCallback);
    public abstract int addMarker(MarkerOptionsWrapper markerOptions);
    public abstract int addPolyline(PolylineOptionsWrapper polylineOptions);
    public abstract void deinit(boolean forceDeinit);
    public abstract LatLng fromScreenLocation(Point point);
    public abstract CameraPosition getCameraPosition();
    public abstract void getLastLocation(SimpleCallbackParam<Location> callback);
    public abstract Location getLocation();
    public abstract SimpleCallbackParam<Location> getLocationChangedCallback();
    public abstract boolean getLocationUpdatesEnabled();
    public abstract boolean getMapMyLocationEnabled();
    public abstract View getMapView();
    public abstract MarkerWrapper getMarker(int id);
    public abstract Rect getPadding();
    public abstract PolylineWrapper getPolyline(int id);
    public abstract boolean getVisibility();
    /**
     * Receives every event from both bus subscriptions, through the main-thread scheduler.
     */
    public abstract void handleEventRxBus(Object event);
    public abstract void hideOffTrackWarning();
    public abstract void init(SimpleCallback onCameraIdleCallback, SimpleCallback onInitializedCallback);
    public abstract boolean isInited();
    public abstract boolean isInitedFully();
    public abstract boolean isLightMap();
    public abstract boolean isLocationValid();
    public abstract boolean isShowingOffTrackWarning();
    public abstract void makeScreenshot(OnScreenshotReadyCallback callback);
    public abstract void moveCamera(CameraPosition cameraPosition);
    public abstract void onLowMemory();
    public abstract void refreshCoordinatesViews();
    public abstract void refreshMapButtons();
    public abstract void refreshMapGestures();
    public abstract void refreshScaleBarViews();
    public abstract boolean removeMarker(int id);
    public abstract boolean removePolyline(int id);
    public abstract void requestLocationUpdates(boolean intentUpdates);
    public abstract void setLocationChangedCallback(SimpleCallbackParam<Location> locationChangedCallback);
    public abstract void setMapMyLocationEnabled(boolean myLocationEnabled);
    public abstract void setPadding(Rect padding);
    public abstract void setVisibility(boolean visible);
    public abstract void showOffTrackWarning(int offTrackTrackIndex, LatLng polylineStart, LatLng polylineEnd);
    public abstract void startLocationAlarmManagerUpdates();
    public abstract void stopCameraAnimation();
    public abstract void stopLocationAlarmManagerUpdates();
    public abstract Point toScreenLocation(LatLng position);
    public abstract void updateLocationRequest();
    public abstract void updateMapType(boolean invisible, boolean cameraIdleAfter, boolean forceLayer, SimpleCallback cameraIdleCallback, SimpleCallback loadOfflineMapCallback, SimpleCallback onInitializedCallback);
}
