/*
 * Holds one GPX waypoint: its text metadata and links on top of the location, elevation and time
 * from WaypointBase, plus the handles of its two map markers. The owning TracksFile is found
 * through the global AppState on every call, and the waypoint id, the link lists and the trackbook
 * check all depend on it. Links are gathered from the waypoint, its description, the parent file's
 * description and, optionally, nearby photos. Each link is then resolved against the zipped file,
 * a local path or the disk cache. loadFromCache must read fields in exactly the order saveToCache
 * writes them.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Waypoint extends WaypointBase {

    public boolean mMetadataModified = false;
    public boolean mDataModified = false;

    public String mName = "";
    public String mDesc = "";
    public String mCmt = "";
    public String mSrc = "";
    /**
     * Every constructor replaces null with an empty list, and loadFromCache appends into it.
     */
    public ArrayList<String> mLinks = null;
    public String mSymbol = "";
    public String mType = "";

    public boolean mCustomIcon = false;
    /**
     * Written to and read from the cache only when mCustomIcon is true.
     */
    public String mIcon = null;

    /**
     * Handles into the MapWrapper's markers; -1 means no marker is held.
     */
    public int mMarker = -1;
    public int mNameMarker = -1;

    public boolean mVisible = true;

    /**
     * The photo count requested by getPanoramioPhotosLinks.
     */
    private static final int PANORAMIO_PHOTOS_COUNT = 5;

    public Waypoint(LatLng ll, float ele, long time) {
        super(ll, ele, time);

        mLinks = new ArrayList<>();
    }

    public Waypoint(Point point) {
        this(point.mLatLng, point.mElevation, point.mTime);
    }

    public Waypoint() {
        mLinks = new ArrayList<>();
    }

    /**
     * Tries, in order, an image file at iconUri, a drawable named iconUri, and then the default
     * map pin. The second value is the uri itself for a file, the resource entry name for a
     * drawable, and the localized default text for the fallback. A "default" uri starts with the
     * localized text, but a later branch can replace it.
     */
    public static Pair<Bitmap, String> getBitmapAndFilePath(Activity activity, Resources res, String iconUri) {
        String iconName = iconUri;

        if (iconUri.equals("default")) {
            iconName = activity.getString(R.string.other_default);
        }

        Bitmap bitmap = null;

        if (new File(iconUri).exists()) {
            bitmap = FileSystem.decodeMarkerIconFile(activity, iconUri);
        }

        // Also reached when the file exists but fails to decode, so a broken file falls back to
        // the resources.
        if (bitmap == null) {
            int resId = Util.getDrawableId(activity, iconUri);

            // A resource id of 0 means no drawable by that name exists.
            if (resId != 0) {
                iconName = res.getResourceEntryName(resId);
                bitmap = BitmapFactory.decodeResource(res, resId);
            } else {
                iconName = activity.getString(R.string.other_default);
                bitmap = BitmapFactory.decodeResource(res, R.drawable.other_map_pin);
            }
        }

        return new Pair<>(bitmap, iconName);
    }

    /**
     * With a null map only the links are cleared; the marker handles are kept.
     */
    public void clear(MapWrapper map) {
        if (map != null) {
            clearMapResources(map);
        }

        clearData();
    }

    public void clearData() {
        if (mLinks != null) {
            mLinks.clear();
        }
    }

    /**
     * When the map is not initialised, the handles are only forgotten and no marker is removed.
     */
    public void clearMapResources(MapWrapper map) {
        if (map.isInited()) {
            if (mMarker > -1) {
                map.removeMarker(mMarker);
                mMarker = -1;
            }

            if (mNameMarker > -1) {
                map.removeMarker(mNameMarker);
                mNameMarker = -1;
            }
        } else {
            clearMapResourcesOnlyNull();
        }
    }

    public void clearMapResourcesOnlyNull() {
        mMarker = -1;
        mNameMarker = -1;
    }

    /**
     * Afterwards both waypoints refer to the same markers, so removing them through one leaves
     * stale handles in the other.
     */
    public void copyMapResources(Waypoint dst) {
        dst.mMarker = mMarker;
        dst.mNameMarker = mNameMarker;
    }

    /**
     * mLinks is shared by reference, not copied, so clearData on either waypoint empties the links
     * of both.
     */
    public void copyMetadata(Waypoint dst) {
        dst.mName = mName;
        dst.mDesc = mDesc;
        dst.mCmt = mCmt;
        dst.mSrc = mSrc;
        dst.mLinks = mLinks;
        dst.mSymbol = mSymbol;
        dst.mType = mType;
    }

    public String formatElevation(boolean forLabel, boolean separateUnit) {
        double convertedElevation = Unit.convertMetersToCurrentElevationUnits(mElevation);
        String elevationFormatted = "";

        // Zero or negative converted elevations produce an empty string, so a point at or below
        // sea level shows no elevation.
        if (convertedElevation > 0) {
            elevationFormatted = Unit.formatElevation(convertedElevation, forLabel, separateUnit);
        }

        return elevationFormatted;
    }

    public String formatElevationExtraPrecision(boolean forLabel) {
        double convertedElevation = Unit.convertMetersToCurrentElevationUnits(mElevation);
        String elevationFormatted = "";

        if (convertedElevation > 0) {
            elevationFormatted = Unit.formatElevationExtraPrecision(convertedElevation, forLabel);
        }

        return elevationFormatted;
    }

    public String formatTime(ContextThemeWrapper ctw) {
        // A time of 0 is treated as unset.
        if (mTime == 0) {
            return "";
        }

        return Unit.formatTime(ctw, mTime, mLatLng, true, true, true);
    }

    /**
     * The order is the waypoint's own links, then links from its description, then links from the
     * parent file's description, then photo links if that setting is on. No duplicates are
     * removed, so a URL found both in mLinks and in the description appears twice.
     */
    public ArrayList<Pair<String, String>> getAllLinks(ContextThemeWrapper context) {
        ArrayList<Pair<String, String>> links = new ArrayList<>();
        TracksFile file = getTracksFile();

        for (int i = 0; i < mLinks.size(); ++i) {
            Pair<String, String> link = new Pair<>(mLinks.get(i), "ONLY_NORMAL_SIZE_IMAGE");
            links.add(link);
        }

        ArrayList<String> descLinks = Text.extractLinks(mDesc);

        for (int i = 0; i < descLinks.size(); ++i) {
            Pair<String, String> link = new Pair<>(descLinks.get(i), "ONLY_NORMAL_SIZE_IMAGE");
            links.add(link);
        }

        // check also description of the parent track
        if (file != null) {
            descLinks = Text.extractLinks(file.mDesc);

            for (int i = 0; i < descLinks.size(); ++i) {
                Pair<String, String> link = new Pair<>(descLinks.get(i), "ONLY_NORMAL_SIZE_IMAGE");
                links.add(link);
            }
        }

        if (AppSettings.getInstance().mShowFlickrPhotos) {
            links.addAll(getPanoramioPhotosLinks(context));
        }

        return links;
    }

    /**
     * For each link, the path comes from the zip entry when the parent file is zipped and contains
     * it, otherwise from the local path beside the file. If neither gives a path, an existing
     * disk-cache file is used. Links that resolve nowhere are dropped, so the result can be
     * shorter than getAllLinks.
     */
    public ArrayList<String> getAllLinksCachePaths(ContextThemeWrapper context) {
        TracksFile file = getTracksFile();
        ArrayList<Pair<String, String>> links = getAllLinks(context);
        ArrayList<String> linksPaths = new ArrayList<>();

        for (int i = 0; i < links.size(); ++i) {
            Pair<String, String> link = links.get(i);
            String path = null;

            // check if the file exists in the parent zipped track folder
            if (file != null) {
                // A zipped file that lacks the entry still falls through to the local-path lookup.
                if (FileSystem.isTracksFileZipped(file.mFilePath) &&
                        FileSystem.existsInZipFile(file.mFilePath, link.first)) {
                    path = link.first;
                } else {
                    path = FileSystem.getLocalPathForLink(file.mFilePath, link.first);
                }
            }

            if (path != null) {
                linksPaths.add(path);
            } else {
                path = DiskCache.getImageCachePathForLink(context, link.first, false);

                if (path != null && (new File(path)).exists()) {
                    linksPaths.add(path);
                }
            }
        }

        return linksPaths;
    }

    /**
     * Resolves links exactly as getAllLinksCachePaths does, returning the path itself for local or
     * zipped links and a generic photo label for cached ones. The two lists line up index by index
     * as long as getAllLinks returns the same list both times.
     */
    public ArrayList<String> getAllLinksDescriptions(ContextThemeWrapper context) {
        TracksFile file = getTracksFile();
        ArrayList<Pair<String, String>> links = getAllLinks(context);
        ArrayList<String> linksDescriptions = new ArrayList<>();
        String flickrPhotoDesc = context.getString(R.string.other_flickr_photo);

        for (int i = 0; i < links.size(); ++i) {
            Pair<String, String> link = links.get(i);
            String path = null;

            // check if the file exists in the parent zipped track folder
            if (file != null) {
                if (FileSystem.isTracksFileZipped(file.mFilePath) &&
                        FileSystem.existsInZipFile(file.mFilePath, link.first)) {
                    path = link.first;
                } else {
                    path = FileSystem.getLocalPathForLink(file.mFilePath, link.first);
                }
            }

            if (path != null) {
                linksDescriptions.add(path);
            } else {
                path = DiskCache.getImageCachePathForLink(context, link.first, false);

                if (path != null && (new File(path)).exists()) {
                    linksDescriptions.add(flickrPhotoDesc);
                }
            }
        }

        return linksDescriptions;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    @Override
    public String getName() {
        return mName;
    }

    public ArrayList<Pair<String, String>> getPanoramioPhotosLinks(ContextThemeWrapper context) {
        // Searches a box 0.01 degrees each way around the point; for example, latitude 48.15 spans
        // 48.14 to 48.16.
        LatLng southWest = new LatLng(mLatLng.latitude - 0.01, mLatLng.longitude - 0.01);
        LatLng northEast = new LatLng(mLatLng.latitude + 0.01, mLatLng.longitude + 0.01);

        return Network.getPanoramioPhotosLinks(context, southWest, northEast, PANORAMIO_PHOTOS_COUNT);
    }

    /**
     * Searches all loaded tracks files on each call; the result is null when no file holds this
     * waypoint.
     */
    public TracksFile getTracksFile() {
        return AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(this);
    }

    /**
     * Formed as the waypoint's index in the parent's list, "#", and the file hash, for example
     * "3#" followed by the hash. It is empty when there is no parent file.
     */
    public String getWaypointId() {
        String waypointId = "";
        TracksFile file = getTracksFile();

        if (file != null) {
            int index = file.mWaypoints.indexOf(this);
            waypointId = index + "#" + file.mFileHash;
        }

        return waypointId;
    }

    public boolean isTrackbookWaypoint() {
        TracksFile file = getTracksFile();
        return (file != null && file.isTrackbookTracksFile());
    }

    /**
     * The version is used only by the superclass. Links are appended to mLinks, so this should be
     * called on a waypoint whose list is still empty.
     */
    @Override
    public void loadFromCache(DataInputStream in, int version) throws IOException {
        super.loadFromCache(in, version);

        mName = in.readUTF();
        mCmt = in.readUTF();
        mDesc = in.readUTF();
        mSrc = in.readUTF();
        mSymbol = in.readUTF();
        mType = in.readUTF();
        mCustomIcon = in.readBoolean();

        if (mCustomIcon) {
            mIcon = in.readUTF();
        }

        int count = in.readInt();

        for (int i = 0; i < count; ++i) {
            mLinks.add(in.readUTF());
        }

        mVisible = in.readBoolean();
    }

    @Override
    public void saveToCache(DataOutputStream out) throws IOException {
        // Every string, and mIcon when mCustomIcon is set, must be non-null, and each must encode
        // to at most 65535 bytes for writeUTF.
        super.saveToCache(out);

        out.writeUTF(mName);
        out.writeUTF(mCmt);
        out.writeUTF(mDesc);
        out.writeUTF(mSrc);
        out.writeUTF(mSymbol);
        out.writeUTF(mType);
        out.writeBoolean(mCustomIcon);

        if (mCustomIcon) {
            out.writeUTF(mIcon);
        }

        out.writeInt(mLinks.size());

        for (int i = 0; i < mLinks.size(); ++i) {
            out.writeUTF(mLinks.get(i));
        }

        out.writeBoolean(mVisible);
    }

    /**
     * Missing handles and markers the map no longer returns are skipped.
     */
    public void showWaypoint(MapWrapper map, boolean show) {
        if (mMarker > -1) {
            MarkerWrapper marker = map.getMarker(mMarker);

            if (marker != null) {
                marker.setVisibility(show);
            }
        }

        if (mNameMarker > -1) {
            MarkerWrapper marker = map.getMarker(mNameMarker);

            if (marker != null) {
                marker.setVisibility(show);
            }
        }
    }

}
