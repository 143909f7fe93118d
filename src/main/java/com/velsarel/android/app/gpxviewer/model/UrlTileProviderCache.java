/*
 * Stores and reads raw tile bytes in a disk cache, one file per tile URL, for the tile providers
 * that extend it. getTileCached reads the file that DiskCache maps the URL to and wraps its bytes
 * in a Tile of the configured size. saveTileToCache first trims the online-maps cache directory
 * and then writes the tile's bytes to that same file. Tile size is fixed at construction, given
 * either as integers or as decimal strings.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.google.android.gms.maps.model.Tile;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.util.DiskCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class UrlTileProviderCache
{
    protected int mWidth;
    protected int mHeight;
    protected boolean mZoomTile2x;


    public UrlTileProviderCache
    (
        int width, int height,
        boolean zoomTile2x
    )
    {
        mWidth = width;
        mHeight = height;
        mZoomTile2x = zoomTile2x;
    }


    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric width or height, so
     * construction fails rather than storing a bad size.
     */
    public UrlTileProviderCache
    (
        String width, String height,
        boolean zoomTile2x
    )
    {
        mWidth = Integer.parseInt(width);
        mHeight = Integer.parseInt(height);
        mZoomTile2x = zoomTile2x;
    }


    private File getCacheFile(URL url)
    {
        String filename = DiskCache.getOnlineMapTilePathForTileUrl(MainApplication.getAppContext(), url);
        return new File(filename);
    }


    private byte[] loadByteArrayFromCache(URL url)
    {
        File file = getCacheFile(url);

        byte[] bytes = null;

        try
        {
            // A missing or unreadable file throws here; the exception is caught and null is
            // returned, which getTileCached treats as a cache miss.
            InputStream is = new FileInputStream(file);
            bytes = byteArrayFromInputStream(is);
        }
        catch (Exception e)
        {
            // empty
        }

        return bytes;
    }


    private void saveByteArrayToCache(byte[] bytes, URL url)
    {
        File file = getCacheFile(url);

        // A failed write leaves the tile uncached, but the caller still returns the downloaded
        // tile.
        try (OutputStream os = new FileOutputStream(file))
        {
            os.write(bytes);
        }
        catch (Exception e)
        {
            // empty
        }
    }


    /**
     * Reads the stream one byte at a time into a list, then copies it to an array. An empty stream
     * gives a zero-length array, not null. Both the buffer and the given stream are closed before
     * returning.
     */
    public byte[] byteArrayFromInputStream(InputStream is) throws IOException
    {
        BufferedInputStream buf = new BufferedInputStream(is);
        ArrayList<Integer> bytes = new ArrayList<>();

        int val;

        while ((val = buf.read()) != -1)
        {
            bytes.add(val);
        }

        byte[] byteArray = new byte[bytes.size()];

        for (int i = 0; i < bytes.size(); i++)
        {
            byteArray[i] = bytes.get(i).byteValue();
        }

        buf.close();
        is.close();

        return byteArray;
    }


    public Tile getTileCached(URL url)
    {
        Tile tile = null;
        byte[] bytes = loadByteArrayFromCache(url);

        if (bytes != null)
        {
            tile = new Tile(mWidth, mHeight, bytes);
        }

        return tile;
    }


    public void saveTileToCache(Tile tile, URL url)
    {
        // The directory trim runs on every save, before the new file is written.
        DiskCache.cleanOnlineMapsCacheDirToMaxSize(MainApplication.getAppContext());
        saveByteArrayToCache(tile.data, url);
    }
}
