package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;

import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
            assertEquals(points.get(i).mElevation / 0.3048f, line.get(i).getY(), 0.01); // feet, as the US locale sets
            assertEquals(1.3818684f * i / 2, line.get(i).getX(), 0.001); // miles from the start
        }

        Shadows.shadowOf(graph).clickMenuItem(R.id.menu_x_axis);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Time
        TestApp.idle();
        line = chart.getLineChartData().getLines().get(0).getValues();
        for (int i = 0; i < line.size(); i++) assertEquals(600f * i, line.get(i).getX(), 0.001); // seconds from the start
    }
}
