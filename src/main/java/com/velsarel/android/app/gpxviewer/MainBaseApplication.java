package com.velsarel.android.app.gpxviewer;

import androidx.multidex.MultiDexApplication;

import com.squareup.leakcanary.LeakCanary;

/**
 * Application class that extends androidx.multidex.MultiDexApplication.<br>
 * <br>
 * Single instance of this class is created before the very first application's
 * Activity, Service, ContentProvider, or BroadcastReceiver.
 */
public class MainBaseApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        if (LeakCanary.isInAnalyzerProcess(this))
        {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
    }
}
