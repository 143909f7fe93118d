/*
 * Application singleton that publishes itself and its application context through static getters
 * and owns one RxBus. On start-up it initializes the maps SDK with itself as the callback, wraps
 * the default crash handler and sets the Joda time zone provider. Activities call the static
 * setLanguage from attachBaseContext to force the locale chosen in AppSettings and then reload
 * units.
 */
package com.velsarel.android.app.gpxviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.velsarel.android.app.gpxviewer.bus.RxBus;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.Unit;

import java.util.Locale;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import unnamed.AppUncaughtExceptionHandler;

public class MainApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback
{
	private static Context mContext;
	private static MainApplication mInstance;

	private RxBus mRxBus;

	public MainApplication()
	{
		// Set in the constructor, so getInstance works before onCreate, while mContext and mRxBus
		// stay null until onCreate has run.
		mInstance = this;
	}

	public static boolean isRunningInRobolectric(MainApplication app)
	{
		return app.isRobolectric();
	}

	public static Context getStoredContext()
	{
		return mContext;
	}

	public static Context getAppContext()
	{
		return mContext;
	}

	public static MainApplication getInstance()
	{
		return mInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		mContext = getApplicationContext();
		mRxBus = new RxBus();

		MapsInitializer.initialize(mContext, MapsInitializer.Renderer.LATEST, this);

		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is captured first and given to the new wrapper, rather than
		// being dropped.
		Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(this, handler));

		RxJavaPlugins.setErrorHandler(e -> Log.w("MainApplication", "RxJava error with no subscriber left to receive it", e));
		// Must be set before Joda first loads its zone provider, which is why it is done during
		// application start-up.
		System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");
	}

	/**
	 * Detects whether the app runs under Robolectric.
	 */
	private boolean isRobolectric()
	{
		// Robolectric reports this exact fingerprint; a real device build does not.
		return "robolectric".equals(Build.FINGERPRINT);
	}

	/**
	 * Sets application language.
	 */
	public static void setLanguage(ContextThemeWrapper contextThemeWrapper, Context context)
	{
		Configuration contextConfiguration = new Configuration();

		// Only the locale is put on an otherwise empty Configuration, so the override changes the
		// language alone.
		Locale newLocale = AppSettings.getInstance().getLocale();
		contextConfiguration.setLocales(new LocaleList(newLocale));

		try {
			contextThemeWrapper.applyOverrideConfiguration(contextConfiguration);
		} catch (final IllegalStateException e) {
			// create legacy configuration as a fallback
			contextThemeWrapper.getResources().updateConfiguration(contextConfiguration, contextThemeWrapper.getResources().getDisplayMetrics());
		}

		// Runs after the locale has been applied, so units are reloaded against the new
		// configuration.
		Unit.getInstance().reloadUnits(contextThemeWrapper);
	}

	public RxBus getRxBus()
	{
		return mRxBus;
	}

	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer)
	{
	}
}
