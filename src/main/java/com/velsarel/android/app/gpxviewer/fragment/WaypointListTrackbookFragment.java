/*
 * Shows the waypoints of the Trackbook file set and adds delete, manage and export actions on top
 * of the base list fragment. All data comes from getTracksFiles, which is null unless logged in to
 * Trackbook, and every action stops early on that null. The delete callbacks exist only when
 * logged in and online services are on. The single and multiple delete paths share
 * mDeleteFromTrackbookTask, and export uses mUploadToTrackbookTask; neither starts a new task
 * while one from an earlier click is RUNNING. Task listeners post their list or FAB refresh to
 * the UI thread, and skip it if the fragment no longer has an activity.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.util.ArrayList;

public class WaypointListTrackbookFragment extends WaypointListTrackbookBaseFragment {

    @Override
    public String getListHeaderName(String category) {
        // hasListHeaders is false here, so the header name is empty for every category.
        return "";
    }

    @Override
    public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        // Returning null gives the list no delete handler when logged out of Trackbook or when
        // online services are off.
        if ((!AppSettings.getInstance().isLoggedInTrackbook()) || (!AppState.getInstance().mOnlineServices)) {
            return null;
        }

        return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
            @Override
            public void call(GlobalTracksFilesIndex index) {
                // Connectivity is checked before the confirmation is built; without a connection
                // only an OK dialog appears and nothing is deleted.
                if (!Connectivity.isConnected(getActivity())) {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
                    return;
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(getString(R.string.dialog_confirm_delete_waypoint));

                alertDialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tracks files are read when Yes is pressed. If Trackbook was logged
                        // out meanwhile, this is null and the click does nothing.
                        TracksFiles tracksFiles = getTracksFiles();
                        if (tracksFiles == null) {
                            return;
                        }

                        Waypoint waypoint = tracksFiles.getWaypoint(index);

                        // At most one delete task runs at a time: a Yes press while an earlier
                        // delete is still RUNNING is ignored, not queued.
                        if ((mDeleteFromTrackbookTask == null) || (mDeleteFromTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)) {
                            mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), waypoint);
                            mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    // The activity can be gone by the time the task finishes, so
                                    // the list is refilled only when it still exists, and always
                                    // via runOnUiThread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fillAndScroll();
                                            }
                                        });
                                    }
                                }
                            });
                            mDeleteFromTrackbookTask.execute();
                        }
                    }
                });

                // A null listener makes No just dismiss the dialog.
                alertDialog.setNegativeButton(getString(R.string.dialog_button_no), null);

                alertDialog.show();
            }
        };
    }

    @Override
    public SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> getOnDeleteMultipleClickCallback() {
        // Same guard as the single delete callback: no handler when logged out or offline services
        // are off.
        if ((!AppSettings.getInstance().isLoggedInTrackbook()) || (!AppState.getInstance().mOnlineServices)) {
            return null;
        }

        return new SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>>() {
            @Override
            public void call(ArrayList<GlobalTracksFilesIndex> indexes) {
                // Read once before the dialog and kept final so the message step and the Yes
                // listener use the same object.
                final TracksFiles tracksFiles = getTracksFiles();
                if (tracksFiles == null) {
                    return;
                }

                ArrayList<Waypoint> waypointsArrayList = new ArrayList<>();
                // Indexes that resolve to no waypoint are dropped, e.g. three indexes with one
                // unresolved give a two-element array to delete.
                for (GlobalTracksFilesIndex index : indexes) {
                    Waypoint waypoint = tracksFiles.getWaypoint(index);
                    if (waypoint != null) {
                        waypointsArrayList.add(waypoint);
                    }
                }

                // Copied into a final array so the Yes listener can pass it to the task after this
                // method returns.
                final Waypoint[] deleteWaypoints = new Waypoint[waypointsArrayList.size()];
                for (int i = 0; i < waypointsArrayList.size(); i++) {
                    deleteWaypoints[i] = waypointsArrayList.get(i);
                }

                String message = "";

                // For more than one index the message uses a locale-specific plural with the
                // count, e.g. 3 indexes give the plural form for 3 inserted into
                // dialog_confirm_delete. The count is indexes.size(), not the number of resolved
                // waypoints.
                if (indexes.size() > 1) {
                    String quantityStr = String.format(AppSettings.getQuantityStringForLocale(
                            getActivity(), R.plurals.plurals_waypoint, indexes.size(), AppSettings.getInstance().getLocale()), indexes.size());
                    message = String.format(getActivity().getString(R.string.dialog_confirm_delete), quantityStr);
                } else {
                    // With exactly one index the waypoint's name goes into the message; for an
                    // empty list or an unresolved index it stays "" and the dialog is still shown.
                    GlobalTracksFilesIndex index = null;
                    if (indexes.size() > 0) {
                        index = indexes.get(0);
                    }
                    if (index != null) {
                        Waypoint waypoint = tracksFiles.getWaypoint(index);
                        if (waypoint != null) {
                            message = String.format(getActivity().getString(R.string.dialog_confirm_delete), waypoint.getName());
                        }
                    }
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(message);

                alertDialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same single-task rule as the single delete: ignored while a previous
                        // delete is RUNNING.
                        if ((mDeleteFromTrackbookTask == null) || (mDeleteFromTrackbookTask.getStatus() != AsyncTask.Status.RUNNING)) {
                            mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), deleteWaypoints);
                            mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clear selection
                                                mCheckBoxSelectAll.setOnCheckedChangeListener(null);
                                                // The listener is detached around setChecked(false)
                                                // so that unticking select-all does not run
                                                // mOnSelectAllCheckedChangeListener, then it is
                                                // attached again.
                                                mCheckBoxSelectAll.setChecked(false);
                                                mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);

                                                ArrayList<String> categories = new ArrayList<>();
                                                fillAndScroll(categories);
                                            }
                                        });
                                    }
                                }
                            });
                            mDeleteFromTrackbookTask.execute();
                        }
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.dialog_button_no), null);
                alertDialog.show();
            }
        };
    }

    @Override
    public TracksFiles getTracksFiles() {
        // Only when logged in to Trackbook; every caller in this class returns early on the null
        // result.
        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            return TrackbookState.getInstance().getTracksFiles();
        }
        return null;
    }

    @Override
    public boolean hasListHeaders() {
        return false;
    }

    @Override
    public int getMenuResId() {
        return R.menu.waypoint_list_trackbook;
    }

    @Override
    public boolean handlePopupMenuItemClick(MenuItem item) {
        // The base class gets the item first; this class handles only the Trackbook manage item
        // and returns false for anything else.
        if (!super.handlePopupMenuItemClick(item)) {
            switch (item.getItemId()) {
                case R.id.menu_trackbook_manage:
                    // Two callbacks are given: the first refills the list and flags the main
                    // activity to redraw both markers and tracks, the second only refills the
                    // list.
                    Dialog.showTrackbookDialog(getActivity(), getLayoutInflater(), null, null,
                            new SimpleCallback() {
                                @Override
                                public void call() {
                                    fill();
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
                                }
                            },
                            new SimpleCallback() {
                                @Override
                                public void call() {
                                    fill();
                                }
                            });
                    return true;
            }
        }
        return false;
    }

    @Override
    public void updateMenuItems(Menu menu) {
        // Adds nothing to the base menu handling.
        super.updateMenuItems(menu);
    }

    @Override
    public void onFabExportClick() {
        // Export uploads the waypoints marked as modified in each Trackbook file.
        final TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles == null) {
            return;
        }

        final boolean uploadRunning = (mUploadToTrackbookTask != null) && (mUploadToTrackbookTask.getStatus() == AsyncTask.Status.RUNNING);
        for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++) {
            TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);
            // Null entries and files that are not Trackbook files are skipped.
            if ((tracksFile == null) || (!tracksFile.isTrackbookTracksFile())) {
                continue;
            }
            // New uploads are created only when no upload task from an earlier export is RUNNING.
            if (!uploadRunning) {
                ArrayList<Waypoint> waypointArrayList = new ArrayList<>();
                for (int j = 0; j < tracksFile.mWaypoints.size(); j++) {
                    // A waypoint is uploaded if either its metadata or its data flag is set; the
                    // list may end up empty and the task is still started.
                    if (tracksFile.mWaypoints.get(j).mMetadataModified || tracksFile.mWaypoints.get(j).mDataModified) {
                        waypointArrayList.add(tracksFile.mWaypoints.get(j));
                    }
                }

                final Waypoint[] waypointsModified = new Waypoint[waypointArrayList.size()];
                for (int j = 0; j < waypointArrayList.size(); j++) {
                    waypointsModified[j] = waypointArrayList.get(j);
                }

                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypointsModified, false);
                mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        // The flags are cleared only on success and on the same Waypoint objects
                        // held in tracksFile.mWaypoints, so a failed upload leaves them marked for
                        // the next export.
                        for (int i = 0; i < waypointsModified.length; i++) {
                            waypointsModified[i].mMetadataModified = false;
                            waypointsModified[i].mDataModified = false;
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With the flags cleared, the export FAB visibility is
                                    // recomputed on the UI thread.
                                    updateFabExportVisiblity();
                                }
                            });
                        }
                    }
                });
                mUploadToTrackbookTask.execute();
            }
        }
    }

    @Override
    public void onWaypointVisibilityChanged(boolean isChecked) {
        // A visibility change only flags the tracks for redraw; markers are not flagged here.
        AppState.getInstance().mMainActivity.mRedrawTracks = true;
    }

}
