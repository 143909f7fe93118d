package com.velsarel.android.app.gpxviewer.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Billing;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.view.GaugeView;
import com.velsarel.android.app.gpxviewer.view.StrokeTextView;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends MainBaseActivity implements SearchResultsFragment.SearchResultsFragmentListener, SensorEventListener
{
    /* >>>>>>>>>> Capitola sulle varie Viste dell'attività */
    // Principali
    public RelativeLayout mRelativeLayoutMain = null;
    public DrawerLayout mDrawerLayout = null;

    // Altre
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ImageView mImageViewTrackNameBorder = null;
    public TextView mTextViewTrackName = null;
    private ImageView mImageViewGoogleMapLocationButton = null;
    private TextView mTextViewCoordinates = null;
    public RelativeLayout mRelativeLayoutCrosshair = null;
    public TextView mTextViewCrosshairTitle = null;
    public ImageView mImageViewCrosshair = null;
    private TextView mTextViewScaleBar = null;
    private ImageView mImageViewScaleBar = null;
    private RelativeLayout mRelativeLayoutFollowGPS = null;
    private ImageButton mImageButtonFollowGPS = null;
    private RelativeLayout mRelativeLayoutSpeed = null;
    private GaugeView mGaugeViewSpeed = null;
    private TextView mTextViewRotateMap = null;
    private StrokeTextView mStrokeTextViewSpeed = null;
    private StrokeTextView mStrokeTextViewSpeedUnit = null;
    public TextView mTextViewElevation = null;
    private RelativeLayout mRelativeLayoutGraph = null;
    private ImageView mImageViewSelectGraphData = null;
    private ImageView mImageViewGraphTrackInfo = null;
    private ImageView mImageViewGraphTimeInGraph = null;
    private ImageView mImageViewGraphPin = null;
    private ImageView mImageViewGraphMenu = null;
    private LineChartView mGraph = null;
    private TextView mTextViewGraphTrackName = null;
    private TextView mTextViewGraphLabelX = null;
    private TextView mTextViewGraphLabelY = null;
    private RelativeLayout mRelativeLayoutGraphSelection = null;
    private TextView mTextViewGraphEmpty = null;
    private RelativeLayout mRelativeLayoutOpenWeatherMapLegend = null;
    private ImageView mImageViewOpenWeatherMapLegendLeft = null;
    private LinearLayout mLinearLayoutOpenWeatherMapLegendRight = null;
    private RelativeLayout mRelativeLayoutLineDataLegend = null;
    private LinearLayout mLinearLayoutLineDataLegendTop = null;
    private LinearLayout mLinearLayoutLineDataLegendBottom = null;
    private TextView mTextViewDataLegendUnit = null;
    /* <<<<<<<<<< Capitola sulle varie Viste dell'attività */

    /* >>>>>>>>>> Capitola sulle variabili private */
    // Generali
    private Toolbar mToolbarActionbar = null;
    private Display mDisplay = null;
    private float mAzimuthCorrection = 0.0f;
    private int mScreenOrientation = 0;

    // Sensori
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetometer = null;
    private OrientationEventListener mOrientationEventListener = null;

    // Altre
    private ConnectivityChangeReceiver mConnectivityChangeReceiver = null;
    /* <<<<<<<<<< Capitola sulle variabili private */

    public Billing mBilling = null;

    public class ConnectivityChangeReceiver extends BroadcastReceiver
    {
        // Metodi
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long currentTime = System.currentTimeMillis();

            // Aggiorna il meteo se l'ultimo aggiornamento risale ad almeno 30 minuti fa
            if (currentTime - AppSettings.getInstance().mLastWeatherRefreshTime >= 1000 * 60 * 30)
            {
                MainActivity.invokeRefreshWeather(MainActivity.this);
            }
        }
    }
    /* <<<<<<<<<< Capitola sulla classe ConnectivityChangeReceiver */

    /* >>>>>>>>>> Capitola sugli eventi generali delle attività */
    // Eventi
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Capitola sulle impostazioni di start della attività MainActivity
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Provider dei fusi orari usato da Joda-Time
        System.setProperty("org.joda.time.DateTimeZone.Provider", "com.velsarel.android.app.gpxviewer.util.FastDateTimeZoneProvider");

        // Capitola sull'opzioni dell'app relative la privacy generale
        // Utilizzo di Firebase Crashlytics per il sistema di report degli errori
        AppState.getInstance();
        AppSettings.getInstance();
        AppState.getInstance().mPrivacy.enableFirebaseCrashlytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableFabric);
        // Utilizzo del framework Analytics Google
        AppState.getInstance().mPrivacy.enableFirebaseAnalytics(MainApplication.getAppContext(), AppSettings.getInstance().mEnableGoogleAnalytics);

        // Verifica della disponibilità dei servizi Google Play
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext()) != ConnectionResult.SUCCESS)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Presentiamo un messaggio correlato all'errore
            builder.setMessage(getString(R.string.dialog_incorrect_play_services));
            builder.setCancelable(false);
            // Apriamo il Play Store per installare i servizi e chiudiamo l'attività
            builder.setPositiveButton(getString(R.string.dialog_button_install), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Util.openPlayStore(MainActivity.this, "com.google.android.gms", 0);
                    MainActivity.this.finish();
                }
            });
            // Annulla: chiudiamo l'attività
            builder.setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MainActivity.this.finish();
                }
            });
            builder.show();
            return;
        }

        setTheme(AppSettings.getInstance().getThemeId(AppTheme.MAIN_ACTIVITY));

        // Layout principale, con un layout alternativo in caso di errore
        try
        {
            setContentView(R.layout.activity_main);
        }
        catch (RuntimeException exception)
        {
            setContentView(R.layout.activity_main_support);
        }

        // Adesso otteniamo gli elementi descritti nel layout e nelle corrette variabili
        // Principali
        mRelativeLayoutMain = findViewById(R.id.relativeLayoutMain);
        mDrawerLayout = findViewById(R.id.drawerLayout);

        // Altre
        mImageViewTrackNameBorder = findViewById(R.id.imageViewTrackNameBorder);
        mTextViewTrackName = findViewById(R.id.textViewTrackName);
        mImageViewGoogleMapLocationButton = findViewById(R.id.imageViewGoogleMapLocationButton);
        mTextViewCoordinates = findViewById(R.id.textViewCoordinates);
        mRelativeLayoutCrosshair = findViewById(R.id.relativeLayoutCrosshair);
        mTextViewCrosshairTitle = findViewById(R.id.textViewCrosshairTitle);
        mImageViewCrosshair = findViewById(R.id.imageViewCrosshair);
        mTextViewScaleBar = findViewById(R.id.textViewScaleBar);
        mImageViewScaleBar = findViewById(R.id.imageViewScaleBar);
        mRelativeLayoutFollowGPS = findViewById(R.id.relativeLayoutFollowGPS);
        mImageButtonFollowGPS = findViewById(R.id.imageButtonFollowGPS);
        mRelativeLayoutSpeed = findViewById(R.id.relativeLayoutSpeed);
        mGaugeViewSpeed = findViewById(R.id.gaugeViewSpeed);
        mTextViewRotateMap = findViewById(R.id.textViewRotateMap);
        mStrokeTextViewSpeed = findViewById(R.id.textViewSpeed);
        mStrokeTextViewSpeedUnit = findViewById(R.id.textViewSpeedUnit);
        mTextViewElevation = findViewById(R.id.textViewElevation);
        mRelativeLayoutGraph = findViewById(R.id.relativeLayoutGraph);
        mImageViewSelectGraphData = findViewById(R.id.imageViewSelectGraphData);
        mImageViewGraphTrackInfo = findViewById(R.id.imageViewGraphTrackInfo);
        mImageViewGraphTimeInGraph = findViewById(R.id.imageViewGraphTimeInGraph);
        mImageViewGraphPin = findViewById(R.id.imageViewGraphPin);
        mImageViewGraphMenu = findViewById(R.id.imageViewGraphMenu);
        mGraph = findViewById(R.id.graph);
        mTextViewGraphTrackName = findViewById(R.id.textViewGraphTrackName);
        mTextViewGraphLabelX = findViewById(R.id.textViewGraphLabelX);
        mTextViewGraphLabelY = findViewById(R.id.textViewGraphLabelY);
        mRelativeLayoutGraphSelection = findViewById(R.id.relativeLayoutGraphSelection);
        mTextViewGraphEmpty = findViewById(R.id.textViewGraphEmpty);
        mRelativeLayoutOpenWeatherMapLegend = findViewById(R.id.relativeLayoutOpenWeatherMapLegend);
        mImageViewOpenWeatherMapLegendLeft = findViewById(R.id.imageViewOpenWeatherMapLegendLeft);
        mLinearLayoutOpenWeatherMapLegendRight = findViewById(R.id.linearLayoutOpenWeatherMapLegendRight);
        mRelativeLayoutLineDataLegend = findViewById(R.id.relativeLayoutLineDataLegend);
        mLinearLayoutLineDataLegendTop = findViewById(R.id.linearLayoutLineDataLegendTop);
        mLinearLayoutLineDataLegendBottom = findViewById(R.id.linearLayoutLineDataLegendBottom);
        mTextViewDataLegendUnit = findViewById(R.id.textViewDataLegendUnit);

        AppState.getInstance();
        AppSettings.getInstance().mApplicationLaunchCount++;

        // Abilitiamo i vettori di risorsa (icone etc.) tramite AppCompat
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Capitola sul toolbar di risorsa come ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        /// Capitola sul navigatore principale
        mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        mNavigationDrawerFragment.setUp(mToolbarActionbar);

        mToolbarActionbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Se il cassetto navigatore è chiuso lo apriamo
                if (!mNavigationDrawerFragment.isDrawerOpen())
                {
                    mNavigationDrawerFragment.openDrawer();
                }
                // Altrimenti lo chiudiamo
                else
                {
                    mNavigationDrawerFragment.closeDrawer();
                }
            }
        });

        if (getSupportActionBar() != null)
        {
            // Mostriamo la barra delle azioni
            if (AppSettings.getInstance().mShowToolbar)
            {
                getSupportActionBar().show();
            }
            // Oppure nascondiamola
            else
            {
                getSupportActionBar().hide();
            }
        }

        // Definiamo le variabili del display popolate in questo caso (metodo deprecato)
        mDisplay = getWindowManager().getDefaultDisplay();

        // Definiamo distintamente i nostri sensori abilitati in questo caso
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null)
        {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Impostiamo l'orientamento dell'app, quando la pagina Portrait è attiva
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
            switch (Util.getScreenOrientation(this))
            {
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mAzimuthCorrection = 180.0f;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mAzimuthCorrection = 0.0f;
                    break;
            }
        }
        // Impostiamo l'orientamento dell'app, quando stabilito in Landscape
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            switch (Util.getScreenOrientation(this))
            {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mAzimuthCorrection = -90.0f;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mAzimuthCorrection = 90.0f;
                    break;
            }
        }

        mOrientationEventListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int i)
            {
                // Correzione di 180° (verticale capovolto)
                if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_PORTRAIT &&
                    i >= 150 && i <= 210)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 180.0f);
                }
                // Correzione di 0° (verticale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_PORTRAIT &&
                         (i >= 330 && i <= 360 || i >= 0 && i <= 30))
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 0.0f);
                }
                // Correzione di 90° (orizzontale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_LANDSCAPE &&
                         i >= 60 && i <= 120)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, 90.0f);
                }
                // Correzione di -90° (orizzontale)
                else if (MainActivity.getScreenOrientation(MainActivity.this) == Configuration.ORIENTATION_LANDSCAPE &&
                         i >= 240 && i <= 300)
                {
                    MainActivity.setAzimuthCorrection(MainActivity.this, -90.0f);
                }
            }
        };

        mBilling = new Billing();
        mBilling.init(this, new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    BillingClient billingClient = mBilling.getBillingClient();

                    if (billingClient != null)
                    {
                        // Per prima cosa prendiamo gli acquisti non consumabili (prodotti IAB)
                        Purchase.PurchasesResult purchasesResultInApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        if (purchasesResultInApp.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            List<Purchase> purchases = purchasesResultInApp.getPurchasesList();
                            if (purchases != null)
                            {
                                for (final Purchase purchase : purchases)
                                {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                    {
                                        ArrayList<String> newTMSProviderItems = new ArrayList<>();
                                        ArrayList<String> newOpenWeatherMapProviderItems = new ArrayList<>();

                                        if (purchase.getSkus().contains("sku_mapbox_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_mapbox_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_here_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_here_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_thunderforest_online_maps"))
                                        {
                                            newTMSProviderItems.add("sku_thunderforest_online_maps");
                                        }

                                        if (purchase.getSkus().contains("sku_openweathermap_maps"))
                                        {
                                            newOpenWeatherMapProviderItems.add("sku_openweathermap_maps");
                                        }

                                        boolean tmsProviderTypeChanged = AppSettings.getInstance().updateTMSProviderItemsAvailability(newTMSProviderItems);
                                        boolean openWeatherMapProviderTypeChanged = AppSettings.getInstance().updateOpenWeatherMapProviderItemsAvailability(newOpenWeatherMapProviderItems);

                                        if (tmsProviderTypeChanged || openWeatherMapProviderTypeChanged)
                                        {
                                            updateMapType(tmsProviderTypeChanged, false, openWeatherMapProviderTypeChanged, null);
                                        }
                                    }
                                }
                            }
                        }

                        // Ora prendiamo gli acquisti in sottoscrizione
                        Purchase.PurchasesResult purchasesResultSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (purchasesResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            List<Purchase> purchases = purchasesResultSubs.getPurchasesList();
                            if (purchases != null)
                            {
                                for (final Purchase purchase : purchases)
                                {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                    {
                                        if (purchase.getSkus().contains("sku_sub_trackbook_unlimited"))
                                        {
                                            TrackbookState.getInstance().mTrackbookUnlimited = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });

        /* >>>>>>>>>> Capitola sugli eventi delle viste */
        // Registriamo l'evento broadcast che ascolta il cambio di connessione alla rete per aggiornare le previsioni del tempo
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(mConnectivityChangeReceiver, intentFilter);

        mImageViewGoogleMapLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Verifica del permesso di localizzazione
                if (RequestPermissionsWrapper.checkPermission(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION"))
                {
                    // Ottieni la posizione attuale
                    mMapWrapper.getLastLocation(new SimpleCallbackParam<Location>()
                    {
                        @Override
                        public void call(Location location)
                        {
                            CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
                            if (cameraPosition != null)
                            {
                                mMapWrapper.animateCamera(new LatLng(location.getLatitude(), location.getLongitude()), -1, false, null, null);
                            }
                        }
                    });
                }
            }
        });

        // Il pulsante della posizione viene nascosto
        mImageViewGoogleMapLocationButton.setVisibility(View.GONE);

        mTextViewCoordinates.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CameraPosition cameraPosition = mMapWrapper.getCameraPosition();
                    if (cameraPosition != null)
                    {
                        LatLng position = cameraPosition.target;

                        final String[] coordinates = Unit.formatCoordinate(MainActivity.this, position);
                        String prefillCoordinatesString = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), " ", true, false);

                        Dialog.showCoordinatesDialog(MainActivity.this, prefillCoordinatesString, new SimpleCallbackParam<EditText>()
                        {
                            @Override
                            public void call(EditText editText)
                            {
                                // Ottiene il nuovo LatLng dall'input formattato
                                LatLng newPosition = Unit.convertCurrentCoordinateUnitsToLatLng(editText.getText().toString(), " ");

                                // Sposta la camera sul nuovo LatLng
                                if (newPosition.latitude != 0 && newPosition.longitude != 0)
                                {
                                    mMapWrapper.animateCamera(newPosition, -1, false, null, null);
                                }
                                updateCrosshairVisibility();
                            }
                        });
                    }
                }
            });

        mImageButtonFollowGPS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!AppSettings.getInstance().mFollowGPSPosition)
                {
                    MainActivity.invokeToggleFollowGPS(MainActivity.this);
                }
            }
        });

        mRelativeLayoutSpeed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppSettings.getInstance().mFollowGPSPosition)
                {
                    if (AppSettings.getInstance().mRotateMap)
                    {
                        MainActivity.invokeToggleFollowGPS(MainActivity.this);
                    }
                    else
                    {
                        MainActivity.invokeToggleRotateMap(MainActivity.this);
                    }
                }
            }
        });

        mImageViewOpenWeatherMapLegendLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.invokeShowOpenWeatherMapDialog(MainActivity.this);
            }
        });

        mLinearLayoutOpenWeatherMapLegendRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.invokeShowOpenWeatherMapDialog(MainActivity.this);
            }
        });

        mRelativeLayoutLineDataLegend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int previousTrackLineData = AppSettings.getInstance().mTrackLineData;
                final TrackLineDataGradientMode previousTrackLineDataGradientMode = AppSettings.getInstance().mTrackLineDataGradientMode;
                final float previousTrackLineDataGradientModeMinValue = AppSettings.getInstance().mTrackLineDataGradientModeMinValue;
                final float previousTrackLineDataGradientModeMaxValue = AppSettings.getInstance().mTrackLineDataGradientModeMaxValue;
                final int previousTrackLineDataGradientNumColors = AppSettings.getInstance().mTrackLineDataGradientNumColors;

                Dialog.showTrackLineDataDialog(MainActivity.this, getLayoutInflater(), new SimpleCallback()
                {
                    @Override
                    public void call()
                    {
                        if ((AppSettings.getInstance().mTrackLineData != previousTrackLineData ||
                             AppSettings.getInstance().mTrackLineDataGradientMode != previousTrackLineDataGradientMode ||
                             AppSettings.getInstance().mTrackLineDataGradientModeMinValue != previousTrackLineDataGradientModeMinValue ||
                             AppSettings.getInstance().mTrackLineDataGradientModeMaxValue != previousTrackLineDataGradientModeMaxValue ||
                             AppSettings.getInstance().mTrackLineDataGradientNumColors != previousTrackLineDataGradientNumColors) &&
                             canExecuteRegenerateTracks())
                        {
                            AppState.getInstance().mMainActivity.mRedrawTracks = true;
                            regenerateTracksBase();
                            executeRegenerateTracks();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (AppSettings.getInstance().mTrackLineData != -1)
                                    {
                                        showLineDataLegend();
                                        generateLineDataLegend();
                                    }
                                    else
                                    {
                                        hideLineDataLegend();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        mImageViewSelectGraphData.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewSelectGraphData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Track track = mMapWrapper.getShowingGraphTrack();
                if (track != null)
                {
                    Dialog.showGraphWithDataDialog(MainActivity.this, track, R.string.settings_item_track_route_show_graph_data_name, AppSettings.getInstance().mTrackMapGraphData, false, false, new SimpleCallbackParam<Integer>()
                    {
                        @Override
                        public void call(Integer data)
                        {
                            int previousData = AppSettings.getInstance().mTrackMapGraphData;
                            AppSettings.getInstance().mTrackMapGraphData = data;

                            if (previousData != AppSettings.getInstance().mTrackMapGraphData)
                            {
                                if (AppSettings.getInstance().mTrackMapGraphData != -1)
                                {
                                    if (mMapWrapper.getShowingGraphTrack() != null)
                                    {
                                        showGraph(mMapWrapper.getShowingGraphTrack(), false);
                                    }
                                }
                                else
                                {
                                    hideGraph();
                                }
                            }
                        }
                    });
                }
            }
        });

        mImageViewGraphTrackInfo.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphTrackInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Track track = mMapWrapper.getShowingGraphTrack();
                GlobalTracksFilesIndex globalTrackFilesIndex = AppState.getInstance().getAllTracksFiles().getTrackIndex(track);

                if (globalTrackFilesIndex != null)
                {
                    MainActivity.invokeShowTrackInfoActivity(MainActivity.this, globalTrackFilesIndex);
                }
            }
        });

        mImageViewGraphTimeInGraph.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphTimeInGraph.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (canExecuteRegenerateTracks())
                {
                    Dialog.showTrackGraphXAxisDialog(MainActivity.this, new SimpleCallbackParam<TrackGraphXAxis>()
                    {
                        @Override
                        public void call(TrackGraphXAxis graphXAxis)
                        {
                            AppSettings.getInstance().mTrackGraphXAxis = graphXAxis;
                            executeRegenerateTracks(true, false, false, false);

                            if (mMapWrapper.getShowingGraphTrack() != null)
                            {
                                MainActivity.invokeUpdateStatusImageViewGraphTimeInGraph(MainActivity.this);
                                showGraph(mMapWrapper.getShowingGraphTrack(), false);
                            }
                        }
                    });
                }
            }
        });

        mImageViewGraphPin.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphPin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppSettings.getInstance().mTrackMapGraphPin = !AppSettings.getInstance().mTrackMapGraphPin;
                MainActivity.invokeUpdateStatusImageViewGraphPin(MainActivity.this);
            }
        });

        mImageViewGraphMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewGraphMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                popupMenu.inflate(R.menu.main_graph);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_show_direction_icons)
                        {
                            if (canExecuteRegenerateTracks())
                            {
                                item.setChecked(!item.isChecked());
                                AppSettings.getInstance().mShowDirectionMarkers = item.isChecked();
                                regenerateTracksBase();
                                executeRegenerateTracks(false, false, false, true);
                            }
                        } else if (item.getItemId() == R.id.menu_show_distance_icons)
                        {
                            if (canExecuteRegenerateTracks())
                            {
                                item.setChecked(!item.isChecked());
                                AppSettings.getInstance().mShowDistanceMarkers = item.isChecked();
                                regenerateTracksBase();
                                executeRegenerateTracks(false, false, false, true);
                            }
                        } else if (item.getItemId() == R.id.menu_graph_zooming)
                        {
                            item.setChecked(!item.isChecked());
                            AppSettings.getInstance().mTrackMapGraphDataZooming = item.isChecked();

                            if (mMapWrapper.getShowingGraphTrack() != null)
                            {
                                MainActivity.invokeUpdateGraphZooming(MainActivity.this);
                            }
                        }

                        return true;
                    }
                });

                int primaryColor = AppSettings.getInstance().getColor(R.attr.default_text_primary);

                Menu menu = popupMenu.getMenu();
                for (int i = 0; i < menu.size(); i++)
                {
                    MenuItem menuItem = menu.getItem(i);

                    if (menuItem.getItemId() == R.id.menu_show_direction_icons)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mShowDirectionMarkers);
                    }
                    else if (menuItem.getItemId() == R.id.menu_show_distance_icons)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mShowDistanceMarkers);
                    }
                    else if (menuItem.getItemId() == R.id.menu_graph_zooming)
                    {
                        menuItem.setChecked(AppSettings.getInstance().mTrackMapGraphDataZooming);
                    }

                    Drawable drawable = menuItem.getIcon();
                    drawable.mutate();
                    Util.setColorFilter(drawable, primaryColor);
                }

                Util.showPopupMenuWithIcons(MainActivity.this, (MenuBuilder)menu, v);
            }
        });
        /* <<<<<<<<<< Capitola sugli eventi delle viste */

        MainActivityClosure18 initializer = new MainActivityClosure18(this, savedInstanceState, AppSettings.getInstance().mApplicationLastVersionCode);

        initFlavorSpecificViews();

        createMapWrappers(initializer);
    }
    // <<<<<<<<<< Capitola sugli eventi generali delle attività
}
