/*
 * Three analytics tracker kinds: app, global and e-commerce, as named.
 */
package com.velsarel.android.app.gpxviewer.enumeration;

public enum GoogleAnalyticsTrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
}
