/*
 * main stores the optional track path in a system property and runs the one test through
 * JUnitCore, exiting 0 only on success. start sets the app's three service URLs to servers started
 * in the test, builds MainActivity from the intent SplashActivity starts or from a VIEW intent for
 * the file, and calls run() after each step so queued and background work can finish. A pending
 * permission request is answered before print reads the toolbar, latest dialog, toast, showcase
 * and map, and the decor view is drawn to target/screen.png.
 */
package com.velsarel.android.app.gpxviewer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.activity.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: Robolectric's host part of a start of the app. It launches the app as the
 * launcher does (SplashActivity, then the MainActivity it starts) or, given a track file, as a VIEW intent
 * for that file (MainActivity, which holds the VIEW filter), lets the main looper run, answers the location
 * permission request as "allow", prints what the map screen shows and writes a PNG of the window.
 * Run: {@code mvn -q -o test-compile exec:exec@launch [-Dtrack=path/to/file.gpx]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    public static void main(String[] args) {
        // An empty first argument counts as none, so the launch goes through the splash screen.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("launch.track", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Launch.class);
        // JUnitCore.runClasses prints nothing itself, so each failure's stack trace is written
        // here.
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String track = System.getProperty("launch.track");
        ShadowEnvironment.addExternalDir("sdcard"); // the phone's shared storage
        // the outside services, answered by the stand-in servers on this machine
        com.velsarel.android.app.gpxviewer.preference.TrackbookState.sTrackbookServer = standin.servers.TrackbookServer.start(0).url();
        // All three URLs are set before any activity is built, so the first requests already reach
        // the servers started here.
        MainActivity.sGeocoderUrl = standin.servers.GeocoderServer.start(0).url();
        // Base URL plus the lookup path, to which AddTrackElevationTask appends ?locations=.
        com.velsarel.android.app.gpxviewer.worker.AddTrackElevationTask.sServiceUrl =
                standin.servers.ElevationServer.start(0).url() + standin.servers.ElevationServer.LOOKUP_PATH;
        System.out.println("stand-in servers: Trackbook " + com.velsarel.android.app.gpxviewer.preference.TrackbookState.sTrackbookServer
                + ", geocoder " + MainActivity.sGeocoderUrl + ", elevation " + com.velsarel.android.app.gpxviewer.worker.AddTrackElevationTask.sServiceUrl);
        MainActivity main;
        if (track == null) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // The intent the splash started is reused, so MainActivity gets whatever extras the
            // splash put in it.
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        } else {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(track)));
            main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        }
        // Lets start-up work finish before the permission request is looked at.
        run();
        ShadowActivity shadow = Shadows.shadowOf(main);
        // Only the last request is answered; null means nothing was asked.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            // The system's permission dialog, answered "allow" (location only).
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Fine and coarse location are granted in the shadow application and reported
                // granted; every other permission in the same request is reported denied.
                boolean location = request.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || request.requestedPermissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (location) Shadows.shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions[i]);
                results[i] = location ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            System.out.println("permission request: " + String.join(", ", request.requestedPermissions) + " (answered: allow location)");
            // Delivered by hand because nothing else returns the answer to the activity here;
            // run() then lets the work it starts finish.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            run();
        }
        print(main);
        File png = new File("target/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        View decor = main.getWindow().getDecorView();
        // Bitmap the size of the laid-out decor view; with w360dp-h640dp at xhdpi, 2 pixels per
        // dp, a full-window decor is 720x1280.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Lets background tasks end and the main looper run what they post. */
    private static void run() throws InterruptedException {
        // Fifty rounds of 40 ms, about two seconds: each idle runs what is queued and each sleep
        // gives background threads time to post results; the final idle runs what arrived in the
        // last sleep.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void print(MainActivity main) {
        System.out.println("activity: " + main.getClass().getSimpleName() + (main.isFinishing() ? " (finishing)" : ""));
        Toolbar toolbar = main.findViewById(R.id.toolbarActionbar);
        CharSequence title = toolbar != null ? toolbar.getTitle() : main.getTitle();
        System.out.println("title: " + title + (toolbar != null && toolbar.getSubtitle() != null ? " / " + toolbar.getSubtitle() : ""));
        // A dialog is printed only while still showing, as its visible non-empty texts joined by '
        // | '.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        TapTargetView showcase = find(main.getWindow().getDecorView(), TapTargetView.class);
        // Title and description are read from TapTargetView's private fields by reflection.
        if (showcase != null && showcase.isVisible()) System.out.println("showcase: " + field(showcase, "title") + " - " + field(showcase, "description"));
        SupportMapFragment fragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapGoogle);
        GoogleMap[] map = new GoogleMap[1];
        // The idle below lets a queued callback run before map[0] is read.
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        List<Polyline> lines = map[0].getPolylines();
        System.out.println("polylines (tracks, routes): " + lines.size());
        for (Polyline p : lines) {
            List<LatLng> pts = p.getPoints();
            // Locale.ROOT keeps '.' decimals; the colour prints as eight hex digits, alpha first,
            // so opaque red is #FFFF0000.
            System.out.println(String.format(Locale.ROOT, "  %d points%s, %s -> %s, colour #%08X, width %.1f",
                    pts.size(), p.isVisible() ? "" : " (hidden)", pt(pts.isEmpty() ? null : pts.get(0)),
                    pt(pts.isEmpty() ? null : pts.get(pts.size() - 1)), p.getColor(), p.getWidth()));
        }
        List<Marker> markers = map[0].getMarkers();
        System.out.println("markers (waypoints, start/end, icons): " + markers.size());
        for (Marker m : markers) {
            System.out.println("  " + pt(m.getPosition()) + (m.isVisible() ? "" : " (hidden)") + "  \"" + m.getTitle() + "\""
                    + (m.getSnippet() != null ? " " + m.getSnippet() : ""));
        }
        CameraPosition c = map[0].getCameraPosition();
        System.out.println(String.format(Locale.ROOT, "camera: %s zoom %.2f bearing %.0f tilt %.0f", pt(c.target), c.zoom, c.bearing, c.tilt));
    }

    /**
     * Only fields declared by the object's own class are found; any reflection failure gives '?'.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    /**
     * Five decimals; '-' for the missing ends of an empty polyline.
     */
    private static String pt(LatLng p) {
        return p == null ? "-" : String.format(Locale.ROOT, "(%.5f, %.5f)", p.latitude, p.longitude);
    }

    /**
     * Depth-first in child order; a view that is not visible hides its whole subtree.
     */
    private static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * First match in depth-first order, starting with v itself; null if none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
