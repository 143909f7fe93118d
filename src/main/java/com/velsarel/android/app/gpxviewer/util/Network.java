/*
 * Downloads remote files and images over HTTP(S) into local storage. It also runs a geotagged
 * photo search whose JSON reply is cached on disk and turned into thumbnail/label pairs. Each
 * request opens a Firebase-instrumented connection, gives HTTPS connections a TLSSocketFactory
 * before connecting, and treats any status other than 200 as failure. Downloads take a bare file
 * name from the Content-Disposition header or the last URL path segment, resolve it against the
 * destination directory, then write through a File or, failing that, through a DocumentFile
 * stream. An exception after the path is known deletes that file and yields null.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParamReturn;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import androidx.documentfile.provider.DocumentFile;

/**
 * Every member is static, so the class keeps no per-instance state between calls.
 */
public class Network extends NetworkBase {

    /**
     * Appended as the api_key parameter of the photo search query built in
     * getPanoramioPhotosLinks.
     */
    private static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";

    /**
     * Returns the local path of the saved track file, or null when the status is not 200, the name
     * fails the TRACKS filter, writing fails or anything throws.
     */
    public static String downloadTracksFileFromInternet(Uri link, String destDir,
                                                        String username, String password) {
        String downloadedFilePath = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(link.toString());
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Credentials are sent only when both are non-null and non-empty. Otherwise the
            // request goes out without an Authorization header.
            if ((username != null && password != null) && (!username.equals("") && !password.equals(""))) {
                String login = username + ":" + password;
                String authorization = "Basic " + new String(Base64.encode(login.getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Authorization", authorization);
            }
            // The socket factory has to be installed before connect(), since the handshake happens
            // there.
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                sslConnection.setSSLSocketFactory(sslSocketFactory);
            }

            connection.connect();
            // Any other status, for example 206 or 404, returns null. The finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String contentType = connection.getContentType();
            if (contentType == null) {
                contentType = "";
            }
            // Drops parameters and case, e.g. "Application/GPX+XML; charset=UTF-8" becomes
            // "application/gpx+xml". A missing header gives "", because splitting "" yields one
            // empty element.
            String mimeType = contentType.split(";")[0].trim().toLowerCase(AppSettings.LOCALE);

            String filename = null;
            // A filename in the header takes priority. The URL path is used only when the header
            // is absent or has no filename= part.
            String dispositionField = connection.getHeaderField("Content-Disposition");
            if (dispositionField != null) {
                filename = getContentDispositionFilename(dispositionField);
            }
            if (filename == null) {
                List<String> segments = link.getPathSegments();
                if (segments.size() > 0) {
                    filename = segments.get(segments.size() - 1);
                }
                else {
                    filename = "download";
                }
            }
            // Whatever the source, only the last path component is kept, so the file cannot land
            // outside destDir.
            filename = getLocalFilename(filename);

            // without a known track extension, guess one from the content type
            String extension = FileSystem.getFileExtension(filename);
            // The extension is compared case-insensitively with a leading dot. A name with none of
            // the five track extensions gets one appended, and ".gpx" is the fallback. For
            // example, "export.php" served as text/html becomes "export.php.gpx".
            if (!extension.equalsIgnoreCase(".gpx") && !extension.equalsIgnoreCase(".gpz") &&
                !extension.equalsIgnoreCase(".kml") && !extension.equalsIgnoreCase(".kmz") &&
                    !extension.equalsIgnoreCase(".loc")) {
                if (mimeType.contains(".gpz")) filename = filename + ".gpz";
                else if (mimeType.contains(".kml")) filename = filename + ".kml";
                else if (mimeType.contains(".kmz")) filename = filename + ".kmz";
                else if (mimeType.contains(".loc")) filename = filename + ".loc";
                else filename = filename + ".gpx";
            }
            // Nothing has been written yet, so rejecting here leaves no file behind.
            if (!FileBrowserFilterTypeFiles.filePathContainsFilterType(FileBrowserFilterType.TRACKS, filename)) {
                return null;
            }

            String dirLocalPath = FileSystem.mkDirs(MainApplication.getAppContext(), destDir);
            String localFilename = FileSystem.getResolvedDuplicationName(dirLocalPath, filename);
            String localFilePath = dirLocalPath + File.separator + localFilename;
            // Set before any bytes are written so that the catch block can find and delete a
            // partly written file.
            downloadedFilePath = localFilePath;
            File localFile = new File(localFilePath);

            InputStream inputStream = connection.getInputStream();
            // When the path cannot be written directly, the file is reached through the
            // DocumentFile tree. Data is copied only if the directory is found there, a file named
            // localFilename is created in it when missing, and a failed copy deletes that document.
            // Without the directory or the file nothing is written, and null is returned.
            if (FileSystem.canWriteFile(localFile)) {
                if (!FileSystem.saveInputStreamToFile(inputStream, localFilePath)) {
                    return null;
                }
            }
            else {
                DocumentFile documentDir = FileSystem.getDocumentFileDir(MainApplication.getAppContext(), localFile);
                if (documentDir != null) {
                    DocumentFile documentFile = documentDir.findFile(localFilename);
                    if (documentFile == null) {
                        documentFile = documentDir.createFile("application/octet-stream", localFilename);
                    }
                    if (documentFile != null) {
                        OutputStream outputStream = MainApplication.getAppContext().getContentResolver().
                                openOutputStream(documentFile.getUri());

                        if (!FileSystem.copyStream(inputStream, outputStream)) {
                            documentFile.delete();
                            return null;
                        }
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }
        catch (Exception e) {
            // Any exception after the path was chosen removes whatever exists at that path, so
            // callers never get a partial track.
            if (downloadedFilePath != null) {
                File file = new File(downloadedFilePath);
                if (file.exists()) {
                    FileSystem.deleteFile(MainApplication.getAppContext(), file);
                }
            }
            return null;
        }
        finally {
            // Runs on every exit, including the early null returns inside try.
            if (connection != null) connection.disconnect();
        }

        return downloadedFilePath;
    }

    /**
     * Same download without authorization.
     */
    public static String downloadTracksFileFromInternet(Uri link, String destDir) {
        return downloadTracksFileFromInternet(link, destDir, null, null);
    }

    /**
     * Reduces a possibly path-like name to its last component, e.g. "../maps/trip.gpx" gives
     * "trip.gpx". Empty, "." and ".." results become "download".
     */
    private static String getLocalFilename(String filename) {
        String name = new File(filename).getName();
        if (name.equals("") || name.equals(".") || name.equals("..")) {
            return "download";
        }
        return name;
    }

    /**
     * Returns the value of the first filename= parameter, or null when none is present. Example:
     * "attachment; filename=\"trip.gpx\"" splits into "attachment" and " filename=\"trip.gpx\"",
     * and the second, trimmed, yields trip.gpx.
     */
    public static String getContentDispositionFilename(String contentDisposition) {
        for (String part : contentDisposition.split(";")) {
            if (part != null) {
                String trimmedPart = part.trim();
                // The length check keeps substring from throwing on short parts. The match ignores
                // case, so "FileName=" counts, but "filename*=" does not because its ninth
                // character is '*'.
                if (trimmedPart.length() >= 9 && trimmedPart.substring(0, 9).equalsIgnoreCase("filename=")) {
                    // Every quote character is removed, not only the enclosing ones, so
                    // "O'Neil.gpx" becomes "ONeil.gpx".
                    return trimmedPart.substring(9).replace("\"", "").replace("'", "");
                }
            }
        }
        return null;
    }

    /**
     * Download file from the Internet
     * @param link uri of the file
     * @param destDir destination directory of downloaded file
     * @param username optional parameter (can be null) for authorization of protected file
     * @param password optional parameter (can be null) for authorization of protected file
     * @param progressCallBack optional progress callback
     * @return downloaded file path or null if failed
     */
    public static String downloadFileFromInternet(Uri link, String destDir,
                                                  String username, String password,
                                                  SimpleCallbackParamReturn<Long, Boolean> progressCallBack) {
        // Unlike the track variant, the name comes only from the URL path, the extension is never
        // checked or changed, and the progress callback is passed to the writer.
        String downloadedFilePath = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(link.toString());
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if ((username != null && password != null) && (!username.equals("") && !password.equals(""))) {
                String login = username + ":" + password;
                String authorization = "Basic " + new String(Base64.encode(login.getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Authorization", authorization);
            }
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                sslConnection.setSSLSocketFactory(sslSocketFactory);
            }

            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String filename = null;
            List<String> segments = link.getPathSegments();
            if (segments.size() > 0) {
                filename = segments.get(segments.size() - 1);
            }
            else {
                filename = "download";
            }
            filename = getLocalFilename(filename);

            String dirLocalPath = FileSystem.mkDirs(MainApplication.getAppContext(), destDir);
            String localFilename = FileSystem.getResolvedDuplicationName(dirLocalPath, filename);
            String localFilePath = dirLocalPath + File.separator + localFilename;
            downloadedFilePath = localFilePath;
            File localFile = new File(localFilePath);

            InputStream inputStream = connection.getInputStream();
            if (FileSystem.canWriteFile(localFile)) {
                // progressCallBack may be null, as the shorter overloads pass.
                if (!FileSystem.saveInputStreamToFile(inputStream, localFilePath, progressCallBack)) {
                    return null;
                }
            }
            else {
                DocumentFile documentDir = FileSystem.getDocumentFileDir(MainApplication.getAppContext(), localFile);
                if (documentDir != null) {
                    DocumentFile documentFile = documentDir.findFile(localFilename);
                    if (documentFile == null) {
                        documentFile = documentDir.createFile("application/octet-stream", localFilename);
                    }
                    if (documentFile != null) {
                        OutputStream outputStream = MainApplication.getAppContext().getContentResolver().
                                openOutputStream(documentFile.getUri());

                        if (!FileSystem.copyStream(inputStream, outputStream, progressCallBack)) {
                            documentFile.delete();
                            return null;
                        }
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }
        catch (Exception e) {
            if (downloadedFilePath != null) {
                File file = new File(downloadedFilePath);
                if (file.exists()) {
                    FileSystem.deleteFile(MainApplication.getAppContext(), file);
                }
            }
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }

        return downloadedFilePath;
    }

    /**
     * No credentials, progress reported through progressCallBack.
     */
    public static String downloadFileFromInternet(Uri link, String destDir,
                                                  SimpleCallbackParamReturn<Long, Boolean> progressCallBack) {
        return downloadFileFromInternet(link, destDir, null, null, progressCallBack);
    }

    /**
     * No credentials and no progress reporting.
     */
    public static String downloadFileFromInternet(Uri link, String destDir) {
        return downloadFileFromInternet(link, destDir, null, null, null);
    }

    /**
     * Saves an image to filePath and returns true only after filePath has been written or renamed
     * into place. Bytes first go to filePath + "_tmp", e.g. "a.jpg_tmp". With maxLandSideSize
     * above zero the temp file is decoded with that bound on both sides and re-encoded; otherwise
     * it is renamed as is.
     */
    public static boolean saveImageToFile(String link, String filePath, int maxLandSideSize) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(link);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                sslConnection.setSSLSocketFactory(sslSocketFactory);
            }

            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            String contentType = connection.getContentType();
            if (contentType == null) {
                contentType = "";
            }
            String mimeType = contentType.split(";")[0].trim();

            // A response without a content type is refused before any bytes are read.
            if (mimeType.equals("")) return false;

            if (!mimeType.contains("image")) {
                return false;
            }

            // Any image type other than PNG is re-encoded as JPEG when resizing, e.g. image/webp
            // is saved as JPEG.
            Bitmap.CompressFormat compressFormat = android.graphics.Bitmap.CompressFormat.JPEG;
            if (mimeType.toLowerCase(AppSettings.LOCALE).contains("png")) {
                compressFormat = android.graphics.Bitmap.CompressFormat.PNG;
            }

            String tempFilePath = filePath + "_tmp";

            if (FileSystem.saveInputStreamToFile(connection.getInputStream(), tempFilePath)) {
                if (maxLandSideSize > 0) {
                    Bitmap originalBitmap = FileSystem.decodeImageFile(tempFilePath, maxLandSideSize, maxLandSideSize);
                    FileSystem.saveBitmapToFile(originalBitmap, filePath, compressFormat);
                    // The bitmap is released right after it has been written, before the temp file
                    // is deleted.
                    originalBitmap.recycle();
                    System.gc();
                    File tempFile = new File(tempFilePath);
                    tempFile.delete();
                }
                else {
                    File tempFile = new File(tempFilePath);
                    tempFile.renameTo(new File(filePath));
                }

                return true;
            }
            else {
                // A failed save removes the partial temp file and falls through to the final
                // false.
                File tempFile = new File(tempFilePath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        } catch (Exception e) {
            return false;
        }
        finally {
            if (connection != null) connection.disconnect();
        }

        return false;
    }

    public static boolean saveImageToFile(String link, String filePath) {
        return saveImageToFile(link, filePath, 0);
    }

    /**
     * Never returns null. Each pair holds a thumbnail URL and a six-line label, and the list holds
     * at most maxPhotos entries. An empty list covers missing cache, no network reply and parse
     * failures alike.
     */
    public static ArrayList<Pair<String, String>> getPanoramioPhotosLinks(Context context, LatLng boundsSouthWest,
                                                                          LatLng boundsNorthEast, int maxPhotos) {
        ArrayList<Pair<String, String>> results = new ArrayList<>();

        // Ten times as many results are requested as are kept, leaving room for entries the tag
        // filter skips. For example, maxPhotos 5 asks for 50.
        int maxResultsPerRequest = maxPhotos * 10;

        // The search is centred on the midpoint of the bounds. South-west (48.0, 17.0) and
        // north-east (48.2, 17.4) give (48.1, 17.2).
        double latitude = (boundsSouthWest.latitude + boundsNorthEast.latitude) / 2;
        double longitude = (boundsSouthWest.longitude + boundsNorthEast.longitude) / 2;

        // The extras requested are exactly the fields read below, and nojsoncallback makes the
        // reply plain JSON that JsonParser can read directly.
        String link = "https://www.flickr.com/services/rest/?method=flickr.photos.search&api_key=" + FLICKR_API_KEY +
                "&lat=" + latitude + "&lon=" + longitude + "&radius=1&per_page=" + maxResultsPerRequest +
                "&has_geo=1&sort=interestingness-desc&privacy_filter=1&content_types=0&media=photos" +
                "&extras=owner_name%2Cgeo%2Curl_o%2Ctags%2Curl_c&format=json&nojsoncallback=1";

        // The cache path is derived from the full link, so a different centre or count is cached
        // separately.
        String cachedPath = DiskCache.getImageCachePathForLink(context, link, true);
        if (cachedPath == null) return results;

        File cachedFile = new File(cachedPath);

        // The network is used only when nothing is cached, and then only if downloading is always
        // allowed or the connection is not mobile.
        if (!cachedFile.exists() && (AppSettings.getInstance().mAlwaysDownloadImages || !Connectivity.isMobileConnection(context))) {
            HttpURLConnection connection = null;

            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                if (connection instanceof HttpsURLConnection) {
                    SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
                    HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                    sslConnection.setSSLSocketFactory(sslSocketFactory);
                }

                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return results;
                }

                // The save result is not checked here. The existence test after the block decides
                // whether there is anything to parse.
                FileSystem.saveInputStreamToFile(connection.getInputStream(), cachedPath);
            } catch (Exception e) {
                // go on with whatever was cached
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        if (!cachedFile.exists()) return results;

        BufferedReader headerReader = null;
        try {
            headerReader = new BufferedReader(new FileReader(cachedFile));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without separators, which is harmless for JSON because line breaks
            // there are only whitespace.
            while ((line = headerReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // The expected shape is photos.photo as an array. Any other shape throws and returns
            // the empty list.
            JsonObject jsonRoot = JsonParser.parseString(stringBuilder.toString()).getAsJsonObject();
            JsonObject jsonPhotos = jsonRoot.getAsJsonObject("photos");
            JsonArray jsonPhotosList = jsonPhotos.getAsJsonArray("photo");

            for (int i = 0; i < jsonPhotosList.size(); i++) {
                if (results.size() >= maxPhotos) {
                    break;
                }

                JsonObject elem = jsonPhotosList.get(i).getAsJsonObject();
                // Tags are matched as substrings, so "business" is skipped as well as "bus".
                String tags = elem.get("tags").getAsString();
                if (tags == null || tags.equals(""))
                    continue;
                if (tags.contains("tram") || tags.contains("train") || tags.contains("bus") ||
                        tags.contains("female") || tags.contains("girl") || tags.contains("festival"))
                    continue;

                // A photo missing any field is skipped on its own without ending the loop.
                try {
                    String ownerLink = "https://www.flickr.com/photos/" + elem.get("owner").getAsString();
                    // Label lines in order: owner name, owner page, title, original URL, latitude,
                    // longitude.
                    String label = elem.get("ownername").getAsString() + "\n" + ownerLink + "\n" +
                            elem.get("title").getAsString() + "\n" + elem.get("url_o").getAsString() + "\n" +
                            elem.get("latitude").getAsString() + "\n" + elem.get("longitude").getAsString();
                    String thumbnailUrl = elem.get("url_c").getAsString();

                    results.add(new Pair<>(thumbnailUrl, label));
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            return results;
        } finally {
            // Close failures are ignored, because the results have already been built.
            try {
                if (headerReader != null) {
                    headerReader.close();
                }
            } catch (Exception e) {
            }
        }

        return results;
    }

}
