/*
 * Adds fine-location helpers on top of request codes shared with RequestPermissionsWrapper. Each
 * helper checks ACCESS_FINE_LOCATION first, then either calls the already-granted listener right
 * away or registers listeners and starts a request under REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION.
 * The rationale listener is registered as the denied listener, so it runs whenever the result for
 * this code is not fully granted. The helpers cast this to RequestPermissionsWrapper to reach
 * checking, registration and requesting, so they work only on instances of that subclass.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class RequestPermissionsWrapperBase
{
    /**
     * Request codes key the listener maps, so each kind of request needs its own value. Two
     * requests sharing a code would overwrite each other's pending listeners.
     */
    protected static final int REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    /**
     * Storage requests use this code for both read and write permissions at once.
     */
    protected static final int REQUEST_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Permission requester for access fine location permissions and activities.
     *
     * @param activity The activity wrapper
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onShowRequestPermissionRationaleListener The error listener that will be performed when the permission was denied
     * @param onPermissionAlreadyGrantedListener The listener that will be performed when the permission was already granted before
     */
    public void requestAccessLocationPermission(Activity activity,
                                                RequestPermissionsWrapper.OnPermissionListener onPermissionGrantedListener,
                                                RequestPermissionsWrapper.OnPermissionListener onShowRequestPermissionRationaleListener,
                                                RequestPermissionsWrapper.OnPermissionListener onPermissionAlreadyGrantedListener)
    {
        // Only perform the permission request, if the location access was not previously granted.
        if (!((RequestPermissionsWrapper) this).checkPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION))
        {
            ((RequestPermissionsWrapper) this).requestPermissionsWrapper(activity,
                    new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    RequestPermissionsWrapper.REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION,
                    onPermissionGrantedListener,
                    onShowRequestPermissionRationaleListener);
        }
        // The location access permission was already granted previously.
        else
        {
            // Called synchronously when the permission is already held; no request is made and
            // nothing is registered in the listener maps.
            if (onPermissionAlreadyGrantedListener != null)
                onPermissionAlreadyGrantedListener.onPermission();
        }
    }

    /**
     * Permission requester for access fine location permissions and fragments.
     *
     * @param fragment The fragment wrapper
     * @param onPermissionGrantedListener The success listener that will be performed when the permission was granted
     * @param onShowRequestPermissionRationaleListener The error listener that will be performed when the permission was denied
     * @param onPermissionAlreadyGrantedListener The listener that will be performed when the permission was already granted before
     */
    public void requestAccessLocationPermission(Fragment fragment,
                                                RequestPermissionsWrapper.OnPermissionListener onPermissionGrantedListener,
                                                RequestPermissionsWrapper.OnPermissionListener onShowRequestPermissionRationaleListener,
                                                RequestPermissionsWrapper.OnPermissionListener onPermissionAlreadyGrantedListener)
    {
        // Only perform the permission request, if the location access was not previously granted.
        if (!((RequestPermissionsWrapper) this).checkPermission(fragment, android.Manifest.permission.ACCESS_FINE_LOCATION))
        {
            ((RequestPermissionsWrapper) this).requestPermissionsWrapper(fragment,
                    new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    RequestPermissionsWrapper.REQUEST_PERMISSIONS_ACCESS_FINE_LOCATION,
                    onPermissionGrantedListener,
                    onShowRequestPermissionRationaleListener);
        }
        // The location access permission was already granted previously.
        else
        {
            // Same as the activity path: the listener runs right away, and a null listener leaves
            // nothing to do.
            if (onPermissionAlreadyGrantedListener != null)
                onPermissionAlreadyGrantedListener.onPermission();
        }
    }
}
