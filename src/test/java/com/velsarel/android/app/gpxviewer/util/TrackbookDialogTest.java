/*
 * Drives the Trackbook dialog against a local TrackbookServer through four steps: register, fail a
 * login with a wrong password, then log in with the right one. Each button click is answered
 * asynchronously, so await() runs the main looper until the dialog shows the expected state. The
 * server URL lives in a static field of TrackbookState, so it is set before the main screen starts
 * and cleared again in tearDown.
 */
package com.velsarel.android.app.gpxviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.servers.TrackbookServer;

/** The Trackbook panel (toolbar action "Trackbook") against the Trackbook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackbookDialogTest {
    /**
     * Kept in a field so tearDown can stop the server even when an assertion fails part-way.
     */
    private TrackbookServer server;

    @After
    public void tearDown() {
        // The URL is static, so it is reset here to keep later tests from reaching a server that
        // has been stopped.
        TrackbookState.sTrackbookServer = null;
        if (server != null) server.stop();
    }

    @Test
    public void registerThenWrongPasswordShowsTheServersMessageAndRightOneLogsIn() throws Exception {
        TestApp.quietStart();
        server = TrackbookServer.start(0);
        // Set before startMain, so the app uses the test server's URL from the first time it runs.
        TrackbookState.sTrackbookServer = server.url();
        MainActivity main = TestApp.startMain(null);
        main.doToolbarAction(null, 2);
        // Lets the dialog actually show, so getLatestDialog returns it.
        TestApp.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView msg = dialog.findViewById(R.id.textViewMsg);

        fill(dialog, "ana@example.org", "secret1");
        dialog.findViewById(R.id.checkBoxPrivacyPolicy).performClick();
        dialog.findViewById(R.id.buttonCreateAccount).performClick();
        // The reply arrives later on the main looper, so the message is polled rather than read
        // straight after the click.
        await(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals("Your account has been created. You can log in now.", msg.getText().toString());

        fill(dialog, "ana@example.org", "wrong-one");
        dialog.findViewById(R.id.buttonLogin).performClick();
        // Only the start of the server's text is matched here.
        await(() -> msg.getText().toString().startsWith("Wrong"));
        assertFalse(AppSettings.getInstance().isLoggedInTrackbook());

        fill(dialog, "ana@example.org", "secret1");
        dialog.findViewById(R.id.buttonLogin).performClick();
        await(() -> dialog.findViewById(R.id.linearLayoutAccountLogout).getVisibility() == View.VISIBLE);
        assertTrue(AppSettings.getInstance().isLoggedInTrackbook());
        assertEquals(View.GONE, dialog.findViewById(R.id.linearLayoutAccountLogin).getVisibility());
    }

    private static void fill(android.app.Dialog dialog, String email, String password) {
        ((TextView) dialog.findViewById(R.id.editTextEmail)).setText(email);
        ((TextView) dialog.findViewById(R.id.editTextPassword)).setText(password);
    }

    /**
     * Calls idle up to 50 times and stops as soon as the condition holds. For example, a condition
     * that turns true after the third idle leaves the loop with i = 3. The final check fails with
     * "timed out" if the 50 rounds pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) TestApp.idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
