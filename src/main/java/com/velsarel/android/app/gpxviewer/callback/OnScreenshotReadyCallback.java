/*
 * Receives the Bitmap of a finished screenshot through one method.
 */
package com.velsarel.android.app.gpxviewer.callback;

import android.graphics.Bitmap;

public interface OnScreenshotReadyCallback {
    void onScreenshotReady(Bitmap bitmap);
}
