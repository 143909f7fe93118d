/*
 * Exercises the waypoint list screen after the shared GPX file is opened. Tapping a row starts the
 * info screen for that waypoint, and the eye icon of a row hides that waypoint's marker on the
 * main map. Both tests find rows by the waypoint name they show rather than by a fixed position.
 * The hiding test reads the visible markers back from the map of MainActivity.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WaypointListActivityTest {
    @Test
    public void tappingAWaypointOpensItsInfo() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        WaypointListActivity list = Robolectric.buildActivity(WaypointListActivity.class).setup().get();
        TestApp.idle();
        ListView view = list.findViewById(android.R.id.list);
        int hut = position(view, "Hut");
        view.performItemClick(null, hut, hut);
        // Robolectric only records the started intent, so the test builds the info screen from
        // that intent. The name it shows then proves the intent carried the right waypoint.
        Intent info = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(WaypointInfoActivity.class.getName(), info.getComponent().getClassName());
        WaypointInfoActivity shown = Robolectric.buildActivity(WaypointInfoActivity.class, info).setup().get();
        TestApp.idle();
        TextView name = TrackInfoActivityTest.page(shown).findViewById(R.id.textViewWaypointInformationNameValue);
        assertEquals("Hut", name.getText().toString());
    }

    /** The eye icon of a row takes that waypoint's marker off the map. */
    @Test
    public void hidingAWaypointTakesItsMarkerOffTheMap() throws Exception {
        ActivityController<MainActivity> main = TrackListActivityTest.open(TrackListActivityTest.GPX);
        assertEquals(Set.of("Spring", "Hut"), visibleWaypoints(main.get()));
        // MainActivity is paused while the list screen is in front and resumed after the list
        // finishes, as when the user returns from the list.
        main.pause();
        WaypointListActivity list = Robolectric.buildActivity(WaypointListActivity.class).setup().get();
        TestApp.idle();
        ListView view = list.findViewById(android.R.id.list);
        // A row built by the adapter for Hut's position is clicked directly.
        view.getAdapter().getView(position(view, "Hut"), null, view).findViewById(R.id.imageViewShow).performClick();
        list.finish();
        main.resume();
        // The marker change may not be applied at once, so the test waits until exactly one
        // visible waypoint marker remains before comparing the set.
        TrackListActivityTest.until(() -> visibleWaypoints(main.get()).size() == 1);
        assertEquals(Set.of("Spring"), visibleWaypoints(main.get()));
    }

    /** The position of the row of the waypoint named {@code name}. */
    private static int position(ListView list, String name) {
        // Builds each row through the adapter and compares its textViewWaypointName text. Rows
        // without that view are skipped, and a missing name fails the test instead of returning a
        // position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewWaypointName);
            if (text != null && text.getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Waypoint markers are told apart by a '#' in their title, and the name is the text after the
     * first '#': a title "x#Hut" gives "Hut". Hidden markers and titles without '#' are left out.
     */
    private static Set<String> visibleWaypoints(MainActivity main) {
        Set<String> names = new HashSet<>();
        for (Marker m : TestApp.map(main).getMarkers()) {
            if (m.isVisible() && m.getTitle().contains("#")) names.add(m.getTitle().substring(m.getTitle().indexOf('#') + 1));
        }
        return names;
    }
}
