/*
 * Base class of Network. Every member of Network is static and no caller reaches anything through
 * this class, so it declares nothing (the same shape as DatabaseBase).
 */
package com.velsarel.android.app.gpxviewer.util;

public class NetworkBase {
}
