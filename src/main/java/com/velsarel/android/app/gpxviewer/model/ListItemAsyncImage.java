/*
 * Base class for list rows that show an image decoded from a file off the UI thread. loadBitmap
 * first tries the hosting fragment's bitmap cache when that fragment is a
 * BitmapCacheDialogFragment. On a miss it puts a placeholder AsyncDrawable built from the
 * mImageRes drawable into the ImageView and starts a BitmapWorkerTask. The placeholder links the
 * view to its task, so a recycled view cancels an outdated load, and a finished task only paints a
 * view that still points at it. All tasks of one item share mOpeningBitmapFiles, so they wait
 * instead of decoding the same file twice.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.fragment.BitmapCacheDialogFragment;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

public abstract class ListItemAsyncImage {
    /**
     * Held weakly so that running tasks do not keep the fragment or activity from being collected.
     */
    protected WeakReference<Fragment> mFragment;
    protected WeakReference<Activity> mActivity;
    /**
     * Name of the drawable used both as the loading placeholder and as the image for rows with no
     * file.
     */
    protected String mImageRes;
    protected HashSet<String> mOpeningBitmapFiles;
    protected Resources mResources = null;

    /**
     * The activity must be non-null here because its resources are read at once.
     */
    public ListItemAsyncImage(Fragment parentFragment, Activity activity, String defRes) {
        mOpeningBitmapFiles = new HashSet<>();
        mFragment = new WeakReference<>(parentFragment);
        mActivity = new WeakReference<>(activity);
        mImageRes = defRes;

        mResources = getActivity().getResources();
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public Fragment getFragment() {
        return mFragment.get();
    }

    /**
     * Placeholder drawable that also remembers which task is loading the image for the view it is
     * set on.
     */
    private class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public static BitmapWorkerTask findBitmapWorkerTask(ListItemAsyncImage listItemAsyncImage, ImageView imageView) {
        return listItemAsyncImage.getBitmapWorkerTask(imageView);
    }

    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private String mImageFile = "";
        private String mDefaultImage = "";
        private final WeakReference<ImageView> mImageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            mImageViewReference = new WeakReference<>(imageView);
        }

        public static String getImageFile(BitmapWorkerTask task) {
            return task.mImageFile;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            mImageFile = params[0];
            mDefaultImage = params[1];

            // Waits while another task is decoding the same file, checking every 500 ms for at
            // most 20 tries (about 10 seconds), then gives up and returns null.
            int attempts = 20;
            // bitmap could be opened meantime by other BitmapWorkerTask
            while (mOpeningBitmapFiles.contains(mImageFile)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }

                attempts--;
                if (attempts <= 0) {
                    return null;
                }
            }

            // check whether bitmap exists in the cache (it could have been added meantime by other BitmapWorkerTask)
            if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                bitmap = ((BitmapCacheDialogFragment) getFragment()).getBitmapFromBitmapCache(mImageFile);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            // Marks the file as being decoded so that other tasks wait in the loop above instead
            // of decoding it too. It is removed after decoding whether or not that succeeded,
            // because decode failures are caught.
            mOpeningBitmapFiles.add(mImageFile);

            // An empty path skips decoding and returns null, which leaves the placeholder in
            // place.
            if (!mImageFile.equals("")) {
                try {
                    bitmap = FileSystem.decodeMarkerIconFile(getActivity(), mImageFile);
                    if (bitmap != null) {
                        if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                            ((BitmapCacheDialogFragment) getFragment()).addBitmapToBitmapCache(mImageFile, bitmap);
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // do nothing
                }
            }

            mOpeningBitmapFiles.remove(mImageFile);

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A result from a cancelled task is dropped. The view is only set if its drawable
            // still refers to this task; if the row was rebound to another file, that file's task
            // now owns the view.
            if (isCancelled()) {
                bitmap = null;
            }

            if (mImageViewReference != null && bitmap != null) {
                final ImageView imageView = mImageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        ListItemAsyncImage.findBitmapWorkerTask(ListItemAsyncImage.this, imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Returns false when the view's task is already loading this same file, so no second task
     * starts. For example, a view loading a.png that is asked for a.png again keeps its task,
     * while a request for b.png cancels the task and returns true.
     */
    private boolean cancelPotentialWork(String imageFile, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            String bitmapImageFile = BitmapWorkerTask.getImageFile(bitmapWorkerTask);
            if (bitmapImageFile.equals("") || !bitmapImageFile.equals(imageFile)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }

        // no task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * imageFile must not be null. An empty string means there is no file, and the mImageRes
     * drawable is shown instead.
     */
    public void loadBitmap(String imageFile, String defaultImage, ImageView imageView) {
        if (!imageFile.equals("")) {
            if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                Bitmap bitmap = ((BitmapCacheDialogFragment) getFragment()).getBitmapFromBitmapCache(imageFile);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            }

            if (cancelPotentialWork(imageFile, imageView)) {
                // The placeholder bitmap comes from mImageRes, not from defaultImage; defaultImage
                // is only handed to the task.
                Bitmap bitmap = Util.drawableToBitmap(getActivity().getDrawable(Util.getDrawableId(getActivity(), mImageRes)));
                final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView);
                final ListItemAsyncImage.AsyncDrawable asyncDrawable = new ListItemAsyncImage.AsyncDrawable(mResources, bitmap, bitmapWorkerTask);
                imageView.setImageDrawable(asyncDrawable);
                try {
                    // If the executor rejects the task, the placeholder simply stays.
                    bitmapWorkerTask.execute(imageFile, defaultImage);
                } catch (RejectedExecutionException e) {
                    // do nothing
                }
            }
        } else {
            try {
                // set default image
                if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                    // The default drawable is cached with its resource name as the key, so later
                    // rows reuse the same bitmap.
                    Bitmap bitmap = ((BitmapCacheDialogFragment) getFragment()).getBitmapFromBitmapCache(mImageRes);

                    if (bitmap == null) {
                        bitmap = Util.drawableToBitmap(getActivity().getDrawable(Util.getDrawableId(getActivity(), mImageRes)));
                        imageView.setImageBitmap(bitmap);
                        ((BitmapCacheDialogFragment) getFragment()).addBitmapToBitmapCache(mImageRes, bitmap);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    imageView.setImageBitmap(Util.drawableToBitmap(getActivity().getDrawable(Util.getDrawableId(getActivity(), mImageRes))));
                }
            } catch (Exception | OutOfMemoryError e) {
                // do nothing
            }
        }
    }
}
