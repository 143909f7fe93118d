/*
 * Draws a track's data as a graph of up to two value series into a bitmap, and provides helpers
 * for track colour, cache file paths, neighbour-point lookup, segment slicing and label text.
 * generateGraph asks a DataGenerateGraphCallbacks object for the bitmap and for each series'
 * values, ranges, colours and number formatting. It draws the frame, grid, axis labels and both
 * series against elapsed time or distance, then returns the bitmap through saveBitmap. The x axis
 * setting comes from AppSettings and falls back to distance whenever the track has no time data.
 * Drawing reads the public fields mLength, mDuration, mStartTimeMillis and mTrackPoints, so these
 * must be filled before a graph is generated.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

import unnamed.FragmentTransactionHelper;
import unnamed.CacheKeyHasher;

public class Track extends TrackBase implements TracksFileElement {

    /**
     * Total track length, in the same unit as TrackPoint.mDistanceFromStart, because the graph
     * divides the plot width by it to place points by distance.
     */
    public float mLength = 0;
    /**
     * Sets the span of a time x axis: a 3600 s track split into 8 parts gives grid steps of 450 s.
     */
    public float mDuration = 0;                             // [s]
    /**
     * Epoch time of the first point; TIME axis labels add the step offset in seconds, times 1000,
     * to this value.
     */
    public long mStartTimeMillis = 0;                       // [ms]
    /**
     * getColor returns mColor when this is CUSTOM, or when it is FILE and the custom track colour
     * setting is on.
     */
    public TrackCustomColorType mCustomColor = TrackCustomColorType.NONE;
    public int mColor = 0;
    /**
     * Must be ordered by distance and by time from start for the binary searches below; the graph
     * uses the same index i for a point and for the callbacks' data value i.
     */
    public ArrayList<TrackPoint> mTrackPoints = null;

    /**
     * Written through the static setters at the end of the class.
     */
    private boolean mGraphElevationSpeedWithSpeed = false;
    private boolean mGraphElevationChangeSpeedChangeWithSpeed = false;

    private TrackGraphXAxis mGraphElevationChangeSpeedChangeXAxis;

    /**
     * Draws the graph of the track data into a bitmap created and saved by the given callbacks.<br>
     * An existing graph is cleared first.<br>
     */
    private void generateGraph(android.graphics.Point size, final ContextThemeWrapper context, final DataGenerateGraphCallbacks callbacks) {
        // The previous graph is cleared before a new bitmap is requested.
        if (callbacks.getGraph() != null) {
            callbacks.clearGraph();
        }

        // Generate Graph Bitmap scaled down
        size = new android.graphics.Point(size);
        // Works on a copy so the caller's Point is not changed; integer math scales 800x400 to
        // 600x300.
        size.x = (size.x * 3) / 4;
        size.y = (size.y * 3) / 4;

        // If no bitmap can be created, nothing is drawn and saveBitmap is never called.
        Bitmap bitmap = callbacks.createBitmap(size);
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // canvas theme - define scalable Text Size for Graph
        final float TEXT_SIZE = width / 44.0f;
        // All sizes scale with the bitmap width. For 600x300: text size 13.6, OFFSET about 11.3,
        // frame x from 60 to 540, frame y from about 24.9 to 270, which leaves a title row above
        // the frame.
        float OFFSET = width / 53.0f;

        // border lines Offsets
        float LEFT_LINE_OFFSET = width * 0.10f;
        float RIGHT_LINE_OFFSET = width - LEFT_LINE_OFFSET;
        float TOP_LINE_OFFSET = TEXT_SIZE + OFFSET;
        float BOTTOM_LINE_OFFSET = height - height * 0.10f;

        // canvas
        Canvas canvas = new Canvas(bitmap);

        // canvas paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(TEXT_SIZE);

        // Erase old Bitmap - transparent rectangle
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);
        // Fills the whole bitmap with a fully transparent colour before anything else is drawn.
        canvas.drawRect(0, 0, width, height, paint);

        // One theme colour is used for the title, the frame and the x axis values.
        int labelTextColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

        // x axis texts
        String labelText;
        // A time or duration title needs both the setting and time data; otherwise the length
        // title is used, with the unit suited to mLength.
        if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && hasTimeData()) {
            labelText = context.getString(R.string.graph_label_time);

        } else if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DURATION && hasTimeData()) {
            labelText = context.getString(R.string.graph_label_duration);

        } else {
            Unit unit = Unit.getInstance();
            // Formats the length title with the short distance unit that Unit picks for mLength.
            labelText = String.format(context.getString(R.string.graph_label_length), unit.getCurrentDistanceUnitsShort(mLength));
        }


        float labelWidth = paint.measureText(labelText);

        // Draw Length, Time or Duration Label
        paint.setColor(labelTextColor);
        // The title is centred; the series labels below are placed against its left and right
        // edges.
        float labelX = width * 0.5f - labelWidth * 0.5f;
        canvas.drawText(labelText, labelX, paint.getTextSize(), paint);

        if (callbacks.hasFirstData()) {

            // First data label left of the x axis label
            String firstDataLabel = callbacks.getFirstDataLabel(context);
            float firstDataLabelWidth = paint.measureText(firstDataLabel);

            // Draw first data label
            paint.setColor(callbacks.getFirstDataColorLoss());
            // Right-aligns the first series label so that it ends OFFSET pixels left of the title.
            canvas.drawText(firstDataLabel, labelX - firstDataLabelWidth - OFFSET, paint.getTextSize(), paint);
        }

        if (callbacks.hasSecondData()) {

            // Second data label right of the x axis label
            String secondDataLabel = callbacks.getSecondDataLabel(context);

            // Draw second data label
            paint.setColor(callbacks.getSecondDataColorLoss());
            // The second series label starts OFFSET pixels after the right edge of the title.
            canvas.drawText(secondDataLabel, labelX + labelWidth + OFFSET, paint.getTextSize(), paint);
        }


        // draw frame (left, right, bottom lines)
        paint.setColor(labelTextColor);
        // Only the left, right and bottom edges are drawn; the top of the frame stays open.
        canvas.drawLine(LEFT_LINE_OFFSET, TOP_LINE_OFFSET, LEFT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);    // left line
        canvas.drawLine(RIGHT_LINE_OFFSET, TOP_LINE_OFFSET, RIGHT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);  // right line
        canvas.drawLine(LEFT_LINE_OFFSET, BOTTOM_LINE_OFFSET, RIGHT_LINE_OFFSET, BOTTOM_LINE_OFFSET, paint);    // bottom line


        // Variable for x axis marker positions
        float lengthInterval = 0.0f;
        float lengthIntervalUnit = 0.0f;
        float intervalPosition = 0.0f;
        String labelTextX = "";

        // The same test as the title. It decides whether the grid and both series are placed by
        // time or by distance, and it is reused in the drawing loops to skip points that have no
        // time.
        boolean timeTrackPointsExists = TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData();

        if (timeTrackPointsExists) {

            // Without a start time point no vertical grid or time labels are drawn, but the series
            // below are still placed by time.
            if (getStartTimePoint() != null) {

                // A TIME axis in 12-hour format gets 6 steps instead of 8; for a 3600 s track that
                // gives 600 s steps instead of 450 s.
                int timeIntervalPartsOnX = 8;

                if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME && !AppSettings.getInstance().mHour24Format) {
                    timeIntervalPartsOnX = 6; // 12h interval
                }

                // Seconds per grid step; each label shows i times this value.
                final float timeInterval = mDuration / timeIntervalPartsOnX;
                float timePointPositionOnX;
                // Pixels between grid lines, for example (540 - 60) / 8 = 60.
                final float INTER_DISTANCE_LINES = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / timeIntervalPartsOnX;

                // Draws only the parts - 1 inner lines, because the frame edges mark the start and
                // the end.
                for (int i = 1; i < timeIntervalPartsOnX; i++) {
                    // time lines - Calculate marker x positions
                    timePointPositionOnX = i * INTER_DISTANCE_LINES + LEFT_LINE_OFFSET;

                    // Make Grid Marker Lines in Color Gray
                    paint.setColor(Color.GRAY);

                    // draw time lines
                    canvas.drawLine(timePointPositionOnX, TOP_LINE_OFFSET, timePointPositionOnX, BOTTOM_LINE_OFFSET, paint);

                    // paint size value - time or duration
                    paint.setColor(labelTextColor);

                    // Get partial time interval label
                    intervalPosition = i * timeInterval;

                    // Prepare label - time or duration
                    String intervalPositionStr;
                    // TIME labels show clock time: with a step of 450 s, the third line adds
                    // 1350000 ms to mStartTimeMillis. The position at that time is also passed to
                    // formatTime.
                    if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.TIME) {

                        // Get equivalent position by time
                        LatLng trackPointTimeLatLng = getLatLngByTimeFromStart(intervalPosition);
                        // Milliseconds since first TrackPoint
                        long timeMillisFromFirstPoint = (long) (1000 * intervalPosition);
                        long equivalentTimeMillisFromEpoch = mStartTimeMillis + timeMillisFromFirstPoint;

                        intervalPositionStr = Unit.formatTime(context, equivalentTimeMillisFromEpoch, trackPointTimeLatLng, false, true, false);

                    } else {
                        // DURATION labels show the elapsed seconds at the line.
                        intervalPositionStr = Unit.formatDuration(intervalPosition, false);
                    }

                    // Label middle under time lines
                    float labelTextWidth = paint.measureText(intervalPositionStr);
                    // Each label is centred on its grid line, with its baseline one text height
                    // plus 6 px below the bottom edge.
                    canvas.drawText(intervalPositionStr, timePointPositionOnX - labelTextWidth * 0.5f, paint.getTextSize() + BOTTOM_LINE_OFFSET + 6, paint);
                }
            }
        } else {
            final float ELEVATION_INTERVAL_PARTS = 8.0f;

            // lengthInterval is in the current display unit and sets the decimals;
            // lengthIntervalUnit is in mLength's unit. formatDistance receives both.
            lengthInterval = getLengthCurrentDistanceUnit() / ELEVATION_INTERVAL_PARTS;
            lengthIntervalUnit = mLength / ELEVATION_INTERVAL_PARTS;

            final float INTER_DISTANCE_LINES = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / ELEVATION_INTERVAL_PARTS;

            float lengthPositionOnX;
            String labelTextUnitX = "";

            // Formatting text value by interval
            if (lengthInterval < 0.01f) {
                labelTextUnitX = "%.3f";
            } else if (lengthInterval < 0.1f) {
                labelTextUnitX = "%.2f";
            } else if (lengthInterval < 1) {
                labelTextUnitX = "%.1f";
            } else {
                labelTextUnitX = "%.0f";
            }

            // The float bound 8.0f still limits i to 1 through 7.
            for (int i = 1; i < ELEVATION_INTERVAL_PARTS; i++) {
                // Calculate marker x positions
                lengthPositionOnX = i * INTER_DISTANCE_LINES + LEFT_LINE_OFFSET;

                // Make Grid Marker Lines in Color Gray
                paint.setColor(Color.GRAY);

                // draw length lines
                canvas.drawLine(lengthPositionOnX, TOP_LINE_OFFSET, lengthPositionOnX, BOTTOM_LINE_OFFSET, paint);

                paint.setColor(labelTextColor);

                // The value at line i is i times the step; with a step of 2.5 the labels run 2.5,
                // 5, 7.5 and so on.
                labelTextX = Unit.formatDistance(i * lengthInterval, i * lengthIntervalUnit, false, labelTextUnitX);

                // Label middle under length lines
                float labelTextWidth = paint.measureText(labelTextX);
                canvas.drawText(labelTextX, lengthPositionOnX - labelTextWidth * 0.5f, paint.getTextSize() + BOTTOM_LINE_OFFSET + 6, paint);
            }
        }


        // y axis texts marker positions

        float dimensionPositionOnY = 0;

        // The plot height is split into four bands, which needs three inner horizontal lines.
        final float DATA_INTERVAL_PARTS = 4.0f;

        // For a frame from about 24.9 to 270 each band is about 61.3 px high.
        final float INTER_DATA_LINES = (BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / DATA_INTERVAL_PARTS;

        // horizontal grid lines
        for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
            paint.setColor(Color.GRAY);
            // Lines are counted upward from the bottom edge, because canvas y grows downward.
            dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;
            canvas.drawLine(LEFT_LINE_OFFSET, dimensionPositionOnY, RIGHT_LINE_OFFSET, dimensionPositionOnY, paint);
        }

        float dimensionInterval = 0;
        float dimensionValue = 0;

        String labelTextUnitY = "";
        String labelTextY;

        // first data Y axis label
        if (callbacks.hasFirstData()) {

            // First series values are centred in the left margin, at x 30 for a 60 px margin.
            float firstDataLabelOffset = LEFT_LINE_OFFSET / 2.0f;

            paint.setColor(callbacks.getFirstDataColorLoss());

            // Labels use the true variant of the callbacks' min, max and difference; the plotted
            // line below uses the false variant.
            dimensionInterval = callbacks.getFirstDataDifference(true) / DATA_INTERVAL_PARTS;

            if (dimensionInterval < 0.01f) {
                labelTextUnitY = "%.3f";
            } else if (dimensionInterval < 0.1f) {
                labelTextUnitY = "%.2f";
            } else if (dimensionInterval < 1) {
                labelTextUnitY = "%.1f";
            } else {
                labelTextUnitY = "%.0f";
            }

            // If there is no difference for example elevation Y axis label like 1 1 1 1 1
            if (dimensionInterval == 0) {
                labelTextUnitY = "%.1f";
            }

            float firstDataMin = callbacks.getFirstDataMin(true);
            float firstDataMax = callbacks.getFirstDataMax(true);

            // Min Value under the bottom line
            dimensionValue = firstDataMin;

            // formatFirstData to Label text bottom left
            labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

            // Label left under center
            float firstDataLabelWidth = paint.measureText(labelTextY);

            // Moving the baseline down half a text height roughly centres the text on the bottom
            // edge.
            canvas.drawText(labelTextY, firstDataLabelOffset - firstDataLabelWidth / 2.0f, paint.getTextSize() / 2.0f + BOTTOM_LINE_OFFSET, paint);

            // Max Value over the top line
            dimensionValue = firstDataMax;

            // formatFirstData to Label text top left
            labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

            // Label left above center
            firstDataLabelWidth = paint.measureText(labelTextY);

            // The maximum is centred on the frame's top edge in the same way.
            canvas.drawText(labelTextY, firstDataLabelOffset - firstDataLabelWidth / 2.0f, paint.getTextSize() / 2.0f + TOP_LINE_OFFSET, paint);

            // values at the grid lines

            for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
                paint.setColor(callbacks.getFirstDataColorLoss());

                // first data value on y position
                dimensionValue = dimensionInterval * i + firstDataMin;

                labelTextY = callbacks.formatFirstData(dimensionValue, false, labelTextUnitY);

                // calculate y axis marker position for left data label
                dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;

                // draw first data label for center of line
                float labelTextWidth = paint.measureText(labelTextY);
                canvas.drawText(labelTextY, firstDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + dimensionPositionOnY, paint);
            }
        }

        // second data Y axis label
        if (callbacks.hasSecondData()) {

            // x position of the second data labels, right of the frame
            float secondDataLabelOffset = (width - RIGHT_LINE_OFFSET) / 2.0f + RIGHT_LINE_OFFSET;
            paint.setColor(callbacks.getSecondDataColorLoss());

            dimensionInterval = callbacks.getSecondDataDifference(true) / DATA_INTERVAL_PARTS;

            // Reset because the first series branch may already have set this format.
            labelTextUnitY = "";

            if (dimensionInterval < 0.01f) {
                labelTextUnitY = "%.3f";
            } else if (dimensionInterval < 0.1f) {
                labelTextUnitY = "%.2f";
            } else if (dimensionInterval < 1) {
                labelTextUnitY = "%.1f";
            } else {
                labelTextUnitY = "%.0f";
            }

            // If there is no difference for example elevation Y axis label like 1 1 1 1 1
            if (dimensionInterval == 0) {
                labelTextUnitY = "%.1f";
            }

            float secondDataMin = callbacks.getSecondDataMin(true);
            float secondDataMax = callbacks.getSecondDataMax(true);

            // Min Value under the bottom line
            dimensionValue = secondDataMin;

            // formatSecondData to Label text bottom right
            labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

            // Label right under center
            float labelTextWidth = paint.measureText(labelTextY);

            canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + BOTTOM_LINE_OFFSET, paint);

            // Max Value over the top line
            dimensionValue = secondDataMax;

            // formatSecondData to Label text top right
            labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

            // Label right above center
            labelTextWidth = paint.measureText(labelTextY);

            canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + TOP_LINE_OFFSET, paint);

            // values at the grid lines
            for (int i = 1; i < DATA_INTERVAL_PARTS; i++) {
                paint.setColor(callbacks.getSecondDataColorLoss());

                // second data value on y position
                dimensionValue = dimensionInterval * i + secondDataMin;

                labelTextY = callbacks.formatSecondData(dimensionValue, false, labelTextUnitY);

                // calculate y axis marker position for right data label
                dimensionPositionOnY = BOTTOM_LINE_OFFSET - i * INTER_DATA_LINES;

                // draw second data label for center of line
                labelTextWidth = paint.measureText(labelTextY);
                canvas.drawText(labelTextY, secondDataLabelOffset - labelTextWidth / 2.0f, paint.getTextSize() / 2.0f + dimensionPositionOnY, paint);
            }
        }

        // Pixels per unit of the x axis (duration or length)
        float elevationDistanceRatioX = 0.0f;

        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && hasTimeData()) {
            // Pixels per second or per length unit, for example 480 px / 3600 s ≈ 0.133 px per
            // second.
            elevationDistanceRatioX = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / mDuration;
        } else {

            elevationDistanceRatioX = (RIGHT_LINE_OFFSET - LEFT_LINE_OFFSET) / mLength;
        }

        float elevationPositionOnX;
        float elevationPositionOnXOld;
        float dataValue;

        // paint second data under first
        if (callbacks.hasSecondData()) {
            paint.setColor(callbacks.getSecondDataColorLoss());  // color of second data value
            paint.setStrokeWidth(2);

            int secondDataColorGainSecond = callbacks.getSecondDataColorGain();
            int secondDataColorLossSecond = callbacks.getSecondDataColorLoss();

            // Pixels per data unit: a 245 px high frame and a range of 50 give 4.9 px per unit.
            float secondDataCoefficient = ((BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / callbacks.getSecondDataDifference(false));

            float secondDataMin = callbacks.getSecondDataMin(false);

            // Second data
            float secondDataDimensionValue = callbacks.getSecondData(0) > secondDataMin ? callbacks.getSecondData(0) : secondDataMin;
            float secondDataDimensionValuePositionYOld = BOTTOM_LINE_OFFSET - (secondDataDimensionValue - secondDataMin) * secondDataCoefficient;

            // Equal minimum and maximum mean constant data, which is drawn as a flat line in the
            // middle.
            boolean diffSecondDataIsZero = callbacks.getSecondDataMin(false) == callbacks.getSecondDataMax(false);

            // Sum of reciprocal values, reset for each computed point
            float harmonicSum = 0.0f;

            // Position of the line start first point
            elevationPositionOnXOld = LEFT_LINE_OFFSET;

            for (int i = 1; i < mTrackPoints.size(); i++) {

                // The sum is reset after every point, so each harmonic value is the current
                // point's own value. A value of 0 makes the sum infinite and the result 0, which
                // lands on the bottom edge unless the minimum is 0 or lower.
                harmonicSum += (1 / callbacks.getSecondData(i));

                // Calculate current position y in pixels
                float secondDataDimensionValuePositionYNext;
                if (!diffSecondDataIsZero) {

                    float harmonicSecondData = 1 / harmonicSum;

                    harmonicSum = 0.0f;

                    secondDataDimensionValuePositionYNext = BOTTOM_LINE_OFFSET;
                    // Values below the minimum stay on the bottom edge.
                    if (harmonicSecondData >= secondDataMin) {
                        secondDataDimensionValuePositionYNext = BOTTOM_LINE_OFFSET - (harmonicSecondData - secondDataMin) * secondDataCoefficient;
                    }
                } else {
                    // Constant data is drawn in the middle
                    secondDataDimensionValuePositionYNext = (TOP_LINE_OFFSET + BOTTOM_LINE_OFFSET) / 2.0f;
                }

                // A point with no positive time from start is skipped after its y has been
                // computed. The previous end point is kept, so the next drawn segment starts from
                // the last point that was placed.
                if (timeTrackPointsExists) {
                    // Points without time from start are skipped
                    if (this.mTrackPoints.get(i).mTimeFromStart <= 0) {
                        continue;
                    }

                    float secondDataTimeFromFirstPoint = this.mTrackPoints.get(i).mTimeFromStart;
                    elevationPositionOnX = secondDataTimeFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                } else {

                    float secondDataDistanceFromFirstPoint = this.mTrackPoints.get(i).mDistanceFromStart;
                    elevationPositionOnX = secondDataDistanceFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                }

                // Set paint color
                if (secondDataDimensionValuePositionYOld < secondDataDimensionValuePositionYNext) {
                    paint.setColor(secondDataColorGainSecond);
                } else {
                    paint.setColor(secondDataColorLossSecond);
                }

                // Draw second data line between two points if it lies inside the bitmap
                if (elevationPositionOnXOld >= 0 && elevationPositionOnXOld <= width &&
                        secondDataDimensionValuePositionYOld >= 0 && secondDataDimensionValuePositionYOld <= height &&
                        elevationPositionOnX >= 0 && elevationPositionOnX <= width &&
                        secondDataDimensionValuePositionYNext >= 0 && secondDataDimensionValuePositionYNext <= height) {


                    canvas.drawLine(elevationPositionOnXOld, secondDataDimensionValuePositionYOld, elevationPositionOnX, secondDataDimensionValuePositionYNext, paint);

                }
                // The previous point moves on even when a segment was not drawn, so later segments
                // start from this point.
                elevationPositionOnXOld = elevationPositionOnX;
                secondDataDimensionValuePositionYOld = secondDataDimensionValuePositionYNext;
            }
        }

        float elevationDimensionValuePositionYOld;
        float elevationDimensionValuePositionYNext;


        // Draw First Data of the track
        if (callbacks.hasFirstData()) {

            // draw first data line
            paint.setColor(callbacks.getFirstDataColorLoss());
            // The first series has a thicker stroke than the second (2.5 against 2).
            paint.setStrokeWidth(2.5f);

            int firstDataColorGain = callbacks.getFirstDataColorGain();
            int firstDataColorLoss = callbacks.getFirstDataColorLoss();

            // Same scaling as the second series: frame height divided by the range used for
            // plotting.
            float firstDataCoefficient = ((BOTTOM_LINE_OFFSET - TOP_LINE_OFFSET) / callbacks.getFirstDataDifference(false));

            float firstDataMinValue = callbacks.getFirstDataMin(false);

            // First point
            dataValue = callbacks.getFirstData(0) > firstDataMinValue ? callbacks.getFirstData(0) : firstDataMinValue;
            elevationDimensionValuePositionYOld = BOTTOM_LINE_OFFSET - (dataValue - firstDataMinValue) * firstDataCoefficient;

            boolean diffFirstDataIsZero = callbacks.getFirstDataMin(false) == callbacks.getFirstDataMax(false);

            // Sum of reciprocal values, reset for each computed point
            float harmonicValue = 0.0f;

            // Position of the line start first point
            elevationPositionOnXOld = LEFT_LINE_OFFSET;

            // Draw all first data lines
            for (int i = 1; i < mTrackPoints.size(); i++) {

                // Reset after each point like the second series, so the drawn value is the point's
                // own value; a value of 0 yields 0.
                harmonicValue += (1 / callbacks.getFirstData(i));

                // Calculate current position y in pixels
                if (!diffFirstDataIsZero) {

                    float harmonicFirstDataValue = 1 / harmonicValue;

                    harmonicValue = 0.0f;

                    // Don't paint line under view
                    elevationDimensionValuePositionYNext = BOTTOM_LINE_OFFSET;

                    if (harmonicFirstDataValue >= firstDataMinValue) {
                        elevationDimensionValuePositionYNext = BOTTOM_LINE_OFFSET - (harmonicFirstDataValue - firstDataMinValue) * firstDataCoefficient;
                    }

                } else {
                    // Constant data is drawn in the middle
                    elevationDimensionValuePositionYNext = (TOP_LINE_OFFSET + BOTTOM_LINE_OFFSET) / 2.0f;
                }


                // Points placed by time skip those without positive time, and the previous end
                // point is kept.
                if (timeTrackPointsExists) {
                    // Points without time from start are skipped
                    if (this.mTrackPoints.get(i).mTimeFromStart <= 0) {
                        continue;
                    }

                    float firstDataTimeFromFirstPoint = this.mTrackPoints.get(i).mTimeFromStart;
                    elevationPositionOnX = firstDataTimeFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                } else {

                    float firstDataDistanceFromFirstPoint = this.mTrackPoints.get(i).mDistanceFromStart;
                    elevationPositionOnX = firstDataDistanceFromFirstPoint * elevationDistanceRatioX + LEFT_LINE_OFFSET;
                }

                // Set paint color
                if (elevationDimensionValuePositionYOld < elevationDimensionValuePositionYNext) {
                    paint.setColor(firstDataColorGain);
                } else {
                    paint.setColor(firstDataColorLoss);
                }

                // Draw first data line between two points if it lies inside the bitmap
                if (elevationPositionOnXOld >= 0 && elevationPositionOnXOld <= width &&
                        elevationDimensionValuePositionYOld >= 0 && elevationDimensionValuePositionYOld <= height &&
                        elevationPositionOnX >= 0 && elevationPositionOnX <= width &&
                        elevationDimensionValuePositionYNext >= 0 && elevationDimensionValuePositionYNext <= height) {

                    // Drawn only when both ends lie inside the bitmap.
                    canvas.drawLine(elevationPositionOnXOld, elevationDimensionValuePositionYOld, elevationPositionOnX, elevationDimensionValuePositionYNext, paint);
                }

                elevationPositionOnXOld = elevationPositionOnX;
                elevationDimensionValuePositionYOld = elevationDimensionValuePositionYNext;
            }
        }

        // Update of new Rebuilt graph
        callbacks.saveBitmap(bitmap);
    }

    private int getColor(TracksFile tracks, GlobalTracksFilesIndex tracksFileIndex) {
        // Order of precedence: the inherited colour when shouldUseSuperColor allows it, then
        // mColor for a CUSTOM colour or for a FILE colour with the setting on, otherwise the
        // palette colour at this track's element index.
        if (shouldUseSuperColor(tracks)) {
            return super.getColor(tracksFileIndex);
        }

        boolean useFileColor = AppSettings.getInstance().mTrackCustomColor &&
                mCustomColor == TrackCustomColorType.FILE;

        if (useFileColor || mCustomColor == TrackCustomColorType.CUSTOM) {
            return mColor;
        }

        // The palette is indexed by the element index, so tracks in one file get different
        // colours.
        return  AppSettings.getInstance().getTrackColor(TrackColorType.TRACK_ROUTE, tracksFileIndex.mElementIndex);
    }

    public static boolean getDirectionMarkersZoomVisibility(MapWrapper map) {
        CameraPosition cp = map.getCameraPosition();

        // Markers show only from zoom 11 up; with no camera position the result is false.
        return cp != null && cp.zoom >= 11;
    }

    /**
     * Returns the image cache path for the given suffix.
     * Returns null if the suffix is empty or the track has no index in the file.
     */
    private String getGraphOrPreviewCachePath(TracksFile tracks, String suffix) {
        // Returns null before touching the disk when the track has no index in the file or the
        // suffix is empty; a null suffix throws here.
        GlobalTracksFilesIndex tracksFileIndex = tracks.getTracksFileIndex(this);
        if (tracksFileIndex == null || suffix.equals("")) {
            return null;
        }

        Context context = MainApplication.getAppContext();
        // The images cache directory is requested with the true flag.
        File cacheDir = DiskCache.getImagesCacheDir(context, true);

        // The path is built as the cache directory, then a separator, then a hex name.
        StringBuilder builder = FragmentTransactionHelper.startStringBuilder(cacheDir);
        builder.append(File.separator);

        // The key joins the file path, the element index and the suffix with no separator:
        // "a.gpx", 3 and "_graph" give "a.gpx3_graph".
        String key = tracks.mFilePath + tracksFileIndex.mElementIndex + suffix;
        // Hex.encodeHex turns the hashed key bytes into hex characters, so the file name has only
        // hex digits.
        builder.append(new String(Hex.encodeHex(CacheKeyHasher.hash(key))));

        return builder.toString();
    }

    private ArrayList<TrackPoint> getPrevNextTrackPointsByDistanceFromStart(float distanceFromStart) {
        ArrayList<TrackPoint> prevNextPoints = new ArrayList<>();

        // An empty track yields an empty list, and callers must handle that.
        if (mTrackPoints.size() > 0) {

            int startIndex = 0;
            // The search keeps start at a point not past the target (or index 0) and end at a
            // point past it (or the last index), so distances must ascend.
            int endIndex = mTrackPoints.size() - 1;

            int index = 0;

            // Binary search
            while (true) {
                // Example with distances 0, 10, 20, 30 and target 15: index 1 moves start to 1,
                // index 2 moves end to 2, and the loop stops with points 1 and 2.
                index = (startIndex + endIndex) / 2;

                if (mTrackPoints.get(index).mDistanceFromStart > distanceFromStart) {
                    endIndex = index;
                } else {
                    startIndex = index;
                }

                // Stops when start and end are neighbours. A target past the last point returns
                // the last two points; a target before the first returns points 0 and 1.
                if (startIndex == endIndex - 1) {
                    break;
                }
            }

            // Always returns exactly two points, previous first and next second.
            prevNextPoints.add(mTrackPoints.get(startIndex));
            prevNextPoints.add(mTrackPoints.get(endIndex));
        }

        return prevNextPoints;
    }

    private ArrayList<TrackPoint> getPrevNextTrackPointsByTimeFromStart(float timeFromStart) {

        ArrayList<TrackPoint> prevNextPoints = new ArrayList<>();

        // Same search as by distance, keyed on mTimeFromStart, so times must ascend.
        if (mTrackPoints.size() > 0) {

            int startIndex = 0;
            int endIndex = mTrackPoints.size() - 1;

            int index = 0;

            // Binary search
            while (true) {
                index = (startIndex + endIndex) / 2;

                // A point whose time equals the target moves start, so an exact match is returned
                // as the previous point.
                if (mTrackPoints.get(index).mTimeFromStart > timeFromStart) {
                    endIndex = index;
                } else {
                    startIndex = index;
                }

                if (startIndex == endIndex - 1) {
                    break;
                }
            }

            // Returns the bracketing pair, previous first; an empty track gives an empty list.
            prevNextPoints.add(mTrackPoints.get(startIndex));
            prevNextPoints.add(mTrackPoints.get(endIndex));
        }

        return prevNextPoints;
    }

    /**
     * Returns the TrackPoints of the segment with the given index, optionally with one more TrackPoint after its end.
     */
    public static List<TrackPoint> getSegmentTrackPoints(List<TrackPoint> trackPoints, List<Integer> segmentIndexes, int segmentIndex, boolean oneMorePoint) {
        // A negative segment index returns an empty list.
        if (segmentIndex >= 0) {
            int trackPointsStart = segmentIndexes.get(segmentIndex);
            // segmentIndexes holds the first point index of each segment, and a segment ends where
            // the next one starts. For [0, 5, 9] and 12 points, segment 1 is points 5 to 8 and
            // segment 2 is points 9 to 11.
            int trackPointsEnd = segmentIndex < segmentIndexes.size() - 1 ? segmentIndexes.get(segmentIndex + 1) : trackPoints.size();

            // The extra point is the first point of the next segment and is added only if one
            // exists: segment 1 becomes points 5 to 9, while the last segment stays unchanged.
            if (oneMorePoint && trackPointsEnd < trackPoints.size()) {
                trackPointsEnd++;
            }

            try {
                // subList returns a view on trackPoints, not a copy.
                return trackPoints.subList(trackPointsStart, trackPointsEnd);

            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // Indexes that do not fit the point list return an empty list instead of throwing.
                return new ArrayList<>();
            }

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the graph label of the Track Data with the given index and its current unit.
     * Returns null if the index of data is not recognized.
     */
    public static String getTrackDataGraphLabel(ContextThemeWrapper context, int trackDataIndex) {
        // Indexes 0 to 7 each pair a label resource with the matching current short unit.
        switch (trackDataIndex) {
            case 0:
                return String.format(context.getString(R.string.graph_label_elevation), Unit.getInstance().getCurrentElevationUnitsShort());
            case 1:
                return String.format(context.getString(R.string.graph_label_speed), Unit.getInstance().getCurrentSpeedUnitsShort());
            case 2:
                return String.format(context.getString(R.string.graph_label_elevation_change), Unit.getInstance().getCurrentElevationChangeUnitsShort());
            case 3:
                return String.format(context.getString(R.string.graph_label_speed_change), Unit.getInstance().getCurrentSpeedChangeUnitsShort());
            case 4:
                return String.format(context.getString(R.string.graph_label_cadence), Unit.getInstance().getCurrentCadenceUnitsShort());
            case 5:
                return String.format(context.getString(R.string.graph_label_heartrate), Unit.getInstance().getCurrentHeartrateUnitsShort());
            case 6:
                return String.format(context.getString(R.string.graph_label_power), Unit.getInstance().getCurrentPowerUnitsShort());
            case 7:
                return String.format(context.getString(R.string.graph_label_temperature), Unit.getInstance().getCurrentTemperatureUnitsShort());
        }

        return null;
    }

    /**
     * Returns the name of the Track Data.
     * If the index of data is {@code -1} then returns the last name of the array.
     */
    public static String getTrackDataName(ContextThemeWrapper context, int trackDataIndex) {
        String[] stringArray = context.getResources().getStringArray(R.array.track_data);
        // -1 selects the last entry; any other index outside the array throws
        // ArrayIndexOutOfBoundsException.
        int index = trackDataIndex == -1 ? stringArray.length - 1 : trackDataIndex;
        return stringArray[index];
    }

    /**
     * Returns the name of the {@link TrackGraphXAxis}
     */
    public static String getTrackGraphXAxisName(ContextThemeWrapper context, TrackGraphXAxis graphXAxis) {
        String[] stringArray = context.getResources().getStringArray(R.array.track_graph_x_axis);
        // The enum's ordinal indexes the resource array, so both must list the axes in the same
        // order.
        return stringArray[graphXAxis.ordinal()];
    }

    public static void setGraphElevationChangeSpeedChangeWithSpeed(Track track, boolean value) {
        // Static setters write private graph settings of the given track.
        track.mGraphElevationChangeSpeedChangeWithSpeed = value;
    }

    public static void setGraphElevationChangeSpeedChangeXAxis(Track track, TrackGraphXAxis value) {
        track.mGraphElevationChangeSpeedChangeXAxis = value;
    }

    public static void setGraphElevationSpeedWithSpeed(Track track, boolean value) {
        track.mGraphElevationSpeedWithSpeed = value;
    }

}
