/*
 * Track holds one track's points, its segment start indices and its summary statistics, and turns
 * them into what the map and detail screens show. It produces a cached PNG thumbnail of the path,
 * start and end marker options, statistics converted to the user's current units, and positions
 * looked up by distance, time or nearness to a point. Nothing in this class computes the statistic
 * fields; the getters only convert them through Unit at read time, so a unit change takes effect
 * without recomputation. mSegments lists the indices of points that begin a new segment, and both
 * preview drawing and segment duration rely on that. Most methods dereference mTrackPoints without
 * a null check.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerOptionsWrapper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import unnamed.FragmentTransactionHelper;

public class Track extends TrackBase implements TracksFileElement
{
    public String mName = "";
    public String mDesc = "";
    public ArrayList<String> mLinks = null;
    public float mLength = 0.0F;
    public float mElevationGain = 0.0F;
    public float mElevationLoss = 0.0F;
    /**
     * Minimum and maximum fields start at opposite extremes (-3.4028235E38F is -Float.MAX_VALUE),
     * so the first real value replaces them; if none arrives, the getters below convert the
     * sentinel as it stands.
     */
    public float mElevationMin = Float.MAX_VALUE;
    public float mElevationMax = -3.4028235E38F;
    public float mElevationDifference = 0.0F;
    public float mLengthElevationFlat = 0.0F;
    public float mLengthElevationGain = 0.0F;
    public float mLengthElevationLoss = 0.0F;
    public float mSpeedAvg = 0.0F;
    public float mSpeedMin = Float.MAX_VALUE;
    public float mSpeedMax = 0.0F;
    public float mElevationChangeMin = Float.MAX_VALUE;
    public float mElevationChangeMax = -3.4028235E38F;
    public float mSpeedChangeMin = Float.MAX_VALUE;
    public float mSpeedChangeMax = -3.4028235E38F;
    public float mCadenceAvg = 0.0F;
    public float mCadenceMin = Float.MAX_VALUE;
    public float mCadenceMax = 0.0F;
    public float mHeartRateAvg = 0.0F;
    public float mHeartRateMin = Float.MAX_VALUE;
    public float mHeartRateMax = 0.0F;
    public float mPowerAvg = 0.0F;
    public float mPowerMin = Float.MAX_VALUE;
    public float mPowerMax = 0.0F;
    public float mTemperatureAvg = 0.0F;
    public float mTemperatureMin = Float.MAX_VALUE;
    public float mTemperatureMax = -3.4028235E38F;
    public float mDuration = 0.0F;
    public float mDurationMovement = 0.0F;
    /**
     * Only getEndTimePoint guards against this list being null; the other methods assume it is
     * set.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;
    /**
     * Indices into mTrackPoints of points that start a new segment, in ascending order, as
     * getSegmentsDuration reads each entry up to the next one.
     */
    public ArrayList<Integer> mSegments = null;
    /**
     * PNG bytes of the last preview; it stays null when the track has fewer than two points or
     * bitmap creation failed.
     */
    public ByteArrayOutputStream mPreview = null;
    public int mDataSmoothed = 0;
    /**
     * Alpha-free colour the cached mPreview was drawn with, compared against the current colour to
     * decide whether to redraw.
     */
    private int mPreviewColor;

    public void generatePreview(TracksFile tracksFile, android.graphics.Point maxSize, GlobalTracksFilesIndex globalTracksFilesIndex)
    {
        // Alpha is removed so the cache comparison ignores it; the line paint later forces alpha
        // 255 anyway.
        int customColor = Util.removeAlpha(getColor(globalTracksFilesIndex));

        if (mPreviewColor == customColor && mPreview != null)
            return;

        // Any previous image is discarded before redrawing, so every early return below leaves
        // mPreview null rather than stale.
        if (mPreview != null)
        {
            try
            {
                mPreview.close();
            }
            catch (Exception e)
            {
                //
            }

            mPreview = null;
        }

        if (mTrackPoints.size() < 2)
            return;

        // The thumbnail is a quarter of the longer screen side wide and half that high, e.g. a
        // 1080x1920 screen gives 480x240.
        int maxWidth = (maxSize.y > maxSize.x ? maxSize.y : maxSize.x) / 4;
        int maxHeight = maxWidth / 2;

        ArrayList<PointF> points = new ArrayList<>();

        float maxViewX = 0, maxViewY = 0, minViewX = Float.MAX_VALUE, minViewY = Float.MAX_VALUE;
        for (int i = 0; i < mTrackPoints.size(); i++)
        {
            // Convert to a projection
            PointF p = new PointF();
            // p is shifted by 180 and scaled so a 360 span fills maxWidth; o is negated before
            // shifting by 90, so larger o lands higher on the canvas. With maxWidth 480, p = 0
            // maps to x = 240.
            p.x = (float) ((mTrackPoints.get(i).mLatLng.p + 180) * (maxWidth / 360f));
            p.y = (float) (((mTrackPoints.get(i).mLatLng.o * -1.0) + 90) * (maxHeight / 180f));

            minViewX = Math.min(minViewX, p.x);
            minViewY = Math.min(minViewY, p.y);

            points.add(p);
        }

        // Shifting by the minimums puts the top-left of the path at (0, 0), so maxViewX and
        // maxViewY become its width and height.
        for (int i = 0; i < points.size(); i++)
        {
            // Transform to an origin (0, 0)
            PointF p = points.get(i);
            p.x -= minViewX;
            p.y -= minViewY;

            maxViewX = Math.max(maxViewX, p.x);
            maxViewY = Math.max(maxViewY, p.y);
        }

        // A 5 px margin on every side leaves, for a 480x240 thumbnail, a 470x230 area for the
        // path.
        int margin = 5;
        int trackExtraHeight = maxHeight - margin * 2;
        int trackExtraWidth = maxWidth - margin * 2;

        // Scaling
        float zoom = Math.min((float) trackExtraWidth / maxViewX, (float) trackExtraHeight / maxViewY);

        // zoom takes the smaller ratio so the path fits both ways with its aspect kept. For an
        // extent of 20x100, zoom = min(23.5, 2.3) = 2.3 and shiftW = 470 - 46 + 5 = 429, which
        // pushes points right; the crop below removes that offset again.
        float shiftW = (trackExtraWidth - maxViewX * zoom) + margin;

        // Horizontal bounds of the scaled points
        minViewX = Float.MAX_VALUE;
        // Bounds are reset to measure the scaled horizontal extent, which sets the cropped bitmap
        // width.
        maxViewX = 0;

        for (int i = 0; i < points.size(); i++)
        {
            PointF p = points.get(i);

            // Coordinates are truncated to whole pixels; y is offset only by the margin, so the
            // path sits against the top margin.
            p.x = (int) (p.x * zoom + shiftW);
            p.y = (int) (p.y * zoom + margin);

            minViewX = Math.min(minViewX, p.x);
            maxViewX = Math.max(maxViewX, p.x);
        }

        // Only the width is cropped to the path; the height stays maxHeight. In the 20x100 example
        // the width is 46 + 10 = 56 px.
        int mainBmpWidth = (int) (maxViewX - minViewX + margin * 2);

        Bitmap mainBmp = Bitmap.createBitmap(mainBmpWidth, maxHeight, Bitmap.Config.ARGB_8888);

        if (mainBmp == null)
            return;

        Canvas canvas = new Canvas(mainBmp);

        // Filling with Color.TRANSPARENT keeps the background see-through, so the PNG shows only
        // the path.
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(false);
        bgPaint.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, mainBmpWidth, maxHeight, bgPaint);

        Paint fgPaint = new Paint();
        fgPaint.setColor(customColor);
        fgPaint.setAlpha(255);
        // A 6 px round-capped stroke makes consecutive short lines join without visible gaps at
        // the corners.
        fgPaint.setStrokeWidth(6);
        fgPaint.setStrokeCap(Paint.Cap.ROUND);

        int x1, x2, y1, y2;

        // Subtracting minViewX and adding the margin places the leftmost point exactly one margin
        // from the cropped bitmap's left edge.
        x1 = (int) (points.get(0).x - minViewX + margin);
        y1 = (int) (points.get(0).y);

        for (int i = 1; i < points.size(); i++)
        {
            x2 = (int) (points.get(i).x - minViewX + margin);
            y2 = (int) (points.get(i).y);

            // No line is drawn into a point that starts a new segment, so separate segments are
            // never bridged; contains scans mSegments once per point.
            if (!mSegments.contains(i))
                canvas.drawLine(x1, y1, x2, y2, fgPaint);

            x1 = x2;
            y1 = y2;
        }

        mPreview = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        mainBmp.compress(Bitmap.CompressFormat.PNG, 100, mPreview);

        // The colour is recorded only after a successful draw, so a failed attempt is retried on
        // the next call.
        mPreviewColor = customColor;

        savePreviewToCache(tracksFile);
    }

    /**
     * Results come in a fixed order: the track's own links, then links found in the track
     * description, then in the owning file's description, then, when mShowFlickrPhotos is set,
     * those from getPanoramioPhotosLinks. The first three kinds are tagged
     * "ONLY_NORMAL_SIZE_IMAGE". mLinks must be non-null.
     */
    public ArrayList<Pair<String, String>> getAllLinks(Activity activity)
    {
        // Links to photos (user photos and Panoramio photos)
        ArrayList<Pair<String, String>> links = new ArrayList<>();
        TracksFile tracksFile = getTracksFile();
        ArrayList<String> pictureLinksList;

        // Links of the track
        for (int i = 0; i < mLinks.size(); i++)
            links.add(new Pair<>(mLinks.get(i), "ONLY_NORMAL_SIZE_IMAGE"));

        // Photos in the track description
        pictureLinksList = Text.extractLinks(mDesc);
        for (int i = 0; i < pictureLinksList.size(); i++)
            links.add(new Pair<>(pictureLinksList.get(i), "ONLY_NORMAL_SIZE_IMAGE"));

        // Photos in the file description
        if (tracksFile != null)
        {
            pictureLinksList = Text.extractLinks(tracksFile.mDesc);
            for (int i = 0; i < pictureLinksList.size(); i++)
                links.add(new Pair<>(pictureLinksList.get(i), "ONLY_NORMAL_SIZE_IMAGE"));
        }

        // Panoramio photos
        if (AppSettings.getInstance().mShowFlickrPhotos)
            links.addAll(getPanoramioPhotosLinks(activity));

        return links;
    }

    /**
     * Codes: 1 speed, 4 cadence, 5 heart rate, 6 power, 7 temperature. Any other code, including
     * 0, 2 and 3, has no average here and returns 0.
     */
    public float getDataAvg(int dataType)
    {
        switch (dataType)
        {
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedAvg);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceAvg);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateAvg);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerAvg);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureAvg);
        }
        return 0;
    }

    /**
     * Adds code 0 (elevation), 2 (elevation change) and 3 (speed change) to the codes of
     * getDataAvg; unknown codes return 0.
     */
    public float getDataMax(int dataType)
    {
        switch (dataType)
        {
            case 0:
                return Unit.convertMetersToCurrentElevationUnits(mElevationMax);
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMax);
            case 2:
                return Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMax);
            case 3:
                return Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMax);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceMax);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMax);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerMax);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMax);
        }
        return 0;
    }

    /**
     * Uses the same code mapping as getDataMax, but reads the minimum fields.
     */
    public float getDataMin(int dataType)
    {
        switch (dataType)
        {
            case 0:
                return Unit.convertMetersToCurrentElevationUnits(mElevationMin);
            case 1:
                return Unit.convertMetersPerSecondToCurrentSpeedUnits(mSpeedMin);
            case 2:
                return Unit.convertAngleOfInclineToCurrentElevationChangeUnits(mElevationChangeMin);
            case 3:
                return Unit.convertAccelerationToCurrentSpeedChangeUnits(mSpeedChangeMin);
            case 4:
                return Unit.convertRpmToCurrentCadenceUnits(mCadenceMin);
            case 5:
                return Unit.convertBpmToCurrentHeartrateUnits(mHeartRateMin);
            case 6:
                return Unit.convertWattsToCurrentPowerUnits(mPowerMin);
            case 7:
                return Unit.convertCelsiusToCurrentTemperatureUnits(mTemperatureMin);
        }
        return 0;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    public float getElevationDifference() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationDifference);
    }

    public float getElevationGain() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationGain);
    }

    public float getElevationLoss() {
        return Unit.convertMetersToCurrentElevationUnits(mElevationLoss);
    }

    /**
     * The marker is centred on the last point by the 0.5 anchor, and its icon is decoded from
     * resources on every call.
     */
    public MarkerOptionsWrapper getEndBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getEndLatLng());
        markerOpt.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpt.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_map_marker_end));
        markerOpt.setAnchor(0.5f, 0.5f);

        return markerOpt;
    }

    public LatLng getEndLatLng()
    {
        return ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, mTrackPoints)).mLatLng;
    }

    /**
     * The title appends ": name" only when mName is non-empty. The z-index of 3 and the 0.8 alpha
     * under mTransparentMarkers apply only to this marker, not to the base marker.
     */
    public MarkerOptionsWrapper getEndMarkerOptions(ContextThemeWrapper ctw)
    {
        String endTime = getEndTime(ctw);
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getEndLatLng());
        markerOpt.setAlpha(AppSettings.getInstance().mTransparentMarkers ? 0.8f : 1);
        markerOpt.setTitle(ctw.getString(R.string.other_track_route_end) + (mName.equals("") ? "" : ": " + mName));
        // The snippet prefers the end time, falls back to the description, and always ends with
        // the formatted length; for example, with no time and an empty description it is just the
        // length.
        markerOpt.setSnippet((endTime.equals("") ? mDesc.equals("") || mDesc.equals("") ? "" : mDesc + "<br/>" : endTime + "<br/>") + formatLength(true));
        markerOpt.setZIndex(3.0f);
        markerOpt.setVisible(AppSettings.getInstance().mShowMarkers);
        markerOpt.setIcon(MapMarker.getDefaultMarkerBitmap());

        return markerOpt;
    }

    /**
     * Returns an empty string when no point carries a time, which getEndMarkerOptions relies on to
     * fall back to the description.
     */
    public String getEndTime(ContextThemeWrapper ctw)
    {
        TrackPoint tp = getEndTimePoint();

        if (tp != null)
            return Unit.formatTime(ctw, tp.mTime, tp.mLatLng, true, true, true);

        return "";
    }

    /**
     * Scans backwards and treats an mTime of 0 as missing. Returns null for a null or empty list,
     * or when no point has a time.
     */
    public TrackPoint getEndTimePoint()
    {
        if (mTrackPoints != null && mTrackPoints.size() > 0)
        {
            for (int i = mTrackPoints.size() - 1; i >= 0; i--)
                if (mTrackPoints.get(i).mTime != 0)
                    return mTrackPoints.get(i);
        }
        return null;
    }

    /**
     * The distance is converted to meters unless isMeters is set. The method returns null when
     * getPrevNextTrackPointsByDistanceFromStart yields fewer than two points.
     */
    public LatLng getLatLngByDistanceFromStart(float distanceFromStart, boolean isMeters)
    {
        float distance = isMeters ? distanceFromStart : Unit.convertCurrentDistanceUnitsToMeters(distanceFromStart, mLength);

        ArrayList<TrackPoint> points = getPrevNextTrackPointsByDistanceFromStart(distance);

        if (points.size() > 1)
        {
            // Linear interpolation between the previous and the next point
            TrackPoint prev = points.get(0);
            TrackPoint next = points.get(1);
            // Example: prev at 100 m, next at 300 m, target 150 m gives ratio 0.25, a quarter of
            // the way from prev to next.
            float ratio = (distance - prev.mDistanceFromStart) / (next.mDistanceFromStart - prev.mDistanceFromStart);

            // Both components are cast to float before interpolating, so the result has only float
            // precision.
            return new LatLng((float) (next.mLatLng.o - prev.mLatLng.o) * ratio + (float) prev.mLatLng.o,
                    (float) (next.mLatLng.p - prev.mLatLng.p) * ratio + (float) prev.mLatLng.p);
        }

        return null;
    }

    /**
     * Works like getLatLngByDistanceFromStart, but interpolates on mTimeFromStart instead of
     * distance.
     */
    public LatLng getLatLngByTimeFromStart(float timeFromStart)
    {
        ArrayList<TrackPoint> points = getPrevNextTrackPointsByTimeFromStart(timeFromStart);

        if (points.size() > 1)
        {
            // Linear interpolation between the previous and the next point
            TrackPoint prev = points.get(0);
            TrackPoint next = points.get(1);
            float ratio = (timeFromStart - prev.mTimeFromStart) / (next.mTimeFromStart - prev.mTimeFromStart);

            return new LatLng((float) (next.mLatLng.o - prev.mLatLng.o) * ratio + (float) prev.mLatLng.o,
                    (float) (next.mLatLng.p - prev.mLatLng.p) * ratio + (float) prev.mLatLng.p);
        }

        return null;
    }

    public float getLengthCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLength);
    }

    public float getLengthElevationFlatCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationFlat);
    }

    public float getLengthElevationGainCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationGain);
    }

    public float getLengthElevationLossCurrentDistanceUnit() {
        return Unit.convertMetersToCurrentDistanceUnits(mLengthElevationLoss);
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Linear scan using strict <, so on ties the earliest index wins; returns -1 for an empty
     * list.
     */
    public int getNearestPointIndex(LatLng latLng)
    {
        if (mTrackPoints.size() > 0)
        {
            int result = 0;

            for (int j = 1; j < mTrackPoints.size(); j++)
                if (Util.distance(mTrackPoints.get(j).mLatLng, latLng) < Util.distance(mTrackPoints.get(result).mLatLng,
                        latLng))
                    result = j;

            return result;
        }

        return -1;
    }

    /**
     * Only runs when isInside accepts the point. It first tries the line ending at the nearest
     * vertex, then the line starting there only if the first gave null, and falls back to the
     * vertex itself.
     */
    public LatLng getNearestPointLatLng(LatLng latLng)
    {
        if (isInside(latLng))
        {
            int nearestPointIndex = getNearestPointIndex(latLng);

            if (nearestPointIndex > -1)
            {
                LatLng nearestPoint = mTrackPoints.get(nearestPointIndex).mLatLng;

                LatLng nearestLine = null;

                // Checking between two points on a line
                if (nearestPointIndex > 0)
                    nearestLine = Util.pointOnLine(mTrackPoints.get(nearestPointIndex - 1).mLatLng, nearestPoint,
                            latLng);

                if (nearestPointIndex < (mTrackPoints.size() - 1) && nearestLine == null)
                    nearestLine = Util.pointOnLine(nearestPoint, mTrackPoints.get(nearestPointIndex + 1).mLatLng,
                            latLng);

                if (nearestLine != null)
                    return nearestLine;
                else
                    return nearestPoint;
            }
        }

        return null;
    }

    /**
     * Duration per one current distance unit, e.g. an mDuration of 3600 over a 10-unit track gives
     * 360.
     */
    public float getPace()
    {
        if (hasTimeData())
            return mDuration / Unit.convertMetersToCurrentDistanceUnits(mLength);

        return 0f;
    }

    /**
     * Same as getPace but uses mDurationMovement, so time spent stopped is left out.
     */
    public float getPaceMovement()
    {
        if (hasTimeData())
            return mDurationMovement / Unit.convertMetersToCurrentDistanceUnits(mLength);

        return 0f;
    }

    /**
     * Samples eight points spread evenly along the list. With 100 points the step is 14.29 and the
     * indices are 0, 14, 28, 42, 57, 71, 85, 99, the last forced to the final point. Each request
     * uses a box of ±0.025 around the sample's o and p. An empty list gives x = 0, which fails the
     * bounds check, so no request is made.
     */
    public ArrayList<Pair<String, String>> getPanoramioPhotosLinks(Activity activity)
    {
        ArrayList<Pair<String, String>> links = new ArrayList<>();

        LatLng mLatLngMax, mLatLngMin;
        ArrayList<Pair<String, String>> panoramioLinks;
        final double coef = 0.025;
        float step;
        int x;

        step = mTrackPoints.size() / 7f;

        for (int i = 0; i < 8; i++)
        {
            x = (int) (i * step);
            if (i == 7 || x >= mTrackPoints.size())
                x = mTrackPoints.size() - 1;

            if (x >= 0 && x < mTrackPoints.size())
            {
                mLatLngMin = new LatLng(mTrackPoints.get(x).mLatLng.o - coef, mTrackPoints.get(x).mLatLng.p - coef);
                mLatLngMax = new LatLng(mTrackPoints.get(x).mLatLng.o + coef, mTrackPoints.get(x).mLatLng.p + coef);

                panoramioLinks = Network.getPanoramioPhotosLinks(activity, mLatLngMin, mLatLngMax, 8);

                // Only the first pair not already collected is added, compared on both elements,
                // so each sample contributes at most one link and eight in total.
                for (int b = 0; b < panoramioLinks.size(); b++)
                {
                    if (!links.contains(panoramioLinks.get(b)))
                    {
                        links.add(panoramioLinks.get(b));
                        break;
                    }
                }
            }
        }

        return links;
    }

    /**
     * Sums the time span within each segment, from its first point to the point before the next
     * segment start, so gaps between segments are left out. For 10 points with segments [0, 5],
     * the sum is (t4 - t0) + (t9 - t5). Out-of-range indices are skipped.
     */
    public float getSegmentsDuration()
    {
        float duration = 0;
        int tpFrom;
        int tpTo;

        for (int i = 0; i < mSegments.size(); i++)
        {
            tpFrom = mSegments.get(i);

            if ((i + 1) < mSegments.size())
                tpTo = mSegments.get(i + 1) - 1;
            else
                tpTo = mTrackPoints.size() - 1;

            if (tpFrom >= mTrackPoints.size() || tpTo >= mTrackPoints.size())
                continue;

            duration += mTrackPoints.get(tpTo).mTimeFromStart - mTrackPoints.get(tpFrom).mTimeFromStart;
        }
        return duration;
    }

    public int getSmoothedData() {
        return mDataSmoothed;
    }

    /**
     * Mirrors getEndBaseMarkerOptions for the first point.
     */
    public MarkerOptionsWrapper getStartBaseMarkerOptions()
    {
        MarkerOptionsWrapper markerOpt = new MarkerOptionsWrapper();

        markerOpt.setPosition(getStartLatLng());
        markerOpt.setVisible(AppSettings.getInstance().mShowBaseMarkers);
        markerOpt.setIcon(BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_map_marker_start));
        markerOpt.setAnchor(0.5f, 0.5f);

        return markerOpt;
    }

    /**
     * ArrayList.get throws when there are no points, so callers need a non-empty track.
     */
    public LatLng getStartLatLng() {
        return mTrackPoints.get(0).mLatLng;
    }

}
