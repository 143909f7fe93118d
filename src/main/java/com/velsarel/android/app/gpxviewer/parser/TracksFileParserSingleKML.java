/*
 * Parses a KML document, delivered as start, text and end callbacks, into the tracks, waypoints
 * and file name of a TracksFile. mNodeStack records only the elements this parser follows, and
 * each callback picks its branch from the top few names, so the same tag (coordinates, when,
 * styleUrl) is read differently under LineString, Point, gx:Track, TimeStamp or StyleMap. Every
 * element without a dedicated branch (Placemark, Folder, Style and so on) gets a KMLInfo, while
 * names, descriptions and resolved styles sit on parallel stacks that each owner pops when it
 * ends, so nested geometry inherits the values of its nearest owner. Routes come from
 * LineString/LinearRing coordinates, tracks from gx:Track and gx:MultiTrack (per-point data is
 * merged by assignData at each gx:Track end), and waypoints from Point coordinates. Styles and
 * StyleMaps are stored as they are met, so a styleUrl only resolves against those that appear
 * before it.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Point;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * All parse state lives in fields shared by the three callbacks, and the stacks and maps are only
 * created in the constructor.
 */
public class TracksFileParserSingleKML extends TracksFileParserSingle {

	/**
	 * Tag names are compared with equals against node names after namespace stripping and
	 * normalizeName, so they are kept lower case; the gx: ones keep their prefix because that
	 * prefix is never stripped.
	 */
	private static final String TAG_ROOT = "kml";
	private static final String TAG_NAME = "name";
	private static final String TAG_DESC = "description";
	private static final String TAG_LINESTRING = "linestring";
	private static final String TAG_LINEARRING = "linearring";
	private static final String TAG_COORDINATES = "coordinates";
	private static final String TAG_TRACK = "gx:track";
	private static final String TAG_SIMPLE_ARRAY_DATA = "gx:simplearraydata";
	private static final String TAG_SIMPLE_ARRAY_DATA_VALUE = "gx:value";
	private static final String TAG_MULTITRACK = "gx:multitrack";
	private static final String TAG_POINT = "point";
	private static final String TAG_STYLEMAP = "stylemap";
	private static final String TAG_STYLEMAP_PAIR = "pair";
	private static final String TAG_STYLEMAP_PAIR_KEY = "key";
	private static final String TAG_STYLE_URL = "styleurl";
	/**
	 * TAG_TRACK_WHEN and TAG_TIMESTAMP_WHEN share one name; which one applies is decided by the
	 * parent found on mNodeStack (gx:track or timestamp).
	 */
	private static final String TAG_TRACK_WHEN = "when";
	private static final String TAG_TRACK_COORD = "gx:coord";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String TAG_TIMESTAMP_WHEN = "when";
	private static final String TAG_EXTENDED_DATA = "extendeddata";
	private static final String TAG_SCHEMA_DATA = "schemadata";
	private static final String TAG_SIMPLE_ARRAY_DATA_ATTR_NAME = "name";
	private static final String TAG_DATA = "data";
	private static final String TAG_DATA_ATTR_NAME = "name";
	private static final String TAG_DATA_VALUE = "value";
	private static final String TAG_STYLE = "style";
	private static final String TAG_LINE_STYLE = "linestyle";
	private static final String TAG_COLOR = "color";
	private static final String TAG_ICON_STYLE = "iconstyle";
	private static final String TAG_ICON = "icon";
	private static final String TAG_HREF = "href";

	/**
	 * Matched case-insensitively against the name attribute of gx:SimpleArrayData to choose the
	 * per-point list a gx:value goes into; both temp and temperature feed the temperature list.
	 */
	private static final String ATTR_DATA_SPEED = "speed";
	private static final String ATTR_DATA_CADENCE = "cadence";
	private static final String ATTR_DATA_HEART_RATE = "heartrate";
	private static final String ATTR_DATA_POWER = "power";
	private static final String ATTR_DATA_TEMP = "temp";
	private static final String ATTR_DATA_TEMPERATURE = "temperature";

	/**
	 * Compared case-sensitively against attribute names when reading the id of a Style or
	 * StyleMap.
	 */
	private static final String ATTR_ID = "id";
	
	/**
	 * Prefix removed from every non-gx element name that starts with it and a colon, before any
	 * comparison; null means names are used as they arrive.
	 */
	private String mKMLNamespace;
	
	/**
	 * Index in mNewTrack.mTrackPoints where the current gx:Track's points begin; assignData walks
	 * it forward and leaves it at the point count.
	 */
	private int mPointIndex;
	/**
	 * Raw texts of the current gx:Track in document order; assignData pairs the i-th entry with
	 * the i-th point added since mPointIndex. They are recreated by startParsingTrack, so they
	 * stay null until the first gx:Track starts.
	 */
	private ArrayList<String> mPointTimes;
	private ArrayList<String> mPointSpeeds;
	private ArrayList<String> mPointCadences;
	private ArrayList<String> mPointHeartRates;
	private ArrayList<String> mPointPowers;
	private ArrayList<String> mPointTemperatures;

	/**
	 * Name, description and styles copied from the inherited stacks when a LineString, Point,
	 * gx:Track or gx:MultiTrack starts, then used when its coordinates are parsed.
	 */
	private String mName;
	private String mDesc;
	private LineStyleInfo mLineStyleInfo;
	private IconStyleInfo mIconStyleInfo;
	/**
	 * Name attribute of the gx:SimpleArrayData being read, empty when it has none.
	 */
	private String mSimpleArrayDataType;
	/**
	 * Name attribute and value text of the current Data element, reset at its start and combined
	 * at its end.
	 */
	private String mDataName;
	private String mDataValue;
	/**
	 * StyleMap being built and its current Pair; the pair is null outside a Pair element, so stray
	 * text is dropped.
	 */
	private StyleMap mStyleMap;
	private StyleMapPair mStyleMapPair;
	
	/**
	 * Track built for a LineString/LinearRing coordinates element or a gx:MultiTrack; it is also
	 * tested at a gx:Track end to decide whether a standalone track is added.
	 */
	private Track mTrack = null;
	/**
	 * Track receiving gx:coord points: the same object as mTrack inside a gx:MultiTrack, a fresh
	 * one otherwise.
	 */
	private Track mNewTrack = null;
	
	/**
	 * Values inherited by nested elements: each owner pushes at most one entry per stack and pops
	 * it at its end, as recorded by its KMLInfo flags. The style stacks may hold null when a
	 * styleUrl did not resolve.
	 */
	private Stack<String> mKMLNames;
	private Stack<String> mKMLDescs;
	private Stack<LineStyleInfo> mKMLLineStyleInfos;
	private Stack<IconStyleInfo> mKMLIconStyleInfos;
	/**
	 * One entry per element that reached the generic branch (plus StyleMap Pairs); geometry and
	 * data elements push nothing here, so the top is usually the enclosing Placemark.
	 */
	private Stack<KMLInfo> mKMLInfos = null;
	
	/**
	 * Styles keyed by their id attribute without '#', filled as they are parsed, so lookups only
	 * see styles that appear earlier in the document.
	 */
	private HashMap<String, LineStyleInfo> mLineStyleInfos = null;
	private HashMap<String, IconStyleInfo> mIconStyleInfos = null;
	private HashMap<String, StyleMap> mStyleMaps = null;

	public TracksFileParserSingleKML(String kmlNamespace) {
		mKMLNamespace = kmlNamespace;
		
		mKMLNames = new Stack<String>();
		mKMLDescs = new Stack<String>();
		mKMLLineStyleInfos = new Stack<LineStyleInfo>();
		mKMLIconStyleInfos = new Stack<IconStyleInfo>();
		mKMLInfos = new Stack<KMLInfo>();
		
		// mNodeStack is the inherited stack of followed element names; seeding it lets peek() work
		// on the very first element, and since the kml element pushes its own entry, this seed
		// stays at the bottom.
		mNodeStack = new Stack<String>();
		mNodeStack.push(TAG_ROOT);
		
		mStyleMaps = new HashMap<String, StyleMap>();
		mLineStyleInfos = new HashMap<String, LineStyleInfo>();
		mIconStyleInfos = new HashMap<String, IconStyleInfo>();
	}

	@Override
	public void onElementStart(TracksFile tracksFile, XMLParser.Node node) {
		
		// Runs before normalizeName so the raw prefix is still there; gx: names keep their prefix
		// because the tag constants include it. onElementEnd repeats both steps so end names match
		// what was pushed.
		if (mKMLNamespace != null && !node.mName.toLowerCase(AppSettings.LOCALE).startsWith("gx:")) {
			// Correct possible KML namespace
			fixKMLNamespace(node);
		}
		
		normalizeName(node);
		
		// Inside LineString or LinearRing only coordinates is followed; other children are not
		// pushed, so their ends are ignored too. The route Track is created here, not at
		// LineString start, using the name, description and style captured then.
		if (mNodeStack.size() >= 1 && (mNodeStack.peek().equals(TAG_LINESTRING) || mNodeStack.peek().equals(TAG_LINEARRING))) {
			
			if (node.mName.equals(TAG_COORDINATES)) {
				
				if (mName.equals(""))
					mName = "";
				
				if (!mDesc.equals(""))
					mTrack = new Track(mName, mDesc);
				else
					mTrack = new Track(mName);
				
				mTrack.mTrackType = TrackType.ROUTE;
				
				addLineStyleInfoToTrack(mTrack, mLineStyleInfo);
				
				// Set links, if present
				if (mKMLInfos.size() > 0 && mKMLInfos.peek().mLinks.size() > 0) {
					// Assigns the KMLInfo's own list, so links added to it later also show on this
					// track; mLinksSet keeps them from becoming the file's links when the owner
					// ends.
					mTrack.mLinks = mKMLInfos.peek().mLinks;
					mKMLInfos.peek().mLinksSet = true;
				}	
				
				// Pushed only after mTrack exists, so the coordinates text in onText adds its
				// points to this route.
				mNodeStack.push(node.mName);
			}
		}

		else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_TRACK)) {

			// Inside gx:Track only gx:coord, when and ExtendedData are followed; their text feeds
			// mNewTrack and the per-point lists.
			if (node.mName.equals(TAG_TRACK_COORD)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_TRACK_WHEN)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_EXTENDED_DATA)) {
				mNodeStack.push(node.mName);
			}
		}
		
		else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_POINT)) {
			
			if (node.mName.equals(TAG_COORDINATES)) {
				mNodeStack.push(node.mName);
			}
		}
		
		else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_TIMESTAMP)) {
			
			if (node.mName.equals(TAG_TIMESTAMP_WHEN)) {
				mNodeStack.push(node.mName);
			}
		}
		
		else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_EXTENDED_DATA)) {
			// The name attribute is read here because onText only sees the text of the value
			// child; the loop keeps the last name attribute found.
			if (node.mName.equals(TAG_DATA)) {
				mDataName = "";
				mDataValue = "";
				
				// Getting attributes
				for (int i = 0; i < node.mAttributes.size(); i++) {
					XMLParser.Attribute attr = node.mAttributes.get(i);
					
					if (attr.mName.equalsIgnoreCase(TAG_DATA_ATTR_NAME)) { // Name
						mDataName = attr.mValue;
						continue;
					}
				}
				
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_SCHEMA_DATA)) {
				mNodeStack.push(node.mName);
			}
		}
		
		else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_STYLEMAP)) {
			// A Pair gets its own KMLInfo so that its key child, which takes the generic branch,
			// and the Pair end pop in step.
			if (node.mName.equals(TAG_STYLEMAP_PAIR)) {
				mStyleMapPair = new StyleMapPair();
				mKMLInfos.push(new KMLInfo(node));
				
				mNodeStack.push(node.mName);
			}
		}
		
		else if (mNodeStack.size() >= 2 && mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_EXTENDED_DATA)) {
			
			// Checked after the top-is-ExtendedData branch, so it only sees children of Data
			// (value) and of SchemaData (gx:SimpleArrayData); for SimpleArrayData the first name
			// attribute wins.
			if (mNodeStack.peek().equals(TAG_DATA)) {
				if (node.mName.equals(TAG_DATA_VALUE)) {
					mNodeStack.push(node.mName);
				}
			} else if (mNodeStack.peek().equals(TAG_SCHEMA_DATA)) {
				if (node.mName.equals(TAG_SIMPLE_ARRAY_DATA)) {
					mSimpleArrayDataType = "";
					
					// Getting attributes
					for (int i = 0; i < node.mAttributes.size(); i++) {
						XMLParser.Attribute attr = node.mAttributes.get(i);
						
						if (attr.mName.equalsIgnoreCase(TAG_SIMPLE_ARRAY_DATA_ATTR_NAME)) { // Name
							mSimpleArrayDataType = attr.mValue;
							break;
						}
					}
					
					mNodeStack.push(node.mName);
				}
			}
		}
		
		else if (mNodeStack.size() >= 3 && mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_EXTENDED_DATA)) {
		
			// Every child of a gx:SimpleArrayData is pushed whatever its name; onText only uses
			// gx:value text.
			if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_SCHEMA_DATA)) {
				
				if (mNodeStack.peek().equals(TAG_SIMPLE_ARRAY_DATA)) {
					mNodeStack.push(node.mName);
				}
			}
		}
		
		else { // Other elements
			// Parse new track points
			if (node.mName.equals(TAG_TRACK)) {

				// Each gx:Track inside a gx:MultiTrack appends to the shared mTrack; recording the
				// current point count in mSegments marks where the new segment starts, e.g. 0 for
				// the first and 5 if the first had five points, and parseKmlTrackPoint uses it to
				// add no distance across segments.
				if (mNodeStack.peek().equals(TAG_MULTITRACK)) { // Multiple tracks inside one GX:MultiTrack
					mTrack.mSegments.add(mTrack.mTrackPoints.size()); // End previous track
					
					startParsingTrack(mTrack);
					
					mNodeStack.push(node.mName);
					
				} else { // One new, separate track
					// A standalone track: startParsingTrack(null) builds mNewTrack from these
					// values.
					mName = mKMLNames.empty() ? "" : mKMLNames.peek();
					mDesc = mKMLDescs.empty() ? "" : mKMLDescs.peek();
					mLineStyleInfo = mKMLLineStyleInfos.empty() ? null : mKMLLineStyleInfos.peek();
					
					startParsingTrack(null);

					mNodeStack.push(node.mName);
				}
			}
			else if (node.mName.equals(TAG_LINESTRING) || node.mName.equals(TAG_LINEARRING)) {
	
				// Get name, description and line style from the enclosing elements
				mName = mKMLNames.empty() ? "" : mKMLNames.peek();
				mDesc = mKMLDescs.empty() ? "" : mKMLDescs.peek();
				mLineStyleInfo = mKMLLineStyleInfos.empty() ? null : mKMLLineStyleInfos.peek();
				
				// This KMLInfo object was already processed and added to list of routes, no other route with the same data can be added
				mKMLInfos.peek().mNameSet = true;
				mKMLInfos.peek().mDescSet = true;
				mKMLInfos.peek().mLineStyleInfoSet = true;
				
				// Pushing lets the coordinates child be recognised by the first branch of this
				// method.
				mNodeStack.push(node.mName);
			}
			
			// Parse points
			else if (node.mName.equals(TAG_POINT)) {
				
				// Get name, description and icon style from the enclosing elements
				mName = mKMLNames.empty() ? "" : mKMLNames.peek();
				mDesc = mKMLDescs.empty() ? "" : mKMLDescs.peek();
				mIconStyleInfo = mKMLIconStyleInfos.empty() ? null : mKMLIconStyleInfos.peek();
				
				// This KMLInfo object was already processed and added to list of waypoints, no other waypoint with the same data can be added
				mKMLInfos.peek().mNameSet = true;
				mKMLInfos.peek().mDescSet = true;
				mKMLInfos.peek().mIconStyleInfoSet = true;
				
				// The waypoint is only built when the coordinates text arrives, so the Placemark's
				// TimeStamp, ExtendedData and link Data must come before the Point to be applied.
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_NAME)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_DESC)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_STYLE_URL)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_ADDRESS)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_TIMESTAMP)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_EXTENDED_DATA)) {
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_MULTITRACK)) {
				
				// Get name, description and line style from the enclosing elements
				mName = mKMLNames.empty() ? "" : mKMLNames.peek();
				mDesc = mKMLDescs.empty() ? "" : mKMLDescs.peek();
				mLineStyleInfo = mKMLLineStyleInfos.empty() ? null : mKMLLineStyleInfos.peek();
				
				if (mName.equals("")) {
					mName = "";
				}
				
				// Built once per MultiTrack; each gx:Track child adds a segment boundary and its
				// points, and the track is added to the file at the MultiTrack end if it has
				// points.
				if (!mDesc.equals("")) {
					mTrack = new Track(mName, mDesc);
				} else {
					mTrack = new Track(mName);
				}
				
				addLineStyleInfoToTrack(mTrack, mLineStyleInfo);
				
				// Set links, if present
				if (mKMLInfos.size() > 0 && mKMLInfos.peek().mLinks.size() > 0) {
					mTrack.mLinks = mKMLInfos.peek().mLinks;
					mKMLInfos.peek().mLinksSet = true;
				}
				
				mNodeStack.push(node.mName);
			}
			
			else if (node.mName.equals(TAG_STYLEMAP)) {
				// The map is stored under its id only at the StyleMap end; the KMLInfo pushed here
				// lets that end read the id from its node.
				mStyleMap = new StyleMap();
				mKMLInfos.push(new KMLInfo(node));
				
				mNodeStack.push(node.mName);
			}
			
			// KMLInfo objects should be removed when corresponding element ends, but we will push it to stack for sure
			// (e.g. for each unhandled elements from KML root)
			else {
				mKMLInfos.push(new KMLInfo(node));
				
				mNodeStack.push(node.mName);
			}
		}
	}

	@Override
	public void onText(TracksFile tracksFile, String value) {

		// Coordinates tuples are whitespace separated, so line breaks become spaces and each
		// space-separated token is one point; empty tokens from repeated spaces give a single
		// field and are skipped by parseKmlTrackPoint.
		if (mNodeStack.size() >= 2 && (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_LINESTRING)
				|| mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_LINEARRING))) {
			if (mNodeStack.peek().equals(TAG_COORDINATES)) {
				if (!value.equals("")) {

					value = value.replace("\n", " ").replace("\r", " ");
					// With no '.' anywhere, commas are taken as decimal separators as well as
					// field separators.
					boolean format1 = !value.contains(".");
					String[] points =  value.split(" ");
					
					for (String point : points) {
						parseKmlTrackPoint(point, mTrack, format1);
					}

					if (mTrack.mTrackPoints.size() > 0) { // Track points were found in this coordinates element
						if (mKMLInfos.size() > 0 && !mKMLInfos.peek().mExtendedData.equals("")) { // ExtendedData element exists for this KML object
							mTrack.mCmt = mKMLInfos.peek().mExtendedData;
						}
						// The route is added only if at least one tuple parsed; its cmt is the
						// ExtendedData text collected so far, so ExtendedData after the geometry
						// is not used.
						tracksFile.mTracks.add(mTrack);
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 2 && mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_TRACK)) {
			if (mNodeStack.peek().equals(TAG_TRACK_COORD)) {
				if (!value.equals("")) {
					// A gx:coord tuple is space separated ("lon lat alt"), so a space selects the
					// space-splitting path; a comma-only tuple is split on commas.
					boolean format1 = value.contains(" ");
					parseKmlTrackPoint(value, mNewTrack, format1);
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_TRACK_WHEN)) {
				// Times are only appended, empty ones included; assignData matches them to points
				// by position, not by how they interleave with gx:coord.
				mPointTimes.add(value);
			}
		}
		
		else if (mNodeStack.size() >= 2 && mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_POINT)) {
			if (mNodeStack.peek().equals(TAG_COORDINATES)) {
				if (!value.equals("")) {
					value = value.replace("\n", " ").replace("\r", " ");
					boolean format1 = value.indexOf('.') == -1;
					
					Waypoint waypoint = parseKmlWaypoint(value.split(" ")[0], format1); // Use first coordinate only
					if (waypoint != null) {
						if (!mName.equals("")) {
							waypoint.mName = mName;
						}
						if (!mDesc.equals("")) {
							waypoint.mDesc = mDesc;
						}
						
						// TimeStamp, ExtendedData and links are read from the Placemark's KMLInfo
						// at this moment, not when the Placemark ends.
						if (!mKMLInfos.peek().mWaypointTime.equals("")) {
							waypoint.mTime = Unit.parseDateTimeMillis(mKMLInfos.peek().mWaypointTime);
						}
						
						if (!mKMLInfos.peek().mExtendedData.equals("")) {
							waypoint.mCmt = mKMLInfos.peek().mExtendedData;
						}
						
						// Set links, if present
						if (mKMLInfos.peek().mLinks.size() > 0) {
							waypoint.mLinks = mKMLInfos.peek().mLinks;
							mKMLInfos.peek().mLinksSet = true;
						}
						
						addIconStyleInfoToWaypoint(waypoint, mIconStyleInfo);
						
						tracksFile.mWaypoints.add(waypoint);
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 2 && mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_TIMESTAMP)) {
			if (mNodeStack.peek().equals(TAG_TIMESTAMP_WHEN)) {
				if (!value.equals("")) {
					// Stored on the nearest KMLInfo, normally the Placemark, and read when a
					// Point's coordinates are parsed.
					mKMLInfos.peek().mWaypointTime = value;
				}
			}
		}
		
		else if (mNodeStack.size() >= 3 && mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_EXTENDED_DATA)) {
			
			if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_DATA)) {
				if (mNodeStack.peek().equals(TAG_DATA_VALUE)) {
					if (!value.equals("")) {
						mDataValue = value;
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 4 && mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_STYLE)) {
			
			// Style, LineStyle and color all took the generic branch, so from the top of mKMLInfos
			// there are color, LineStyle, Style and then the Style's owner; hence the id is read
			// three down and the stack flag set four down.
			if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_LINE_STYLE)) {
				if (mNodeStack.peek().equals(TAG_COLOR)) {
					if (!value.equals("")) {
						String id = null;
						
						// Getting attributes
						ArrayList<XMLParser.Attribute> attrs = mKMLInfos.elementAt(mKMLInfos.size() - 3).mNode.mAttributes;
						for (int i = 0; i < attrs.size(); i++) {
							XMLParser.Attribute attr = attrs.get(i);
							
							if (attr.mName.equals(ATTR_ID)) {
								id = attr.mValue;
								continue;
							}
						}
						
						// The style is stored under its id for later styleUrl lookups and also
						// pushed as the owner's inherited line style, so a Style placed directly
						// inside a Placemark or Document applies without a styleUrl.
						LineStyleInfo lineStyleInfo = new LineStyleInfo(Util.abgr2color(value));
						if (id != null) {
							mLineStyleInfos.put(id, lineStyleInfo); // Add line style info to map of line style infos, with id as key
						}
						
						// An owner keeps at most one entry on the style stack: a later style
						// replaces the earlier one, so the single pop at the owner's end stays
						// balanced.
						if (mKMLInfos.elementAt(mKMLInfos.size() - 4).mLineStyleInfoAddedToStack) { // If there was already added line style info to this KMLInfo object and to stack
							mKMLLineStyleInfos.pop();
						}
						
						mKMLLineStyleInfos.push(lineStyleInfo); // Add line style info to stack, similar to name and description
						mKMLInfos.elementAt(mKMLInfos.size() - 4).mLineStyleInfoAddedToStack = true; // Line style info to this KMLInfo object was added to stack
					}
				}
			}
		}

		else if (mNodeStack.size() >= 4 && mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_STYLEMAP)) {
			
			// StyleMap, Pair, then styleUrl or key; this is checked before the general styleUrl
			// branch, so a Pair's styleUrl is stored rather than resolved.
			if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_STYLEMAP_PAIR)) {
				if (!value.equals("") && mStyleMapPair != null) {
					if (mNodeStack.peek().equals(TAG_STYLE_URL)) {
						// The '#' is dropped so the url matches ids as they are stored in the
						// style maps.
						value = value.startsWith("#") ? value.substring(1) : value;
						mStyleMapPair.mStyleUrl = value;
	
					} else if (mNodeStack.peek().equals(TAG_STYLEMAP_PAIR_KEY)) {
						// Lower-cased so a key written as Normal still matches "normal" when the
						// map is resolved.
						value = value.toLowerCase(AppSettings.LOCALE);
						mStyleMapPair.mKey = value;
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 4 && mNodeStack.elementAt(mNodeStack.size() - 4).equals(TAG_EXTENDED_DATA)) {
			
			if (mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_SCHEMA_DATA)) {
				if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_SIMPLE_ARRAY_DATA)) {
					if (mNodeStack.peek().equals(TAG_SIMPLE_ARRAY_DATA_VALUE)) {
						// Values under unrecognised array names are dropped; each list is indexed
						// like the gx:coord points of the current gx:Track.
						if (mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_SPEED)) {
							mPointSpeeds.add(value);
						} else if (mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_CADENCE)) {
							mPointCadences.add(value);
						} else if (mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_HEART_RATE)) {
							mPointHeartRates.add(value);
						} else if (mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_POWER)) {
							mPointPowers.add(value);
						} else if (mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_TEMPERATURE)
								|| mSimpleArrayDataType.equalsIgnoreCase(ATTR_DATA_TEMP)) {
							mPointTemperatures.add(value);
						}
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 5 && mNodeStack.elementAt(mNodeStack.size() - 4).equals(TAG_STYLE)) {
			
			// Style, IconStyle, Icon and href all sit on mKMLInfos too, so the id comes from the
			// entry four down and the owner is five down, mirroring the line style case.
			if (mNodeStack.elementAt(mNodeStack.size() - 3).equals(TAG_ICON_STYLE)) {
				if (mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_ICON)) {
					if (mNodeStack.peek().equals(TAG_HREF)) {
						if (!value.equals("")) {
							String id = null;
							
							// Getting attributes
							ArrayList<XMLParser.Attribute> attrs = mKMLInfos.elementAt(mKMLInfos.size() - 4).mNode.mAttributes;
							for (int i = 0; i < attrs.size(); i++) {
								XMLParser.Attribute attr = attrs.get(i);
								
								if (attr.mName.equals(ATTR_ID)) {
									id = attr.mValue;
									continue;
								}
							}
							
							// The href text is kept as given and later becomes the waypoint icon.
							IconStyleInfo iconStyleInfo = new IconStyleInfo(value);
							if (id != null) {
								mIconStyleInfos.put(id, iconStyleInfo); // Add icon style info to map of icon style infos, with id as key
							}
							
							if (mKMLInfos.elementAt(mKMLInfos.size() - 5).mIconStyleInfoAddedToStack) { // If there was already added icon style info to this KMLInfo object and to stack
								mKMLIconStyleInfos.pop();
							}
							
							mKMLIconStyleInfos.push(iconStyleInfo); // Add icon style info to stack, similar to name and description
							mKMLInfos.elementAt(mKMLInfos.size() - 5).mIconStyleInfoAddedToStack = true; // Icon style info to this KMLInfo object was added to stack
						}
					}
				}
			}
		}
		
		else if (mNodeStack.size() >= 1) {
			// Reached only when none of the nested contexts above matched, i.e. for name,
			// description, address and styleUrl under a generic element.
			if (mNodeStack.peek().equals(TAG_NAME)) {
				if (!value.equals("")) {
					// The name belongs to the top KMLInfo and is popped again when that element
					// ends.
					mKMLNames.push(value);
					mKMLInfos.peek().mNameAddedToStack = true; // Name to this KMLInfo object was added to stack
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_DESC)) {
				if (!value.equals("")) {
					mKMLDescs.push(value);
					mKMLInfos.peek().mDescAddedToStack = true; // Description to this KMLInfo object was added to stack
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_ADDRESS)) {
				// address stands in for the name only if this element has not pushed a name yet.
				if (!(mKMLInfos.peek().mNameAddedToStack)) {
					if (!value.equals("")) {
						mKMLNames.push(value);
						mKMLInfos.peek().mNameAddedToStack = true; // Name (from address) to this KMLInfo object was added to stack
					}
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_STYLE_URL)) {
				if (!value.equals("")) {
					// Only local references "#id" are resolved; any other text leaves the
					// inherited styles unchanged.
					if (value.startsWith("#")) {
						String id = value.substring(1);
						LineStyleInfo lineStyleInfo = mLineStyleInfos.get(id);
						
						// If lineStyleInfo is null, it is StyleMap
						if (lineStyleInfo == null) {
							StyleMap styleMap = mStyleMaps.get(id);
							if (styleMap != null) {
								
								// Get first key value pair, where key is "normal"
								for (StyleMapPair styleMapPair : styleMap.mStyleMapPairs) {
									if (styleMapPair.mKey.equals("normal")) {
										lineStyleInfo = mLineStyleInfos.get(styleMapPair.mStyleUrl);
										break;
									}
								}
							}
						}
						
						if (mKMLInfos.peek().mLineStyleInfoAddedToStack) { // If there was already added line style info to this KMLInfo object and to stack
							mKMLLineStyleInfos.pop();
						}
						
						// Pushed even when the lookup failed: null hides any outer line style from
						// this element's descendants and keeps the stack aligned with the owner
						// flags.
						mKMLLineStyleInfos.push(lineStyleInfo); // Add line style info to stack, similar to name and description
						mKMLInfos.peek().mLineStyleInfoAddedToStack = true; // Line style info to this KMLInfo object was added to stack
						
						
						// The same id is looked up among icon styles, since one Style can define
						// both a line and an icon style.
						IconStyleInfo iconStyleInfo = mIconStyleInfos.get(id);
						if (iconStyleInfo == null) {
							StyleMap styleMap = mStyleMaps.get(id);
							if (styleMap != null) {
								
								// Get first key value pair, where key is "normal"
								for (StyleMapPair styleMapPair : styleMap.mStyleMapPairs) {
									if (styleMapPair.mKey.equals("normal")) {
										iconStyleInfo = mIconStyleInfos.get(styleMapPair.mStyleUrl);
										break;
									}
								}
							}
						}
						
						if (mKMLInfos.peek().mIconStyleInfoAddedToStack) { // If there was already added icon style info to this KMLInfo object and to stack
							mKMLIconStyleInfos.pop();
						}
						
						mKMLIconStyleInfos.push(iconStyleInfo); // Add icon style info to stack, similar to name and description
						mKMLInfos.peek().mIconStyleInfoAddedToStack = true; // Icon style info to this KMLInfo object was added to stack
					}
				}
			}
		}
	}

	@Override
	public void onElementEnd(TracksFile tracksFile, XMLParser.Node node) {
		
		if (mKMLNamespace != null && !node.mName.toLowerCase(AppSettings.LOCALE).startsWith("gx:")) {
			// Correct possible KML namespace
			fixKMLNamespace(node);
		}
		
		normalizeName(node);

		// Only ends of elements that onElementStart pushed pop here; other ends leave the top
		// unchanged.
		if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(node.mName)) {
			
			if (mNodeStack.peek().equals(TAG_TRACK)) {
				
				// Runs after every gx:coord, when and array value of this gx:Track has been
				// collected.
				assignData(mNewTrack); // Assign data for new track
				
				// Inside a gx:MultiTrack mNewTrack is mTrack and is added at the MultiTrack end
				// instead; a standalone track is a separate object and is added here when it has
				// points.
				if (mNewTrack != mTrack && mNewTrack.mTrackPoints.size() > 0) { // New track without multi tracks
					if (mKMLInfos.size() > 0 && !mKMLInfos.peek().mExtendedData.equals("")) { // ExtendedData element exists for this KML object
						mNewTrack.mCmt = mKMLInfos.peek().mExtendedData;
					}
					tracksFile.mTracks.add(mNewTrack);
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_MULTITRACK)) {
				
				if (mTrack.mTrackPoints.size() > 0) {
					
					if (mKMLInfos.size() > 0 && !mKMLInfos.peek().mExtendedData.equals("")) { // ExtendedData element exists for this KML object
						mTrack.mCmt = mKMLInfos.peek().mExtendedData;
					}
					
					tracksFile.mTracks.add(mTrack);
				}
			}
			
			else if (mNodeStack.peek().equals(TAG_STYLEMAP_PAIR)) {
				// A finished Pair joins the enclosing map; clearing it makes text outside a Pair
				// ignored.
				if (mStyleMap != null) {
					mStyleMap.mStyleMapPairs.add(mStyleMapPair);
				}
				mStyleMapPair = null;
			}
			
			else if (mNodeStack.peek().equals(TAG_STYLEMAP)) {
				
				String id = null;
				// Getting attributes
				ArrayList<XMLParser.Attribute> attrs = mKMLInfos.peek().mNode.mAttributes;
				for (int i = 0; i < attrs.size(); i++) {
					XMLParser.Attribute attr = attrs.get(i);
					
					if (attr.mName.equals(ATTR_ID)) {
						id = attr.mValue;
						continue;
					}
				}
				
				if (id != null) {
					mStyleMaps.put(id, mStyleMap);
				}
				
				mStyleMap = null;
			}
			
			else if (mNodeStack.size() >= 2 && mNodeStack.elementAt(mNodeStack.size() - 2).equals(TAG_EXTENDED_DATA)) {
				
				if (mNodeStack.peek().equals(TAG_DATA)) {
					
					// Names starting with link- in any case add their value to the element's
					// links; others become a line "name: value", or just the name when the value
					// is empty, e.g. Trail/Blue then Notes/empty give "Trail: Blue\nNotes".
					if (mKMLInfos.size() > 0 && !mDataName.equals("")) {
						if (mDataName.toLowerCase(AppSettings.LOCALE).startsWith("link-")) {
							if (!mDataValue.equals("")) {
								mKMLInfos.peek().mLinks.add(mDataValue);
							}
						} else {
							mKMLInfos.peek().mExtendedData +=
									(mKMLInfos.peek().mExtendedData.equals("") ? "" : "\n")
									+ mDataName + (mDataValue.equals("") ? "" : ": " + mDataValue);
						}
					}
				}
			}
			
			// Reset name and description
			if (mKMLInfos.size() > 0 && mKMLInfos.peek().mNode.mName.equals(node.mName)) {
				
				// Runs as each KMLInfo owner closes: unless a route, waypoint or track took them,
				// the current name, description and links are written to the file, so the last
				// closing owner, normally the outermost, decides them. Each value this owner
				// pushed is then popped once.
				String name = mKMLNames.empty() ? "" : mKMLNames.peek();
				String desc = mKMLDescs.empty() ? "" : mKMLDescs.peek();
				
				if (!mKMLInfos.peek().mNameSet) {
					tracksFile.mName = name;
				}
				
				if (!mKMLInfos.peek().mDescSet) {
					tracksFile.mDesc = desc;
				}
				
				// Set links, if present
				if (!mKMLInfos.peek().mLinksSet) {
					tracksFile.mLinks = mKMLInfos.peek().mLinks;
				}
				
				if (mKMLInfos.peek().mNameAddedToStack) { // If there was added name to stack to this KMLInfo object
					mKMLNames.pop();
				}
				if (mKMLInfos.peek().mDescAddedToStack) { // If there was added description to stack to this KMLInfo object
					mKMLDescs.pop();
				}
				if (mKMLInfos.peek().mLineStyleInfoAddedToStack) { // If there was added line style info to stack to this KMLInfo object
					mKMLLineStyleInfos.pop();
				}
				if (mKMLInfos.peek().mIconStyleInfoAddedToStack) { // If there was added icon style info to stack to this KMLInfo object
					mKMLIconStyleInfos.pop();
				}
				mKMLInfos.pop();
			}
			
			mNodeStack.pop();
		}
	}
	
	// Assign parsed gx:track data to track points
	private void assignData(Track track) {
		// List entries are indexed relative to startIndex; points before it belong to earlier
		// segments of the same MultiTrack and are not changed.
		int startIndex = mPointIndex;
		
		// Format 1
		boolean specificData = false;
		// When the file gives exactly one speed per new point, computed speeds are skipped and the
		// file's speeds are applied in the second pass.
		if (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointSpeeds.size() == track.mTrackPoints.size() - mPointIndex) { // Speed for every remaining track point exists
				specificData = true;
			}
		}
		
		while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointTimes.size() > (mPointIndex - startIndex)) { // Time exist at index
			
				TrackPoint trackPoint = track.mTrackPoints.get(mPointIndex);
				
				trackPoint.mTime = Unit.parseDateTimeMillis(mPointTimes.get(mPointIndex - startIndex));
				
				// The previous point may end the previous segment, so mTimeFromStart keeps
				// counting across segments, but speed is only computed from the second point of
				// this segment on.
				TrackPoint lastTrackPoint = (mPointIndex > 0 ? track.mTrackPoints.get(mPointIndex - 1) : null);
				
				if (lastTrackPoint != null) { // It is not first track point
					float lengthDiff = trackPoint.mDistanceFromStart - lastTrackPoint.mDistanceFromStart;
					float timeDiff = 0.0f;
					float speed = 0.0f;
					float speedChange = 0.0f;
					
					if (trackPoint.mTime != 0 && lastTrackPoint.mTime != 0) {
						// Example: previous mTimeFromStart 20 and 10 s between the two times give
						// 30 here; after subtracting 20 the interval is 10, and a length
						// difference of 50 gives speed 5.
						timeDiff = lastTrackPoint.mTimeFromStart + Unit.getSecondsDifference(lastTrackPoint.mTime, trackPoint.mTime);
						trackPoint.mTimeFromStart = timeDiff;
						
						if (mPointIndex > startIndex && !specificData) { // It is not the first point
							timeDiff -= lastTrackPoint.mTimeFromStart;
							
							if (timeDiff > 0.0f) {
								speed =  lengthDiff / timeDiff;
							}
						}
					}
					
					// A zero speed (no times, no movement, or specificData) leaves the point
					// untouched.
					if (speed > 0.0f) { // Exclude speed outliers
						if (timeDiff > 0.0f) {
							float speedDiff = speed - lastTrackPoint.mSpeed;
							
							speedChange = speedDiff / timeDiff;
							// Example: previous speed 0 and speed 2000 over 10 s is a change of
							// 200, so speed becomes 0 + 10 × 100 = 1000 and the change 100.
							if (speedChange > 100.0f) { // Exclude speed change outliers
								speed = lastTrackPoint.mSpeed + timeDiff * 100.0f; // Limit speed to the maximum allowed change
								speedChange = 100.0f;
							}
						}
						
						if (speed < track.mSpeedMin) {
							track.mSpeedMin = speed;
						}
						if (speed > track.mSpeedMax) {
							track.mSpeedMax = speed;
						}
						
						if (speedChange > track.mSpeedChangeMax) {
							track.mSpeedChangeMax = speedChange;
						}
						if (speedChange < track.mSpeedChangeMin) {
							track.mSpeedChangeMin = speedChange;
						}
						
						trackPoint.mSpeed = speed;
						trackPoint.mSpeedChange = speedChange;
					}
				}
			}
			
			mPointIndex++;
		}
		
		// Format 2
		if (specificData) {
			// Second pass, only with specificData: file speeds replace the point speeds, averaged
			// with any nonzero speed already on the point.
			mPointIndex = startIndex;
			while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
				if (mPointSpeeds.size() > (mPointIndex - startIndex)) { // Speed exist at index
					
					TrackPoint trackPoint = null;
					float speed = 0.0f;
					// A missing or unparsable value leaves speed at 0, and the point is skipped.
					try {
						trackPoint = track.mTrackPoints.get(mPointIndex);
						speed = Float.parseFloat(mPointSpeeds.get(mPointIndex - startIndex));
						
						if (trackPoint.mSpeed != 0.0f) { // Speed was already set, create average from this and new value
							speed = (trackPoint.mSpeed + speed) / 2.0f;
						}
					} catch (Exception e) {
					}
					if (speed > 0.0f) {
						trackPoint = track.mTrackPoints.get(mPointIndex);
						TrackPoint lastTrackPoint = (mPointIndex > 0 ? track.mTrackPoints.get(mPointIndex - 1) : null);
						
						float timeDiff = 0.0f;
						float speedChange = 0.0f;
						if (lastTrackPoint != null) {
							// Uses the mTimeFromStart set in the first pass; without times the
							// interval is 0 and no speed change is computed.
							timeDiff = trackPoint.mTimeFromStart - lastTrackPoint.mTimeFromStart;
							
							if (timeDiff > 0.0f) {
								float speedDiff = speed - lastTrackPoint.mSpeed;
								
								speedChange = speedDiff / timeDiff;
								if (speedChange > 100.0f) { // Exclude speed change outliers
									speed = lastTrackPoint.mSpeed + timeDiff * 100.0f; // Limit speed to the maximum allowed change
									speedChange = 100.0f;
								}
							}
						}
						
						if (speed < track.mSpeedMin) {
							track.mSpeedMin = speed;
						}
						if (speed > track.mSpeedMax) {
							track.mSpeedMax = speed;
						}
						
						if (speedChange > track.mSpeedChangeMax) {
							track.mSpeedChangeMax = speedChange;
						}
						if (speedChange < track.mSpeedChangeMin) {
							track.mSpeedChangeMin = speedChange;
						}
						
						trackPoint.mSpeed = speed;
						trackPoint.mSpeedChange = speedChange;
					}
				}
				
				mPointIndex++;
			}
		}
		
		// Cadence
		mPointIndex = startIndex;
		// The cadence, heart rate and power passes count only positive values; mCadenceAvg and the
		// other Avg fields receive the sum here, not the average.
		while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointCadences.size() > (mPointIndex - startIndex)) { // Cadence exist at index
				float cadence = 0.0f;
				try {
					cadence = Float.parseFloat(mPointCadences.get(mPointIndex - startIndex));
				} catch (Exception e) {
				}
				if (cadence > 0.0f) { // Exclude cadence outliers
					TrackPoint trackPoint = track.mTrackPoints.get(mPointIndex);
					
					if (cadence < track.mCadenceMin) {
						track.mCadenceMin = cadence;
					}
					if (cadence > track.mCadenceMax) {
						track.mCadenceMax = cadence;
					}
					
					track.mCadenceAvg += cadence;
					
					trackPoint.mCadence = cadence;
				}
			}
			
			mPointIndex++;
		}
		
		// Heart rate
		mPointIndex = startIndex;
		while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointHeartRates.size() > (mPointIndex - startIndex)) { // Heart rate exist at index
				float heartRate = 0.0f;
				try {
					heartRate = Float.parseFloat(mPointHeartRates.get(mPointIndex - startIndex));
				} catch (Exception e) {
				}
				if (heartRate > 0.0f) { // Exclude heart rate outliers
					TrackPoint trackPoint = track.mTrackPoints.get(mPointIndex);
					
					if (heartRate < track.mHeartRateMin) {
						track.mHeartRateMin = heartRate;
					}
					if (heartRate > track.mHeartRateMax) {
						track.mHeartRateMax = heartRate;
					}
					
					track.mHeartRateAvg += heartRate;
					
					trackPoint.mHeartRate = heartRate;
				}
			}
			
			mPointIndex++;
		}
		
		// Power
		mPointIndex = startIndex;
		while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointPowers.size() > (mPointIndex - startIndex)) { // Power exist at index
				float power = 0.0f;
				try {
					power = Float.parseFloat(mPointPowers.get(mPointIndex - startIndex));
				} catch (Exception e) {
				}
				if (power > 0.0f) { // Exclude power outliers
					TrackPoint trackPoint = track.mTrackPoints.get(mPointIndex);
					
					if (power < track.mPowerMin) {
						track.mPowerMin = power;
					}
					if (power > track.mPowerMax) {
						track.mPowerMax = power;
					}
					
					track.mPowerAvg += power;
					
					trackPoint.mPower = power;
				}
			}
			
			mPointIndex++;
		}
		
		// Temperature
		mPointIndex = startIndex;
		while (track.mTrackPoints.size() > mPointIndex) { // Track point exist at index
			if (mPointTemperatures.size() > (mPointIndex - startIndex)) { // Temperature exist at index
				float temperature = 0.0f;
				try {
					temperature = Float.parseFloat(mPointTemperatures.get(mPointIndex - startIndex));
				} catch (Exception e) {
				}
				// Negative temperatures are kept; only 0, which an unparsable value also produces,
				// counts as missing.
				if (temperature != 0.0f) { // Exclude missing temperature values
					TrackPoint trackPoint = track.mTrackPoints.get(mPointIndex);
					
					if (temperature < track.mTemperatureMin) {
						track.mTemperatureMin = temperature;
					}
					if (temperature > track.mTemperatureMax) {
						track.mTemperatureMax = temperature;
					}
					
					track.mTemperatureAvg += temperature;
					
					trackPoint.mTemperature = temperature;
				}
			}
			
			mPointIndex++;
		}
	}
	
	// Parse one "lon,lat[,ele]" coordinate and append it as track point, updating track statistics
	private void parseKmlTrackPoint(String value, Track track, boolean format1) {
		String[] values;
		// Example: "14,5,48,2,300" becomes "14.5 48.2 300", as commas alternately turn into a
		// decimal point and a separator, for up to five commas. A space-separated tuple such as
		// "14.5 48.2 300" has no commas, so nothing is replaced and the split on spaces gives the
		// three fields.
		if (format1) {
			// Comma is used as decimal separator, convert to "lon lat ele"
			values = value.replaceFirst(",", ".").replaceFirst(",", " ").replaceFirst(",", ".").replaceFirst(",", " ")
					.replaceFirst(",", ".").split(" ");
		} else {
			values = value.split(",");
		}
		
		// Fewer than two fields, e.g. an empty token, add no point; an unparsable field becomes 0.
		if (values.length >= 2) {
			double lon = 0.0;
			double lat = 0.0;
			try {
				lat = Double.parseDouble(values[1]);
			} catch (Exception e) {
			}
			try {
				lon = Double.parseDouble(values[0]);
			} catch (Exception e) {
			}
			
			float elevation = 0.0f;
			if (values.length >= 3) {
				try {
					elevation = Float.parseFloat(values[2]);
				} catch (Exception e) {
				}
			}
			
			LatLng latLng = new LatLng(lat, lon);
			
			if (track != null) {
				float elevationChange = 0.0f;
				
				// Previous point exists in the current segment
				if ((track.mSegments.size() == 0
						|| track.mSegments.get(track.mSegments.size() - 1) < track.mTrackPoints.size())
						&& track.mTrackPoints.size() > 0) {
					// The last point counts only if the newest segment boundary is below the point
					// count: with boundaries 0 and 5 and five points, the first point of the new
					// segment gets no distance from point 4.
					Point lastPoint = track.mTrackPoints.get(track.mTrackPoints.size() - 1);
					
					float distance = Util.distance(lastPoint.mLatLng, latLng);
					track.mLength += distance;
					
					// Losses are added as negative differences.
					float elevationDiff = elevation - lastPoint.mElevation;
					if (elevationDiff > 0.0f) {
						track.mElevationGain += elevationDiff;
					}
					if (elevationDiff < 0.0f) {
						track.mElevationLoss += elevationDiff;
					}
					
					if (elevationDiff != 0.0f && distance != 0.0f) {
						// Slope in degrees, e.g. a rise of 10 over a distance of 100 is atan(0.1)
						// ≈ 5.7°; it is compared with mTrackElevationChangeFlat to split the
						// length into uphill, downhill and flat parts.
						elevationChange = (float) Math.toDegrees(Math.atan(elevationDiff / distance));
						
						if (elevationChange > AppSettings.getInstance().mTrackElevationChangeFlat) {
							track.mLengthElevationGain += distance;
						} else if (elevationChange < -AppSettings.getInstance().mTrackElevationChangeFlat) {
							track.mLengthElevationLoss += distance;
						} else {
							track.mLengthElevationFlat += distance;
						}
					} else {
						track.mLengthElevationFlat += distance;
					}
				}
				
				// An elevation of exactly 0 is treated as missing for the min, max and slope
				// extremes, though it still enters the differences above.
				if (elevation != 0.0f) {
					if (elevation > track.mElevationMax) {
						track.mElevationMax = elevation;
					}
					if (elevation < track.mElevationMin) {
						track.mElevationMin = elevation;
					}
					
					if (elevationChange > track.mElevationChangeMax) {
						track.mElevationChangeMax = elevationChange;
					}
					if (elevationChange < track.mElevationChangeMin) {
						track.mElevationChangeMin = elevationChange;
					}
				}
				
				// Time starts at 0 and is filled by assignData for gx:Track points; the running
				// track.mLength, including this point's distance, is stored with it.
				TrackPoint trackPoint = new TrackPoint(latLng, elevation, 0L, 0.0f, elevationChange, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
						track.mLength, 0.0f);
				track.mTrackPoints.add(trackPoint);
			}
		}
	}
	
	// Parse one "lon,lat[,ele]" coordinate into a waypoint, null if it is incomplete
	private Waypoint parseKmlWaypoint(String value, boolean format1) {
		// Same field parsing as parseKmlTrackPoint, without track statistics; the time of 0 is
		// replaced by the caller when the Placemark has a TimeStamp.
		String[] values;
		if (format1) {
			// Comma is used as decimal separator, convert to "lon lat ele"
			values = value.replaceFirst(",", ".").replaceFirst(",", " ").replaceFirst(",", ".").replaceFirst(",", " ")
					.replaceFirst(",", ".").split(" ");
		} else {
			values = value.split(",");
		}
		
		if (values.length >= 2) {
			double lon = 0.0;
			double lat = 0.0;
			try {
				lat = Double.parseDouble(values[1]);
			} catch (Exception e) {
			}
			try {
				lon = Double.parseDouble(values[0]);
			} catch (Exception e) {
			}
			
			float elevation = 0.0f;
			if (values.length >= 3) {
				try {
					elevation = Float.parseFloat(values[2]);
				} catch (Exception e) {
				}
			}
			
			LatLng latLng = new LatLng(lat, lon);
			return new Waypoint(latLng, elevation, 0L);
		}
		
		return null;
	}
	
	/**
	 * Must run before any gx:coord, when or array text of a gx:Track, since onText appends to the
	 * lists created here. Passing a track continues it for a MultiTrack; null builds a new Track
	 * from mName, mDesc and mLineStyleInfo.
	 */
	private void startParsingTrack(Track track) {
		mNewTrack = track;
		if (mNewTrack == null) {
			if (mName.equals(""))
				mName = "";
			
			if (!mDesc.equals(""))
				mNewTrack = new Track(mName, mDesc);
			else
				mNewTrack = new Track(mName);
			
			addLineStyleInfoToTrack(mNewTrack, mLineStyleInfo);
			
			// Set links, if present
			if (mKMLInfos.size() > 0 && mKMLInfos.peek().mLinks.size() > 0) {
				mNewTrack.mLinks = mKMLInfos.peek().mLinks;
				mKMLInfos.peek().mLinksSet = true;
			}
		}
		
		mPointIndex = mNewTrack.mTrackPoints.size(); // mTrackPoints can exist for multi tracks, it is last track point without "when" element
		
		mPointTimes = new ArrayList<String>();
		mPointSpeeds = new ArrayList<String>();
		mPointCadences = new ArrayList<String>();
		mPointHeartRates = new ArrayList<String>();
		mPointPowers = new ArrayList<String>();
		mPointTemperatures = new ArrayList<String>();
	}
	
	/**
	 * Removes the namespace and the colon after it: with namespace kml, kml:Placemark becomes
	 * Placemark. It is applied to every non-gx name while a namespace is set, and cuts only a name
	 * that starts with the namespace and a colon.
	 */
	private void fixKMLNamespace(XMLParser.Node node) {
		if (node.mName.startsWith(mKMLNamespace + ":")) {
			node.mName = node.mName.substring(mKMLNamespace.length() + 1, node.mName.length());
		}
	}
	
	/**
	 * Only a resolved style marks the track as coloured from the file; null leaves its colour
	 * settings untouched.
	 */
	private void addLineStyleInfoToTrack(Track track, LineStyleInfo lineStyleInfo) {
		if (lineStyleInfo != null) {
			track.mCustomColor = TrackCustomColorType.FILE;
			track.mColor = lineStyleInfo.mColor;
		}
	}
	
	/**
	 * Only a resolved icon style gives the waypoint a custom icon; null leaves its icon settings
	 * untouched.
	 */
	private void addIconStyleInfoToWaypoint(Waypoint waypoint, IconStyleInfo iconStyleInfo) {
		if (iconStyleInfo != null) {
			waypoint.mCustomIcon = true;
			waypoint.mIcon = iconStyleInfo.mIconPath;
		}
	}

	/**
	 * Per-element record on mKMLInfos. The Set flags mark that a route, waypoint or track used the
	 * element's name, description, links or style, so these are not copied to the file at its end;
	 * the AddedToStack flags record what it pushed on the value stacks so its end pops each
	 * exactly once.
	 */
	private class KMLInfo {

		public XMLParser.Node mNode = null;
		public boolean mNameSet = false;
		public boolean mDescSet = false;
		public boolean mLinksSet = false;
		public boolean mLineStyleInfoSet = false;
		public boolean mIconStyleInfoSet = false;
		
		public boolean mNameAddedToStack = false;
		public boolean mDescAddedToStack = false;
		public boolean mLineStyleInfoAddedToStack = false;
		public boolean mIconStyleInfoAddedToStack = false;
		
		// Text collected from ExtendedData elements of this object
		public String mExtendedData = "";
		
		/**
		 * Values of Data elements whose name starts with link-; this same list object is handed to
		 * tracks, waypoints or the file.
		 */
		public ArrayList<String> mLinks = new ArrayList<String>();
		/**
		 * Text of a TimeStamp's when, applied to waypoints built under this element.
		 */
		public String mWaypointTime = "";
		
		public KMLInfo(XMLParser.Node node) {
			mNode = node;
		}
	}
	
	/**
	 * Pairs of one StyleMap in document order; resolving uses only the first whose key is normal.
	 */
	private class StyleMap {
		public ArrayList<StyleMapPair> mStyleMapPairs;
		
		public StyleMap() {
			mStyleMapPairs = new ArrayList<StyleMapPair>();
		}
	}
	
	/**
	 * mKey is stored lower-cased and mStyleUrl without its leading '#'.
	 */
	private class StyleMapPair {
		public String mKey;
		public String mStyleUrl;
	}
	
	/**
	 * Common type of line and icon style entries; it declares no members.
	 */
	private interface StyleInfo {
	}
	
	/**
	 * Colour from a LineStyle, as returned by Util.abgr2color.
	 */
	private class LineStyleInfo implements StyleInfo {
		public int mColor;
		
		public LineStyleInfo(int color) {
			mColor = color;
		}
	}
	
	/**
	 * Icon href from an IconStyle, kept as the text found.
	 */
	private class IconStyleInfo implements StyleInfo {
		public String mIconPath;
		
		public IconStyleInfo(String iconPath) {
			mIconPath = iconPath;
		}
	}
}
