/*
 * Exports a tracks file on an AsyncTask background thread, either to a plain file path or through
 * a document file whose output stream the caller already opened. doInBackground posts a progress
 * dialog and the keep-screen-on flag to the UI thread. It then checks that the directory is
 * writable and exists, and can copy waypoint link files next to the export while pointing the
 * links at the copies for a while. Next it runs TracksFileExporterMultiple and puts back the
 * original links. Each failure shows an OK dialog whose click or cancel calls the failure
 * listener, deletes any temporary file and clears the flag; on success a temporary file is renamed
 * over the target, a toast shows the path and the complete listener runs.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.exporter.TracksFileExporterMultiple;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Progress values are strings that onProgressUpdate shows as the dialog message; no result is
 * returned, so outcomes reach callers only through the two listeners.
 */
public class ExportTracksFileTask extends AsyncTask<Void, String, Void>
{
   /**
    * Called directly from doInBackground, so it runs on the background thread; filePath is the
    * renamed target when renameAfterExport was given.
    */
   public interface OnCompleteListener {
      void onExportTracksFileComplete(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs);
   }

   /**
    * Called from the error dialog's click or cancel handler on the UI thread, so it fires only if
    * that dialog was actually shown; filePath is still the temporary path because no rename
    * happened.
    */
   public interface OnFailureListener {
      void onExportTracksFileFailure(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs);
   }

   /**
    * Weak so the task does not keep a closed activity alive; every use calls get() again because
    * the referent can be cleared between any two calls.
    */
   private WeakReference<Activity> mActivity;
   /**
    * Created inside a runnable posted from doInBackground and read only in UI-thread runnables, so
    * it is null until that runnable has run.
    */
   private ProgressDialog mProgressDialog;

   private OnCompleteListener mOnCompleteListener;
   private OnFailureListener mOnFailureListener;

   private TracksFile mTracksFile;
   /**
    * Base name of filePath without its last extension, used as the prefix for copied waypoint link
    * files.
    */
   private String mFileName;
   /**
    * Target path, or a temporary path when mRenameAfterExport is set; renameTmpFile replaces it so
    * the toast and listener report the final name.
    */
   private String mFilePath;
   /**
    * Document mode is chosen only when this, mDocumentFile and mOutputStream are all non-null;
    * otherwise the export writes to mFilePath directly.
    */
   private DocumentFile mDocumentFileDir;
   private DocumentFile mDocumentFile;
   private OutputStream mOutputStream;
   private ExportTracksFileType mExportTracksFileType;
   /**
    * A null set means no track filter: the waypoint selection below then includes every waypoint.
    */
   private HashSet<Integer> mExportTracksIdxs;
   private HashSet<Integer> mExportWaypointsIdxs;
   private boolean mCopyWaypointLinkFiles;
   private boolean mDeleteFileOnError;
   /**
    * When non-null, the export is written to mFilePath and then renamed to this path on success or
    * deleted on failure.
    */
   private String mRenameAfterExport;

   /**
    * Plain file mode: the three document fields stay null, so the export directory must be
    * writable or creatable.
    */
   public ExportTracksFileTask(Activity activity, TracksFile tracksFile, String filePath,
                               ExportTracksFileType exportTracksFileType, HashSet<Integer> exportTracksIdxs,
                               HashSet<Integer> exportWaypointsIdxs, boolean copyWaypointLinkFiles,
                               boolean deleteFileOnError, String renameAfterExport,
                               OnCompleteListener onCompleteListener,
                               OnFailureListener onFailureListener) {
      mActivity = null;
      mProgressDialog = null;

      mActivity = new WeakReference<>(activity);

      // File name without extension
      File file = new File(filePath);
      // Strips only the last extension: "walk.gpx" gives "walk", "trip.v2.gpx" gives "trip.v2",
      // and a name with no dot is kept whole.
      int endIdx = file.getName().lastIndexOf('.');
      mTracksFile = tracksFile;
      mFileName = file.getName().substring(0, endIdx == -1 ? file.getName().length() : endIdx);
      mFilePath = filePath;
      mDocumentFileDir = null;
      mDocumentFile = null;
      mOutputStream = null;
      mExportTracksFileType = exportTracksFileType;
      mExportTracksIdxs = exportTracksIdxs;
      mExportWaypointsIdxs = exportWaypointsIdxs;
      mCopyWaypointLinkFiles = copyWaypointLinkFiles;
      mDeleteFileOnError = deleteFileOnError;
      mRenameAfterExport = renameAfterExport;
      mOnCompleteListener = onCompleteListener;
      mOnFailureListener = onFailureListener;
   }

   /**
    * Document mode: the caller supplies the target directory and document plus an open stream for
    * the exporter to write into.
    */
   public ExportTracksFileTask(Activity activity, TracksFile tracksFile, String filePath,
                               DocumentFile docDir, DocumentFile docFile, OutputStream outputStream,
                               ExportTracksFileType exportTracksFileType, HashSet<Integer> exportTracksIdxs,
                               HashSet<Integer> exportWaypointsIdxs, boolean copyWaypointLinkFiles,
                               boolean deleteFileOnError, String renameAfterExport,
                               OnCompleteListener onCompleteListener,
                               OnFailureListener onFailureListener) {
      this(activity, tracksFile, filePath, exportTracksFileType, exportTracksIdxs, exportWaypointsIdxs,
         copyWaypointLinkFiles, deleteFileOnError, renameAfterExport, onCompleteListener, onFailureListener);
      mDocumentFileDir = docDir;
      mDocumentFile = docFile;
      mOutputStream = outputStream;
   }

   /**
    * Window flags must be changed on the UI thread; the second get() check covers the activity
    * being cleared before the posted runnable runs.
    */
   private void addKeepScreenOnFlag() {
      if (mActivity != null && mActivity.get() != null) {
         mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (mActivity.get() != null) {
                  mActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               }
            }
         });
      }
   }

   private void clearKeepScreenOnFlag() {
      if (mActivity != null && mActivity.get() != null) {
         mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (mActivity.get() != null) {
                  mActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               }
            }
         });
      }
   }

   /**
    * Both show and cancel are posted from the background thread to the main queue in order, so
    * this runnable runs after the show runnable and sees the created dialog. Nothing happens if
    * the task is cancelled or the activity is finishing, and exceptions from a dialog whose window
    * is gone are ignored.
    */
   private void cancelProgressDialog() {
      if (mActivity != null && mActivity.get() != null) {
         mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (!isCancelled() && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                  try {
                     if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.cancel();
                     }
                  } catch (Exception ex) {
                     // Ignored, the dialog may already be gone
                  }
               }
            }
         });
      }
   }

   /**
    * Used on every failure path after the task has started; it does nothing in direct-target
    * exports.
    */
   private void removeTmpFile() {
      // When exporting to a temporary file, remove it if the export fails
      if (mRenameAfterExport != null) {
         File tmpFile = new File(mFilePath);
         tmpFile.delete();
      }
   }

   /**
    * The existing target is deleted first so the rename can take its name; mFilePath is updated
    * afterwards.
    */
   private void renameTmpFile() {
      // Replaces the target file with the temporary export file
      if (mRenameAfterExport != null) {
         File renFile = new File(mRenameAfterExport);
         File tmpFile = new File(mFilePath);
         renFile.delete();
         FileSystem.renameFile(mActivity.get(), tmpFile, renFile);
         mFilePath = mRenameAfterExport;
      }
   }

   /**
    * Returns null on every path; all user-visible effects are posted runnables and listener calls.
    */
   @Override
   public Void doInBackground(Void... params) {
      // The activity may be finished or destroyed at any time, so its state is checked before each UI step
      if (!isCancelled()
         && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {

         mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                  mProgressDialog = ProgressDialog.show(mActivity.get(), mActivity.get().getString(R.string.dialog_please_wait),
                     mActivity.get().getString(R.string.dialog_exporting), true);
               }
            }
         });

         if (!isCancelled()
            && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            addKeepScreenOnFlag();

            HashMap<Waypoint, ArrayList<String>> origWaypointsLinks = null;

            // In document mode this path still names the directory, used for link copies, mkDirs
            // and the final refresh.
            File exportDirectory = new File(mFilePath).getParentFile();

            // The export directory must be writable directly, or a document file with an output stream must be given
            if (exportDirectory.canWrite()
               || mDocumentFileDir != null && mDocumentFile != null && mOutputStream != null) {

               // Create the directory path
               if (mActivity != null && mActivity.get() != null && (FileSystem.mkDirs(mActivity.get(), exportDirectory)
                  || mDocumentFileDir != null && mDocumentFile != null && mOutputStream != null)) {

                  // Copy waypoint link files next to the exported file and point the links to the copies,
                  // the original links are restored after the export
                  if (mCopyWaypointLinkFiles) {
                     // index counts selected waypoints and linkIndex counts existing link files
                     // within one waypoint; both are passed to the waypoint_photo_suffix format,
                     // so the first existing link of the second selected waypoint gets 1 and 0.
                     int index = 0;
                     int linkIndex;
                     origWaypointsLinks = new HashMap<>();
                     for (int i = 0; i < mTracksFile.mWaypoints.size(); i++) {
                        Waypoint waypoint = mTracksFile.mWaypoints.get(i);

                        // A waypoint is selected when either index set is null, its track is
                        // exported, or its own position is in the waypoint set.
                        if (mExportTracksIdxs == null || mExportTracksIdxs.contains(waypoint.getTrackIdx())
                           || mExportWaypointsIdxs == null || mExportWaypointsIdxs.contains(i)) {

                           // Copy of the link list taken before any link is rewritten; it is keyed
                           // by the waypoint object and used after the export to put the original
                           // links back.
                           origWaypointsLinks.put(waypoint, new ArrayList<>(waypoint.mLinks));
                           linkIndex = 0;
                           for (int j = 0; j < waypoint.mLinks.size(); j++) {
                              File srcLink = new File(waypoint.mLinks.get(j));
                              // Links whose file does not exist are skipped without advancing
                              // linkIndex, so copied names stay numbered without gaps.
                              if (mActivity != null && mActivity.get() != null && srcLink.exists()) {
                                 // mFileName has already lost one extension, and this removes one
                                 // more when a dot follows the first character: "trip.v2" becomes
                                 // "trip".
                                 String linkName = "" + mFileName.substring(0, mFileName.lastIndexOf('.') > 0 ? mFileName.lastIndexOf('.') : mFileName.length())
                                    + String.format(mActivity.get().getString(R.string.waypoint_photo_suffix), index, linkIndex)
                                    + FileSystem.getFileExtension(srcLink.getName());

                                 try {
                                    boolean copied;
                                    // In document mode the copy is created in the document
                                    // directory with an empty MIME type and written through the
                                    // content resolver; both streams are closed by
                                    // try-with-resources.
                                    if (mDocumentFileDir != null && mDocumentFile != null && mOutputStream != null) {
                                       // Create the document
                                       DocumentFile documentFile = mDocumentFileDir.createFile("", linkName);

                                       // Copy original to the document
                                       try (FileInputStream linkInput = new FileInputStream(srcLink);
                                            OutputStream linkOutput = mActivity.get().getContentResolver().openOutputStream(documentFile.getUri())) {
                                          copied = FileSystem.copyStream(linkInput, linkOutput);
                                       }
                                    } else {
                                       // Copy original links to the same directory as the export file
                                       copied = FileSystem.copyFile(srcLink, new File(exportDirectory, linkName));
                                    }

                                    // Change links names, once the copy is there
                                    if (copied) {
                                       waypoint.mLinks.set(j, linkName);
                                    }
                                 } catch (IOException e) {
                                    // Do nothing
                                 }

                                 // Incremented for every existing source file, whether or not its
                                 // copy succeeded.
                                 linkIndex++;
                              }
                           }
                           // Incremented for each selected waypoint, including those without
                           // links.
                           index++;
                        }
                     }
                  }

                  // Perform the export
                  if (mActivity != null && mActivity.get() != null) {
                     // All selection and deletion choices are passed through unchanged; the result
                     // decides which branch follows.
                     TracksFileExporterMultiple exporter = new TracksFileExporterMultiple(mActivity.get());
                     ExporterResult exporterResult = exporter.exportTracksFile(mTracksFile, mFilePath, mDocumentFile, mOutputStream,
                        mExportTracksFileType, mExportTracksIdxs, mExportWaypointsIdxs, mDeleteFileOnError);

                     //restore links
                     if (origWaypointsLinks != null) {
                        for (int i = 0; i < mTracksFile.mWaypoints.size(); i++) {
                           Waypoint waypoint = mTracksFile.mWaypoints.get(i);

                           ArrayList<String> links = origWaypointsLinks.get(waypoint);
                           if (links != null) {
                              waypoint.mLinks = links;
                           }
                        }
                     }

                     // Each failure branch follows one order: dismiss progress, post the error
                     // dialog, delete the temporary file, clear the screen flag, return. If the
                     // activity is gone, no dialog is shown and the failure listener is not
                     // called.
                     if (exporterResult == ExporterResult.FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE) {
                        cancelProgressDialog();

                        if (mActivity != null && mActivity.get() != null) {
                           mActivity.get().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), R.string.dialog_not_supported_file_type_for_exporting,
                                       new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                             callOnFailureListener();
                                          }
                                       },
                                       new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                             callOnFailureListener();
                                          }
                                       }
                                    );
                                 }
                              }
                           });
                        }

                        removeTmpFile();
                        clearKeepScreenOnFlag();
                        return null;
                     } else if (exporterResult == ExporterResult.FAILED_CANNOT_WRITE) {
                        cancelProgressDialog();

                        if (mActivity != null && mActivity.get() != null) {
                           mActivity.get().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), R.string.dialog_cannot_create_export_file,
                                       new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                             callOnFailureListener();
                                          }
                                       },
                                       new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                             callOnFailureListener();
                                          }
                                       }
                                    );
                                 }
                              }
                           });
                        }

                        removeTmpFile();
                        clearKeepScreenOnFlag();
                        return null;
                     } else if (exporterResult == ExporterResult.FAILED_ERROR_WHILE_EXPORTING) {
                        cancelProgressDialog();

                        if (mActivity != null && mActivity.get() != null) {
                           mActivity.get().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                    Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), R.string.dialog_failure_while_exporting,
                                       new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                             callOnFailureListener();
                                          }
                                       },
                                       new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                             callOnFailureListener();
                                          }
                                       }
                                    );
                                 }
                              }
                           });
                        }

                        removeTmpFile();
                        clearKeepScreenOnFlag();
                        return null;
                     }

                     // Any other result counts as success; renaming first makes the refresh and
                     // toast use the final path.
                     renameTmpFile();
                     FileSystem.refreshDir(exportDirectory);

                     // Notify the user that the file has been exported
                     if (mActivity != null && mActivity.get() != null) {
                        mActivity.get().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                                 Toast.makeText(mActivity.get(), String.format(
                                    mActivity.get().getString(R.string.dialog_tracks_exported_to),
                                    mFilePath),
                                    Toast.LENGTH_LONG).show();
                              }
                           }
                        });
                     }
                  }
               } else {
                  // Reached when the export directory could not be created and no document target
                  // was given.
                  cancelProgressDialog();

                  if (mActivity != null && mActivity.get() != null) {
                     mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                              Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), R.string.dialog_cannot_create_export_directories,
                                 new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       callOnFailureListener();
                                    }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                       callOnFailureListener();
                                    }
                                 }
                              );
                           }
                        }
                     });
                  }

                  removeTmpFile();
                  clearKeepScreenOnFlag();
                  return null;
               }
            } else {
               // Reached when the directory is not writable and document mode is not set; the
               // message is formatted with the app name.
               cancelProgressDialog();

               if (mActivity != null && mActivity.get() != null) {
                  mActivity.get().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                           Dialog.showOkDialog((ContextThemeWrapper) mActivity.get(), String.format(
                              mActivity.get().getString(R.string.dialog_cannot_write_external_storage),
                              mActivity.get().getString(R.string.app_name)),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    callOnFailureListener();
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                    callOnFailureListener();
                                 }
                              }
                           );
                        }
                     }
                  });
               }

               removeTmpFile();
               clearKeepScreenOnFlag();
               return null;
            }
         } else {
            // The keep-screen-on flag has not been added on this path, so only the progress dialog
            // needs dismissing.
            cancelProgressDialog();
            return null;
         }

         // If the task was cancelled or the activity went away during the export, the complete
         // listener is skipped and only the flag is cleared.
         if (isCancelled()
            || mActivity == null || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed()) {
            clearKeepScreenOnFlag();
            return null;
         }

         // Runs on the background thread, so a listener that touches views must post that work
         // itself.
         callOnCompleteListener();
      } else {
         return null;
      }

      // Reached only after a successful export and listener call; the flag is cleared before the
      // dialog is dismissed.
      clearKeepScreenOnFlag();

      cancelProgressDialog();

      return null;
   }

   /**
    * AsyncTask already calls this on the UI thread, where runOnUiThread runs the runnable at once;
    * only the first value is shown.
    */
   @Override
   public void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);

      if (mActivity != null && mActivity.get() != null) {
         mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (!isCancelled() && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
                  if (mProgressDialog != null) {
                     mProgressDialog.setMessage(values[0]);
                  }
               }
            }
         });
      }
   }

   /**
    * Reports mFilePath as it stands after renameTmpFile.
    */
   private void callOnCompleteListener() {
      if (mOnCompleteListener != null) {
         mOnCompleteListener.onExportTracksFileComplete(mTracksFile, mFilePath, mExportTracksIdxs);
      }
   }

   /**
    * Reports mFilePath as it stands before any rename, which on failure is the temporary path that
    * removeTmpFile may have deleted.
    */
   private void callOnFailureListener() {
      if (mOnFailureListener != null) {
         mOnFailureListener.onExportTracksFileFailure(mTracksFile, mFilePath, mExportTracksIdxs);
      }
   }
}
