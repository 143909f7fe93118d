package com.velsarel.android.app.gpxviewer.activity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.model.LatLng;
import com.mapzen.pelias.PeliasService;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.fragment.SearchResultsFragment;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import java.io.IOException;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends MainBaseActivity
        implements
        SearchResultsFragment.SearchResultsFragmentListener, 
        SensorEventListener {

    public interface OnCancelAsyncTaskListener {
        boolean onCancel();
    }

    public class RefreshWeatherTask extends TimerTask {
        private RefreshWeatherTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                invokeRefreshWeather(MainActivity.this);
            }
        }
    }

    public class UpdateGraphGPSMarkerTask extends TimerTask {
        private UpdateGraphGPSMarkerTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isGPSEnabled()) {
                            invokeUpdateGPSMarkerOnGraph(MainActivity.this);
                        }
                    }
                });
            }
        }
    }

    public class OffTrackWarningTask extends TimerTask {
        private OffTrackWarningTask() {}

        @Override
        public void run() {
            if (getIsActivityInForeground()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isGPSEnabled();
                    }
                });
            }
        }
    }

    public class SearchTracksFilesElementsTask extends AsyncTask<Dialog.SearchDialogOptions, String, Void> {

        private ProgressDialog mProgressDialog = null;
        private LatLng mLatLng = null;

        public SearchTracksFilesElementsTask(LatLng latLng) {
            mLatLng = latLng;
        }

        @Override
        public Void doInBackground(Dialog.SearchDialogOptions... args) {
            Dialog.SearchDialogOptions searchDialogOptions = args[0];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                if (!isFinishing()) {
                                    if (!isDestroyed()) {
                                        Activity activity = getOuterActivity();

                                        mProgressDialog = ProgressDialog.show(activity,
                                                activity.getString(R.string.dialog_please_wait),
                                                MainActivity.this.getString(R.string.dialog_searching),
                                                true);
                                    }
                                }
                            }
                        }
                    });

                    if (!isCancelled()) {
                        if (!isFinishing()) {
                            if (!isDestroyed()) {
                                SearchResultsFragment.SearchResults searchResults = AppState.getInstance().getAllTracksFiles().
                                        searchFulltext(searchDialogOptions.mSearchText, searchDialogOptions.mSearchElementsFlag,
                                                5, false);

                                // address search through the online geocoder
                                if ((searchDialogOptions.mSearchElementsFlag & 8) != 0 && (Connectivity.isConnected(MainActivity.this))) {
                                    OkHttpClient.Builder builder = new OkHttpClient.Builder();

                                    Retrofit retrofit = new Retrofit.Builder()
                                            .baseUrl("https://geocoding.example")
                                            .client(builder.build())
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .build();

                                    PeliasService peliasService = retrofit.create(PeliasService.class);

                                    Call<com.mapzen.pelias.gson.Result> call = peliasService.getSearch(
                                            searchDialogOptions.mSearchText,
                                            mLatLng.latitude, mLatLng.longitude,
                                            "venue,address,country,macroregion,region,macrocounty,county,locality,neighbourhood",
                                            20
                                    );

                                    try {
                                        Response<com.mapzen.pelias.gson.Result> response = call.execute();

                                        if (response != null) {
                                            com.mapzen.pelias.gson.Result peliasResults = response.body();

                                            if (peliasResults != null) {
                                                searchResults.mMapFeatures.addAll(peliasResults.getFeatures());
                                            }
                                        }
                                    } catch (IOException ignored) {
                                    }
                                }

                                if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                    FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();

                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                    Fragment f = MainActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SEARCH_RESULTS");

                                    if (f == null) {
                                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                            DialogFragment dialogFragment = new SearchResultsFragment();

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("ARG_ELEMENT_SEARCH_RESULTS", searchResults);
                                            dialogFragment.setArguments(bundle);

                                            dialogFragment.setRetainInstance(true);

                                            try {
                                                dialogFragment.show(fragmentTransaction, "TAG_DIALOG_SEARCH_RESULTS");
                                            } catch (IllegalStateException ignored) {
                                            }
                                        }
                                    }

                                    cancelProgressDialog();
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    public class SynchronizeAndDrawTrackbookTask extends AsyncTask<Boolean, String, Void> {

        private ProgressDialog mProgressDialog = null;

        private SynchronizeAndDrawTrackbookTask() {}

        @Override
        public Void doInBackground(Boolean... args) {
            final boolean updateTrackbook = args[0];
            final boolean redrawTracks = args[1];
            final boolean moveCameraToTracks = args[2];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                Activity activity = getOuterActivity();

                                mProgressDialog = ProgressDialog.show(activity,
                                        activity.getString(R.string.dialog_please_wait),
                                        MainActivity.this.getString(R.string.dialog_synchronizing_trackbook),
                                        true);
                            }
                        }
                    });

                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        int endOfWaitSeconds = 120; // wait for max. 60 seconds (0.5 * 120)

                        while (!mMapWrapper.isInited()) {
                            try {
                                --endOfWaitSeconds;

                                if (endOfWaitSeconds <= 0) {
                                    break;
                                }

                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (endOfWaitSeconds == 0) {
                            cancelProgressDialog();

                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    closeOpenedFiles();
                                }
                            });

                            return null;
                        }

                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                            if (updateTrackbook) {
                                // update trackbook info
                                TrackbookState.getInstance().synchronize(MainActivity.this, mMapWrapper, null, null);
                            }

                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                if (AppSettings.getInstance().mShowTrackGraph) {
                                    publishProgress(MainActivity.this.getString(R.string.dialog_generating_graphs));

                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }

                                    try {
                                        TrackbookState.getInstance().getTracksFiles().generateGraphs(MainActivity.this);
                                    } catch (OutOfMemoryError ignored) {
                                    }
                                }

                                if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                    if (AppSettings.getInstance().mShowTrackPreview) {
                                        publishProgress(MainActivity.this.getString(R.string.dialog_generating_previews));

                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException ignored) {
                                        }

                                        try {
                                            TrackbookState.getInstance().getTracksFiles().generatePreviews(MainActivity.this);
                                        } catch (OutOfMemoryError ignored) {
                                        }
                                    }

                                    publishProgress(MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints));

                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }

                                    final OnCancelAsyncTaskListener onCancelListener = new OnCancelAsyncTaskListener() {
                                        public boolean onCancel() {
                                            return isCancelled() || isFinishing() || isDestroyed();
                                        }
                                    };

                                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mMapWrapper.getDrawingTrack() != null) {
                                                    invokeDrawOpenedTracksFiles(MainActivity.this,
                                                            null, false, false, onCancelListener);
                                                }

                                                mMapWrapper.setDrawingTrack(null);
                                                mMapWrapper.setLastClickedTrack(null);
                                                mMapWrapper.setLastClickedWaypoint(null);

                                                AppState.getInstance().mTrackInfoActivity.mCurrent = null;
                                                AppState.getInstance().mWaypointInfoActivity.mCurrent = null;

                                                hideGraph();

                                                if (invokeIsShowingOffTrackWarning(MainActivity.this)) {
                                                    invokeHideOffTrackWarning(MainActivity.this);
                                                }

                                                try {
                                                    invokeDrawTrackbookTracksFiles(MainActivity.this, null,
                                                            redrawTracks, onCancelListener);

                                                    if (moveCameraToTracks) {
                                                        moveCameraToTrackWithWaypoints(null);
                                                    }

                                                    refreshToolbarActionButtons();
                                                } catch (OutOfMemoryError ignored) {
                                                    Toast.makeText(MainActivity.this,
                                                            String.format(MainActivity.this.getString(
                                                                    R.string.dialog_out_of_memory_error),
                                                                    MainActivity.this.getString(R.string.app_name)),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                            cancelProgressDialog();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }

    public class DrawWaypointsTask extends AsyncTask<Boolean, String, Void> {

        private ProgressDialog mProgressDialog = null;

        private DrawWaypointsTask() {}

        @Override
        public Void doInBackground(Boolean... args) {
            final boolean visibility = args[0];

            if (!isCancelled()) {
                if (!isDestroyed()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                Activity activity = getOuterActivity();

                                mProgressDialog = ProgressDialog.show(activity,
                                        activity.getString(R.string.dialog_please_wait),
                                        MainActivity.this.getString(R.string.dialog_drawing_tracks_waypoints),
                                        true);
                            }
                        }
                    });

                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        int endOfWaitSeconds = 120; // wait for max. 60 seconds (0.5 * 120)

                        while (!mMapWrapper.isInited()) {
                            try {
                                --endOfWaitSeconds;

                                if (endOfWaitSeconds <= 0) {
                                    break;
                                }

                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (endOfWaitSeconds == 0) {
                            cancelProgressDialog();

                            return null;
                        }

                        if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ignored) {
                            }

                            final TracksFiles tracksFiles = AppState.getInstance().getAllTracksFiles();

                            if (tracksFiles.mTracksFiles != null) {

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (visibility) {
                                                invokeDrawWaypoints(MainActivity.this, tracksFiles);
                                            } else {
                                                for (int i = 0; i < tracksFiles.mTracksFiles.size(); ++i) {
                                                    tracksFiles.mTracksFiles.get(i).showWaypoints(mMapWrapper, false);
                                                }
                                            }
                                        } catch (OutOfMemoryError ignored) {
                                            Toast.makeText(MainActivity.this,
                                                    String.format(MainActivity.this.getString(
                                                            R.string.dialog_out_of_memory_error),
                                                            MainActivity.this.getString(R.string.app_name)),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                                cancelProgressDialog();
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(text[0]);
                        }
                    }
                }
            });
        }

        private void cancelProgressDialog() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }
    }
}
