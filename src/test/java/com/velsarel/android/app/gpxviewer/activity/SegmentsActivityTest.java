/*
 * Opens the segments screen for a known track the way its info screen's menu does, then reads the
 * length text of each segment from the table. One test picks the 1 km preset and expects two full
 * kilometres plus the remainder. The other enters three custom lengths that are refused and checks
 * that the table keeps its rows and that the last entry is explained. Opening the file, clicking
 * popups and waiting all use helpers of TrackListActivityTest and TrackInfoActivityTest.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.DistanceUnits;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SegmentsActivityTest {
    /** Opens the segments of the 2224 m track "Hill loop" as its info screen's menu does, in metric units. */
    private static SegmentsActivity segments() throws Exception {
        TrackListActivityTest.open(TrackListActivityTest.GPX);
        // Metric units are set before the segments are built, so the lengths print in km as the
        // expected strings below require.
        AppSettings.getInstance().mDistanceUnits = DistanceUnits.METRIC_M_KM;
        TrackInfoActivity info = TrackInfoActivityTest.info(0);
        TrackInfoActivityTest.page(info).findViewById(R.id.imageViewMenu).performClick();
        TrackListActivityTest.clickPopupItem(R.id.menu_show_segments);
        // The menu click only records the intent, so the segments screen is then built from that
        // intent by hand.
        Intent intent = Shadows.shadowOf(info).getNextStartedActivity();
        SegmentsActivity segments = Robolectric.buildActivity(SegmentsActivity.class, intent).setup().get();
        // Returns only after the table shows at least one segment, so callers compare against a
        // filled table.
        TrackListActivityTest.until(() -> lengths(segments).size() > 0);
        return segments;
    }

    /** The segment lengths the table shows (the bottom row of each segment's three rows). */
    private static List<String> lengths(SegmentsActivity segments) {
        TableLayout table = segments.findViewById(R.id.tableLayoutSegments);
        List<String> lengths = new ArrayList<>();
        // Each segment takes three rows with its length in the last one, and the first length sits
        // at child 4, so the steps 4, 7, 10 read one length per segment.
        for (int i = 4; i < table.getChildCount(); i += 3)
            lengths.add(((TextView) table.getChildAt(i).findViewById(R.id.textViewLength)).getText().toString());
        return lengths;
    }

    @Test
    public void oneKilometreSegmentsOfAKnownTrack() throws Exception {
        SegmentsActivity segments = segments();
        Shadows.shadowOf(segments).clickMenuItem(2); // the second preset: 1 km
        TrackListActivityTest.until(() -> lengths(segments).size() == 3);
        // 2224 m in 1000 m pieces gives 1000, 1000 and a 224 m remainder, shown as "1 km", "1 km"
        // and "0.224 km".
        assertEquals(List.of("1 km", "1 km", "0.224 km"), lengths(segments));
    }

    @Test
    public void customLengthOfZeroTextOrUnderFiftyMetresIsRefused() throws Exception {
        SegmentsActivity segments = segments();
        List<String> before = lengths(segments);
        for (String entry : new String[] {"0", "abc", "0.01"}) {
            // The define-segments item opens a fresh input dialog on each pass, so the latest
            // dialog is the one just opened.
            Shadows.shadowOf(segments).clickMenuItem(6); // define segments
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText(entry);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TrackListActivityTest.until(() -> true);
            assertEquals(before, lengths(segments));
        }
        // 0 and text are dropped without a word (the field takes decimal numbers only); 10 m is told why
        assertEquals("The segment length must be at least 50 m.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
