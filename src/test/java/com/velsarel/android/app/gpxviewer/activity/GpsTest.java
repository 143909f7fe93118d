/*
 * Drives the map screen under Robolectric by pushing fixes through the shadowed location manager,
 * sensor events through the shadowed sensor manager and key events into the activity. It then
 * reads back the map camera, the speed and elevation views, polylines, sounds, spoken text,
 * dialogs and scheduled alarms. setUp grants fine location, enables the GPS provider, fixes the
 * units and lets the shadow media player accept any sound. startWithTrack loads a file holding one
 * track and one waypoint, followGPS turns following on, and feed waits six seconds of looper time
 * before delivering each fix.
 */
package com.velsarel.android.app.gpxviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The GPS, sensor and key jobs of the map screen, fed through the platform's location and sensor managers. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /**
     * One waypoint at 48.0, 17.05 and a two-point track along latitude 48.0 from longitude 17.0 to
     * 17.02, so a fix just north of the track has its nearest track point straight south at the
     * same longitude.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"48.0\" lon=\"17.05\"><name>Spring</name></wpt>"
            + "<trk><name>Ridge</name><trkseg><trkpt lat=\"48.0\" lon=\"17.0\"/><trkpt lat=\"48.0\" lon=\"17.02\"/></trkseg></trk></gpx>";

    /**
     * Holds the GPX file written by startWithTrack; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp and shared by feed and the background test, which simulate fixes on it and read
     * its GPS location requests.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        TestApp.quietStart();
        // Fine location is granted and the GPS provider enabled before any activity starts, so
        // following can request GPS updates at once.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit rather than apply, so the unit choices are written before the activity reads
        // them; with km/h a speed of 10 m/s shows as 10 × 3.6 = 36.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("SETTINGS_UNITS_SPEED", 1).putInt("SETTINGS_UNITS_ELEVATION", 0) // km/h, m
                .putInt("SETTINGS_UNITS_DISTANCE", 0).commit();
        // ShadowMediaPlayer needs media info for a data source before it can be prepared; this
        // provider gives every source a 500 ms length and no preparation delay, so the warning
        // sounds reach the STARTED state.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the sounds "play"
    }

    /**
     * Returns the shadow of the activity's own media player, so tests can read which raw resource
     * it was given and its playback state.
     */
    private static ShadowMediaPlayer sound(MainActivity main) {
        return Shadow.extract(MainActivity.getMediaPlayer(main));
    }

    /** The map screen opened with a track file; waits until the open task is done. */
    private MainActivity startWithTrack() throws Exception {
        File gpx = tmp.newFile("ridge.gpx");
        Files.write(gpx.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        // The temporary root is registered as an external directory and all-files access is
        // granted so the activity may read the file from its view intent.
        ShadowEnvironment.addExternalDir(tmp.getRoot().getPath()); // all-files access, as granted in the system settings
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MainActivity main = TestApp.startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        // Bounded at 50 idle rounds, so an open task that never finishes makes the later
        // assertions fail instead of hanging the test.
        for (int i = 0; i < 50 && MainActivity.getOpenAndDrawTrackFilesTask(main).getStatus() != AsyncTask.Status.FINISHED; i++) TestApp.idle();
        return main;
    }

    /** A fix some seconds after the last one (past the camera's cooldown after a camera move). */
    private void feed(double lat, double lon, float speed) {
        // Six seconds of main looper time pass before each fix so that the camera's cooldown after
        // the previous camera move has run out.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        // Altitude 250 with metres chosen in setUp is what the elevation view shows as "250.0 m".
        l.setAltitude(250);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are set to now, so each fix
        // carries current timestamps on both clocks.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(locationManager).simulateLocation(l);
        TestApp.idle();
    }

    private static void followGPS(MainActivity main) {
        main.findViewById(R.id.imageButtonFollowGPS).performClick();
        TestApp.idle();
    }

    /**
     * A tolerance of 1e-4 degrees, about 11 m of latitude, absorbs rounding in the camera target.
     */
    private static void assertNear(double lat, double lon, LatLng at) {
        assertEquals(lat, at.latitude, 1e-4);
        assertEquals(lon, at.longitude, 1e-4);
    }

    @Test
    public void followGPSMovesCameraAndShowsSpeedAndElevation() {
        MainActivity main = TestApp.startMain(null);
        GoogleMap map = TestApp.map(main);
        followGPS(main);

        feed(48.1, 17.1, 10f);
        assertEquals("36", ((StrokeTextView) main.findViewById(R.id.textViewSpeed)).getText());
        // 5 m/s × 3.6 = 18 km/h, and the camera target is now this second fix.
        feed(48.2, 17.3, 5f);
        assertNear(48.2, 17.3, map.getCameraPosition().target);
        assertEquals("18", ((StrokeTextView) main.findViewById(R.id.textViewSpeed)).getText());
        assertEquals("km/h", ((StrokeTextView) main.findViewById(R.id.textViewSpeedUnit)).getText());
        assertEquals("250.0 m", ((TextView) main.findViewById(R.id.textViewElevation)).getText().toString());

        // The user's zoom stays after the cooldown; a follow zoom changed in Settings > GPS replaces it there once.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(map.getCameraPosition().target, 12f, 0f, 0f)));
        // A pause and resume between the zoom change and the next fix lets the following fix show
        // that the user's zoom of 12 survives.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        feed(48.3, 17.3, 5f);
        assertEquals(12f, map.getCameraPosition().zoom, 0.01f);
        // The map screen stays paused while Settings is open; it is resumed only after Settings
        // has been destroyed, so the changed follow zoom is in place for the next fix.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivityTest.click(settings.get(), R.string.settings_section_gps);
        SettingsActivityTest.click(settings.get(), R.string.settings_item_gps_follow_gps_zoom_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbarMain)).setProgress(14); // zoom 15
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        feed(48.4, 17.4, 5f);
        assertEquals(15f, map.getCameraPosition().zoom, 0.01f);
        assertNear(48.4, 17.4, map.getCameraPosition().target);
    }

    @Test
    public void inBackgroundTheAlarmReceiverRequestsLocationAgain() {
        MainActivity main = TestApp.startMain(null);
        followGPS(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pausing with following on must drop the foreground GPS request, so the list is empty
        // here.
        assertTrue(Shadows.shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next alarm's pending intent must target the wrapper's location receiver; firing it
        // stands in for the system waking the app in the background.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(GoogleMapWrapper.LocationAlarmReceiver.class.getName(),
                Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        TestApp.idle();
        assertFalse(Shadows.shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNotNull(alarms.peekNextScheduledAlarm()); // and the next one
    }

    /**
     * Finds the first polyline on the map that passes through the given point, or null if none
     * does; used to find the off-track warning line by its end at the fix.
     */
    private static Polyline lineFrom(GoogleMap map, LatLng end) {
        for (Polyline p : map.getPolylines()) if (p.getPoints().contains(end)) return p;
        return null;
    }

    @Test
    public void offTrackPositionRaisesWarningAndBackOnTrackClearsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_TYPE", 0) // distance
                .putBoolean("SETTINGS_GPS_OFF_TRACK_WARNING_VOICE_NOTIFICATION_SOUND", true).commit();
        MainActivity main = startWithTrack();
        GoogleMap map = TestApp.map(main);
        followGPS(main);

        // 0.008 degrees of latitude at about 111.2 km per degree gives the spoken 889.6 m, and the
        // warning line runs from the fix south to 48.0, 17.01 on the track.
        feed(48.008, 17.01, 1f); // ~890 m north of the track
        Polyline warning = lineFrom(map, new LatLng(48.008, 17.01));
        assertNotNull(warning);
        assertTrue(warning.getPoints().contains(new LatLng(48.0, 17.01)));
        assertEquals(R.raw.off_track_warning, sound(main).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(main).getState());
        assertEquals("You are 889.6 m off the track.",
                Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // 0.0003 degrees of latitude is about 33 m, so the fix is back on the track and no warning
        // line may end at either the old or the new fix.
        feed(48.0003, 17.011, 1f); // ~33 m, within the default 100 m
        assertEquals(null, lineFrom(map, new LatLng(48.008, 17.01)));
        assertEquals(null, lineFrom(map, new LatLng(48.0003, 17.011)));
    }

    @Test
    public void nearWaypointShowsSnackbarThatMovesCamera() throws Exception {
        MainActivity main = startWithTrack();
        GoogleMap map = TestApp.map(main);
        // Following is never switched on here; the waypoint check works from the fix alone, and
        // 0.001 degrees of latitude plus a few metres of longitude put the fix about 110 m from
        // the waypoint.
        feed(48.001, 17.0501, 1f); // ~110 m from "Spring", inside the default 500 m
        // The task runs on its own timer instead of the main looper, so idling the looper does not
        // advance it and real time has to pass first.
        Thread.sleep(5500); // CheckWaypointsTask runs every 5 s on its timer
        TestApp.idle();

        TextView text = main.findViewById(R.id.snackbar_text);
        assertNotNull(text);
        assertEquals("Spring", text.getText().toString());
        assertEquals(R.raw.near_waypoint, sound(main).getSourceResId());
        ((View) text.getParent().getParent()).performClick();
        TestApp.idle();
        assertNear(48.0, 17.05, map.getCameraPosition().target);
    }

    @Test
    public void sensorsTurnCameraBearingWhenRotating() {
        // Rotating by GPS is switched off so the bearing can come only from the sensors; the two
        // fixes move due north, yet the bearing must be 90.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS", false).commit();
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before the activity starts, so the map screen finds them
        // when rotation is switched on.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        MainActivity main = TestApp.startMain(null);
        GoogleMap map = TestApp.map(main);
        followGPS(main);
        // Taps the speed box to switch map rotation on.
        main.findViewById(R.id.relativeLayoutSpeed).performClick(); // rotate map on
        TestApp.idle();

        // Phone lying flat with its top to the east: gravity on z, magnetic north to the left.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20f, 0f, -40f}).build());
        feed(48.1, 17.1, 1f);
        feed(48.2, 17.1, 1f);
        // With gravity on z the phone is flat, and the field's x of -20 puts north to the device's
        // left, so the top faces east and the bearing is 90 within 0.5 degrees.
        assertEquals(90f, map.getCameraPosition().bearing, 0.5f);
    }

    @Test
    public void rotateWithoutSensorsShowsErrorDialog() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTINGS_GPS_ROTATE_CAMERA_ACCORDING_TO_GPS", false).commit();
        // No sensors are added to the sensor manager here, so switching rotation on must raise a
        // dialog naming both the accelerometer and the magnetic sensor.
        MainActivity main = TestApp.startMain(null);
        followGPS(main);
        main.findViewById(R.id.relativeLayoutSpeed).performClick();
        TestApp.idle();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(main.getString(R.string.main_activity_accelerometer_senzor))
                && message.contains(main.getString(R.string.main_activity_magnetic_senzor)));
    }

    @Test
    public void volumeKeysZoomOnlyWhenSettingIsOn() {
        MainActivity main = TestApp.startMain(null);
        GoogleMap map = TestApp.map(main);
        float zoom = map.getCameraPosition().zoom;
        // With the setting off, dispatchKeyEvent returns false, meaning the key is left to the
        // system, and the zoom must stay exactly the same.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        TestApp.idle();
        assertEquals(zoom, map.getCameraPosition().zoom, 0f);

        // The setting is switched on in the AppSettings instance directly, without going through
        // preferences.
        AppSettings.getInstance().mVolumeButtonsAsZoom = true;
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        TestApp.idle();
        // Each volume key release changes the zoom by exactly one level: up adds one, and down
        // brings it back to the starting zoom.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0f);
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        TestApp.idle();
        assertEquals(zoom, map.getCameraPosition().zoom, 0f);
    }
}
