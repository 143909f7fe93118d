/*
 * Resolves the image links of one track or one waypoint to readable files on a background thread,
 * and reports each one through a listener as soon as it is ready. The image cache directories are
 * trimmed to their maximum size first. Each link is tried in order: an entry inside the zipped
 * tracks file, a local file relative to the tracks file, and finally a copy in the disk cache,
 * downloaded when missing and the network rules allow it. Cancellation and the weakly held
 * activity are checked between steps, and both listeners are called from the background thread.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Pair;

import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class ImageLoaderTask extends AsyncTask<Void, String, Void>
{

    public static final String ONLY_NORMAL_SIZE_IMAGE = "ONLY_NORMAL_SIZE_IMAGE";


    public interface OnFinishListener
    {
        void onFinish();
    }

    /**
     * link is the original link, XML-unescaped when it is resolved through the disk cache (the
     * gallery computes the same cache path and downloads from it), and downSizedLink is the second
     * element of its pair. localPath is where to read the image: the link itself for a zip entry,
     * otherwise a file path or a cache path.
     */
    public interface OnCacheReadyListener
    {
        void onCacheReady(String link, String downSizedLink, String localPath);
    }


    private WeakReference<Activity> mActivity = null;
    private Track mTrack = null;
    /**
     * Each item is paired with the TracksFile it came from, because links are resolved relative to
     * that file's path.
     */
    private TracksFile mTrackTracksFile = null;
    private Waypoint mWaypoint = null;
    private TracksFile mWaypointTracksFile = null;

    private OnCacheReadyListener mOnCacheReadyListener = null;
    private OnFinishListener mOnFinishListener = null;

    /**
     * Each constructor leaves the other item and file null, so doInBackground processes only one
     * of them.
     */
    public ImageLoaderTask(Activity activity, Track track, TracksFile tracksFile)
    {
        mActivity = new WeakReference<>(activity);

        mTrack = track;
        mTrackTracksFile = tracksFile;
        mWaypoint = null;
        mWaypointTracksFile = null;
    }

    public ImageLoaderTask(Activity activity, Waypoint waypoint, TracksFile tracksFile)
    {
        mActivity = new WeakReference<>(activity);

        mTrack = null;
        mTrackTracksFile = null;
        mWaypoint = waypoint;
        mWaypointTracksFile = tracksFile;
    }

    @Override
    public Void doInBackground(Void... voids)
    {
        if (isCancelled())
        {
            return null;
        }

        if (mActivity.get() != null)
        {
            // Trimming happens before any download, so images saved in this run are not removed by
            // this run's trim.
            DiskCache.cleanImagesCacheDirsToMaxSize(mActivity.get());

            if (isCancelled())
            {
                return null;
            }

            // Both the item and its tracks file are required; if either is missing, the step is
            // skipped.
            if (mTrack != null && mTrackTracksFile != null)
            {
                if (mActivity.get() == null)
                {
                    return null;
                }

                ArrayList<Pair<String, String>> links = mTrack.getAllLinks(mActivity.get());

                cacheLinks(mTrackTracksFile, links);
            }

            if (isCancelled())
            {
                return null;
            }

            if (mWaypoint != null && mWaypointTracksFile != null)
            {
                if (mActivity.get() == null)
                {
                    return null;
                }

                ArrayList<Pair<String, String>> links = mWaypoint.getAllLinks(mActivity.get());

                cacheLinks(mWaypointTracksFile, links);
            }

            if (isCancelled())
            {
                return null;
            }

            // Reached only when no earlier step returned early, so a cancelled or interrupted run
            // never reports finish.
            if (mOnFinishListener != null
                && !isCancelled()
                && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
            {
                mOnFinishListener.onFinish();
            }
        }

        return null;
    }

    /**
     * Walks the link pairs in order, checking for cancellation at the start of each one. The
     * listener is called only for a link that resolved to a path. A link that resolves nowhere, or
     * that cannot be downloaded, is skipped without notice.
     */
    private void cacheLinks(TracksFile tracksFile, ArrayList<Pair<String, String>> links)
    {
        for (int i = 0; i < links.size(); i++)
        {
            if (isCancelled())
            {
                return;
            }

            // The links are in the format Pair<link, downSizedLink>

            String link = links.get(i).first;
            String downSizedLink = links.get(i).second;

            // When the entry exists in the zip, the link itself is passed on as the path.
            if (FileSystem.isTracksFileZipped(tracksFile.mFilePath) && FileSystem.existsInZipFile(tracksFile.mFilePath, link))
            {
                // Link to a file inside the zip

                if (mOnCacheReadyListener != null
                    && !isCancelled()
                    && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                {
                    mOnCacheReadyListener.onCacheReady(link, downSizedLink, link);
                }
            }
            else
            {
                // Link to a local file relative to the tracks file

                String localPath = FileSystem.getLocalPathForLink(tracksFile.mFilePath, link);

                if (isCancelled())
                {
                    return;
                }

                if (localPath != null)
                {
                    if (mOnCacheReadyListener != null
                        && !isCancelled()
                        && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                    {
                        mOnCacheReadyListener.onCacheReady(link, downSizedLink, localPath);
                    }
                }
                else
                {
                    if (mActivity.get() == null)
                    {
                        return;
                    }

                    // Unescapes XML entities such as "&amp;" into "&", so the cache path and the
                    // download use the real URL.
                    link = StringEscapeUtils.unescapeXml(link);

                    String cachePath = DiskCache.getImageCachePathForLink(mActivity.get(), link, false);

                    // If the link has no cache path, it is skipped.
                    if (cachePath != null)
                    {
                        if (!new File(cachePath).exists())
                        {
                            // Only download the image if "Always download images" is set, or we are not on a mobile network

                            if ((AppSettings.getInstance().mAlwaysDownloadImages
                                 || (mActivity.get() != null && !Connectivity.isMobileConnection(mActivity.get())))
                                && Network.saveImageToFile(link, cachePath)
                                && mOnCacheReadyListener != null
                                && !isCancelled()
                                && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                            {
                                mOnCacheReadyListener.onCacheReady(link, downSizedLink, cachePath);
                            }
                        }
                        else
                        {
                            // An image that is already cached is reported without any network or
                            // setting check.
                            if (mOnCacheReadyListener != null
                                && !isCancelled()
                                && (mActivity.get() != null) && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
                            {
                                mOnCacheReadyListener.onCacheReady(link, downSizedLink, cachePath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set this before execute(), since the field is read from the background thread.
     */
    public void setOnCacheReadyListener(OnCacheReadyListener onCacheReadyListener)
    {
        mOnCacheReadyListener = onCacheReadyListener;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener)
    {
        mOnFinishListener = onFinishListener;
    }

}
