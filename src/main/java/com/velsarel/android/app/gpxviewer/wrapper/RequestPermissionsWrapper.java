/*
 * Runs Android runtime permission requests and sends each result to callbacks registered under
 * that request's code. A request first stores its granted and denied listeners in two maps keyed
 * by request code, then starts the system request from an activity or a fragment. When the host
 * passes the result on to onRequestPermissionsResult, one listener is picked by whether there are
 * grant results and every one is granted, and both entries for that code are dropped first. The
 * storage helpers skip the request and call an already-granted listener when read and write
 * access are both held already.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class RequestPermissionsWrapper extends RequestPermissionsWrapperBase
{
    /**
     * Maps a request code to the listener to run on success, and the denied map does the same for
     * refusal. Only one pending pair exists per code, so a second request with the same code
     * replaces the earlier listener before the first result arrives.
     */
    protected HashMap<Integer, OnPermissionListener> mOnPermissionGrantedListeners = new HashMap<>();
    protected HashMap<Integer, OnPermissionListener> mOnPermissionDeniedListeners = new HashMap<>();

    /**
     * Callback without arguments; the outcome is shown only by which of the registered listeners
     * is called.
     */
    public interface OnPermissionListener
    {
        void onPermission();
    }

    /**
     * Check if the permission was already granted.
     *
     * @param fragment The fragment wrapper
     * @param permission The permission ID to check
     * @return True if the permission was granted
     */
    public static boolean checkPermission(Fragment fragment, String permission)
    {
        // Resolves the fragment's host activity and counts the permission as held only when the
        // check returns PackageManager.PERMISSION_GRANTED.
        return (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if the permission was already granted.
     *
     * @param context The context wrapper
     * @param permission The permission ID to check
     * @return True if the permission was granted
     */
    public static boolean checkPermission(Context context, String permission)
    {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Registers listeners without starting any request. A null listener does not clear an entry
     * already stored for that code, so an older listener stays in place.
     */
    public void requestPermissionsWrapper(int requestCode,
                                          OnPermissionListener onPermissionGrantedListener,
                                          OnPermissionListener onPermissionDeniedListener)
    {
        // Register the success and error listener for the specified permission request.
        if (onPermissionGrantedListener != null)
            mOnPermissionGrantedListeners.put(requestCode, onPermissionGrantedListener);

        if (onPermissionDeniedListener != null)
            mOnPermissionDeniedListeners.put(requestCode, onPermissionDeniedListener);
    }

    /**
     * Common permission requester for activities.
     *
     * @param activity The activity wrapper
     * @param permissions The permissions to request
     * @param requestCode The request code to differentiate between permission requests
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onPermissionDeniedListener The error listener that will be performed when the permission was denied
     */
    public void requestPermissionsWrapper(Activity activity,
                                          String[] permissions,
                                          int requestCode,
                                          OnPermissionListener onPermissionGrantedListener,
                                          OnPermissionListener onPermissionDeniedListener)
    {
        // Listeners are stored before the request starts, so they are already in the maps whenever
        // the result is delivered.
        requestPermissionsWrapper(requestCode, onPermissionGrantedListener, onPermissionDeniedListener);

        // Request the specified permission.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Common permission requester for fragments.
     *
     * @param fragment The fragment wrapper
     * @param permissions The permissions to request
     * @param requestCode The request code to differentiate between permission requests
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onPermissionDeniedListener The error listener that will be performed when the permission was denied
     */
    public void requestPermissionsWrapper(Fragment fragment,
                                          String[] permissions,
                                          int requestCode,
                                          OnPermissionListener onPermissionGrantedListener,
                                          OnPermissionListener onPermissionDeniedListener)
    {
        // Registration comes first here too. The result reaches this object only if the fragment's
        // own permission result callback passes it on to onRequestPermissionsResult.
        requestPermissionsWrapper(requestCode, onPermissionGrantedListener, onPermissionDeniedListener);

        // Request the specified permission.
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Handles the permission request callbacks for all permission grant requests.
     *
     * @param requestCode The request code to differentiate between permission requests
     * @param permissions The permissions that were requested
     * @param grantResults The grant results for the corresponding permissions indicating whether they were granted
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Starts as granted only when results exist, so a single non-granted entry is enough to
        // flip it. An empty grantResults array counts as denied. Example: {GRANTED,
        // DENIED} stops at the second entry with granted false, and the denied listener is called.
        boolean granted = grantResults.length > 0;

        // Check if any permission was not granted.
        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
                break;
            }
        }

        // Delete the listener references before dispatch, so each registration fires at most
        // once and a listener may register the same code again from inside its own callback.
        OnPermissionListener onPermissionGrantedListener = mOnPermissionGrantedListeners.remove(requestCode);
        OnPermissionListener onPermissionDeniedListener = mOnPermissionDeniedListeners.remove(requestCode);

        // Perform the permission success listener, if the permission was granted.
        if (granted)
        {
            // A result whose code has no registered listener is dropped silently, on either
            // branch.
            if (onPermissionGrantedListener != null)
                onPermissionGrantedListener.onPermission();
        }
        // Perform the permission error listener, if the permission was denied.
        else
        {
            if (onPermissionDeniedListener != null)
                onPermissionDeniedListener.onPermission();
        }
    }

    /**
     * Permission requester for read and write external storage permissions and activities.
     *
     * @param activity The activity wrapper
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onPermissionDeniedListener The error listener that will be performed when the permission was denied
     * @param onPermissionAlreadyGrantedListener The listener that will be performed when the permission was already granted before
     */
    public void requestReadWriteStoragePermission(Activity activity,
                                                  OnPermissionListener onPermissionGrantedListener,
                                                  OnPermissionListener onPermissionDeniedListener,
                                                  OnPermissionListener onPermissionAlreadyGrantedListener)
    {
        // Only perform the permission request, if the external storage was not previously granted.
        if (!checkPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                !checkPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Read and write are requested together even when only one is missing, under the
            // shared storage code. The granted listener therefore runs only if both come back
            // granted, and the denied listener runs if either is refused.
            requestPermissionsWrapper(activity,
                    new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE,
                    onPermissionGrantedListener,
                    onPermissionDeniedListener);
        }
        // The external storage permission was already granted previously.
        else
        {
            // Runs at once on the caller's thread with no request made; a null listener means
            // nothing happens.
            if (onPermissionAlreadyGrantedListener != null)
                onPermissionAlreadyGrantedListener.onPermission();
        }
    }

    /**
     * Permission requester for read and write external storage permissions and fragments.
     *
     * @param fragment The fragment wrapper
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onPermissionDeniedListener The error listener that will be performed when the permission was denied
     * @param onPermissionAlreadyGrantedListener The listener that will be performed when the permission was already granted before
     */
    public void requestReadWriteStoragePermission(Fragment fragment,
                                                  OnPermissionListener onPermissionGrantedListener,
                                                  OnPermissionListener onPermissionDeniedListener,
                                                  OnPermissionListener onPermissionAlreadyGrantedListener)
    {
        // Only perform the permission request, if the external storage was not previously granted.
        if (!checkPermission(fragment, android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                !checkPermission(fragment, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {

            // Mirrors the activity path; the result comes back through the fragment and has to be
            // passed on to onRequestPermissionsResult.
            requestPermissionsWrapper(fragment,
                    new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE,
                    onPermissionGrantedListener,
                    onPermissionDeniedListener);
        }
        // The external storage permission was already granted previously.
        else
        {
            if (onPermissionAlreadyGrantedListener != null)
                onPermissionAlreadyGrantedListener.onPermission();
        }
    }
}
