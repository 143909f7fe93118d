/*
 * Feeds GPX, KML and LOC documents through the multi-format track parser and checks what comes
 * out. Each test writes text into a temporary file, so the parser reads from disk, and inspects
 * the tracks, routes and waypoints it returns. The checks cover their derived length, elevation,
 * time, bounds and sensor statistics. Smoothing is switched off before each test, so the expected
 * figures can be worked out by hand from the points. Variants of one GPX document, made by string
 * replacement, cover edge cases of names, namespaces, descriptions and sensor values.
 */
package com.velsarel.android.app.gpxviewer.parser;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.TestApp;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A track file becomes tracks, routes and waypoints with their statistics (the engine of opening files). */
@RunWith(RobolectricTestRunner.class)
public class TracksFileParserMultipleTest {
    /** GPX 1.1: waypoint with a link, a track with elevation, time and Garmin extensions, a route. */
    public static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\""
            + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n"
            + "<metadata><name>Trip</name></metadata>\n"
            + "<wpt lat=\"48.1486\" lon=\"17.1077\"><ele>140</ele><name>Castle</name>"
            + "<link href=\"http://127.0.0.1/castle.jpg\"><text>Photo</text></link></wpt>\n"
            + "<trk><name>Walk</name><trkseg>\n"
            + "<trkpt lat=\"48.000\" lon=\"17.000\"><ele>100</ele><time>2020-01-01T10:00:00Z</time><extensions>"
            + "<gpxtpx:TrackPointExtension><gpxtpx:hr>120</gpxtpx:hr><gpxtpx:cad>80</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>\n"
            + "<trkpt lat=\"48.001\" lon=\"17.000\"><ele>120</ele><time>2020-01-01T10:01:00Z</time><extensions>"
            + "<gpxtpx:TrackPointExtension><gpxtpx:hr>130</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions></trkpt>\n"
            + "<trkpt lat=\"48.002\" lon=\"17.001\"><ele>110</ele><time>2020-01-01T10:02:40Z</time></trkpt>\n"
            + "</trkseg></trk>\n"
            + "<rte><name>Way</name><rtept lat=\"48.1\" lon=\"17.1\"/><rtept lat=\"48.2\" lon=\"17.1\"/></rte>\n"
            + "</gpx>\n";

    /**
     * Gives each test a fresh directory, deleted afterwards, so files named alike in different
     * tests never clash.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestApp.quietStart();
        AppSettings.getInstance().mSmoothTrackData = 0; // raw statistics
    }

    /**
     * Writes the text as UTF-8 to a file of the given name and parses that file with both boolean
     * flags off.
     */
    private TracksFile parse(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new TracksFileParserMultiple(RuntimeEnvironment.getApplication()).parseTracksFile(f, false, false);
    }

    @Test
    public void gpxTrackRouteAndWaypointWithStatistics() throws Exception {
        TracksFile file = parse("trip.gpx", GPX);
        assertEquals(TrackFileType.GPX, file.mFileType);
        assertEquals("GPX 1.1", file.mXMLSchemaVersion);
        assertEquals("Trip", file.mName);
        // Two entries: the route is listed among the tracks, after the track, while the waypoint
        // goes to its own list.
        assertEquals(2, file.mTracks.size());

        Track walk = file.mTracks.get(0);
        assertEquals("Walk", walk.mName);
        assertEquals(TrackType.TRACK, walk.mTrackType);
        assertEquals(3, walk.mTrackPoints.size());
        assertEquals(245.0, walk.mLength, 0.5); // 111.2 m north, then 133.8 m north-east
        // Gain sums the rises (100 to 120 m gives 20) and loss sums the falls as a negative value
        // (120 to 110 m gives -10).
        assertEquals(20f, walk.mElevationGain, 0.001);
        assertEquals(-10f, walk.mElevationLoss, 0.001);
        // Seconds from the first to the last point time: 10:00:00 to 10:02:40 is 160.
        assertEquals(160f, walk.mDuration, 0.001);
        // The bounds are the smallest and the largest latitude and longitude over all points, each
        // taken separately.
        assertEquals(new LatLng(48.0, 17.0), walk.mSouthwest);
        assertEquals(new LatLng(48.002, 17.001), walk.mNortheast);
        // Maxima over the points that carry the value: heart rates 120 and 130 give 130, and
        // cadence 80 appears only on the first point.
        assertEquals(130f, walk.mHeartRateMax, 0.001);
        assertEquals(80f, walk.mCadenceMax, 0.001);

        Track way = file.mTracks.get(1);
        assertEquals("Way", way.mName);
        assertEquals(TrackType.ROUTE, way.mTrackType);
        assertEquals(11119.5, way.mLength, 1); // 0.1 degree of latitude

        Waypoint castle = file.mWaypoints.get(0);
        assertEquals(1, file.mWaypoints.size());
        assertEquals("Castle", castle.mName);
        assertEquals(new LatLng(48.1486, 17.1077), castle.mLatLng);
        assertEquals(140f, castle.mElevation, 0.001);
        // The link's href is kept, not its text element.
        assertEquals("http://127.0.0.1/castle.jpg", castle.mLinks.get(0));

        // A track without sensor values takes none from the last point of the track before it.
        Track stroll = parse("two.gpx", GPX.replace("<rte>", "<trk><name>Stroll</name><trkseg><trkpt lat=\"48.1\" lon=\"17.1\"/>"
                + "<trkpt lat=\"48.2\" lon=\"17.1\"/></trkseg></trk><rte>")).mTracks.get(1);
        // The inserted track sits between the walk and the route, hence index 1; its maxima must
        // be zero even though the walk before it has a heart rate maximum of 130.
        assertEquals(0f, stroll.mHeartRateMax + stroll.mCadenceMax, 0f);

        // A line break tag after text with a space, in a description, is read past.
        assertEquals(2, parse("desc.gpx", GPX.replace("<name>Castle</name>",
                "<name>Castle</name><desc>Open daily<br/>closed on Mondays</desc>")).mTracks.size());

        // With a prefixed GPX namespace, names of another namespace keep their own prefix.
        Track run = parse("prefixed.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx:gpx version=\"1.1\" xmlns:gpx=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:ns3=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><gpx:trk><gpx:trkseg>"
                + "<gpx:trkpt lat=\"48.0\" lon=\"17.0\"><gpx:extensions><ns3:TrackPointExtension><ns3:hr>120</ns3:hr>"
                + "</ns3:TrackPointExtension></gpx:extensions></gpx:trkpt><gpx:trkpt lat=\"48.001\" lon=\"17.0\"></gpx:trkpt>"
                + "</gpx:trkseg></gpx:trk></gpx:gpx>\n").mTracks.get(0);
        // The heart rate is found under the ns3 prefix, and as the only value, 120 is also the
        // maximum.
        assertEquals(120f, run.mHeartRateMax, 0f);
    }

    @Test
    public void kmlAndLocFiles() throws Exception {
        // KML coordinates come as longitude,latitude,elevation triples separated by spaces; these
        // are the walk's three points, so length, gain and loss match the GPX case.
        TracksFile kml = parse("ridge.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Doc</name>"
                + "<Placemark><name>Ridge</name><LineString><coordinates>17.0,48.0,100 17.0,48.001,120 17.001,48.002,110</coordinates></LineString></Placemark>"
                + "<Placemark><name>Hut</name><Point><coordinates>17.1077,48.1486,140</coordinates></Point></Placemark>"
                + "</Document></kml>\n");
        assertEquals(TrackFileType.KML, kml.mFileType);
        assertEquals("KML 2.2", kml.mXMLSchemaVersion);
        // Only the LineString placemark becomes a track; the Point placemark becomes the waypoint.
        assertEquals(1, kml.mTracks.size());
        Track ridge = kml.mTracks.get(0);
        assertEquals("Ridge", ridge.mName);
        assertEquals(3, ridge.mTrackPoints.size());
        assertEquals(245.0, ridge.mLength, 0.5);
        assertEquals(20f, ridge.mElevationGain, 0.001);
        assertEquals(-10f, ridge.mElevationLoss, 0.001);
        assertEquals(new LatLng(48.002, 17.001), ridge.mNortheast);
        assertEquals(1, kml.mWaypoints.size());
        assertEquals("Hut", kml.mWaypoints.get(0).mName);
        assertEquals(new LatLng(48.1486, 17.1077), kml.mWaypoints.get(0).mLatLng);
        assertEquals(140f, kml.mWaypoints.get(0).mElevation, 0.001);

        // A gx:Track placemark after a LineString one is a track of its own, with its speed.
        TracksFile both = parse("run.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>Ridge</name><LineString><coordinates>17.0,48.0,100 17.0,48.001,120</coordinates></LineString></Placemark>"
                + "<Placemark><name>Run</name><gx:Track><when>2020-01-01T10:00:00Z</when><when>2020-01-01T10:01:00Z</when>"
                + "<gx:coord>17.0 48.0 100</gx:coord><gx:coord>17.0 48.001 120</gx:coord></gx:Track></Placemark>"
                + "</Document></kml>\n");
        // gx:coord separates its values with spaces instead of commas, and each when element pairs
        // with the gx:coord in the same position.
        assertEquals(2, both.mTracks.size());
        assertEquals("Run", both.mTracks.get(1).mName);
        // The speed maximum comes from the 111.2 m between the two points over the 60 s between
        // their times, about 1.85 m/s.
        assertEquals(111.2f / 60, both.mTracks.get(1).mSpeedMax, 0.01);

        // In a LOC file the name text, here wrapped in CDATA, becomes the waypoint name rather
        // than the id attribute, and the link element's text is taken as its URL.
        TracksFile loc = parse("caches.loc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<loc version=\"1.0\" src=\"Groundspeak\"><waypoint><name id=\"GC1\"><![CDATA[Cache one]]></name>"
                + "<coord lat=\"48.1486\" lon=\"17.1077\"/><type>Geocache</type><link text=\"Details\">http://127.0.0.1/gc1</link></waypoint>"
                + "<waypoint><name id=\"GC2\">Cache two</name><coord lat=\"48.2\" lon=\"17.2\"/></waypoint></loc>\n");
        assertEquals(TrackFileType.LOC, loc.mFileType);
        // The creator is read from the src attribute of the loc element.
        assertEquals("Groundspeak", loc.mCreator);
        // This LOC file holds only waypoints, so the track list is empty but present.
        assertEquals(0, loc.mTracks.size());
        assertEquals(2, loc.mWaypoints.size());
        assertEquals("Cache one", loc.mWaypoints.get(0).mName);
        assertEquals("Geocache", loc.mWaypoints.get(0).mType);
        assertEquals("http://127.0.0.1/gc1", loc.mWaypoints.get(0).mLinks.get(0));
        assertEquals("Cache two", loc.mWaypoints.get(1).mName);
        assertEquals(new LatLng(48.2, 17.2), loc.mWaypoints.get(1).mLatLng);
    }
}
