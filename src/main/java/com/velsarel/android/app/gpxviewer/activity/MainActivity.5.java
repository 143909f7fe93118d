package com.velsarel.android.app.gpxviewer.activity;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Graph;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener
{
    // Timer
    private UpdateGraphGPSMarkerTask mUpdateGraphGPSMarkerOnGraphTask = null;
    private Timer mUpdateGraphGPSMarkerOnGraphTaskTimer = null;

    // GPS speed
    private GaugeView mGaugeViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeedUnit = null;

    // Graph
    private ImageView mImageViewGraphTimeInGraph = null;
    private ImageView mImageViewGraphPin = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    private RelativeLayout mRelativeLayoutGraphSelection = null;

    // Rotation
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetometer = null;

    public class UpdateGraphGPSMarkerTask extends TimerTask
    {
        private UpdateGraphGPSMarkerTask()
        {
        }

        @Override
        public void run()
        {
            if (getIsActivityInForeground())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (MainActivity.this.isGPSEnabled())
                        {
                            MainActivity.invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                        }
                    }
                });
            }
        }
    }

    private void updateCameraOnlyRotate()
    {
        updateCameraOnlyRotate(-1);
    }

    private void updateGPSMarkerOnGraph()
    {
        if (!isShowingGraph())
        {
            return;
        }

        if (mGraph.getHeight() > 0)
        {
            if (!mMapWrapper.isLocationValid())
            {
                return;
            }
            else
            {
                // Only when the graph selection marker exists and is hidden
                if (mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker()) == null || mMapWrapper.getMarker(mMapWrapper.getMapGraphSelectionMarker()).getVisibility())
                {
                    return;
                }
            }

            Track track = mMapWrapper.getShowingGraphTrack();

            if (track != null)
            {
                LatLng postion = new LatLng(mMapWrapper.getLocation().getLatitude(), mMapWrapper.getLocation().getLongitude());

                if (track.isInside(postion) && shouldShowGPSMarkerOnGraph())
                {
                    // Get nearest track point
                    int nearestPointIdx = track.getNearestPointIndex(postion);

                    if (nearestPointIdx > -1)
                    {
                        LatLng nearestTrackPointLocation = track.mTrackPoints.get(nearestPointIdx).mLatLng;

                        float trackPointsLength = track.mLength;

                        LatLng projectedPintInLineIfExists = null;

                        float graphMarkerX = 0.0f;

                        if (nearestPointIdx > 0)
                        {
                            // Calculate if GPS point is on virtual line between points nearestPointIdx - 1 and nearestPointIdx
                            LatLng previousTrackPointLocation = track.mTrackPoints.get(nearestPointIdx - 1).mLatLng;

                            projectedPintInLineIfExists = Util.pointOnLine(previousTrackPointLocation, nearestTrackPointLocation, postion);

                            if (projectedPintInLineIfExists != null)
                            {
                                // P1, P2, nearestPointIdx - 1, nearestPointIdx
                                float distancePreviousPointToProjectedPoint = Util.distance(previousTrackPointLocation, projectedPintInLineIfExists);

                                if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                    track.hasTimeData())
                                {
                                    float distanceControlPointToPreviousPoint = Util.distance(previousTrackPointLocation, nearestTrackPointLocation);
                                    float control = distancePreviousPointToProjectedPoint / distanceControlPointToPreviousPoint;

                                    float previousTimeFromStart = track.mTrackPoints.get(nearestPointIdx - 1).mTimeFromStart;
                                    float nearestTimeFromStart = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;

                                    graphMarkerX = previousTimeFromStart + (nearestTimeFromStart - previousTimeFromStart) * control;
                                }
                                else
                                {
                                    graphMarkerX = track.mTrackPoints.get(nearestPointIdx - 1).mDistanceFromStart + distancePreviousPointToProjectedPoint;
                                    graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                                }
                            }
                        }

                        if (nearestPointIdx < track.mTrackPoints.size() - 1)
                        {
                            if (projectedPintInLineIfExists == null)
                            {
                                // Calculate if GPS point is on virtual line between points nearestPointIdx and nearestPointIdx + 1
                                LatLng nextTrackPointLocation = track.mTrackPoints.get(nearestPointIdx + 1).mLatLng;

                                projectedPintInLineIfExists = Util.pointOnLine(nearestTrackPointLocation, nextTrackPointLocation, postion);

                                if (projectedPintInLineIfExists != null)
                                {
                                    // P1, P2, nearestPointIdx, nearestPointIdx + 1
                                    float distanceNearPointNearToProjectedPoint = Util.distance(nearestTrackPointLocation, projectedPintInLineIfExists);

                                    if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                            track.hasTimeData())
                                    {
                                        float distanceNearestPointToNextPoint = Util.distance(nearestTrackPointLocation, nextTrackPointLocation);
                                        float control = distanceNearPointNearToProjectedPoint / distanceNearestPointToNextPoint;

                                        float nearestTimeFromStart = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;
                                        float nextTimeFromStart = track.mTrackPoints.get(nearestPointIdx + 1).mTimeFromStart;

                                        graphMarkerX = nearestTimeFromStart + (nextTimeFromStart - nearestTimeFromStart) * control;
                                    }
                                    else
                                    {
                                        graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mDistanceFromStart + distanceNearPointNearToProjectedPoint;
                                        graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                                    }
                                }
                            }
                        }

                        // P1
                        if (projectedPintInLineIfExists == null)
                        {
                            projectedPintInLineIfExists = nearestTrackPointLocation;

                            if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) &&
                                track.hasTimeData())
                            {
                                graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mTimeFromStart;
                            }
                            else
                            {
                                graphMarkerX = track.mTrackPoints.get(nearestPointIdx).mDistanceFromStart;
                                graphMarkerX = Unit.convertMetersToCurrentDistanceUnits(graphMarkerX, trackPointsLength);
                            }
                        }

                        final float MAGNET_LINE_CONST_METERS = 500.0f; // Maximal distance between the position and the projected point

                        if (projectedPintInLineIfExists != null && Util.distance(postion, projectedPintInLineIfExists) <= MAGNET_LINE_CONST_METERS)
                        {
                            Graph.GraphData graphData = mMapWrapper.getShowingGraphData();

                            Axis graphXAxis = graphData.mData.getAxisXBottom();
                            Axis graphYAxis = graphData.mData.getAxisYLeft() != null ? graphData.mData.getAxisYLeft() : graphData.mData.getAxisYRight();

                            SimpleAxisValueFormatter labelXValueFormatter = (SimpleAxisValueFormatter)graphXAxis.getFormatter();
                            SimpleAxisValueFormatter labelYValueFormatter = (SimpleAxisValueFormatter)graphYAxis.getFormatter();

                            ChartComputator computator = mGraph.getChartComputator();
                            Rect contentRect = computator.getContentRectMinusAllMargins();

                            List<PointValue> values = graphData.mData.getLines().get(graphData.mFirstDataLineIdx).getValues();

                            for(int valueItx = 1; valueItx < values.size(); valueItx++)
                            {
                                PointValue point2 = values.get(valueItx);

                                if (point2.getX() > graphMarkerX)
                                {
                                    PointValue point1 = values.get(valueItx - 1);

                                    int graphMarkerRawX = (int)computator.computeRawX(graphMarkerX);

                                    float graphMarkerControl = (graphMarkerX - point1.getX()) / (point2.getX() - point1.getX());

                                    updateGraphSelection(computator, contentRect, graphXAxis, graphYAxis, labelXValueFormatter, labelYValueFormatter, point2, point1, graphMarkerRawX, graphMarkerControl);

                                    showGraphSelection(true);

                                    if (AppSettings.getInstance().mTrackMapGraphDataZooming &&
                                        AppSettings.getInstance().mFollowGPSPosition)
                                    {
                                        float centerX = point1.getX() + (point2.getX() - point1.getX()) * graphMarkerControl;
                                        float centerY = point1.getY() + (point2.getY() - point1.getY()) * graphMarkerControl;
                                        mGraph.moveToWithAnimation(centerX, centerY);
                                    }

                                    break;
                                }
                            }

                            return;
                        }
                    }
                }

                showGraphSelection(false);
            }
        }
    }

    private void updateGraphGPSMarkerOnGraphStart()
    {
        // If there is no timer, create new timer and task
        if (mUpdateGraphGPSMarkerOnGraphTaskTimer == null &&
            mUpdateGraphGPSMarkerOnGraphTask == null)
        {
            mUpdateGraphGPSMarkerOnGraphTaskTimer = new Timer();
            mUpdateGraphGPSMarkerOnGraphTask = new UpdateGraphGPSMarkerTask();

            final int CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS = 2000;

            mUpdateGraphGPSMarkerOnGraphTaskTimer.schedule(mUpdateGraphGPSMarkerOnGraphTask, CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS, CHECK_MAPS_FOR_GPS_SIGNAL_RATE_IN_MS);
        }
    }

    private void updateGraphGPSMarkerOnGraphStop()
    {
        // Cancel the task
        if (mUpdateGraphGPSMarkerOnGraphTask != null)
        {
            mUpdateGraphGPSMarkerOnGraphTask.cancel();
            mUpdateGraphGPSMarkerOnGraphTask = null;
        }

        // Stop the current timer
        if (mUpdateGraphGPSMarkerOnGraphTaskTimer != null)
        {
            mUpdateGraphGPSMarkerOnGraphTaskTimer.cancel();
            mUpdateGraphGPSMarkerOnGraphTaskTimer.purge();
            mUpdateGraphGPSMarkerOnGraphTaskTimer = null;
        }
    }

    private void updateGraphSelection(ChartComputator computator, Rect contentRect, Axis graphXAxis, Axis graphYAxis, SimpleAxisValueFormatter labelXValueFormatter, SimpleAxisValueFormatter labelYValueFormatter, PointValue right, PointValue left, int graphMarkerRawX, float graphMarkerControl)
    {
        float graphMarkerRightAndLeftDistX = right.getX() - left.getX();
        float graphMarkerX = left.getX() + graphMarkerRightAndLeftDistX * graphMarkerControl;

        float graphMarkerLeftY = computator.computeRawY(left.getY());
        float graphMarkerRightY = computator.computeRawY(right.getY());
        float graphMarkerRightAndLeftDistY = graphMarkerRightY - graphMarkerLeftY;
        int graphMarkerY = (int)(graphMarkerLeftY + graphMarkerRightAndLeftDistY * graphMarkerControl);

        float graphMarkerRightAndLeftValuesDistY = right.getY() - left.getY();
        float graphMarkerRawY = left.getY() + graphMarkerRightAndLeftValuesDistY * graphMarkerControl;

        DisplayMetrics dm = Util.getDisplayMetrics(this);

        final int markerHalfSize = Util.dpToPx(dm, 3);
        final int graphLabelHorizontalPadding = Util.dpToPx(dm, 6);

        final int measureSpecMode = View.MeasureSpec.makeMeasureSpec(Util.getDisplaySize(this).x, View.MeasureSpec.AT_MOST);
        final int measureSpecModeUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Move selection icon
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mRelativeLayoutGraphSelection.getLayoutParams();

        layoutParams.setMargins(graphMarkerRawX - markerHalfSize,
                                graphMarkerY - markerHalfSize,
                                0,
                                mGraph.getHeight() - contentRect.bottom);

        mRelativeLayoutGraphSelection.setLayoutParams(layoutParams);

        // Set label X
        char[] labelXChars = new char[graphXAxis.getMaxLabelChars() + 10];
        float labelXNumber = graphMarkerX;

        final int FORMAT_X_PRECISION = 1;
        Track showingGraphTrack = mMapWrapper.getShowingGraphTrack();
        float xAxisUnitConversion = showingGraphTrack != null ? showingGraphTrack.mLength : 1.0f;

        DistanceUnits distanceUnits = Unit.resolveDistanceUnits(xAxisUnitConversion);

        int formatXPrecision = distanceUnits == DistanceUnits.KILOMETERS ||
                distanceUnits == DistanceUnits.MILES ||
                distanceUnits == DistanceUnits.NAUTICAL_MILES ? FORMAT_X_PRECISION : 0;

        labelXValueFormatter.formatValueForAutoGeneratedAxis(labelXChars, labelXNumber, formatXPrecision);

        layoutParams = (RelativeLayout.LayoutParams)mTextViewGraphLabelX.getLayoutParams();

        layoutParams.setMargins(0,
                                0,
                                mGraph.getWidth() - graphMarkerRawX + graphLabelHorizontalPadding,
                                mGraph.getHeight() - contentRect.bottom);

        mTextViewGraphLabelX.setLayoutParams(layoutParams);
        mTextViewGraphLabelX.setText(String.valueOf(labelXChars));
        mTextViewGraphLabelX.measure(measureSpecMode, measureSpecModeUnspecified);

        // Set label Y
        char[] labelYChars = new char[graphYAxis.getMaxLabelChars() + 10];
        float labelYNumber = graphMarkerRawY;

        final int FORMAT_Y_PRECISION = 0;

        labelYValueFormatter.formatValueForAutoGeneratedAxis(labelYChars, labelYNumber, FORMAT_Y_PRECISION);
        mTextViewGraphLabelY.setText(String.valueOf(labelYChars));
        mTextViewGraphLabelY.measure(measureSpecMode, measureSpecModeUnspecified);

        layoutParams = (RelativeLayout.LayoutParams)mTextViewGraphLabelY.getLayoutParams();

        int marginTop = Math.max(0, graphMarkerY - mTextViewGraphLabelY.getMeasuredHeight() / 2);
        int marginBottom = contentRect.bottom - mTextViewGraphLabelX.getMeasuredHeight() - mTextViewGraphLabelY.getMeasuredHeight();

        layoutParams.setMargins(0,
                               Math.min(marginTop, marginBottom),
                                mGraph.getWidth() - graphMarkerRawX + graphLabelHorizontalPadding,
                                mGraph.getHeight() - contentRect.bottom);

        mTextViewGraphLabelY.setLayoutParams(layoutParams);
    }

    private void updateGraphZooming()
    {
        if (AppSettings.getInstance().mTrackMapGraphDataZooming)
        {
            mGraph.setZoomEnabled(true);
            mGraph.setZoomType(ZoomType.HORIZONTAL);
        }
        else
        {
            mGraph.setZoomEnabled(false);
            mGraph.setZoomLevel(0.0f, 0.0f, 1.0f);
        }
    }

    private void updateLatLngToMinMarkerDistance(final Track track, Point point)
    {
        LatLng minLatLng = null;

        if (track != null && track.mTrackPoints != null)
        {
            if (track.mTrackPoints.size() > 0 &&
                Util.distance(track.mTrackPoints.get(0).mLatLng, point.mLatLng) < 5.0f)
            {
                minLatLng = track.mTrackPoints.get(0).mLatLng;
            }
            else if (track.mTrackPoints.size() > 1 &&
                     Util.distance(track.mTrackPoints.get(track.mTrackPoints.size() - 1).mLatLng, point.mLatLng) < 5.0f)
            {
                minLatLng = track.mTrackPoints.get(track.mTrackPoints.size() - 1).mLatLng;
            }
        }

        if (minLatLng != null)
        {
            // #2. Calculate vector from the first track point or last track point to POI
            double vx = point.mLatLng.latitude - minLatLng.latitude;
            double vy = point.mLatLng.longitude - minLatLng.longitude;

            // #3. Special case = in same coordinates
            vx = (vx == 0) ? 1 : vx;
            vy = (vy == 0) ? 1 : vy;

            // #4. Calculate vector length of latitude and longitude
            double vxyLen = Math.sqrt(vx * vx + vy * vy);

            // #5. Move the point away from the track point by a fixed offset in degrees
            double tx = point.mLatLng.latitude + vx / vxyLen * 4.5232494013400496e-05;
            double ty = point.mLatLng.longitude + vy / vxyLen * 4.5232494013400496e-05;

            point.mLatLng = new LatLng(tx, ty);
        }
    }

    private void updateRotateMap()
    {
        if ((AppSettings.getInstance().mRotateMap))
        {
            if (mSensorAccelerometer == null || mSensorMagnetometer == null)
            {
                if (!AppSettings.getInstance().mRotateCameraAccordingToGPS)
                {
                    showOrientationSensorErrorDialog();
                }
            }

            registerOrientationListener();
        }
        else
        {
            unregisterOrientationListener();
        }
    }

    private void updateSpeed(Location location)
    {
        if (mMapWrapper.isInited() && isGPSEnabled() && Util.isLocationValid(location))
        {
            final int speed = Math.round(Unit.convertMetersPerSecondToCurrentSpeedUnits(location.getSpeed()));

            if (mGaugeViewSpeed != null)
            {
                mGaugeViewSpeed.setValue(speed, true);
            }

            if (mStrokeTextViewSpeed != null)
            {
                mStrokeTextViewSpeed.setText(Unit.formatSpeed(speed, false, false));
            }

            if (mStrokeTextViewSpeedUnit != null)
            {
                mStrokeTextViewSpeedUnit.setText(Unit.getInstance().getCurrentSpeedUnitsShort());
            }
        }
    }

    private void updateStatusImageViewGraphPin()
    {
        if (AppSettings.getInstance().mTrackMapGraphPin)
        {
            mImageViewGraphPin.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
            mImageViewGraphPin.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
    }

    private void updateStatusImageViewGraphTimeInGraph()
    {
        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis))
        {
            mImageViewGraphTimeInGraph.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
            mImageViewGraphTimeInGraph.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
    }

}
