package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WaypointListActivityTest {
    @Test
    public void tappingAWaypointOpensItsInfo() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        WaypointListActivity list = Robolectric.buildActivity(WaypointListActivity.class).setup().get();
        TestApp.idle();
        ListView view = list.findViewById(android.R.id.list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            TextView name = view.getAdapter().getView(i, null, view).findViewById(R.id.textViewWaypointName);
            if (name != null && name.getText().toString().equals("Hut")) view.performItemClick(null, i, i);
        }
        Intent info = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(WaypointInfoActivity.class.getName(), info.getComponent().getClassName());
        WaypointInfoActivity shown = Robolectric.buildActivity(WaypointInfoActivity.class, info).setup().get();
        TestApp.idle();
        TextView name = TrackInfoActivityTest.page(shown).findViewById(R.id.textViewWaypointInformationNameValue);
        assertEquals("Hut", name.getText().toString());
    }
}
