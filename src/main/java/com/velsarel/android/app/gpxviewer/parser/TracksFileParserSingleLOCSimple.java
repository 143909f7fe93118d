/*
 * Parses the simple LOC format, where each location element holds a name and a point1 element
 * whose text carries comma-separated coordinates. It uses the same stack scheme as the LOC parser:
 * the constructor pushes the root tag, and only recognised elements are pushed. A location's end
 * adds its waypoint only when both a name and coordinates were read.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

import java.util.Stack;

import unnamed.IndexedKeyBuilder;

/**
 * Tracks file parser for LOC simple format
 */
public class TracksFileParserSingleLOCSimple extends TracksFileParserSingle
{
    final private static String
            TAG_ROOT = "locations-file",
            TAG_WAYPOINT = "location",
            TAG_NAME = "name",
            TAG_POINT1 = "point1"; // location

    private Waypoint mWaypoint = null;

    /**
     * Constructor
     */
    public TracksFileParserSingleLOCSimple() {
        mNodeStack = new Stack<>();
        mNodeStack.push(TAG_ROOT);
    }

    /**
     * Element end handler
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    @Override
    public void onElementEnd(TracksFile tracksFile, XMLParser.Node node) {
        normalizeName(node);
        if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(node.mName)) {
            switch (node.mName) {
                case TAG_WAYPOINT:
                    // A location without point1 text of at least two parts keeps mLatLng null and
                    // is dropped here.
                    if (mWaypoint.mName != null && mWaypoint.mLatLng != null) {
                        tracksFile.mWaypoints.add(mWaypoint);
                    }
                    break;
            }
            mNodeStack.pop();
        }
    }

    /**
     * Element start handler
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    @Override
    public void onElementStart(TracksFile tracksFile, XMLParser.Node node) {
        normalizeName(node);
        if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_ROOT)) {
            switch (node.mName) {
                case TAG_WAYPOINT:
                    // Waypoint start
                    mWaypoint = new Waypoint();
                    mWaypoint.mLatLng = null;
                    mNodeStack.push(node.mName);
                    break;
            }
        } else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_WAYPOINT)) {
            // Only name and point1 are pushed directly under a location; other children are
            // ignored, and so is their text.
            switch (node.mName) {
                case TAG_NAME:
                case TAG_POINT1:
                    mNodeStack.push(node.mName);
                    break;
            }
        }
    }

    /**
     * Text handler
     *
     * @param tracksFile Tracks file
     * @param text Text data
     */
    @Override
    public void onText(TracksFile tracksFile, String text) {
        // Same depth check as in the LOC parser: at least two entries, with the getFromTop result
        // for depth 2 equal to the location tag.
        if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromTop(mNodeStack, 2)).equals(TAG_WAYPOINT)) {
            if (mNodeStack.peek().equals(TAG_NAME)) {
                mWaypoint.mName = text;
            } else if (mNodeStack.peek().equals(TAG_POINT1)) {
                double lat = 0, lon = 0;
                float ele = 0;
                // The text is read as lon, lat and an optional elevation. For example,
                // "14.42,50.08,250" gives lat 50.08, lon 14.42 and elevation 250; "14.42,abc"
                // gives lat 0 and lon 14.42; a single value sets nothing.
                String[] splitted = text.split(",");
                if (splitted.length >= 2) {
                    try {
                        lat = Double.parseDouble(splitted[1]);
                    } catch (Exception e) { }
                    try {
                        lon = Double.parseDouble(splitted[0]);
                    } catch (Exception e) { }
                    try {
                        if (splitted.length >= 3) {
                            ele = Float.parseFloat(splitted[2]);
                        }
                    } catch (Exception e) { }
                    // Coordinates and elevation are replaced together, so a later point1 in the
                    // same location overwrites the earlier one, and the elevation becomes 0 when a
                    // third part is missing.
                    mWaypoint.mLatLng = new LatLng(lat, lon);
                    mWaypoint.mElevation = ele;
                }
            }
        }
    }
}
