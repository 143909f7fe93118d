/*
 * Detects which track format an XML file holds from its first recognised root element, then
 * forwards every later start, end and text event to a format-specific TracksFileParserSingle. The
 * public parseTracksFile first tries the cache. It then runs the private overload without
 * validation and, only if no tracks or waypoints came out, runs it once more with validation.
 * mTracksFileParser and tracksFile.mFileType are shared state: onElementStart sets the type and
 * the parser together, and the other handlers forward events only once the type is no longer NONE.
 */
package com.velsarel.android.app.gpxviewer.parser;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.File;

/**
 * Tracks file parser for track file types: GPX, KML, LOC
 */
public class TracksFileParserMultiple
{
    /**
     * Root names are compared case-insensitively. GPX and KML also match any root name that
     * contains them, so a prefixed root such as "g:gpx" is accepted, while the two LOC roots must
     * match exactly.
     */
    final private static String TAG_ROOT_GPX = "gpx", TAG_ROOT_LOC = "loc", TAG_ROOT_LOC_SIMPLE = "locations-file",
            TAG_ROOT_KML = "kml";

    final private static String TAG_ROOT_LOC_ATTR_SRC = "src";

    final private static String TAG_ROOT_GPX_ATTR_CREATOR = "creator";

    final private static String TAG_ROOT_ATTR_VERSION = "version", TAG_ROOT_ATTR_XMLNS = "xmlns";

    final private static String GPX_XML_SCHEMA_URL = "http://www.topografix.com/gpx/";

    /**
     * Prefixes of the KML xmlns values; the text after a matching prefix, with slashes removed,
     * becomes the schema version.
     */
    final private static String[] KML_XML_SCHEMA_URLS = {
            "http://earth.google.com/kml/",
            "http://www.opengis.net/kml/"
    };

    private Context mContext;
    /**
     * Set by onElementStart when the root is recognised and used for every later event of the same
     * parse.
     */
    private TracksFileParserSingle mTracksFileParser = null;

    /**
     * Constructor
     *
     * @param context Context
     */
    public TracksFileParserMultiple(Context context) {
        mContext = context;
    }

    /**
     * Parse tracks file
     *
     * @param trackFile Tracks file
     * @param loadElevation Flag passed on to the XML parser
     * @param useCache Is saving parsed data to the cache enabled
     * @param validate Flag passed on to the XML parser
     * @return Tracks file
     */
    private TracksFile parseTracksFile(File trackFile, boolean loadElevation, boolean useCache, boolean validate) {
        // A fresh TracksFile is built per call and captured by the listeners below, so each pass
        // of the public method starts with type NONE and empty lists.
        TracksFile tracksFile = new TracksFile(trackFile.getAbsolutePath());

        // Clearing the field keeps a parser left over from an earlier pass from receiving the
        // popStackNodes call when this file's root is never recognised.
        mTracksFileParser = null;
        XMLParser.EventBased xmlParser = new XMLParser.EventBased();
        // The three listeners only pass XMLParser events to this class's handler methods together
        // with the current tracksFile.
        xmlParser.setOnElementStartListener(new XMLParser.EventBased.OnElementStartListener() {
            @Override
            public void onElementStart(XMLParser.Node node) {
                TracksFileParserMultiple.this.onElementStart(tracksFile, node);
            }
        });
        xmlParser.setOnElementEndListener(new XMLParser.EventBased.OnElementEndListener() {
            @Override
            public void onElementEnd(XMLParser.Node node) {
                TracksFileParserMultiple.this.onElementEnd(tracksFile, node);
            }
        });
        xmlParser.setOnTextListener(new XMLParser.EventBased.OnTextListener() {
            @Override
            public void onText(String text) {
                TracksFileParserMultiple.this.onText(tracksFile, text);
            }
        });

        try {
            // Any exception ends the parse without a report. Data gathered up to that point stays
            // in tracksFile and is still post processed, but popStackNodes is then skipped.
            xmlParser.parse(trackFile, loadElevation, validate);

            // Sends end events for whatever is still on the format parser's stack, so end handling
            // such as committing a waypoint runs for elements that got no end event.
            if (mTracksFileParser != null) {
                mTracksFileParser.popStackNodes(tracksFile);
            }
        } catch (Exception e) { }

        // Post process parsed data
        if (tracksFile.mTracks.size() > 0 || tracksFile.mWaypoints.size() > 0) {
            // Post processing and cache saving run only when something was parsed, so an empty
            // result is never written to the cache. Smoothing is on whenever mSmoothTrackData is
            // greater than zero.
            tracksFile.postProcessTracks(AppSettings.getInstance().mSmoothTrackData > 0);

            if (useCache) {
                tracksFile.saveToCache(mContext);
            }
        }

        return tracksFile;
    }

    /**
     * Element end handler
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    public void onElementEnd(TracksFile tracksFile, XMLParser.Node node) {
        // Before the root is recognised, mTracksFileParser is null and end events are dropped.
        // Exceptions from the format parser are swallowed per event, so one bad element does not
        // stop the parse.
        if (tracksFile.mFileType != TrackFileType.NONE) {
            try {
                mTracksFileParser.onElementEnd(tracksFile, node);
            } catch (Exception e) { }
        }
    }

    /**
     * Element start handler<br>
     * Figure out current track file type
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    public void onElementStart(TracksFile tracksFile, XMLParser.Node node) {
        // While the type is NONE, every start element is tested as a possible root, so the first
        // recognised element anywhere in the file picks the format. After that, all starts go to
        // the format parser, and the root element itself is never forwarded.
        if (tracksFile.mFileType == TrackFileType.NONE) {
            if (node.mName.equalsIgnoreCase(TAG_ROOT_GPX) || node.mName.toLowerCase().contains(TAG_ROOT_GPX)) {
                // GPX
                tracksFile.mFileType = TrackFileType.GPX;

                // Stays null unless a prefixed root declares an xmlns prefix for the GPX schema.
                // For example, root "g:gpx" with attribute "xmlns:g" whose value starts with
                // GPX_XML_SCHEMA_URL gives "g", the text after the six characters of "xmlns:".
                String gpxNamespace = null;
                for (int i = 0; i < node.mAttributes.size(); i++) {
                    XMLParser.Attribute attr = node.mAttributes.get(i);
                    // Empty creator or version values leave the earlier values in place; a version
                    // is stored with a "GPX " prefix.
                    if (attr.mName.equalsIgnoreCase(TAG_ROOT_GPX_ATTR_CREATOR)) {
                        // Creator
                        if (!attr.mValue.equals("")) {
                            tracksFile.mCreator = attr.mValue;
                        }
                    } else if (attr.mName.equalsIgnoreCase(TAG_ROOT_ATTR_VERSION)) {
                        // GPX XML schema version
                        if (!attr.mValue.equals("")) {
                            tracksFile.mXMLSchemaVersion = "GPX " + attr.mValue;
                        }
                    } else if (!node.mName.equalsIgnoreCase(TAG_ROOT_GPX)
                            && attr.mName.toLowerCase(AppSettings.LOCALE).startsWith(TAG_ROOT_ATTR_XMLNS + ":")) {
                        // GPX namespace prefix
                        if (attr.mValue.toLowerCase(AppSettings.LOCALE).startsWith(GPX_XML_SCHEMA_URL)) {
                            gpxNamespace = attr.mName.substring(TAG_ROOT_ATTR_XMLNS.length() + 1,
                                    attr.mName.length());
                        }
                    }
                }

                mTracksFileParser = new TracksFileParserSingleGPX(gpxNamespace);
            } else if (node.mName.equalsIgnoreCase(TAG_ROOT_KML) || node.mName.toLowerCase().contains(TAG_ROOT_KML)) {
                // KML
                tracksFile.mFileType = TrackFileType.KML;

                String extensionsNamespace = null;
                for (int i = 0; i < node.mAttributes.size(); i++) {
                    XMLParser.Attribute attr = node.mAttributes.get(i);
                    // The default xmlns only yields the schema version. For example, a value made
                    // of one of KML_XML_SCHEMA_URLS followed by "2.2/" gives "KML 2.2" once the
                    // slash is removed and the rest is trimmed.
                    if (attr.mName.equalsIgnoreCase(TAG_ROOT_ATTR_XMLNS)) {
                        // KML XML schema version
                        for (String schemaUrl : KML_XML_SCHEMA_URLS) {
                            if (attr.mValue.toLowerCase(AppSettings.LOCALE).startsWith(schemaUrl)) {
                                String version = attr.mValue.substring(schemaUrl.length(), attr.mValue.length());
                                tracksFile.mXMLSchemaVersion = "KML " + version.replaceAll("/", "").trim();
                            }
                        }

                    } else if (!node.mName.equalsIgnoreCase(TAG_ROOT_KML)
                            && attr.mName.toLowerCase(AppSettings.LOCALE).startsWith(TAG_ROOT_ATTR_XMLNS + ":")) {
                        // KML namespace prefix
                        for (String schemaUrl : KML_XML_SCHEMA_URLS) {
                            if (attr.mValue.toLowerCase(AppSettings.LOCALE).startsWith(schemaUrl)) {
                                // For a prefixed root, a matching xmlns prefix attribute gives
                                // both the namespace handed to the KML parser and the version,
                                // computed as above; a later matching attribute overwrites both.
                                extensionsNamespace = attr.mName.substring(TAG_ROOT_ATTR_XMLNS.length() + 1,
                                        attr.mName.length());

                                String version = attr.mValue.substring(schemaUrl.length(), attr.mValue.length());
                                tracksFile.mXMLSchemaVersion = "KML " + version.replaceAll("/", "").trim();
                            }
                        }
                    }
                }

                mTracksFileParser = new TracksFileParserSingleKML(extensionsNamespace);
            } else if (node.mName.equalsIgnoreCase(TAG_ROOT_LOC_SIMPLE)) {
                // LOC simple
                tracksFile.mFileType = TrackFileType.LOC_SIMPLE;

                for (int i = 0; i < node.mAttributes.size(); i++) {
                    XMLParser.Attribute attr = node.mAttributes.get(i);
                    // Any attribute whose lowercased name contains "version" sets the trimmed
                    // version, so the last such attribute wins.
                    if (attr.mName.toLowerCase(AppSettings.LOCALE).contains("version")) {
                        // Version
                        tracksFile.mXMLSchemaVersion = "LOC simple " + attr.mValue.trim();
                    }
                }

                // The LOC parsers push their own root tag in their constructors, which takes the
                // place of the root element this method does not forward.
                mTracksFileParser = new TracksFileParserSingleLOCSimple();
            } else if (node.mName.equalsIgnoreCase(TAG_ROOT_LOC)) {
                // LOC
                tracksFile.mFileType = TrackFileType.LOC;

                for (int i = 0; i < node.mAttributes.size(); i++) {
                    XMLParser.Attribute attr = node.mAttributes.get(i);
                    // The src attribute becomes the creator even when it is empty, unlike in the
                    // GPX branch.
                    if (attr.mName.equalsIgnoreCase(TAG_ROOT_LOC_ATTR_SRC)) {
                        // Creator
                        tracksFile.mCreator = attr.mValue;
                    } else if (attr.mName.toLowerCase(AppSettings.LOCALE).contains("version")) {
                        // Version
                        tracksFile.mXMLSchemaVersion = "LOC " + attr.mValue.trim();
                    }
                }

                mTracksFileParser = new TracksFileParserSingleLOC();
            }
        } else {
            try {
                mTracksFileParser.onElementStart(tracksFile, node);
            } catch (Exception e) { }
        }
    }

    /**
     * Text handler
     *
     * @param tracksFile Tracks file
     * @param text Text data
     */
    public void onText(TracksFile tracksFile, String text) {
        // Text that arrives before the root is recognised is ignored; exceptions from the format
        // parser are swallowed.
        if (tracksFile.mFileType != TrackFileType.NONE) {
            try {
                mTracksFileParser.onText(tracksFile, text);
            } catch (Exception e) { }
        }
    }

    /**
     * <p>Parse tracks file</p>
     *
     * <p>First, we try to parse with validation disabled.</p>
     *
     * <p>If we fail to parse anything, we try again with validation enabled.</p>
     *
     * @param trackFile Tracks file
     * @param loadElevation Flag passed on to the XML parser
     * @param useCache Is loading data from the cache enabled
     * @return Tracks file
     */
    public TracksFile parseTracksFile(File trackFile, boolean loadElevation, boolean useCache) {
        // This instance serves only the cache check; parsing replaces it with a new one.
        TracksFile tracksFile = new TracksFile(trackFile.getAbsolutePath());

        // See if cache file exists and if we want to use it
        if (useCache && tracksFile.cacheFileExists(mContext)) {
            // A cache file that fails to load falls through to a normal parse, which writes a
            // fresh cache when useCache is set and data was found.
            if (tracksFile.loadFromCache(mContext)) {
                return tracksFile;
            }
        }

        // Parse without validation
        tracksFile = parseTracksFile(trackFile, loadElevation, useCache, false);

        // The validated pass runs only when the first pass found neither tracks nor waypoints, and
        // its result is returned even if it is also empty.
        if (tracksFile.mTracks.size() == 0 && tracksFile.mWaypoints.size() == 0) {
            // Parse with validation
            tracksFile = parseTracksFile(trackFile, loadElevation, useCache, true);
        }

        return tracksFile;
    }
}
