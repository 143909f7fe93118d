/*
 * Writes one parsed track file as a GPX 1.1 document to an output stream. The entry point emits,
 * in this order, the XML header, the root element with its extension namespaces, optional file
 * metadata, waypoints, routes and tracks, then the closing root tag. The GPX schema requires that
 * order: waypoints, then routes, then tracks. Optional index sets narrow the export to chosen
 * tracks and waypoints. Every element is written as its own line through the inherited write
 * helpers. Empty strings and zero numbers count as absent and are left out.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

public class TracksFileExporterSingleGPX extends TracksFileExporterSingle {
    /**
     * Templates for the GPX elements. Each is filled with String.format and written as one line,
     * and each start tag has a matching end constant that must be written after its children.
     */
    private static final String TAG_AUTHOR_END = "</author>";
    private static final String TAG_AUTHOR_START = "<author>";
    private static final String TAG_CMT = "<cmt>%s</cmt>";
    private static final String TAG_COPYRIGHT_AUTHOR_START = "<copyright author=\"%s\">";
    private static final String TAG_COPYRIGHT_END = "</copyright>";
    private static final String TAG_COPYRIGHT_START = "<copyright>";
    private static final String TAG_DESC = "<desc>%s</desc>";
    private static final String TAG_DISPLAY_COLOR = "<gpxx:DisplayColor>%s</gpxx:DisplayColor>";
    /**
     * %f prints six decimal places. Callers pass AppSettings.LOCALE so the decimal separator does
     * not depend on the device locale.
     */
    private static final String TAG_ELE = "<ele>%f</ele>";
    private static final String TAG_EMAIL = "<email id=\"%s\" domain=\"%s\"/>";
    private static final String TAG_EXTS_END = "</extensions>";
    private static final String TAG_EXTS_START = "<extensions>";
    private static final String TAG_KEYWORDS = "<keywords>%s</keywords>";
    private static final String TAG_LICENSE = "<license>%s</license>";
    private static final String TAG_LINK = "<link href=\"%s\"/>";
    private static final String TAG_METADATA_END = "</metadata>";
    private static final String TAG_METADATA_START = "<metadata>";
    private static final String TAG_NAME = "<name>%s</name>";
    private static final String TAG_NUMBER = "<number>%s</number>";
    private static final String TAG_ROOT_END = "</gpx>";
    /**
     * Declares the default GPX namespace and the gpxx, gpxtpx, gpxpx and gpxwpx prefixes. Any
     * extension tag written below with one of these prefixes depends on this declaration to be
     * valid XML.
     */
    private static final String TAG_ROOT_START = "<gpx version=\"1.1\" creator=\"%s\"\n xmlns=\"http://www.topografix.com/GPX/1/1\"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 https://www8.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v2 https://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd http://www.garmin.com/xmlschemas/PowerExtension/v1 https://www8.garmin.com/xmlschemas/PowerExtensionv1.xsd https://www.waypoints.example/xmlschemas/GpxWaypointExtension/v1 https://www.waypoints.example/xmlschemas/GpxWaypointExtensionv1.xsd\"\n xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"\n xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\"\n xmlns:gpxpx=\"http://www.garmin.com/xmlschemas/PowerExtension/v1\"\n xmlns:gpxwpx=\"https://www.waypoints.example/xmlschemas/GpxWaypointExtension/v1\">";
    private static final String TAG_ROUTE_END = "</rte>";
    private static final String TAG_ROUTE_EXT_END = "</gpxx:RouteExtension>";
    private static final String TAG_ROUTE_EXT_START = "<gpxx:RouteExtension>";
    private static final String TAG_ROUTE_POINT_END = "</rtept>";
    private static final String TAG_ROUTE_POINT_START = "<rtept lat=\"%f\" lon=\"%f\">";
    private static final String TAG_ROUTE_START = "<rte>";
    private static final String TAG_SRC = "<src>%s</src>";
    private static final String TAG_SYM = "<sym>%s</sym>";
    private static final String TAG_TIME = "<time>%s</time>";
    private static final String TAG_TRACK_END = "</trk>";
    private static final String TAG_TRACK_EXT_END = "</gpxx:TrackExtension>";
    private static final String TAG_TRACK_EXT_START = "<gpxx:TrackExtension>";
    private static final String TAG_TRACK_POINT_END = "</trkpt>";
    /**
     * %d needs an integral argument, which is why the writer passes heart rate, cadence and power
     * through Math.round before formatting.
     */
    private static final String TAG_TRACK_POINT_EXT_CADENCE = "<gpxtpx:cad>%d</gpxtpx:cad>";
    private static final String TAG_TRACK_POINT_EXT_END = "</gpxtpx:TrackPointExtension>";
    private static final String TAG_TRACK_POINT_EXT_HEART_RATE = "<gpxtpx:hr>%d</gpxtpx:hr>";
    private static final String TAG_TRACK_POINT_EXT_SPEED = "<gpxtpx:speed>%f</gpxtpx:speed>";
    private static final String TAG_TRACK_POINT_EXT_START = "<gpxtpx:TrackPointExtension>";
    private static final String TAG_TRACK_POINT_EXT_TEMPERATURE = "<gpxtpx:atemp>%f</gpxtpx:atemp>";
    private static final String TAG_TRACK_POINT_START = "<trkpt lat=\"%f\" lon=\"%f\">";
    private static final String TAG_TRACK_POWER_EXT_END = "</gpxpx:PowerExtension>";
    private static final String TAG_TRACK_POWER_EXT_POWER = "<gpxpx:PowerInWatts>%d</gpxpx:PowerInWatts>";
    private static final String TAG_TRACK_POWER_EXT_START = "<gpxpx:PowerExtension>";
    private static final String TAG_TRACK_SEGMENT_END = "</trkseg>";
    private static final String TAG_TRACK_SEGMENT_START = "<trkseg>";
    private static final String TAG_TRACK_START = "<trk>";
    private static final String TAG_TYPE = "<type>%s</type>";
    private static final String TAG_WAYPOINT_END = "</wpt>";
    private static final String TAG_WAYPOINT_EXT_END = "</gpxwpx:WaypointExtension>";
    private static final String TAG_WAYPOINT_EXT_ICON = "<gpxwpx:icon>%s</gpxwpx:icon>";
    private static final String TAG_WAYPOINT_EXT_START = "<gpxwpx:WaypointExtension>";
    private static final String TAG_WAYPOINT_START = "<wpt lat=\"%f\" lon=\"%f\">";
    private static final String TAG_YEAR = "<year>%s</year>";

    public TracksFileExporterSingleGPX(ContextThemeWrapper contextThemeWrapper) {
        super(contextThemeWrapper);
    }

    private void writeFileMetadata(@NonNull OutputStream outputStream, @NonNull TracksFile tracksFile)
            throws IOException {
        if (tracksFile.hasFileMetadata()) {
            writeLine(outputStream, TAG_METADATA_START);
            if (!tracksFile.mName.equals("")) {
                String name = tracksFile.mName;

                // Names containing markup characters or an ampersand are wrapped in CDATA so the
                // XML stays well formed. For example, "A & B" becomes <name><![CDATA[A &
                // B]]></name>.
                if (Text.hasTags(name) || Text.hasAmp(name)) {
                    name = "<![CDATA[" + name + "]]>";
                }

                writeLine(outputStream, String.format(TAG_NAME, name));
            }

            if (!tracksFile.mDesc.equals("")) {
                String desc = tracksFile.mDesc;

                if (Text.hasTags(desc) || Text.hasAmp(desc)) {
                    desc = "<![CDATA[" + desc + "]]>";
                }

                writeLine(outputStream, String.format(TAG_DESC, desc));
            }

            // The author block is opened only when the combined author value is non-empty. Its
            // name, email and link children are then each checked on their own.
            if (!tracksFile.getAuthor().equals("")) {
                writeLine(outputStream, TAG_AUTHOR_START);
                if (!tracksFile.mAuthorName.equals("")) {
                    String authorName = tracksFile.mAuthorName;

                    if (Text.hasTags(authorName) || Text.hasAmp(authorName)) {
                        authorName = "<![CDATA[" + authorName + "]]>";
                    }

                    writeLine(outputStream, String.format(TAG_NAME, authorName));
                }
                if (!tracksFile.mAuthorEmail.equals("")) {
                    int atIndex = tracksFile.mAuthorEmail.indexOf("@");
                    if (atIndex > -1) {
                        String emailId = tracksFile.mAuthorEmail.substring(0, atIndex);
                        String emailDomain = tracksFile.mAuthorEmail.substring(atIndex + 1);
                        if (!emailId.equals("") && !emailDomain.equals("")) {
                            writeLine(outputStream, String.format(TAG_EMAIL, emailId, emailDomain));
                        }
                    }
                }
                if (!tracksFile.mAuthorLink.equals("")) {
                    writeLine(outputStream, String.format(TAG_LINK, Text.escapeBareAmp(tracksFile.mAuthorLink)));
                }
                writeLine(outputStream, TAG_AUTHOR_END);
            }

            if (!tracksFile.getCopyright().equals("")) {
                if (!tracksFile.mCopyrightAuthor.equals("")) {
                    writeLine(outputStream, String.format(TAG_COPYRIGHT_AUTHOR_START, tracksFile.mCopyrightAuthor));
                } else {
                    writeLine(outputStream, TAG_COPYRIGHT_START);
                }

                if (!tracksFile.mCopyrightYear.equals("")) {
                    writeLine(outputStream, String.format(TAG_YEAR, tracksFile.mCopyrightYear));
                }
                if (!tracksFile.mCopyrightLicense.equals("")) {
                    writeLine(outputStream, String.format(TAG_LICENSE, tracksFile.mCopyrightLicense));
                }
                writeLine(outputStream, TAG_COPYRIGHT_END);
            }

            // Empty entries in the file's link list are skipped, so a blank link never produces
            // href="".
            for (int i = 0; i < tracksFile.mLinks.size(); ++i) {
                if (!tracksFile.mLinks.get(i).equals("")) {
                    writeLine(outputStream, String.format(TAG_LINK, Text.escapeBareAmp(tracksFile.mLinks.get(i))));
                }
            }

            // A time of 0 is treated as unset.
            if (tracksFile.mTime != 0) {
                writeLine(outputStream, String.format(TAG_TIME, Unit.dateTimeMillisToString(tracksFile.mTime)));
            }

            if (!tracksFile.mKeywords.equals("")) {
                writeLine(outputStream, String.format(TAG_KEYWORDS, tracksFile.mKeywords));
            }

            writeLine(outputStream, TAG_METADATA_END);
        }
    }

    /**
     * Uses write rather than writeLine, so the document ends without a trailing newline.
     */
    private void writeRootEndTag(@NonNull OutputStream outputStream)
            throws IOException {
        write(outputStream, TAG_ROOT_END);
    }

    /**
     * The creator attribute combines the app name resource, a fixed version text and the website
     * resource.
     */
    private void writeRootStartTag(@NonNull OutputStream outputStream)
            throws IOException {
        String tag = mContextThemeWrapper.getString(R.string.app_name) + " 1.52.2 - " + mContextThemeWrapper.getString(R.string.other_website);
        writeLine(outputStream, String.format(TAG_ROOT_START, tag));
    }

    /**
     * Routes share the name, comment and colour block with tracks, then list their points as flat
     * rtept elements with no segments.
     */
    private void writeRoute(@NonNull OutputStream outputStream, @NonNull Track track)
            throws IOException {
        writeLine(outputStream, TAG_ROUTE_START);
        writeTrackRouteMetadata(outputStream, track);

        for (int i = 0; i < track.mTrackPoints.size(); ++i) {
            writeRoutePoint(outputStream, track.mTrackPoints.get(i));
        }
        writeLine(outputStream, TAG_ROUTE_END);
    }

    /**
     * Route points carry only position, elevation and time. The sensor extensions written for
     * track points are not emitted here.
     */
    private void writeRoutePoint(@NonNull OutputStream outputStream, @NonNull TrackPoint trackPoint)
            throws IOException {
        writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_ROUTE_POINT_START, trackPoint.mLatLng.latitude, trackPoint.mLatLng.longitude));
        if (trackPoint.hasElevationData()) {
            writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_ELE, trackPoint.mElevation));
        }
        if (trackPoint.hasTimeData()) {
            writeLine(outputStream, String.format(TAG_TIME, Unit.dateTimeMillisToString(trackPoint.mTime)));
        }
        writeLine(outputStream, TAG_ROUTE_POINT_END);
    }

    /**
     * A null index set selects every entry. Only entries of type ROUTE with at least one point are
     * written. An empty rte would otherwise appear for a route with no points.
     */
    private void writeRoutes(@NonNull OutputStream outputStream, @NonNull TracksFile tracksFile, @Nullable HashSet<Integer> trackIndexes) throws IOException {
        for (int i = 0; i < tracksFile.mTracks.size(); ++i) {
            if (trackIndexes == null || trackIndexes.contains(i)) {
                Track track = tracksFile.mTracks.get(i);
                if (track.mTrackType == TrackType.ROUTE && track.mTrackPoints.size() > 0) {
                    writeRoute(outputStream, track);
                }
            }
        }
    }

    /**
     * Splits the points into trkseg elements using mSegments, which holds the point index where
     * each segment starts. Entry 0 is taken as the implicit first start, so scanning begins at
     * entry 1.
     */
    private void writeTrack(@NonNull OutputStream outputStream, @NonNull Track track)
            throws IOException {
        writeLine(outputStream, TAG_TRACK_START);
        writeTrackRouteMetadata(outputStream, track);
        writeLine(outputStream, TAG_TRACK_SEGMENT_START);

        int nextSegmentIndex = 1;
        // -1 never equals a point index, so a track with zero or one segment entries is written as
        // one trkseg. For example, with mSegments [0, 3, 5] and 7 points, the segment breaks
        // happen before points 3 and 5, giving three segments of 3, 2 and 2 points.
        int nextSegmentDataIndex = nextSegmentIndex < track.mSegments.size() ? track.mSegments.get(nextSegmentIndex) : -1;

        for (int i = 0; i < track.mTrackPoints.size(); ++i) {
            // Closing and reopening before the point is written puts the point at a segment start
            // index into the new segment.
            if (i == nextSegmentDataIndex) {
                writeLine(outputStream, TAG_TRACK_SEGMENT_END);
                writeLine(outputStream, TAG_TRACK_SEGMENT_START);

                ++nextSegmentIndex;
                // The next start is looked up only after a match. So a start index beyond the last
                // point is never reached, and it also blocks any start listed after it.
                nextSegmentDataIndex = nextSegmentIndex < track.mSegments.size() ? track.mSegments.get(nextSegmentIndex) : -1;
            }

            writeTrackPoint(outputStream, track.mTrackPoints.get(i));
        }

        writeLine(outputStream, TAG_TRACK_SEGMENT_END);
        writeLine(outputStream, TAG_TRACK_END);
    }

    /**
     * Besides position, elevation and time, a track point can carry sensor values. A value of
     * exactly zero means no reading and is omitted.
     */
    private void writeTrackPoint(@NonNull OutputStream outputStream, @NonNull TrackPoint trackPoint)
            throws IOException {
        writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POINT_START, trackPoint.mLatLng.latitude, trackPoint.mLatLng.longitude));
        if (trackPoint.hasElevationData()) {
            writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_ELE, trackPoint.mElevation));
        }
        if (trackPoint.hasTimeData()) {
            writeLine(outputStream, String.format(TAG_TIME, Unit.dateTimeMillisToString(trackPoint.mTime)));
        }

        // The outer extensions element is opened only if at least one sensor value is non-zero.
        // This avoids an empty extensions element on plain points.
        if (trackPoint.mSpeed != 0 || trackPoint.mCadence != 0 ||
                trackPoint.mHeartRate != 0 || trackPoint.mTemperature != 0 ||
                trackPoint.mPower != 0) {
            writeLine(outputStream, TAG_EXTS_START);

            // Temperature, heart rate, cadence and speed share one TrackPointExtension block,
            // written in that order. Power goes in its own PowerExtension block, so it is left out
            // of this test.
            if (trackPoint.mSpeed != 0 || trackPoint.mCadence != 0 ||
                    trackPoint.mHeartRate != 0 || trackPoint.mTemperature != 0) {
                writeLine(outputStream, TAG_TRACK_POINT_EXT_START);
                if (trackPoint.mTemperature != 0) {
                    writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POINT_EXT_TEMPERATURE, trackPoint.mTemperature));
                }
                if (trackPoint.mHeartRate != 0) {
                    // Heart rate is rounded to a whole number, so 72.6 is written as 73.
                    writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POINT_EXT_HEART_RATE, Math.round(trackPoint.mHeartRate)));
                }
                if (trackPoint.mCadence != 0) {
                    writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POINT_EXT_CADENCE, Math.round(trackPoint.mCadence)));
                }
                if (trackPoint.mSpeed != 0) {
                    writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POINT_EXT_SPEED, trackPoint.mSpeed));
                }
                writeLine(outputStream, TAG_TRACK_POINT_EXT_END);
            }

            if (trackPoint.mPower != 0) {
                writeLine(outputStream, TAG_TRACK_POWER_EXT_START);
                writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_TRACK_POWER_EXT_POWER, Math.round(trackPoint.mPower)));
                writeLine(outputStream, TAG_TRACK_POWER_EXT_END);
            }

            writeLine(outputStream, TAG_EXTS_END);
        }

        writeLine(outputStream, TAG_TRACK_POINT_END);
    }

    /**
     * Writes the descriptive children shared by routes and tracks. Name, comment and description
     * are wrapped in CDATA when they contain markup or an ampersand. Source, links, number and
     * type are written as they are.
     */
    private void writeTrackRouteMetadata(@NonNull OutputStream outputStream, @NonNull Track track)
            throws IOException {
        if (!track.mName.equals("")) {
            String name = track.mName;

            if (Text.hasTags(name) || Text.hasAmp(name)) {
                name = "<![CDATA[" + name + "]]>";
            }

            writeLine(outputStream, String.format(TAG_NAME, name));
        }
        if (!track.mCmt.equals("")) {
            String cmt = track.mCmt;

            if (Text.hasTags(cmt) || Text.hasAmp(cmt)) {
                cmt = "<![CDATA[" + cmt + "]]>";
            }

            writeLine(outputStream, String.format(TAG_CMT, cmt));
        }
        if (!track.mDesc.equals("")) {
            String desc = track.mDesc;

            if (Text.hasTags(desc) || Text.hasAmp(desc)) {
                desc = "<![CDATA[" + desc + "]]>";
            }

            writeLine(outputStream, String.format(TAG_DESC, desc));
        }
        if (!track.mSrc.equals("")) {
            writeLine(outputStream, String.format(TAG_SRC, track.mSrc));
        }
        // Unlike the file-level links, entries here are not checked for being empty.
        for (int i = 0; i < track.mLinks.size(); ++i) {
            writeLine(outputStream, String.format(TAG_LINK, Text.escapeBareAmp(track.mLinks.get(i))));
        }
        if (!track.mNumber.equals("")) {
            writeLine(outputStream, String.format(TAG_NUMBER, track.mNumber));
        }
        if (!track.mType.equals("")) {
            writeLine(outputStream, String.format(TAG_TYPE, track.mType));
        }
        // A display colour is exported only when the track has a custom colour and AppSettings can
        // map that colour to a printable name. When the lookup returns null, no extensions element
        // is written.
        if (track.mCustomColor != TrackCustomColorType.NONE) {
            String color = AppSettings.getDefaultColorNamePrint(track.mColor);

            if (color != null) {
                String displayColor = String.format(TAG_DISPLAY_COLOR, color);

                writeLine(outputStream, TAG_EXTS_START);
                // The colour goes into the gpxx extension element that matches the track type:
                // TrackExtension for tracks, RouteExtension for routes.
                if (track.mTrackType == TrackType.TRACK) {
                    writeLine(outputStream, TAG_TRACK_EXT_START);
                    writeLine(outputStream, displayColor);
                    writeLine(outputStream, TAG_TRACK_EXT_END);
                } else if (track.mTrackType == TrackType.ROUTE) {
                    writeLine(outputStream, TAG_ROUTE_EXT_START);
                    writeLine(outputStream, displayColor);
                    writeLine(outputStream, TAG_ROUTE_EXT_END);
                }
                writeLine(outputStream, TAG_EXTS_END);
            }
        }
    }

    /**
     * Same selection as for routes, but for entries of type TRACK. Running a separate pass keeps
     * all routes ahead of all tracks in the output, whatever order they have in the list.
     */
    private void writeTracks(@NonNull OutputStream outputStream, @NonNull TracksFile tracksFile, @Nullable HashSet<Integer> trackIndexes) throws IOException {
        for (int i = 0; i < tracksFile.mTracks.size(); ++i) {
            if (trackIndexes == null || trackIndexes.contains(i)) {
                Track track = tracksFile.mTracks.get(i);
                if (track.mTrackType == TrackType.TRACK && track.mTrackPoints.size() > 0) {
                    writeTrack(outputStream, track);
                }
            }
        }
    }

    /**
     * Child elements are written in the order the GPX schema gives for waypoints: ele, time, name,
     * cmt, desc, src, link, sym, type, then extensions.
     */
    private void writeWaypoint(@NonNull OutputStream outputStream, @NonNull Waypoint waypoint)
            throws IOException {
        writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_WAYPOINT_START, waypoint.mLatLng.latitude, waypoint.mLatLng.longitude));
        if (waypoint.hasElevationData()) {
            writeLine(outputStream, String.format(AppSettings.LOCALE, TAG_ELE, waypoint.mElevation));
        }
        if (waypoint.hasTimeData()) {
            writeLine(outputStream, String.format(TAG_TIME, Unit.dateTimeMillisToString(waypoint.mTime)));
        }
        if (!waypoint.mName.equals("")) {
            String name = waypoint.mName;

            if (Text.hasTags(name) || Text.hasAmp(name)) {
                name = "<![CDATA[" + name + "]]>";
            }

            writeLine(outputStream, String.format(TAG_NAME, name));
        }
        if (!waypoint.mCmt.equals("")) {
            String cmt = waypoint.mCmt;

            if (Text.hasTags(cmt) || Text.hasAmp(cmt)) {
                cmt = "<![CDATA[" + cmt + "]]>";
            }

            writeLine(outputStream, String.format(TAG_CMT, cmt));
        }
        if (!waypoint.mDesc.equals("")) {
            String desc = waypoint.mDesc;

            if (Text.hasTags(desc) || Text.hasAmp(desc)) {
                desc = "<![CDATA[" + desc + "]]>";
            }

            writeLine(outputStream, String.format(TAG_DESC, desc));
        }
        if (!waypoint.mSrc.equals("")) {
            writeLine(outputStream, String.format(TAG_SRC, waypoint.mSrc));
        }
        for (int i = 0; i < waypoint.mLinks.size(); ++i) {
            writeLine(outputStream, String.format(TAG_LINK, Text.escapeBareAmp(waypoint.mLinks.get(i))));
        }
        if (!waypoint.mSymbol.equals("")) {
            writeLine(outputStream, String.format(TAG_SYM, waypoint.mSymbol));
        }
        if (!waypoint.mType.equals("")) {
            writeLine(outputStream, String.format(TAG_TYPE, waypoint.mType));
        }
        // The icon extension is written only for waypoints flagged with a custom icon. The icon
        // value is inserted as it is.
        if (waypoint.mCustomIcon) {
            writeLine(outputStream, TAG_EXTS_START);
            writeLine(outputStream, TAG_WAYPOINT_EXT_START);
            writeLine(outputStream, String.format(TAG_WAYPOINT_EXT_ICON, waypoint.mIcon));
            writeLine(outputStream, TAG_WAYPOINT_EXT_END);
            writeLine(outputStream, TAG_EXTS_END);
        }
        writeLine(outputStream, TAG_WAYPOINT_END);
    }

    /**
     * Decides, waypoint by waypoint, whether it belongs in the export.
     */
    private void writeWaypoints(@NonNull OutputStream outputStream, @NonNull TracksFile tracksFile, @Nullable HashSet<Integer> trackIndexes, @Nullable HashSet<Integer> waypointIndexes) throws IOException {
        for (int i = 0; i < tracksFile.mWaypoints.size(); ++i) {
            Waypoint waypoint = tracksFile.mWaypoints.get(i);

            boolean write = true;

            // With no explicit waypoint selection, waypoints follow the track selection. A
            // waypoint tied to a track (track index not -1) is written only if that track is
            // selected or no track selection was given. Free waypoints are always written. For
            // example, with trackIndexes {0} and no waypoint set, a waypoint with track index 2 is
            // dropped and one with -1 is kept.
            if (waypointIndexes == null) {
                if (waypoint.getTrackIdx() != -1) {
                    if (trackIndexes != null && !trackIndexes.contains(waypoint.getTrackIdx())) {
                        write = false;
                    }
                }
            } else {
                // An explicit waypoint selection overrides the track selection entirely. Only
                // waypoints whose list position is in the set are written.
                write = waypointIndexes.contains(i);
            }

            if (write) {
                writeWaypoint(outputStream, waypoint);
            }
        }
    }

    /**
     * The call order matches the element order the GPX schema requires, so changing it would make
     * the document invalid. The method always reports SUCCESS once writing finishes. A write
     * failure surfaces only as the IOException thrown out of the helpers, and the stream may then
     * hold a partial document.
     */
    @Override
    public ExporterResult exportTracksFile(@NonNull OutputStream outputStream, @NonNull TracksFile tracksFile, @Nullable HashSet<Integer> trackIndexes, @Nullable HashSet<Integer> waypointIndexes) throws IOException {
        writeXMLHeader(outputStream);
        writeRootStartTag(outputStream);
        writeFileMetadata(outputStream, tracksFile);
        writeWaypoints(outputStream, tracksFile, trackIndexes, waypointIndexes);
        writeRoutes(outputStream, tracksFile, trackIndexes);
        writeTracks(outputStream, tracksFile, trackIndexes);
        writeRootEndTag(outputStream);
        return ExporterResult.SUCCESS;
    }
}
