/*
 * Shows one image, taken from a zipped tracks file, a local path or the disk cache, and downloads
 * it first when it is not on disk. onCreate restores the link, metadata and tracks file path, and
 * onCreateView inflates the views and starts a SingleImageLoader. The loader's doInBackground
 * picks the source, decodes it through showImage and posts the bitmap to the UI thread. It then
 * hides the progress bar and shows an error text chosen by the resulting ImageShowResult. The
 * shared mImageBitmap field is written on the worker thread, read in UI runnables through the
 * static getters, and recycled in onDestroyView along with cancelling the loader.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ImageShowResult;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageGalleryFragment extends Fragment
{
    /**
     * These keys are used both for the fragment arguments and for the saved instance state, so a
     * restored state is read back with the same keys the arguments were written with.
     */
    public static final String ARG_CURRENT_LINK = "ARG_CURRENT_LINK";
    public static final String ARG_METADATA = "ARG_METADATA";
    public static final String ARG_TRACKS_FILE_PATH = "ARG_TRACKS_FILE_PATH";



    private View mView = null;

    private ImageView mImageViewImage = null;
    private TextView mTextViewError = null;
    private ProgressBar mProgressBarImage = null;

    /**
     * Empty strings are the defaults when an argument is absent; an empty link makes the loader
     * skip every source and report FAILED_NOT_LOADED.
     */
    private String mCurrentLink = "";
    private String mCurrentMetadata = "";
    private String mCurrentTracksFilePath = "";

    // Parsed image bitmap for display
    private Bitmap mImageBitmap = null;

    /**
     * A new loader is created every time the view is created, and it is cancelled when that view
     * is destroyed.
     */
    private SingleImageLoader mImageLoader = null;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so the arguments are only consulted on first
        // creation; each argument key overwrites its default only when present.
        if (savedInstanceState != null)
        {
            mCurrentLink = savedInstanceState.getString(ARG_CURRENT_LINK);
            mCurrentMetadata = savedInstanceState.getString(ARG_METADATA);
            mCurrentTracksFilePath = savedInstanceState.getString(ARG_TRACKS_FILE_PATH);
        }
        else if (getArguments() != null)
        {
            final Bundle arguments = getArguments();

            if (arguments.containsKey(ARG_CURRENT_LINK))
                mCurrentLink = arguments.getString(ARG_CURRENT_LINK);
            if (arguments.containsKey(ARG_METADATA))
                mCurrentMetadata = arguments.getString(ARG_METADATA);
            if (arguments.containsKey(ARG_TRACKS_FILE_PATH))
                mCurrentTracksFilePath = arguments.getString(ARG_TRACKS_FILE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        mImageViewImage = mView.findViewById(R.id.imageViewImage);
        mTextViewError = mView.findViewById(R.id.textViewError);
        mProgressBarImage = mView.findViewById(R.id.progressBarImage);

        // The error text stays hidden until the loader reports a failure result; the progress bar
        // stays visible until the loader finishes.
        mTextViewError.setVisibility(View.GONE);

        // The current values are passed in and copied into the loader's own fields, so later
        // changes to these fragment fields do not affect a running load.
        mImageLoader = new SingleImageLoader(mCurrentLink, mCurrentMetadata, mCurrentTracksFilePath);
        mImageLoader.execute();

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Recycling frees the bitmap's pixel memory, after which the bitmap can no longer be
        // drawn.
        if (mImageBitmap != null)
        {
            mImageBitmap.recycle();
        }

        if (mImageLoader != null)
        {
            // doInBackground checks isCancelled before its second and third stages and before
            // posting to the UI, so a cancelled load stops at the next such point.
            mImageLoader.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // All arguments are copied first so that extra keys survive, and the three current values
        // are then written over them.
        if (getArguments() != null)
            outState.putAll(getArguments());

        outState.putString(ARG_CURRENT_LINK, mCurrentLink);
        outState.putString(ARG_METADATA, mCurrentMetadata);
        outState.putString(ARG_TRACKS_FILE_PATH, mCurrentTracksFilePath);
    }



    public class SingleImageLoader extends AsyncTask<Void, String, Void>
    {
        private String mCurrentLink;
        private String mCurrentMetadata;
        private String mCurrentTracksFilePath;

        public SingleImageLoader(String currentLink, String metadata, String currentTracksFilePath)
        {
            mCurrentLink = currentLink;
            mCurrentMetadata = metadata;
            mCurrentTracksFilePath = currentTracksFilePath;
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            if (isCancelled())
                return null;

            // This stays FAILED_NOT_LOADED when the link is empty, when the activity is gone
            // before decoding, or when the download reports failure.
            ImageShowResult finalImageShowed = ImageShowResult.FAILED_NOT_LOADED;

            // target stays null when the link is empty or the image came from the zip stream,
            // which skips the file and download stage below.
            String target = null;

            // Check if link is not empty and display either local or cached photo
            if (!mCurrentLink.equals(""))
            {
                InputStream fileInputStream = null;

                // For a zipped tracks file the link is looked up as an entry inside the archive;
                // if no stream is returned, the code falls back to a path on disk.
                if (FileSystem.isTracksFileZipped(mCurrentTracksFilePath))
                {
                    // The tracks file is zipped so try to load the image out of the zip file
                    fileInputStream = FileSystem.getInputStreamForPathInZipFile(mCurrentTracksFilePath, mCurrentLink);
                }

                if (fileInputStream != null)
                {
                    try
                    {
                        finalImageShowed = showImage(fileInputStream);
                    }
                    finally
                    {
                        try
                        {
                            fileInputStream.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
                else
                {
                    // Try to load the image using standard local path
                    target = FileSystem.getLocalPathForLink(mCurrentTracksFilePath, mCurrentLink);

                    // With no local path, a disk cache path is used instead; the last argument
                    // selects the big-size cache unless the metadata is exactly
                    // "ONLY_NORMAL_SIZE_IMAGE".
                    if (target == null)
                    {
                        if (mCurrentMetadata.equals("ONLY_NORMAL_SIZE_IMAGE"))
                            // If the metadata does not include information about the big size, save it to normal size cache
                            target = DiskCache.getImageCachePathForLink(getActivity(), mCurrentLink, false);
                        else
                            target = DiskCache.getImageCachePathForLink(getActivity(), mCurrentLink, true);
                    }
                }
            }

            if (isCancelled())
                return null;

            // The order is: a file already on disk is decoded, otherwise it is downloaded when
            // connected, otherwise the result is FAILED_NOT_CONNECTED.
            if (target != null)
            {
                final File file = new File(target);

                if (file.exists())
                {
                    // Check if the context is still valid
                    if (getActivity() != null && !getActivity().isDestroyed())
                    {
                        // The file has been already cached
                        finalImageShowed = showImage(target);
                    }
                }
                else if (Connectivity.isConnected(getActivity()))
                {
                    // Files is not on disk, download it first
                    if (!AppSettings.getInstance().mAlwaysDownloadImages && Connectivity.isMobileConnection(getActivity()))
                    {
                        // The user disabled download images over mobile connection
                        finalImageShowed = ImageShowResult.FAILED_DOWNLOAD_IMAGES_DISABLED;
                    }
                    else
                    {
                        try
                        {
                            // Determine optimal max size of the image file to load
                            int imageWidth = Util.getDisplayMetrics(getActivity()).widthPixels;
                            int imageHeight = Util.getDisplayMetrics(getActivity()).heightPixels;
                            // The longer screen side is the limit, e.g. a 1080 x 2340 display
                            // gives 2340.
                            final int imageMaxSize = imageWidth > imageHeight ? imageWidth : imageHeight;

                            // When this returns false the result stays FAILED_NOT_LOADED and
                            // nothing is decoded.
                            boolean successfullyDownloaded = Network.saveImageToFile(mCurrentLink, target, imageMaxSize);

                            if (successfullyDownloaded)
                            {
                                // Check if the context is still valid
                                if (getActivity() != null && !getActivity().isDestroyed())
                                {
                                    // The file has been downloaded so show it
                                    finalImageShowed = showImage(target);
                                }
                            }
                        }
                        catch (final OutOfMemoryError e)
                        {
                            // Unable to display the image due to low memory
                            finalImageShowed = ImageShowResult.FAILED_OUT_OF_MEMORY;
                        }
                    }
                }
                else
                {
                    // The device is not connected to the internet so signs that the file cannot be loaded
                    finalImageShowed = ImageShowResult.FAILED_NOT_CONNECTED;
                }
            }

            if (isCancelled())
                return null;

            // Finally show the correct error message based on what happened during loading
            final ImageShowResult finalImageShowed2 = finalImageShowed;

            // The view updates are posted to the UI thread because this method runs on the
            // loader's worker thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Check if the context is still valid
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    // The progress bar is hidden for every outcome; SUCCESS matches no branch
                    // below, so the error text stays hidden.
                    getProgressBarImage(ImageGalleryFragment.this).setVisibility(View.GONE);

                    // Show info prompt to the user if the resource was not loaded
                    if (finalImageShowed2 == ImageShowResult.FAILED_NOT_LOADED)
                    {
                        getTextViewError(ImageGalleryFragment.this).setVisibility(View.VISIBLE);
                        getTextViewError(ImageGalleryFragment.this).setText(getText(R.string.image_gallery_image_loading_failed_not_loaded));
                    }
                    else if (finalImageShowed2 == ImageShowResult.FAILED_OUT_OF_MEMORY)
                    {
                        getTextViewError(ImageGalleryFragment.this).setVisibility(View.VISIBLE);
                        getTextViewError(ImageGalleryFragment.this).setText(getText(R.string.image_gallery_image_loading_failed_out_of_memory));
                    }
                    else if (finalImageShowed2 == ImageShowResult.FAILED_DOWNLOAD_IMAGES_DISABLED)
                    {
                        getTextViewError(ImageGalleryFragment.this).setVisibility(View.VISIBLE);
                        getTextViewError(ImageGalleryFragment.this).setText(getText(R.string.image_gallery_image_loading_failed_download_images_disabled));
                    }
                    else if (finalImageShowed2 == ImageShowResult.FAILED_NOT_CONNECTED)
                    {
                        getTextViewError(ImageGalleryFragment.this).setVisibility(View.VISIBLE);
                        getTextViewError(ImageGalleryFragment.this).setText(getText(R.string.dialog_not_connected_to_internet));
                    }
                }
            });

            return null;
        }
    }

    /**
     * Decodes the stream against the screen's width and height, stores it in mImageBitmap and
     * posts it for display; called from the worker thread for zip entries.
     */
    public ImageShowResult showImage(InputStream inputStream)
    {
        try
        {
            mImageBitmap = FileSystem.decodeImageFile(inputStream, Util.getDisplayMetrics(getActivity()).widthPixels, Util.getDisplayMetrics(getActivity()).heightPixels);

            // This actually tells the main thread to display newly decoded bitmap
            showImageBitmap();
        }
        catch (OutOfMemoryError e)
        {
            // Recycles whatever bitmap the field holds, then reports the failure so the loader
            // shows the out-of-memory text.
            if (mImageBitmap != null)
                mImageBitmap.recycle();

            // Unable to display the image due to low memory
            return ImageShowResult.FAILED_OUT_OF_MEMORY;
        }

        return ImageShowResult.SUCCESS;
    }

    /**
     * Only posts the work; the runnable reads the field through the getter when it runs, so it
     * shows whatever mImageBitmap holds at that moment.
     */
    public void showImageBitmap()
    {
        // Set the decoded bitmap on the UI thread
        if (mImageBitmap != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getImageView(ImageGalleryFragment.this).setImageBitmap(getImageBitmap(ImageGalleryFragment.this));
                }
            });
        }
    }

    /**
     * Same as the stream variant but decodes from a file path; used for local files, cached files
     * and just-downloaded files.
     */
    public ImageShowResult showImage(String imageFilePath)
    {
        try
        {
            mImageBitmap = FileSystem.decodeImageFile(imageFilePath, Util.getDisplayMetrics(getActivity()).widthPixels, Util.getDisplayMetrics(getActivity()).heightPixels);

            showImageBitmap();
        }
        catch (OutOfMemoryError e)
        {
            if (mImageBitmap != null)
                mImageBitmap.recycle();

            // Unable to display the image due to low memory
            return ImageShowResult.FAILED_OUT_OF_MEMORY;
        }

        return ImageShowResult.SUCCESS;
    }



    /**
     * These static getters let the anonymous runnables reach the fragment's fields through an
     * explicitly passed fragment instance.
     */
    public static ImageView getImageView(ImageGalleryFragment fragment)
    {
        return fragment.mImageViewImage;
    }

    public static Bitmap getImageBitmap(ImageGalleryFragment fragment)
    {
        return fragment.mImageBitmap;
    }

    public static TextView getTextViewError(ImageGalleryFragment fragment)
    {
        return fragment.mTextViewError;
    }

    public static ProgressBar getProgressBarImage(ImageGalleryFragment fragment)
    {
        return fragment.mProgressBarImage;
    }
}
