package com.velsarel.android.app.gpxviewer.parser;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TrackPoint;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.Stack;

import unnamed.FragmentTransactionHelper;
import unnamed.IndexedKeyBuilder;

public class TracksFileParserSingleGPX extends TracksFileParserSingle {

	/**
	 * Core GPX names are compared with equals. Extension names are compared with contains, so a
	 * prefixed name such as "x:trackpointextension" still matches. The entries with a leading
	 * colon (":temp", ":hr", ":cad") match only a prefixed name, and "atemp", "heartrate" and
	 * "cadence" cover the unprefixed spellings.
	 */
	private static final String
		TAG_ROOT = "gpx",
		TAG_WAYPOINT = "wpt",
		TAG_TRACK = "trk",
		TAG_ROUTE = "rte",
		TAG_TRACK_SEGMENT = "trkseg",
		TAG_TRACK_POINT = "trkpt",
		TAG_ROUTE_POINT = "rtept",
		TAG_NAME = "name",
		TAG_CMT = "cmt",
		TAG_DESC = "desc",
		TAG_SRC = "src",
		TAG_LINK = "link",
		TAG_NUMBER = "number",
		TAG_TYPE = "type",
		TAG_ELE = "ele",
		TAG_TIME = "time",
		TAG_SYM = "sym",
		TAG_URL = "url",
		TAG_TEXT = "text",
		TAG_EXTS = "extensions",
		TAG_METADATA = "metadata",
		TAG_AUTHOR = "author",
		TAG_COPYRIGHT = "copyright",
		TAG_EMAIL = "email",
		TAG_LICENSE = "license",
		TAG_KEYWORDS = "keywords",
		
		TAG_LINK_ATTR_HREF = "href",
		TAG_EMAIL_ATTR_ID = "id",
		TAG_EMAIL_ATTR_DOMAIN = "domain",
		TAG_POINT_ATTR_LAT = "lat",
		TAG_POINT_ATTR_LON = "lon",
		
		TAG_YEAR = "year",
		
		TAG_TRACK_SPEED = "speed",
		TAG_TRACK_POWER_EXT = "powerextension",
		TAG_TRACK_POWER_EXT_POWER = "power",
		
		
		TAG_WAYPOINT_EXT = "waypointextension",
		TAG_WAYPOINT_EXT_ICON = "icon",
		
		TAG_TRACK_EXT = "trackextension",
		TAG_ROUTE_EXT = "routeextension",
		TAG_TRACK_POINT_EXT = "trackpointextension",
		
		TAG_IMAGE = "image",
		
		TAG_TRACK_POINT_EXT_TEMPERATURE = ":temp",
		TAG_TRACK_POINT_EXT_ATEMP = "atemp",
		TAG_TRACK_POINT_EXT_SPEED = "speed",
		TAG_TRACK_POINT_EXT_HEARTRATE = "heartrate",
		TAG_TRACK_POINT_EXT_HR = ":hr",
		TAG_TRACK_POINT_EXT_CADENCE = "cadence",
		TAG_TRACK_POINT_EXT_CAD = ":cad",
		TAG_TRACK_POINT_EXT_POWER = "power",
		
		TAG_LINE_EXT = "line",
		TAG_COLOR_EXT = "color",
		
		TAG_DISPLAY_COLOR_EXT = "displaycolor",
		
		TAG_ROUTE_POINT_EXT = "routepointextension",
		TAG_ROUTE_POINT_EXT_A = "rteptextension",
		TAG_ROUTE_POINT_EXT_RPT = "rpt";
	
	/**
	 * When non-null, an element name that starts with this prefix plus a colon is cut by them before
	 * matching. When null, names are matched as they arrive.
	 */
	private String mGPXNamespace;
	
	// Date and time, point
	private String mPointTime = "";
	/**
	 * These hold raw text for the point being parsed until addPoint turns them into numbers. An
	 * empty string means the value is absent. parsePoint clears them all for each new point.
	 */
	private String mPointSpeed = "";
	private String mPointCadence = "";
	private String mPointHeartrate = "";
	private String mPointPower = "";
	private String mPointTemperature = "";
	
	/**
	 * This is the waypoint being filled. newWaypoint creates it for a wpt element or for an image
	 * inside the root extensions. It is added to the file when that element ends.
	 */
	private Waypoint mWaypoint = null;
	/**
	 * This is the track or route being built. It is replaced at each top-level trk or rte start,
	 * addPoint appends to it, and addTrack hands it to the file.
	 */
	private Track mTrack = null;
	
	// Point
	private double mPointLat;
	/**
	 * parsePoint sets these from the lat and lon attributes, falling back to 0 when an attribute
	 * is missing or unparsable.
	 */
	private double mPointLng;
	/**
	 * A value of 0 means no ele was read. addPoint skips it for the elevation min and max but
	 * still uses it when computing elevation change.
	 */
	private float mPointElevation;
	
	/**
	 * This flag is true once an rpt inside a route point's extensions has supplied the
	 * coordinates. Those rpt elements add their own points, so the enclosing rtept end must not
	 * add another one.
	 */
	private boolean mPointFoundPointInExtensions;
	
	// Metadata, author
	private String mMetadataAuthorName;
	/**
	 * These are reset to empty when an author element starts and filled from email, link and name
	 * children. At the author end, only the non-empty ones are copied to the file.
	 */
	private String mMetadataAuthorEmail;
	private String mMetadataAuthorLink;
	// Metadata, copyright
	private String mMetadataCopyrightAuthor;
	private String mMetadataCopyrightYear;
	private String mMetadataCopyrightLicense;
	
	/**
	 * This is the number of points the track held when the current trkseg started, so it is the
	 * index its first point will get.
	 */
	private int mTrackSegmentIndex;
	/**
	 * This flag ensures a segment start index is recorded only once, at the first trkpt of a
	 * segment. A trkseg with no points therefore leaves no entry in mSegments.
	 */
	private boolean mTrackSegmentAdded;
	
	/**
	 * Pending track or route metadata is collected here while the element is open, then copied
	 * onto mTrack in addTrack. The values are reset to empty at each trk or rte start.
	 */
	private String mLastTrackName,
		mLastTrackCmt,
		mLastTrackDesc,
		mLastTrackSrc,
		mLastTrackNumber,
		mLastTrackType;
	
	/**
	 * This holds a colour only when mTrackCustomColor is not NONE, and addTrack copies it only in
	 * that case.
	 */
	private int mLastTrackColor;
	private TrackCustomColorType mTrackCustomColor;
	
	/**
	 * A new list is created per track. It gathers link href values and url text, and addTrack
	 * hands the list itself to the track.
	 */
	private ArrayList<String> mLastTrackLink;
	
	
	/**
	 * The root name is pushed before any event arrives, so the real gpx start tag matches no
	 * branch and is not pushed again. Its end tag then pops this seeded entry.
	 */
	public TracksFileParserSingleGPX(String gpxNamespace) {
		
		mGPXNamespace = gpxNamespace;
		
		mNodeStack = new Stack<String>();
		mNodeStack.push(TAG_ROOT);
	}
	
	/**
	 * This builds a parser that matches element names exactly as delivered, with no prefix
	 * stripping.
	 */
	public TracksFileParserSingleGPX() {
		
		this(null);
	}
	
	/**
	 * The node's name is changed in place, so the caller's node also sees the shortened name.
	 * Only a name that starts with the prefix and a colon is cut; any other name is left as it is.
	 */
	private void fixGPXNamespace(XMLParser.Node node) {
		
		// For example, with prefix "gpx" the name "gpx:trkpt" becomes substring(4), which is
		// "trkpt".
		if (node.mName.startsWith(mGPXNamespace + ":")) {
			node.mName = node.mName.substring(mGPXNamespace.length() + 1, node.mName.length());
		}
	}
	
	/**
	 * This reads the id and domain attributes, matching them case-insensitively, and joins them
	 * around "@". The last matching attribute of each kind wins.
	 */
	private String parseGpxEmail(XMLParser.Node node) {
		
		String id = "", domain = "";
		
		for (int i = 0; i < node.mAttributes.size(); i++) {
			
			XMLParser.Attribute attr = node.mAttributes.get(i);
			
			if (attr.mName.equalsIgnoreCase(TAG_EMAIL_ATTR_ID)) {
				id = attr.mValue;
			} else if (attr.mName.equalsIgnoreCase(TAG_EMAIL_ATTR_DOMAIN)) {
				domain = attr.mValue;
			}
		}
		
		// Both parts must be present. A missing id or domain gives an empty string, which the
		// author-end check treats as no email.
		if (!id.equals("") && !domain.equals("")) {
			return FragmentTransactionHelper.concat(id, "@", domain);
		} else {
			return "";
		}
	}
	
	/**
	 * This returns the first href attribute, matched case-insensitively, or an empty string when
	 * there is none. Callers skip empty results.
	 */
	private String parseLink(XMLParser.Node node) {
		
		for (int i = 0; i < node.mAttributes.size(); i++) {
			
			XMLParser.Attribute attr = node.mAttributes.get(i);
			
			if (attr.mName.equalsIgnoreCase(TAG_LINK_ATTR_HREF)) {
				return attr.mValue;
			}
		}
		
		return "";
	}
	
	/**
	 * This starts a new point, reading lat and lon from the node's attributes. It is called for
	 * trkpt, for rtept, and for each rpt in route point extensions.
	 */
	private void parsePoint(XMLParser.Node node) {
		
		mPointLat = 0;
		mPointLng = 0;
		
		for (int i = 0; i < node.mAttributes.size(); i++) {
			
			XMLParser.Attribute attr = node.mAttributes.get(i);
			
			if (attr.mName.equalsIgnoreCase(TAG_POINT_ATTR_LAT)) {
				try {
					mPointLat = Double.parseDouble(attr.mValue);
				} catch (Exception e) {
					// An unparsable coordinate becomes 0 rather than aborting the parse, so the
					// point is still added at that position.
					mPointLat = 0;
				}
			} else if (attr.mName.equalsIgnoreCase(TAG_POINT_ATTR_LON)) {
				try {
					mPointLng = Double.parseDouble(attr.mValue);
				} catch (Exception e) {
					mPointLng = 0;
				}
			}
		}
		
		// Elevation, time, speed and the sensor values are cleared so that a point without those
		// children does not inherit the previous point's values. The extension flag is cleared so
		// the point's end adds it unless an rpt sets the flag again.
		mPointElevation = 0;
		mPointTime = "";
		mPointSpeed = "";
		mPointCadence = "";
		mPointHeartrate = "";
		mPointPower = "";
		mPointTemperature = "";
		mPointFoundPointInExtensions = false;
	}
	
	/**
	 * This creates the current waypoint and sets its position from the lat and lon attributes,
	 * with 0 for a missing or bad value. For an image element the same attributes give the
	 * position.
	 */
	public void newWaypoint(XMLParser.Node node) {
		
		mWaypoint = new Waypoint();
		
		double lat = 0, lng = 0;
		
		for (int i = 0; i < node.mAttributes.size(); i++) {
			
			XMLParser.Attribute attr = node.mAttributes.get(i);
			
			if (attr.mName.equalsIgnoreCase(TAG_POINT_ATTR_LAT)) {
				try {
					lat = Double.parseDouble(attr.mValue);
				} catch (Exception e) {
					lat = 0;
				}
			} else if (attr.mName.equalsIgnoreCase(TAG_POINT_ATTR_LON)) {
				try {
					lng = Double.parseDouble(attr.mValue);
				} catch (Exception e) {
					lng = 0;
				}
			}
			
			// Each attribute's name and value are blanked after being read, so anything that
			// inspects this node afterwards sees empty attributes.
			attr.mName = "";
			attr.mValue = "";
		}
		
		mWaypoint.mLatLng = new LatLng(lat, lng);
	}
	
	/**
	 * This handles a closing tag. It commits whatever the closing element collected, then pops the
	 * element if it is the top of the stack.
	 */
	@Override
	public void onElementEnd(TracksFile tracksFile, XMLParser.Node node) {
		
		if (mGPXNamespace != null) {
			// The name is stripped and normalised exactly as in onElementStart, so the close tag
			// compares equal to the entry that the open tag pushed.
			fixGPXNamespace(node);
		}
		
		normalizeName(node);
		
		// Only recognised elements were pushed, so the close tag of an ignored element does not
		// equal the top and is skipped without popping. This keeps the stack in step with the
		// recognised elements only.
		if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(node.mName)) {
			
			if (mNodeStack.peek().equals(TAG_TRACK_POINT) || mNodeStack.peek().equals(TAG_ROUTE_POINT)) {
				
				// When an rpt in the extensions has supplied the points, each rpt end has already
				// added one. Adding again here would duplicate the last point.
				if (!mPointFoundPointInExtensions) {
					addPoint();
				}
			} else if (mNodeStack.size() >= 2 &&
					((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROOT)) {
				
				// This branch handles elements whose parent is the root, meaning top-level
				// waypoints, tracks and routes.
				if (mNodeStack.peek().equals(TAG_WAYPOINT)) {
					
					tracksFile.mWaypoints.add(mWaypoint);
					
				} else if (mNodeStack.peek().equals(TAG_TRACK) || mNodeStack.peek().equals(TAG_ROUTE)) {
					
					// A trk or rte with no points is dropped, so a file that holds only empty
					// tracks yields no tracks.
					if (mTrack.mTrackPoints.size() > 0) {
						addTrack(tracksFile);
					}
				}
			} else if (mNodeStack.size() >= 2 && (
					((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_ROUTE_POINT_EXT)
					|| ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_ROUTE_POINT_EXT_A)
			)) {
				
				// Each rpt inside a route point extension becomes its own point, using the
				// coordinates that parsePoint read at the rpt start. A rtept with two rpt children
				// therefore adds two points and never adds its own coordinates.
				if (mNodeStack.peek().contains(TAG_ROUTE_POINT_EXT_RPT)) {
					
					addPoint();
				}
			} else if (mNodeStack.size() >= 2 &&
					((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_METADATA)) {
				
				if (mNodeStack.peek().equals(TAG_AUTHOR)) {
					
					if (!mMetadataAuthorName.equals("")) {
						tracksFile.mAuthorName = mMetadataAuthorName;
					}
					
					if (!mMetadataAuthorEmail.equals("")) {
						tracksFile.mAuthorEmail = mMetadataAuthorEmail;
					}
					
					if (!mMetadataAuthorLink.equals("")) {
						tracksFile.mAuthorLink = mMetadataAuthorLink;
					}
				} else if (mNodeStack.peek().equals(TAG_COPYRIGHT)) {
					
					if (!mMetadataCopyrightAuthor.equals("")) {
						tracksFile.mCopyrightAuthor = mMetadataCopyrightAuthor;
					}
					
					if (!mMetadataCopyrightYear.equals("")) {
						tracksFile.mCopyrightYear = mMetadataCopyrightYear;
					}
					
					if (!mMetadataCopyrightLicense.equals("")) {
						tracksFile.mCopyrightLicense = mMetadataCopyrightLicense;
					}
				}
			} else if (mNodeStack.size() >= 2 &&
					((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS) &&
					mNodeStack.peek().equals(TAG_IMAGE)) {
				
				// An image under extensions has been turned into a waypoint by newWaypoint, and it
				// joins the file's waypoints when it closes.
				tracksFile.mWaypoints.add(mWaypoint);
			}
			
			// The pop comes after the handling above, because every branch decides by looking at
			// the element that is still on top.
			mNodeStack.pop();
		}
	}
	
	/**
	 * This handles an opening tag by choosing a branch from the current stack context, and only
	 * the first matching branch runs. A recognised child is pushed so that its text and close tag
	 * can be routed. Unrecognised elements are not pushed, so their text is seen under the nearest
	 * recognised ancestor.
	 */
	@Override
	public void onElementStart(TracksFile tracksFile, XMLParser.Node node) {
		
		if (mGPXNamespace != null) {
			fixGPXNamespace(node);
		}
		
		normalizeName(node);
		
		// This branch handles children of the root element.
		if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_ROOT)) {
			
			if (node.mName.equals(TAG_WAYPOINT)) {
				
				// The waypoint must exist before its children's text arrives, because onText
				// writes straight into mWaypoint.
				newWaypoint(node);
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_TRACK) || node.mName.equals(TAG_ROUTE)) {
				
				// Pending metadata and colour are reset before the new Track is made, so values
				// from the previous track cannot leak into this one.
				mLastTrackName = "";
				mLastTrackCmt = "";
				mLastTrackDesc = "";
				mLastTrackSrc = "";
				mLastTrackLink = new ArrayList<>();
				mLastTrackNumber = "";
				mLastTrackType = "";
				mTrackCustomColor = TrackCustomColorType.NONE;
				
				mTrack = new Track();
				
				if (node.mName.equals(TAG_TRACK)) {
					mTrack.mTrackType = TrackType.TRACK;
				} else if (node.mName.equals(TAG_ROUTE)) {
					mTrack.mTrackType = TrackType.ROUTE;
				}
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_EXTS) || node.mName.equals(TAG_METADATA)) {
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_LINK)) {
				
				// A link directly under the root adds its href to the file's links when it opens.
				// Its text children are not read here.
				String value = parseLink(node);
				if (!value.equals("")) {
					tracksFile.mLinks.add(value);
				}
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_NAME) || node.mName.equals(TAG_DESC) || node.mName.equals(TAG_TIME) || node.mName.equals(TAG_KEYWORDS)) {
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_AUTHOR)) {
				
				// The author fields are reset here as well as under metadata. Their values are
				// committed at the author end only when the parent is metadata.
				mMetadataAuthorName = "";
				mMetadataAuthorEmail = "";
				mMetadataAuthorLink = "";
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_COPYRIGHT)) {
				
				mMetadataCopyrightAuthor = "";
				mMetadataCopyrightYear = "";
				mMetadataCopyrightLicense = "";
				
				for (int i = 0; i < node.mAttributes.size(); i++) {
					
					XMLParser.Attribute attr = node.mAttributes.get(i);
					
					if (attr.mName.equalsIgnoreCase(TAG_AUTHOR)) {
						mMetadataCopyrightAuthor = attr.mValue;
					}
				}
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 1 && (
				mNodeStack.peek().equals(TAG_TRACK_POINT) ||
				mNodeStack.peek().equals(TAG_ROUTE_POINT))) {
			
			// This branch handles the direct children of a trkpt or rtept. The ele, time and speed
			// values are read in onText, and extensions is pushed so deeper extension elements can
			// be matched.
			if (node.mName.equals(TAG_ELE) || node.mName.equals(TAG_TIME) || node.mName.equals(TAG_TRACK_SPEED)) {
				
				mNodeStack.push(node.mName);
				
			} else if (node.mName.equals(TAG_EXTS)) {
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_TRACK_SEGMENT)) {
			
			// When a trkseg is on top, only trkpt children are accepted.
			if (node.mName.equals(TAG_TRACK_POINT)) {
				
				parsePoint(node);
				
				// The first point of a segment records the segment's start index. For example,
				// after a segment with 3 points, the next segment's first trkpt adds 3, making
				// mSegments [0, 3].
				if (!mTrackSegmentAdded) {
					mTrack.mSegments.add(mTrackSegmentIndex);
					mTrackSegmentAdded = true;
				}
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROOT)) {
			
			// Children of a top-level trk or rte are accepted here. A trkseg counts only under
			// trk, and an rtept only under rte.
			if (mNodeStack.peek().equals(TAG_TRACK) || mNodeStack.peek().equals(TAG_ROUTE)) {
				
				if (node.mName.equals(TAG_TRACK_SEGMENT) && mNodeStack.peek().equals(TAG_TRACK)) {
					
					// This is the index the segment's first point will take, equal to the current
					// point count. For example, it is 0 for the first segment and 3 when 3 points
					// came before.
					mTrackSegmentIndex = mTrack.mTrackPoints.size();
					mTrackSegmentAdded = false;
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_ROUTE_POINT) && mNodeStack.peek().equals(TAG_ROUTE)) {
					
					// A route has no segment level, so each rtept directly under rte starts a
					// point.
					parsePoint(node);
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_LINK)) {
					
					String value = parseLink(node);
					if (!value.equals("")) {
						mLastTrackLink.add(value);
					}
					
					mNodeStack.push(node.mName);
					
				} else if (
						node.mName.equals(TAG_NAME)
						|| node.mName.equals(TAG_CMT)
						|| node.mName.equals(TAG_DESC)
						|| node.mName.equals(TAG_SRC)
						|| node.mName.equals(TAG_NUMBER)
						|| node.mName.equals(TAG_TYPE)
						|| node.mName.equals(TAG_URL)
						|| node.mName.equals(TAG_EXTS)
				) {
					
					// These are pushed so that onText can route their text into the pending track
					// fields. Extensions is pushed so colour extensions can be found.
					mNodeStack.push(node.mName);
				}
			} else if (mNodeStack.peek().equals(TAG_WAYPOINT)) {
				
				// A waypoint's link href goes straight into the waypoint's own links.
				if (node.mName.equals(TAG_LINK)) {
					
					String value = parseLink(node);
					if (!value.equals("")) {
						mWaypoint.mLinks.add(value);
					}
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_NAME)
						|| node.mName.equals(TAG_DESC)
						|| node.mName.equals(TAG_CMT)
						|| node.mName.equals(TAG_ELE)
						|| node.mName.equals(TAG_TIME)
						|| node.mName.equals(TAG_SRC)
						|| node.mName.equals(TAG_SYM)
						|| node.mName.equals(TAG_TYPE)
						|| node.mName.equals(TAG_URL)
						|| node.mName.equals(TAG_EXTS)
				) {
					
					mNodeStack.push(node.mName);
				}
			} else if (mNodeStack.peek().equals(TAG_METADATA)) {
				
				// A metadata link adds its href to the file's links, just like a link directly
				// under the root.
				if (node.mName.equals(TAG_LINK)) {
					
					String value = parseLink(node);
					if (!value.equals("")) {
						tracksFile.mLinks.add(value);
					}
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_NAME) || node.mName.equals(TAG_DESC) || node.mName.equals(TAG_TIME) || node.mName.equals(TAG_KEYWORDS)) {
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_AUTHOR)) {
					
					mMetadataAuthorName = "";
					mMetadataAuthorEmail = "";
					mMetadataAuthorLink = "";
					
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_COPYRIGHT)) {
					
					mMetadataCopyrightAuthor = "";
					mMetadataCopyrightYear = "";
					mMetadataCopyrightLicense = "";
					
					for (int i = 0; i < node.mAttributes.size(); i++) {
						
						XMLParser.Attribute attr = node.mAttributes.get(i);
						
						if (attr.mName.equalsIgnoreCase(TAG_AUTHOR)) {
							mMetadataCopyrightAuthor = attr.mValue;
						}
					}
					
					mNodeStack.push(node.mName);
				}
			} else if (mNodeStack.peek().equals(TAG_EXTS)) {
				
				// An image inside the root-level extensions is treated as a waypoint. Its
				// attributes give the position, and its link text later gives the name.
				if (node.mName.equals(TAG_IMAGE)) {
					
					newWaypoint(node);
					mNodeStack.push(node.mName);
					
				} else if (node.mName.equals(TAG_EXTS)) {
					
					mNodeStack.push(node.mName);
				}
			}
		} else if (mNodeStack.size() >= 2 && (
				((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_TRACK_POINT)
				|| ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROUTE_POINT)
		)) {
			
			// Inside a point's extensions, container elements are accepted for route point
			// extensions, track point extensions and power extensions. Speed and heartrate
			// elements placed directly under extensions are accepted too, and onText reads those
			// values.
			if (mNodeStack.peek().equals(TAG_EXTS) && (
					node.mName.contains(TAG_ROUTE_POINT_EXT)
					|| node.mName.contains(TAG_ROUTE_POINT_EXT_A)
					|| node.mName.contains(TAG_TRACK_POINT_EXT)
					|| node.mName.contains(TAG_TRACK_POWER_EXT)
					|| node.mName.contains(TAG_TRACK_SPEED)
					|| node.mName.contains(TAG_TRACK_POINT_EXT_HEARTRATE)
			)) {
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 3 && (
				((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_TRACK_POINT)
				|| ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_ROUTE_POINT)
		)) {
			
			// Only children of a container that sits directly in the point's extensions are
			// handled.
			if (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS)) {
				
				if (
						mNodeStack.peek().contains(TAG_ROUTE_POINT_EXT)
						|| mNodeStack.peek().contains(TAG_ROUTE_POINT_EXT_A)
				) {
					
					// Each rpt starts a fresh point from its own lat and lon. The flag is set
					// after parsePoint because parsePoint clears it.
					if (node.mName.contains(TAG_ROUTE_POINT_EXT_RPT)) {
						
						parsePoint(node);
						
						mPointFoundPointInExtensions = true;
						
						mNodeStack.push(node.mName);
					}
				} else if (mNodeStack.size() >= 1 && mNodeStack.peek().contains(TAG_TRACK_POINT_EXT)) {
					
					// These are matched with contains, so both prefixed names such as "x:hr" and
					// the longer "heartrate" or "cadence" forms are accepted.
					if (node.mName.contains(TAG_TRACK_SPEED)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_CADENCE)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_CAD)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_HEARTRATE)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_HR)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_TEMPERATURE)
							|| node.mName.contains(TAG_TRACK_POINT_EXT_ATEMP)
							|| node.mName.contains(TAG_TRACK_POWER_EXT_POWER)
					) {
						mNodeStack.push(node.mName);
					}
				} else if (mNodeStack.size() >= 1 && mNodeStack.peek().contains(TAG_TRACK_POWER_EXT)) {
					
					// Inside a power extension, only a child containing "power" is read.
					if (node.mName.contains(TAG_TRACK_POWER_EXT_POWER)) {
						mNodeStack.push(node.mName);
					}
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_TRACK)) {
			
			// This branch handles a trk's extensions, accepting a track extension container or a
			// line container, each of which can carry a colour.
			if (mNodeStack.peek().equals(TAG_EXTS)) {
				
				if (node.mName.contains(TAG_TRACK_EXT)) {
					
					mNodeStack.push(node.mName);
				} else if (node.mName.contains(TAG_LINE_EXT)) {
					
					mNodeStack.push(node.mName);
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROUTE)) {
			
			// This branch mirrors the track case for an rte's extensions, using the route
			// extension container name.
			if (mNodeStack.peek().equals(TAG_EXTS)) {
				
				if (node.mName.contains(TAG_ROUTE_EXT)) {
					
					mNodeStack.push(node.mName);
				} else if (node.mName.contains(TAG_LINE_EXT)) {
					
					mNodeStack.push(node.mName);
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_WAYPOINT)) {
			
			// Inside a waypoint's extensions, only the waypoint extension container is accepted,
			// and it can carry an icon.
			if (mNodeStack.peek().equals(TAG_EXTS) && node.mName.contains(TAG_WAYPOINT_EXT)) {
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 3 && (
				((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_TRACK)
				|| ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_ROUTE)
		)) {
			
			// At the third level of a track or route, display colour is read under the track or
			// route extension container. A colour child is read under a line container.
			if (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS)) {
				
				if (mNodeStack.peek().contains(TAG_TRACK_EXT) || mNodeStack.peek().contains(TAG_ROUTE_EXT)) {
					
					if (node.mName.contains(TAG_DISPLAY_COLOR_EXT)) {
						
						mNodeStack.push(node.mName);
					}
				} else if (mNodeStack.peek().contains(TAG_LINE_EXT)) {
					
					if (node.mName.contains(TAG_COLOR_EXT)) {
						
						mNodeStack.push(node.mName);
					}
				}
			}
		} else if (mNodeStack.size() >= 3 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_WAYPOINT)) {
			
			// A waypoint icon is accepted only under extensions and then the waypoint extension
			// container.
			if (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS) &&
					mNodeStack.peek().contains(TAG_WAYPOINT_EXT) &&
					node.mName.contains(TAG_WAYPOINT_EXT_ICON)) {
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_IMAGE)) {
			
			// Any child of an image's link or url is pushed, so that onText can take the text
			// child as the waypoint name.
			if (mNodeStack.peek().equals(TAG_LINK) || mNodeStack.peek().equals(TAG_URL)) {
				
				mNodeStack.push(node.mName);
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_METADATA)) {
			
			// The email and link values come from attributes, so they are parsed here at start.
			// The author name arrives as text.
			if (mNodeStack.peek().equals(TAG_AUTHOR)) {
				
				if (node.mName.equals(TAG_NAME)) {
					mNodeStack.push(node.mName);
				} else if (node.mName.equals(TAG_EMAIL)) {
					// An email without both id and domain yields an empty string, which the
					// author-end check skips.
					mMetadataAuthorEmail = parseGpxEmail(node);
					mNodeStack.push(node.mName);
				} else if (node.mName.equals(TAG_LINK)) {
					mMetadataAuthorLink = parseLink(node);
					mNodeStack.push(node.mName);
				}
			} else if (mNodeStack.peek().equals(TAG_COPYRIGHT)) {
				
				if (node.mName.equals(TAG_YEAR) || node.mName.equals(TAG_LICENSE)) {
					mNodeStack.push(node.mName);
				}
			}
		} else if (mNodeStack.size() >= 3 &&
				((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_ROOT) &&
				((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS) &&
				mNodeStack.peek().equals(TAG_IMAGE) &&
				node.mName.equals(TAG_LINK)) {
			
			// A link directly inside an image waypoint adds its href to that waypoint.
			String value = parseLink(node);
			if (!value.equals("")) {
				mWaypoint.mLinks.add(value);
			}
			
			mNodeStack.push(node.mName);
		}
	}
	
	/**
	 * This stores element text into pending fields, the current waypoint, or the file, depending
	 * on the stack context. The branches are tried in order and the first match wins. Empty text
	 * is ignored everywhere, so an empty element never overwrites an earlier value.
	 */
	@Override
	public void onText(TracksFile tracksFile, String data) {
		
		// This branch handles text of a point's own children. Elevation is parsed at once, while
		// time and speed are kept raw for addPoint.
		if (mNodeStack.size() >= 2 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_TRACK_POINT) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROUTE_POINT))) {
			
			if (mNodeStack.peek().equals(TAG_ELE)) {
				
				if (!data.equals("")) {
					try {
						// Unparsable elevation falls back to 0, which addPoint treats as no
						// elevation for the min and max.
						mPointElevation = Float.parseFloat(data);
					} catch (Exception e) {
						mPointElevation = 0;
					}
				}
				
			} else if (mNodeStack.peek().equals(TAG_TIME)) {
				
				if (!data.equals("")) {
					mPointTime = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_TRACK_SPEED)) {
				
				if (!data.equals("")) {
					mPointSpeed = data;
				}
			}
		} else if (mNodeStack.size() >= 2 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_TRACK) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROUTE))) {
			
			// This branch handles text of a track's or route's own children, held until addTrack
			// copies it to the track.
			if (mNodeStack.peek().equals(TAG_NAME)) {
				
				if (!data.equals("")) {
					mLastTrackName = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_DESC)) {
				
				if (!data.equals("")) {
					mLastTrackDesc = data;
				}
			} else if (mNodeStack.peek().equals(TAG_CMT)) {
				
				if (!data.equals("")) {
					mLastTrackCmt = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_SRC)) {
				
				if (!data.equals("")) {
					mLastTrackSrc = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_NUMBER)) {
				
				if (!data.equals("")) {
					mLastTrackNumber = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_TYPE)) {
				
				if (!data.equals("")) {
					mLastTrackType = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_URL)) {
				
				if (!data.equals("")) {
					// A url's text is added to the same link list that href attributes fill.
					mLastTrackLink.add(data);
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_WAYPOINT)) {
			
			// This branch handles waypoint children, which are written straight onto the current
			// waypoint.
			if (mNodeStack.peek().equals(TAG_NAME)) {
				
				if (!data.equals("")) {
					mWaypoint.mName = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_DESC)) {
				
				if (!data.equals("")) {
					mWaypoint.mDesc = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_CMT)) {
				
				if (!data.equals("")) {
					mWaypoint.mCmt = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_ELE)) {
				
				if (!data.equals("")) {
					try {
						mWaypoint.mElevation = Float.parseFloat(data);
					} catch (Exception e) {
						mWaypoint.mElevation = 0;
					}
				}
				
			} else if (mNodeStack.peek().equals(TAG_TIME)) {
				
				if (!data.equals("")) {
					// The waypoint time is converted to milliseconds here with
					// Unit.parseDateTimeMillis. For points, the conversion waits for addPoint.
					mWaypoint.mTime = Unit.parseDateTimeMillis(data);
				}
				
			} else if (mNodeStack.peek().equals(TAG_SRC)) {
				
				if (!data.equals("")) {
					mWaypoint.mSrc = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_SYM)) {
				
				if (!data.equals("")) {
					mWaypoint.mSymbol = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_TYPE)) {
				
				if (!data.equals("")) {
					mWaypoint.mType = data;
				}
				
			} else if (mNodeStack.peek().equals(TAG_URL)) {
				
				if (!data.equals("")) {
					mWaypoint.mLinks.add(data);
				}
			}
		} else if (mNodeStack.size() >= 2 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_EXTS) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_TRACK_POINT_EXT))) {
			
			if (mNodeStack.peek().contains(TAG_TRACK_SPEED)) {
				
				if (!data.equals("")) {
					mPointSpeed = data;
				}
				
			} else if (mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_CADENCE) || mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_CAD)) {
				
				if (!data.equals("")) {
					mPointCadence = data;
				}
				
			} else if (mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_HEARTRATE) || mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_HR)) {
				
				if (!data.equals("")) {
					mPointHeartrate = data;
				}
				
			} else if (mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_TEMPERATURE) || mNodeStack.peek().contains(TAG_TRACK_POINT_EXT_ATEMP)) {
				
				if (!data.equals("")) {
					mPointTemperature = data;
				}
				
			} else if (mNodeStack.peek().contains(TAG_TRACK_POWER_EXT_POWER)) {
				
				if (!data.equals("")) {
					mPointPower = data;
				}
				
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_TRACK_POWER_EXT)) {
			
			// Power inside a power extension container is stored in the same field as power from a
			// track point extension.
			if (mNodeStack.peek().contains(TAG_TRACK_POWER_EXT_POWER)) {
				
				if (!data.equals("")) {
					mPointPower = data;
				}
			}
		} else if (mNodeStack.size() >= 2 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_TRACK_EXT) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_ROUTE_EXT))) {
			
			// This branch handles the display colour of a track or route extension. A hex value of
			// at least 7 characters starting with "#" is converted by Util.argb2color. Any other
			// value is looked up, lower-cased, in the default colour name table.
			if (mNodeStack.peek().contains(TAG_DISPLAY_COLOR_EXT)) {
				
				if (!data.equals("")) {
					
					// If the conversion throws, the exception is swallowed and the previous colour
					// and colour type are left as they were.
					if (data.length() >= 7 && data.substring(0, 1).equals("#")) {
						
						try {
							mLastTrackColor = Util.argb2color(data);
							mTrackCustomColor = TrackCustomColorType.FILE;
						} catch (Exception e) {
						}
					} else {
						
						// The value is lower-cased with the app's locale, so a name in any letter
						// case matches a table key.
						String color = data.toLowerCase(AppSettings.LOCALE);
						
						if (AppSettings.DEFAULT_COLOR_NAMES.containsKey(color)) {
							mLastTrackColor = AppSettings.DEFAULT_COLOR_NAMES.get(color);
							mTrackCustomColor = TrackCustomColorType.FILE;
						}
					}
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_LINE_EXT)) {
			
			if (mNodeStack.peek().contains(TAG_COLOR_EXT)) {
				
				// The line colour must be exactly 6 characters and has "#" added before
				// conversion. Other lengths are ignored.
				if (!data.equals("") && data.length() == 6) {
					
					try {
						mLastTrackColor = Util.argb2color("#" + data);
						mTrackCustomColor = TrackCustomColorType.FILE;
					} catch (Exception e) {
					}
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).contains(TAG_WAYPOINT_EXT)) {
			
			// A non-empty icon value marks the waypoint as having a custom icon.
			if (mNodeStack.peek().contains(TAG_WAYPOINT_EXT_ICON)) {
				
				if (!data.equals("")) {
					mWaypoint.mCustomIcon = true;
					mWaypoint.mIcon = data;
				}
			}
		} else if (mNodeStack.size() >= 2 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_METADATA) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROOT))) {
			
			// This branch handles text of name, desc, time and keywords under metadata or directly
			// under the root, which fill the file's own fields.
			if (mNodeStack.peek().equals(TAG_NAME)) {
				if (!data.equals("")) {
					tracksFile.mName = data;
				}
			}
			else if (mNodeStack.peek().equals(TAG_DESC)) {
				if (!data.equals("")) {
					tracksFile.mDesc = data;
				}
			} else if (mNodeStack.peek().equals(TAG_TIME)) {
				if (!data.equals("")) {
					tracksFile.mTime = Unit.parseDateTimeMillis(data);
				}
			} else if (mNodeStack.peek().equals(TAG_KEYWORDS)) {
				if (!data.equals("")) {
					tracksFile.mKeywords = data;
				}
			}
		} else if (mNodeStack.size() >= 3 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_METADATA)) {
			
			if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_AUTHOR)) {
				
				if (mNodeStack.peek().equals(TAG_NAME)) {
					if (!data.equals("")) {
						mMetadataAuthorName = data;
					}
				}
			} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_COPYRIGHT)) {
				
				if (mNodeStack.peek().equals(TAG_YEAR)) {
					if (!data.equals("")) {
						mMetadataCopyrightYear = data;
					}
				} else if (mNodeStack.peek().equals(TAG_LICENSE)) {
					if (!data.equals("")) {
						mMetadataCopyrightLicense = data;
					}
				}
			}
		} else if (mNodeStack.size() >= 2 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_ROOT)) {
			
			if (mNodeStack.peek().equals(TAG_NAME)) {
				if (!data.equals("")) {
					tracksFile.mName = data;
				}
			}
			else if (mNodeStack.peek().equals(TAG_DESC)) {
				if (!data.equals("")) {
					tracksFile.mDesc = data;
				}
			} else if (mNodeStack.peek().equals(TAG_TIME)) {
				if (!data.equals("")) {
					tracksFile.mTime = Unit.parseDateTimeMillis(data);
				}
			} else if (mNodeStack.peek().equals(TAG_KEYWORDS)) {
				if (!data.equals("")) {
					tracksFile.mKeywords = data;
				}
			}
		} else if (mNodeStack.size() >= 3 && (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_TRACK_POINT) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_ROUTE_POINT))) {
			
			// This branch handles speed nested under a point's extensions, which is kept as raw
			// text for addPoint.
			if (((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_EXTS) && mNodeStack.peek().equals(TAG_TRACK_SPEED)) {
				
				if (!data.equals("")) {
					mPointSpeed = data;
				}
			}
		} else if (mNodeStack.size() >= 3 && ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 3)).equals(TAG_IMAGE)) {
			
			// For an image waypoint, the text child of its link or url becomes the waypoint name.
			if (mNodeStack.size() >= 2 &&
					(((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_LINK) || ((String) IndexedKeyBuilder.getFromEnd(mNodeStack, 2)).equals(TAG_URL)) &&
					mNodeStack.peek().equals(TAG_TEXT)) {
				
				if (!data.equals("")) {
					mWaypoint.mName = data;
				}
			}
		}
	}
	
	/**
	 * This appends one point to mTrack using the pending point fields, and updates the track's
	 * running length, elevation and speed totals and its extremes. Statistics are taken against
	 * the previous point only when both points lie in the same segment.
	 */
	private void addPoint() {
		
		LatLng latLng = new LatLng(mPointLat, mPointLng);
		
		long pointTime = 0;
		
		if (!mPointTime.equals("")) {
			pointTime = Unit.parseDateTimeMillis(mPointTime);
		}
		
		TrackPoint p = null;
		TrackPoint startTimePoint = null;
		
		if (mTrack.mTrackPoints.size() > 0) {
			
			// For a track, the start-time point and the previous point are needed to derive the
			// time from start and the speed.
			startTimePoint = mTrack.getStartTimePoint();
			p = (TrackPoint) FragmentTransactionHelper.getFromEnd(1, mTrack.mTrackPoints);
		}
		
		// This condition is true when there are no segments, as for routes, or when the last
		// segment already has a point. For example, with mSegments [0, 3] and 3 points, the first
		// point of the second segment gives 3 < 3, which is false. Its distance is then not added
		// to the length, and no speed is computed for it.
		boolean inTrackSegment = mTrack.mSegments.size() == 0 || ((Integer) FragmentTransactionHelper.getFromEnd(1, mTrack.mSegments)) < mTrack.mTrackPoints.size();
		
		float distanceFromLastPoint = 0, timeDifference = 0, timeFromStart = 0, speed = 0, inclination = 0, speedChange = 0;
		
		if (p != null) { // some point already added
			
			// The distance is measured even across a segment break, but only the same-segment
			// branch uses it.
			distanceFromLastPoint = Util.distance(p.mLatLng, latLng);
			
			if (inTrackSegment) { // point in last segment - already added at least one point
				
				mTrack.mLength += distanceFromLastPoint;
				
				// Time statistics need a track, a start-time point, and a non-zero time on both
				// that point and the new one. A time of 0 means no time was read.
				if (mTrack.mTrackType == TrackType.TRACK && startTimePoint != null && startTimePoint.mTime != 0 && pointTime != 0) {
					
					// The time from start is the start point's own offset plus the seconds between
					// the two times. For example, with an offset of 0, a start at 10:00:00 and a
					// point at 10:00:30, it is 30.
					timeFromStart = startTimePoint.mTimeFromStart + Unit.getSecondsDifference(startTimePoint.mTime, pointTime);
					
					if (p.mTime != 0) {
						
						timeDifference = timeFromStart - p.mTimeFromStart;
						
						if (timeDifference > 0) {
							speed = distanceFromLastPoint / timeDifference;
						} else {
							// When the time difference is zero or negative, the speed is set to
							// the raw distance instead of dividing.
							speed = distanceFromLastPoint;
						}
					}
				}
				
				// The elevation change is taken even when either elevation is a missing 0. For
				// example, 120 after 100 gives +20.
				float elevationChange = mPointElevation - p.mElevation;
				
				// calculate elevation gain/loss and elevation gain/loss distance
				if (elevationChange > 0) {
					mTrack.mElevationGain += elevationChange;
				}
				
				if (elevationChange < 0) {
					// The loss total is kept as a sum of negative changes, so it grows more
					// negative.
					mTrack.mElevationLoss += elevationChange;
				}
				
				if (elevationChange != 0 && distanceFromLastPoint != 0) {
					
					// The inclination is the slope angle in degrees. For example, a rise of 10
					// over a distance of 100 gives atan(0.1), about 5.71. That counts as gain
					// distance if the flat threshold in settings is below 5.71, and as flat
					// distance otherwise.
					inclination = (float)Math.toDegrees(Math.atan(elevationChange / distanceFromLastPoint));
					
					if (inclination > AppSettings.getInstance().mTrackElevationChangeFlat) {
						mTrack.mLengthElevationGain += distanceFromLastPoint;
					} else if (inclination < -AppSettings.getInstance().mTrackElevationChangeFlat) {
						mTrack.mLengthElevationLoss += distanceFromLastPoint;
					} else {
						mTrack.mLengthElevationFlat += distanceFromLastPoint;
					}
				} else {
					mTrack.mLengthElevationFlat += distanceFromLastPoint;
				}
			}
			else {
				
				// Across a segment break, the new point keeps the start point's offset plus its
				// own elapsed seconds. Its speed stays 0.
				if (mTrack.mTrackType == TrackType.TRACK && startTimePoint != null && startTimePoint.mTime != 0) {
					
					timeFromStart = startTimePoint.mTimeFromStart;
					
					if (pointTime != 0) {
						timeFromStart += Unit.getSecondsDifference(startTimePoint.mTime, pointTime);
					}
				}
			}
		}
		
		if (mTrack.mTrackType == TrackType.TRACK) {
			
			// speed parsed from the file is combined with the speed computed from the time difference
			if (!mPointSpeed.equals("")) {
				
				try {
					
					// The merge works as follows. If no speed was computed, the file's value is
					// used. If the file's value is less than 10 times the computed speed, the two
					// are averaged, so 4 and 5 give 4.5. Otherwise the computed speed is kept, so
					// 4 and 50 keep 4.
					float speedLoaded = Float.parseFloat(mPointSpeed);
					
					if (speed == 0) {
						speed = speedLoaded;
					} else if (speedLoaded / speed < 10) {
						speed = (speed + speedLoaded) / 2;
					}
				} catch (Exception e) {
					// An unparsable speed from the file resets the speed to 0, which also discards
					// the computed value.
					speed = 0;
				}
			}
			
			// Any of these four that is missing or unparsable becomes 0, and a 0 is left out of
			// that value's statistics below.
			float cadence = 0, heartrate = 0, power = 0, temperature = 0;
			
			if (!mPointCadence.equals("")) {
				try {
					cadence = Float.parseFloat(mPointCadence);
				} catch (Exception e) {
					cadence = 0;
				}
			}
			
			if (!mPointHeartrate.equals("")) {
				try {
					heartrate = Float.parseFloat(mPointHeartrate);
				} catch (Exception e) {
					heartrate = 0;
				}
			}
			
			if (!mPointPower.equals("")) {
				try {
					power = Float.parseFloat(mPointPower);
				} catch (Exception e) {
					power = 0;
				}
			}
			
			if (!mPointTemperature.equals("")) {
				try {
					temperature = Float.parseFloat(mPointTemperature);
				} catch (Exception e) {
					temperature = 0;
				}
			}
			
			// Only a positive speed takes part in the speed extremes, so points without speed do
			// not pull the minimum down to 0.
			if (speed > 0) {
				
				if (p != null && timeDifference > 0) {
					
					speedChange = (speed - p.mSpeed) / timeDifference;
					
					// Acceleration is capped at 100 per second, and the speed is rebuilt from the
					// cap. For example, with a previous speed of 2, a speed of 150 and a time
					// difference of 1, the change 148 becomes 100 and the speed becomes 102.
					// Negative changes are not capped.
					if (speedChange > 100) {
						speedChange = 100;
						speed = p.mSpeed + speedChange * timeDifference;
					}
				}
				
				if (speed < mTrack.mSpeedMin) {
					mTrack.mSpeedMin = speed;
				}
				
				if (speed > mTrack.mSpeedMax) {
					mTrack.mSpeedMax = speed;
				}
				
				if (speedChange > mTrack.mSpeedChangeMax) {
					mTrack.mSpeedChangeMax = speedChange;
				}
				
				if (speedChange < mTrack.mSpeedChangeMin) {
					mTrack.mSpeedChangeMin = speedChange;
				}
			}
			
			if (cadence > 0) {
				
				if (cadence < mTrack.mCadenceMin) {
					mTrack.mCadenceMin = cadence;
				}
				
				if (cadence > mTrack.mCadenceMax) {
					mTrack.mCadenceMax = cadence;
				}
				
				// The Avg fields receive running sums of the positive values here. No division
				// happens in this method.
				mTrack.mCadenceAvg += cadence;
			}
			
			if (heartrate > 0) {
				
				if (heartrate < mTrack.mHeartRateMin) {
					mTrack.mHeartRateMin = heartrate;
				}
				
				if (heartrate > mTrack.mHeartRateMax) {
					mTrack.mHeartRateMax = heartrate;
				}
				
				mTrack.mHeartRateAvg += heartrate;
			}
			
			if (power > 0) {
				
				if (power < mTrack.mPowerMin) {
					mTrack.mPowerMin = power;
				}
				
				if (power > mTrack.mPowerMax) {
					mTrack.mPowerMax = power;
				}
				
				mTrack.mPowerAvg += power;
			}
			
			// Temperature is checked for non-zero rather than positive, so readings below zero
			// still count.
			if (temperature != 0) {
				
				if (temperature < mTrack.mTemperatureMin) {
					mTrack.mTemperatureMin = temperature;
				}
				
				if (temperature > mTrack.mTemperatureMax) {
					mTrack.mTemperatureMax = temperature;
				}
				
				mTrack.mTemperatureAvg += temperature;
			}
			
			// Gets max elevation and elevation changes
			if (mPointElevation != 0) {
				// A point with elevation 0 is left out of the elevation extremes and the
				// inclination extremes.
				if (mPointElevation > mTrack.mElevationMax) {
					mTrack.mElevationMax = mPointElevation;
				}
				
				if (mPointElevation < mTrack.mElevationMin) {
					mTrack.mElevationMin = mPointElevation;
				}
				
				if (inclination > mTrack.mElevationChangeMax) {
					mTrack.mElevationChangeMax = inclination;
				}
				
				if (inclination < mTrack.mElevationChangeMin) {
					mTrack.mElevationChangeMin = inclination;
				}
			}
			
			// The point stores the cumulative track length and its time from start, both as
			// computed above.
			mTrack.mTrackPoints.add(new TrackPoint(latLng, mPointElevation, pointTime, speed, inclination, speedChange, cadence, heartrate, power, temperature, mTrack.mLength, timeFromStart));
		}
		else {
			
			if (mPointElevation != 0) {
				if (mPointElevation > mTrack.mElevationMax) {
					mTrack.mElevationMax = mPointElevation;
				}
				
				if (mPointElevation < mTrack.mElevationMin) {
					mTrack.mElevationMin = mPointElevation;
				}
				
				if (inclination > mTrack.mElevationChangeMax) {
					mTrack.mElevationChangeMax = inclination;
				}
				
				if (inclination < mTrack.mElevationChangeMin) {
					mTrack.mElevationChangeMin = inclination;
				}
			}
			
			// Route points store only position, elevation, inclination and cumulative length.
			// Speed, sensor values and time from start are always 0.
			mTrack.mTrackPoints.add(new TrackPoint(latLng, mPointElevation, pointTime, 0, inclination, 0, 0, 0, 0, 0, mTrack.mLength, 0));
		}
	}
	
	/**
	 * This copies the pending metadata onto mTrack and adds it to the file. onElementEnd calls it
	 * only when the track has at least one point.
	 */
	private void addTrack(TracksFile tracksFile) {
		
		if (mLastTrackName.equals("")) {
			
			mLastTrackName = "";
		}
		
		// The values are assigned rather than merged, so each track gets exactly what was
		// collected between its start and end tags.
		mTrack.mName = mLastTrackName;
		mTrack.mCmt = mLastTrackCmt;
		mTrack.mDesc = mLastTrackDesc;
		mTrack.mSrc = mLastTrackSrc;
		mTrack.mLinks = mLastTrackLink;
		mTrack.mNumber = mLastTrackNumber;
		mTrack.mType = mLastTrackType;
		mTrack.mCustomColor = mTrackCustomColor;
		
		// A colour found in the file is applied only when one was parsed. Otherwise the track
		// keeps its default mColor.
		if (mTrack.mCustomColor != TrackCustomColorType.NONE) {
			mTrack.mColor = mLastTrackColor;
		}
		
		tracksFile.mTracks.add(mTrack);
	}
}
