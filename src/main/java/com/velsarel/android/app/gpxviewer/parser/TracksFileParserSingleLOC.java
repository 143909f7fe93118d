/*
 * Parses LOC waypoint files using a stack of open tag names whose bottom entry, "loc", is pushed
 * by the constructor. A waypoint element starts a new Waypoint, and its child elements fill the
 * name, type, symbol, elevation, links and coordinates. The waypoint's end adds it to
 * tracksFile.mWaypoints when it has both a name and coordinates. Only recognised elements in the
 * expected position are pushed, so other elements and their end tags leave the stack unchanged.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;

import java.util.Stack;

import unnamed.IndexedKeyBuilder;

/**
 * Tracks file parser for LOC
 */
public class TracksFileParserSingleLOC extends TracksFileParserSingle
{
    final private static String TAG_ROOT = "loc", TAG_WAYPOINT = "waypoint", TAG_NAME = "name", TAG_TYPE = "type",
            TAG_SYM = "sym", TAG_ELE = "ele", TAG_COORD = "coord", TAG_LINK = "link";

    final private static String TAG_COORD_ATTR_LAT = "lat", TAG_COORD_ATTR_LON = "lon";

    /**
     * The waypoint being filled; it is replaced at each waypoint start and shared by the three
     * handlers.
     */
    private Waypoint mWaypoint = null;

    /**
     * Constructor
     */
    public TracksFileParserSingleLOC() {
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
        // An end tag is acted on only when it names the top entry, which keeps ignored elements
        // from popping recognised ones.
        if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(node.mName)) {
            switch (node.mName) {
                case TAG_WAYPOINT:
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
                    mWaypoint = new Waypoint();
                    // Clearing mLatLng makes the end check require a coord element inside this
                    // waypoint.
                    mWaypoint.mLatLng = null;
                    mNodeStack.push(node.mName);
                    break;
            }
        } else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_WAYPOINT)) {
            switch (node.mName) {
                case TAG_NAME:
                case TAG_TYPE:
                case TAG_SYM:
                case TAG_ELE:
                case TAG_LINK:
                    mNodeStack.push(node.mName);
                    break;

                case TAG_COORD:
                    // A missing or unparseable lat or lon stays 0, so a coord with only lat="50.1"
                    // gives LatLng(50.1, 0) and the waypoint is still kept.
                    double lat = 0, lon = 0;
                    for (int i = 0; i < node.mAttributes.size(); i++) {
                        XMLParser.Attribute attr = node.mAttributes.get(i);
                        if (attr.mName.equalsIgnoreCase(TAG_COORD_ATTR_LAT)) {
                            try {
                                lat = Double.parseDouble(attr.mValue);
                            } catch (Exception e) {
                                lat = 0;
                            }
                        } else if (attr.mName.equalsIgnoreCase(TAG_COORD_ATTR_LON)) {
                            try {
                                lon = Double.parseDouble(attr.mValue);
                            } catch (Exception e) {
                                lon = 0;
                            }
                        }
                    }
                    mWaypoint.mLatLng = new LatLng(lat, lon);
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
        // Text is used only when the stack has at least two entries and the entry getFromTop
        // returns for depth 2 equals the waypoint tag; the top entry then picks the field.
        if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromTop(mNodeStack, 2)).equals(TAG_WAYPOINT)) {
            if (mNodeStack.peek().equals(TAG_NAME)) {
                mWaypoint.mName = text;
            } else if (mNodeStack.peek().equals(TAG_TYPE)) {
                mWaypoint.mType = text;
            } else if (mNodeStack.peek().equals(TAG_SYM)) {
                mWaypoint.mSymbol = text;
            } else if (mNodeStack.peek().equals(TAG_ELE)) {
                try {
                    // Unparseable elevation text sets 0; each link text appends another entry.
                    mWaypoint.mElevation = Float.parseFloat(text);
                } catch (Exception e) {
                    mWaypoint.mElevation = 0;
                }
            } else if (mNodeStack.peek().equals(TAG_LINK)) {
                mWaypoint.mLinks.add(text);
            }
        }
    }
}
