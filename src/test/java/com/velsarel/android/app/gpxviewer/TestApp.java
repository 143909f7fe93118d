package com.velsarel.android.app.gpxviewer;

import android.content.Context;
import android.content.Intent;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.SplashActivity;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: a fresh program state, the start as the launcher does it, the map. */
public final class TestApp {
    private TestApp() {}

    private static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> STARTED = new java.util.ArrayList<>();

    /**
     * Ends the main screens that earlier tests started (their timers would run on) and drops the program's
     * singletons and the local broadcast receivers, which outlive a test in Robolectric's class loader.
     */
    public static void reset() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> c : STARTED) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException | Error ignored) {
                // already ended by the test
            }
        }
        STARTED.clear();
        try {
            Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Class<?> c : new Class<?>[] {AppSettings.class, AppState.class, OpenedState.class, TrackbookState.class, Unit.class}) {
            try {
                Field f = c.getDeclaredField("mInstance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A start that is no longer the first one and shows no promotion: the map comes up directly. */
    public static void quietStart() {
        reset();
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt("SETTINGS_APPLICATION_LAUNCH_COUNT", 1)
                .putBoolean("SETTINGS_FILE_BROWSER_LOAD_LAST_OPENED_FILES", false)
                .commit();
    }

    /** Starts the launcher activity and then the activity it starts, with {@code intent}'s action and data if given. */
    public static MainActivity startMain(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        if (intent != null) {
            next.setAction(intent.getAction()).setDataAndType(intent.getData(), intent.getType());
            if (intent.getExtras() != null) next.putExtras(intent.getExtras());
        }
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        STARTED.add(c);
        MainActivity main = c.get();
        idle();
        if (intent != null) {
            until(() -> {
                android.os.AsyncTask<?, ?, ?> task = org.robolectric.util.ReflectionHelpers.getField(main, "mOpenAndDrawTrackFilesTask");
                return task != null && task.getStatus() == android.os.AsyncTask.Status.FINISHED;
            });
            idle();
        }
        return main;
    }

    /** The map that the map fragment of {@code main} hands out. */
    public static GoogleMap map(MainActivity main) {
        SupportMapFragment f = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapGoogle);
        GoogleMap[] map = new GoogleMap[1];
        f.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Runs the main looper until {@code done} holds, for 20 s at most (background tasks run on real threads). */
    public static void until(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    /** Lets background work end and the main looper run what it posted, a few rounds. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
