/*
 * Shows the Trackbook account's tracks as a list and wires single and multiple delete, export
 * upload and the Trackbook manage menu item to online tasks. The delete callbacks exist only while
 * the user is logged in to Trackbook and online services are on. Each one confirms with a dialog,
 * runs a DeleteFromTrackbookTask and refreshes the list on the UI thread when the task finishes.
 * The export action uploads every modified track of the Trackbook tracks files and clears the
 * modified flags on success. The inherited task fields mDeleteFromTrackbookTask and
 * mUploadToTrackbookTask act as shared guards, so a click starts new tasks only when the one from
 * an earlier click is not RUNNING.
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
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.TracksFiles;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.worker.DeleteFromTrackbookTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;

import java.util.ArrayList;

public class TrackListTrackbookFragment extends TrackListTrackbookBaseFragment {

	@Override
	public SimpleCallbackParam<GlobalTracksFilesIndex> getOnDeleteClickCallback() {
        // A null callback is returned unless the user is logged in to Trackbook and online
        // services are enabled; both are read each time the callback is requested, so the result
        // follows the current settings.
        if (!AppSettings.getInstance().isLoggedInTrackbook() || !AppState.getInstance().mOnlineServices) {
            return null;
        }

        return new SimpleCallbackParam<GlobalTracksFilesIndex>() {
            @Override
            public void call(final GlobalTracksFilesIndex globalTracksFileIndex) {
                // Connectivity is checked when the delete is clicked, before the confirmation
                // dialog, so an offline user never sees the confirmation.
                if (!Connectivity.isConnected(getActivity())) {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);

                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.dialog_confirm_delete_track));
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Tracks are read again when Yes is pressed because getTracksFiles returns
                        // null once the user is no longer logged in, and the delete is then
                        // dropped.
                        TracksFiles tracksFiles = getTracksFiles();
                        if (tracksFiles == null) {
                            return;
                        }

                        Track track = tracksFiles.getTrack(globalTracksFileIndex);

                        // Only one delete task runs at a time; pressing Yes while a previous
                        // delete is RUNNING does nothing and shows no message.
                        if (mDeleteFromTrackbookTask == null || mDeleteFromTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                            mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), track);
                            mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener() {
                                public void onFinish() {
                                    // The finish listener can fire after the fragment has left its
                                    // activity, so the refresh is skipped when getActivity is null
                                    // and is otherwise posted to the UI thread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable(){
                                            public void run(){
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
                builder.setNegativeButton(getString(R.string.dialog_button_no), null);

                builder.show();
            }
        };
	}

	@Override
	public SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>> getOnDeleteMultipleClickCallback() {
        if (!AppSettings.getInstance().isLoggedInTrackbook() || !AppState.getInstance().mOnlineServices) {
            return null;
        }

        return new SimpleCallbackParam<ArrayList<GlobalTracksFilesIndex>>() {
            @Override
            public void call(final ArrayList<GlobalTracksFilesIndex> globalTracksFilesIndexList) {
                TracksFiles tracksFiles = getTracksFiles();
                if (tracksFiles == null) {
                    return;
                }

                // Prepare selected tracks for deletion
                ArrayList<Track> tracksList = new ArrayList<>();
                // Indices that resolve to no track are dropped, so the array can be shorter than
                // the selection; for example, with 3 indices selected and one unresolved, 2 tracks
                // are deleted, while the message below still counts 3.
                for (GlobalTracksFilesIndex item : globalTracksFilesIndexList) {
                    final Track track = tracksFiles.getTrack(item);
                    if (track != null) {
                        tracksList.add(track);
                    }
                }
                final Track[] deleteTracksArr = new Track[tracksList.size()];
                for (int i = 0; i < tracksList.size(); i++) {
                    deleteTracksArr[i] = tracksList.get(i);
                }

                String dialogMessageString = "";
                // With more than one index, the plural track phrase is formatted with the count (3
                // gives the locale's phrase for 3 tracks) and inserted into the confirm text. With
                // one index, the track's name is inserted. With an empty list or an unresolved
                // track, the message stays empty.
                if (globalTracksFilesIndexList.size() > 1) {
                    dialogMessageString = String.format(AppSettings.getQuantityStringForLocale(getActivity(), R.plurals.plurals_track, globalTracksFilesIndexList.size(), AppSettings.getInstance().getLocale()), globalTracksFilesIndexList.size());
                    dialogMessageString = String.format(getActivity().getString(R.string.dialog_confirm_delete), dialogMessageString);
                } else {
                    Track track;
                    final GlobalTracksFilesIndex globalTracksFileIndex = globalTracksFilesIndexList.size() > 0 ? globalTracksFilesIndexList.get(0) : null;
                    if (globalTracksFileIndex != null) {
                        track = tracksFiles.getTrack(globalTracksFileIndex);
                        if (track != null) {
                            dialogMessageString = String.format(getActivity().getString(R.string.dialog_confirm_delete), track.getName());
                        }
                    }
                }

                // The message is written straight into the builder's params rather than through a
                // setter.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setMessage(dialogMessageString);
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A delete that is already RUNNING makes this Yes press a no-op, and the
                        // prepared array is discarded.
                        if (mDeleteFromTrackbookTask != null && mDeleteFromTrackbookTask.getStatus() == AsyncTask.Status.RUNNING) {
                            return;
                        }

                        mDeleteFromTrackbookTask = new DeleteFromTrackbookTask(getActivity(), deleteTracksArr);
                        mDeleteFromTrackbookTask.setOnFinishListener(new DeleteFromTrackbookTask.OnFinishListener() {
                            public void onFinish() {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable(){
                                        public void run() {
                                            // The listener is removed before unchecking select-all
                                            // so the uncheck does not fire
                                            // mOnSelectAllCheckedChangeListener. It is reattached
                                            // afterwards so later user clicks still reach it.
                                            mCheckBoxSelectAll.setOnCheckedChangeListener(null);
                                            mCheckBoxSelectAll.setChecked(false);
                                            mCheckBoxSelectAll.setOnCheckedChangeListener(mOnSelectAllCheckedChangeListener);

                                            fillAndScroll(new ArrayList<String>());
                                        }
                                    });
                                }
                            }
                        });
                        mDeleteFromTrackbookTask.execute();
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_button_no), null);

                builder.show();
            }
        };
	}

	@Override
	public TracksFiles getTracksFiles() {
        // Returns null when the user is not logged in to Trackbook; every caller in this class
        // checks for null and stops.
        TracksFiles tracksFiles = null;

        if (AppSettings.getInstance().isLoggedInTrackbook()) {
            tracksFiles = TrackbookState.getInstance().getTracksFiles();
        }

        return tracksFiles;
	}

	@Override
	public String getListHeaderName(String tracksFileName) {
		// Always empty; hasListHeaders returns false, so no header is shown anyway.
		return "";
	}

	@Override
	public void onTrackVisibilityChanged(boolean trackChanged) {
		// Only flags the main activity to redraw tracks; trackChanged is ignored.
		AppState.getInstance().mMainActivity.mRedrawTracks = true;
	}

    @Override
	public void onFabExportClick() {
        TracksFiles tracksFiles = getTracksFiles();
        if (tracksFiles == null) {
            return;
        }

        // Only Trackbook tracks files are considered; null entries and local files are skipped.
        final boolean uploadRunning = mUploadToTrackbookTask != null && mUploadToTrackbookTask.getStatus() == AsyncTask.Status.RUNNING;
        for (int i = 0; i < tracksFiles.mTracksFiles.size(); i++) {
            final TracksFile tracksFile = tracksFiles.mTracksFiles.get(i);

            if (tracksFile == null || !tracksFile.isTrackbookTracksFile()) {
                continue;
            }

            // The RUNNING state is read once before the loop, so within one click every Trackbook
            // file gets an upload task, and the click does nothing while an earlier upload runs.
            if (!uploadRunning) {
                ArrayList<Track> tracksArrayList = new ArrayList<>();
                for (int j = 0; j < tracksFile.mTracks.size(); j++) {
                    // A track is uploaded when either its metadata or its data is flagged
                    // modified; if none are, the task still starts with an empty array.
                    if (tracksFile.mTracks.get(j).mMetadataModified || tracksFile.mTracks.get(j).mDataModified) {
                        tracksArrayList.add(tracksFile.mTracks.get(j));
                    }
                }
                final Track[] tracksModified = new Track[tracksArrayList.size()];
                for (int j = 0; j < tracksArrayList.size(); j++) {
                    tracksModified[j] = tracksArrayList.get(j);
                }

                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracksModified, false);
                mUploadToTrackbookTask.setOnSuccessCallback(new UploadToTrackbookTask.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        // Flags are cleared only on success, so tracks from a failed upload stay
                        // marked and are included in the next export.
                        for (int j = 0; j < tracksModified.length; j++) {
                            tracksModified[j].mMetadataModified = false;
                            tracksModified[j].mDataModified = false;
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The export button visibility is recomputed on the UI thread
                                    // now that the flags have changed.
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
    public int getMenuResId() {
        return R.menu.track_list_trackbook;
    }

	@Override
	public boolean handlePopupMenuItemClick(MenuItem menuItem) {
		// When overriding always call super first!!!
		if (!super.handlePopupMenuItemClick(menuItem) && menuItem.getItemId() == R.id.menu_trackbook_manage) {
			// The first callback refills the list and also flags markers and tracks for redraw on
			// the main activity; the second only refills the list.
			Dialog.showTrackbookDialog(getActivity(), getLayoutInflater(), null, null, new SimpleCallback() {
				@Override
				public void call() {
					fill();

                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                    AppState.getInstance().mMainActivity.mRedrawTracks = true;
				}
			}, new SimpleCallback() {
				@Override
				public void call() {
					fill();
				}
			});

			// Returning true marks the click as consumed so it is not handled further.
			return true;
		}

		return false;
	}



	@Override
    public void updateMenuItems(Menu menu) {
        // When overriding always call super first!!!
	    super.updateMenuItems(menu);
    }

    @Override
    public boolean hasListHeaders() {
        // Matches getListHeaderName returning an empty string: this list has no per-file headers.
        return false;
    }
}
