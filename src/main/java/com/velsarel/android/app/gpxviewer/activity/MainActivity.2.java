package com.velsarel.android.app.gpxviewer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineOptionsWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.PolylineWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends MainBaseActivity
        implements
        SearchResultsFragment.SearchResultsFragmentListener,
        SensorEventListener {

    private Timer mOffTrackWarningTaskTimer = null;
    private OffTrackWarningTask mOffTrackWarningTask = null;

    private float mAzimuth = 0;
    private float mAzimuthCorrection = 0;

    public class ScreenshotBitmaps {

        public Bitmap mGraphBitmap = null;
        public Bitmap mLineDataLegendBitmap = null;

        public ScreenshotBitmaps(Bitmap graphViewBitmap, Bitmap lineDataLegendBitmap) {
            mGraphBitmap = graphViewBitmap;
            mLineDataLegendBitmap = lineDataLegendBitmap;
        }
    }

    public class OffTrackWarningTask extends TimerTask {

        private OffTrackWarningTask() {
        }

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGPSEnabled();
                    }
                });
            }
        }
    }

    private void drawTracks(TracksFiles tracksFiles, GlobalTracksFilesIndex globalTracksFilesIndex, boolean recreateTrackPolylines) {

        DisplayMetrics displayMetrics = Util.getDisplayMetrics(this);

        int trackWidthPx = Util.dpToPx(displayMetrics, AppSettings.getInstance().mTrackWidth);
        int trackOutlineWidthDp = (int) (AppSettings.getInstance().mTrackWidth / 1.2f);
        int trackOutlineWidthPx = Util.dpToPx(displayMetrics, trackOutlineWidthDp);

        int tracksCount = AppState.getInstance().getCoreTracksFiles(true).getTracksCount();

        GlobalTracksFilesIndex ti = tracksFiles.getTrackFirstIndex();

        while (ti != null) {
            if (globalTracksFilesIndex == null || globalTracksFilesIndex.equals(ti)) {
                Track track = tracksFiles.getTrack(ti);
                TracksFile tracksFile = tracksFiles.getTracksFileForTrack(track);

                if (track != null && track.mVisible && tracksFile.mTracksVisible) {

                    ArrayList<TrackPoint> trackPoints = track.mTrackPoints;

                    if (trackPoints.size() > 0) {

                        int trackColor = track.getColor(ti);

                        LatLng startLatLng = track.getStartLatLng();
                        LatLng endLatLng = track.getEndLatLng();

                        track.showDirectionMarkers(mMapWrapper, ti, AppSettings.getInstance().mShowDirectionMarkers);
                        track.showDistanceMarkers(this, mMapWrapper, AppSettings.getInstance().mShowDistanceMarkers);

                        if (track.mEndBaseMarker == -1) {
                            int endBaseMarkerIndex = mMapWrapper.addMarker(track.getEndBaseMarkerOptions());
                            track.mEndBaseMarker = endBaseMarkerIndex;
                            MarkerWrapper endBaseMarker = mMapWrapper.getMarker(endBaseMarkerIndex);
                            if (endBaseMarker != null) {
                                endBaseMarker.setTitle(ti + "|" + endBaseMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowBaseMarkers) {
                            MarkerWrapper endBaseMarker = mMapWrapper.getMarker(track.mEndBaseMarker);
                            if (endBaseMarker != null) {
                                LatLng ll = endBaseMarker.getPosition();
                                if (ll.latitude != endLatLng.latitude && ll.longitude != endLatLng.longitude) {
                                    endBaseMarker.setPosition(endLatLng);
                                }
                                endBaseMarker.setVisibility(true);
                            }
                        }

                        if (track.mEndMarker == -1) {
                            int endMarkerIndex = mMapWrapper.addMarker(track.getEndMarkerOptions(this));
                            track.mEndMarker = endMarkerIndex;
                            MarkerWrapper endMarker = mMapWrapper.getMarker(endMarkerIndex);
                            if (endMarker != null) {
                                endMarker.setTitle(ti + "|" + endMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowMarkers) {
                            MarkerWrapper endMarker = mMapWrapper.getMarker(track.mEndMarker);
                            if (endMarker != null) {
                                LatLng ll = endMarker.getPosition();
                                if (ll.latitude != endLatLng.latitude && ll.longitude != endLatLng.longitude) {
                                    endMarker.setPosition(endLatLng);
                                }
                                endMarker.setVisibility(true);
                            }
                        }

                        if (track.mStartBaseMarker == -1) {
                            int startBaseMarkerIndex = mMapWrapper.addMarker(track.getStartBaseMarkerOptions());
                            track.mStartBaseMarker = startBaseMarkerIndex;
                            MarkerWrapper startBaseMarker = mMapWrapper.getMarker(startBaseMarkerIndex);
                            if (startBaseMarker != null) {
                                startBaseMarker.setTitle(ti + "|" + startBaseMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowBaseMarkers) {
                            MarkerWrapper startBaseMarker = mMapWrapper.getMarker(track.mStartBaseMarker);
                            if (startBaseMarker != null) {
                                LatLng ll = startBaseMarker.getPosition();
                                if (ll.latitude != startLatLng.latitude && ll.longitude != startLatLng.longitude) {
                                    startBaseMarker.setPosition(startLatLng);
                                }
                                startBaseMarker.setVisibility(true);
                            }
                        }

                        if (track.mStartMarker == -1) {
                            int startMarkerIndex = mMapWrapper.addMarker(track.getStartMarkerOptions(this));
                            track.mStartMarker = startMarkerIndex;
                            MarkerWrapper startMarker = mMapWrapper.getMarker(startMarkerIndex);
                            if (startMarker != null) {
                                startMarker.setTitle(ti + "|" + startMarker.getTitle());
                            }
                        } else if (AppSettings.getInstance().mShowMarkers) {
                            MarkerWrapper startMarker = mMapWrapper.getMarker(track.mStartMarker);
                            if (startMarker != null) {
                                LatLng ll = startMarker.getPosition();
                                if (ll.latitude != startLatLng.latitude && ll.longitude != startLatLng.longitude) {
                                    startMarker.setPosition(startLatLng);
                                }
                                startMarker.setVisibility(true);
                            }
                        }

                        if (globalTracksFilesIndex == null && tracksCount > 1) {
                            try {
                                int[] trackColorRGB = Util.color2argb(trackColor);
                                float[] trackColorHSV = Util.argb2hsvArray(trackColorRGB);
                                float markerHue = trackColorHSV[0];
                                setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker, markerHue);
                            } catch (IllegalArgumentException e) {
                                setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker);
                            }
                        } else {
                            setIconStartEndMarker(track, track.mStartMarker, track.mEndMarker);
                        }

                        if (!AppSettings.getInstance().mTrackLineSegments && (AppSettings.getInstance().mTrackLineData == 0 && track.hasData(0)
                                || AppSettings.getInstance().mTrackLineData == 1 && track.hasData(1)
                                || AppSettings.getInstance().mTrackLineData == 2 && track.hasData(2)
                                || AppSettings.getInstance().mTrackLineData == 3 && track.hasData(3)
                                || AppSettings.getInstance().mTrackLineData == 4 && track.hasData(4)
                                || AppSettings.getInstance().mTrackLineData == 5 && track.hasData(5)
                                || AppSettings.getInstance().mTrackLineData == 6 && track.hasData(6)
                                || AppSettings.getInstance().mTrackLineData == 7 && track.hasData(7)
                                )
                        ) {

                            if (track.mDataPolylines == null || recreateTrackPolylines) {

                                if (track.mDataPolylines != null) {
                                    for (int trackDataPolyline : track.mDataPolylines) {
                                        mMapWrapper.removePolyline(trackDataPolyline);
                                    }
                                    track.mDataPolylines.clear();
                                }

                                PolylineOptionsWrapper trackLine = new PolylineOptionsWrapper();
                                trackLine.setWidth(trackWidthPx);
                                trackLine.setClickable(true);
                                trackLine.setGeodesic(true);
                                trackLine.setZIndex(2.0f);
                                trackLine.getPoints().add(trackPoints.get(0).mLatLng);

                                track.mDataPolylines = new ArrayList<Integer>();

                                int ti1 = 1;
                                int displayTrackPointsPerCoordinate = Math.max(2, trackPoints.size() / ((int) Math.sqrt(trackPoints.size()) + 100));
                                TracksFiles allTracksFiles = AppState.getInstance().getAllTracksFiles();
                                boolean nth = AppSettings.getInstance().mTrackLineData == 1;
                                float trackLineDataMin = allTracksFiles.getDataColorMin(AppSettings.getInstance().mTrackLineData);
                                float trackLineDataSlice = allTracksFiles.getDataColorSlice(AppSettings.getInstance().mTrackLineData);
                                int di = 0;
                                float d = 0;
                                // each polyline piece is colored by the average data value of its points
                                while (ti1 < trackPoints.size()) {
                                    TrackPoint trackPoint = trackPoints.get(ti1);
                                    trackLine.getPoints().add(trackPoint.mLatLng);

                                    d += Unit.getInstance().convertCurrentTrackLineDataToCurrentUnits(trackPoint);
                                    di++;

                                    boolean trackPointReached = ti1 % displayTrackPointsPerCoordinate == 0;
                                    boolean trackPointIsLast = ti1 == trackPoints.size() - 1;
                                    boolean segmentEnd = track.mSegments.contains(ti1 + 1);

                                    if (trackPointReached || trackPointIsLast || segmentEnd) {
                                        d = d / di;

                                        trackLine.setColor(AppSettings.getInstance().getTrackDataColor(
                                                trackLineDataMin, trackLineDataSlice, d, nth));

                                        int trackDataPolylineIndex = mMapWrapper.addPolyline(trackLine);
                                        track.mDataPolylines.add(trackDataPolylineIndex);
                                        trackLine.getPoints().clear();

                                        if (trackPointReached || trackPointIsLast) {
                                            trackLine.getPoints().add(trackPoint.mLatLng);
                                        }

                                        di = 0;
                                        d = 0;
                                    }

                                    ti1++;
                                }

                            } else {

                                for (int trackDataPolyline : track.mDataPolylines) {
                                    PolylineWrapper polyline = mMapWrapper.getPolyline(trackDataPolyline);

                                    if (polyline != null) {
                                        polyline.setWidth(trackWidthPx);
                                        polyline.setVisibility(true);
                                    }
                                }

                            }

                        } else {

                            if (track.mDataPolylines != null) {
                                for (int trackDataPolyline : track.mDataPolylines) {
                                    mMapWrapper.removePolyline(trackDataPolyline);
                                }
                                track.mDataPolylines.clear();
                                track.mDataPolylines = null;
                            }

                            int trackSegmentsColor = Util.color2darkerColor(trackColor);

                            if (track.mPolylines == null) {

                                track.mPolylines = new ArrayList<Integer>();

                                for (int si = 0; si < track.mSegments.size(); si++) {

                                    PolylineOptionsWrapper trackLine = new PolylineOptionsWrapper();
                                    trackLine.setWidth(trackWidthPx);
                                    trackLine.setColor(AppSettings.getInstance().mTrackLineSegments && si % 2 == 1 ? trackSegmentsColor : trackColor);
                                    trackLine.setClickable(true);
                                    trackLine.setGeodesic(true);
                                    trackLine.setZIndex(2.0f);
                                    trackLine.setOutlineEnabledCheck(new PolylineOptionsWrapper.OutlineEnabledCheck() {
                                        @Override
                                        public int getOutlineColor() {
                                            return AppSettings.getInstance().mTrackOutline ? Color.WHITE : Color.TRANSPARENT;
                                        }

                                        @Override
                                        public int getOutlineWidth() {
                                            return AppSettings.getInstance().mTrackOutline ? (trackOutlineWidthDp / 2) : 0;
                                        }
                                    });

                                    List<TrackPoint> segmentTrackPoints = track.getSegmentTrackPoints(si);
                                    for (int ti1 = 0; ti1 < segmentTrackPoints.size(); ti1++) {
                                        trackLine.getPoints().add(segmentTrackPoints.get(ti1).mLatLng);
                                    }
                                    int trackSegmentPolylineIndex = mMapWrapper.addPolyline(trackLine);

                                    track.mPolylines.add(trackSegmentPolylineIndex);
                                }
                            } else {

                                for (int si = 0; si < track.mPolylines.size(); si++) {
                                    PolylineWrapper polyline = mMapWrapper.getPolyline(track.mPolylines.get(si));

                                    if (polyline != null) {
                                        polyline.setWidth(trackWidthPx);
                                        polyline.setColor(AppSettings.getInstance().mTrackLineSegments && si % 2 == 1 ? trackSegmentsColor : trackColor);
                                        polyline.setVisibility(true);
                                    }
                                }

                            }

                            if (AppSettings.getInstance().mTrackOutline) {
                                if (track.mPolylinesOutlines == null) {

                                    track.mPolylinesOutlines = new ArrayList<Integer>();

                                    for (int si = 0; si < track.mSegments.size(); si++) {

                                        PolylineOptionsWrapper trackLineOutline = new PolylineOptionsWrapper();
                                        trackLineOutline.setWidth(trackWidthPx + trackOutlineWidthPx);
                                        trackLineOutline.setColor(Color.WHITE);
                                        trackLineOutline.setClickable(true);
                                        trackLineOutline.setGeodesic(true);
                                        trackLineOutline.setZIndex(1.0f);
                                        trackLineOutline.setOutline(true);

                                        List<TrackPoint> segmentTrackPoints = track.getSegmentTrackPoints(si);
                                        for (int ti1 = 0; ti1 < segmentTrackPoints.size(); ti1++) {
                                            trackLineOutline.getPoints().add(segmentTrackPoints.get(ti1).mLatLng);
                                        }
                                        int trackSegmentPolylineOutlineIndex = mMapWrapper.addPolyline(trackLineOutline);

                                        track.mPolylinesOutlines.add(trackSegmentPolylineOutlineIndex);
                                    }
                                } else {
                                    for (int trackSegmentPolylineOutline : track.mPolylinesOutlines) {
                                        PolylineWrapper polyline = mMapWrapper.getPolyline(trackSegmentPolylineOutline);

                                        if (polyline != null) {
                                            polyline.setWidth(trackWidthPx + trackOutlineWidthPx);
                                            polyline.setColor(Color.WHITE);
                                            polyline.setVisibility(true);
                                            polyline.setOutline(true);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            ti = tracksFiles.getTrackNextIndex(ti);
        }

    }

    private void drawWaypoints(TracksFiles tracksFiles) {

        MarkerOptionsWrapper waypointMarker = new MarkerOptionsWrapper();
        waypointMarker.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1.0f);

        GlobalTracksFilesIndex wi = tracksFiles.getWaypointFirstIndex();

        while (wi != null) {
            Waypoint waypoint = tracksFiles.getWaypoint(wi);
            TracksFile tracksFile = tracksFiles.getTracksFileForWaypoint(waypoint);

            if (waypoint != null && waypoint.mVisible && tracksFile.mWaypointsVisible) {
                if (waypoint.mMarker == -1) {
                    waypointMarker.setIcon(MapMarker.getWaypointMarkerBitmap(this, waypoint));
                    waypointMarker.setTitle("");
                    waypointMarker.setSnippet("");
                    waypointMarker.setPosition(waypoint.mLatLng);

                    if (!waypoint.mName.equals("")) {
                        waypointMarker.setTitle(waypoint.mName);
                        if (!waypoint.mDesc.equals("")) {
                            waypointMarker.setSnippet(waypoint.mDesc);
                        }
                    } else if (!waypoint.mDesc.equals("")) {
                        waypointMarker.setTitle(waypoint.mDesc);
                    }

                    if (!waypointMarker.getTitle().equals("")) {
                        waypointMarker.setTitle(wi + "#" + waypointMarker.getTitle());
                    }

                    int waypointMarkerIndex = mMapWrapper.addMarker(waypointMarker);

                    waypoint.mMarker = waypointMarkerIndex;
                } else {
                    MarkerWrapper waypointMarkerWrapper = mMapWrapper.getMarker(waypoint.mMarker);
                    if (waypointMarkerWrapper != null) {
                        waypointMarkerWrapper.setVisibility(true);
                    }
                }
            }

            wi = tracksFiles.getWaypointNextIndex(wi);
        }
    }

    private float getBearing() {
        float bearing = (float) Math.toDegrees(mAzimuth) - mAzimuthCorrection;

        if (AppSettings.getInstance().mRotateCameraAccordingToGPS && mMapWrapper.isLocationValid()) {
            bearing = mMapWrapper.getLocation().getBearing();
        }

        return bearing;
    }

    // 0 = view, 1 = send stream, 2 = send text, 3 = send multiple, 4 = run with text, -1 = none
    public static int getIntentAction(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getPath() != null) {
            return 0;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
            return 1;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            return 2;
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getExtras() != null) {
            return 3;
        }

        if (Intent.ACTION_RUN.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            return 4;
        }

        return -1;
    }

    private Bitmap getMergedScreenshotBitmap(ScreenshotBitmaps screenshotBitmaps, Bitmap mapBitmap) {
        int offsetY = mapBitmap.getHeight();

        int mergedHeight = offsetY;
        if (screenshotBitmaps.mGraphBitmap != null) {
            mergedHeight += screenshotBitmaps.mGraphBitmap.getHeight();
        }
        if (screenshotBitmaps.mLineDataLegendBitmap != null) {
            mergedHeight += screenshotBitmaps.mLineDataLegendBitmap.getHeight();
        }

        Bitmap mergedBitmap = Bitmap.createBitmap(mapBitmap.getWidth(), mergedHeight, mapBitmap.getConfig());
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(mapBitmap, 0.0f, 0.0f, null);

        if (screenshotBitmaps.mGraphBitmap != null) {
            canvas.drawBitmap(screenshotBitmaps.mGraphBitmap, 0.0f, offsetY, null);
            offsetY += screenshotBitmaps.mGraphBitmap.getHeight();
        }

        if (screenshotBitmaps.mLineDataLegendBitmap != null) {
            canvas.drawBitmap(screenshotBitmaps.mLineDataLegendBitmap, 0.0f, offsetY, null);
        }

        return mergedBitmap;
    }

    private void hideOffTrackWarning() {
        if (mMapWrapper.isInited()) {
            mMapWrapper.hideOffTrackWarning();
        }
    }

    private boolean isLocationUpdatesNeeded() {
        return AppSettings.getInstance().mFollowGPSPosition
                || AppSettings.getInstance().mRotateMap && AppSettings.getInstance().mRotateCameraAccordingToGPS
                || AppSettings.getInstance().mWaypointNotification && AppState.getInstance().getNavigableTracksFiles().getWaypointsCount() > 0
                || isShowingGraph();
    }

    private boolean isShowingOffTrackWarning() {
        if (mMapWrapper.isInited()) {
            return mMapWrapper.isShowingOffTrackWarning();
        }

        return false;
    }

    private void offTrackWarningStart() {
        if (mOffTrackWarningTaskTimer == null && mOffTrackWarningTask == null) {
            mOffTrackWarningTaskTimer = new Timer();
            mOffTrackWarningTask = new OffTrackWarningTask();
            mOffTrackWarningTaskTimer.schedule(mOffTrackWarningTask, 20, 20);
        }
    }

    private void offTrackWarningStop() {
        if (mOffTrackWarningTask != null) {
            mOffTrackWarningTask.cancel();
            mOffTrackWarningTask = null;
        }

        if (mOffTrackWarningTaskTimer != null) {
            mOffTrackWarningTaskTimer.cancel();
            mOffTrackWarningTaskTimer.purge();
            mOffTrackWarningTaskTimer = null;
        }
    }

}
