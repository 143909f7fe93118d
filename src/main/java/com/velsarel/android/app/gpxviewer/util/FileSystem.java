/*
 * Provides static helpers for GPX and KML track data on Android: app directory paths, storage
 * probes, deleting, renaming and creating directories, image decoding, stream copying, zip
 * packing, and resolving content URIs to paths or names. When a java.io call fails, deletion,
 * renaming, mkdirs and compressFile fall back to Storage Access Framework trees reached through
 * the content resolver's persisted write grants. Bundling copies files linked from a tracks file
 * into a zip and rewrites the model's links to the entry paths. The URI lookups retry with a
 * re-encoded and then a decoded URI. The only fields are constants.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParamReturn;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

import androidx.documentfile.provider.DocumentFile;

import unnamed.FragmentTransactionHelper;
import unnamed.LinkEncoder;

/**
 * Every member is static and every field is a constant, so callers use the class without an
 * instance and no call depends on an earlier one.
 */
public class FileSystem extends FileSystemBase {
    /**
     * Filter used by cleanDir and getDirSize; it is asked about each entry, and a directory it
     * rejects is neither descended into nor deleted.
     */
    public interface FileCondition {
        boolean onFileCondition(File file);
    }

    /**
     * Subdirectory name, under the app's external files directory, that getWaypointPhotosDir
     * builds and isWaypointPhotoFile treats as the photo area.
     */
    public final static String WAYPOINT_PHOTOS_DIR = "waypoint_photos";
    /**
     * Subdirectory name that getTrackbookTrackFilesDir appends to the external files directory.
     */
    public final static String TRACKBOOK_TRACKS_FILES_DIR = "trackbook_tracks_files";
    /**
     * Prefix that fixFileUri puts in front of a bare URI path.
     */
    public final static String FILE_SCHEME = "file://";

    /**
     * Passing null as type gives the root of the app-specific external directory; a thrown
     * exception or a null result falls back to the internal files directory.
     */
    public static String getExternalFilesDir(Context context, String type) {
        File dir = null;
        try {
            dir = context.getExternalFilesDir(type);
        } catch (Exception ex) {
        }
        // Null here means the external directory is unavailable, so the result can be null only
        // when getFilesDir also fails.
        if (dir != null)
            return dir.getAbsolutePath();
        else
            return getFilesDir(context);
    }

    /**
     * Returns null instead of throwing when the context cannot supply its internal files
     * directory.
     */
    public static String getFilesDir(Context context) {
        File dir = null;
        try {
            dir = context.getFilesDir();
        } catch (Exception ex) {
        }
        if (dir != null)
            return dir.getAbsolutePath();
        else
            return null;
    }

    public static boolean isExternalStorageWritable() {
        // Only the fully mounted state counts; a read-only mount is reported as not writable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;

        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount is accepted here.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;

        return false;
    }

    /**
     * Probes by opening a stream rather than checking permission bits, so the answer reflects what
     * the file system actually allows. A path that does not exist yet is created as an empty file
     * by the probe.
     */
    public static boolean canWriteFile(File file) {
        FileOutputStream fos = null;
        File tmpFile = null;

        try {
            // Append mode keeps an existing file's content; opening without it would truncate the
            // file.
            if (!file.isDirectory()) {
                fos = new FileOutputStream(file, true);
            } else {
                // A directory is probed by creating a scratch file inside it, removed again in the
                // finally block.
                tmpFile = new File(file, "tmp.tmp");
                fos = new FileOutputStream(tmpFile);
            }
        } catch (Exception ex) {
            // The finally block still runs after this return, so the stream is closed and the
            // scratch file removed on failure too.
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        return true;
    }

    public static boolean canSearchInDir(File file) {
        // Plain prefix test on the absolute path, so any path that starts with those letters after
        // ROOT_DIR is excluded, including deeper names that merely begin the same way.
        if (file.getAbsolutePath().startsWith(AppSettings.ROOT_DIR + "sys") ||
                file.getAbsolutePath().startsWith(AppSettings.ROOT_DIR + "proc")) {
            return false;
        }
        return true;
    }

    /**
     * Bytes available to the app on the volume holding the path; 0 when StatFs throws, for example
     * for a path that does not exist.
     */
    public static long getFreeStorage(String path) {
        long freeSpace = 0;
        try {
            StatFs stat = new StatFs(path);
            freeSpace = stat.getAvailableBytes();
        } catch (Exception ex) {
        }
        return freeSpace;
    }

    /**
     * Total size in bytes of the volume holding the path, with 0 on any StatFs failure.
     */
    public static long getTotalStorage(String path) {
        long totalSpace = 0;
        try {
            StatFs stat = new StatFs(path);
            totalSpace = stat.getTotalBytes();
        } catch (Exception ex) {
        }
        return totalSpace;
    }

    /**
     * Treats two paths as one volume when both free and total byte counts agree. Two paths StatFs
     * cannot read both yield 0 and 0, so they also compare as the same storage.
     */
    public static boolean isOnSameStorage(File file1, File file2) {
        long file1FreeStorage = getFreeStorage(file1.getAbsolutePath());
        long file1TotalStorage = getTotalStorage(file1.getAbsolutePath());
        long file2FreeStorage = getFreeStorage(file2.getAbsolutePath());
        long file2TotalStorage = getTotalStorage(file2.getAbsolutePath());

        if (file1FreeStorage == file2FreeStorage && file1TotalStorage == file2TotalStorage) {
            return true;
        }
        return false;
    }

    public static void refreshFile(final File file) {
        refreshFile(file, null);
    }

    /**
     * Requests a media scan of one path; the completion listener scans the same path a second time
     * without a listener, then runs the callback.
     */
    public static void refreshFile(final File file, final SimpleCallback onScanCompletedCallback) {
        MediaScannerConnection.scanFile(MainApplication.getAppContext(),
                new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // If the file was removed before the scan finished, neither the second
                        // scan nor the callback happens.
                        if (file.exists()) {
                            MediaScannerConnection.scanFile(MainApplication.getAppContext(),
                                    new String[]{file.getAbsolutePath()}, null, null);

                            if (onScanCompletedCallback != null)
                                onScanCompletedCallback.call();
                        }
                    }
                }
        );
    }

    public static void refreshDir(File dir) {
        // A directory is refreshed indirectly: an empty ".tmp" file is created inside it, scanned,
        // and deleted in the scan callback.
        final File tmpFile = new File(FragmentTransactionHelper.joinPath(new StringBuilder().append(dir), File.separator, ".tmp"));
        try {
            // A creation failure is ignored; the file then does not exist at scan completion, so
            // refreshFile skips the callback and nothing is deleted.
            tmpFile.createNewFile();
        } catch (IOException ex) {
        }

        refreshFile(tmpFile, new SimpleCallback() {
            @Override
            public void call() {
                tmpFile.delete();
            }
        });
    }

    /**
     * Tries each persisted URI grant that allows writing and maps the file's parent directory into
     * it; the first tree that yields a directory wins, and null means no grant matched. Mapping
     * can create missing directories inside the tree.
     */
    public static DocumentFile getDocumentFileDir(Context context, File file) {
        DocumentFile documentFileDir = null;
        List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : persistedUriPermissions) {
            // Read-only grants are skipped because the result is used for deleting, renaming and
            // creating.
            if (uriPermission.isWritePermission()) {
                documentFileDir = createDocumentFileDir(context, uriPermission.getUri(), file.getParentFile());
                if (documentFileDir != null)
                    break;
            }
        }
        return documentFileDir;
    }

    /**
     * Maps a local directory into a granted tree by name, not by full path. Example: tree root
     * named "Tracks" and file /storage/sd/Tracks/gpx/old gives path [gpx, old], so gpx and then
     * old are found or created under the tree root.
     */
    public static DocumentFile createDocumentFileDir(Context context, Uri uri, File file) {
        // A null directory, such as the parent of a root path, gives null.
        if (file != null) {
            DocumentFile root = DocumentFile.fromTreeUri(context, uri);
            List<String> path = new ArrayList<>();
            DocumentFile fileWrapper = DocumentFile.fromFile(file);
            // Collect directory names up to the tree root, then walk down creating missing ones
            while (fileWrapper != null) {
                // The nearest ancestor whose name equals the tree root's name is taken as the
                // root; every name below it is inserted at the front, so the list ends ordered
                // from top to bottom.
                if (!fileWrapper.getName().equals(root.getName())) {
                    path.add(0, fileWrapper.getName());
                    file = file.getParentFile();
                    // Walking past the file system root without a name match ends the loop, and
                    // the method returns null.
                    fileWrapper = (file != null) ? DocumentFile.fromFile(file) : null;
                    continue;
                }
                DocumentFile documentFileDir = DocumentFile.fromTreeUri(context, uri);
                for (String dir : path) {
                    // Existing directories are reused, so repeated calls for the same path create
                    // nothing new.
                    DocumentFile dirDocumentFile = documentFileDir.findFile(dir);
                    if (dirDocumentFile == null) {
                        dirDocumentFile = documentFileDir.createDirectory(dir);
                    }
                    documentFileDir = dirDocumentFile;
                }
                return documentFileDir;
            }
        }
        return null;
    }

    /**
     * With an explicit tree URI the parent directory is mapped into that tree; without one every
     * persisted write grant is tried. The file itself is then looked up by name, so null means
     * either no directory or no such document.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri, File file) {
        DocumentFile documentDirFile = null;
        if (uri != null) {
            documentDirFile = createDocumentFileDir(context, uri, file.getParentFile());
        } else {
            documentDirFile = getDocumentFileDir(context, file);
        }
        if (documentDirFile != null)
            return documentDirFile.findFile(file.getName());
        else
            return null;
    }

    public static DocumentFile getDocumentFile(Context context, File file) {
        return getDocumentFile(context, null, file);
    }

    /**
     * Depth-first: a directory's children are deleted before the directory, because a non-empty
     * directory cannot be removed. The returned value reflects only the entry passed in, not its
     * children.
     */
    public static boolean deleteFile(Context context, File file) {
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null) {
                for (File dirFile : list)
                    deleteFile(context, dirFile);
            }
        }

        // The document tree is consulted only when java.io cannot delete, which covers storage the
        // app reaches only through a grant.
        if (!file.delete()) {
            DocumentFile documentFile = getDocumentFile(context, file);
            if (documentFile != null) {
                documentFile.delete();
            } else {
                return false;
            }
        }
        return true;
    }

    public static boolean renameFile(Context context, File oldFile, File newFile) {
        return renameFile(context, null, oldFile, newFile);
    }

    public static boolean renameFile(Context context, Uri uri, File oldFile, File newFile) {
        // The direct rename is tried first; the document route is used only when it fails.
        if (!oldFile.renameTo(newFile)) {
            DocumentFile documentFile = getDocumentFile(context, uri, oldFile);
            if (documentFile != null) {
                // A document already present under the new name is removed first so the rename
                // does not clash with it.
                DocumentFile newDocumentFile = getDocumentFile(context, uri, newFile);
                if (newDocumentFile != null)
                    newDocumentFile.delete();
                // The document route renames by name only, so the file stays in oldFile's
                // directory and newFile's parent is ignored.
                documentFile.renameTo(newFile.getName());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a block with a separator line, the app's version code and the crash time, then the
     * full cause chain. The stream passed in is closed here, so the caller cannot write to it
     * afterwards.
     */
    public static void writeExceptionLogFile(FileOutputStream logFile, Throwable exception) {
        int buildVersionCode = Util.getVersionCode(MainApplication.getAppContext());
        StringBuilder sb = new StringBuilder();
        sb.append("**********************\n");
        sb.append("** Build version code: ").append(buildVersionCode).append("\n");
        // formatTimeUni's underscores are turned into spaces to make the time readable in the log.
        sb.append("** Crash time: ").append(Unit.formatTimeUni(System.currentTimeMillis(), true).replace("_", " ")).append("\n");
        writeException(sb, exception);

        try {
            // getBytes uses the platform default charset.
            logFile.write(sb.toString().getBytes());
            logFile.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Appends class, message and every stack frame as "- Class.method(File:line)", then recurses
     * into the cause, so the outermost exception comes first.
     */
    public static void writeException(StringBuilder sb, Throwable throwable) {
        sb.append("** Exception class: ").append(throwable.getClass()).append("\n");
        sb.append("** Exception message: ").append(throwable.getMessage()).append("\n");
        sb.append("** Call Stack:\n");

        for (int i = 0; i < throwable.getStackTrace().length; i++) {
            sb.append("- ").append(throwable.getStackTrace()[i].getClassName()).append(".")
                .append(throwable.getStackTrace()[i].getMethodName()).append("(")
                    .append(throwable.getStackTrace()[i].getFileName()).append(":")
                    .append(throwable.getStackTrace()[i].getLineNumber()).append(")\n");
        }

        // Only the cause chain is followed; suppressed exceptions are not written.
        if (throwable.getCause() != null) {
            writeException(sb, throwable.getCause());
        }
    }

    public static String getWaypointPhotosDir(Context context) {
        // getExternalFilesDir falls back to the internal files directory, so the photo directory
        // ends up under whichever the context provides.
        String photoDirPath = FileSystem.getExternalFilesDir(context, null) + File.separator + FileSystem.WAYPOINT_PHOTOS_DIR;
        // mkDirs is called for its side effect; its result is discarded and the computed path is
        // returned either way.
        FileSystem.mkDirs(context, photoDirPath);
        return photoDirPath;
    }

    public static File createWaypointPhotoFile(Context context) {
        // The name comes from the current time, so two calls that format to the same time string
        // produce the same name.
        String fileName = Unit.formatTimeUni(System.currentTimeMillis(), true) + ".jpg";
        String dirPath = getWaypointPhotosDir(context);
        if (dirPath != null) {
            File file = new File(dirPath, fileName);
            try {
                // createNewFile returns false when the name is already taken, so the second call
                // in such a pair yields null instead of a shared file.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * A path counts as a waypoint photo only when it exists and its canonical path, lowercased,
     * starts with the photo directory's canonical path, lowercased. Canonicalising resolves ".."
     * and links, so a path that only textually starts inside the directory but leads out of it
     * does not pass.
     */
    public static boolean isWaypointPhotoFile(String dirPath, String filePath) {
        try {
            if (dirPath != null) {
                File file = new File(filePath);
                if (file.exists() && file.getCanonicalPath().toLowerCase().startsWith(new File(dirPath).getCanonicalPath().toLowerCase())) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isWaypointPhotoFile(Context context, String filePath) {
        String dirPath = getWaypointPhotosDir(context);
        if (dirPath != null) {
            return isWaypointPhotoFile(dirPath, filePath);
        }
        return false;
    }

    /**
     * Goes through every link of the waypoint but deletes only those inside the photo directory;
     * web links and files elsewhere are left, and the link list is not changed.
     */
    public static void deleteWaypointPhotoFiles(Context context, Waypoint waypoint) {
        String dirPath = getWaypointPhotosDir(context);
        if (dirPath != null) {
            for (int i = 0; i < waypoint.mLinks.size(); i++) {
                String path = waypoint.mLinks.get(i);
                deleteWaypointPhotoFile(dirPath, path);
            }
        }
    }

    public static void deleteWaypointPhotoFile(String dirPath, String filePath) {
        // The containment check guards the delete, so a link to a user's own file is never removed
        // here.
        if (isWaypointPhotoFile(dirPath, filePath)) {
            File file = new File(filePath);
            file.delete();
        }
    }

    public static void deleteWaypointPhotoFile(Context context, String filePath) {
        String dirPath = getWaypointPhotosDir(context);
        if (dirPath != null) {
            deleteWaypointPhotoFile(dirPath, filePath);
        }
    }

    public static String getTrackbookTrackFilesDir(Context context) {
        // Same pattern as the photo directory: a fixed subdirectory of the external files
        // directory, created on demand, with the computed path returned regardless of mkDirs.
        String tracksDirPath = FileSystem.getExternalFilesDir(context, null) + File.separator + FileSystem.TRACKBOOK_TRACKS_FILES_DIR;
        FileSystem.mkDirs(context, tracksDirPath);
        return tracksDirPath;
    }

    /**
     * Decides by extension alone, case-insensitively: "a.GPZ" is zipped, and the file's content is
     * not inspected.
     */
    public static boolean isTracksFileZipped(String filePath) {
        String fileExtension = getFileExtension(filePath);
        if (fileExtension.equalsIgnoreCase(".gpz") || fileExtension.equalsIgnoreCase(".kmz")) {
            return true;
        }
        return false;
    }

    public static Uri fixFileUri(Uri uri) {
        String path = uri.getPath();
        if (path != null && !path.startsWith(FILE_SCHEME)) {
            return Uri.parse(FILE_SCHEME + path);
        }
        return uri;
    }

    public static Bitmap decodeMarkerIconFile(Activity activity, String filePath, float dpScale) {
        // Target size is 32 dp times dpScale, truncated to whole dp before conversion: a scale of
        // 1.5 gives 48 dp, and 1.01 still gives 32 dp.
        int iconSize = Util.dpToPx(Util.getDisplayMetrics(activity), (int) (32 * dpScale));
        // The path variant subsamples by powers of two, so the icon comes out near the target size
        // rather than exactly at it.
        return decodeImageFile(filePath, iconSize, iconSize);
    }

    public static Bitmap decodeMarkerIconFile(Activity activity, String filePath) {
        return decodeMarkerIconFile(activity, filePath, 1.0f);
    }

    public static Bitmap decodeMarkerIconFile(Activity activity, InputStream is, float dpScale) {
        // The stream variant rescales, so the icon width matches the target exactly.
        int iconSize = Util.dpToPx(Util.getDisplayMetrics(activity), (int) (32 * dpScale));
        return decodeImageFile(is, iconSize, iconSize);
    }

    public static Bitmap decodeMarkerIconFile(Activity activity, InputStream is) {
        return decodeMarkerIconFile(activity, is, 1.0f);
    }

    /**
     * Decodes the whole image at full size and re-encodes it as PNG in memory. An undecodable file
     * makes decodeStream return null, and the following compress call throws, which ends in the
     * null return.
     */
    public static ByteArrayOutputStream decodeImageFile(String filePath) {
        FileInputStream fis = null;
        ByteArrayOutputStream baos;
        try {
            fis = new FileInputStream(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } catch (OutOfMemoryError ex) {
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return baos;
    }

    /**
     * Rescales while keeping the aspect ratio. Width is checked first and, if it differs, is
     * matched exactly with height derived: 64x32 into 48x48 gives 48x24 and height is not looked
     * at. Only when width already matches is height fixed: 48x96 gives 24x48.
     */
    public static Bitmap decodeImageFile(InputStream is, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        // A stream that cannot be decoded gives null, which is returned unchanged.
        if (bitmap != null) {
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            if (bitmap.getWidth() != width) {
                return Bitmap.createScaledBitmap(bitmap, width, (int) (width / ratio), true);
            }
            if (bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (height * ratio), height, true);
            }
        }
        return bitmap;
    }

    /**
     * Two passes: the first reads only the dimensions, the second decodes subsampled, so large
     * images are never held at full size.
     */
    public static Bitmap decodeImageFile(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Picks a power of two by halving until both halves fit. Example: 4000x3000 for 128x128 halves
     * to 2000x1500, then steps 2, 4, 8, 16; at 16 the halves are 125 and 93, so the image decodes
     * at 250x187. A failed bounds pass leaves sizes at -1, which keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Largest power of two that keeps both dimensions above the requested size
            while (halfHeight / inSampleSize > reqHeight || halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static boolean mkDirs(Context context, File dir) {
        try {
            // A directory that already exists counts as success and still gets a media refresh.
            if (!dir.exists() && !dir.mkdirs()) {
                // Fallback for storage java.io cannot write: the parent directory is mapped into a
                // granted tree, and only the last path component is created here.
                DocumentFile documentFile = getDocumentFileDir(context, dir);
                // If the tree already holds an entry of that name although java.io saw no
                // directory, false is returned.
                if (documentFile != null && documentFile.findFile(dir.getName()) == null) {
                    if (documentFile.createDirectory(dir.getName()) == null)
                        return false;
                } else {
                    return false;
                }
            } else {
                // The refresh makes a new or existing directory visible to the media scanner.
                FileSystem.refreshDir(dir);
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * On failure returns EXTERNAL_STORAGE_DIR in place of the requested path, so callers that use
     * the returned path end up writing there instead.
     */
    public static String mkDirs(Context context, String dirPath) {
        if (!mkDirs(context, new File(dirPath)))
            return AppSettings.EXTERNAL_STORAGE_DIR;
        else
            return dirPath;
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        File imageFile = new File(filePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imageFile);
            // JPEG uses quality 85; for other formats quality 100 is passed, which PNG ignores
            // because it is lossless.
            bitmap.compress(format, format == Bitmap.CompressFormat.JPEG ? 85 : 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            // Closes the stream on an exception so the file handle is not held; false is returned
            // only when an exception is thrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex2) {
                }
            }
            return false;
        }

        return true;
    }

    public static boolean saveInputStreamToFile(InputStream is, String filePath) {
        return saveInputStreamToFile(is, filePath, null);
    }

    /**
     * Copies in 4096-byte chunks, reports cumulative bytes to the callback about every 16384
     * bytes, and closes both streams on success and on failure, so the caller hands the input
     * stream over. A null input stream fails at the first read and returns false.
     */
    public static boolean saveInputStreamToFile(InputStream is, String filePath, SimpleCallbackParamReturn<Long, Boolean> copyingCallback) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(new File(filePath));

            byte[] buffer = new byte[4096];
            int read;

            long totalRead = 0;
            // Four buffers between reports; example: with full 4096-byte reads the callback sees
            // 16384, 32768, and so on.
            long nextCallbackCount = buffer.length * 4;

            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);

                if (copyingCallback != null) {
                    totalRead += read;
                    nextCallbackCount -= read;

                    if (nextCallbackCount <= 0) {
                        // The counter is reset rather than carrying the overshoot, so after a
                        // short read the next report comes a full 16384 bytes later.
                        nextCallbackCount = buffer.length * 4;
                        if (!copyingCallback.call(totalRead)) {
                            // Cancelling is done by throwing so the shared cleanup below deletes
                            // the partial file and closes both streams.
                            throw new RuntimeException("Saving of input stream was cancelled.");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A partially written file is removed so a failed or cancelled copy leaves nothing
            // behind under that name.
            try {
                File finishedFile = new File(filePath);
                if (finishedFile.exists()) {
                    finishedFile.delete();
                }
            } catch (Exception ex2) {
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex3) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex4) {
            }

            return false;
        }

        try {
            fos.close();
            is.close();
        } catch (Exception ex) {
        }

        return true;
    }

    public static boolean copyStream(InputStream is, OutputStream os) {
        return copyStream(is, os, null);
    }

    /**
     * Copies in 16384-byte chunks with a progress report after each 16384 bytes. Neither stream is
     * closed on success, so callers such as the zip bundling can keep writing to the output.
     * IOException gives false; other exceptions, including those from the callback, propagate.
     */
    public static boolean copyStream(InputStream is, OutputStream os, SimpleCallbackParamReturn<Long, Boolean> copyingCallback) {
        byte[] buffer = new byte[16384];
        int read;

        long totalRead = 0;
        long nextCallbackCount = buffer.length;

        try {
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);

                if (copyingCallback != null) {
                    totalRead += read;
                    nextCallbackCount -= read;

                    if (nextCallbackCount <= 0) {
                        nextCallbackCount = buffer.length;
                        if (!copyingCallback.call(totalRead)) {
                            // On cancel only the input is closed; the output stays open and is
                            // left to the caller.
                            is.close();
                            return false;
                        }
                    }
                }
            }

            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static boolean copyFile(File src, File dst) {
        // The result of mkdirs is not checked; a missing parent shows up as a failure when the
        // destination is created.
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }

        if (!dst.exists()) {
            try {
                // Creating dst first means a destination that cannot be created is reported before
                // the source is opened; if the source then fails, an empty dst remains.
                dst.createNewFile();
            } catch (IOException ex) {
                return false;
            }
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            // Opening the output stream truncates an existing destination before the transfer.
            outChannel = new FileOutputStream(dst).getChannel();
            // Transfers from position 0 up to the source size reported at this moment.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException ex) {
            return false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException ex) {
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException ex) {
                }
            }
        }

        return true;
    }

    /**
     * Writes a single-entry zip of the source to destFile. When the destination's parent is
     * writable through java.io the file is written directly and scanned; otherwise a document is
     * created in a granted tree and written through the content resolver. destFile is returned on
     * success in both cases, null otherwise.
     */
    public static File compressFile(Context context, File sourceFile, File destFile) {
        InputStream is = null;
        OutputStream os = null;

        // canWriteFile creates a missing destination as an empty file; when the probe fails the
        // document route in the else branch is tried.
        if (destFile.getParentFile() != null && canWriteFile(destFile)) {
            try {
                is = new FileInputStream(sourceFile);
                os = new FileOutputStream(destFile.getAbsolutePath());

                // compress closes the output through the zip stream, so no extra close is needed
                // here on success.
                if (compress(is, os, getEntryNameForCompressedFile(destFile.getName()))) {
                    FileSystem.refreshFile(destFile);
                    return destFile;
                }
            } catch (Exception ex) {
                // On an exception the partial archive is removed; the input is closed again in
                // finally, which has no further effect on an already closed stream.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex2) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex2) {
                    }
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        } else {
            DocumentFile documentDir = getDocumentFileDir(context, destFile);
            if (documentDir != null) {
                // An empty MIME type is passed together with the destination's name.
                DocumentFile documentFile = documentDir.createFile("", destFile.getName());
                if (documentFile != null) {
                    try {
                        is = new FileInputStream(sourceFile);
                        os = context.getContentResolver().openOutputStream(documentFile.getUri());

                        if (os != null) {
                            // The entry name is derived from the name of the created document.
                            if (compress(is, os, getEntryNameForCompressedFile(documentFile.getName()))) {
                                return destFile;
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only .gpx and .kml sources, case-insensitively, get a sibling archive: /a/track.gpx becomes
     * /a/track.gpz holding doc.gpx. Other extensions and missing files give null; the source is
     * kept.
     */
    public static File compressGpxKmlFile(Context context, File file) {
        String compressedFilePath = getNameForCompressedFile(file.getAbsolutePath());
        if (file.exists() && compressedFilePath != null) {
            return compressFile(context, file, new File(compressedFilePath));
        }

        return null;
    }

    public static void cleanDir(String dirPath, boolean withSubDirs) {
        cleanDir(dirPath, withSubDirs, null);
    }

    /**
     * Deletes entries inside dirPath but not dirPath itself. Without withSubDirs only plain files
     * go and subdirectories are neither entered nor removed; a null or unreadable directory does
     * nothing.
     */
    public static void cleanDir(String dirPath, boolean withSubDirs, FileCondition condition) {
        if (dirPath != null) {
            File[] tmpDirFiles = new File(dirPath).listFiles();
            if (tmpDirFiles != null) {
                for (File tmpFile : tmpDirFiles) {
                    // The condition is asked about each entry; a rejected directory is skipped
                    // entirely, including its contents.
                    if (tmpFile.exists() && (condition == null || condition.onFileCondition(tmpFile))) {
                        if (withSubDirs && tmpFile.isDirectory()) {
                            // Recursion runs first so the subdirectory's accepted entries are
                            // handled before the subdirectory is deleted.
                            cleanDir(tmpFile.getAbsolutePath(), true, condition);
                        }

                        if (!tmpFile.isDirectory() || withSubDirs)
                            FileSystem.deleteFile(MainApplication.getAppContext(), tmpFile);
                    }
                }
            }
        }
    }

    public static int getDirSize(String dirPath, boolean withSubDirs) {
        return getDirSize(dirPath, withSubDirs, null);
    }

    /**
     * Sums byte lengths of plain files passing the condition; directories add nothing themselves
     * and are counted through recursion only when withSubDirs is set. A null or unreadable
     * directory gives 0.
     */
    public static int getDirSize(String dirPath, boolean withSubDirs, FileCondition condition) {
        int size = 0;
        if (dirPath != null) {
            File[] tmpDirFiles = new File(dirPath).listFiles();
            if (tmpDirFiles != null) {
                for (File tmpFile : tmpDirFiles) {
                    if (tmpFile.exists() && (condition == null || condition.onFileCondition(tmpFile))) {
                        if (withSubDirs && tmpFile.isDirectory()) {
                            // A subdirectory must pass the condition to be entered, and the same
                            // condition is applied inside it.
                            size += getDirSize(tmpFile.getAbsolutePath(), true, condition);
                        }

                        if (!tmpFile.isDirectory()) {
                            size += tmpFile.length();
                        }
                    }
                }
            }
        }
        return size;
    }

    public static String getMapScreenshotName(boolean ext) {
        // Example shape: "map_" plus the time from formatTimeUni plus ".jpg" when ext is true.
        return "map_" + Unit.formatTimeUni(System.currentTimeMillis(), true) + (ext ? ".jpg" : "");
    }

    public static String getMapScreenshotName() {
        return getMapScreenshotName(true);
    }

    /**
     * Resolves one link of a tracks file to a source, copies it into the open zip as "files/" plus
     * its file name, and returns that entry name so the caller can rewrite the link; null when no
     * source could be opened.
     */
    public static String addFileToZipOutputStream(ZipOutputStream zos, TracksFile parentFile,
        File parentFilePathOnClient, String filePath, boolean deleteFile) {
        File fileOnClient = null;
        String zipFileLink = null;
        try {
            // A link that is not an absolute URI is resolved against the directory holding the
            // tracks file on the device.
            URI uri = new URI(LinkEncoder.encoder.encode(filePath));
            if (!uri.isAbsolute()) {
                fileOnClient = new File(parentFilePathOnClient.getParentFile(), filePath);
            } else {
                fileOnClient = new File(uri.getPath());
            }
            // Entries are flattened to the file name, so links in different directories share the
            // "files" folder of the archive.
            zipFileLink = "files" + File.separator + fileOnClient.getName();

        } catch (URISyntaxException ex) {
            // A link that cannot be parsed keeps its raw text as entry name, and since no local
            // file is set it can only be found inside the source archive.
            zipFileLink = filePath;
        }

        InputStream tracksFilesIS = null;
        if (fileOnClient != null && fileOnClient.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileOnClient);
                tracksFilesIS = fis;
            } catch (Exception ex) {
            }
        } else {
            // When nothing exists on disk, the link is looked up inside the tracks file's own path
            // as a zip, which covers links of an already zipped file.
            tracksFilesIS = getInputStreamForPathInZipFile(parentFile.mFilePath, filePath);
        }

        if (tracksFilesIS != null) {
            try {
                zos.putNextEntry(new java.util.zip.ZipEntry(zipFileLink));
                // copyStream leaves the zip stream open, which is what allows further entries to
                // follow.
                FileSystem.copyStream(tracksFilesIS, zos);
                zos.closeEntry();
            } catch (Exception ex) {
            }

            try {
                tracksFilesIS.close();
            } catch (Exception ex) {
            }

            // The local source is removed only when deleteFile is set and the copy came from disk,
            // never from an archive entry.
            if (fileOnClient != null && fileOnClient.exists() && deleteFile)
                fileOnClient.delete();

            return zipFileLink;
        }

        return null;
    }

    /**
     * Three passes over the model: file-level links, each track's links, and each waypoint's icon
     * and links. Every link that is copied is replaced in place by its entry path, so the model
     * written afterwards points into the archive; links that could not be copied keep their value.
     */
    public static void addFilesToZipOutputStream(ZipOutputStream zos, TracksFile tracksFile, File tracksFilePathOnClient, boolean deleteFiles) {
        String destPath;
        for (int i = 0; i < tracksFile.mLinks.size(); i++) {
            String link = tracksFile.mLinks.get(i);

            destPath = addFileToZipOutputStream(zos, tracksFile, tracksFilePathOnClient, link, deleteFiles);
            if (destPath != null) {
                tracksFile.mLinks.set(i, destPath);
            }
        }

        for (int i = 0; i < tracksFile.mTracks.size(); i++) {
            Track track = tracksFile.mTracks.get(i);

            for (int j = 0; j < track.mLinks.size(); j++) {
                String link = track.mLinks.get(j);

                destPath = addFileToZipOutputStream(zos, tracksFile, tracksFilePathOnClient, link, deleteFiles);
                if (destPath != null) {
                    track.mLinks.set(j, destPath);
                }
            }
        }

        for (int i = 0; i < tracksFile.mWaypoints.size(); i++) {
            Waypoint waypoint = tracksFile.mWaypoints.get(i);

            String icon = waypoint.mIcon;
            // An icon that names a built-in drawable resource is not a file, so only icons with no
            // drawable id are copied.
            if (icon != null && Util.getDrawableId(MainApplication.getAppContext(), icon) == 0) {
                destPath = addFileToZipOutputStream(zos, tracksFile, tracksFilePathOnClient, icon, deleteFiles);
                if (destPath != null) {
                    waypoint.mIcon = destPath;
                }
            }

            for (int j = 0; j < waypoint.mLinks.size(); j++) {
                String link = waypoint.mLinks.get(j);

                destPath = addFileToZipOutputStream(zos, tracksFile, tracksFilePathOnClient, link, deleteFiles);
                if (destPath != null) {
                    waypoint.mLinks.set(j, destPath);
                }
            }
        }
    }

    /**
     * Writes one zip entry containing all of the input. The output is closed through the zip
     * stream in every case; the input is closed here only on failure, so callers close it after
     * success.
     */
    public static boolean compress(InputStream is, OutputStream os, String entryName) {
        ZipOutputStream zos = getZipOutputStream(os, entryName);

        if (zos != null) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(is, 1024);

                int bytesRead;
                byte[] bytesIn = new byte[1024];

                // Copies in 1024-byte chunks through the buffered input.
                while ((bytesRead = bis.read(bytesIn, 0, bytesIn.length)) != -1) {
                    zos.write(bytesIn, 0, bytesRead);
                }
                // Closing here writes the archive directory, so a failure counts as an error.
                zos.close();
            } catch (Exception ex) {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ex2) {
                    }
                }
                return false;
            } finally {
                try {
                    // Closing again in finally also covers the failure path; a second close of an
                    // already closed zip stream has no further effect.
                    zos.close();
                } catch (Exception ex) {
                }
            }

            return true;
        } else {
            // getZipOutputStream failed, so nothing was written.
            return false;
        }
    }

    /**
     * Opening the file truncates any existing content; any failure gives null.
     */
    public static ZipOutputStream getZipOutputStream(File destFile, String entryName) {
        try {
            FileOutputStream destFos = new FileOutputStream(destFile.getAbsolutePath());
            return getZipOutputStream(destFos, entryName);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a buffered zip stream with the entry already opened when entryName is given; with a
     * null name the caller must call putNextEntry before writing. On failure the zip stream is
     * closed, which also closes os, and null is returned.
     */
    public static ZipOutputStream getZipOutputStream(OutputStream os, String entryName) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(os));
            if (entryName != null) {
                zos.putNextEntry(new ZipEntry(entryName));
            }
        } catch (Exception ex) {
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception exx) {
                }
            }
            return null;
        }

        return zos;
    }

    /**
     * Swaps the extension, keeping the path: "/a/Track.GPX" gives "/a/Track.gpz", with the new
     * extension always lowercase. Any other extension gives null.
     */
    public static String getNameForCompressedFile(String filePath) {
        String fileExtension = FileSystem.getFileExtension(filePath);

        if (fileExtension.equalsIgnoreCase(".gpx") || fileExtension.equalsIgnoreCase(".kml")) {
            String compressedFileName = null;

            if (fileExtension.equalsIgnoreCase(".gpx")) {
                compressedFileName = FileSystem.getFileNameWithoutExtension(filePath) + ".gpz";
            } else if (fileExtension.equalsIgnoreCase(".kml")) {
                compressedFileName = FileSystem.getFileNameWithoutExtension(filePath) + ".kmz";
            }

            return compressedFileName;
        }
        return null;
    }

    /**
     * The entry name inside the archive: .gpz holds doc.gpx and .kmz holds doc.kml; any other name
     * is used unchanged as the entry name.
     */
    public static String getEntryNameForCompressedFile(String compresedFileName) {
        String fileExtension = FileSystem.getFileExtension(compresedFileName);

        if (fileExtension.equalsIgnoreCase(".gpz")) {
            return "doc.gpx";
        } else if (fileExtension.equalsIgnoreCase(".kmz")) {
            return "doc.kml";
        }
        return compresedFileName;
    }

    /**
     * Includes the dot and counts only a dot after the last separator: "/a/b.gpx" gives ".gpx",
     * "/a.b/c" gives "" and "/a/.hidden" gives ".hidden".
     */
    public static String getFileExtension(String filePath) {
        int dotIndex = filePath.lastIndexOf(".");
        if (dotIndex > filePath.lastIndexOf(File.separator)) {
            return filePath.substring(dotIndex);
        }
        return "";
    }

    /**
     * Keeps the directory part: "/x/y.gpx" gives "/x/y". A path with no extension gives "", not
     * the input, so a name without a dot never equals a non-empty link in the zip lookup.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int dotIndex = filePath.lastIndexOf(".");
        if (dotIndex > filePath.lastIndexOf(File.separator)) {
            return filePath.substring(0, dotIndex);
        }
        return "";
    }

    /**
     * Treats basePath as a directory and walks up with ".." then down to the target. Example: base
     * "/a/b/c" and target "/a/d/e.gpx" share "" and "a", giving "../../d/e.gpx".
     */
    public static String getRelativePath(String basePath, String targetPath) {
        String[] baseParts = basePath.split(File.separator);
        String[] targetParts = targetPath.split(File.separator);
        int length = baseParts.length < targetParts.length ? baseParts.length : targetParts.length;

        int lastCommonIndex = -1;
        // For absolute paths the empty first segment always matches, so null is returned only when
        // the first segments differ.
        for (int i = 0; i < length && baseParts[i].equals(targetParts[i]); i++) {
            lastCommonIndex = i;
        }

        if (lastCommonIndex == -1) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        int index = lastCommonIndex + 1;
        for (int i = index; i < baseParts.length; i++) {
            // Empty segments from doubled or trailing separators do not add a "..".
            if (baseParts[i].length() > 0) {
                sb.append(".." + File.separator);
            }
        }
        for (; index < targetParts.length - 1; index++) {
            sb.append(targetParts[index] + File.separator);
        }
        return sb.append(targetParts[targetParts.length - 1]).toString();
    }

    /**
     * Returns a file name, not a path, that is free in dirPath: "track.gpx" is kept if free,
     * otherwise "track(1).gpx", "track(2).gpx" and so on.
     */
    public static String getResolvedDuplicationName(String dirPath, String fileName) {
        File file = new File(FragmentTransactionHelper.joinPath(FragmentTransactionHelper.newStringBuilder(dirPath), File.separator, fileName));
        int dotIndex = fileName.lastIndexOf(".");
        String name;
        String extension;
        // The last dot splits name from extension, so "a.b.gpx" becomes "a.b(1).gpx" and "notes"
        // becomes "notes(1)".
        if (dotIndex > -1) {
            name = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        } else {
            extension = "";
            name = fileName;
        }

        int i = 1;
        try {
            // Append "(n)" before the extension until the name is free
            while (file.exists()) {
                fileName = name + "(" + i + ")" + extension;
                file = new File(dirPath + File.separator + fileName);
                i++;
            }
        } catch (Exception ex) {
        }
        return fileName;
    }

    public static String getDecodedPathWithScheme(Uri uri) {
        if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")))
            return uri.toString();

        String path = "";
        path += (uri.getScheme() != null) ? uri.getScheme() + "://" : "";
        path += (uri.getAuthority() != null) ? uri.getAuthority() : "";
        path += uri.getPath();
        return path;
    }

    public static String getEncodedPathWithScheme(Uri uri) {
        return Uri.encode(uri.toString(), "/:");
    }

    public static String getMimeType(String filePath) {
        String mimeType = null;
        // The extension is taken from the path as a URL, so the MIME type comes from the name
        // alone; an extension the map does not know gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public static InputStream getInputStreamFromUriString(Context context, String uriString) throws FileNotFoundException {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        // Only the content scheme goes through the resolver; every other string, whatever its
        // scheme, is opened as a plain file path.
        if (scheme != null && scheme.equals("content")) {
            return context.getContentResolver().openInputStream(uri);
        }
        File file = new File(uriString);
        return new FileInputStream(file);
    }

    public static String getLocalPathForLink(String filePath, String link) {
        return getLocalPathForLink(filePath, link, true);
    }

    public static String getLocalPathForLink(String filePath, String link, boolean mustExist) {
        try {
            // Decoding and then encoding makes the link parse as a URI whether it arrived raw or
            // percent-encoded; getPath then returns the decoded text.
            link = Uri.decode(link);
            link = Uri.encode(link);
            URI uri = new URI(link);
            String path;
            if (!uri.getPath().startsWith("/") && !uri.getPath().startsWith("file:///")) {
                File file = new File(filePath);
                if (file.getParent() != null) {
                    path = file.getParent() + File.separator + uri.getPath();
                } else {
                    // A filePath with no parent makes relative links resolve against the root.
                    path = File.separator + uri.getPath();
                }
            } else {
                path = uri.getPath();
            }

            if (path == null) {
                return null;
            }

            File linkFile = new File(path);
            if (!mustExist || linkFile.exists()) {
                try {
                    return linkFile.getCanonicalPath();
                } catch (IOException ex) {
                }
            }
        } catch (URISyntaxException ex) {
        }

        if (mustExist) {
            return null;
        }
        // On a parse or canonicalisation failure, a caller that allowed missing files gets back
        // the re-encoded link rather than the original text.
        return link;
    }

    public static InputStream getInputStreamForPathInZipFile(String filePath, String fileLink) {
        return getInputStreamForPathInZipFile(filePath, fileLink, false);
    }

    /**
     * The ZipFile is not closed here because closing it would also close the returned entry
     * stream; it stays open as long as the caller uses that stream. Any failure, including a path
     * that is not a zip, gives null.
     */
    public static InputStream getInputStreamForPathInZipFile(String filePath, String fileLink, boolean ignoreExtension) {
        try {
            ZipFile zipFile = new ZipFile(filePath);
            InputStream is = getZipEntryInputStream(zipFile, fileLink, ignoreExtension);
            if (is != null) {
                return is;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Whether the zip file holds an entry for the link; the zip file is closed again.
     */
    public static boolean existsInZipFile(String filePath, String fileLink) {
        // Closing the ZipFile also invalidates the entry stream, so only whether an entry was
        // found is reported.
        try (ZipFile zipFile = new ZipFile(filePath)) {
            return getZipEntryInputStream(zipFile, fileLink, false) != null;
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * Finds the zip entry a link refers to: an exact name match first, then the first entry in
     * archive order whose name without extension equals the link, so "icons/flag" finds
     * "icons/flag.png". With ignoreExtension only entries ending in lowercase .png, .jpeg or .jpg
     * qualify in that second step.
     */
    public static InputStream getZipEntryInputStream(ZipFile zipFile, String fileLink, boolean ignoreExtension) {
        try {
            // Same decode-then-encode round trip as getLocalPathForLink, so raw and encoded links
            // give the same lookup path.
            fileLink = Uri.encode(Uri.decode(fileLink));
            URI uri = new URI(fileLink);
            String linkPath = uri.getPath();
            // A leading "./" is stripped because zip entry names carry no such prefix.
            if (linkPath.startsWith("./"))
                linkPath = linkPath.substring(2);

            ZipEntry entry = zipFile.getEntry(linkPath);
            if (entry == null) {
                @SuppressWarnings("unchecked")
                Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>) zipFile.entries();
                while (zipEntries.hasMoreElements()) {
                    entry = zipEntries.nextElement();
                    if ((ignoreExtension && (entry.getName().endsWith(".png") || entry.getName().endsWith(".jpeg") || entry.getName().endsWith(".jpg")) &&
                            linkPath.equals(getFileNameWithoutExtension(entry.getName()))) ||
                            (!ignoreExtension && linkPath.equals(getFileNameWithoutExtension(entry.getName())))) {
                        return zipFile.getInputStream(entry);
                    }
                }
            } else if (linkPath.equals(entry.getName())) {
                return zipFile.getInputStream(entry);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Takes the first entry in archive order, whatever its name, which suits the single-entry
     * archives compress writes. An empty archive makes nextElement throw, giving null.
     */
    public static BufferedInputStream getBufferedInputStreamFromZipFile(ZipFile zipFile) {
        try {
            Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>) zipFile.entries();
            ZipEntry zipEntry = zipEntries.nextElement();
            return new BufferedInputStream(zipFile.getInputStream(zipEntry));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Tries the URI as given, then re-encoded, then decoded, returning the first saved path or
     * null when all three fail.
     */
    public static String saveFileFromContentUriRobust(Context context, Uri uri, String saveDir) {
        String filePath = saveFileFromContentUri(context, uri, saveDir);
        if (filePath == null) {
            filePath = saveFileFromContentUri(context, Uri.parse(getEncodedPathWithScheme(uri)), saveDir);
            if (filePath == null) {
                filePath = saveFileFromContentUri(context, Uri.parse(getDecodedPathWithScheme(uri)), saveDir);
            }
        }
        return filePath;
    }

    /**
     * Copies the content behind a URI into saveDir under a free, track-type name and returns the
     * full path, or null. Example: a display name "route.xml" is saved as "route.xml.gpx", and no
     * name at all as "no_name.gpx".
     */
    public static String saveFileFromContentUri(Context context, Uri contentUri, String saveDir) {
        String fileName = null;
        String filePath = null;
        String resolvedFileName = null;
        try {
            fileName = getFileNameFromContentUri(context, contentUri);
            if (fileName != null)
                fileName = new File(fileName).getName();
            if (fileName == null || fileName.isEmpty())
                fileName = "no_name";

            String fileExtension = FileSystem.getFileExtension(fileName);
            // Names without a recognised track extension get ".gpx" appended, so the filter check
            // below sees a track file.
            if (!fileExtension.equalsIgnoreCase(".gpx") && !fileExtension.equalsIgnoreCase(".gpz")
                    && !fileExtension.equalsIgnoreCase(".kml") && !fileExtension.equalsIgnoreCase(".kmz")
                    && !fileExtension.equalsIgnoreCase(".loc")) {
                fileName = fileName.concat(".gpx");
            }

            if (!FileBrowserFilterTypeFiles.filePathContainsFilterType(FileBrowserFilterType.TRACKS, fileName))
                return null;

            // mkDirs may replace saveDir with EXTERNAL_STORAGE_DIR when the requested directory
            // cannot be created; the file then goes there.
            saveDir = mkDirs(context, saveDir);
            // The resolved name is free at this moment, so the delete on failure below can only
            // affect a file written by this call.
            resolvedFileName = getResolvedDuplicationName(saveDir, fileName);
            filePath = saveDir + File.separator + resolvedFileName;

            InputStream is = context.getContentResolver().openInputStream(contentUri);
            // saveInputStreamToFile closes the stream and removes a partial file itself when it
            // fails.
            if (!FileSystem.saveInputStreamToFile(is, filePath)) {
                return null;
            }
        } catch (Exception ex) {
            if (filePath != null)
                new File(filePath).delete();
            return null;
        }

        return filePath;
    }

    /**
     * Resolves a URI to a local path. Document URIs are handled for the external storage,
     * downloads and media providers; other URIs go through the _data column for content or the
     * path for file. Anything else, and any exception, gives null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.externalstorage.documents")) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    // Only the primary volume is mapped: "primary:Download/a.gpx" becomes the
                    // external storage directory plus "/Download/a.gpx"; other volumes fall
                    // through to null.
                    if (split[0].equalsIgnoreCase("primary"))
                        return Environment.getExternalStorageDirectory() + File.separator + split[1];

                } else if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The document id must be numeric; otherwise Long.valueOf throws and the outer
                    // catch returns null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumnRobust(context, contentUri, null, null);

                } else if (uri.getAuthority() != null && uri.getAuthority().equals("com.android.providers.media.documents")) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    // The id's prefix selects the media collection; any type other than image,
                    // video or audio leaves it null and the lookup fails, giving null.
                    Uri contentUri = null;
                    if (type.equals("image")) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (type.equals("video")) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if (type.equals("audio")) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return getDataColumnRobust(context, contentUri, "_id=?", new String[] {
                            split[1]
                    });
                }
            } else {
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {
                    return getDataColumnRobust(context, uri, null, null);

                } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
                    return uri.getPath();
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public static String getFilePathFromUriRobust(Context context, Uri uri) {
        String filePath = getFilePathFromUri(context, uri);
        if (filePath == null) {
            filePath = getFilePathFromUri(context, Uri.parse(getEncodedPathWithScheme(uri)));
            if (filePath == null) {
                filePath = getFilePathFromUri(context, Uri.parse(getDecodedPathWithScheme(uri)));
            }
        }
        return filePath;
    }

    public static String getFileNameFromContentUriRobust(Context context, Uri uri) {
        String fileName = getFileNameFromContentUri(context, uri);
        if (fileName == null) {
            fileName = getFileNameFromContentUri(context, Uri.parse(getEncodedPathWithScheme(uri)));
            if (fileName == null) {
                fileName = getFileNameFromContentUri(context, Uri.parse(getDecodedPathWithScheme(uri)));
            }
        }
        return fileName;
    }

    /**
     * For content URIs reads the display name from the first row; an empty result makes getString
     * throw, which is caught and yields null. Other URIs give their last decoded path segment, or
     * null when there is none.
     */
    public static String getFileNameFromContentUri(Context context, Uri uri) {
        String fileName = null;
        if (uri.getScheme().equals("content")) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[] {
                        MediaStore.Images.Media.DISPLAY_NAME
                }, null, null, null);
                if (cursor == null)
                    return null;

                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        fileName = cursor.getString(columnIndex);
                    }
                } finally {
                    // The cursor is closed even when reading the column throws.
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        } else {
            List<String> uriPath = uri.getPathSegments();
            if (uriPath.size() > 0) {
                fileName = uriPath.get(uriPath.size() - 1);
            }
        }

        return fileName;
    }

    /**
     * Same three-attempt retry as the other robust methods: the URI as given, then re-encoded,
     * then decoded.
     */
    public static String getDataColumnRobust(Context context, Uri uri, String selection, String[] selectionArgs) {
        String dataColumn = getDataColumn(context, uri, selection, selectionArgs);
        if (dataColumn == null) {
            dataColumn = getDataColumn(context, Uri.parse(getEncodedPathWithScheme(uri)), selection, selectionArgs);
            if (dataColumn == null) {
                dataColumn = getDataColumn(context, Uri.parse(getDecodedPathWithScheme(uri)), selection, selectionArgs);
            }
        }
        return dataColumn;
    }

    /**
     * Reads the _data column of the first row. A null cursor, no rows, a missing column or any
     * exception give null, and the cursor is closed in finally in every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null)
                return null;

            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Makes a name usable as a file name: accents stripped, lowercased with the app locale, spaces
     * to underscores, and everything outside a-z, digits, "-" and "_" dropped. Example: "Café Noir
     * #2" gives "cafe_noir_2"; a name written entirely in another script gives "".
     */
    private static String tracksFileElementNameToFileName(String name) {
        String fileName = StringUtils.stripAccents(name).toLowerCase(AppSettings.LOCALE);
        fileName = fileName.replace(" ", "_");
        return fileName.replaceAll("[^a-z0-9-_]", "");
    }

    /**
     * An empty sanitised result falls back to the localised default waypoint name, which is
     * returned as it is, without sanitising.
     */
    public static String waypointNameToFileName(Context context, String waypointName) {
        String fileName = tracksFileElementNameToFileName(waypointName);
        if (!fileName.equals("")) {
            return fileName;
        } else {
            return context.getString(R.string.default_waypoint_name);
        }
    }

    /**
     * Same rule as for waypoints, with the default track name as fallback.
     */
    public static String trackNameToFileName(Context context, String trackName) {
        String fileName = tracksFileElementNameToFileName(trackName);
        if (!fileName.equals("")) {
            return fileName;
        } else {
            return context.getString(R.string.default_track_name);
        }
    }
}
