/*
 * Shared base for screens that show a tracks file's metadata, a horizontal strip of image
 * thumbnails, and actions to export the file or save and share a screenshot of the page. A
 * subclass inflates its layout through the four-argument onCreateView, which binds every view
 * field the other methods use, and then calls showTrackFileInformation and one of the showImages
 * overloads. Thumbnails come from an ImageLoaderTask callback into addImage, which posts list and
 * view changes to the UI thread. Export and screenshot saving first try a direct write. If that
 * fails, they launch a storage access request chosen by platform level, and onActivityResult
 * resumes the work using the request code. Tasks are cancelled and bitmaps recycled in
 * onDestroyView.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.ImageGalleryActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import com.velsarel.android.app.gpxviewer.worker.ImageLoaderTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AlertDialog;
import unnamed.IndexedKeyBuilder;

/**
 * Abstract base that registers itself as both the completion and the failure listener of every
 * ExportTracksFileTask it starts. Subclasses provide drawViewToBitmap(View) for rendering and
 * showOptionsContextMenu for the menu icon. They also override getTracksFile when export is
 * needed, because the version here returns null.
 */
public abstract class InfoBaseFragment extends InfoBaseBaseFragment implements ExportTracksFileTask.OnCompleteListener,
        ExportTracksFileTask.OnFailureListener
{

    /**
     * Height in dp of every thumbnail in the image strip. Widths are scaled from it by each
     * bitmap's aspect ratio, and it also bounds the square decode size for plain image files in
     * addImage.
     */
    public static final int IMAGE_HEIGHT = 150;

    public static final String FAB_STATE_EXPORT = "FAB_STATE_EXPORT";
    public static final String FAB_STATE_UPLOAD = "FAB_STATE_UPLOAD";

    /**
     * Values stored under EXTRA_ACTION in the result intent handed back to the calling activity.
     * Value 0 is sent when a long-pressed thumbnail carries usable coordinates, and value 1 is
     * sent by showFileBrowser.
     */
    public static final int VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO = 0;
    public static final int VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER = 1;
    public static final int VALUE_EXTRA_ACTION_CLOSE_FILES = 2;

    /**
     * Extra keys of that result intent. The focus-marker extras hold a title string and latitude
     * and longitude as doubles parsed from image metadata.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    public static final String EXTRA_FOCUS_MARKER_TITLE = "EXTRA_FOCUS_MARKER_TITLE";
    public static final String EXTRA_FOCUS_MARKER_LAT = "EXTRA_FOCUS_MARKER_LAT";
    public static final String EXTRA_FOCUS_MARKER_LNG = "EXTRA_FOCUS_MARKER_LNG";

    /**
     * Runs runtime storage permission requests below API 30. onRequestPermissionsResult forwards
     * results to it so that the listeners given in exportTracksFileAskPermission fire.
     */
    protected RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();

    /**
     * Root of the inflated layout; every view field below is looked up from it in onCreateView.
     */
    protected View mView = null;

    /**
     * mRelativeLayoutInfo is the content that drawViewToBitmap() renders, so everything inside it
     * appears in screenshots.
     */
    protected ScrollView mScrollViewInfo = null;
    protected RelativeLayout mRelativeLayoutInfo = null;
    private LinearLayout mLinearLayoutFileInformationSection = null;
    private LinearLayout mLinearLayoutTrackFileInformationName = null;
    private LinearLayout mLinearLayoutTrackFileInformationDescription = null;
    private LinearLayout mLinearLayoutTrackFileInformationCreator = null;
    private LinearLayout mLinearLayoutTrackFileInformationAuthor = null;
    private LinearLayout mLinearLayoutTrackFileInformationCopyright = null;
    private LinearLayout mLinearLayoutTrackFileInformationUtcTime = null;
    private LinearLayout mLinearLayoutTrackFileInformationKeywords = null;
    private LinearLayout mLinearLayoutTrackFileInformationLinks = null;
    private TextView mTextViewTrackFileInformationCreatorLabel = null;
    private TextView mTextViewTrackFileInformationUtcTimeLabel = null;
    private TextView mTextViewTrackFileInformationFileNameValue = null;
    private TextView mTextViewTrackFileInformationFilePathValue = null;
    private TextView mTextViewTrackFileInformationXmlSchemaVersionValue = null;
    private TextView mTextViewTrackFileInformationNameValue = null;
    /**
     * The description is shown as HTML in a WebView. Navigation is blocked by the client set in
     * showTrackFileInformation.
     */
    private WebView mWebViewTrackFileInformationDescriptionValue = null;
    private TextView mTextViewTrackFileInformationCreatorValue = null;
    private TextView mTextViewTrackFileInformationAuthorValue = null;
    private TextView mTextViewTrackFileInformationCopyrightValue = null;
    private TextView mTextViewTrackFileInformationUtcTimeValue = null;
    private TextView mTextViewTrackFileInformationKeywordsValue = null;
    private TextView mTextViewTrackFileInformationLinksValue = null;
    /**
     * Menu icon, made invisible only while a screenshot is drawn.
     */
    private ImageView mImageViewMenu = null;
    /**
     * The image strip. The outer layout is shown and hidden as a whole, the container holds one
     * ImageView per thumbnail, and the progress bar stays visible until the loader finishes.
     */
    private RelativeLayout mRelativeLayoutImages = null;
    private HorizontalScrollView mScrollViewImages = null;
    private LinearLayout mLinearLayoutImagesContainer = null;
    private ProgressBar mProgressBarImages = null;
    /**
     * Parallel lists in insertion order: index i of mLinks, mLinksMetadata and mImageBitmaps
     * describes the same thumbnail. They are appended only on the UI thread in addImage, and
     * cleared when showImages starts a new load.
     */
    private ArrayList<String> mLinks = new ArrayList<>();
    private ArrayList<String> mLinksMetadata = new ArrayList<>();
    private ArrayList<Bitmap> mImageBitmaps = new ArrayList<>();

    /**
     * True between onResume and onPause.
     */
    protected boolean mIsApplicationInForeground = false;

    /**
     * Target of a screenshot save that had to wait for a storage access request.
     * screenshotImageSave sets it before launching the request, and onActivityResult reads it for
     * request codes 1010 and 1019 to complete the write.
     */
    protected File mSaveScreenshotFile = null;

    /**
     * Background tasks kept so that onDestroyView can cancel them. The export task is also checked
     * in exportTracksFile so that a second export does not start while one is RUNNING.
     */
    private ImageLoaderTask mImageLoaderTask = null;
    protected ExportTracksFileTask mExportTracksFileTask = null;
    protected UploadToTrackbookTask mUploadToTrackbookTask = null;

    /**
     * Two alternating theme colours for section rows, read once when the fragment object is
     * constructed. updateItemsBackgroundColors cycles through them.
     */
    protected int[] mItemBackgroundColors =
            {
                    AppSettings.getInstance().getColor(R.attr.section_background_first),
                    AppSettings.getInstance().getColor(R.attr.section_background_second)
            };

    /**
     * Renders the given view into a bitmap. The no-argument overload calls it with the info layout
     * after hiding the menu icon and the fading edge.
     */
    public abstract Bitmap drawViewToBitmap(View view);

    /**
     * Called with the menu icon as its argument whenever that icon is clicked.
     */
    public abstract void showOptionsContextMenu(View view);

    /**
     * Supplies the file that exportTracksFile writes. Returning null, as here, makes
     * exportTracksFile fail and show its failure dialog, so subclasses that export must override
     * this.
     */
    public TracksFile getTracksFile()
    {
        return null;
    }

    /**
     * Resets the image strip and starts a new load with the given task. Old bitmaps are recycled
     * and all three parallel lists cleared before the task is stored and executed, so thumbnails
     * from an earlier waypoint or track do not mix with the new ones. The strip and its progress
     * bar are shown at once. When the task finishes, the bar is hidden, and the whole strip is
     * hidden again if no thumbnail was added.
     */
    private void showImages(ImageLoaderTask imageLoaderTask, final String tracksFileFilePath)
    {
        mLinearLayoutImagesContainer.removeAllViews();

        mProgressBarImages.setVisibility(View.VISIBLE);

        mRelativeLayoutImages.setVisibility(View.VISIBLE);

        for (int i = 0; i < mImageBitmaps.size(); i++)
        {
            // The ImageViews showing these bitmaps were removed above, so their pixel memory can
            // be released now instead of waiting for garbage collection.
            mImageBitmaps.get(i).recycle();
        }

        mImageBitmaps.clear();

        mLinks.clear();
        mLinksMetadata.clear();

        // Stored so that onDestroyView can cancel a load still in progress.
        mImageLoaderTask = imageLoaderTask;

        mImageLoaderTask.setOnCacheReadyListener(new ImageLoaderTask.OnCacheReadyListener()
        {
            @Override
            public void onCacheReady(String link, String linkMetadata, String cachePath)
            {
                // Each cached image becomes a thumbnail through addImage. addImage posts its own
                // UI changes, so this callback does no thread switching.
                addImage(getActivity(), tracksFileFilePath, link, linkMetadata, cachePath);
            }
        });
        mImageLoaderTask.setOnFinishListener(new ImageLoaderTask.OnFinishListener()
        {
            @Override
            public void onFinish()
            {
                // The finish callback changes views, so its work is posted to the UI thread, where
                // addImage's posted additions also run.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mProgressBarImages.setVisibility(View.GONE);

                        // An empty container here means that nothing was decoded or nothing was
                        // found, so the strip is removed from the layout instead of leaving an
                        // empty band.
                        if (mLinearLayoutImagesContainer.getChildCount() == 0)
                        {
                            mRelativeLayoutImages.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        mImageLoaderTask.execute();
    }

    /**
     * Decodes one cached image and appends a clickable thumbnail for it. A null cachePath adds
     * nothing. For a zipped tracks file, the image is read from the zip entry named by cachePath.
     * Otherwise, or when that entry gives no stream, cachePath is taken as a plain file path.
     * Building the view can happen off the UI thread, but the list and container updates are
     * posted to it. An OutOfMemoryError is caught, and that image is simply skipped.
     */
    public void addImage(final Activity activity, final String tracksFileFilePath, final String link,
                         final String linkMetadata, String cachePath)
    {
        try
        {
            DisplayMetrics displayMetrics = Util.getDisplayMetrics(activity);

            // Thumbnail spacing: 5 dp on the left and right, 10 dp above and below, converted to
            // pixels for this display.
            final int margin5dp = Util.dpToPx(displayMetrics, 5);
            final int margin10dp = Util.dpToPx(displayMetrics, 10);

            Bitmap bitmap = null;

            if (cachePath != null)
            {
                InputStream is = null;

                // Only zipped tracks files are read through the zip. For any other file the stream
                // stays null and the plain-file branch below runs.
                if (FileSystem.isTracksFileZipped(tracksFileFilePath))
                {
                    is = FileSystem.getInputStreamForPathInZipFile(tracksFileFilePath, cachePath);
                }

                if (is != null)
                {
                    bitmap = BitmapFactory.decodeStream(is);

                    try
                    {
                        // A failed close is ignored because the bitmap has already been decoded.
                        is.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    File file = new File(cachePath);

                    if (file.exists())
                    {
                        // Plain files are decoded against a square bound of IMAGE_HEIGHT dp in
                        // pixels, so large photos are not loaded into memory at full size.
                        final int width = Util.dpToPx(Util.getDisplayMetrics(activity), IMAGE_HEIGHT);
                        final int height = width;

                        bitmap = FileSystem.decodeImageFile(file.getAbsolutePath(), width, height);
                    }
                }


                if (bitmap != null)
                {
                    final Bitmap loadedBitmap = bitmap;

                    // Width keeps the aspect ratio at IMAGE_HEIGHT dp. For example, a 400 x 300
                    // bitmap gives 400 / 300 * 150 = 200 dp, truncated to int and then converted
                    // to pixels by dpToPx.
                    final int width = Util.dpToPx(displayMetrics, (int) (((float) bitmap.getWidth() / (float) bitmap.getHeight()) * IMAGE_HEIGHT));
                    final int height = Util.dpToPx(displayMetrics, IMAGE_HEIGHT);

                    LinearLayout.LayoutParams layoutParamsImageView = new LinearLayout.LayoutParams(width, height);
                    layoutParamsImageView.rightMargin = margin5dp;
                    layoutParamsImageView.leftMargin = margin5dp;
                    layoutParamsImageView.bottomMargin = margin10dp;
                    layoutParamsImageView.topMargin = margin10dp;
                    layoutParamsImageView.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

                    final ImageView imageView = new ImageView(activity);
                    imageView.setLayoutParams(layoutParamsImageView);
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            // Long presses are ignored while the progress bar is visible, that is,
                            // until the loader's finish callback has run. The click handler below
                            // applies the same rule.
                            if (mProgressBarImages.getVisibility() != View.VISIBLE)
                            {
                                // The long press acts only when the metadata has exactly six
                                // newline-separated fields. Field 2 becomes the marker title and
                                // fields 4 and 5 the latitude and longitude; any other field count
                                // does nothing.
                                String[] metadataArray = linkMetadata.split("\n");

                                if (metadataArray.length == 6)
                                {
                                    String title = metadataArray[2];

                                    // NaN marks a coordinate that failed to parse. For example,
                                    // "47.1" parses but "abc" stays NaN, and either coordinate
                                    // being NaN cancels the action.
                                    double lat = Double.NaN;

                                    try
                                    {
                                        lat = Double.parseDouble(metadataArray[4]);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                    }

                                    double lng = Double.NaN;

                                    try
                                    {
                                        lng = Double.parseDouble(metadataArray[5]);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                    }

                                    if (!Double.isNaN(lat) && !Double.isNaN(lng))
                                    {
                                        // Sends the marker back to the calling activity with
                                        // action value 0 and closes this activity. The action
                                        // value is what separates this result from the one
                                        // showFileBrowser sends.
                                        Intent intent = new Intent();
                                        intent.putExtra(EXTRA_ACTION, VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO);
                                        intent.putExtra(EXTRA_FOCUS_MARKER_TITLE, title);
                                        intent.putExtra(EXTRA_FOCUS_MARKER_LAT, lat);
                                        intent.putExtra(EXTRA_FOCUS_MARKER_LNG, lng);

                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }
                                }
                            }

                            return true;
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Opens the gallery with every loaded link and its metadata, starting
                            // at the clicked image. The start index comes from indexOf, so with
                            // duplicate links the first matching position is used.
                            if (mProgressBarImages.getVisibility() != View.VISIBLE)
                            {
                                Intent intentImageGalleryActivity = new Intent(getActivity(), ImageGalleryActivity.class);
                                intentImageGalleryActivity.putExtra("EXTRA_TRACKS_FILE_PATH", tracksFileFilePath);
                                intentImageGalleryActivity.putStringArrayListExtra("EXTRA_LINKS_ARRAY", mLinks);
                                intentImageGalleryActivity.putStringArrayListExtra("EXTRA_LINKS_METADATA_ARRAY", mLinksMetadata);
                                intentImageGalleryActivity.putExtra("EXTRA_SHOW_LINK", mLinks.indexOf(link));
                                startActivity(intentImageGalleryActivity);
                            }
                        }
                    });
                    // The lists and the container change together on the UI thread, so the same
                    // index refers to the same image in each. The finish callback reads the child
                    // count on that same thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mImageBitmaps.add(loadedBitmap);
                            mLinks.add(link);
                            mLinksMetadata.add(linkMetadata);

                            mLinearLayoutImagesContainer.addView(imageView);

                            // Re-shows the strip in case something had hidden it before this image
                            // arrived.
                            if (mRelativeLayoutImages.getVisibility() != View.VISIBLE)
                            {
                                mRelativeLayoutImages.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
        catch (OutOfMemoryError e)
        {
        }
    }

    /**
     * Captures the info layout without the menu icon and without the fading edge. Both are
     * switched off only for the draw and then restored. INVISIBLE is used rather than GONE so the
     * layout does not shift during capture. The fading edge is re-enabled only if it was on
     * beforehand.
     */
    public Bitmap drawViewToBitmap()
    {
        boolean verticalFadingEdgeEnabled = mRelativeLayoutInfo.isVerticalFadingEdgeEnabled();

        if (verticalFadingEdgeEnabled)
        {
            mRelativeLayoutInfo.setVerticalFadingEdgeEnabled(false);
        }

        mImageViewMenu.setVisibility(View.INVISIBLE);

        Bitmap result = drawViewToBitmap(mRelativeLayoutInfo);

        mImageViewMenu.setVisibility(View.VISIBLE);

        if (verticalFadingEdgeEnabled)
        {
            mRelativeLayoutInfo.setVerticalFadingEdgeEnabled(true);
        }

        return result;
    }

    /**
     * Starts an ExportTracksFileTask that writes the current tracks file back over its own path
     * through a temporary file in the same directory. When a document directory exists for that
     * location, the temporary file is created through it and an output stream is opened on its
     * URI; otherwise the task gets paths only. Returns true only if a task was started. No tracks
     * file, no export type, a running task or any exception all give false, and a failure dialog
     * then reports through onExportTracksFileFailure.
     */
    public boolean exportTracksFile()
    {
        boolean result = false;

        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null)
        {
            File originalTracksFile = new File(tracksFile.mFilePath);
            File tmpDir = originalTracksFile.getParentFile();

            // The temporary name is "tmp" followed by whatever getFileExtension returns for the
            // original path, so it stays beside the original.
            File tracksFile2 = new File(tmpDir, "tmp" + FileSystem.getFileExtension(tracksFile.mFilePath));
            DocumentFile documentFile2 = null;
            OutputStream outputStream = null;

            try
            {
                // If this returns null, or no document or stream results, the path-only
                // constructor below is used instead.
                DocumentFile documentFileDir = FileSystem.getDocumentFileDir(getActivity(), originalTracksFile);

                if (documentFileDir != null)
                {
                    documentFile2 = documentFileDir.createFile("", tracksFile2.getName());
                }

                if (documentFile2 != null)
                {
                    outputStream = getActivity().getContentResolver().openOutputStream(documentFile2.getUri());
                }

                // The export type depends on the file type and on whether the original is zipped.
                // A null result means this combination cannot be exported.
                ExportTracksFileType exportTracksFileType =
                        ExportTracksFileType.convertTracksFileType(tracksFile.mFileType,
                                FileSystem.isTracksFileZipped(tracksFile.mFilePath));

                if ((exportTracksFileType != null) && (getActivity() != null))
                {
                    // Only one export runs at a time. A task still RUNNING makes this call fail
                    // instead of queueing a second export.
                    if ((mExportTracksFileTask == null) || (mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING))
                    {
                        if ((documentFile2 != null) && (documentFileDir != null) && (outputStream != null))
                        {
                            // The fragment itself is passed as both the completion and the failure
                            // listener.
                            mExportTracksFileTask = new ExportTracksFileTask(getActivity(), tracksFile, tracksFile2.getAbsolutePath(),
                                    documentFileDir, documentFile2, outputStream, exportTracksFileType, null, null, false, false,
                                    originalTracksFile.getAbsolutePath(), this, this);
                        }
                        else
                        {
                            mExportTracksFileTask = new ExportTracksFileTask(getActivity(), tracksFile, tracksFile2.getAbsolutePath(),
                                    exportTracksFileType, null, null, false, false, originalTracksFile.getAbsolutePath(), this, this);
                        }

                        mExportTracksFileTask.execute();

                        result = true;
                    }
                }
            }
            catch (Exception e)
            {
            }

            // When no task took over the temporary document, its stream is closed and the file
            // deleted, so no tmp file is left beside the original.
            if ((result == false) && (documentFile2 != null))
            {
                try
                {
                    if (outputStream != null)
                    {
                        outputStream.close();
                    }
                }
                catch (Exception e)
                {
                }

                documentFile2.delete();
            }
        }

        // Both pressing OK and cancelling the dialog call onExportTracksFileFailure with null
        // arguments, so failure is reported however the dialog is closed.
        if ((result == false) && (getActivity() != null))
        {
            Dialog.showOkDialog(getActivity(), R.string.dialog_failure_while_exporting,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onExportTracksFileFailure(null, null, null);
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            onExportTracksFileFailure(null, null, null);
                        }
                    });
        }

        return result;
    }

    /**
     * Entry point for exporting. It asks before overwriting the original when
     * shouldShowOverwriteOriginalFileDialog requires it and the original still exists, then makes
     * sure write access exists before calling exportTracksFile. Access is obtained in stages by
     * platform level: all-files access on API 30 and above, or runtime permission below that. If
     * the file is still not writable, a volume, tree or settings request follows, and
     * onActivityResult completes it.
     */
    public void exportTracksFileAskPermission(final TracksFile tracksFile)
    {
        // Deferred so that it can run either straight away or from the Yes button of the overwrite
        // dialog.
        final SimpleCallback callback = new SimpleCallback()
        {
            @Override
            public void call()
            {
                // Runs once permission has been settled. A writable original is exported directly.
                // Otherwise one way to get write access is launched for the platform level, and
                // the method returns as soon as it starts. Only when nothing could be launched
                // does control reach the cannot-create dialog at the end.
                final RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener()
                {
                    @Override
                    public void onPermission()
                    {
                        if ((getActivity() != null) && (tracksFile != null))
                        {
                            File originalTracksFile = new File(tracksFile.mFilePath);

                            if (FileSystem.canWriteFile(originalTracksFile))
                            {
                                exportTracksFile();
                            }
                            else
                            {
                                // API 28 and below: request access to the storage volume that
                                // holds the file. The result arrives under 1016, where the grant
                                // is persisted and the export retried.
                                if (Build.VERSION.SDK_INT <= 28)
                                {
                                    StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                                    StorageVolume storageVolume = storageManager.getStorageVolume(originalTracksFile);

                                    if (storageVolume != null)
                                    {
                                        Intent intentPermission = storageVolume.createAccessIntent(null);

                                        if (intentPermission != null)
                                        {
                                            try
                                            {
                                                // setFlags replaces any flags already on the intent
                                                // with read, write, persistable and prefix grants.
                                                intentPermission.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                                startActivityForResult(intentPermission, 1016);

                                                return;
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                    }
                                }
                                else if (Build.VERSION.SDK_INT == 29)
                                {
                                    // API 29: an existing document directory is tried first. If
                                    // export starts through it, nothing more is needed; otherwise
                                    // the user picks a directory tree, again resumed under 1016.
                                    DocumentFile documentFile = FileSystem.getDocumentFileDir(getActivity(), originalTracksFile);

                                    if ((documentFile != null) && exportTracksFile())
                                    {
                                        return;
                                    }

                                    try
                                    {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                                        startActivityForResult(intent, 1016);

                                        return;
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (Build.VERSION.SDK_INT >= 30)
                                {
                                    // API 30 and above: same first attempt, then the
                                    // all-files-access settings screen for this app is opened,
                                    // resumed under 2025.
                                    DocumentFile documentFile = FileSystem.getDocumentFileDir(getActivity(), originalTracksFile);

                                    if ((documentFile != null) && exportTracksFile())
                                    {
                                        return;
                                    }

                                    try
                                    {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                        startActivityForResult(intent, 2025);

                                        return;
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }

                                // No way to get write access could be started
                                if (getActivity() != null)
                                {
                                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                                }
                            }
                        }
                    }
                };

                // Runs when the runtime storage permission is refused.
                RequestPermissionsWrapper.OnPermissionListener onPermissionDeniedListener = new RequestPermissionsWrapper.OnPermissionListener()
                {
                    @Override
                    public void onPermission()
                    {
                        if (getActivity() != null)
                        {
                            Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                        }
                    }
                };

                if (getActivity() != null)
                {
                    // From API 30 the runtime permission is not requested. Without all-files
                    // access, the settings screen opens under 1017. If it cannot be opened, the
                    // access checks run anyway and choose another route.
                    if (Build.VERSION.SDK_INT >= 30)
                    {
                        if (Environment.isExternalStorageManager() == false)
                        {
                            try
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
                                startActivityForResult(intent, 1017);
                            }
                            catch (Exception e)
                            {
                                onPermissionListener.onPermission();
                            }
                        }
                        else
                        {
                            onPermissionListener.onPermission();
                        }
                    }
                    else
                    {
                        // Below API 30 the wrapper requests read and write permission. The granted
                        // listener is passed as both the first and the third argument.
                        mRequestPermissionsWrapper.requestReadWriteStoragePermission(getActivity(), onPermissionListener,
                                onPermissionDeniedListener, onPermissionListener);
                    }
                }
            }
        };

        File originalTracksFile = null;
        if (tracksFile != null)
        {
            originalTracksFile = new File(tracksFile.mFilePath);
        }

        // Export proceeds without asking when no overwrite prompt is wanted or the original file
        // no longer exists. A null tracksFile goes to the dialog branch, and its Yes leads to a
        // listener that ignores a null file.
        if ((tracksFile != null) &&
                ((shouldShowOverwriteOriginalFileDialog(tracksFile) == false) || ((originalTracksFile != null) && (originalTracksFile.exists() == false))))
        {
            callback.call();
        }
        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(R.string.dialog_overwrite_original_file);
            alertDialogBuilder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    callback.call();
                    dialog.dismiss();
                }
            });
            // No only closes the dialog; nothing is exported.
            alertDialogBuilder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Resumes storage work after an access request launched in this class, chosen by request code.
     * 1016 exports after a volume or tree grant, 1017 and 2025 export after the all-files-access
     * screen, 1010 saves a screenshot after a volume or tree grant, and 1019 saves a screenshot
     * after the all-files-access screen. Other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1016:
                // Only a successful result with data carries the granted URI; any other outcome
                // ends with the cannot-create dialog.
                if ((data != null) && (resultCode == Activity.RESULT_OK))
                {
                    if (getActivity() != null)
                    {
                        Uri treeUri = data.getData();
                        // Only the read and write bits of the returned flags are kept for
                        // persisting. For example, read|write|persistable in data becomes
                        // read|write.
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                        // A persisted grant stays valid after the app restarts, so the export can
                        // use this location again later.
                        getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        exportTracksFile();
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                    }
                }
                break;

            case 1017:
            case 2025:
                // OK and CANCELED both lead to a retry, because the retry checks access itself
                // instead of relying on the result code. The retry runs only on API 30 and above.
                if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED))
                {
                    if (Build.VERSION.SDK_INT >= 30)
                    {
                        if (getActivity() != null)
                        {
                            exportTracksFile();
                        }
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                    }
                }
                break;

            // Persists the granted tree, then finds or creates the screenshot's document below it
            // and writes the image through a content-resolver stream. The directory under the tree
            // is created to match the parent of mSaveScreenshotFile.
            case 1010:
                if (data != null)
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        Uri treeUri = data.getData();
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                        getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        if (mSaveScreenshotFile != null)
                        {
                            DocumentFile documentFileDir = FileSystem.createDocumentFileDir(getActivity(), treeUri, mSaveScreenshotFile.getParentFile());

                            if (documentFileDir != null)
                            {
                                DocumentFile documentFile;

                                // An existing file is reused and overwritten rather than creating
                                // a second document beside it.
                                if (mSaveScreenshotFile.exists())
                                {
                                    documentFile = FileSystem.getDocumentFile(getActivity(), mSaveScreenshotFile);
                                }
                                else
                                {
                                    documentFile = documentFileDir.createFile("", mSaveScreenshotFile.getName());
                                }

                                OutputStream outputStream = null;

                                try
                                {
                                    outputStream = getActivity().getContentResolver().openOutputStream(documentFile.getUri());

                                    screenshotImageSave(mSaveScreenshotFile.getAbsolutePath(), outputStream);
                                }
                                catch (Exception e)
                                {
                                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                                }
                            }
                        }
                    }
                }
                break;

            // After the all-files-access screen, the parent directories are created and the
            // screenshot written with a plain FileOutputStream. On success the method returns
            // early; otherwise the failure dialog is shown.
            case 1019:
                if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED))
                {
                    if (Build.VERSION.SDK_INT >= 30)
                    {
                        if (mSaveScreenshotFile != null)
                        {
                            FileSystem.mkDirs(getActivity(), mSaveScreenshotFile.getParentFile());

                            FileOutputStream fileOutputStream = null;

                            try
                            {
                                fileOutputStream = new FileOutputStream(mSaveScreenshotFile);
                            }
                            catch (Exception e)
                            {
                            }

                            if (fileOutputStream != null)
                            {
                                try
                                {
                                    screenshotImageSave(mSaveScreenshotFile.getAbsolutePath(), fileOutputStream);

                                    return;
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the given layout and binds every view field. Subclasses call this from their own
     * onCreateView with their layout resource, and every other method here relies on it having
     * run. Later code null-checks only the file information section and the UTC time label, so the
     * layout must contain every other id looked up here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, int layoutRes)
    {
        mView = inflater.inflate(layoutRes, container, false);

        mScrollViewInfo = (ScrollView) mView.findViewById(R.id.scrollViewInfo);
        mRelativeLayoutInfo = (RelativeLayout) mView.findViewById(R.id.relativeLayoutInfo);
        mLinearLayoutFileInformationSection = (LinearLayout) mView.findViewById(R.id.linearLayoutFileInformationSection);
        mLinearLayoutTrackFileInformationName = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationName);
        mLinearLayoutTrackFileInformationDescription = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationDescription);
        mLinearLayoutTrackFileInformationCreator = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationCreator);
        mLinearLayoutTrackFileInformationAuthor = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationAuthor);
        mLinearLayoutTrackFileInformationCopyright = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationCopyright);
        mLinearLayoutTrackFileInformationUtcTime = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationUtcTime);
        mLinearLayoutTrackFileInformationKeywords = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationKeywords);
        mLinearLayoutTrackFileInformationLinks = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackFileInformationLinks);
        mTextViewTrackFileInformationCreatorLabel = (TextView) mView.findViewById(R.id.textViewTrackFileInformationCreatorLabel);
        mTextViewTrackFileInformationUtcTimeLabel = (TextView) mView.findViewById(R.id.textViewTrackFileInformationUtcTimeLabel);
        mTextViewTrackFileInformationFileNameValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationFileNameValue);
        mTextViewTrackFileInformationFilePathValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationFilePathValue);
        mTextViewTrackFileInformationXmlSchemaVersionValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationXmlSchemaVersionValue);
        mTextViewTrackFileInformationNameValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationNameValue);
        mWebViewTrackFileInformationDescriptionValue = (WebView) mView.findViewById(R.id.webViewTrackFileInformationDescriptionValue);
        mTextViewTrackFileInformationCreatorValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationCreatorValue);
        mTextViewTrackFileInformationAuthorValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationAuthorValue);
        mTextViewTrackFileInformationCopyrightValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationCopyrightValue);
        mTextViewTrackFileInformationUtcTimeValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationUtcTimeValue);
        mTextViewTrackFileInformationKeywordsValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationKeywordsValue);
        mTextViewTrackFileInformationLinksValue = (TextView) mView.findViewById(R.id.textViewTrackFileInformationLinksValue);
        mImageViewMenu = (ImageView) mView.findViewById(R.id.imageViewMenu);
        mRelativeLayoutImages = (RelativeLayout) mView.findViewById(R.id.relativeLayoutImages);
        mScrollViewImages = (HorizontalScrollView) mView.findViewById(R.id.scrollViewImages);
        mLinearLayoutImagesContainer = (LinearLayout) mView.findViewById(R.id.linearLayoutImagesContainer);
        mProgressBarImages = (ProgressBar) mView.findViewById(R.id.progressBarImages);

        IndexedKeyBuilder.applyRipple(mImageViewMenu);

        // Clicking the menu icon hands it to showOptionsContextMenu, which subclasses implement.
        mImageViewMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showOptionsContextMenu(v);
            }
        });

        // Touching the outer scroll view allows it to intercept events again. Touching the image
        // strip below asks it not to intercept, so horizontal swipes on the strip are not taken
        // over by vertical scrolling. On ACTION_UP, performClick is called and its result
        // returned; other events return false so the views still handle them.
        mScrollViewInfo.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mScrollViewInfo.requestDisallowInterceptTouchEvent(false);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    return v.performClick();
                }

                return false;
            }
        });
        // Disallowing interception here lasts for the current gesture; the next touch on the outer
        // scroll view allows it again.
        mScrollViewImages.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mScrollViewInfo.requestDisallowInterceptTouchEvent(true);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    return v.performClick();
                }

                return false;
            }
        });

        return mView;
    }

    /**
     * Recycles the thumbnails and cancels the loader, export and upload tasks, allowing them to be
     * interrupted. mLinks and mLinksMetadata are not cleared here; the next showImages clears
     * them.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        for (int i = 0; i < mImageBitmaps.size(); i++)
        {
            mImageBitmaps.get(i).recycle();
        }

        mImageBitmaps.clear();

        if (mImageLoaderTask != null)
        {
            mImageLoaderTask.cancel(true);
        }

        if (mExportTracksFileTask != null)
        {
            mExportTracksFileTask.cancel(true);
        }

        if (mUploadToTrackbookTask != null)
        {
            mUploadToTrackbookTask.cancel(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mIsApplicationInForeground = false;
    }

    /**
     * Results go to the wrapper first so that the listeners registered in
     * exportTracksFileAskPermission run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mIsApplicationInForeground = true;
    }

    /**
     * Saves a screenshot to path, first through a direct FileOutputStream. If the file cannot be
     * opened, a route to access is chosen by platform level: mSaveScreenshotFile is recorded and
     * the method returns once a request is launched, and onActivityResult finishes the save.
     * Reaching the end means every route failed, and the failure dialog is shown.
     */
    public void screenshotImageSave(String path)
    {
        File imageFile = new File(path);

        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(imageFile);
        }
        catch (Exception e)
        {
        }

        // When the stream opened, the write happens here. If it throws, the method skips the other
        // routes and falls through to the failure dialog.
        if (fileOutputStream != null)
        {
            try
            {
                screenshotImageSave(path, fileOutputStream);

                return;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // API 28 and below: request access to the file's storage volume, resumed under 1010.
            if (Build.VERSION.SDK_INT <= 28)
            {
                StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                StorageVolume storageVolume = storageManager.getStorageVolume(imageFile);

                if (storageVolume != null)
                {
                    Intent intentPermission = storageVolume.createAccessIntent(null);

                    if (intentPermission != null)
                    {
                        // Recorded before launching so that the 1010 result knows which file to
                        // write.
                        mSaveScreenshotFile = imageFile;

                        try
                        {
                            intentPermission.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            startActivityForResult(intentPermission, 1010);

                            return;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            else if (Build.VERSION.SDK_INT == 29)
            {
                List<UriPermission> persistedUriPermissionList = getActivity().getContentResolver().getPersistedUriPermissions();

                // API 29: each persisted grant with write permission is tried in turn. The first
                // one that yields a directory and a document receives the image and ends the
                // method.
                for (UriPermission uriPermission : persistedUriPermissionList)
                {
                    if (uriPermission.isWritePermission() == true)
                    {
                        DocumentFile documentFileDir = FileSystem.createDocumentFileDir(getActivity(), uriPermission.getUri(), imageFile.getParentFile());

                        if (documentFileDir != null)
                        {
                            DocumentFile documentFile;

                            if (imageFile.exists())
                            {
                                documentFile = FileSystem.getDocumentFile(getActivity(), imageFile);
                            }
                            else
                            {
                                documentFile = documentFileDir.createFile("", imageFile.getName());
                            }

                            if (documentFile != null)
                            {
                                OutputStream os = null;

                                try
                                {
                                    os = getActivity().getContentResolver().openOutputStream(documentFile.getUri());

                                    screenshotImageSave(path, os);

                                    return;
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                }

                // No persisted grant worked, so the user is asked to pick a directory tree,
                // resumed under 1010.
                mSaveScreenshotFile = imageFile;

                try
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    startActivityForResult(intent, 1010);

                    return;
                }
                catch (Exception e)
                {
                }
            }
            else if (Build.VERSION.SDK_INT >= 30)
            {
                // API 30 and above: open the all-files-access settings screen, resumed under 1019.
                mSaveScreenshotFile = imageFile;

                try
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));

                    startActivityForResult(intent, 1019);

                    return;
                }
                catch (Exception e)
                {
                }
            }
        }

        Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
    }

    /**
     * Shows the directory picker for choosing where screenshots are saved. Any picker already
     * shown under the same tag is removed in the same transaction, so only one exists. The shared
     * file browser is first pointed at the configured screenshots directory. Nothing is shown
     * while the activity is finishing.
     */
    public void screenshotImageSaveTo()
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");

        if (fragment != null)
        {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);

        if (getActivity().isFinishing() == false)
        {
            FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();

            AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_SCREENSHOTS,
                    AppSettings.getInstance().mScreenshotsDir);

            Bundle args = new Bundle();
            // Single-selection directory picking in screenshot mode. The filter type travels as
            // the enum's ordinal, so the receiver must map it back with the same enum order.
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_SCREENSHOTS.ordinal());
            args.putBoolean("ARG_MULTISELECTION", false);
            args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS");
            fileBrowserFragment.setArguments(args);
            fileBrowserFragment.setRetainInstance(true);
            fileBrowserFragment.show(fragmentTransaction, "TAG_DIALOG_DIRECTORY");
        }
    }

    /**
     * Renders the info layout and writes it as a JPEG at quality 85 to the file name inside the
     * directory path, creating the directory first. It then opens the share dialog for that file.
     * Dialogs are posted to the UI thread, so this can be called from a worker. Any failure shows
     * the screenshot failure dialog, and the stream is flushed and closed in finally with errors
     * there ignored.
     */
    public void screenshotShare(final String path, final String name)
    {
        final Bitmap bitmap = drawViewToBitmap();
        FileOutputStream fileOutputStream = null;

        try
        {
            File file = new File(path);
            FileSystem.mkDirs(getActivity(), file);

            // path is a directory and name the file in it; for example, directory shots and name
            // a.jpg give shots/a.jpg.
            fileOutputStream = new FileOutputStream(path + File.separator + name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.flush();

            final File newFile = new File(path, name);

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Dialog.showShareFileDialog(getActivity(), newFile, "image/*");
                }
            });
        }
        catch (Exception e)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                }
            });
        }
        finally
        {
            try
            {
                fileOutputStream.flush();

                try
                {
                    fileOutputStream.close();
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Shows or hides the whole file information section; GONE removes it from the layout. Does
     * nothing when the layout has no such section.
     */
    public void setTrackFileInformationVisibility(boolean visible)
    {
        if (mLinearLayoutFileInformationSection != null)
        {
            if (visible)
            {
                mLinearLayoutFileInformationSection.setVisibility(View.VISIBLE);
            }
            else
            {
                mLinearLayoutFileInformationSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns action value 1 and the file to select to the calling activity, then finishes this
     * activity.
     */
    public void showFileBrowser(String selectFile)
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACTION, VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
        intent.putExtra(EXTRA_FILE_PATH, selectFile);

        getActivity().setResult(Activity.RESULT_OK, intent);

        getActivity().finish();
    }

    public void showTrackFileInformation(final TracksFile tracksFile)
    {
        // Only the first colour is used here, as the background passed for the description page.
        int[] itemBackgroundColors = new int[]
                {
                        AppSettings.getInstance().getColor(R.attr.section_background_first),
                        AppSettings.getInstance().getColor(R.attr.section_background_second)
                };

        final File file = new File(tracksFile.mFilePath);

        if (mTextViewTrackFileInformationUtcTimeLabel != null)
        {
            // The label follows the time zone setting: a UTC time label when the setting is UTC, a
            // plain time label otherwise.
            if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.UTC)
            {
                mTextViewTrackFileInformationUtcTimeLabel.setText(getActivity().getString(R.string.track_file_info_utc_time));
            }
            else
            {
                mTextViewTrackFileInformationUtcTimeLabel.setText(getActivity().getString(R.string.track_file_info_time));
            }
        }

        mTextViewTrackFileInformationFileNameValue.setText(file.getName());

        // The full path is underlined and drawn in the link colour. Tapping it offers two choices:
        // show the file in the file browser, or share it.
        SpannableString trackFilePathSS = new SpannableString(file.getAbsolutePath());
        trackFilePathSS.setSpan(new UnderlineSpan(), 0, trackFilePathSS.length(), 0);
        trackFilePathSS.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, trackFilePathSS.length(), 0);
        mTextViewTrackFileInformationFilePathValue.setText(trackFilePathSS);
        mTextViewTrackFileInformationFilePathValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CharSequence[] items = {getActivity().getString(R.string.dialog_show_in_file_browser),
                        getActivity().getString(R.string.dialog_button_share)};

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getActivity().getString(R.string.dialog_options));
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int index)
                    {
                        switch (index)
                        {
                            // Points the shared file browser at the file's folder and returns to
                            // the caller with this file to select. A file with no parent does
                            // nothing.
                            case 0:
                            {
                                File dir = file.getParentFile();

                                if (dir != null)
                                {
                                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.TRACKS, dir);
                                    showFileBrowser(file.getAbsolutePath());
                                }
                            }
                            break;

                            case 1:
                            {
                                Dialog.showShareFileDialog(getActivity(), new File(file.getAbsolutePath()));
                            }
                            break;

                            default:
                                break;
                        }
                    }
                });
                alertDialogBuilder.show();
            }
        });

        mTextViewTrackFileInformationXmlSchemaVersionValue.setText(Text.formatValue(getActivity(), tracksFile.mXMLSchemaVersion));

        mTextViewTrackFileInformationNameValue.setText(Text.formatValue(getActivity(), tracksFile.mName));

        // The description is HTML-unescaped twice, so doubly escaped text such as
        // &amp;lt;b&amp;gt; becomes <b> before it goes through createHTMLLinks and
        // formatHTMLValue. The file's own path is the base URL, so relative references resolve
        // against the file's location.
        mWebViewTrackFileInformationDescriptionValue.loadDataWithBaseURL("file://" + tracksFile.mFilePath, Text.formatHTMLValue(getActivity(),
                Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(tracksFile.mDesc))),
                Util.color2rgb(itemBackgroundColors[0])), "text/html; charset=UTF-8", "UTF-8", null);
        // Links are extracted from the raw description and handed to setLinksOnClickListener only
        // when at least one exists.
        ArrayList<String> descLinks = Text.extractLinks(tracksFile.mDesc);
        if (descLinks.size() > 0)
        {
            Text.setLinksOnClickListener(getActivity(), mWebViewTrackFileInformationDescriptionValue, descLinks);
        }
        // Both overloads return true for every URL, so the WebView itself never navigates. The
        // String overload is the one called on platforms before API 24.
        mWebViewTrackFileInformationDescriptionValue.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return true;
            }
        });

        // GPX and LOC both carry a creator. It is double-unescaped like the description and shown
        // as spanned links, with a click listener only when links were found.
        if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.LOC)
        {
            mTextViewTrackFileInformationCreatorValue.setText(Text.createSpannedLinks(
                    StringEscapeUtils.unescapeHtml4(
                            StringEscapeUtils.unescapeHtml4(Text.formatValue(getActivity(), tracksFile.mCreator)))));

            ArrayList<String> creatorLinks = Text.extractLinks(tracksFile.mCreator);
            if (creatorLinks.size() > 0)
            {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationCreatorValue, creatorLinks);
            }
        }

        if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.KML)
        {
            // Local links are resolved against the tracks file's path and joined with newlines,
            // with none after the last item: items a, b, c give "a\nb\nc". The whole block is
            // underlined and coloured as a single span.
            ArrayList<String> linkItems = Text.resolveLocalLinks(tracksFile.mFilePath, tracksFile.mLinks);
            String linkItemsStr = "";
            for (int i = 0; i < linkItems.size(); i++)
            {
                linkItemsStr = linkItemsStr + linkItems.get(i) + (i < (linkItems.size() - 1) ? "\n" : "");
            }

            if (linkItems.size() > 0)
            {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationLinksValue, linkItems);

                SpannableString linkItemsSS = new SpannableString(linkItemsStr);
                linkItemsSS.setSpan(new UnderlineSpan(), 0, linkItemsSS.length(), 0);
                linkItemsSS.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, linkItemsSS.length(), 0);
                mTextViewTrackFileInformationLinksValue.setText(linkItemsSS);
            }
            else
            {
                // An empty link list shows the not-available text instead.
                mTextViewTrackFileInformationLinksValue.setText(getString(R.string.other_not_available));
            }
        }

        if (tracksFile.mFileType == TrackFileType.GPX)
        {
            mTextViewTrackFileInformationAuthorValue.setText(Text.createSpannedLinks(
                    StringEscapeUtils.unescapeHtml4(
                            StringEscapeUtils.unescapeHtml4(Text.formatValue(getActivity(), tracksFile.getAuthor())))));

            ArrayList<String> authorLinks = Text.extractLinks(tracksFile.getAuthor());
            if (authorLinks.size() > 0)
            {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationAuthorValue, authorLinks);
            }

            mTextViewTrackFileInformationCopyrightValue.setText(Text.formatValue(getActivity(), tracksFile.getCopyright()));

            // The time is formatted by the tracks file using the activity, then passed through
            // formatValue like the other fields.
            mTextViewTrackFileInformationUtcTimeValue.setText(Text.formatValue(getActivity(),
                    tracksFile.formatTime(getActivity())));

            mTextViewTrackFileInformationKeywordsValue.setText(Text.formatValue(getActivity(), tracksFile.mKeywords));
        }
        else
        {
            // LOC files keep the creator row, relabelled as the waypoint source, and lose every
            // other metadata row.
            if (tracksFile.mFileType == TrackFileType.LOC)
            {
                mLinearLayoutTrackFileInformationName.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationDescription.setVisibility(View.GONE);

                mLinearLayoutTrackFileInformationAuthor.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationCopyright.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationUtcTime.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationKeywords.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationLinks.setVisibility(View.GONE);

                mTextViewTrackFileInformationCreatorLabel.setText(getString(R.string.waypoints_info_waypoint_source));
            }
            else
            {
                mLinearLayoutTrackFileInformationCreator.setVisibility(View.GONE);

                mLinearLayoutTrackFileInformationAuthor.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationCopyright.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationUtcTime.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationKeywords.setVisibility(View.GONE);
            }

            // LOC_SIMPLE also hides name and description on top of the rows hidden in the branch
            // above.
            if (tracksFile.mFileType == TrackFileType.LOC_SIMPLE)
            {
                mLinearLayoutTrackFileInformationName.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Alternates background colours over the visible rows only, so hidden rows do not break the
     * stripes. Counting starts at index 1: for rows A, B (GONE), C and D, the visible rows get the
     * second, first and second colours. The modulo wraps at the array's length.
     */
    public void updateItemsBackgroundColors(LinearLayout[] layouts)
    {
        int colorIndex = 1;

        for (View view : layouts)
        {
            if (view.getVisibility() == View.VISIBLE)
            {
                view.setBackgroundColor(mItemBackgroundColors[colorIndex]);
                colorIndex = (colorIndex + 1) % mItemBackgroundColors.length;
            }
        }
    }

    /**
     * Loads and shows the images attached to a waypoint of the given tracks file.
     */
    public void showImages(final TracksFile tracksFile, Waypoint waypoint)
    {
        showImages(new ImageLoaderTask(getActivity(), waypoint, tracksFile), tracksFile.mFilePath);
    }

    /**
     * Loads and shows the images attached to a track of the given tracks file.
     */
    public void showImages(final TracksFile tracksFile, Track track)
    {
        showImages(new ImageLoaderTask(getActivity(), track, tracksFile), tracksFile.mFilePath);
    }

    /**
     * Renders the info layout and writes it as a JPEG at quality 85 to outputStream, then calls
     * refreshFile on path and shows a toast naming it. path is used only for that refresh and the
     * message; the bytes go to the stream, which can be a file stream or a content-resolver
     * stream. UI calls are posted to the UI thread. In finally, a non-null stream is flushed and
     * closed, and errors there are ignored.
     */
    public void screenshotImageSave(final String path, OutputStream outputStream)
    {
        Bitmap bitmap = drawViewToBitmap();

        try
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);

            FileSystem.refreshFile(new File(path));

            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(getActivity(), String.format(getString(R.string.dialog_screenshot_saved_to), path), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                }
            });
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.flush();

                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

}
