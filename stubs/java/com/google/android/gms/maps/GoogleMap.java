/* Stand-in for Google Play services' GoogleMap (not available here): a map that draws nothing but
 * keeps what the app gives it and answers it back: markers, polylines and tile overlays (in lists,
 * see getMarkers/getPolylines/getTileOverlays), the camera, map type and style, zoom preference,
 * padding, layer flags, UiSettings, the info-window adapter and every listener. Camera moves are
 * applied at once; the move listener and an animation's onFinish follow on the main looper.
 * Test hooks (perform*Click) click as a user would, calling the listeners as the real map does. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnPoiClickListener { void onPoiClick(PointOfInterest poi); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final int ANIMATION_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Rect padding = new Rect();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle = null;
    private boolean myLocationEnabled = false;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPoiClickListener onPoiClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private CancelableCallback animationCallback;
    private final Runnable finishAnimation = () -> {
        CancelableCallback callback = animationCallback;
        animationCallback = null;
        if (callback != null) callback.onFinish();
    };
    private final Runnable cameraMoved = () -> {
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    };

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    /* Objects on the map */

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay tileOverlay = new TileOverlay(this, options);
        tileOverlays.add(tileOverlay);
        return tileOverlay;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /** Called by Marker/Polyline/TileOverlay.remove(). */
    public void removeItem(Object item) {
        if (item == infoWindowMarker) hideInfoWindow(infoWindowMarker);
        markers.remove(item);
        polylines.remove(item);
        tileOverlays.remove(item);
    }

    /** Test hook: the markers on the map, oldest first. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    /** Test hook: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    /** Test hook: the tile overlays on the map, oldest first. */
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    /* Camera */

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(update.change.apply(camera, density()));
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, ANIMATION_MS, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        stopAnimation();
        setCamera(update.change.apply(camera, density()));
        animationCallback = callback;
        handler.post(finishAnimation);
    }

    public void stopAnimation() {
        handler.removeCallbacks(finishAnimation);
        CancelableCallback callback = animationCallback;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = zoom == position.zoom ? position : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        handler.post(cameraMoved);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding, density());
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(minZoom, Math.min(MAX_ZOOM, maxZoomPreference));
        if (camera.zoom > maxZoom) setCamera(camera);
    }

    /** The highest zoom the camera can take now. */
    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    /** Test hook: the padding last set. */
    public Rect getPadding() {
        return new Rect(padding);
    }

    /* Map state */

    public UiSettings getUiSettings() { return uiSettings; }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /** Test hook: the style last set (null when none). */
    public MapStyleOptions getMapStyle() { return mapStyle; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isIndoorEnabled() { return indoorEnabled; }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return enabled;
    }

    public boolean isBuildingsEnabled() { return buildingsEnabled; }

    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    /* Listeners */

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClickListener = listener; }
    public void setOnPoiClickListener(OnPoiClickListener listener) { onPoiClickListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { onCameraMoveListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /* Info window */

    /** Called by Marker.showInfoWindow(): opens the marker's window, built by the adapter if any. */
    public void showInfoWindow(Marker marker) {
        if (!marker.isVisible() || !markers.contains(marker)) return;
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** Called by Marker.hideInfoWindow(). */
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    /** Test hook: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() { return infoWindowMarker; }

    /** Test hook: the view the info-window adapter gave for the open window, or null. */
    public View getInfoWindowView() { return infoWindowView; }

    /* Test hooks: clicks as a user makes them */

    /** A tap on a marker: the listener first; unless it returns true, the info window opens
     * (when the marker has a title) and the camera moves to the marker. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        if (marker.getTitle() != null) marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), null);
    }

    /** A tap on the map away from markers and lines: closes the info window, then the listener. */
    public void performMapClick(LatLng latLng) {
        if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    /** A tap on a polyline: reaches the listener only when the polyline is clickable. */
    public void performPolylineClick(Polyline polyline) {
        if (polyline.isClickable() && onPolylineClickListener != null) onPolylineClickListener.onPolylineClick(polyline);
    }

    /** A tap on a place of the base map. */
    public void performPoiClick(PointOfInterest poi) {
        if (onPoiClickListener != null) onPoiClickListener.onPoiClick(poi);
    }

    /** A tap on the open info window of a marker. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /* Snapshot */

    /** Answers, on the main looper, with a bitmap of the map's view (1x1 while it has no size). */
    public void snapshot(SnapshotReadyCallback callback) {
        handler.post(() -> {
            int width = view != null ? view.getWidth() : 0;
            int height = view != null ? view.getHeight() : 0;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            if (width > 0 && height > 0) view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    /* View size */

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    private float density() {
        return metrics().density;
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }
}
