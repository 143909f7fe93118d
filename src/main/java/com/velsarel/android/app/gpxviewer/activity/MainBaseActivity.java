/*
 * Runs the main map screen's shared behaviour. It creates the online Google map wrapper. It runs a
 * startup sequence that may show a Pro or Trackbook promo screen or an in-app review before
 * handing control back through a callback. It exports tracks files by choosing, by SDK level,
 * between a direct write, a storage grant picked by the user, and the all files access settings
 * screen. When export needs a system screen, the export parameters are stored in fields first.
 * onActivityResult then resumes the export with the matching request code, 1016 or 2025. Many
 * methods are hooks with default results for subclasses, and several cast this to MainActivity, so
 * the running instance must be a MainActivity.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.TMSMapType;
import com.velsarel.android.app.gpxviewer.exporter.TracksFileExporterMultiple;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.NavigationDrawerFragment;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.OpenWeatherMapProvider;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;


/**
 * The export complete and failure listener methods below have empty bodies, so those notifications
 * do nothing unless a subclass overrides them.
 */
public abstract class MainBaseActivity extends AppCompatActivity
        implements
        NavigationDrawerFragment.OnNavigationDrawerListener,
        FileBrowserBaseFragment.OnCompleteListener,
        ExportTracksFileTask.OnCompleteListener,
        ExportTracksFileTask.OnFailureListener
{
    // request for onInit ads
    public static final int REQUEST_ON_INIT_PRO_VERSION_ACTIVITY = 1101;
    /**
     * onActivityResult handles these three codes in one case, so closing any of these screens
     * resumes the stored startup callback the same way.
     */
    public static final int REQUEST_ON_INIT_TRACKBOOK_INFO_ACTIVITY = 1102;
    public static final int REQUEST_ON_INIT_FACEBOOK_INFO_ACTIVITY = 1103;

    /**
     * Created in the constructor, so subclasses see a non-null instance before onCreate runs.
     */
    protected RequestPermissionsWrapper mRequestPermissionsWrapper;

    /**
     * At most one export task is started at a time. Every start site checks that this is null or
     * not RUNNING before replacing it, and cleanup cancels it.
     */
    private ExportTracksFileTask mExportTracksFileTask;
    /**
     * Follows the same one-at-a-time rule as the export task: saveTrackWithoutFile checks its
     * status and cleanup cancels it.
     */
    private UploadToTrackbookTask mUploadToTrackbookTask;

    /**
     * Stays null when the layout has no proVersionAd view. onResume and initFlavorSpecificViews
     * check for null before using it.
     */
    private View mViewProVersionAd;

    // data for waiting onActivityResult request after exporting track(s)
    private TracksFile mTracksFileToExport;
    /**
     * Set together with the other pending-export fields, and only just before a system screen is
     * launched. Both resume paths in onActivityResult require it to be non-null.
     */
    private File mExportTracksFile;
    /**
     * Starts as GPX from the constructor and is overwritten with the requested type whenever an
     * export waits for a system screen.
     */
    private ExportTracksFileType mExportTracksExportFileType;
    /**
     * Null means all tracks. An empty set counts as nothing to export, so the resume paths skip
     * the export in that case.
     */
    private HashSet<Integer> mExportTracksExportTracksIdxs;
    /**
     * Pending waypoint indices, stored alongside the track indices whenever an export must wait.
     */
    private HashSet<Integer> mExportTracksExportWaypointsIdxs;

    // online map wrapper and callback called when the map cannot be created
    private MapWrapper mOnlineMapWrapper;
    /**
     * Handed to the map wrapper's init as its failure path. It shows an error dialog whose only
     * button finishes the activity.
     */
    private SimpleCallback mMapWrapperFailedCallback;

    // the map wrapper currently in use
    protected MapWrapper mMapWrapper;

    /**
     * Empty default reaction to the startup location permission result. The field is protected and
     * not final, so a subclass can assign its own listener.
     */
    protected RequestPermissionsWrapper.OnPermissionListener accessLocationGrantedListenerStartup = new RequestPermissionsWrapper.OnPermissionListener() {
        @Override
        public void onPermission() {
        }
    };
    /**
     * Empty default for the denied case, matching the granted listener above.
     */
    protected RequestPermissionsWrapper.OnPermissionListener accessLocationDeniedListenerStartup = new RequestPermissionsWrapper.OnPermissionListener() {
        @Override
        public void onPermission() {
        }
    };

    /**
     * Holds the rest of startup while a promo screen is open. onInit sets it only in the branches
     * that start an activity for result. onActivityResult calls it once and clears it, and cleanup
     * also clears it.
     */
    private SimpleCallback mOnInitCallback;

    /**
     * Only fields are set here. The activity has no views yet at construction time, so view
     * lookups wait for initFlavorSpecificViews and createMapWrappers.
     */
    public MainBaseActivity()
    {
        mRequestPermissionsWrapper = new RequestPermissionsWrapper();

        mExportTracksFileTask = null;
        mUploadToTrackbookTask = null;

        mViewProVersionAd = null;

        mTracksFileToExport = null;
        mExportTracksFile = null;
        mExportTracksExportFileType = ExportTracksFileType.GPX;
        mExportTracksExportTracksIdxs = null;
        mExportTracksExportWaypointsIdxs = null;

        mOnlineMapWrapper = null;
        // The callback captures the activity, and its body runs only when the map wrapper reports
        // a failure. By then the activity can build dialogs and read strings.
        mMapWrapperFailedCallback = new SimpleCallback() {
            @Override
            public void call() {
                // A new dialog is built on every failure, so repeated failures each show their own
                // dialog.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainBaseActivity.this);
                String message = getString(R.string.dialog_error_creating_map);
                // set message and make the dialog not cancelable
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(false);
                // OK ends the activity, so a screen whose map could not be created is closed
                // instead of staying half usable.
                dialogBuilder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                dialogBuilder.show();
            }
        };
        mMapWrapper = null;

        mOnInitCallback = null;
    }

    /**
     * Started with plain startActivity rather than for result, so closing this screen never
     * triggers mOnInitCallback.
     */
    private void showFacebookInfoActivity()
    {
        Intent intent = new Intent(this, FacebookInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Same as the Facebook screen: it opens the Pro screen without a result code, unlike the
     * startup path in onInit.
     */
    private void showProVersionActivity()
    {
        Intent intent = new Intent(this, ProVersionActivity.class);
        startActivity(intent);
    }

    /**
     * Wires the optional ad banner: a tap opens the Pro screen and its title is underlined.
     * Nothing happens when the layout lacks the view.
     */
    public void initFlavorSpecificViews()
    {
        mViewProVersionAd = findViewById(R.id.proVersionAd);
        if (mViewProVersionAd != null) {
            // can be missing in the layout
            mViewProVersionAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProVersionActivity(MainBaseActivity.this);
                }
            });

            // The title view is looked up inside the ad view, so it must exist whenever the ad
            // view does, or setText would fail.
            TextView textViewTitle = (TextView) (mViewProVersionAd.findViewById(R.id.textViewTitle));
            SpannableString content = new SpannableString(textViewTitle.getText());
            // The span runs from 0 to the full length, so the whole title is underlined. For
            // example, a 12-character title gets the span over 0..12.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textViewTitle.setText(content);
        }
    }

    /**
     * Must run before anything uses mMapWrapper. Until then it is null, and updateElevation calls
     * it without a null check.
     */
    public void createMapWrappers(SimpleCallback initCallback)
    {
        // The cast requires the fragment found for R.id.mapGoogle to be a SupportMapFragment.
        mOnlineMapWrapper = new GoogleMapWrapper(this, (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapGoogle));

        initOnlineMapWrapper(initCallback);
    }

    /**
     * Initialize online map wrapper
     */
    private void initOnlineMapWrapper(SimpleCallback initCallback)
    {
        // Both callbacks go to the wrapper together, and the wrapper decides which one fires: the
        // failure dialog or the caller's init continuation.
        mOnlineMapWrapper.init(mMapWrapperFailedCallback, initCallback);

        // Assigned right after init starts, so mMapWrapper is non-null even before the map is
        // ready. That is why updateElevation also checks isInited.
        mMapWrapper = mOnlineMapWrapper;
    }

    /**
     * Cancel running tasks and release map wrapper and callback
     */
    public void cleanup()
    {
        // cancel(true) asks the running task to stop, and nulling the field lets the status checks
        // start a fresh task later.
        if (mExportTracksFileTask != null) {
            mExportTracksFileTask.cancel(true);
            mExportTracksFileTask = null;
        }

        if (mUploadToTrackbookTask != null) {
            mUploadToTrackbookTask.cancel(true);
            mUploadToTrackbookTask = null;
        }

        // The online wrapper is deinitialized first and cleaned up second, and the same order
        // applies each time this runs.
        if (mOnlineMapWrapper != null) {
            mOnlineMapWrapper.deinit(true);
            mOnlineMapWrapper.cleanup();
        }

        // Dropping the pending callback means a promo screen that returns after cleanup does not
        // resume startup.
        if (mOnInitCallback != null) {
            mOnInitCallback = null;
        }
    }

    /**
     * Shows onInit ads or check for ratings
     */
    public void onInit(final SimpleCallback callback)
    {
        // Each wait is measured from that screen's stored last-shown time. Whole days come from
        // integer division by 86,400,000 ms. For example, 6 days 23 hours gives 6 and fails the >=
        // 7 test, while exactly 7 days passes.
        DateTime now = new DateTime();
        DateTime lastProVersionShowDate = new DateTime(AppSettings.getInstance().mLastOnInitProVersionShowDateMillis);
        Duration durationProVersion = new Duration(lastProVersionShowDate, now);
        DateTime lastProVersionSecondShowDate = new DateTime(AppSettings.getInstance().mLastOnInitProVersionSecondShowDateMillis);
        Duration durationSecondProVersion = new Duration(lastProVersionSecondShowDate, now);
        DateTime lastTrackbookInfoShowDate = new DateTime(AppSettings.getInstance().mLastOnInitTrackbookInfoShowDateMillis);
        Duration durationTrackbookInfo = new Duration(lastTrackbookInfoShowDate, now);
        // The branches are tested in order and only the first match runs, so one launch shows at
        // most one promo or review. The order is first Pro slot, Trackbook info, second Pro slot,
        // then review.
        if ((AppSettings.getInstance().mApplicationLaunchCount >= 5) && ((durationProVersion.getMillis() / (1000 * 60 * 60 * 24)) >= 7)) {
            // The callback is stored rather than called, so startup continues only from
            // onActivityResult after the Pro screen closes.
            mOnInitCallback = callback;
            Intent intent = new Intent(this, ProVersionActivity.class);
            startActivityForResult(intent, REQUEST_ON_INIT_PRO_VERSION_ACTIVITY);

            // The show time is saved as soon as the screen is launched, so the 7-day wait starts
            // even if the user leaves right away.
            AppSettings.getInstance().mLastOnInitProVersionShowDateMillis = now.getMillis();
            AppSettings.getInstance().saveSettings(null);
        } else if ((AppSettings.getInstance().mApplicationLaunchCount >= 5)
                && (AppSettings.getInstance().mCountOnInitTrackbookInfoShown < 4)              // show message only at certain times, not every start
                && (!AppSettings.getInstance().isLoggedInTrackbook())) {                        // only show if is not logged in
            // Same hand-off as the Pro branch: the result for
            // REQUEST_ON_INIT_TRACKBOOK_INFO_ACTIVITY resumes startup.
            mOnInitCallback = callback;
            Intent intent = new Intent(this, TrackbookInfoActivity.class);
            startActivityForResult(intent, REQUEST_ON_INIT_TRACKBOOK_INFO_ACTIVITY);

            AppSettings.getInstance().mLastOnInitTrackbookInfoShowDateMillis = now.getMillis();
            // The count is capped by the < 4 test above, so the Trackbook info screen appears at
            // most four times. It is saved together with the date in one saveSettings call.
            AppSettings.getInstance().mCountOnInitTrackbookInfoShown += 1;
            AppSettings.getInstance().saveSettings(null);
        } else if ((AppSettings.getInstance().mApplicationLaunchCount >= 5) && ((durationSecondProVersion.getMillis() / (1000 * 60 * 60 * 24)) >= 7)) {
            mOnInitCallback = callback;
            Intent intent = new Intent(this, ProVersionActivity.class);
            startActivityForResult(intent, REQUEST_ON_INIT_PRO_VERSION_ACTIVITY);

            AppSettings.getInstance().mLastOnInitProVersionSecondShowDateMillis = now.getMillis();
            AppSettings.getInstance().saveSettings(null);
        } else if ((AppSettings.getInstance().mApplicationLaunchCount >= 10) && (!AppSettings.getInstance().mInAppReviewShown)) {
            // The application context is preferred, and the activity itself is used when that is
            // null.
            Context context = getApplicationContext();
            if (context == null) {
                context = this;
            }

            final ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();

            // One completion listener serves both paths, so the error request and the posted
            // request are handled identically from here on.
            request.addOnCompleteListener(MainBaseActivity.this, new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // continue only if review info was received
                    if (task.isSuccessful()) {
                        // The received review info is passed to the manager cast back to b, whose
                        // returned task gets a second listener bound to this activity.
                        ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                        manager.launchReviewFlow(MainBaseActivity.this, reviewInfo).addOnCompleteListener(MainBaseActivity.this, new OnCompleteListener<Void>() {
                           @Override
                           public void onComplete(Task<Void> flowTask) {
                               // Startup continues when the review flow finishes. The outcome is
                               // not checked, and only afterwards is the review marked as shown
                               // and saved.
                               callback.call();

                               AppSettings.getInstance().mInAppReviewShown = true;
                               AppSettings.getInstance().saveSettings(null);
                           }
                        });
                    } else {
                        callback.call();
                    }
                }
            });
        } else {
            // No promo or review applies, so startup continues at once with no screen in between.
            callback.call();
        }
    }

    /**
     * A flavor can override this method if it needs to perform some specific initialization after an update
     */
    public void onInitAfterUpdate()
    {
    }

    /**
     * Update of flavor specific views positions
     */
    public void setFlavorSpecificViewsPositions()
    {
    }

    /**
     * Do some specific action when toolbar action is pressed
     */
    public void doToolbarAction(View item, int menuItemType)
    {
        // map type toolbar action
        if (menuItemType == 10) {
            // mAvailable and mIds are indexed by the dialog's which position, so both arrays must
            // match the order of the listed items.
            final AppSettings.MapItems items = AppSettings.getInstance().getTMSProviderItems(this);

            DialogBase.showOnlineMapItemsDialog(this, R.string.settings_item_map_tms_provider_name, items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An available provider becomes the current TMS provider, and the map,
                            // toolbar buttons and drawer items are refreshed. An unavailable one
                            // opens OnlineServicesActivity instead, leaving the selection
                            // unchanged.
                            if (items.mAvailable[which]) {
                                AppSettings.getInstance().mTMSProviderId = items.mIds[which];
                                ((MainActivity) MainBaseActivity.this).updateMapType(true, false, false, null);
                                ((MainActivity) MainBaseActivity.this).refreshToolbarActionButtons();
                                ((MainActivity) MainBaseActivity.this).refreshNavigationDrawerFragmentItems();
                            } else {
                                Intent intent = new Intent(MainBaseActivity.this, OnlineServicesActivity.class);
                                MainBaseActivity.this.startActivity(intent);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Add flavor specific custom showcase targets for displaying during first launch
     */
    public ArrayList<TapTarget> addFirstLaunchShowcaseTargets(int outerCircleColor, int textColor)
    {
        // A target is added only when its drawer view exists, so the list can hold zero to four
        // entries. The order is open files, Trackbook, follow GPS, settings.
        ArrayList<TapTarget> targets = new ArrayList<>();

        TapTarget target;
        // The cast requires the running activity to be a MainActivity, and drawer views are looked
        // up by the string resource of their title.
        MainActivity mainActivity = (MainActivity) this;

        View viewMenuOpenFiles = mainActivity.getViewFromNavigationFragment(R.string.main_activity_menu_open_files);
        View viewMenuTrackbook = mainActivity.getViewFromNavigationFragment(R.string.main_activity_menu_trackbook);
        View viewMenuFollowGPS = mainActivity.getViewFromNavigationFragment(R.string.main_activity_menu_follow_gps);
        View viewMenuSettings = mainActivity.getViewFromNavigationFragment(R.string.main_activity_menu_settings);

        if (viewMenuOpenFiles != null) {
            String title = getString(R.string.main_activity_menu_open_files);
            String text = getString(R.string.showcase_first_launch_open_files);
            target = TapTarget.forView(viewMenuOpenFiles, title, text);
            // Every target gets the caller's outer circle and text colours, so all four targets
            // look alike.
            target.outerCircleColorInt(outerCircleColor);
            target.textColorInt(textColor);
            target.tintTarget(false);
            targets.add(target);
        }

        if (viewMenuTrackbook != null) {
            String title = getString(R.string.main_activity_menu_trackbook);
            String text = getString(R.string.showcase_first_launch_trackbook);
            target = TapTarget.forView(viewMenuTrackbook, title, text);
            target.outerCircleColorInt(outerCircleColor);
            target.textColorInt(textColor);
            target.tintTarget(false);
            targets.add(target);
        }

        if (viewMenuFollowGPS != null) {
            String title = getString(R.string.main_activity_menu_follow_gps);
            String text = getString(R.string.showcase_first_launch_follow_gps);
            target = TapTarget.forView(viewMenuFollowGPS, title, text);
            target.outerCircleColorInt(outerCircleColor);
            target.textColorInt(textColor);
            target.tintTarget(false);
            targets.add(target);
        }

        if (viewMenuSettings != null) {
            String title = getString(R.string.main_activity_menu_settings);
            String text = getString(R.string.showcase_first_launch_settings);
            target = TapTarget.forView(viewMenuSettings, title, text);
            target.outerCircleColorInt(outerCircleColor);
            target.textColorInt(textColor);
            target.tintTarget(false);
            targets.add(target);
        }

        return targets;
    }

    /**
     * Show the first-launch showcase: the drawer rows from addFirstLaunchShowcaseTargets, one
     * after another (a cancelled target moves on to the next).
     */
    public void showFirstLaunchShowcase()
    {
        ArrayList<TapTarget> targets = addFirstLaunchShowcaseTargets(AppSettings.getInstance().getColor(R.attr.default_dialog_background),
                AppSettings.getInstance().getColor(R.attr.default_text_primary));
        if (!targets.isEmpty()) {
            new TapTargetSequence(this).targets(targets).continueOnCancel(true).start();
        }
    }

    /**
     * A flavor can override this method to regenerate object holding tracks structure by updating it
     */
    public void regenerateTracksBase()
    {
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canEnableFollowGPSRotateMap()
    {
        // Base default allows rotating the map while following GPS.
        return true;
    }

    /**
     * A flavor can override this method to do some specific action before map drawing updates
     */
    public void executeDrawFlavorSpecificTracks(GlobalTracksFilesIndex tracksFilesIndex) {
    }

    /**
     * A flavor can override this method to draw its own specific tracks
     */
    public void drawFlavorSpecificTracks(GlobalTracksFilesIndex tracksFilesIndex)
    {
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canShowFollowGPSButton()
    {
        return true;
    }

    /**
     * A flavor can override this method to show a warning about follow GPS wasn't enabled
     */
    public void showErrorCannotEnableFollowGPS()
    {
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canSwitchTrack()
    {
        return true;
    }

    /**
     * A flavor can override this method to show a warning about track wasn't switch
     */
    public void showErrorCannotSwitchTrack()
    {
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canOpenOrCloseFiles()
    {
        // Returns the negation of isEditingTrack, which is false in this class, so the base result
        // is true unless a subclass overrides either method.
        return !isEditingTrack();
    }

    /**
     * A flavor can override this method to show a warning about files can't be opened or closed
     */
    public void showCanOpenOrCloseError()
    {
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean shouldShowGPSMarkerOnGraph()
    {
        return true;
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canShowOpenWeatherMapLegend()
    {
        // The provider is looked up by the stored id. A legend needs the provider plus both a
        // nonzero legend resource and non-null legend values. For example, a provider with a
        // legend resource but null values returns false.
        OpenWeatherMapProvider openWeatherMapProvider = AppSettings.getInstance().getOpenWeatherMapProviderById(AppSettings.getInstance().mOpenWeatherMapProviderId);

        if ((openWeatherMapProvider != null) && (openWeatherMapProvider.mLegendResId != 0) && (openWeatherMapProvider.mLegendValues != null)) {
            return true;
        }

        return false;
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canShowGraph()
    {
        return true;
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean canEditTrack()
    {
        // Base default disables track editing, and isEditingTrack below likewise reports false.
        return false;
    }

    /**
     * A flavor can override this method if needed
     */
    public boolean isEditingTrack()
    {
        return false;
    }

    /**
     * A flavor can override this method if needed
     */
    public void editTrack(Track track)
    {
    }

    /**
     * Handles onActivityResult using flavor specific instances and checks
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each handled code breaks out of the switch to the super call at the end, so every result
        // also reaches the parent class.
        switch (requestCode) {
            case REQUEST_ON_INIT_PRO_VERSION_ACTIVITY:
            case REQUEST_ON_INIT_TRACKBOOK_INFO_ACTIVITY:
            case REQUEST_ON_INIT_FACEBOOK_INFO_ACTIVITY:
                // continue initialization after the onInit activity is closed
                if (mOnInitCallback != null) {
                    mOnInitCallback.call();
                    mOnInitCallback = null;
                }
                break;
            case 1016: {
                // export directory access was requested
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        // get Uri from Storage Access Framework with recursive write permission
                        Uri uriSAF = data.getData();
                        // Keeps only the read and write grant bits, the mode flags
                        // takePersistableUriPermission accepts. For example, flags carrying read,
                        // write and persistable reduce to read|write.
                        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uriSAF, takeFlags);

                        // Same empty-selection rule as before: null indices mean all tracks, and
                        // an empty set skips the export.
                        if ((mExportTracksFile != null) && ((mExportTracksExportTracksIdxs == null) || (mExportTracksExportTracksIdxs.size() > 0))) {
                            // Resolves the export file's parent directory under the granted tree.
                            // A null result ends here without any dialog.
                            DocumentFile fileSAFDirectory = FileSystem.createDocumentFileDir(this, uriSAF, mExportTracksFile.getParentFile());
                            if (fileSAFDirectory != null) {
                                // The extension for the chosen type is added first, so the
                                // existence check and the created document both use the final file
                                // name.
                                String targetFileName = TracksFileExporterMultiple.addExtension(mExportTracksFile.getName(), mExportTracksExportFileType);
                                File targetFile = new File(mExportTracksFile.getParent(), targetFileName);

                                DocumentFile fileSAF = null;
                                if (targetFile.exists()) {
                                    // file already exists
                                    fileSAF = FileSystem.getDocumentFile(this, targetFile);
                                } else {
                                    // create a new file
                                    fileSAF = fileSAFDirectory.createFile("", targetFile.getName());
                                }

                                if (mTracksFileToExport != null) {
                                    try {
                                        // Any exception while opening the stream or building the
                                        // task, including from a null fileSAF, ends in the
                                        // cannot-create dialog.
                                        OutputStream fileOutputStream = getContentResolver().openOutputStream(fileSAF.getUri());
                                        if ((mExportTracksFileTask == null) || (mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
                                            // This constructor receives the document directory,
                                            // the document and the opened stream in addition to
                                            // the path, and the file type comes from the stored
                                            // pending field.
                                            mExportTracksFileTask = new ExportTracksFileTask(this, mTracksFileToExport, mExportTracksFile.getAbsolutePath(),
                                                                        fileSAFDirectory, fileSAF, fileOutputStream, mExportTracksExportFileType, mExportTracksExportTracksIdxs,
                                                                        null, true, true, null, MainBaseActivity.this, null);
                                            mExportTracksFileTask.execute();
                                        } else if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                    } catch (Exception e) {
                                        Dialog.showOkDialog(this, R.string.dialog_cannot_create_export_file);
                                    }
                                } else {
                                    Dialog.showOkDialog(this, R.string.dialog_failure_while_exporting);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2025: {
                // Both RESULT_OK and RESULT_CANCELED retry the export, so it is attempted again
                // whatever the user did on the settings screen.
                if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) {
                    // continue export after returning from all files access settings
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (mExportTracksFile != null) && ((mExportTracksExportTracksIdxs == null) || (mExportTracksExportTracksIdxs.size() > 0))) {
                        if (mTracksFileToExport != null) {
                            try {
                                if ((mExportTracksFileTask == null) || (mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
                                    // Unlike the 1016 path, this uses the path-based constructor
                                    // with no document or stream.
                                    mExportTracksFileTask = new ExportTracksFileTask(this, mTracksFileToExport, mExportTracksFile.getAbsolutePath(),
                                                                mExportTracksExportFileType, mExportTracksExportTracksIdxs, null, true, true, null, MainBaseActivity.this, null);
                                    mExportTracksFileTask.execute();
                                }
                            } catch (Exception e) {
                                Dialog.showOkDialog(this, R.string.dialog_cannot_create_export_file);
                            }
                        } else {
                            Dialog.showOkDialog(this, R.string.dialog_failure_while_exporting);
                        }
                    }
                }
                break;
            }
        }

        // Called for every request code, handled or not, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean handleOnBack()
    {
        return false;
    }

    /**
     * Override specific flavor dialog before all other onBackPressed actions are done
     * @return True if specific flavor dialog is shown so no other onBackPressed actions need to be done
     */
    public boolean showCustomOnBackPressedDialog()
    {
        // Requires settings to be loaded, the dialog not yet shown and at least 10 launches. For
        // example, launch count 9 returns false and lets normal back handling run.
        if ((AppSettings.getInstance() != null) && !AppSettings.getInstance().mProVersionDialogShown && (AppSettings.getInstance().mApplicationLaunchCount >= 10)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.dialog_quit_pro_version);

            dialogBuilder.setPositiveButton(getString(R.string.dialog_button_get_pro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppSettings.getInstance().mProVersionDialogShown = true;

                    // Opens the store listing for the Pro package id, and then the activity
                    // finishes whether or not the store opened.
                    Util.openPlayStore(MainBaseActivity.this, "com.velsarel.android.app.gpxviewer.pro", 0);

                    MainBaseActivity.this.finish();
                }
            });

            // Declining also sets the shown flag, so either button stops the dialog from appearing
            // again for as long as that flag stays true.
            dialogBuilder.setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppSettings.getInstance().mProVersionDialogShown = true;

                    MainBaseActivity.this.finish();
                }
            });

            dialogBuilder.show();

            // True tells the caller the back press was taken over by this dialog, and both of its
            // buttons finish the activity.
            return true;
        }

        return false;
    }

    /**
     * Switch map type by setting it and redraw map and its items (markers, tracks, ...)
     */
    public void switchMapType()
    {
        switchMapType(TMSMapType.NORMAL);
    }

    /**
     * Switch map type to a specific one by setting it and redraw map and its items (markers, tracks, ...)
     */
    public void switchMapType(TMSMapType tmsMapType)
    {
        // Redrawing only happens for a provider with multiple map types. Otherwise a dialog says
        // the type cannot be switched and settings are not touched.
        if ((AppSettings.getInstance().getTMSProvider() != null) && AppSettings.getInstance().getTMSProvider().isMultiple()) {
            ((MainActivity) this).updateMapType(true, false, false, null);
        } else {
            Dialog.showOkDialog(this, R.string.dialog_cannot_switch_map_type);
        }
    }

    /**
     * Chooses next map type in the list
     */
    public void setNextTMSMapType()
    {
        // The ordinal wraps around. If the enum had three values, ordinal 2 would give (2 + 1) % 3
        // = 0, the first value.
        AppSettings.getInstance().mTMSMapType =
                TMSMapType.values()[(AppSettings.getInstance().mTMSMapType.ordinal() + 1) % TMSMapType.values().length];
    }

    /**
     * Set specific map type, or the normal one if it is already set
     */
    public void setTMSMapType(TMSMapType tmsMapType)
    {
        // select map type only if it is different then the current one, otherwise set the default normal one
        if (AppSettings.getInstance().mTMSMapType != tmsMapType) {
            // Acts as a toggle. Picking a different type selects it, and picking the current type
            // again falls back to NORMAL, so NORMAL picked twice stays NORMAL.
            AppSettings.getInstance().mTMSMapType = tmsMapType;
        } else {
            AppSettings.getInstance().mTMSMapType = TMSMapType.NORMAL;
        }
    }

    /**
     * Show or hide crosshair depending on settings
     */
    public void updateCrosshairVisibility()
    {
        // Reads MainActivity's field directly, and nothing happens while the crosshair layout is
        // null. GONE rather than INVISIBLE means the hidden crosshair takes no layout space.
        View relativeLayoutCrosshair = ((MainActivity) this).mRelativeLayoutCrosshair;
        if (relativeLayoutCrosshair != null) {
            relativeLayoutCrosshair.setVisibility(AppSettings.getInstance().mShowCrosshairs ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update elevation coordinates of user location only in UI (when GPS enabled)
     */
    public void updateElevation(Location location)
    {
        // Checks run in order: map ready, GPS enabled, valid fix, user setting, view present. If
        // any fails, the shown elevation is left unchanged.
        if (mMapWrapper.isInited()) {
            MainActivity mainActivity = (MainActivity) this;
            if (mainActivity.isGPSEnabled()) {
                if (Util.isLocationValid(location)) {
                    if (AppSettings.getInstance().mFollowGPSShowElevation) {
                        if (mainActivity.mTextViewElevationHeading != null) {
                            // Altitude is cast to float, converted from meters to the user's
                            // elevation unit, and then formatted for display.
                            mainActivity.mTextViewElevationHeading.setText(Unit.formatElevation(Unit.convertMetersToCurrentElevationUnits((float) location.getAltitude()), true, true));
                        }
                    }
                }
            }
        }
    }

    /**
     * Update views showing track name (can be overridden by flavor if needed)
     */
    public void updateTrackNameViews(GlobalTracksFilesIndex tracksFilesIndex)
    {
        ((MainActivity) this).showTrackName(tracksFilesIndex);
    }

    /**
     * A flavor can override this method, updates track name views for the drawing track
     */
    public void closeOpenedFiles()
    {
        // Does nothing until a map wrapper exists. Otherwise it refreshes the name views from the
        // wrapper's drawing track through the overridable updateTrackNameViews.
        if (mMapWrapper != null) {
            updateTrackNameViews(mMapWrapper.getDrawingTrack());
        }
    }

    /**
     * Handle intent action for this flavor activity
     * @return Return true if the intent was handled and return false if it wasn't handled and default action should be taken
     */
    public boolean handleIntentAction(Intent intent)
    {
        // Base default handles no intent, so callers take their default action.
        return false;
    }

    /**
     * This method starts exporting track or all tracks to file depending on write access and target SDK
     */
    private void exportOpenedTracksFile(final TracksFile tracksFile, final File path, ExportTracksFileType tracksFileType, HashSet<Integer> exportTracksIdxs, HashSet<Integer> exportWaypointsIdxs)
    {
        // A writable path is exported directly. While another export task is RUNNING, the new
        // request is dropped without any message.
        if (FileSystem.canWriteFile(path)) {
            // directory can be written -> continue
            if ((mExportTracksFileTask == null) || (mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)) {
                mExportTracksFileTask = new ExportTracksFileTask(this, tracksFile, path.getAbsolutePath(), tracksFileType,
                                                                 exportTracksIdxs, exportWaypointsIdxs, true, true, null, MainBaseActivity.this, MainBaseActivity.this);
                mExportTracksFileTask.execute();
            }
        } else {
            // directory cannot be written
            int sdkVersion = Build.VERSION.SDK_INT;

            boolean showDialog = false;
            // Up to P, the storage volume holding the path is asked for an access intent. Each
            // failure along the way sets showDialog so a single error dialog appears at the end.
            if (sdkVersion <= Build.VERSION_CODES.P) {
                StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                StorageVolume storageVolume = storageManager.getStorageVolume(path);
                if (storageVolume != null) {
                    Intent intent = storageVolume.createAccessIntent(null);
                    if (intent != null) {
                        // we want to save next necessary parameters because activity could go to background while user doing actions in file browser to get permission sdcard root
                        mTracksFileToExport = tracksFile;
                        mExportTracksFile = path;
                        mExportTracksExportFileType = tracksFileType;
                        mExportTracksExportTracksIdxs = exportTracksIdxs;
                        mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                        try {
                            // Asks for read, write, persistable and prefix grants on the volume,
                            // so the later persisted grant covers the whole directory tree.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            startActivityForResult(intent, 1016);
                        } catch (Exception e) {
                            // failed to start activity to get storage volume directory
                            showDialog = true;
                        }
                    } else {
                        // failed to get intent which should provide storage volume directory
                        showDialog = true;
                    }
                } else {
                    // failed to get storage volume directory
                    showDialog = true;
                }
            } else if (sdkVersion == Build.VERSION_CODES.Q) {
                // On Q, stored tree grants are tried in order. The first grant with write
                // permission whose directory resolves, whose document exists or can be created,
                // and whose stream opens is used.
                List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();

                // try to export through an already granted Uri with write permission
                for (UriPermission uriPermission : persistedUriPermissions) {
                    if (uriPermission.isWritePermission()) {
                        DocumentFile fileSAFDirectory = FileSystem.createDocumentFileDir(this, uriPermission.getUri(), path.getParentFile());
                        if (fileSAFDirectory != null) {
                            DocumentFile fileSAF = null;
                            if (path.exists()) {
                                // file already exists
                                fileSAF = FileSystem.getDocumentFile(this, path);
                            } else {
                                // create a new file
                                fileSAF = fileSAFDirectory.createFile("", path.getName());
                            }

                            if (fileSAF != null) {
                                try {
                                    OutputStream fileOutputStream = getContentResolver().openOutputStream(fileSAF.getUri());
                                    // A running export ends the method here, so neither a second
                                    // task nor the tree picker is started.
                                    if ((mExportTracksFileTask != null) && (mExportTracksFileTask.getStatus() == AsyncTask.Status.RUNNING)) {
                                        if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                        return;
                                    }
                                    mExportTracksFileTask = new ExportTracksFileTask(this, tracksFile, path.getAbsolutePath(),
                                            fileSAFDirectory, fileSAF, fileOutputStream, tracksFileType, exportTracksIdxs,
                                            exportWaypointsIdxs, true, true, null, MainBaseActivity.this, null);
                                    mExportTracksFileTask.execute();
                                    // The return keeps the tree picker below from opening once a
                                    // stored grant worked. An exception instead falls through to
                                    // the next grant.
                                    return;
                                } catch (Exception e) {
                                    // try next Uri
                                }
                            }
                        }
                    }
                }

                // we want to save next necessary parameters because activity could go to background while user doing actions in file browser to get Storage Access Framework Uri
                mTracksFileToExport = tracksFile;
                // Reached only when no stored grant worked. The user then picks a tree, and its
                // result shares code 1016 with the P path.
                mExportTracksFile = path;
                mExportTracksExportFileType = tracksFileType;
                mExportTracksExportTracksIdxs = exportTracksIdxs;
                mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                try {
                    // The tree picker opens with no initial location, so the user chooses the
                    // export tree themselves.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 1016);
                } catch (Exception e) {
                    // failed to start activity to get Storage Access Framework Uri
                    showDialog = true;
                }
            } else if (sdkVersion >= Build.VERSION_CODES.R) {
                // we want to save next necessary parameters because activity could go to background while user doing actions to get all files access permission
                mTracksFileToExport = tracksFile;
                // R and newer use the all files access settings screen. The pending fields are
                // stored so code 2025 can restart the export afterwards.
                mExportTracksFile = path;
                mExportTracksExportFileType = tracksFileType;
                mExportTracksExportTracksIdxs = exportTracksIdxs;
                mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The package URI points the settings screen at this app's own access toggle.
                    Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null);
                    intent.setData(uri);
                    startActivityForResult(intent, 2025);
                } catch (Exception e) {
                    // failed to start activity to get all files access permission
                    showDialog = true;
                }
            }

            // One dialog covers every failure reason from the three SDK branches.
            if (showDialog) {
                Dialog.showOkDialog(this, R.string.dialog_cannot_create_export_file);
            }
        }
    }

    /**
     * This method starts exporting opened tracks file to its own path
     */
    public void exportOpenedTracksFile(TracksFile tracksFile, SimpleCallback exportTracksFileTypeCallback)
    {
        // The export type comes from the file's own type and whether its path is zipped. It is
        // then written back to its original path with null index sets, meaning all tracks and
        // waypoints.
        ExportTracksFileType tracksFileType = ExportTracksFileType.convertTracksFileType(tracksFile.mFileType, FileSystem.isTracksFileZipped(tracksFile.mFilePath));
        exportOpenedTracksFile(tracksFile, new File(tracksFile.mFilePath), tracksFileType, null, null);
    }

    /**
     * Uploads track of a Trackbook tracks file to Trackbook instead of saving it to a file
     * @return True if the upload was started
     */
    public boolean saveTrackWithoutFile(TracksFile tracksFile, Track track)
    {
        // Only Trackbook tracks files go this way. False is returned for other files or while an
        // upload is RUNNING, so the caller can handle saving differently.
        if (tracksFile.isTrackbookTracksFile()) {
            if ((mUploadToTrackbookTask == null) || (mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)) {
                Track[] tracks = new Track[] {track};

                // The upload receives a one-element array holding just the given track.
                mUploadToTrackbookTask = new UploadToTrackbookTask(this, tracks, false);
                mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        // The modified flags are cleared only in the success listener, so a failed
                        // upload leaves the track marked as modified.
                        track.mMetadataModified = false;
                        track.mDataModified = false;
                    }
                });
                // Runs the upload, and the success listener above is registered before it starts.
                mUploadToTrackbookTask.execute();

                return true;
            }
        }

        return false;
    }

    public void onFileBrowserBaseComplete(ArrayList<String> originalPaths, Bundle openSettings)
    {
    }

    public void onExportTracksFileComplete(TracksFile tracksFile, String path, HashSet<Integer> tracksIdxs)
    {
    }

    @Override
    public void onExportTracksFileFailure(TracksFile tracksFile, String path, HashSet<Integer> tracksIdxs)
    {
    }

    @Override
    public void onNavigationDrawerItemSelected(View view, int position)
    {
        TextView textView = view.findViewById(R.id.textViewTitle);
        // The title view's tag must hold an Integer string resource id, because the cast unboxes
        // it to compare against menu titles.
        int resId = (Integer) textView.getTag();

        // Only the Pro and Facebook items are handled in this class, and any other item falls
        // through with no action.
        if (resId == R.string.main_activity_menu_pro_version) {
            // -> Get Pro Version
            showProVersionActivity();
            return;
        } else if (resId == R.string.main_activity_menu_facebook_page) {
            // -> Facebook page
            showFacebookInfoActivity();
            return;
        } else if (resId == R.string.other_online_services_name) {
            startActivity(new Intent(this, OnlineServicesActivity.class)); // the row had no handler
        }
    }

    @Override
    public void onResume()
    {
        // Runs the parent's resume first, before the map reload and ad animation below.
        super.onResume();

        // continue only when Google Play services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
            // reload map only when application is not going to be restarted
            if (!AppState.getInstance().mMainActivity.mRestartApplicationPrivacy
                && !AppState.getInstance().mMainActivity.mRestartApplicationLanguage
                && !(AppState.getInstance().mMainActivity.mRestartApplicationTheme && (AppState.getInstance().mMainActivity.mSetNewTheme > -1))
                && !AppState.getInstance().mMainActivity.mRestartApplicationResetSettings
                && (AppState.getInstance().mMainActivity.mReloadTMSMap || AppState.getInstance().mMainActivity.mReloadWMSMap || AppState.getInstance().mMainActivity.mReloadOpenweathermap)) {
                ((MainActivity) this).updateMapType(AppState.getInstance().mMainActivity.mReloadTMSMap, AppState.getInstance().mMainActivity.mReloadWMSMap, AppState.getInstance().mMainActivity.mReloadOpenweathermap, null);

                // The toolbar and drawer are refreshed only for a TMS reload, and only when
                // mRefreshToolbarActionButtons is not already set.
                if (AppState.getInstance().mMainActivity.mReloadTMSMap) {
                    if (!AppState.getInstance().mMainActivity.mRefreshToolbarActionButtons) {
                        // update the toolbar action bar buttons and navigation drawer items
                        ((MainActivity) this).refreshToolbarActionButtons();
                        ((MainActivity) this).refreshNavigationDrawerFragmentItems();
                    }
                }
                // Provider-changed and reload flags are cleared only after a reload ran. If a
                // restart is pending, they stay set for the next resume.
                AppState.getInstance().mTMSManagerActivity.mProviderChanged = false;
                AppState.getInstance().mWMSManagerActivity.mProviderChanged = false;
                AppState.getInstance().mMainActivity.mReloadTMSMap = false;
                AppState.getInstance().mMainActivity.mReloadWMSMap = false;
                AppState.getInstance().mMainActivity.mReloadOpenweathermap = false;
            }

            if (mViewProVersionAd != null) {
                // Each resume fades the ad from transparent to opaque over 1000 ms. The null
                // listener removes any listener left on the animator.
                mViewProVersionAd.setAlpha(0.0f);
                mViewProVersionAd.animate().alpha(1.0f).setDuration(1000).setListener(null);
            }
        }
    }

    public int getFlavorSpecificBottomViewsHeight()
    {
        // Reads the ad view's height, which Android reports as 0 until the view has been laid out.
        return (mViewProVersionAd != null) ? mViewProVersionAd.getHeight() : 0;
    }

    /**
     * Static entry point that reaches the private Pro screen method through the given activity,
     * and is used by the ad's click listener.
     */
    public static void openProVersionActivity(MainBaseActivity context)
    {
        context.showProVersionActivity();
    }

    public MapWrapper getMapWrapper()
    {
        // Null until createMapWrappers runs, and afterwards the online wrapper, even before its
        // map is ready.
        return mMapWrapper;
    }
}
