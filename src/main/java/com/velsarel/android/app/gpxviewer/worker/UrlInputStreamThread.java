/*
 * Performs one HTTP request and hands the response stream to a listener. The request is a GET by
 * default, or a POST of a JSON body when data is given, with optional Basic or Bearer
 * authorization. It can run on its own thread via start(), where run() drops the result, or
 * synchronously via runSync(), which returns whether the server answered 200. The connection is
 * disconnected in finally right after the listener returns, so the listener has to read the stream
 * inside its callback.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.velsarel.android.app.gpxviewer.util.TLSSocketFactory;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UrlInputStreamThread extends Thread {

    public interface OnSuccessThreadListener {
        void onSuccess(InputStream inputStream);
    }

    public interface OnFailureThreadListener {
        void onFailure(InputStream errorStream);
    }

    private String mUrl = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mJwtToken = null;
    private String mData = null;
    private OnSuccessThreadListener mOnSuccessThreadListener = null;
    private OnFailureThreadListener mOnFailureThreadListener = null;


    /**
     * Empty strings stand for no credentials, no token and no body. runSync treats empty and null
     * alike and skips those features.
     */
    public UrlInputStreamThread(String strUrl) {
        this(strUrl, "", "", "");
    }

    public UrlInputStreamThread(String strUrl, String username, String password) {
        this(strUrl, username, password, "");
    }

    public UrlInputStreamThread(String strUrl, String username, String password, String jwtToken) {
        this(strUrl, username, password, jwtToken, "");
    }

    public UrlInputStreamThread(String strUrl, String username, String password, String jwtToken, String data) {
        mUrl = strUrl;
        mUsername = username;
        mPassword = password;
        mJwtToken = jwtToken;
        mData = data;
    }

    @Override
    public void run() {
        runSync();
    }

    public boolean runSync() {
        HttpURLConnection conn = null;

        try {
            /*
             * Setup connection
             */
            URL url = new URL(mUrl);

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            /*
             * Configure connection
             */

            // Basic authentication
            if (mUsername != null && mPassword != null &&
                    !mUsername.equals("") && !mPassword.equals("")) {

                // Username and password must both be non-empty. The user:password pair is
                // Base64-encoded without a line break and placed in the Basic header.
                String basicAuth = mUsername + ":" + mPassword;
                conn.setRequestProperty("Authorization", "Basic " +
                        new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP)));
            }

            // JWT token
            if (mJwtToken != null && !mJwtToken.equals("")) {
                // Written to the same header key after Basic, so when a token is present the
                // Bearer value replaces the Basic credentials.
                conn.setRequestProperty("Authorization", "Bearer " + mJwtToken);
            }

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

                // Only HTTPS connections get the TLSSocketFactory; plain HTTP connections are left
                // unchanged.
                httpsConn.setSSLSocketFactory(new TLSSocketFactory());
            }

            // JSON data
            if (mData != null && !mData.equals("")) {
                // A non-empty body switches the method to POST. The body is written as UTF-8 and
                // the streams are closed before the response is requested.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(mData);

                writer.flush();
                writer.close();
                os.close();
            }

            // Connect and read limits are both 60,000 ms (60 * 1000).
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);

            conn.connect();
            // Only exactly 200 counts as success. Any other status, including other 2xx codes,
            // goes to onFailure with the error stream and returns false.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (mOnSuccessThreadListener != null)
                    mOnSuccessThreadListener.onSuccess(conn.getInputStream());

                return true;
            }
            else {
                if (mOnFailureThreadListener != null)
                    mOnFailureThreadListener.onFailure(conn.getErrorStream());

                return false;
            }
        } catch (Exception e) {
            // Malformed URLs, I/O errors and timeouts end up here, and the failure listener then
            // receives null instead of an error stream.
            if (mOnFailureThreadListener != null)
                mOnFailureThreadListener.onFailure(null);

            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public void setOnSuccessCallback(OnSuccessThreadListener onSuccessThreadListener) {
        mOnSuccessThreadListener = onSuccessThreadListener;
    }

    public void setOnFailureCallback(OnFailureThreadListener onFailureThreadListener) {
        mOnFailureThreadListener = onFailureThreadListener;
    }
}
