/*
 * Looks up a WMS server's capabilities for a URL the user entered, parses them into a WMSProvider,
 * and adds it to the shared provider list in AppSettings or replaces an existing entry there.
 * onPreExecute shows a progress dialog. doInBackground rejects a URL that is already registered,
 * builds the GetCapabilities request, and starts a UrlInputStreamThread whose callbacks save,
 * parse, validate and store the result; it then waits for that thread. onPostExecute and
 * onCancelled close the dialog. The listeners must be set before execute(), and every step that
 * touches the activity first checks that it still exists and is not finishing or destroyed.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.parser.WMSProviderParser;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WMSProviderLoaderTask extends AsyncTask<Void, String, Void>
{
    /**
     * Query appended to the base URL; its leading "?" becomes "&" when the URL already carries a
     * query string.
     */
    private static final String WMS_SERVICE_GET_MAP = "?service=wms&request=GetCapabilities";

    /**
     * Held weakly so the task does not keep a closed activity alive; each use rechecks get() for
     * null because the activity can be collected between calls.
     */
    private WeakReference<Activity> mActivity = null;

    private String mUrl = "";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * -1 means add a new provider; any other value is the id of the provider to replace, and that
     * provider is also exempt from the duplicate-URL check.
     */
    private int mReloadId = -1;

    private OnSuccessListener mOnSuccessListener = null;
    private OnFailureListener mOnFailureListener = null;

    /**
     * Created in onPreExecute and only closed through cancelProgressDialog.
     */
    private ProgressDialog mProgressDialog = null;

    public interface OnSuccessListener { void onSuccess(WMSProvider wmsProvider); }
    /**
     * Besides the message, the failure callback gets back the URL and credentials the task was
     * started with.
     */
    public interface OnFailureListener { void onFailure(String error, String url, String username, String password); }

    public WMSProviderLoaderTask(Activity activity, String url, String username, String password, int reloadId)
    {
        mActivity = new WeakReference<>(activity);
        mUrl = url;
        mUsername = username;
        mPassword = password;
        mReloadId = reloadId;
    }

    @Override
    public void onPreExecute()
    {
        if (!isCancelled() && (mActivity.get() != null) && (!mActivity.get().isFinishing()) &&
                (!mActivity.get().isDestroyed()))
        {
            // The dialog is indeterminate; it is only shown when the task is not cancelled and the
            // activity is still usable.
            mActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mActivity.get(),
                            mActivity.get().getString(R.string.dialog_please_wait),
                            mActivity.get().getString(R.string.dialog_retrieving_information),
                            true);
                }
            });
        }
    }

    @Override
    public Void doInBackground(Void... args)
    {
        // check if the URL is already in added WMS providers
        ArrayList<WMSProvider> wmsProviders = AppSettings.getInstance().mWMSProviders;
        for (WMSProvider wmsProvider : wmsProviders)
        {
            // Exact string match on the URL: reloading provider 5 with its own URL passes, but
            // adding that URL as a new provider (reloadId -1) is rejected.
            if (wmsProvider.mService.mUrl.equals(mUrl) && wmsProvider.mId != mReloadId)
            {
                if (mActivity.get() != null)
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isCancelled() && (mActivity.get() != null) &&
                                    (!mActivity.get().isFinishing()) &&
                                    (!mActivity.get().isDestroyed()))
                            {
                                Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), R.string.dialog_wms_is_added);
                            }
                        }
                    });
                }
                // A duplicate ends the task without any network request, and neither listener is
                // called; the user only sees the dialog.
                return null;
            }
        }

        // Stops before the network request if the task was cancelled or the activity went away
        // during the duplicate scan.
        if (isCancelled() || (mActivity.get() == null) || (mActivity.get().isFinishing()) ||
                (mActivity.get().isDestroyed()))
        {
            return null;
        }

        String requestUrl = mUrl;
        String requestGetMap = WMS_SERVICE_GET_MAP;
        if (requestUrl.contains("?"))
        {
            requestGetMap = requestGetMap.replace("?", "&");
        }
        requestUrl += requestGetMap;

        UrlInputStreamThread urlInputStreamThread = new UrlInputStreamThread(requestUrl, mUsername, mPassword);
        urlInputStreamThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener()
        {
            @Override
            public void onSuccess(InputStream inputStream)
            {
                try
                {
                    if (mActivity.get() != null)
                    {
                        // The capabilities XML goes to a fixed file named "wms" in the cache
                        // directory, which is parsed and then deleted.
                        String cacheWMSCapXmlFilePath = DiskCache.getCacheDir(mActivity.get()) + File.separator + "wms";

                        if (FileSystem.saveInputStreamToFile(inputStream, cacheWMSCapXmlFilePath))
                        {
                            File cacheWMSCapXmlFilePathFile = new File(cacheWMSCapXmlFilePath);

                            WMSProviderParser wmsProviderParser = new WMSProviderParser();
                            WMSProvider wmsProvider = null;
                            try
                            {
                                // The parser is given the URL the user entered, not the request
                                // URL, together with the credentials.
                                wmsProvider = wmsProviderParser.parseWMSProvider(cacheWMSCapXmlFilePathFile, mUrl, mUsername, mPassword);
                            } catch (OutOfMemoryError e) { }

                            // The temporary file is deleted whether or not parsing produced a
                            // provider.
                            cacheWMSCapXmlFilePathFile.delete();

                            if (wmsProvider != null)
                            {
                                // A provider is kept only when it has at least one requestable
                                // layer and at least one image format; otherwise the user gets an
                                // explanatory dialog and neither listener is called.
                                if ((wmsProvider.getRequestableLayersList().size() > 0) &&
                                        (wmsProvider.mCapability.mFormats.size() > 0))
                                {
                                    if (mReloadId != -1)
                                    {
                                        // Replaces the entry in place, so it keeps its position in
                                        // the list and its id; if no entry has reloadId, the list
                                        // is left unchanged.
                                        for (int i = 0; i < wmsProviders.size(); i++)
                                        {
                                            if (wmsProviders.get(i).mId == mReloadId)
                                            {
                                                wmsProvider.mId = mReloadId;
                                                wmsProviders.set(i, wmsProvider);
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // New id is one above the highest existing id: ids 0, 3, 4
                                        // give 5, and an empty list gives 0.
                                        int maxId = -1;
                                        for (WMSProvider item : wmsProviders)
                                        {
                                            if (item.mId > maxId)
                                            {
                                                maxId = item.mId;
                                            }
                                        }
                                        wmsProvider.mId = maxId + 1;
                                        wmsProviders.add(wmsProvider);
                                    }

                                    // The success listener runs after the shared list has already
                                    // been updated.
                                    if ((mOnSuccessListener != null) && !isCancelled() && (mActivity.get() != null) &&
                                            (!mActivity.get().isFinishing()) &&
                                            (!mActivity.get().isDestroyed()))
                                    {
                                        mOnSuccessListener.onSuccess(wmsProvider);
                                    }
                                }
                                else if (mActivity.get() != null)
                                {
                                    // Layers are tested first, so when both layers and formats are
                                    // empty the layers message is shown.
                                    final boolean layersIssue = wmsProvider.getRequestableLayersList().size() == 0;
                                    mActivity.get().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (!isCancelled() && (mActivity.get() != null) &&
                                                    (!mActivity.get().isFinishing()) &&
                                                    (!mActivity.get().isDestroyed()))
                                            {
                                                Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(),
                                                        layersIssue ? R.string.dialog_wms_no_layers_or_incompatible_projections :
                                                                R.string.dialog_wms_no_compatible_image_formats);
                                            }
                                        }
                                    });
                                }
                            }
                            else if ((mOnFailureListener != null) && !isCancelled() &&
                                    (mActivity.get() != null) && (!mActivity.get().isFinishing()) &&
                                    (!mActivity.get().isDestroyed()))
                            {
                                // Failure messages map to stages: a parse result of null gives the
                                // parsing message, a failed save or any exception gives the
                                // retrieving message, and a connection failure gives the
                                // cannot-connect message.
                                mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_wms_failure_while_parsing_information),
                                        mUrl, mUsername, mPassword);
                            }
                        }
                        else if ((mOnFailureListener != null) && !isCancelled() &&
                                (mActivity.get() != null) && (!mActivity.get().isFinishing()) &&
                                (!mActivity.get().isDestroyed()))
                        {
                            mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_wms_failure_while_retrieving_information),
                                    mUrl, mUsername, mPassword);
                        }
                    }
                }
                catch (Exception e)
                {
                    if ((mOnFailureListener != null) && !isCancelled() && (mActivity.get() != null) &&
                            (!mActivity.get().isFinishing()) &&
                            (!mActivity.get().isDestroyed()))
                    {
                        mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_wms_failure_while_retrieving_information),
                                mUrl, mUsername, mPassword);
                    }
                }
            }
        });

        // The stream passed to this callback is not used; only the cannot-connect message is
        // reported.
        urlInputStreamThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener()
        {
            @Override
            public void onFailure(InputStream inputStream)
            {
                if ((mOnFailureListener != null) && !isCancelled() && (mActivity.get() != null) &&
                        (!mActivity.get().isFinishing()) &&
                        (!mActivity.get().isDestroyed()))
                {
                    mOnFailureListener.onFailure(mActivity.get().getString(R.string.dialog_wms_failure_cannot_connect),
                            mUrl, mUsername, mPassword);
                }
            }
        });

        // Joining keeps doInBackground running until the thread finishes, so onPostExecute closes
        // the dialog only afterward; an interrupt ends the wait early and the task finishes
        // without waiting further.
        urlInputStreamThread.start();
        try
        {
            urlInputStreamThread.join();
        } catch (InterruptedException e) { }

        return null;
    }

    @Override
    public void onPostExecute(Void args)
    {
        // Closes the dialog on normal completion, whether the outcome was success, failure or a
        // duplicate.
        cancelProgressDialog();
    }

    @Override
    public void onCancelled(Void args)
    {
        cancelProgressDialog();
    }

    public void setOnSuccessListener(OnSuccessListener onSuccessListener)
    {
        mOnSuccessListener = onSuccessListener;
    }

    public void setOnFailureListener(OnFailureListener onFailureListener)
    {
        mOnFailureListener = onFailureListener;
    }

    /**
     * Closes the dialog on the UI thread only when it exists and is still showing; any exception
     * from the activity or dialog is ignored.
     */
    private void cancelProgressDialog()
    {
        try
        {
            if ((mActivity.get() != null) && (!mActivity.get().isFinishing()) &&
                    (!mActivity.get().isDestroyed()))
            {
                if ((mProgressDialog != null) && mProgressDialog.isShowing())
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProgressDialog.cancel();
                        }
                    });
                }
            }
        } catch (Exception e) { }
    }
}
