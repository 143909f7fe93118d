/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, telemetry):
 * sends nothing; keeps the collection setting the app sets so tests can read it back.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /** Collection is on until the app turns it off, as in the library. */
    private volatile boolean analyticsCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        analyticsCollectionEnabled = enabled;
    }

    /** Not in the library: lets tests read the setting back. */
    public boolean isAnalyticsCollectionEnabled() {
        return analyticsCollectionEnabled;
    }
}
