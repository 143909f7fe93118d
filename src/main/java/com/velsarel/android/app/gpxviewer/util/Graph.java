/*
 * Builds and refreshes a line chart that plots one or two per-point track series against distance
 * or elapsed time. Integer data codes 0 to 7 are mapped by getAxisColor to a colour and by
 * getAxisGraphData to an AxisGraphData adapter. showGraph averages each series into chart points
 * and maps the second series into the first series' vertical range so both share one plot area. It
 * then builds the bottom, left and right axes and installs the data, and optionally a custom
 * renderer, on the LineChartView. The returned GraphData keeps the adapters, colours and line
 * positions so that updateGraph can later append points for track points added after the first
 * build.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.renderer.LineChartRenderer;
import lecho.lib.hellocharts.view.LineChartView;

import unnamed.FragmentTransactionHelper;

public class Graph
{
    /**
     * Read-only view of one per-point series of a Track. getData(index) indexes track.mTrackPoints
     * directly, so valid indices are 0 to mTrackPoints.size() - 1. The boolean on getDataMax and
     * getDataMin chooses between the track-level value (true), used for axis scaling and label
     * widths, and a second stored extreme (false), used only as the floor for averaged values.
     */
    public interface AxisGraphData
    {
        public boolean hasData();
        public float getData(int index);
        public float getDataMax(boolean forTrack);
        public float getDataMin(boolean forTrack);
        public float getDataDifference();
        public float convertDataToCurrentUnits(float originalValue);
        public String getDataUnitsShort();
        public String getDataLabel();
    }

    /**
     * State produced by showGraph and consumed again by updateGraph. The same instance must be
     * passed back so the adapters, scaling inputs and line positions stay consistent with the
     * chart's existing LineChartData.
     */
    public static class GraphData
    {
        /**
         * Stays -1 until showGraph fills it from getAxisColor, which also returns -1 for an
         * unknown data code.
         */
        public int mFirstColor = -1;
        public int mSecondColor = -1;

        /**
         * Translucent copies of the two line colours, with alpha 102 of 255 (40 percent). They are
         * stored for callers and are not used to draw anything in this class.
         */
        public int mFirstColorPreview = -1;
        public int mSecondColorPreview = -1;

        /**
         * Null when the matching data code is unknown. Every use checks for null and hasData()
         * before touching the series.
         */
        public AxisGraphData mFirstData = null;
        public AxisGraphData mSecondData = null;

        /**
         * Positions of the two visible data lines inside mData.lines. The defaults 0 and 1 are
         * overwritten by showGraph, because an invisible range line may be inserted ahead of a
         * data line. updateGraph relies on these positions to find the lists it appends to.
         */
        public int mFirstDataLineIdx = 0;
        public int mSecondDataLineIdx = 1;

        /**
         * Track index after the last one whose averaged value was taken, plotted or not. updateGraph
         * resumes there.
         */
        public int mNextTrackPointIdx = 0;

        /**
         * Chart model built by showGraph. updateGraph grows its point lists in place and hands the
         * same object back to the view.
         */
        public LineChartData mData = null;
    }

    /**
     * Labels the time x axis with wall-clock time. The chart x value is taken as seconds after
     * mStartTimeMillis.
     */
    public static class TimeOnlyAxisValueFormatter extends SimpleAxisValueFormatter
    {
        /**
         * Held weakly so the formatter does not keep the context alive. get() can return null once
         * the context is collected, and that null is passed straight to Unit.formatTimeOnlyTime.
         */
        private WeakReference<ContextThemeWrapper> mContext = null;
        private long mStartTimeMillis = 0;
        private boolean mShowSeconds = false;

        public TimeOnlyAxisValueFormatter(ContextThemeWrapper context, long startTimeMillis, boolean showSeconds)
        {
            mContext = new WeakReference<>(context);
            mStartTimeMillis = startTimeMillis;
            mShowSeconds = showSeconds;
        }

        /**
         * Writes the formatted text right-aligned at the end of the chart's char buffer. With an
         * 8-char buffer and "12:34", startIdx is 8 - 5 = 3 and characters land in slots 3 to 7. A
         * text longer than the buffer is cut to its first buffer-length characters, which then
         * fill the whole buffer.
         */
        private int formatValue(char[] formattedValue, float value)
        {
            // value is seconds from the start, so 90.5 becomes mStartTimeMillis + 90500 ms. The
            // cast to long drops any fraction of a millisecond.
            String graphFormattedTime = Unit.formatTimeOnlyTime(mContext.get(), mStartTimeMillis + (long)(value * 1000), mShowSeconds);

            int graphFormattedTimeLenth = graphFormattedTime.length();
            int graphFormattedTimeRealLenth = (graphFormattedTimeLenth <= formattedValue.length ? graphFormattedTimeLenth : formattedValue.length);

            int startIdx = formattedValue.length - graphFormattedTimeRealLenth;
            for (int i = startIdx; i < formattedValue.length; i++)
                formattedValue[i] = graphFormattedTime.charAt(i - startIdx);

            // Returns the full text length even when the text was truncated to fit, so the caller
            // may be told more characters than were written.
            return graphFormattedTimeLenth;
        }

        @Override
        public int formatValueForAutoGeneratedAxis(char[] formattedValue, float value, int autoDecimalDigits)
        {
            return formatValue(formattedValue, value);
        }

        @Override
        public int formatValueForManualAxis(char[] formattedValue, AxisValue axisValue)
        {
            return formatValue(formattedValue, axisValue.getValue());
        }
    }

    /**
     * Bottom-axis formatter used when the x axis is time-based. It reads the current
     * TrackGraphXAxis setting on every call, so a changed setting is reflected without rebuilding
     * the formatter.
     */
    public static class BottomAxisValueFormatter extends SimpleAxisValueFormatter
    {
        private WeakReference<ContextThemeWrapper> mContext = null;
        private Track mTrack = null;

        public BottomAxisValueFormatter(ContextThemeWrapper context, Track track)
        {
            mContext = new WeakReference<>(context);
            mTrack = track;
        }

        /**
         * Uses the same right-aligned copy into the buffer, truncation and full-length return as
         * TimeOnlyAxisValueFormatter.formatValue.
         */
        private int formatValue(char[] formattedValue, float value)
        {
            String graphFormattedString;

            // In DURATION mode the x value, in seconds from the start, is shown as an elapsed
            // duration rather than a clock time.
            if (AppSettings.getInstance().mTrackGraphXAxis == TrackGraphXAxis.DURATION)
            {
                graphFormattedString = Unit.formatDuration(value, false);
            }
            else
            {
                // Otherwise the label is the absolute time mTrack.mStartTimeMillis + value * 1000.
                // The track position at that elapsed time is also passed to Unit.formatTime, so
                // the label can depend on where the track was at that moment.
                graphFormattedString = Unit.formatTime(mContext.get(), mTrack.mStartTimeMillis + (long) (value * 1000), mTrack.getLatLngByTimeFromStart(value), false, true, false);
            }

            int graphFormattedStringLenth = graphFormattedString.length();
            int graphFormattedStringRealLenth = (graphFormattedStringLenth <= formattedValue.length ? graphFormattedStringLenth : formattedValue.length);

            int startIdx = formattedValue.length - graphFormattedStringRealLenth;
            for (int i = startIdx; i < formattedValue.length; i++)
                formattedValue[i] = graphFormattedString.charAt(i - startIdx);

            return graphFormattedStringLenth;
        }

        @Override
        public int formatValueForAutoGeneratedAxis(char[] formattedValue, float value, int autoDecimalDigits)
        {
            return formatValue(formattedValue, value);
        }

        @Override
        public int formatValueForManualAxis(char[] formattedValue, AxisValue axisValue)
        {
            return formatValue(formattedValue, axisValue.getValue());
        }
    }

    /**
     * Labels the right axis. The second series is drawn in the first series' coordinates as
     * firstDataMin + (v - secondDataMin) * scale, and this formatter inverts that mapping to show
     * the original value v. Example: with firstDataMin 100, secondDataMin 5 and scale 10, a grid
     * value of 150 is labelled (150 - 100) / 10 + 5 = 10.
     */
    public static class HeightValueFormatter extends SimpleAxisValueFormatter
    {
        private float mScale = 1.0f;
        private float mFirstDataMin = 0.0f;
        private float mSecondDataMin = 0.0f;
        private int mDecimalDigits = 0;

        public HeightValueFormatter(float scale, float firstDataMin, float secondDataMin, int decimalDigits)
        {
            mScale = scale;
            mFirstDataMin = firstDataMin;
            mSecondDataMin = secondDataMin;
            mDecimalDigits = decimalDigits;
        }

        @Override
        public int formatValueForAutoGeneratedAxis(char[] formattedValue, float value, int autoDecimalDigits)
        {
            return super.formatValueForAutoGeneratedAxis(formattedValue, ((value - mFirstDataMin) / mScale) + mSecondDataMin, mDecimalDigits);
        }
    }

    /**
     * Builds the whole chart from scratch for two data codes. firstLabel and secondLabel may be
     * null and are then left untouched. viewType > -1 sets the first line's stroke width to that
     * number and installs a custom GraphRenderer. The point lists created here are the ones
     * updateGraph later extends.
     */
    public static GraphData showGraph(ContextThemeWrapper context, Track track, LineChartView graphView, TextView firstLabel, TextView secondLabel,
                                      int firstDataType, int secondDataType, boolean showAxisLabelUnits, int viewType)
    {
        GraphData graphData = new GraphData();

        // Set graph colors
        graphData.mFirstColor = getAxisColor(firstDataType);

        graphData.mSecondColor = getAxisColor(secondDataType);
        // Replaces the second colour's alpha with 204 of 255 (80 percent opacity) and keeps its
        // RGB. The second line is therefore slightly see-through where it crosses the first.
        graphData.mSecondColor = Color.argb(204, Color.red(graphData.mSecondColor), Color.green(graphData.mSecondColor), Color.blue(graphData.mSecondColor));

        // Both preview colours are derived after the second colour's alpha change, but Color.argb
        // overrides alpha again, so both previews end up at alpha 102.
        graphData.mFirstColorPreview = Color.argb(102, Color.red(graphData.mFirstColor), Color.green(graphData.mFirstColor), Color.blue(graphData.mFirstColor));
        graphData.mSecondColorPreview = Color.argb(102, Color.red(graphData.mSecondColor), Color.green(graphData.mSecondColor), Color.blue(graphData.mSecondColor));

        // Get data
        graphData.mFirstData = getAxisGraphData(context, track, firstDataType);
        graphData.mSecondData = getAxisGraphData(context, track, secondDataType);

        // Graph data scaling
        float firstDataMin = (graphData.mFirstData != null && graphData.mFirstData.hasData() ? graphData.mFirstData.getDataMin(true) : 0.0f);
        float secondDataMin = (graphData.mSecondData != null && graphData.mSecondData.hasData() ? graphData.mSecondData.getDataMin(true) : 0.0f);
        float scale = 1.0f;

        // A scale factor is only needed when both series are drawn. With a single series, scale
        // stays 1 and no remapping happens.
        if (graphData.mFirstData != null && graphData.mFirstData.hasData() && graphData.mSecondData != null && graphData.mSecondData.hasData())
        {
            float firstDataDiff = graphData.mFirstData.getDataDifference();
            float secondDataDiff = graphData.mSecondData.getDataDifference();

            // A flat series (zero range) is given an artificial range of 2 centred on its maximum.
            // For example, a constant 50 gets min 49 and range 2, which avoids dividing by zero in
            // the scale below.
            if (firstDataDiff == 0.0f)
            {
                firstDataDiff = 2.0f;
                firstDataMin = graphData.mFirstData.getDataMax(true) - 1.0f;
            }

            if (secondDataDiff == 0.0f)
            {
                secondDataDiff = 2.0f;
                secondDataMin = graphData.mSecondData.getDataMax(true) - 1.0f;
            }

            // Scale converts second-series units into first-series units. For example, a first
            // range of 200 and a second range of 20 give scale 10, so one unit of the second
            // series spans ten units of the first axis.
            scale = (firstDataDiff > 0.0f || secondDataDiff > 0.0f ? firstDataDiff / secondDataDiff : 1.0f);
        }
        // Graph data scaling - end

        ArrayList<Line> graphLines = new ArrayList<>();

        // 1 plots every track point. Otherwise the track's getUseEveryNthPoint() decides how many
        // samples are merged into each plotted point.
        int dataStep = 1;

        if (!AppSettings.getInstance().mGraphShowAllPoints)
            dataStep = track.getUseEveryNthPoint();

        // Fill first graph data
        if (graphData.mFirstData != null && graphData.mFirstData.hasData())
        {
            // First graph points
            ArrayList<PointValue> firstGraphPoints = new ArrayList<>();

            float firstDataMin1 = graphData.mFirstData.getDataMin(false);

            float dataSum = 0.0f;

            // The time axis is used only when the setting asks for time and the track actually has
            // time data. Otherwise x falls back to converted distance from start.
            boolean graphXAxisTime = (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData());

            for (int i = 0; i < track.mTrackPoints.size(); i++)
            {
                // Values are summed so that the emitted value is an arithmetic mean of the
                // samples since the last emitted point.
                dataSum += graphData.mFirstData.getData(i);

                if (i % dataStep == 0)
                {
                    graphData.mNextTrackPointIdx = i + 1;

                    // Average data value
                    float dataAverage = (dataSum / (i == 0 ? 1.0f : (float)dataStep));

                    // Written as a negated >= so that NaN, which fails every comparison, is also
                    // replaced by the floor.
                    if (!(dataAverage >= firstDataMin1))
                        dataAverage = firstDataMin1;

                    // Add point
                    float currentUnits = graphData.mFirstData.convertDataToCurrentUnits(dataAverage);

                    // If graph shows time, ignore points with 0 time from start
                    if (!(graphXAxisTime && track.mTrackPoints.get(i).mTimeFromStart <= 0.0f && i > 0))
                    {
                        firstGraphPoints.add(new PointValue(
                                (graphXAxisTime ?
                                        track.mTrackPoints.get(i).mTimeFromStart :
                                        track.mTrackPoints.get(i).getConvertedDistanceFromStart(track.mLength)),
                                currentUnits));
                    }

                    // Resetting only at emitted indices means each average covers exactly the
                    // samples since the previous emitted index.
                    dataSum = 0.0f;
                }
            }

            // Flat data: add an invisible line from the first to the last point spanning min + 1 to min - 1
            if (graphData.mSecondData == null || !graphData.mSecondData.hasData())
            {
                // A single flat series would give the chart a zero-height range. Two hidden points
                // at the first and last x, at firstDataMin + 1 and firstDataMin - 1, force a
                // vertical span of 2 around the flat value. More than one point is required so the
                // hidden line has a distinct start and end.
                if (graphData.mFirstData.getDataDifference() == 0.0f && firstGraphPoints.size() > 1)
                {
                    ArrayList<PointValue> firstGraphPointsMinFix = new ArrayList<>();

                    firstGraphPointsMinFix.add(new PointValue(
                            (graphXAxisTime ?
                                    track.mTrackPoints.get(0).mTimeFromStart :
                                    track.mTrackPoints.get(0).getConvertedDistanceFromStart(track.mLength)),
                            firstDataMin + 1.0f));
                    firstGraphPointsMinFix.add(new PointValue(
                            (graphXAxisTime ?
                                    ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, track.mTrackPoints)).mTimeFromStart :
                                    ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, track.mTrackPoints)).getConvertedDistanceFromStart(track.mLength)),
                            firstDataMin - 1.0f));

                    Line firstGraphLineMinFix = new Line(firstGraphPointsMinFix);
                    // Both points and segments are disabled, so this line only widens the viewport
                    // and is never drawn.
                    firstGraphLineMinFix.setHasPoints(false);
                    firstGraphLineMinFix.setHasLines(false);

                    // Added before the visible first line, which is why mFirstDataLineIdx is taken
                    // from the list size afterwards rather than assumed to be 0.
                    graphLines.add(firstGraphLineMinFix);
                }
            }
            // Flat data - end

            Line firstGraphLine = new Line(firstGraphPoints);
            firstGraphLine.setColor(graphData.mFirstColor);
            firstGraphLine.setHasPoints(false);
            firstGraphLine.setPointRadius(1);
            // Only the first series is drawn as a smoothed curve. The second keeps straight
            // segments.
            firstGraphLine.setCubic(true);

            // viewType doubles as a stroke width for the first line. The same threshold decides
            // whether the custom renderer is installed at the end of the method.
            if (viewType > -1)
                firstGraphLine.setStrokeWidth(viewType);

            graphLines.add(firstGraphLine);

            // Recorded after insertion so updateGraph appends to the visible line, not the hidden
            // range line.
            graphData.mFirstDataLineIdx = (graphLines.size() - 1);
        }

        // Fill second graph data
        if (graphData.mSecondData != null && graphData.mSecondData.hasData())
        {
            // Second graph points
            ArrayList<PointValue> secondGraphPoints = new ArrayList<>();

            // Same averaging, clamping and time-skip rules as the first series, but each emitted
            // value is remapped into the first series' coordinates before it is stored.
            float secondDataMin1 = graphData.mSecondData.getDataMin(false);

            float dataSum = 0.0f;

            boolean graphXAxisTime = (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData());

            for (int i = 0; i < track.mTrackPoints.size(); i++)
            {
                dataSum += graphData.mSecondData.getData(i);

                if (i % dataStep == 0)
                {
                    graphData.mNextTrackPointIdx = i + 1;

                    // Average data value
                    float dataAverage = (dataSum / (i == 0 ? 1.0f : (float)dataStep));

                    if (!(dataAverage >= secondDataMin1))
                        dataAverage = secondDataMin1;

                    // Add point
                    float currentUnits = graphData.mSecondData.convertDataToCurrentUnits(dataAverage);
                    // Places the second series on the first axis's scale. For example, with
                    // firstDataMin 100, secondDataMin 5, scale 10 and a value of 7, y = 100 + (7 -
                    // 5) * 10 = 120. HeightValueFormatter reverses this for the right-axis labels.
                    float graphSecondPointYValue = firstDataMin + ((currentUnits - secondDataMin) * scale);

                    // If graph shows time, ignore points with 0 time from start
                    if (!(graphXAxisTime && track.mTrackPoints.get(i).mTimeFromStart <= 0.0f && i > 0))
                    {
                        secondGraphPoints.add(new PointValue(
                                (graphXAxisTime ?
                                        track.mTrackPoints.get(i).mTimeFromStart :
                                        track.mTrackPoints.get(i).getConvertedDistanceFromStart(track.mLength)),
                                graphSecondPointYValue));
                    }

                    dataSum = 0.0f;
                }
            }

            // Stays true unless both series are flat, in which case the second line becomes a
            // hidden range carrier.
            boolean hasLines = true;

            // Flat data: stretch the line or add an invisible one spanning min + 1 to min - 1
            if (graphData.mFirstData != null && graphData.mFirstData.hasData() && graphData.mFirstData.getDataDifference() == 0.0f && graphData.mSecondData.getDataDifference() == 0.0f && secondGraphPoints.size() > 1)
            {
                PointValue firstPoint = secondGraphPoints.get(0);
                // PointValue.set mutates the stored object. The following list set re-stores the
                // same reference.
                firstPoint.set(firstPoint.getX(), firstPoint.getY() + 1.0f);
                secondGraphPoints.set(0, firstPoint);

                PointValue lastPoint = secondGraphPoints.get(secondGraphPoints.size() - 1);
                lastPoint.set(lastPoint.getX(), lastPoint.getY() - 1.0f);
                secondGraphPoints.set(secondGraphPoints.size() - 1, lastPoint);

                hasLines = false;
            }
            else
            {
                // With no first series, the hidden span is built around firstDataMin, which is 0
                // here. This matches where the flat second series lands, since its values map to
                // about (v - secondDataMin) * 1.
                if (graphData.mFirstData == null || !graphData.mFirstData.hasData())
                {
                    if (graphData.mSecondData.getDataDifference() == 0.0f && secondGraphPoints.size() > 1)
                    {
                        ArrayList<PointValue> secondGraphPointsMinFix = new ArrayList<>();

                        secondGraphPointsMinFix.add(new PointValue(
                                (graphXAxisTime ?
                                        track.mTrackPoints.get(0).mTimeFromStart :
                                        track.mTrackPoints.get(0).getConvertedDistanceFromStart(track.mLength)),
                                firstDataMin + 1.0f));
                        secondGraphPointsMinFix.add(new PointValue(
                                (graphXAxisTime ?
                                        ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, track.mTrackPoints)).mTimeFromStart :
                                        ((TrackPoint) FragmentTransactionHelper.getFromEnd(1, track.mTrackPoints)).getConvertedDistanceFromStart(track.mLength)),
                                firstDataMin - 1.0f));

                        Line secondGraphLineMinFix = new Line(secondGraphPointsMinFix);
                        secondGraphLineMinFix.setHasPoints(false);
                        secondGraphLineMinFix.setHasLines(false);

                        // As with the first series, the hidden line precedes the visible one, so
                        // mSecondDataLineIdx is computed from the list size after both additions.
                        graphLines.add(secondGraphLineMinFix);
                    }
                }
            }
            // Flat data - end

            Line secondGraphLine = new Line(secondGraphPoints);
            secondGraphLine.setColor(graphData.mSecondColor);
            secondGraphLine.setHasPoints(false);
            // False only in the both-flat case above. Points are never drawn on this line, so that
            // case leaves it invisible.
            secondGraphLine.setHasLines(hasLines);
            secondGraphLine.setPointRadius(1);

            graphLines.add(secondGraphLine);

            graphData.mSecondDataLineIdx = (graphLines.size() - 1);
        }

        // Set graph data
        graphData.mData = new LineChartData();
        // Line order matters: hidden range lines sit before their data lines, and the saved
        // indices point into this exact list.
        graphData.mData.setLines(graphLines);

        // Bottom Axis
        Axis graphAxisBot = new Axis();
        graphAxisBot.setLineColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_line));
        graphAxisBot.setTextColor(AppSettings.getInstance().getColor(R.attr.graph_bottom_axis_text));

        // Time-based bottom labels get a fixed width of 12 characters and are formatted by
        // BottomAxisValueFormatter, using the same condition that chose time for the x values.
        if (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData())
        {
            graphAxisBot.setMaxLabelChars(12);
            graphAxisBot.setFormatter(new BottomAxisValueFormatter(context, track));
        }
        else
        {
            // Distance labels are sized from the whole track length. For example, a length of 42
            // display units with a 3-character suffix such as " mi" gives 2 + 3 = 5 maximum label
            // characters.
            String distUnits = " " + Unit.getInstance().getCurrentDistanceUnitsShort(track.mLength);
            int distValue = (int) Unit.convertMetersToCurrentDistanceUnits(track.mLength);

            int graphAxisBotLabelLengthMax = String.valueOf(distValue).length() + distUnits.length();
            graphAxisBot.setMaxLabelChars(graphAxisBotLabelLengthMax);

            // The default formatter prints the number and appends the distance suffix to every
            // label.
            SimpleAxisValueFormatter graphAxisBotFormatter = new SimpleAxisValueFormatter().setAppendedText(distUnits.toCharArray());
            graphAxisBot.setFormatter((graphAxisBotFormatter == null ? new SimpleAxisValueFormatter() : graphAxisBotFormatter));
        }

        graphAxisBot.setHasLines(true);
        graphData.mData.setAxisXBottom(graphAxisBot);
        // Bottom Axis - end

        // First Axis
        if (graphData.mFirstData != null && graphData.mFirstData.hasData())
        {
            // One eighth of the data range is used as a rough step size to choose label precision.
            // Under 0.01 gives 3 decimals, under 0.1 gives 2, under 1 gives 1, otherwise 0. For
            // example, a range of 5 gives 0.625 and 1 decimal. A zero range keeps the default of
            // 1.
            float firstDataPRI = graphData.mFirstData.getDataDifference() / 8.0f;
            int firstLabelDecimalsMax = 1;

            if (firstDataPRI != 0.0f)
                firstLabelDecimalsMax = (firstDataPRI < 0.01f ? 3 : (firstDataPRI < 0.1f ? 2 : (firstDataPRI < 1.0f ? 1 : 0)));

            // True when the track maximum has a fractional part and decimals are shown. One
            // character is then taken off the width estimate measured from the maximum formatted
            // with the chosen number of decimals.
            boolean firstDataRoundMax = (graphData.mFirstData.getDataMax(true) - (int) graphData.mFirstData.getDataMax(true)) > 0.0f && firstLabelDecimalsMax > 0;
            int firstLabelLengthMax = String.format(FragmentTransactionHelper.buildFormat(firstLabelDecimalsMax, "%.", "f"), graphData.mFirstData.getDataMax(true)).length() - (firstDataRoundMax ? 1 : 0);

            // The axis formatter is given one more decimal digit than the width estimate used.
            SimpleAxisValueFormatter graphAxisLeftFormatter = new SimpleAxisValueFormatter(firstLabelDecimalsMax + 1);
            if (showAxisLabelUnits)
            {
                // The unit suffix adds to both the label text and the reserved width, so the width
                // is extended by the suffix length.
                String distUnits = " " + graphData.mFirstData.getDataUnitsShort();
                firstLabelLengthMax += distUnits.length();
                graphAxisLeftFormatter.setAppendedText(distUnits.toCharArray());
            }

            Axis graphAxisLeft = new Axis();
            graphAxisLeft.setHasLines(true);
            // Two extra characters of room are reserved on top of the estimated label length.
            graphAxisLeft.setMaxLabelChars(firstLabelLengthMax + 2);
            graphAxisLeft.setTextColor(graphData.mFirstColor);
            graphAxisLeft.setFormatter(graphAxisLeftFormatter);
            graphData.mData.setAxisYLeft(graphAxisLeft);

            // The external label takes the series colour and name so it matches the left axis.
            // Without a first series it is hidden with GONE.
            if (firstLabel != null)
            {
                firstLabel.setVisibility(View.VISIBLE);
                firstLabel.setTextColor(graphData.mFirstColor);
                firstLabel.setText(graphData.mFirstData.getDataLabel());
            }
        }
        else
        {
            if (firstLabel != null)
                firstLabel.setVisibility(View.GONE);
        }
        // First Axis - end

        // Second Axis
        if (graphData.mSecondData != null && graphData.mSecondData.hasData())
        {
            // Right-axis precision and width follow the same rules as the left axis, measured on
            // the second series' own range and maximum.
            float secondDataPRI = graphData.mSecondData.getDataDifference() / 8.0f;
            int secondLabelDecimalsMax = 1;

            if (secondDataPRI != 0.0f)
                secondLabelDecimalsMax = (secondDataPRI < 0.01f ? 3 : (secondDataPRI < 0.1f ? 2 : (secondDataPRI < 1.0f ? 1 : 0)));

            boolean secondDataRoundMax = (graphData.mSecondData.getDataMax(true) - (int) graphData.mSecondData.getDataMax(true)) > 0.0f && secondLabelDecimalsMax > 0;
            int secondLabelLengthMax = String.format(FragmentTransactionHelper.buildFormat(secondLabelDecimalsMax, "%.", "f"), graphData.mSecondData.getDataMax(true)).length() - (secondDataRoundMax ? 1 : 0);

            // The right axis shares the first series' coordinate space, so its formatter needs the
            // same scale and minimums used for the points in order to print second-series values.
            SimpleAxisValueFormatter graphAxisRightFormatter = new HeightValueFormatter(scale, firstDataMin, secondDataMin, secondLabelDecimalsMax + 1);
            if (showAxisLabelUnits)
            {
                String distUnits = " " + graphData.mSecondData.getDataUnitsShort();
                secondLabelLengthMax += distUnits.length();
                graphAxisRightFormatter.setAppendedText(distUnits.toCharArray());
            }

            Axis graphAxisRight = new Axis();
            graphAxisRight.setHasLines(true);
            graphAxisRight.setMaxLabelChars(secondLabelLengthMax + 2);
            graphAxisRight.setTextColor(graphData.mSecondColor);
            graphAxisRight.setFormatter(graphAxisRightFormatter);
            graphData.mData.setAxisYRight(graphAxisRight);

            if (secondLabel != null)
            {
                secondLabel.setVisibility(View.VISIBLE);
                secondLabel.setTextColor(graphData.mSecondColor);
                secondLabel.setText(graphData.mSecondData.getDataLabel());
            }
        }
        else
        {
            if (secondLabel != null)
                secondLabel.setVisibility(View.GONE);
        }
        // Second Axis - end

        graphView.setLineChartData(graphData.mData);

        // The renderer's drawing objects are created and assigned here before it is handed to the
        // view.
        if (viewType > -1)
        {
            LineChartRenderer graphRenderer = new LineChartRenderer(context, graphView, graphView);
            // Sizes are converted from dp using the renderer's density: 4 dp touch radius, 3 dp
            // line stroke and 2 dp point radius.

            graphView.setChartRenderer(graphRenderer);
        }

        return graphData;
    }

    /**
     * Extends an existing chart after track points were added, without rebuilding axes or colours.
     * graphData must come from showGraph for the same track and data codes, because the scaling is
     * recomputed here from the adapters and the points are appended to the saved lines.
     */
    public static void updateGraph(Track track, LineChartView graphView, GraphData graphData)
    {
        // Graph data scaling
        float firstDataMin = (graphData.mFirstData != null && graphData.mFirstData.hasData() ? graphData.mFirstData.getDataMin(true) : 0.0f);
        float secondDataMin = (graphData.mSecondData != null && graphData.mSecondData.hasData() ? graphData.mSecondData.getDataMin(true) : 0.0f);
        float scale = 1.0f;

        if (graphData.mFirstData != null && graphData.mFirstData.hasData() && graphData.mSecondData != null && graphData.mSecondData.hasData())
        {
            float firstDataDiff = graphData.mFirstData.getDataDifference();
            float secondDataDiff = graphData.mSecondData.getDataDifference();

            if (firstDataDiff == 0.0f)
            {
                firstDataDiff = 2.0f;
                firstDataMin = graphData.mFirstData.getDataMax(true) - 1.0f;
            }

            if (secondDataDiff == 0.0f)
            {
                secondDataDiff = 2.0f;
                secondDataMin = graphData.mSecondData.getDataMax(true) - 1.0f;
            }

            scale = (firstDataDiff > 0.0f || secondDataDiff > 0.0f ? firstDataDiff / secondDataDiff : 1.0f);
        }
        // Graph data scaling - end

        int dataStep = 1;

        if (!AppSettings.getInstance().mGraphShowAllPoints)
            dataStep = track.getUseEveryNthPoint();

        int startIdx = graphData.mNextTrackPointIdx;

        // Fill first graph data
        if (graphData.mFirstData != null && graphData.mFirstData.hasData())
        {
            // First graph points
            List<PointValue> firstGraphPoints = ((Line) graphData.mData.getLines().get(graphData.mFirstDataLineIdx)).getValues();

            float firstDataMin1 = graphData.mFirstData.getDataMin(false);

            float dataSum = 0.0f;

            boolean graphXAxisTime = (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData());

            // Processing resumes after the last track index whose value was taken, so the sum
            // again covers the samples since then.
            for (int i = startIdx; i < track.mTrackPoints.size(); i++)
            {
                dataSum += graphData.mFirstData.getData(i);

                if (i % dataStep == 0)
                {
                    graphData.mNextTrackPointIdx = i + 1;

                    // Average data value
                    float dataAverage = (dataSum / (i == 0 ? 1.0f : (float)dataStep));

                    if (!(dataAverage >= firstDataMin1))
                        dataAverage = firstDataMin1;

                    // Add point
                    float firstGraphPointYValue = graphData.mFirstData.convertDataToCurrentUnits(dataAverage);

                    // If graph shows time, ignore points with 0 time from start
                    if (!(graphXAxisTime && track.mTrackPoints.get(i).mTimeFromStart <= 0.0f && i > 0))
                    {
                        firstGraphPoints.add(new PointValue(
                                (graphXAxisTime ?
                                        track.mTrackPoints.get(i).mTimeFromStart :
                                        track.mTrackPoints.get(i).getConvertedDistanceFromStart(track.mLength)),
                                firstGraphPointYValue));
                    }

                    dataSum = 0.0f;
                }
            }
        }

        // Fill second graph data
        if (graphData.mSecondData != null && graphData.mSecondData.hasData())
        {
            // Second graph points
            List<PointValue> secondGraphPoints = ((Line) graphData.mData.getLines().get(graphData.mSecondDataLineIdx)).getValues();

            float secondDataMin1 = graphData.mSecondData.getDataMin(false);

            float dataSum = 0.0f;

            boolean graphXAxisTime = (TrackGraphXAxis.isTime(AppSettings.getInstance().mTrackGraphXAxis) && track.hasTimeData());

            for (int i = startIdx; i < track.mTrackPoints.size(); i++)
            {
                dataSum += graphData.mSecondData.getData(i);

                if (i % dataStep == 0)
                {
                    graphData.mNextTrackPointIdx = i + 1;

                    // Average data value
                    float dataAverage = (dataSum / (i == 0 ? 1.0f : (float)dataStep));

                    if (!(dataAverage >= secondDataMin1))
                        dataAverage = secondDataMin1;

                    // Add point
                    float currentUnits = graphData.mSecondData.convertDataToCurrentUnits(dataAverage);
                    // Uses the same remapping formula as showGraph, so the right-axis formatter
                    // still matches as long as scale and minimums have not changed.
                    float graphSecondPointYValue = firstDataMin + ((currentUnits - secondDataMin) * scale);

                    // If graph shows time, ignore points with 0 time from start
                    if (!(graphXAxisTime && track.mTrackPoints.get(i).mTimeFromStart <= 0.0f && i > 0))
                    {
                        secondGraphPoints.add(new PointValue(
                                (graphXAxisTime ?
                                        track.mTrackPoints.get(i).mTimeFromStart :
                                        track.mTrackPoints.get(i).getConvertedDistanceFromStart(track.mLength)),
                                graphSecondPointYValue));
                    }

                    dataSum = 0.0f;
                }
            }
        }

        // Set graph data
        graphView.setLineChartData(graphData.mData);
    }

    /**
     * Maps a data code to a theme colour read through AppSettings. Codes 0 to 7 correspond to the
     * series chosen by getAxisGraphData for the same code.
     */
    public static int getAxisColor(int dataType)
    {
        if (dataType == 0)
        {
            return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_loss);
        }
        else
        {
            if (dataType == 1)
            {
                return AppSettings.getInstance().getColor(R.attr.graph_curve_speed);
            }
            else
            {
                if (dataType == 2)
                {
                    return AppSettings.getInstance().getColor(R.attr.graph_curve_elevation_change_loss);
                }
                else
                {
                    if (dataType == 3)
                    {
                        return AppSettings.getInstance().getColor(R.attr.graph_curve_speed_change);
                    }
                    else
                    {
                        if (dataType == 4)
                        {
                            return AppSettings.getInstance().getColor(R.attr.graph_curve_cadence);
                        }
                        else
                        {
                            if (dataType == 5)
                            {
                                return AppSettings.getInstance().getColor(R.attr.graph_curve_heartrate);
                            }
                            else
                            {
                                if (dataType == 6)
                                {
                                    return AppSettings.getInstance().getColor(R.attr.graph_curve_power);
                                }
                                else
                                {
                                    if (dataType == 7)
                                    {
                                        return AppSettings.getInstance().getColor(R.attr.graph_curve_temperature);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // An unknown code yields -1. As an Android ARGB int, that is opaque white.
        return -1;
    }

    /**
     * Returns an adapter bound to the given track for codes 0 to 7, each reading one per-point
     * field and its unit conversions. Track state is read on every call rather than copied, so
     * later changes to the track are seen by updateGraph.
     */
    public static AxisGraphData getAxisGraphData(ContextThemeWrapper context, Track track, int dataType)
    {
        if (dataType == 0)
        {
            return new AxisGraphData()
            {
                @Override
                public boolean hasData()
                {
                    return track.hasData(0);
                }

                @Override
                public float getData(int index)
                {
                    // Per-point elevation.
                    return track.mTrackPoints.get(index).mElevation;
                }

                @Override
                public float getDataMax(boolean isTrackData)
                {
                    // true asks the track for its code-0 maximum through getDataMax(0). false
                    // returns the separately stored mElevationMax.
                    return (isTrackData ? track.getDataMax(0) : track.mElevationMax);
                }

                @Override
                public float getDataMin(boolean isTrackData)
                {
                    return (isTrackData ? track.getDataMin(0) : track.mElevationMin);
                }

                @Override
                public float getDataDifference()
                {
                    // Elevation takes its range from track.getElevationDifference(), while every
                    // other series computes max minus min from the track-level values.
                    return track.getElevationDifference();
                }

                @Override
                public float convertDataToCurrentUnits(float originalValue)
                {
                    return Unit.convertMetersToCurrentElevationUnits(originalValue);
                }

                @Override
                public String getDataUnitsShort()
                {
                    return Unit.getInstance().getCurrentElevationUnitsShort();
                }

                @Override
                public String getDataLabel()
                {
                    return Track.getTrackDataGraphLabel(context, 0);
                }
            };
        }
        else
        {
            if (dataType == 1)
            {
                return new AxisGraphData()
                {
                    @Override
                    public boolean hasData()
                    {
                        return track.hasData(1);
                    }

                    @Override
                    public float getData(int index)
                    {
                        return track.mTrackPoints.get(index).mSpeed;
                    }

                    @Override
                    public float getDataMax(boolean isTrackData)
                    {
                        return (isTrackData ? track.getDataMax(1) : track.mSpeedMax);
                    }

                    @Override
                    public float getDataMin(boolean isTrackData)
                    {
                        return (isTrackData ? track.getDataMin(1) : track.mSpeedMin);
                    }

                    @Override
                    public float getDataDifference()
                    {
                        // Range from the track-level extremes. A result of 0 triggers the
                        // flat-data handling in showGraph and updateGraph.
                        return (getDataMax(true) - getDataMin(true));
                    }

                    @Override
                    public float convertDataToCurrentUnits(float originalValue)
                    {
                        return Unit.convertMetersPerSecondToCurrentSpeedUnits(originalValue);
                    }

                    @Override
                    public String getDataUnitsShort()
                    {
                        return Unit.getInstance().getCurrentSpeedUnitsShort();
                    }

                    @Override
                    public String getDataLabel()
                    {
                        return Track.getTrackDataGraphLabel(context, 1);
                    }
                };
            }
            else
            {
                if (dataType == 2)
                {
                    return new AxisGraphData()
                    {
                        @Override
                        public boolean hasData()
                        {
                            return track.hasData(2);
                        }

                        @Override
                        public float getData(int index)
                        {
                            return track.mTrackPoints.get(index).mElevationChange;
                        }

                        @Override
                        public float getDataMax(boolean isTrackData)
                        {
                            return (isTrackData ? track.getDataMax(2) : track.mElevationChangeMax);
                        }

                        @Override
                        public float getDataMin(boolean isTrackData)
                        {
                            return (isTrackData ? track.getDataMin(2) : track.mElevationChangeMin);
                        }

                        @Override
                        public float getDataDifference()
                        {
                            return (getDataMax(true) - getDataMin(true));
                        }

                        @Override
                        public float convertDataToCurrentUnits(float originalValue)
                        {
                            // Per-point values of this series are stored as an incline and
                            // converted to the chosen elevation-change display units.
                            return Unit.convertAngleOfInclineToCurrentElevationChangeUnits(originalValue);
                        }

                        @Override
                        public String getDataUnitsShort()
                        {
                            return Unit.getInstance().getCurrentElevationChangeUnitsShort();
                        }

                        @Override
                        public String getDataLabel()
                        {
                            return Track.getTrackDataGraphLabel(context, 2);
                        }
                    };
                }
                else
                {
                    if (dataType == 3)
                    {
                        return new AxisGraphData()
                        {
                            @Override
                            public boolean hasData()
                            {
                                return track.hasData(3);
                            }

                            @Override
                            public float getData(int index)
                            {
                                return track.mTrackPoints.get(index).mSpeedChange;
                            }

                            @Override
                            public float getDataMax(boolean isTrackData)
                            {
                                return (isTrackData ? track.getDataMax(3) : track.mSpeedChangeMax);
                            }

                            @Override
                            public float getDataMin(boolean isTrackData)
                            {
                                return (isTrackData ? track.getDataMin(3) : track.mSpeedChangeMin);
                            }

                            @Override
                            public float getDataDifference()
                            {
                                return (getDataMax(true) - getDataMin(true));
                            }

                            @Override
                            public float convertDataToCurrentUnits(float originalValue)
                            {
                                return Unit.convertAccelerationToCurrentSpeedChangeUnits(originalValue);
                            }

                            @Override
                            public String getDataUnitsShort()
                            {
                                return Unit.getInstance().getCurrentSpeedChangeUnitsShort();
                            }

                            @Override
                            public String getDataLabel()
                            {
                                return Track.getTrackDataGraphLabel(context, 3);
                            }
                        };
                    }
                    else
                    {
                        if (dataType == 4)
                        {
                            return new AxisGraphData()
                            {
                                @Override
                                public boolean hasData()
                                {
                                    return track.hasData(4);
                                }

                                @Override
                                public float getData(int index)
                                {
                                    return track.mTrackPoints.get(index).mCadence;
                                }

                                @Override
                                public float getDataMax(boolean isTrackData)
                                {
                                    return (isTrackData ? track.getDataMax(4) : track.mCadenceMax);
                                }

                                @Override
                                public float getDataMin(boolean isTrackData)
                                {
                                    return (isTrackData ? track.getDataMin(4) : track.mCadenceMin);
                                }

                                @Override
                                public float getDataDifference()
                                {
                                    return (getDataMax(true) - getDataMin(true));
                                }

                                @Override
                                public float convertDataToCurrentUnits(float originalValue)
                                {
                                    return Unit.convertRpmToCurrentCadenceUnits(originalValue);
                                }

                                @Override
                                public String getDataUnitsShort()
                                {
                                    return Unit.getInstance().getCurrentCadenceUnitsShort();
                                }

                                @Override
                                public String getDataLabel()
                                {
                                    return Track.getTrackDataGraphLabel(context, 4);
                                }
                            };
                        }
                        else
                        {
                            if (dataType == 5)
                            {
                                return new AxisGraphData()
                                {
                                    @Override
                                    public boolean hasData()
                                    {
                                        return track.hasData(5);
                                    }

                                    @Override
                                    public float getData(int index)
                                    {
                                        return track.mTrackPoints.get(index).mHeartRate;
                                    }

                                    @Override
                                    public float getDataMax(boolean isTrackData)
                                    {
                                        return (isTrackData ? track.getDataMax(5) : track.mHeartRateMax);
                                    }

                                    @Override
                                    public float getDataMin(boolean isTrackData)
                                    {
                                        return (isTrackData ? track.getDataMin(5) : track.mHeartRateMin);
                                    }

                                    @Override
                                    public float getDataDifference()
                                    {
                                        return (getDataMax(true) - getDataMin(true));
                                    }

                                    @Override
                                    public float convertDataToCurrentUnits(float originalValue)
                                    {
                                        return Unit.convertBpmToCurrentHeartrateUnits(originalValue);
                                    }

                                    @Override
                                    public String getDataUnitsShort()
                                    {
                                        return Unit.getInstance().getCurrentHeartrateUnitsShort();
                                    }

                                    @Override
                                    public String getDataLabel()
                                    {
                                        return Track.getTrackDataGraphLabel(context, 5);
                                    }
                                };
                            }
                            else
                            {
                                if (dataType == 6)
                                {
                                    return new AxisGraphData()
                                    {
                                        @Override
                                        public boolean hasData()
                                        {
                                            return track.hasData(6);
                                        }

                                        @Override
                                        public float getData(int index)
                                        {
                                            return track.mTrackPoints.get(index).mPower;
                                        }

                                        @Override
                                        public float getDataMax(boolean isTrackData)
                                        {
                                            return (isTrackData ? track.getDataMax(6) : track.mPowerMax);
                                        }

                                        @Override
                                        public float getDataMin(boolean isTrackData)
                                        {
                                            return (isTrackData ? track.getDataMin(6) : track.mPowerMin);
                                        }

                                        @Override
                                        public float getDataDifference()
                                        {
                                            return (getDataMax(true) - getDataMin(true));
                                        }

                                        @Override
                                        public float convertDataToCurrentUnits(float originalValue)
                                        {
                                            return Unit.convertWattsToCurrentPowerUnits(originalValue);
                                        }

                                        @Override
                                        public String getDataUnitsShort()
                                        {
                                            return Unit.getInstance().getCurrentPowerUnitsShort();
                                        }

                                        @Override
                                        public String getDataLabel()
                                        {
                                            return Track.getTrackDataGraphLabel(context, 6);
                                        }
                                    };
                                }
                                else
                                {
                                    if (dataType == 7)
                                    {
                                        return new AxisGraphData()
                                        {
                                            @Override
                                            public boolean hasData()
                                            {
                                                return track.hasData(7);
                                            }

                                            @Override
                                            public float getData(int index)
                                            {
                                                return track.mTrackPoints.get(index).mTemperature;
                                            }

                                            @Override
                                            public float getDataMax(boolean isTrackData)
                                            {
                                                return (isTrackData ? track.getDataMax(7) : track.mTemperatureMax);
                                            }

                                            @Override
                                            public float getDataMin(boolean isTrackData)
                                            {
                                                return (isTrackData ? track.getDataMin(7) : track.mTemperatureMin);
                                            }

                                            @Override
                                            public float getDataDifference()
                                            {
                                                return (getDataMax(true) - getDataMin(true));
                                            }

                                            @Override
                                            public float convertDataToCurrentUnits(float originalValue)
                                            {
                                                return Unit.convertCelsiusToCurrentTemperatureUnits(originalValue);
                                            }

                                            @Override
                                            public String getDataUnitsShort()
                                            {
                                                return Unit.getInstance().getCurrentTemperatureUnitsShort();
                                            }

                                            @Override
                                            public String getDataLabel()
                                            {
                                                return Track.getTrackDataGraphLabel(context, 7);
                                            }
                                        };
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unknown codes give null. showGraph then treats that side as having no data, hides its
        // label and omits its axis.
        return null;
    }

    /**
     * Convenience overload without external labels. The null labels are skipped by the main
     * showGraph.
     */
    public static GraphData showGraph(ContextThemeWrapper context, Track track, LineChartView graphView,
                                      int firstDataType, int secondDataType, boolean showAxisLabelUnits, int viewType)
    {
        return showGraph(context, track, graphView, null, null, firstDataType, secondDataType, showAxisLabelUnits, viewType);
    }
}
