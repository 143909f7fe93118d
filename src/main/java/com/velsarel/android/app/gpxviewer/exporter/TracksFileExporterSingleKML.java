/*
 * Writes one TracksFile as a KML document to an OutputStream, with waypoints, routes and tracks
 * each grouped into their own Folder. exportTracksFile sets the order: XML header, kml and
 * Document start tags, file metadata plus a shared data schema, then the waypoint, route and track
 * folders, and finally the closing tags. Track points go out as gx:Track elements, and their
 * per-point sensor values are written as gx:SimpleArrayData lists that refer back to the Schema
 * declared with the file metadata, so field names in both places must stay identical. Optional
 * index sets choose which tracks and waypoints are written; null means no filtering.
 */
package com.velsarel.android.app.gpxviewer.exporter;

import android.view.ContextThemeWrapper;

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
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * All output goes through the inherited writeLine and write calls in the order they are made, so
 * the call order of the private methods below is the element order in the file.
 */
public class TracksFileExporterSingleKML extends TracksFileExporterSingle {

  /**
   * Declares both the default KML namespace and the gx prefix, which the gx:MultiTrack, gx:Track,
   * gx:coord and gx:SimpleArray elements written below depend on.
   */
  private static final String TAG_ROOT_START = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n xmlns:gx=\"http://www.google.com/kml/ext/2.2\">";
  private static final String TAG_ROOT_END = "</kml>";

  private static final String TAG_DOCUMENT_START = "<Document>";
  private static final String TAG_DOCUMENT_END = "</Document>";

  /**
   * The space-separated forms are used inside gx:coord and the comma-separated forms inside
   * coordinates elements of routes and waypoints; every caller passes longitude first, then
   * latitude, then elevation.
   */
  private static final String TAG_COORD = "%f %f";
  private static final String TAG_COORD_WITH_ELE = "%f %f %f";
  private static final String TAG_COORDINATE = "%f,%f";
  private static final String TAG_COORDINATE_WITH_ELE = "%f,%f,%f";
  private static final String TAG_COORDINATES = "<coordinates>%s</coordinates>";
  private static final String TAG_COORDINATES_START = "<coordinates>";
  private static final String TAG_COORDINATES_END = "</coordinates>";

  private static final String TAG_FOLDER_START = "<Folder id=\"%s\">";
  private static final String TAG_FOLDER_END = "</Folder>";

  private static final String TAG_NAME = "<name>%s</name>";
  private static final String TAG_DESC = "<description>%s</description>";
  private static final String TAG_DISPLAY_NAME = "<displayName>%s</displayName>";

  private static final String TAG_HREF = "<href>%s</href>";

  private static final String TAG_PLACEMARK_START = "<Placemark>";
  private static final String TAG_PLACEMARK_END = "</Placemark>";

  private static final String TAG_STYLE_START = "<Style>";
  private static final String TAG_STYLE_END = "</Style>";
  
  private static final String TAG_LINE_STYLE_START = "<LineStyle>";
  private static final String TAG_LINE_STYLE_END = "</LineStyle>";
  
  private static final String TAG_COLOR = "<color>%s</color>";

  private static final String TAG_ICON_STYLE_START = "<IconStyle>";
  private static final String TAG_ICON_STYLE_END = "</IconStyle>";

  private static final String TAG_ICON_START = "<Icon>";
  private static final String TAG_ICON_END = "</Icon>";

  private static final String TAG_EXTENDED_DATA_START = "<ExtendedData>";
  private static final String TAG_EXTENDED_DATA_END = "</ExtendedData>";

  private static final String TAG_SCHEMA_START = "<Schema id=\"%s\">";
  private static final String TAG_SCHEMA_END = "</Schema>";

  private static final String TAG_SIMPLE_ARRAY_FIELD_START = "<gx:SimpleArrayField name=\"%s\" type=\"%s\">";
  private static final String TAG_SIMPLE_ARRAY_FIELD_END = "</gx:SimpleArrayField>";

  private static final String TAG_SCHEMA_DATA_START = "<SchemaData schemaUrl=\"%s\">";
  private static final String TAG_SCHEMA_DATA_END = "</SchemaData>";

  private static final String TAG_SIMPLE_ARRAY_DATA_START = "<gx:SimpleArrayData name=\"%s\">";
  private static final String TAG_SIMPLE_ARRAY_DATA_END = "</gx:SimpleArrayData>";

  private static final String TAG_SIMPLE_ARRAY_DATA_VALUE = "<gx:value>%s</gx:value>";

  private static final String TAG_DATA_NAME_VALUE = "<Data name=\"%s\"><value>%s</value></Data>";

  private static final String TAG_TESSELLATE = "<tessellate>%d</tessellate>";

  private static final String TAG_LINESTRING_START = "<LineString>";
  private static final String TAG_LINESTRING_END = "</LineString>";

  private static final String TAG_TIMESTAMP_WHEN = "<TimeStamp><when>%s</when></TimeStamp>";

  private static final String TAG_MULTITRACK_START = "<gx:MultiTrack>";
  private static final String TAG_MULTITRACK_END = "</gx:MultiTrack>";

  private static final String TAG_TRACK_START = "<gx:Track>";
  private static final String TAG_TRACK_END = "</gx:Track>";

  private static final String TAG_TRACK_WHEN = "<when>%s</when>";

  private static final String TAG_TRACK_COORD = "<gx:coord>%s</gx:coord>";

  private static final String TAG_POINT_START = "<Point>";
  private static final String TAG_POINT_END = "</Point>";

  private static final String FOLDER_WAYPOINTS_ID = "waypoints";
  private static final String FOLDER_ROUTES_ID = "routes";
  private static final String FOLDER_TRACKS_ID = "tracks";

  /**
   * The Schema id written by writeFileMetadata and referenced as "#schema" by every SchemaData in
   * writeTrackData; both uses come from this one constant.
   */
  private static final String SCHEMA_DATA_ID = "schema";

  /**
   * Each name serves three roles: SimpleArrayField name in the Schema, SimpleArrayData name per
   * track segment, and, through Text.capitalizeFirstLetter, the displayName.
   */
  private static final String SCHEMA_DATA_SPEED = "speed";
  private static final String SCHEMA_DATA_CADENCE = "cadence";
  private static final String SCHEMA_DATA_HEART_RATE = "heartrate";
  private static final String SCHEMA_DATA_POWER = "power";
  private static final String SCHEMA_DATA_TEMPERATURE = "temperature";


  public TracksFileExporterSingleKML(ContextThemeWrapper contextThemeWrapper) {
    super(contextThemeWrapper);
  }

  /**
   * Names read from a file keep their entities, as the parser does not decode them, so only a bare
   * ampersand is escaped.
   */
  private static String escapeAttribute(String text) {
    return Text.escapeBareAmp(text).replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  /**
   * Name, description and links are written only when hasFileMetadata is true, and an empty name
   * or description is skipped; the Schema part depends only on hasData and is written even without
   * file metadata.
   */
  private void writeFileMetadata(OutputStream os, TracksFile tracksFile) throws IOException {
    if (tracksFile.hasFileMetadata()) {
      if (!tracksFile.mName.equals("")) {

        String name = tracksFile.mName;
        // The text is wrapped in CDATA when either Text check is true; otherwise it is written as
        // is.
        if (Text.hasTags(tracksFile.mName) || Text.hasAmp(tracksFile.mName)) {
          name = "<![CDATA[" + tracksFile.mName + "]]>";
        }

        writeLine(os, "<name>" + name + "</name>");
      }

      if (!tracksFile.mDesc.equals("")) {

        String description = tracksFile.mDesc;
        if (Text.hasTags(tracksFile.mDesc) || Text.hasAmp(tracksFile.mDesc)) {
          description = "<![CDATA[" + tracksFile.mDesc + "]]>";
        }

        writeLine(os, "<description>" + description + "</description>");
      }

      if (tracksFile.mLinks.size() > 0) {
        writeLine(os, TAG_EXTENDED_DATA_START);

        for (int y = 0; y < tracksFile.mLinks.size(); y++) {
          // Each link becomes a Data entry named by its zero-padded three-digit index, so the
          // thirteenth link (y = 12) is named "link-012"; the link text is always wrapped in
          // CDATA.
          writeLine(os, "<Data name=\"" + String.format(AppSettings.LOCALE, "link-%03d", y) + "\"><value>" + String.format("<![CDATA[%s]]>", tracksFile.mLinks.get(y)) + "</value></Data>");
        }

        writeLine(os, TAG_EXTENDED_DATA_END);
      }
    }

    // data types: 1 = speed, 4 = cadence, 5 = heart rate, 6 = power, 7 = temperature
    if (tracksFile.hasData(1) ||
        tracksFile.hasData(4) ||
        tracksFile.hasData(5) ||
        tracksFile.hasData(6) ||
        tracksFile.hasData(7)) {

      // The Schema is opened only when at least one of the five data kinds is present, so no empty
      // Schema element is written.
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SCHEMA_START, SCHEMA_DATA_ID));

      if (tracksFile.hasData(1)) {
        // Speed, power and temperature are declared as float and written with %f; cadence and
        // heart rate are declared as int and rounded in writeTrackData to match.
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_FIELD_START, SCHEMA_DATA_SPEED, "float"));
        writeLine(os, "<displayName>" + Text.capitalizeFirstLetter(SCHEMA_DATA_SPEED) + "</displayName>");
        writeLine(os, TAG_SIMPLE_ARRAY_FIELD_END);
      }

      if (tracksFile.hasData(4)) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_FIELD_START, SCHEMA_DATA_CADENCE, "int"));
        writeLine(os, "<displayName>" + Text.capitalizeFirstLetter(SCHEMA_DATA_CADENCE) + "</displayName>");
        writeLine(os, TAG_SIMPLE_ARRAY_FIELD_END);
      }

      if (tracksFile.hasData(5)) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_FIELD_START, SCHEMA_DATA_HEART_RATE, "int"));
        writeLine(os, "<displayName>" + Text.capitalizeFirstLetter(SCHEMA_DATA_HEART_RATE) + "</displayName>");
        writeLine(os, TAG_SIMPLE_ARRAY_FIELD_END);
      }

      if (tracksFile.hasData(6)) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_FIELD_START, SCHEMA_DATA_POWER, "float"));
        writeLine(os, "<displayName>" + Text.capitalizeFirstLetter(SCHEMA_DATA_POWER) + "</displayName>");
        writeLine(os, TAG_SIMPLE_ARRAY_FIELD_END);
      }

      if (tracksFile.hasData(7)) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_FIELD_START, SCHEMA_DATA_TEMPERATURE, "float"));
        writeLine(os, "<displayName>" + Text.capitalizeFirstLetter(SCHEMA_DATA_TEMPERATURE) + "</displayName>");
        writeLine(os, TAG_SIMPLE_ARRAY_FIELD_END);
      }

      writeLine(os, TAG_SCHEMA_END);
    }
  }
  
  /**
   * Closes Document before kml, the reverse of writeRootStartTag, so it must be the last write of
   * an export.
   */
  private void writeRootEndTag(OutputStream os) throws IOException {
    writeLine(os, TAG_DOCUMENT_END);
    write(os, TAG_ROOT_END);
  }
  
  private void writeRootStartTag(OutputStream os) throws IOException {
    writeLine(os, TAG_ROOT_START);
    writeLine(os, TAG_DOCUMENT_START);
  }
  
  /**
   * A route becomes one Placemark with a LineString whose coordinates element holds one point per
   * line in list order; only position and elevation of route points are written.
   */
  private void writeRoute(OutputStream os, Track track) throws IOException {
    writeLine(os, TAG_PLACEMARK_START);

    writeTrackRouteMetadata(os, track);

    writeLine(os, TAG_LINESTRING_START);
    writeLine(os, String.format(AppSettings.LOCALE, TAG_TESSELLATE, 1));
    writeLine(os, TAG_COORDINATES_START);

    for (int x = 0; x < track.mTrackPoints.size(); x++) {
      writeRoutePoint(os, track.mTrackPoints.get(x));
    }

    writeLine(os, TAG_COORDINATES_END);
    writeLine(os, TAG_LINESTRING_END);
    writeLine(os, TAG_PLACEMARK_END);
  }
  
  /**
   * Writes "lon,lat" or "lon,lat,ele" depending on hasElevationData, so tuples within one route
   * may have two or three values.
   */
  private void writeRoutePoint(OutputStream os, TrackPoint trackPoint) throws IOException {
    if (trackPoint.hasElevationData()) {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_COORDINATE_WITH_ELE, trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude, trackPoint.mElevation));
    } else {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_COORDINATE, trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude));
    }
  }
  
  /**
   * The outer loop only looks for the first selected route; once found, it opens a single Routes
   * folder, the inner loop writes every selected route, and break ends the outer loop. Example:
   * types [TRACK, ROUTE, ROUTE] with selectTracks {0, 2} skip index 1, find index 2, and the
   * folder holds only that route; with no match no folder is written.
   */
  private void writeRoutes(OutputStream os, TracksFile tracksFile, HashSet<Integer> selectTracks) throws IOException {
    for (int x = 0; x < tracksFile.mTracks.size(); x++) {
      // selectTracks holds indices into mTracks; null makes every track and route eligible.
      if (selectTracks != null && !selectTracks.contains(x)) {
        continue;
      }

      if (tracksFile.mTracks.get(x).mTrackType == TrackType.ROUTE) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_FOLDER_START, FOLDER_ROUTES_ID));
        writeLine(os, "<name>" + Text.capitalizeFirstLetter(FOLDER_ROUTES_ID) + "</name>");

        for (int y = 0; y < tracksFile.mTracks.size(); y++) {
          if (selectTracks != null && !selectTracks.contains(y)) {
            continue;
          }

          if (tracksFile.mTracks.get(y).mTrackType == TrackType.ROUTE) {
            writeRoute(os, tracksFile.mTracks.get(y));
          }
        }

        writeLine(os, TAG_FOLDER_END);
        break;
      }
    }
  }
  
  /**
   * A track becomes one Placemark with a gx:MultiTrack holding one gx:Track per segment; each
   * gx:Track lists the when and gx:coord lines of its points, followed, when data exists, by an
   * ExtendedData block for exactly that segment's points.
   */
  private void writeTrack(OutputStream os, Track track) throws IOException {
    writeLine(os, TAG_PLACEMARK_START);

    writeTrackRouteMetadata(os, track);

    writeLine(os, TAG_MULTITRACK_START);

    writeLine(os, TAG_TRACK_START);

    // dataBits is a bit mask that writeTrackData tests flag by flag; 0 means no per-point data and
    // no ExtendedData at all.
    int dataBits = track.hasDataBits();
    int segmentIndex = 1;
    // mSegments is read as segment start indices into mTrackPoints, with entry 0 the first
    // segment; segmentIndexNext is the start of the next segment and stays -1 when there are fewer
    // than two entries, so no split ever happens.
    int segmentIndexNext = -1;
    int segmentIndexStart = 0;
    if (1 < track.mSegments.size()) {
      segmentIndexNext = track.mSegments.get(segmentIndex);
    }

    for (int y = 0; y < track.mTrackPoints.size(); y++) {

      // At a segment start, the previous segment's data covers [segmentIndexStart,
      // segmentIndexNext), and the gx:Track is closed and reopened before this point is written.
      // Example: 10 points with mSegments [0, 4, 7] write data for points 0..3 at y = 4, for 4..6
      // at y = 7, and for 7..9 after y = 9.
      if (y == segmentIndexNext) {

        if (dataBits > 0) {
          // data of the segment that is being closed
          writeTrackData(os, track, segmentIndexStart, segmentIndexNext, dataBits);
        }

        segmentIndexStart = segmentIndexNext;

        writeLine(os, TAG_TRACK_END);
        writeLine(os, TAG_TRACK_START);

        // After the last boundary segmentIndexNext keeps its old value; y has already passed it,
        // so it never matches again.
        if (segmentIndex + 1 < track.mSegments.size()) {
          segmentIndexNext = track.mSegments.get(segmentIndex + 1);
          segmentIndex++;
        }
      }

      writeTrackPoint(os, track.mTrackPoints.get(y));

      // The final segment's data follows its last point, using mTrackPoints.size() as exclusive
      // end; a track with no points writes an empty gx:Track and no data.
      if (y == track.mTrackPoints.size() - 1 && dataBits > 0) {
        int segmentIndexEnd = track.mTrackPoints.size();

        writeTrackData(os, track, segmentIndexStart, segmentIndexEnd, dataBits);
      }
    }

    writeLine(os, TAG_TRACK_END);

    writeLine(os, TAG_MULTITRACK_END);

    writeLine(os, TAG_PLACEMARK_END);
  }
  
  /**
   * Writes one SchemaData for the points in [indexStart, indexEnd); each chosen field gets one
   * gx:value per point, so every array has indexEnd - indexStart values in the same order as the
   * segment's gx:coord lines.
   */
  private void writeTrackData(OutputStream os, Track track, int indexStart, int indexEnd, int dataBits) throws IOException {
    writeLine(os, TAG_EXTENDED_DATA_START);

    // The "#" prefix makes schemaUrl point at the Schema element with id "schema" from
    // writeFileMetadata.
    writeLine(os, String.format(AppSettings.LOCALE, TAG_SCHEMA_DATA_START, "#" + SCHEMA_DATA_ID));

    // speed
    if ((dataBits & 0x02) > 0) {
      // Each mask is tested on its own, so any combination of fields may be written; the order of
      // these blocks sets the order of the arrays.
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_START, SCHEMA_DATA_SPEED));

      for (int y = indexStart; y < indexEnd; y++) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_VALUE, String.format(AppSettings.LOCALE, "%f", track.mTrackPoints.get(y).mSpeed)));
      }

      writeLine(os, TAG_SIMPLE_ARRAY_DATA_END);
    }

    // cadence
    if ((dataBits & 0x10) > 0) {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_START, SCHEMA_DATA_CADENCE));

      for (int y = indexStart; y < indexEnd; y++) {
        // Math.round turns the stored value into a whole number for %d, so a cadence of 85.6 is
        // written as 86, matching the int type in the Schema.
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_VALUE, String.format(AppSettings.LOCALE, "%d", Math.round(track.mTrackPoints.get(y).mCadence))));
      }

      writeLine(os, TAG_SIMPLE_ARRAY_DATA_END);
    }

    // heart rate
    if ((dataBits & 0x20) > 0) {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_START, SCHEMA_DATA_HEART_RATE));

      for (int y = indexStart; y < indexEnd; y++) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_VALUE, String.format(AppSettings.LOCALE, "%d", Math.round(track.mTrackPoints.get(y).mHeartRate))));
      }

      writeLine(os, TAG_SIMPLE_ARRAY_DATA_END);
    }

    // power
    if ((dataBits & 0x40) > 0) {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_START, SCHEMA_DATA_POWER));

      for (int y = indexStart; y < indexEnd; y++) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_VALUE, String.format(AppSettings.LOCALE, "%f", track.mTrackPoints.get(y).mPower)));
      }

      writeLine(os, TAG_SIMPLE_ARRAY_DATA_END);
    }

    // temperature
    if ((dataBits & 0x80) > 0) {
      writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_START, SCHEMA_DATA_TEMPERATURE));

      for (int y = indexStart; y < indexEnd; y++) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_SIMPLE_ARRAY_DATA_VALUE, String.format(AppSettings.LOCALE, "%f", track.mTrackPoints.get(y).mTemperature)));
      }

      writeLine(os, TAG_SIMPLE_ARRAY_DATA_END);
    }

    writeLine(os, TAG_SCHEMA_DATA_END);

    writeLine(os, TAG_EXTENDED_DATA_END);
  }
  
  /**
   * Inside a gx:Track a point writes a bare when line, without TimeStamp, only when it has time
   * data, and then its gx:coord.
   */
  private void writeTrackPoint(OutputStream os, TrackPoint trackPoint) throws IOException {
    if (trackPoint.hasTimeData()) {
      writeLine(os, "<when>" + Unit.dateTimeMillisToString(trackPoint.mTime) + "</when>");
    }

    if (trackPoint.hasElevationData()) {
      // gx:coord separates values with spaces, unlike the comma form used in coordinates elements.
      writeLine(os, "<gx:coord>" + String.format(AppSettings.LOCALE, TAG_COORD_WITH_ELE, trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude, trackPoint.mElevation) + "</gx:coord>");
    } else {
      writeLine(os, "<gx:coord>" + String.format(AppSettings.LOCALE, TAG_COORD, trackPoint.mLatLng.longitude, trackPoint.mLatLng.latitude) + "</gx:coord>");
    }
  }
  
  /**
   * Shared by writeRoute and writeTrack to write name, description, comment entries, links and an
   * optional line color inside the Placemark.
   */
  private void writeTrackRouteMetadata(OutputStream os, Track track) throws IOException {
    if (!track.mName.equals("")) {

      String name = track.mName;
      if (Text.hasTags(track.mName) || Text.hasAmp(track.mName)) {
        name = "<![CDATA[" + track.mName + "]]>";
      }

      writeLine(os, "<name>" + name + "</name>");
    }

    if (!track.mDesc.equals("")) {

      String description = track.mDesc;
      if (Text.hasTags(track.mDesc) || Text.hasAmp(track.mDesc)) {
        description = "<![CDATA[" + track.mDesc + "]]>";
      }

      writeLine(os, "<description>" + description + "</description>");
    }

    // ExtendedData is opened when there is a comment or at least one link; comment entries come
    // first, then links.
    if (!track.mCmt.equals("") || track.mLinks.size() > 0) {
      writeLine(os, TAG_EXTENDED_DATA_START);

      if (!track.mCmt.equals("")) {
        // Each comment line is read as "name: value" and becomes one Data entry named by the text
        // before the first ": ".
        String[] parts = track.mCmt.split("\n");

        for (String part : parts) {
          String[] partNameValue = part.split(": ");
          
          if (partNameValue.length >= 2) {
            // split cut the value at every ": ", so the remaining pieces are joined back; "Note:
            // a: b" gives name "Note" and value "a: b".
            for (int i = 2; i < partNameValue.length; i++) {
              partNameValue[1] += ": " + partNameValue[i];
            }

            writeLine(os, "<Data name=\"" + escapeAttribute(partNameValue[0]) + "\"><value>" + "<![CDATA[" + partNameValue[1] + "]]>" + "</value></Data>");
          } else {
            // A line without ": " becomes a Data entry with an empty value; so does "Key: ", since
            // split drops trailing empty strings and leaves only "Key".
            writeLine(os, "<Data name=\"" + escapeAttribute(partNameValue[0]) + "\"><value><![CDATA[]]></value></Data>");
          }
        }
      }

      for (int y = 0; y < track.mLinks.size(); y++) {
        writeLine(os, "<Data name=\"" + String.format(AppSettings.LOCALE, "link-%03d", y) + "\"><value>" + String.format("<![CDATA[%s]]>", track.mLinks.get(y)) + "</value></Data>");
      }

      writeLine(os, TAG_EXTENDED_DATA_END);
    }

    // A LineStyle color is written only when the track's custom color type is not NONE; mColor is
    // converted with Util.color2abgr.
    if (track.mCustomColor != TrackCustomColorType.NONE) {
      writeLine(os, TAG_STYLE_START);

      writeLine(os, TAG_LINE_STYLE_START);

      writeLine(os, "<color>" + Util.color2abgr(track.mColor) + "</color>");
      
      writeLine(os, TAG_LINE_STYLE_END);

      writeLine(os, TAG_STYLE_END);
    }
  }
  
  /**
   * Same single-folder pattern as writeRoutes, applied to TrackType.TRACK items and written with
   * writeTrack.
   */
  private void writeTracks(OutputStream os, TracksFile tracksFile, HashSet<Integer> selectTracks) throws IOException {
    for (int x = 0; x < tracksFile.mTracks.size(); x++) {
      if (selectTracks != null && !selectTracks.contains(x)) {
        continue;
      }

      if (tracksFile.mTracks.get(x).mTrackType == TrackType.TRACK) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_FOLDER_START, FOLDER_TRACKS_ID));
        writeLine(os, "<name>" + Text.capitalizeFirstLetter(FOLDER_TRACKS_ID) + "</name>");

        for (int y = 0; y < tracksFile.mTracks.size(); y++) {
          if (selectTracks != null && !selectTracks.contains(y)) {
            continue;
          }

          if (tracksFile.mTracks.get(y).mTrackType == TrackType.TRACK) {
            writeTrack(os, tracksFile.mTracks.get(y));
          }
        }

        writeLine(os, TAG_FOLDER_END);
        break;
      }
    }
  }
  
  /**
   * Writes one waypoint as a Placemark: name, description, TimeStamp, ExtendedData from comment
   * lines and links (parsed as in writeTrackRouteMetadata), an optional icon style, then its
   * Point.
   */
  private void writeWaypoint(OutputStream os, Waypoint waypoint) throws IOException {
    writeLine(os, TAG_PLACEMARK_START);

    if (!waypoint.mName.equals("")) {

      String name = waypoint.mName;
      if (Text.hasTags(waypoint.mName) || Text.hasAmp(waypoint.mName)) {
        name = "<![CDATA[" + waypoint.mName + "]]>";
      }

      writeLine(os, "<name>" + name + "</name>");
    }

    if (!waypoint.mDesc.equals("")) {

      String description = waypoint.mDesc;
      if (Text.hasTags(waypoint.mDesc) || Text.hasAmp(waypoint.mDesc)) {
        description = "<![CDATA[" + waypoint.mDesc + "]]>";
      }

      writeLine(os, "<description>" + description + "</description>");
    }

    // Waypoints wrap their time in TimeStamp, unlike the bare when lines of track points.
    if (waypoint.hasTimeData()) {
      writeLine(os, "<TimeStamp><when>" + Unit.dateTimeMillisToString(waypoint.mTime) + "</when></TimeStamp>");
    }

    if (!waypoint.mCmt.equals("") || waypoint.mLinks.size() > 0) {
      writeLine(os, TAG_EXTENDED_DATA_START);

      if (!waypoint.mCmt.equals("")) {
        String[] parts = waypoint.mCmt.split("\n");
        
        for (String part : parts) {

          String[] partNameValue = part.split(": ");

          if (partNameValue.length >= 2) {
            for (int i = 2; i < partNameValue.length; i++) {
              partNameValue[1] += ": " + partNameValue[i];
            }

            writeLine(os, "<Data name=\"" + escapeAttribute(partNameValue[0]) + "\"><value>" + "<![CDATA[" + partNameValue[1] + "]]>" + "</value></Data>");
          } else {
            writeLine(os, "<Data name=\"" + escapeAttribute(partNameValue[0]) + "\"><value><![CDATA[]]></value></Data>");
          }
        }
      }

      for (int y = 0; y < waypoint.mLinks.size(); y++) {
        writeLine(os, "<Data name=\"" + String.format(AppSettings.LOCALE, "link-%03d", y) + "\"><value>" + String.format("<![CDATA[%s]]>", waypoint.mLinks.get(y)) + "</value></Data>");
      }

      writeLine(os, TAG_EXTENDED_DATA_END);
    }

    if (waypoint.mCustomIcon) {

      // The icon href is written only when Util.getDrawableId gives 0 for mIcon; otherwise no
      // style is written for this waypoint.
      if (Util.getDrawableId(mContextThemeWrapper, waypoint.mIcon) == 0) {
        writeLine(os, TAG_STYLE_START);
        writeLine(os, TAG_ICON_STYLE_START);
        writeLine(os, TAG_ICON_START);
        writeLine(os, "<href>" + waypoint.mIcon + "</href>");
        writeLine(os, TAG_ICON_END);
        writeLine(os, TAG_ICON_STYLE_END);
        writeLine(os, TAG_STYLE_END);
      }
    }

    // The Point holds a single coordinates element, with elevation only when the waypoint has
    // elevation data.
    writeLine(os, TAG_POINT_START);

    if (waypoint.hasElevationData()) {
      writeLine(os, TAG_COORDINATES_START + String.format(AppSettings.LOCALE, TAG_COORDINATE_WITH_ELE, waypoint.mLatLng.longitude, waypoint.mLatLng.latitude, waypoint.mElevation) + TAG_COORDINATES_END);
    } else {
      writeLine(os, TAG_COORDINATES_START + String.format(AppSettings.LOCALE, TAG_COORDINATE, waypoint.mLatLng.longitude, waypoint.mLatLng.latitude) + TAG_COORDINATES_END);
    }

    writeLine(os, TAG_POINT_END);

    writeLine(os, TAG_PLACEMARK_END);
  }
  
  /**
   * Opens the Waypoints folder on the first waypoint that passes the filter, writes every passing
   * waypoint in the inner loop, then breaks; when none pass, no folder appears.
   */
  private void writeWaypoints(OutputStream os, TracksFile tracksFile, HashSet<Integer> selectTracks, HashSet<Integer> selectWaypoints) throws IOException {
    for (int x = 0; x < tracksFile.mWaypoints.size(); x++) {
      Waypoint waypoint = tracksFile.mWaypoints.get(x);

      boolean condition;
      if (selectWaypoints == null) {
        // Without a waypoint set, a waypoint is kept if it belongs to no track (track index -1),
        // if no track filter is given, or if its track is selected. Example: selectTracks {2}
        // keeps the waypoints of track 2 and unattached ones but drops those of track 0.
        condition = (waypoint.getTrackIdx() == -1 || selectTracks == null || selectTracks.contains(waypoint.getTrackIdx()));
      } else {
        // A waypoint set overrides the track filter completely: only its indices into mWaypoints
        // are written.
        condition = selectWaypoints.contains(x);
      }

      if (condition) {
        writeLine(os, String.format(AppSettings.LOCALE, TAG_FOLDER_START, FOLDER_WAYPOINTS_ID));
        writeLine(os, "<name>" + Text.capitalizeFirstLetter(FOLDER_WAYPOINTS_ID) + "</name>");

        // The condition is recomputed with the same rule for every waypoint, so both copies of the
        // rule must change together.
        for (int y = 0; y < tracksFile.mWaypoints.size(); y++) {
          waypoint = tracksFile.mWaypoints.get(y);

          if (selectWaypoints == null) {
            condition = (waypoint.getTrackIdx() == -1 || selectTracks == null || selectTracks.contains(waypoint.getTrackIdx()));
          } else {
            condition = selectWaypoints.contains(y);
          }

          if (condition) {
            writeWaypoint(os, waypoint);
          }
        }

        writeLine(os, TAG_FOLDER_END);
        break;
      }
    }
  }
  
  /**
   * Writes the whole document in a fixed order, with folders as waypoints, routes, tracks; any
   * IOException from the stream propagates, and otherwise the result is always SUCCESS.
   */
  @Override
  public ExporterResult exportTracksFile(OutputStream os, TracksFile tracksFile, HashSet<Integer> selectTracks, HashSet<Integer> selectWaypoints) throws IOException {
    writeXMLHeader(os);

    writeRootStartTag(os);
    
    writeFileMetadata(os, tracksFile);
    
    writeWaypoints(os, tracksFile, selectTracks, selectWaypoints);

    writeRoutes(os, tracksFile, selectTracks);

    writeTracks(os, tracksFile, selectTracks);

    writeRootEndTag(os);

    return ExporterResult.SUCCESS;
  }
}
