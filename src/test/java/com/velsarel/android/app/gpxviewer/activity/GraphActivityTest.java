/*
 * Checks the elevation graph screen and the graph helper under Robolectric. The first test opens a
 * track through the track list and track info helpers of the other tests and follows the graph
 * image's intent into GraphActivity. It then checks each plotted point against the track, first
 * with distance in miles on the x axis and then with time after picking it from the x-axis dialog.
 * The second test parses a long file directly and drives Graph.showGraph and Graph.updateGraph on
 * a bare chart.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.parser.TracksFileParserMultiple;
import com.velsarel.android.app.gpxviewer.util.Graph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
    @Test
    public void graphImageOpensTheElevationLineAndTheXAxisSwitchesToTime() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        TrackInfoActivity info = TrackInfoActivityTest.info(0);
        TrackInfoActivityTest.page(info).findViewById(R.id.imageViewGraphElevationSpeed).performClick();
        Intent intent = Shadows.shadowOf(info).getNextStartedActivity();
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        TestApp.idle();
        LineChartView chart = graph.findViewById(R.id.graph);
        List<PointValue> line = chart.getLineChartData().getLines().get(0).getValues();
        List<TrackPoint> points = TrackInfoActivityTest.track(0).mTrackPoints;
        assertEquals(points.size(), line.size());
        for (int i = 0; i < line.size(); i++) {
            // Each y value is the point's elevation in metres divided by 0.3048, giving feet.
            assertEquals(points.get(i).mElevation / 0.3048f, line.get(i).getY(), 0.01); // feet, as the US locale sets
            // x grows by half of 1.3818684 miles per point, so consecutive points are evenly
            // spaced along the track.
            assertEquals(1.3818684f * i / 2, line.get(i).getX(), 0.001); // miles from the start
        }

        Shadows.shadowOf(graph).clickMenuItem(R.id.menu_x_axis);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Time
        TestApp.idle();
        line = chart.getLineChartData().getLines().get(0).getValues();
        for (int i = 0; i < line.size(); i++) assertEquals(600f * i, line.get(i).getX(), 0.001); // seconds from the start
    }

    /** A long track plots every second sample; updating its graph after new points appends only theirs. */
    @Test
    public void updatedGraphOfALongTrackAppendsOnlyTheNewSamples() throws Exception {
        TestApp.quietStart();
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        // 2002 points 0.0001 degrees of longitude apart, with elevations cycling through 100 to
        // 149 so that neighbouring samples differ.
        for (int i = 0; i < 2002; i++) gpx.append("<trkpt lat=\"48.0\" lon=\"").append(17 + i * 0.0001).append("\"><ele>").append(100 + i % 50).append("</ele></trkpt>");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "long.gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        Track track = new TracksFileParserMultiple(RuntimeEnvironment.getApplication()).parseTracksFile(file, false, false).mTracks.get(0);
        List<TrackPoint> recorded = new ArrayList<>(track.mTrackPoints.subList(2000, 2002));
        // The last two points are taken off, so the first graph is built from 2000 points and they
        // can be appended as recorded ones later.
        track.mTrackPoints.removeAll(recorded);

        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppBaseTheme);
        LineChartView chart = new LineChartView(context);
        Graph.GraphData data = Graph.showGraph(context, track, chart, 0, -1, false, -1);
        List<PointValue> line = data.mData.getLines().get(data.mFirstDataLineIdx).getValues();
        // At every second sample, 2000 points plot as 1000 values.
        assertEquals(1000, line.size());

        track.mTrackPoints.addAll(recorded);
        Graph.updateGraph(track, chart, data);
        // Appending two points adds one value, and its x is the converted distance of the first
        // appended point, index 2000 of the full track.
        assertEquals(1001, line.size());
        assertEquals(recorded.get(0).getConvertedDistanceFromStart(track.mLength), line.get(1000).getX(), 0.001);
    }
}
