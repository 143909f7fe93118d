/*
 * Models one opened tracks file: its file-level metadata, its lists of tracks and waypoints, and a
 * content hash that names its cache file. The constructor computes that hash. loadFromCache and
 * saveToCache then read or write a compressed binary snapshot whose field order must match
 * exactly, and they hand per-track graphs and previews to background IO. Clearing, showing and
 * hiding methods fan out over tracks and waypoints against a shared MapWrapper. Statistic getters
 * sum or combine per-track values, and the format methods turn them into display strings,
 * returning an empty string when there is no data. Waypoints refer to tracks by list index, so
 * removing tracks must renumber them.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.OpenedState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Threading;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MarkerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import unnamed.StringCapitalizer;
import org.apache.commons.codec.digest.DigestUtils;

public class TracksFile extends TracksFileBase{
	/**
	 * Special path value: a file whose mFilePath equals this has no backing file for hasFile, and
	 * its cache lives in the trackbook directory under mFileHash.
	 */
	public static final String TRACKBOOK_TRACKS_FILE_PATH = "trackbook-tracks-file";
	public static final String TRACKBOOK_TRACKS_FILE_NAME = "trackbook";

	/**
	 * Written as the first int of every cache file. loadFromCache rejects files with a larger
	 * value and rewrites files with a smaller one, so raise it whenever the layout written by
	 * saveToCache changes.
	 */
	private static final int CACHE_FILE_VERSION = 100522;

	/**
	 * Bit flags combined in searchDataFlags: name is value 1 and description is value 4, so
	 * passing 5 searches both.
	 */
	public static final int SEARCH_DATA_NAME_FLAG = 1 << 0;
	public static final int SEARCH_DATA_DESC_FLAG = 1 << 2;

	/**
	 * Nothing in this class sets these to true; isModified reports them and unsetModified resets
	 * them.
	 */
	public boolean mMetadataModified = false;
	public boolean mTracksAddedDeleted = false;
	public boolean mWaypointsAddedDeleted = false;

	/**
	 * Metadata strings default to "" rather than null. getAuthor, getCopyright and hasFileMetadata
	 * call equals on them, and writeUTF in saveToCache throws on null.
	 */
	public String mXMLSchemaVersion = "";
	public String mCreator = "";
	public String mName = "";
	public String mDesc = "";
	public String mAuthorName = "";
	public String mAuthorEmail = "";
	public String mAuthorLink = "";
	public String mCopyrightAuthor = "";
	public String mCopyrightYear = "";
	public String mCopyrightLicense = "";

	public ArrayList<String> mLinks = new ArrayList<>();
	/**
	 * File time; 0 means unset, as hasFileMetadata and formatTime treat it.
	 */
	public long mTime = 0;
	public String mKeywords = "";

	/**
	 * File-wide visibility switches, separate from each element's mVisible; when false, the
	 * visibility-aware counters return 0 for the whole file.
	 */
	public boolean mTracksVisible = true;
	public boolean mWaypointsVisible = true;

	/**
	 * Tracks are addressed by position: waypoints store a track index into this list, and
	 * GlobalTracksFilesIndex values are built from it.
	 */
	public ArrayList<Track> mTracks = new ArrayList<>();
	public ArrayList<Waypoint> mWaypoints = new ArrayList<>();

	/**
	 * Persisted as its ordinal, so reordering the enum constants would misread existing cache
	 * files.
	 */
	public TrackFileType mFileType = TrackFileType.NONE;
	public String mFilePath = "";
	/**
	 * Hex SHA-256 of the file contents (64 characters), or a hex hash of the path when the file
	 * cannot be read; used as the cache file name.
	 */
	public String mFileHash = "";

	public TracksFile(String filePath) {
		mFilePath = filePath;
		InputStream is = null;

		// Any failure here, including a missing or unreadable file, falls back to hashing the
		// path. The same path then always yields the same cache name. The IllegalArgumentException
		// thrown below also lands in that catch.
		try {
			File file = new File(filePath);
			is = new FileInputStream(file);
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalArgumentException(e);
			}
			// The whole file is read in 1024-byte chunks, so construction does file IO
			// proportional to file size.
			byte[] buf = new byte[1024];
			int len = is.read(buf);
			// read returns -1 at end of stream, and only the len bytes actually read are fed to
			// the digest.
			while (len > -1) {
				md.update(buf, 0, len);
				len = is.read(buf);
			}
			byte[] b = md.digest();
			char[] hex = Hex.encodeHex(b);
			mFileHash = new String(hex);
		} catch (Exception e) {
			// Get hash from file path
			char[] hex = Hex.encodeHex(DigestUtils.sha256(filePath));
			mFileHash = new String(hex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Splits text on single spaces, lowercases words and fields with AppSettings.LOCALE, and
	 * counts the words found as substrings of the fields enabled in searchDataFlags. An element
	 * qualifies with at least one matching word, or with every word when matchAllWords is set.
	 * Example: text "lake trail" against the name "Lake Loop" gives matches 1, so the element is
	 * kept when matchAllWords is false and dropped when true. Consecutive spaces produce empty
	 * words, and contains matches an empty word in any enabled field.
	 */
	private ArrayList<TracksFileElement> searchFulltext(ArrayList<? extends TracksFileElement> elements, String text, int searchDataFlags, boolean matchAllWords) {
		ArrayList<TracksFileElement> result = new ArrayList<>();
		String[] words = text.split(" ");
		for (int i = 0; i < words.length; i++) {
			words[i] = words[i].toLowerCase(AppSettings.LOCALE);
		}
		for (TracksFileElement element : elements) {
			// Number of words found in the element
			int matches = 0;
			for (String word : words) {
				// A word counts once even if it appears in both name and description, because the
				// two tests are joined with ||.
				if ((((searchDataFlags & SEARCH_DATA_NAME_FLAG) > 0) && element.getName().toLowerCase(AppSettings.LOCALE).contains(word)) ||
						(((searchDataFlags & SEARCH_DATA_DESC_FLAG) > 0) && element.getDesc().toLowerCase(AppSettings.LOCALE).contains(word))) {
					matches++;
				}
			}
			// With no search flags set, matches stays 0 and nothing is returned.
			if ((matches > 0) && (!matchAllWords || (matches == words.length))) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * The cast back is valid because searchFulltext only returns elements from the list it was
	 * given.
	 */
	public ArrayList<Track> searchFulltextTracks(String text, int searchDataFlags, boolean matchAllWords) {
		ArrayList<TracksFileElement> found = searchFulltext(mTracks, text, searchDataFlags, matchAllWords);
		ArrayList<Track> result = new ArrayList<>();
		for (TracksFileElement element : found) {
			result.add((Track) element);
		}
		return result;
	}

	public ArrayList<Waypoint> searchFulltextWaypoints(String text, int searchDataFlags, boolean matchAllWords) {
		ArrayList<TracksFileElement> found = searchFulltext(mWaypoints, text, searchDataFlags, matchAllWords);
		ArrayList<Waypoint> result = new ArrayList<>();
		for (TracksFileElement element : found) {
			result.add((Waypoint) element);
		}
		return result;
	}

	/**
	 * Trackbook files have no source file, so their cache sits in the trackbook directory named by
	 * mFileHash. A null directory gives a null path, which makes the cache methods skip their
	 * work.
	 */
	@Override
	public String getCacheFilePath(final Context context) {
		if (isTrackbookTracksFile()) {
			String dir = FileSystem.getTrackbookTrackFilesDir(context);
			if (dir != null) {
				return dir + File.separator + mFileHash;
			}
			return null;
		}
		return super.getCacheFilePath(context);
	}

	@Override
	public boolean hasFile() {
		if (isTrackbookTracksFile()) {
			return false;
		}
		return super.hasFile();
	}

	/**
	 * Each element clears its own map objects before the lists are emptied. File metadata strings
	 * are left unchanged.
	 */
	public void clear(final MapWrapper map) {
		if (mLinks != null) {
			mLinks.clear();
		}
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {
				mWaypoints.get(i).clear(map);
			}
			mWaypoints.clear();
		}
		if (mTracks != null) {
			for (int i = 0; i < mTracks.size(); i++) {
				mTracks.get(i).clear(map);
			}
			mTracks.clear();
		}
	}

	/**
	 * Removes the tracks at the given indices and every waypoint attached to one of them, then
	 * renumbers the remaining waypoints' track indices.
	 */
	public void clear(final MapWrapper map, final ArrayList<Integer> idxs) {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); ) {
				// Waypoints are matched against the original indices before any track is removed
				// or renumbered.
				if (idxs.contains(mWaypoints.get(i).getTrackIdx())) {
					mWaypoints.get(i).clear(map);
					mWaypoints.remove(i);
				} else {
					i++;
				}
			}
		}
		if (mTracks != null) {
			// Must be sorted, otherwise exception will be thrown when the original order of idxs has been changed
			ArrayList<Integer> sortedIdxs = new ArrayList<>(idxs);
			Collections.sort(sortedIdxs);
			// i --> 0 means i-- > 0, which visits sortedIdxs from largest to smallest. Removing
			// from the end keeps earlier targets in place. Example: idxs [1, 3] with five tracks
			// removes 3 then 1, whereas removing 1 first would shift old 3 to 2.
			for (int i = sortedIdxs.size(); i --> 0 ;) {
				int idx = sortedIdxs.get(i);
				// Indices past the current end of mTracks are skipped.
				if (idx < mTracks.size()) {
					// Waypoints of later tracks drop by one to follow their track's new position.
					// Example: removing track 1 turns a waypoint's index 3 into 2.
					for (int j = 0; j < mWaypoints.size(); j++) {
						if (mWaypoints.get(j).getTrackIdx() > idx) {
							mWaypoints.get(j).setTrackIdx(mWaypoints.get(j).getTrackIdx() - 1);
						}
					}
					mTracks.get(idx).clear(map);
					mTracks.remove(idx);
				}
			}
			// Previews are built with each track's global index (see generatePreviews), so the
			// survivors' previews are dropped once their positions may have shifted.
			for (int i = 0; i < mTracks.size(); i++) {
				mTracks.get(i).clearPreview();
			}
		}
	}

	/**
	 * Releases map objects of every element but keeps the elements in the lists.
	 */
	public void clearMapResources(final MapWrapper map) {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {
				mWaypoints.get(i).clearMapResources(map);
			}
		}
		if (mTracks != null) {
			for (int i = 0; i < mTracks.size(); i++) {
				mTracks.get(i).clearMapResources(map);
			}
		}
	}

	/**
	 * Despite the name, this removes the matching waypoints and tracks and renumbers waypoints
	 * exactly like clear(map, idxs). It releases only map resources, and unlike that method it
	 * leaves the remaining previews alone.
	 */
	public void clearMapResources(final MapWrapper map, final ArrayList<Integer> idxs) {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); ) {
				if (idxs.contains(mWaypoints.get(i).getTrackIdx())) {
					mWaypoints.get(i).clearMapResources(map);
					mWaypoints.remove(i);
				} else {
					i++;
				}
			}
		}
		if (mTracks != null) {
			// Must be sorted, otherwise exception will be thrown when the original order of idxs has been changed
			ArrayList<Integer> sortedIdxs = new ArrayList<>(idxs);
			Collections.sort(sortedIdxs);
			for (int i = sortedIdxs.size(); i --> 0 ;) {
				int idx = sortedIdxs.get(i);
				if (idx < mTracks.size()) {
					for (int j = 0; j < mWaypoints.size(); j++) {
						if (mWaypoints.get(j).getTrackIdx() > idx) {
							mWaypoints.get(j).setTrackIdx(mWaypoints.get(j).getTrackIdx() - 1);
						}
					}
					mTracks.get(idx).clearMapResources(map);
					mTracks.remove(idx);
				}
			}
		}
	}

	/**
	 * Needs no map and removes nothing; each element handles its own fields.
	 */
	public void clearMapResourcesOnlyNull() {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {
				mWaypoints.get(i).clearMapResourcesOnlyNull();
			}
		}
		if (mTracks != null) {
			for (int i = 0; i < mTracks.size(); i++) {
				mTracks.get(i).clearMapResourcesOnlyNull();
			}
		}
	}

	/**
	 * Indices are used directly on mTracks, so each must be a valid track index; no element is
	 * removed.
	 */
	public void clearMapResourcesOnlyNull(final ArrayList<Integer> idxs) {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {
				if (idxs.contains(mWaypoints.get(i).getTrackIdx())) {
					mWaypoints.get(i).clearMapResourcesOnlyNull();
				}
			}
		}
		if (mTracks != null) {
			for (int i = 0; i < idxs.size(); i++) {
				mTracks.get(idxs.get(i)).clearMapResourcesOnlyNull();
			}
		}
	}

	/**
	 * False when no cache path can be built, as for a trackbook file whose directory is
	 * unavailable.
	 */
	public boolean cacheFileExists(final Context context) {
		final String cachePath = getCacheFilePath(context);
		File cacheFile;
		if (cachePath != null) {
			cacheFile = new File(cachePath);
			return cacheFile.exists();
		} else {
			return false;
		}
	}

	/**
	 * @param context Context used to determine the cache file path
	 * @return true if loading was successful, false otherwise
	 */
	public boolean loadFromCache(final Context context) {

		// Any failure returns false, but fields and lists filled before the failure stay filled,
		// so the object may be partly loaded.
		final String cachePath = getCacheFilePath(context);
		if (cachePath == null) {
			return false;
		}

		ZipFile zf = null;
		DataInputStream in = null;
		try {
			zf = new ZipFile(cachePath);

			// The cache is a zip archive, read through the stream supplied by FileSystem; a null
			// stream ends loading with false.
			final BufferedInputStream bis = FileSystem.getBufferedInputStreamFromZipFile(zf);
			if (bis == null) {
				return false;
			}

			in = new DataInputStream(bis);
			final int versionLoaded = in.readInt();

			// A newer version is a layout this code cannot read. Older versions are read by
			// passing versionLoaded to each element's loader.
			if (versionLoaded > CACHE_FILE_VERSION) {
				return false;
			}

			// Parameters stored in cache file
			final float cacheElevationChangeFlat = in.readFloat();
			final int smoothedData = in.readInt();
			final int tracks = in.readInt();
			final int waypoints = in.readInt();
			final int links = in.readInt();
			// An ordinal out of range throws, which the catch turns into false.
			mFileType = TrackFileType.values()[in.readInt()];

			// Track data cached under a different flat-elevation threshold or smoothing setting is
			// stale, so the cache is rejected and the file must be parsed again. A cache with no
			// tracks or of type NONE is accepted regardless, and the float is compared exactly.
			if ((tracks > 0) && (mFileType != TrackFileType.NONE) &&
					((cacheElevationChangeFlat != AppSettings.getInstance().mTrackElevationChangeFlat) ||
							(smoothedData != AppSettings.getInstance().mSmoothTrackData))) {
				return false;
			}

			// Read order must match the writes in saveToCache field for field.
			mXMLSchemaVersion = in.readUTF();
			mCreator = in.readUTF();
			mName = in.readUTF();
			mDesc = in.readUTF();
			mAuthorName = in.readUTF();
			mAuthorEmail = in.readUTF();
			mAuthorLink = in.readUTF();
			mCopyrightAuthor = in.readUTF();
			mCopyrightYear = in.readUTF();
			mCopyrightLicense = in.readUTF();
			mTime = in.readLong();
			mKeywords = in.readUTF();

			// Caches older than 100400 lack the two visibility booleans, which then keep their
			// current values (true for a new object).
			if (versionLoaded >= 100400) {
				mTracksVisible = in.readBoolean();
				mWaypointsVisible = in.readBoolean();
			}

			for (int i = 0; i < links; i++) {
				mLinks.add(in.readUTF());
			}

			// Each track's main data is read synchronously from the shared stream. Graphs and
			// previews load on a background IO thread, so they may not be ready when this method
			// returns.
			for (int i = 0; i < tracks; i++) {
				final Track track = new Track();
				mTracks.add(track);
				track.loadFromCache(in, versionLoaded);
				Threading.runOnDisposableIo(new Runnable() {
					@Override
					public void run() {
						track.loadGraphsFromCache(TracksFile.this);
						track.loadPreviewFromCache(TracksFile.this);
					}
				});
				// Every track takes the file-wide smoothing value stored in the header.
				track.mDataSmoothed = smoothedData;
			}

			for (int i = 0; i < waypoints; i++) {
				final Waypoint wpt = new Waypoint();
				mWaypoints.add(wpt);
				wpt.loadFromCache(in, versionLoaded);
			}

			// Overwrite cache because of new cache version change, so it does not have to be every time overwritten
			if (versionLoaded < CACHE_FILE_VERSION) {
				// Rewriting an older cache in the current layout makes the upgrade happen once
				// instead of on every load.
				saveToCache(context);
			}

		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (zf != null) {
				try {
					zf.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return true;
	}

	/**
	 * Saves graphs and previews too, using the current flat-elevation setting.
	 */
	public void saveToCache(final Context context) {
		saveToCache(context, true);
	}

	public void saveToCache(final Context context, final boolean saveGraphsAndPreviews) {
		saveToCache(context, AppSettings.getInstance().mTrackElevationChangeFlat, saveGraphsAndPreviews);
	}

	/**
	 * Writes the layout to cachePath_tmp, compresses it into cachePath_tmpc, and only then
	 * replaces the cache file. A failed compression leaves the old cache in place. Errors are not
	 * reported; on any exception the existing cache file is deleted so a partial or stale cache is
	 * not loaded later.
	 */
	public void saveToCache(final Context context, final float elevationChangeFlat, final boolean saveGraphsAndPreviews) {

		// Runs the cache directory size cleanup before this file is written.
		DiskCache.cleanTrackFilesCacheDirToMaxSize(context);

		final String cachePath = getCacheFilePath(context);
		if (cachePath == null) {
			return;
		}
		File cacheFile = new File(cachePath);
		final File tmpCacheFile = new File(cachePath + "_tmp");
		final File tmpZipCacheFile = new File(cachePath + "_tmpc");

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(
					new BufferedOutputStream(
							new FileOutputStream(tmpCacheFile, false)));

			// The version goes first so loadFromCache can reject or upgrade before reading
			// anything else; every later write must stay in step with the reads there.
			out.writeInt(CACHE_FILE_VERSION);
			// Parameters used by cache file
			out.writeFloat(elevationChangeFlat);
			// Smoothing value of the first track, or 0 when there are no tracks.
			out.writeInt(getSmoothedData());

			out.writeInt(mTracks.size());
			out.writeInt(mWaypoints.size());
			out.writeInt(mLinks.size());
			out.writeInt(mFileType.ordinal());

			out.writeUTF(mXMLSchemaVersion);
			out.writeUTF(mCreator);
			out.writeUTF(mName);
			out.writeUTF(mDesc);
			out.writeUTF(mAuthorName);
			out.writeUTF(mAuthorEmail);
			out.writeUTF(mAuthorLink);
			out.writeUTF(mCopyrightAuthor);
			out.writeUTF(mCopyrightYear);
			out.writeUTF(mCopyrightLicense);
			out.writeLong(mTime);
			out.writeUTF(mKeywords);

			// Always written for the current version, matching the version check in loadFromCache.
			out.writeBoolean(mTracksVisible);
			out.writeBoolean(mWaypointsVisible);

			for (int i = 0; i < mLinks.size(); i++) {
				out.writeUTF(mLinks.get(i));
			}

			for (int i = 0; i < mTracks.size(); i++) {
				final Track track = mTracks.get(i);
				track.saveToCache(out);
				// Graphs and previews are saved on a background IO thread, so they may finish
				// after this method returns.
				if (saveGraphsAndPreviews) {
					Threading.runOnDisposableIo(new Runnable() {
						@Override
						public void run() {
							track.saveGraphsToCache(TracksFile.this);
							track.savePreviewToCache(TracksFile.this);
						}
					});
				}
			}

			for (int i = 0; i < mWaypoints.size(); i++) {
				final Waypoint wpt = mWaypoints.get(i);
				wpt.saveToCache(out);
			}

			// Closed before compressing so buffered bytes reach the temp file.
			out.close();

			// A non-null compression result counts as success: the old cache is deleted and the
			// compressed temp file renamed into its place.
			if (FileSystem.compressFile(context, tmpCacheFile, tmpZipCacheFile) != null) {
				cacheFile.delete();
				tmpZipCacheFile.renameTo(cacheFile);
			}

			tmpCacheFile.delete();

		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					// ignore
				}
			}
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
	}

	/**
	 * Each track removes its own cache entries while mTracks still holds them, then the file's
	 * cache is deleted.
	 */
	public void removeFromCache(final Context context) {

		for (int i = 0; i < mTracks.size(); i++) {
			Track track = mTracks.get(i);
			track.removeFromCache(this);
		}

		final String cachePath = getCacheFilePath(context);
		if (cachePath != null) {
			File cacheFile = new File(cachePath);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
	}

	/**
	 * Method generates tracks graphs for all tracks
	 */
	public void generateGraphs(final Activity activity) {
		// Display size is computed once and shared by all tracks.
		final android.graphics.Point displaySize = Util.getDisplaySize(activity);
		for (int i = 0; i < mTracks.size(); i++) {
			mTracks.get(i).generateGraphs(this, displaySize, activity);
		}
	}

	/**
	 * Method generates tracks preview images for all tracks
	 * trackIdxOffset - index offset of the tracks of this file
	 */
	public void generatePreviews(final Activity activity, final int trackIdxOffset) {
		final android.graphics.Point displaySize = Util.getDisplaySize(activity);
		for (int i = 0; i < mTracks.size(); i++) {
			// The global index uses file position 0 and the track position shifted by
			// trackIdxOffset. Example: offset 3 gives the second track index (0, 4).
			mTracks.get(i).generatePreview(this, displaySize, new GlobalTracksFilesIndex(0, i + trackIdxOffset));
		}
	}

	public void postProcessTracks(final boolean minMaxOnly) {
		for (int i = 0; i < mTracks.size(); i++) {
			mTracks.get(i).postProcessTrack(minMaxOnly);
		}
	}

	/**
	 * Only per-track flags change; mTracksVisible is left as is.
	 */
	public void setAllTracksVisible(final boolean visible) {
		for (int i = 0; i < mTracks.size(); i++) {
			mTracks.get(i).mVisible = visible;
		}
	}

	public void setAllWaypointsVisible(final boolean visible) {
		for (int i = 0; i < mWaypoints.size(); i++) {
			mWaypoints.get(i).mVisible = visible;
		}
	}

	/**
	 *
	 * @param trackNot Track that should not be shown
	 */
	public void showTracks(final ContextThemeWrapper context, final MapWrapper map, final Track trackNot, boolean force) {
		// trackNot is compared by reference, so only that exact object is skipped; force is passed
		// through to each track.
		if (mTracks != null) {
			for (int i = 0; i < mTracks.size(); i++) {
				if ((trackNot == null) || (mTracks.get(i) != trackNot)) {
					mTracks.get(i).showTrack(context, map, force);
				}
			}
		}
	}

	public void showWaypoints(final MapWrapper map, boolean force) {
		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {
				mWaypoints.get(i).showWaypoint(map, force);
			}
		}
	}

	/**
	 * Marker ids below 0 mean no marker; an id whose marker the map no longer returns is skipped.
	 */
	public void hideAllMarkerInfoWindows(final MapWrapper map) {
		if (mTracks != null) {
			for (int i = 0; i < mTracks.size(); i++) {

				if (mTracks.get(i).mStartMarker > -1) {
					final MarkerWrapper marker = map.getMarker(mTracks.get(i).mStartMarker);
					if (marker != null) {
						marker.hideInfoWindow();
					}
				}

				if (mTracks.get(i).mEndMarker > -1) {
					final MarkerWrapper marker = map.getMarker(mTracks.get(i).mEndMarker);
					if (marker != null) {
						marker.hideInfoWindow();
					}
				}
			}
		}

		if (mWaypoints != null) {
			for (int i = 0; i < mWaypoints.size(); i++) {

				if (mWaypoints.get(i).mMarker > -1) {
					final MarkerWrapper marker = map.getMarker(mWaypoints.get(i).mMarker);
					if (marker != null) {
						marker.hideInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * Creator and schema version do not count as metadata here.
	 */
	public boolean hasFileMetadata() {
		return (!mName.equals("")) || (!mDesc.equals("")) || (!getAuthor().equals("")) ||
				(!getCopyright().equals("")) || (mLinks.size() > 0) || (mTime != 0) || (!mKeywords.equals(""));
	}

	/**
	 * Returns true for a file with no tracks, since no track has a null preview.
	 */
	public boolean hasPreviews() {
		// Check all track preview values, if one is not initialized, then this file has no previews
		for (int i = 0; i < mTracks.size(); i++) {
			if (mTracks.get(i).mPreview == null) {
				return false;
			}
		}
		return true;
	}

	public boolean hasTimeData() {
		for (Track t : mTracks) {
			if (t.hasTimeData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * dataFileIdx selects a data series; the format methods treat 0 as elevation, 1 speed, 4
	 * cadence, 5 heart rate, 6 power and 7 temperature.
	 */
	public boolean hasData(int dataFileIdx) {
		for (Track t : mTracks) {
			if (t.hasData(dataFileIdx)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bit 1 of evalFlags enables track checks and bit 4 waypoint checks. For each element,
	 * SEARCH_DATA_NAME_FLAG selects mDataModified and SEARCH_DATA_DESC_FLAG selects
	 * mMetadataModified. File-level flags are checked last whatever the arguments. Example:
	 * evalFlags 4 with searchDataFlags 1 ignores tracks and reports any waypoint with
	 * mDataModified set.
	 */
	public boolean isModified(int evalFlags, int searchDataFlags) {
		for (int i = 0; i < mTracks.size(); i++) {
			if ((evalFlags & 1) > 0) {
				if ((((searchDataFlags & SEARCH_DATA_NAME_FLAG) > 0) && mTracks.get(i).mDataModified) ||
						(((searchDataFlags & SEARCH_DATA_DESC_FLAG) > 0) && mTracks.get(i).mMetadataModified)) {
					return true;
				}
			}
		}
		for (int i = 0; i < mWaypoints.size(); i++) {
			if ((evalFlags & 4) > 0) {
				if ((((searchDataFlags & SEARCH_DATA_NAME_FLAG) > 0) && mWaypoints.get(i).mDataModified) ||
						(((searchDataFlags & SEARCH_DATA_DESC_FLAG) > 0) && mWaypoints.get(i).mMetadataModified)) {
					return true;
				}
			}
		}
		return mMetadataModified || mTracksAddedDeleted || mWaypointsAddedDeleted;
	}

	public void unsetModified() {
		for (int i = 0; i < mTracks.size(); i++) {
			mTracks.get(i).mMetadataModified = false;
			mTracks.get(i).mDataModified = false;
		}
		for (int i = 0; i < mWaypoints.size(); i++) {
			mWaypoints.get(i).mMetadataModified = false;
			mWaypoints.get(i).mDataModified = false;
		}
		mMetadataModified = false;
		mTracksAddedDeleted = false;
		mWaypointsAddedDeleted = false;
	}

	public int getTrackCount(TrackType type) {
		return getTrackCount(type, true);
	}

	/**
	 * When visibility counts, a hidden file reports 0 without looking at tracks; otherwise a track
	 * of the given type counts only if its own mVisible is set.
	 */
	public int getTrackCount(TrackType type, boolean ignoreVisibility) {
		if (ignoreVisibility || mTracksVisible) {
			int c = 0;
			for (int i = 0; i < mTracks.size(); i++) {
				if (mTracks.get(i).mTrackType == type) {
					if (ignoreVisibility || mTracks.get(i).mVisible) {
						c++;
					}
				}
			}
			return c;
		} else {
			return 0;
		}
	}

	public int getWaypointCount(int trackIdx) {
		return getWaypointCount(trackIdx, true);
	}

	/**
	 * trackIdx -1 counts all waypoints. Any other index counts waypoints tied to that track plus
	 * unattached ones with track index -1. Example: waypoints with indices -1, 0 and 2 give 2 for
	 * trackIdx 0 and 3 for -1.
	 */
	public int getWaypointCount(int trackIdx, boolean ignoreVisibility) {
		if (trackIdx != -1) {
			if (ignoreVisibility || mWaypointsVisible) {
				int c = 0;
				for (int i = 0; i < mWaypoints.size(); i++) {
					if (mWaypoints.get(i).getTrackIdx() == -1 || mWaypoints.get(i).getTrackIdx() == trackIdx) {
						if (ignoreVisibility || mWaypoints.get(i).mVisible) {
							c++;
						}
					}
				}
				return c;
			} else {
				return 0;
			}
		} else {
			if (ignoreVisibility || mWaypointsVisible) {
				int c = 0;
				for (int i = 0; i < mWaypoints.size(); i++) {
					if (ignoreVisibility || mWaypoints.get(i).mVisible) {
						c++;
					}
				}
				return c;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns the first track owning the id as a main polyline, an outline or a graph polyline;
	 * each list is checked in that order when present.
	 */
	public Track getTrackByPolylineId(int polylineId) {
		for (int i = 0; i < mTracks.size(); i++) {
			if ((mTracks.get(i).mPolylines != null) && mTracks.get(i).mPolylines.contains(polylineId)) {
				return mTracks.get(i);
			} else if ((mTracks.get(i).mPolylinesOutlines != null) && mTracks.get(i).mPolylinesOutlines.contains(polylineId)) {
				// Match also polyline outlines
				return mTracks.get(i);
			} else if (mTracks.get(i).mDataPolylines != null) {
				for (int j = 0; j < mTracks.get(i).mDataPolylines.size(); j++) {
					if (mTracks.get(i).mDataPolylines.get(j).equals(polylineId)) {
						// Match also polylines for graph
						return mTracks.get(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks every marker kind a track owns; -1 marks an absent single marker and never matches.
	 */
	public Track getTrackByMarkerId(int markerId) {
		for (int i = 0; i < mTracks.size(); i++) {
			if ((mTracks.get(i).mStartMarker != -1) && (mTracks.get(i).mStartMarker == markerId)) {
				return mTracks.get(i);
			}
			if ((mTracks.get(i).mStartBaseMarker != -1) && (mTracks.get(i).mStartBaseMarker == markerId)) {
				return mTracks.get(i);
			}
			if ((mTracks.get(i).mEndMarker != -1) && (mTracks.get(i).mEndMarker == markerId)) {
				return mTracks.get(i);
			}
			if ((mTracks.get(i).mEndBaseMarker != -1) && (mTracks.get(i).mEndBaseMarker == markerId)) {
				return mTracks.get(i);
			}
			if ((mTracks.get(i).mDirectionMarkers != null) && (mTracks.get(i).mDirectionMarkers.contains(markerId))) {
				return mTracks.get(i);
			}
			if ((mTracks.get(i).mDistanceMarkers != null) && (mTracks.get(i).mDistanceMarkers.contains(markerId))) {
				return mTracks.get(i);
			}
		}
		return null;
	}

	public Waypoint getWaypointByMarkerId(int markerId) {
		for (int i = 0; i < mWaypoints.size(); i++) {
			if ((mWaypoints.get(i).mMarker != -1) && (mWaypoints.get(i).mMarker == markerId)) {
				return mWaypoints.get(i);
			}
		}
		return null;
	}

	/**
	 * Starts at -Float.MAX_VALUE so any track value wins; if no track has the series,
	 * -Float.MAX_VALUE is returned rather than 0.
	 */
	public float getDataMax(int dataFileIdx) {
		float max = -Float.MAX_VALUE;
		for (Track t : mTracks) {
			if (t.hasData(dataFileIdx)) {
				float m = t.getDataMax(dataFileIdx);
				if (m > max) {
					max = m;
				}
			}
		}
		return max;
	}

	/**
	 * Returns Float.MAX_VALUE when no track has the series.
	 */
	public float getDataMin(int dataFileIdx) {
		float min = Float.MAX_VALUE;
		for (Track t : mTracks) {
			if (t.hasData(dataFileIdx)) {
				float  m = t.getDataMin(dataFileIdx);
				if (m < min) {
					min = m;
				}
			}
		}
		return min;
	}

	/**
	 * Averages the per-track averages, so every track weighs the same regardless of length.
	 * Example: averages 10 and 20 give 15 even if one track is far longer. Returns 0 when no track
	 * has the series.
	 */
	public float getDataAvg(int dataFileIdx) {
		float sum = 0;
		int c = 0;
		for (Track t : mTracks) {
			if (t.hasData(dataFileIdx)) {
				sum += t.getDataAvg(dataFileIdx);
				c++;
			}
		}
		if (c > 0) {
			return sum / c;
		} else {
			return 0;
		}
	}

	/**
	 * trackIdx -1 covers all tracks and, when waypoints are shown in settings, all waypoints; any
	 * other index covers only that track. Each track receives the running corner to extend, and
	 * the result stays null if nothing contributes.
	 */
	public LatLng getTrackSouthwestWithWaypoints(int trackIdx) {
		LatLng southwest = null;

		for (int i = 0; i < mTracks.size(); i++) {
			if ((trackIdx == -1) || (trackIdx == i)) {
				Track t = mTracks.get(i);
				if (t != null) {
					southwest = t.getTrackSouthwest(southwest);
				}
			}
		}

		if (trackIdx == -1) {
			if (AppSettings.getInstance().mShowWaypoints) {
				LatLng tmp;
				for (int i = 0, len = mWaypoints.size(); i < len; i++) {
					Waypoint wpt = mWaypoints.get(i);
					// The first waypoint seeds the corner when no track supplied one.
					if (southwest == null) {
						southwest = wpt.mLatLng;
					} else {
						// tmp keeps the corner from before this waypoint, so both checks compare
						// against it. Example: corner (10, 20) and waypoint (5, 15) give (5, 20),
						// then (5, 15).
						tmp = southwest;
						// Smallest latitude
						if (wpt.mLatLng.latitude < tmp.latitude) {
							southwest = new LatLng(wpt.mLatLng.latitude, tmp.longitude);
						}
						// Smallest longitude
						if (wpt.mLatLng.longitude < tmp.longitude) {
							southwest = new LatLng(southwest.latitude, wpt.mLatLng.longitude);
						}
					}
				}
			}
		}

		return southwest;
	}

	/**
	 * Same scheme as the southwest method, growing the corner toward larger latitude and
	 * longitude.
	 */
	public LatLng getTrackNortheastWithWaypoints(int trackIdx) {
		LatLng northeast = null;

		for (int i = 0; i < mTracks.size(); i++) {
			if ((trackIdx == -1) || (trackIdx == i)) {
				Track t = mTracks.get(i);
				if (t != null) {
					northeast = t.getTrackNortheast(northeast);
				}
			}
		}

		if (trackIdx == -1) {
			if (AppSettings.getInstance().mShowWaypoints) {
				LatLng tmp;
				for (int i = 0, len = mWaypoints.size(); i < len; i++) {
					Waypoint wpt = mWaypoints.get(i);
					if (northeast == null) {
						northeast = wpt.mLatLng;
					} else {
						tmp = northeast;
						// Largest latitude
						if (wpt.mLatLng.latitude > tmp.latitude) {
							northeast = new LatLng(wpt.mLatLng.latitude, tmp.longitude);
						}
						// Largest longitude
						if (wpt.mLatLng.longitude > tmp.longitude) {
							northeast = new LatLng(northeast.latitude, wpt.mLatLng.longitude);
						}
					}
				}
			}
		}

		return northeast;
	}

	/**
	 * Matches by reference and always reports file position 0 with no track offset; null if the
	 * track is not in this file.
	 */
	public GlobalTracksFilesIndex getTracksFileIndex(Track track) {
		for (int i = 0; i < mTracks.size(); i++) {
			if (mTracks.get(i) == track) {
				return new GlobalTracksFilesIndex(0, i);
			}
		}
		return null;
	}

	public float getElevationGain() {
		float result = 0;
		for (Track t : mTracks) {
			result += t.getElevationGain();
		}
		return result;
	}

	public float getElevationLoss() {
		float result = 0;
		for (Track t : mTracks) {
			result += t.getElevationLoss();
		}
		return result;
	}

	/**
	 * Range of series 0 across all tracks, converted from meters to the current elevation unit.
	 */
	public float getElevationDifference() {
		return Unit.convertMetersToCurrentElevationUnits(getDataMax(0) - getDataMin(0));
	}

	public float getDuration() {
		float result = 0;
		for (Track t : mTracks) {
			result += t.mDuration;
		}
		return result;
	}

	public String formatDuration() {
		if (hasTimeData()) {
			return Unit.formatDuration(getDuration());
		} else {
			return "";
		}
	}

	public float getDurationMovement() {
		float result = 0;
		for (Track t : mTracks) {
			result += t.mDurationMovement;
		}
		return result;
	}

	public String formatDurationMovement() {
		if (hasTimeData()) {
			return Unit.formatDuration(getDurationMovement());
		} else {
			return "";
		}
	}

	/**
	 * Duration per one converted distance unit. Example: if the length converts to 10, a duration
	 * of 3600 gives 360.
	 */
	public float getPace() {
		if (hasTimeData()) {
			return getDuration() / Unit.convertMetersToCurrentDistanceUnits(getLength());
		}
		return 0;
	}

	public String formatPace() {
		if (hasTimeData()) {
			return Unit.formatDuration(getPace(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength());
		} else {
			return "";
		}
	}

	public float getPaceMovement() {
		if (hasTimeData()) {
			return getDurationMovement() / Unit.convertMetersToCurrentDistanceUnits(getLength());
		}
		return 0;
	}

	public String formatPaceMovement() {
		if (hasTimeData()) {
			return Unit.formatDuration(getPaceMovement(), true, false) + "/" + Unit.getInstance().getCurrentDistanceUnitsShort(getLength());
		} else {
			return "";
		}
	}

	public float getLength() {
		float result = 0;
		for (Track t : mTracks) {
			result += t.mLength;
		}
		return result;
	}

	/**
	 * The first track's value stands for the whole file; this is what saveToCache stores in the
	 * header.
	 */
	public int getSmoothedData() {
		if (mTracks.size() > 0) {
			return mTracks.get(0).getSmoothedData();
		}
		return 0;
	}

	/**
	 * Meters over movement duration, which formatSpeedMovementAvg treats as meters per second.
	 */
	public float getSpeedMovementAvg() {
		return getLength() / getDurationMovement();
	}

	/**
	 * @return Formatted average movement speed, or empty string if there is no time data
	 */
	public String formatSpeedMovementAvg(boolean includeUnit, boolean shorten) {
		if (hasTimeData()) {
			return Unit.formatSpeed(Unit.convertMetersPerSecondToCurrentSpeedUnits(getSpeedMovementAvg()), includeUnit, shorten);
		} else {
			return "";
		}
	}

	/**
	 * Builds a display name from the file name minus its last extension. Underscores become
	 * spaces, runs of spaces collapse, and the result is lowercased with the default locale, then
	 * capitalized. Example: "MY_hike.gpx" becomes "my hike" before capitalizing. An empty base
	 * name gives tracks and routes a numbered default name; idx -1 picks the next number after the
	 * tracks of that type in this file and in all opened files.
	 */
	public String getTrackNameFromFilePath(final ContextThemeWrapper context, final TrackType type, int idx) {
		final File file = new File(mFilePath);

		String name = file.getName();
		int i = name.lastIndexOf(".");
		if (i >= 0) {
			name = name.substring(0, i);
		}

		// A name like ".gpx" leaves an empty base name and takes this branch.
		if (name.equals("")) {
			if (type == TrackType.TRACK) {
				if (idx == -1) {
					idx = getTrackCount(TrackType.TRACK) + OpenedState.getInstance().getTracksFiles().getTracksCount(TrackType.TRACK) + 1;
				}
				return String.format(context.getString(R.string.default_track_name), idx);
			} else if (type == TrackType.ROUTE) {
				if (idx == -1) {
					idx = getTrackCount(TrackType.ROUTE) + OpenedState.getInstance().getTracksFiles().getTracksCount(TrackType.ROUTE) + 1;
				}
				return String.format(context.getString(R.string.default_route_name), idx);
			} else {
				// Other track types get the empty name.
				return name;
			}
		} else {
			// A name made only of underscores or spaces becomes empty here and is returned
			// unchanged.
			String ret = name.replace("_", " ").trim().replaceAll(" +", " ");
			if (StringUtils.isEmpty(ret)) {
				return ret;
			} else {
				return StringCapitalizer.capitalize(ret.toLowerCase());
			}
		}
	}

	public String getTrackNameFromFilePath(final ContextThemeWrapper context, final TrackType type) {
		return getTrackNameFromFilePath(context, type, -1);
	}

	/**
	 * Return the author. See the code for the author format.
	 *
	 * @return String
	 */
	public String getAuthor() {

		// Joins name, email and link with single spaces and skips empty parts. Example: only an
		// email and a link give "email link" with no leading space.
		String author = "";
		if (!mAuthorName.equals("")) {
			author = mAuthorName;
		}
		if (!mAuthorEmail.equals("")) {
			author = author + (author.equals("") ? "" : " ") + mAuthorEmail;
		}
		if (!mAuthorLink.equals("")) {
			author = author + (author.equals("") ? "" : " ") + mAuthorLink;
		}
		return author;
	}

	/**
	 * Return the copyright. See the code for the copyright format.
	 *
	 * @return String
	 */
	public String getCopyright() {

		// Joins author, year and license the same way as getAuthor.
		String copyright = "";
		if (!mCopyrightAuthor.equals("")) {
			copyright = mCopyrightAuthor;
		}
		if (!mCopyrightYear.equals("")) {
			copyright = copyright + (copyright.equals("") ? "" : " ") + mCopyrightYear;
		}
		if (!mCopyrightLicense.equals("")) {
			copyright = copyright + (copyright.equals("") ? "" : " ") + mCopyrightLicense;
		}
		return copyright;
	}

	/**
	 * Return formatted file time, or empty string if it is not set.
	 */
	public String formatTime(final ContextThemeWrapper context) {
		if (mTime == 0) {
			return "";
		} else {
			return Unit.formatTime(context, mTime, null, true, true, true);
		}
	}

	/**
	 * Sums flat, climbing and descending distances over all tracks and formats them as "flat / up
	 * / down"; each formatDistance call gets both the converted value and the raw meters.
	 */
	public String formatLengthsElevation(boolean includeUnit) {
		float flat = 0;
		float up = 0;
		float down = 0;
		for (Track t : mTracks) {
			flat += t.mLengthElevationFlat;
			up += t.mLengthElevationGain;
			down += t.mLengthElevationLoss;
		}
		return Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(flat), flat, includeUnit, true) + " / " +
				Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(up), up, includeUnit, true) + " / " +
				Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(down), down, includeUnit, true);
	}

	/**
	 * A value of exactly 0 is treated as no data and gives an empty string, as does a series index
	 * without a case.
	 */
	public String formatDataMin(int dataFileIdx, boolean includeUnit, boolean shorten) {
		float data = getDataMin(dataFileIdx);
		if (data != 0.f) {
			switch (dataFileIdx) {
				case 0:
					return Unit.formatElevation(data, includeUnit, shorten);
				case 1:
					return Unit.formatSpeed(data, includeUnit, shorten);
				case 4:
					return Unit.formatCadence(data, includeUnit, shorten);
				case 5:
					return Unit.formatHeartrate(data, includeUnit, shorten);
				case 6:
					return Unit.formatPower(data, includeUnit, shorten);
				case 7:
					return Unit.formatTemperature(data, includeUnit, shorten);
				default:
					break;
			}
		}
		return "";
	}

	public String formatDataMax(int dataFileIdx, boolean includeUnit, boolean shorten) {
		float data = getDataMax(dataFileIdx);
		if (data != 0.f) {
			switch (dataFileIdx) {
				case 0:
					return Unit.formatElevation(data, includeUnit, shorten);
				case 1:
					return Unit.formatSpeed(data, includeUnit, shorten);
				case 4:
					return Unit.formatCadence(data, includeUnit, shorten);
				case 5:
					return Unit.formatHeartrate(data, includeUnit, shorten);
				case 6:
					return Unit.formatPower(data, includeUnit, shorten);
				case 7:
					return Unit.formatTemperature(data, includeUnit, shorten);
				default:
					break;
			}
		}
		return "";
	}

	/**
	 * Elevation (series 0) has no case here, so it always gives an empty string.
	 */
	public String formatDataAvg(int dataFileIdx, boolean includeUnit, boolean shorten) {
		float data = getDataAvg(dataFileIdx);
		if (data != 0.f) {
			switch (dataFileIdx) {
				case 1:
					return Unit.formatSpeed(data, includeUnit, shorten);
				case 4:
					return Unit.formatCadence(data, includeUnit, shorten);
				case 5:
					return Unit.formatHeartrate(data, includeUnit, shorten);
				case 6:
					return Unit.formatPower(data, includeUnit, shorten);
				case 7:
					return Unit.formatTemperature(data, includeUnit, shorten);
				default:
					break;
			}
		}
		return "";
	}

	/**
	 * Zero gain is shown only when the file has elevation data, which separates level tracks from
	 * tracks without elevation.
	 */
	public String formatElevationGain(boolean includeUnit, boolean shorten) {
		float value = getElevationGain();
		if (value > 0) {
			return Unit.formatElevation(value, includeUnit, shorten);
		} else {
			if (value == 0 && hasData(0)) {
				return Unit.formatElevation(value, includeUnit, shorten);
			}
		}
		return "";
	}

	/**
	 * Only a negative sum, or zero with elevation data, is formatted; a positive sum gives an
	 * empty string.
	 */
	public String formatElevationLoss(boolean includeUnit, boolean shorten) {
		float value = getElevationLoss();
		if (value < 0) {
			return Unit.formatElevation(value, includeUnit, shorten);
		} else {
			if (value == 0 && hasData(0)) {
				return Unit.formatElevation(value, includeUnit, shorten);
			}
		}
		return "";
	}

	public String formatElevationDifference(boolean includeUnit, boolean shorten) {
		float value = getElevationDifference();
		if (value > 0) {
			return Unit.formatElevation(value, includeUnit, shorten);
		}
		return "";
	}

	public String formatLength(boolean includeUnit) {
		float value = getLength();
		return Unit.formatDistance(Unit.convertMetersToCurrentDistanceUnits(value), value, includeUnit, true);
	}

	/**
	 * Exact match against the special path value; getCacheFilePath and hasFile both depend on it.
	 */
	public boolean isTrackbookTracksFile() {
		return mFilePath.equals(TRACKBOOK_TRACKS_FILE_PATH);
	}

}
