package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velsarel.android.app.gpxviewer.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesTheMap() {
        TestApp.quietStart();
        MainActivity main = TestApp.startMain(null);
        assertTrue(main.hasWindowFocus() || !main.isFinishing());
        assertNotNull(TestApp.map(main));
    }
}
