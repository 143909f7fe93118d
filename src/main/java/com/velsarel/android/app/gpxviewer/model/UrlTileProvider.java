/*
 * Downloads map tiles as Google Maps Tile objects. It checks the inherited cache first and saves
 * every new download back into it. Subclasses only supply getTileUrl. When mZoomTile2x is set,
 * getTile builds the tile from the four tiles one zoom level deeper, stitched into one image;
 * otherwise it returns the requested tile directly. Exceptions during a download are swallowed and
 * show up as a null tile.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Tile;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.google.android.gms.maps.model.TileProvider;

public abstract class UrlTileProvider extends UrlTileProviderCache implements TileProvider {

    public UrlTileProvider(int tileWidth, int tileHeight, boolean shouldZoomTile2x) {
        super(tileWidth, tileHeight, shouldZoomTile2x);
    }

    public UrlTileProvider(String cacheDirName, String cacheFileNameSuffix, boolean shouldZoomTile2x) {
        super(cacheDirName, cacheFileNameSuffix, shouldZoomTile2x);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        HttpURLConnection connection = null;
        URL url;
        Tile responseTile = null;

        // Zoomed mode: the tile at (x, y, zoom) covers the same area as four tiles at zoom + 1,
        // whose coordinates are the doubled values plus 0 or 1. For x 3, y 5, zoom 10, the loop
        // fetches (6,10), (7,10), (6,11) and (7,11) at zoom 11, one row at a time, left to right.
        if (mZoomTile2x) {
            // The loop always overwrites these empty defaults, either with image bytes or with
            // null when a fetch fails.
            byte[] dataLeftTop = new byte[]{};
            byte[] dataRightTop = new byte[]{};
            byte[] dataLeftBottom = new byte[]{};
            byte[] dataRightBottom = new byte[]{};

            for (int j = 0; j <= 1; j++) {
                for (int i = 0; i <= 1; i++) {
                    byte[] imageData = null;

                    url = getTileUrl((x << 1) + i, (y << 1) + j, (zoom + 1));
                    // A cached tile skips the network, and its bytes are used as they are.
                    responseTile = super.getTileCached(url);

                    if (responseTile == null) {
                        try {
                            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            // HTTPS connections use the app's TLSSocketFactory instead of the
                            // default socket factory.
                            if (connection instanceof HttpsURLConnection) {
                                TLSSocketFactory socketFactory = new TLSSocketFactory();
                                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                            }

                            connection.setRequestMethod("GET");
                            // Requests send a fixed User-Agent from AppSettings and the app's
                            // package name as the Referer.
                            connection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
                            connection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer");
                            connection.setUseCaches(true);
                            connection.connect();

                            imageData = byteArrayFromInputStream(connection.getInputStream());
                            responseTile = new Tile(mWidth, mHeight, imageData);

                            // A tile is cached only after its response has been fully read. An
                            // exception before this point leaves imageData null for this quadrant.
                            saveTileToCache(responseTile, url);
                        } catch (Exception e) {
                            // ignored
                        } finally {
                            if (connection != null) {
                                // Runs in finally, so the connection is closed on success and on
                                // failure.
                                connection.disconnect();
                            }
                        }
                    } else {
                        imageData = responseTile.data;
                    }

                    // Stores the bytes by position: j selects the row and i the column.
                    if ((j == 0) && (i == 0)) {
                        dataLeftTop = imageData;
                    } else if ((j == 0) && (i == 1)) {
                        dataRightTop = imageData;
                    } else if ((j == 1) && (i == 0)) {
                        dataLeftBottom = imageData;
                    } else if ((j == 1) && (i == 1)) {
                        dataRightBottom = imageData;
                    }
                }
            }

            // All four quadrants are required; if any one is missing, the whole zoomed tile is
            // null.
            if (dataLeftTop != null && dataRightTop != null && dataLeftBottom != null && dataRightBottom != null) {
                Bitmap bitmapLeftTop = BitmapFactory.decodeByteArray(dataLeftTop, 0, dataLeftTop.length);
                Bitmap bitmapRightTop = BitmapFactory.decodeByteArray(dataRightTop, 0, dataRightTop.length);
                Bitmap bitmapLeftBottom = BitmapFactory.decodeByteArray(dataLeftBottom, 0, dataLeftBottom.length);
                Bitmap bitmapRightBottom = BitmapFactory.decodeByteArray(dataRightBottom, 0, dataRightBottom.length);
                if (bitmapLeftTop == null || bitmapRightTop == null || bitmapLeftBottom == null || bitmapRightBottom == null) {
                    return null;
                }

                // The canvas size comes from the decoded child bitmaps, so four 256 px tiles give
                // a 512 by 512 result. The other quadrants are drawn at offsets equal to the
                // left-top tile's width and height.
                int finalWidth = bitmapLeftTop.getWidth() + bitmapRightTop.getWidth();
                int finalHeight = bitmapRightTop.getHeight() + bitmapRightBottom.getHeight();
                Bitmap finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                Canvas finalBitmapCanvas = new Canvas(finalBitmap);
                finalBitmapCanvas.drawBitmap(bitmapLeftTop, 0, 0, null);
                finalBitmapCanvas.drawBitmap(bitmapRightTop, bitmapLeftTop.getWidth(), 0, null);
                finalBitmapCanvas.drawBitmap(bitmapLeftBottom, 0, bitmapLeftTop.getHeight(), null);
                finalBitmapCanvas.drawBitmap(bitmapRightBottom, bitmapLeftTop.getWidth(), bitmapLeftTop.getHeight(), null);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The image is re-encoded as PNG, where the quality value of 100 has no effect
                // because the format is lossless. The returned Tile takes its size from the
                // stitched bitmap, not from mWidth and mHeight.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                int w = finalBitmap.getWidth();
                int h = finalBitmap.getHeight();
                byte[] finalImageData = stream.toByteArray();

                Tile t2 = new Tile(w, h, finalImageData);
                // Recycling is possible here because the pixels have already been copied into
                // finalImageData.
                finalBitmap.recycle();
                return t2;
            } else {
                return null;
            }
        } else {
            // Normal mode returns the requested tile from the cache or a download with the same
            // request setup, and the result stays null if the download throws.
            url = getTileUrl(x, y, zoom);
            responseTile = super.getTileCached(url);

            if (responseTile == null) {
                try {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    if (connection instanceof HttpsURLConnection) {
                        TLSSocketFactory socketFactory = new TLSSocketFactory();
                        ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                    }

                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", AppSettings.HTTP_USER_AGENT);
                    connection.setRequestProperty("Referer", "com.velsarel.android.app.gpxviewer");
                    connection.setUseCaches(true);
                    connection.connect();

                    InputStream inputStream = connection.getInputStream();
                    responseTile = new Tile(mWidth, mHeight, byteArrayFromInputStream(inputStream));

                    saveTileToCache(responseTile, url);
                } catch (Exception e) {
                    // ignored
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }

        // Only normal mode reaches this return, because zoomed mode returns earlier.
        return responseTile;
    }

    /**
     * Creates URL from specified parameters.
     * @param x Tile coordinate x
     * @param y Tile coordinate y
     * @param z Tile coordinate z
     * @return URL
     */
    public abstract URL getTileUrl(int x, int y, int z);
}
