/*
 * Shows one waypoint's details together with the metadata of the tracks file that holds it, and
 * lets the user edit, hide, export, upload, screenshot, share and re-icon that waypoint. The
 * waypoint is identified only by the GlobalTracksFilesIndex kept in mCurrentWaypoint, which is
 * restored from saved state or arguments in onCreate. Every handler resolves the Waypoint and
 * TracksFile again from the global AppState through getWaypoint and getTracksFile, so a stale
 * lookup yields null and the handler does nothing. In onCreateView, edit dialogs are wired whose
 * callbacks write the new value into the model, mark it modified through onEditWaypoint or
 * onEditTracksFile, and then call showWaypoint. showWaypoint fills the rows, hides rows the file
 * type does not carry, and refreshes the floating button, whose String tag selects between export
 * and upload.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.InfoBaseActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.MapMarker;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import unnamed.IndexedKeyBuilder;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Implements the file-browser completion callback, so a folder chosen for saving a screenshot
 * comes back through onFileBrowserBaseComplete. It also overrides the export completion callbacks,
 * which clear the modification flags once a tracks file has been written.
 */
public class WaypointInfoFragment extends WaypointInfoBaseFragment implements FileBrowserBaseFragment.OnCompleteListener {

    /**
     * Intent extra key under which showOnMap returns the shown waypoint's index, in the string
     * form produced by GlobalTracksFilesIndex.toString, to the activity that started this screen.
     */
    public static final String EXTRA_WAYPOINT_INDEX = "EXTRA_WAYPOINT_INDEX";

    /**
     * Stored under the EXTRA_ACTION key of the result intent by showOnMap, so the caller can tell
     * that the result asks it to show a waypoint on the map.
     */
    public static final int VALUE_EXTRA_ACTION_SHOW_WAYPOINT = 100;
    public static final int VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING = 101;

    /**
     * Eye icon that toggles waypoint visibility. Its tint and drawable are set in onCreateView
     * from the initial state, and set again after every flip in toggleShowItem, so both places
     * must stay in step.
     */
    protected ImageView mImageViewShow = null;
    /**
     * Floating button whose String tag, FAB_STATE_EXPORT or FAB_STATE_UPLOAD, is written by
     * updateFabExportUpload. A click reads that tag to decide which action to run, instead of
     * re-evaluating the model state.
     */
    protected FloatingActionButton mFabExportUpload = null;
    /**
     * Marker preview image. It is visible only while the preview setting is on and the waypoint
     * resolves, and tapping it runs showOnMap just like the menu entry does.
     */
    protected ImageView mImageViewPreview = null;

    /**
     * Value views filled by showWaypoint. The description is a WebView rather than a TextView so
     * that HTML descriptions, including their links, render as markup.
     */
    protected TextView mTextViewWaypointInformationNameValue = null;
    protected WebView mWebViewWaypointInformationDescriptionValue = null;
    protected TextView mTextViewWaypointInformationCoordinatesValue = null;
    protected TextView mTextViewWaypointInformationElevationValue = null;
    protected TextView mTextViewWaypointInformationUtcTimeValue = null;
    protected TextView mTextViewWaypointInformationCommentValue = null;
    protected TextView mTextViewWaypointInformationSourceValue = null;
    protected TextView mTextViewWaypointInformationSymbolValue = null;
    protected TextView mTextViewWaypointInformationTypeValue = null;
    protected TextView mTextViewWaypointInformationLinksValue = null;
    /**
     * Label of the time row. Its wording is switched in showWaypoint between UTC, system and local
     * time to match the time zone setting used to format the value.
     */
    protected TextView mTextViewWaypointInformationUtcTimeLabel = null;

    /**
     * Edit icons for the waypoint rows. They get click listeners only when canShowEditButtons was
     * true at view creation; otherwise they are set GONE and onViewCreated removes the matching
     * margins.
     */
    private ImageView mImageViewWaypointInformationNameEdit = null;
    private ImageView mImageViewWaypointInformationDescriptionEdit = null;
    private ImageView mImageViewWaypointInformationUtcTimeEdit = null;
    private ImageView mImageViewWaypointInformationCommentEdit = null;
    private ImageView mImageViewWaypointInformationSourceEdit = null;
    private ImageView mImageViewWaypointInformationSymbolEdit = null;
    private ImageView mImageViewWaypointInformationTypeEdit = null;
    private ImageView mImageViewWaypointInformationLinksEdit = null;

    /**
     * Edit icons for the parent tracks file's metadata rows. They follow the same permission rule
     * as the waypoint icons and are hidden and restored together with them in drawViewToBitmap.
     */
    private ImageView mImageViewTrackFileInformationNameEdit = null;
    private ImageView mImageViewTrackFileInformationDescriptionEdit = null;
    private ImageView mImageViewTrackFileInformationCreatorEdit = null;
    private ImageView mImageViewTrackFileInformationAuthorEdit = null;
    private ImageView mImageViewTrackFileInformationCopyrightEdit = null;
    private ImageView mImageViewTrackFileInformationUtcTimeEdit = null;
    private ImageView mImageViewTrackFileInformationKeywordsEdit = null;
    private ImageView mImageViewTrackFileInformationLinksEdit = null;

    /**
     * Fetched in onCreateView and used only by the copy option of the coordinates menu built in
     * showWaypoint.
     */
    private ClipboardManager mClipboardManager = null;

    /**
     * Index of the shown waypoint across all loaded tracks files. It stays null when neither saved
     * state nor arguments held ARG_INDEX, and several methods return early in that case.
     */
    protected GlobalTracksFilesIndex mCurrentWaypoint = null;

    /**
     * Lets the two icon paths in showSetIconDialog share one option menu: symbol icons keyed by a
     * typed name, and per-waypoint icons keyed by the waypoint id. newName is the key to map, and
     * symbol selects the option list and the mapping store.
     */
    private interface OnIconDialogListener {
        void onShowIconDialog(String newName, boolean symbol);
    }

    protected RelativeLayout mRelativeLayoutWaypoint = null;
    protected LinearLayout mLinearLayoutWaypointInformationDescription = null;
    protected LinearLayout mLinearLayoutWaypointInformationCoordinates = null;
    protected LinearLayout mLinearLayoutWaypointInformationElevation = null;
    protected LinearLayout mLinearLayoutWaypointInformationUtcTime = null;
    protected LinearLayout mLinearLayoutWaypointInformationComment = null;
    protected LinearLayout mLinearLayoutWaypointInformationSource = null;
    protected LinearLayout mLinearLayoutWaypointInformationSymbol = null;
    protected LinearLayout mLinearLayoutWaypointInformationType = null;
    protected LinearLayout mLinearLayoutWaypointInformationLinks = null;

    /**
     * Rows passed to updateItemsBackgroundColors at the end of showWaypoint. The name row is not
     * included, and the order here is the order the base class receives them.
     */
    protected LinearLayout[] mLinearLayoutsWaypointInformation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before arguments. After recreation, the index written by
        // onSaveInstanceState wins, even though that bundle also holds a copy of the arguments.
        if (savedInstanceState != null) {
            mCurrentWaypoint = GlobalTracksFilesIndex.fromString(savedInstanceState.getString("ARG_INDEX"));
        }
        else if (getArguments() != null) {
            Bundle arguments = getArguments();

            // Without ARG_INDEX the field keeps its null default and the screen later shows
            // nothing.
            if (arguments.containsKey("ARG_INDEX"))
                mCurrentWaypoint = GlobalTracksFilesIndex.fromString(arguments.getString("ARG_INDEX"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout into mView, so every findViewById below depends on
        // this call running first.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_waypoint_info);

        // Rows are kept as fields so showWaypoint can hide those that a given tracks file type
        // lacks.
        mRelativeLayoutWaypoint = mView.findViewById(R.id.relativeLayoutWaypoint);
        mLinearLayoutWaypointInformationDescription = mView.findViewById(R.id.linearLayoutWaypointInformationDescription);
        mLinearLayoutWaypointInformationCoordinates = mView.findViewById(R.id.linearLayoutWaypointInformationCoordinates);
        mLinearLayoutWaypointInformationElevation = mView.findViewById(R.id.linearLayoutWaypointInformationElevation);
        mLinearLayoutWaypointInformationUtcTime = mView.findViewById(R.id.linearLayoutWaypointInformationUtcTime);
        mLinearLayoutWaypointInformationComment = mView.findViewById(R.id.linearLayoutWaypointInformationComment);
        mLinearLayoutWaypointInformationSource = mView.findViewById(R.id.linearLayoutWaypointInformationSource);
        mLinearLayoutWaypointInformationSymbol = mView.findViewById(R.id.linearLayoutWaypointInformationSymbol);
        mLinearLayoutWaypointInformationType = mView.findViewById(R.id.linearLayoutWaypointInformationType);
        mLinearLayoutWaypointInformationLinks = mView.findViewById(R.id.linearLayoutWaypointInformationLinks);

        mLinearLayoutsWaypointInformation = new LinearLayout[] {
                mLinearLayoutWaypointInformationDescription, mLinearLayoutWaypointInformationCoordinates,
                mLinearLayoutWaypointInformationElevation, mLinearLayoutWaypointInformationUtcTime, mLinearLayoutWaypointInformationComment,
                mLinearLayoutWaypointInformationSource, mLinearLayoutWaypointInformationSymbol, mLinearLayoutWaypointInformationType,
                mLinearLayoutWaypointInformationLinks
        };

        mImageViewShow = mView.findViewById(R.id.imageViewShow);
        mFabExportUpload = mView.findViewById(R.id.fabExportUpload);
        mImageViewPreview = mView.findViewById(R.id.imageViewPreview);

        mTextViewWaypointInformationNameValue = mView.findViewById(R.id.textViewWaypointInformationNameValue);
        mWebViewWaypointInformationDescriptionValue = mView.findViewById(R.id.webViewWaypointInformationDescriptionValue);

        mTextViewWaypointInformationCoordinatesValue = mView.findViewById(R.id.textViewWaypointInformationCoordinatesValue);
        mTextViewWaypointInformationElevationValue = mView.findViewById(R.id.textViewWaypointInformationElevationValue);
        mTextViewWaypointInformationUtcTimeValue = mView.findViewById(R.id.textViewWaypointInformationUtcTimeValue);

        mTextViewWaypointInformationCommentValue = mView.findViewById(R.id.textViewWaypointInformationCommentValue);
        mTextViewWaypointInformationSourceValue = mView.findViewById(R.id.textViewWaypointInformationSourceValue);
        mTextViewWaypointInformationSymbolValue = mView.findViewById(R.id.textViewWaypointInformationSymbolValue);
        mTextViewWaypointInformationTypeValue = mView.findViewById(R.id.textViewWaypointInformationTypeValue);
        mTextViewWaypointInformationLinksValue = mView.findViewById(R.id.textViewWaypointInformationLinksValue);

        mTextViewWaypointInformationUtcTimeLabel = mView.findViewById(R.id.textViewWaypointInformationUtcTimeLabel);

        mImageViewWaypointInformationNameEdit = mView.findViewById(R.id.imageViewWaypointInformationNameEdit);
        mImageViewWaypointInformationDescriptionEdit = mView.findViewById(R.id.imageViewWaypointInformationDescriptionEdit);
        mImageViewWaypointInformationUtcTimeEdit = mView.findViewById(R.id.imageViewWaypointInformationUtcTimeEdit);
        mImageViewWaypointInformationCommentEdit = mView.findViewById(R.id.imageViewWaypointInformationCommentEdit);
        mImageViewWaypointInformationSourceEdit = mView.findViewById(R.id.imageViewWaypointInformationSourceEdit);
        mImageViewWaypointInformationSymbolEdit = mView.findViewById(R.id.imageViewWaypointInformationSymbolEdit);
        mImageViewWaypointInformationTypeEdit = mView.findViewById(R.id.imageViewWaypointInformationTypeEdit);
        mImageViewWaypointInformationLinksEdit = mView.findViewById(R.id.imageViewWaypointInformationLinksEdit);

        mImageViewTrackFileInformationNameEdit = mView.findViewById(R.id.imageViewTrackFileInformationNameEdit);
        mImageViewTrackFileInformationDescriptionEdit = mView.findViewById(R.id.imageViewTrackFileInformationDescriptionEdit);
        mImageViewTrackFileInformationCreatorEdit = mView.findViewById(R.id.imageViewTrackFileInformationCreatorEdit);
        mImageViewTrackFileInformationAuthorEdit = mView.findViewById(R.id.imageViewTrackFileInformationAuthorEdit);
        mImageViewTrackFileInformationCopyrightEdit = mView.findViewById(R.id.imageViewTrackFileInformationCopyrightEdit);
        mImageViewTrackFileInformationUtcTimeEdit = mView.findViewById(R.id.imageViewTrackFileInformationUtcTimeEdit);
        mImageViewTrackFileInformationKeywordsEdit = mView.findViewById(R.id.imageViewTrackFileInformationKeywordsEdit);
        mImageViewTrackFileInformationLinksEdit = mView.findViewById(R.id.imageViewTrackFileInformationLinksEdit);

        // Resolved once here for the initial eye icon. The tracksFile captured here is also what
        // the name-edit callback checks and uses for the title, while the other listeners fetch
        // their own at click time.
        Waypoint waypoint = getWaypoint();
        TracksFile tracksFile = getTracksFile();

        if (waypoint != null) {
            // The enabled tint and the on drawable mark a visible waypoint, while the darker tint
            // and the off drawable mark a hidden one. toggleShowItem repeats exactly this pair.
            mImageViewShow.setColorFilter(waypoint.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled)
                    : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            mImageViewShow.setImageDrawable(waypoint.mVisible ? MainApplication.getAppContext().getDrawable(R.drawable.ic_visibility_on) :
                    MainApplication.getAppContext().getDrawable(R.drawable.ic_visibility_off));
        }

        IndexedKeyBuilder.applyRipple(mImageViewShow);

        // Runs toggleShowItem, which first checks whether showing and hiding is allowed and shows
        // an error otherwise.
        mImageViewShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowItem();
            }
        });

        mFabExportUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing tag, or one that is not a String, makes the click do nothing. The tag
                // is set before the button is shown, so a visible button normally carries one of
                // the two states.
                Object tag = mFabExportUpload.getTag();

                if (tag instanceof String) {
                    String tagString = (String) tag;

                    if (tagString.equals("FAB_STATE_EXPORT"))
                        onExportButtonClick();

                    else if (tagString.equals("FAB_STATE_UPLOAD"))
                        onUploadButtonClick();
                }
            }
        });

        // Sets the initial tag and visibility now; showWaypoint at the end of this method runs it
        // again after the rows are filled.
        updateFabExportUpload();

        mImageViewPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap();
            }
        });

        // Decided once per view creation. A later change in online services or in the file does
        // not add or remove listeners until the view is built again.
        final boolean showEditButtons = canShowEditButtons();

        if (showEditButtons) {
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationNameEdit);

            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationDescriptionEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationUtcTimeEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationCommentEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationSourceEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationSymbolEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationTypeEdit);
            IndexedKeyBuilder.applyRipple(mImageViewWaypointInformationLinksEdit);

            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationNameEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationDescriptionEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationCreatorEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationAuthorEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationCopyrightEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationUtcTimeEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationKeywordsEdit);
            IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationLinksEdit);

            // Every edit listener re-fetches the waypoint or file when clicked, so the dialog
            // works on the current model object and does nothing when the index no longer
            // resolves.
            mImageViewWaypointInformationNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null && tracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_name),
                                waypoint.mName, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                // Empty names are rejected here. The other text fields accept an
                                // empty string, so their value can be cleared.
                                if (param.getText() != null && !param.getText().toString().equals("")) {
                                    waypoint.mName = param.getText().toString();

                                    // The title's visible flag is true only when both the waypoint
                                    // itself and its file's waypoint layer are visible.
                                    if (getActivity() instanceof InfoBaseActivity)
                                        ((InfoBaseActivity) getActivity()).setTitle(waypoint.mName, waypoint.mVisible && tracksFile.mWaypointsVisible);

                                    onEditWaypoint(waypoint);
                                    showWaypoint();

                                    // Name, description and symbol edits set this flag so the main
                                    // map redraws its markers. Time, comment, source, type and
                                    // link edits leave it alone.
                                    AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationDescriptionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_description), waypoint.mDesc,
                                new SimpleCallbackParam<EditText>() {
                                    @Override
                                    public void call(EditText param) {
                                        // Only a null text is rejected, so the description can be
                                        // set to an empty string.
                                        if (param.getText() != null) {
                                            waypoint.mDesc = param.getText().toString();
                                            onEditWaypoint(waypoint);
                                            showWaypoint();

                                            AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                        }
                                    }
                                });
                    }
                }
            });

            mImageViewWaypointInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        // A stored time of 0 counts as unset, so the picker opens at the current
                        // time instead of the epoch.
                        DateTime time = waypoint.mTime == 0 ? new DateTime() : new DateTime(waypoint.mTime);

                        // The waypoint's position is passed along with the time; the file-time
                        // picker further down passes null in its place.
                        Dialog.showDateTimeDialog(getActivity(), time, waypoint.mLatLng, new SimpleCallbackParam<DateTime>() {
                            @Override
                            public void call(DateTime param) {
                                // The picked DateTime is stored as epoch milliseconds, the same
                                // unit read back when the dialog opens next time.
                                waypoint.mTime = param.getMillis();
                                onEditWaypoint(waypoint);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationCommentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_comment), waypoint.mCmt,
                                new SimpleCallbackParam<EditText>() {
                                    @Override
                                    public void call(EditText param) {
                                        if (param.getText() != null) {
                                            waypoint.mCmt = param.getText().toString();
                                            onEditWaypoint(waypoint);
                                            showWaypoint();
                                        }
                                    }
                                });
                    }
                }
            });

            mImageViewWaypointInformationSourceEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_source),
                                waypoint.mSrc, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    waypoint.mSrc = param.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationSymbolEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        // Two routes write the same mSymbol field. Entry 0 picks from a symbol
                        // list, and entry 1 lets the user type any text.
                        final CharSequence[] items = {getString(R.string.other_internal), getString(R.string.other_custom)};
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.waypoints_info_waypoint_symbol);
                        dialog.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Dialog.showWaypointSymbolDialog(getActivity(), waypoint, new SimpleCallbackParam<String>() {
                                        @Override
                                        public void call(String param) {
                                            // A null result from the symbol list leaves the symbol
                                            // unchanged and triggers no refresh.
                                            if (param != null) {
                                                waypoint.mSymbol = param;
                                                onEditWaypoint(waypoint);
                                                showWaypoint();

                                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                            }
                                        }
                                    });
                                }
                                else if (which == 1) {
                                    Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_symbol),
                                            waypoint.mSymbol, new SimpleCallbackParam<EditText>() {
                                        @Override
                                        public void call(EditText param) {
                                            if (param.getText() != null) {
                                                waypoint.mSymbol = param.getText().toString();
                                                onEditWaypoint(waypoint);
                                                showWaypoint();

                                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            mImageViewWaypointInformationTypeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.waypoints_info_waypoint_type),
                                waypoint.mType, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    waypoint.mType = param.getText().toString();
                                    onEditWaypoint(waypoint);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewWaypointInformationLinksEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        Dialog.showEditLinksDialog(getActivity(), waypoint.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>() {
                            @Override
                            public void call(ArrayList<String> param) {
                                // The list returned by the dialog replaces mLinks as a whole, and
                                // the links row is rebuilt from it in showWaypoint.
                                waypoint.mLinks = param;
                                onEditWaypoint(waypoint);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            // The file-level listeners mark the tracks file through onEditTracksFile, not the
            // waypoint. They still refresh through showWaypoint, which redraws the file section
            // and the export button.
            mImageViewTrackFileInformationNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_name), tracksFile.mName,
                                new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    tracksFile.mName = param.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationDescriptionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_description), tracksFile.mDesc,
                                new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    tracksFile.mDesc = param.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCreatorEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_creator), tracksFile.mCreator,
                                new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    tracksFile.mCreator = param.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationAuthorEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        // Author fields are packed as name, email, link. The callback reads them
                        // back by the same indices, so the dialog and this code must keep that
                        // order.
                        String[] author = {tracksFile.mAuthorName, tracksFile.mAuthorEmail, tracksFile.mAuthorLink};

                        Dialog.showEditAuthorDialog(getActivity(), author, getLayoutInflater(), new SimpleCallbackParam<String[]>() {
                            @Override
                            public void call(String[] param) {
                                tracksFile.mAuthorName = param[0];
                                tracksFile.mAuthorEmail = param[1];
                                tracksFile.mAuthorLink = param[2];

                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationCopyrightEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        String[] copyright = {tracksFile.mCopyrightAuthor, tracksFile.mCopyrightYear, tracksFile.mCopyrightLicense};

                        Dialog.showEditCopyrightDialog(getActivity(), copyright, getLayoutInflater(), new SimpleCallbackParam<String[]>() {
                            @Override
                            public void call(String[] param) {
                                tracksFile.mCopyrightAuthor = param[0];
                                tracksFile.mCopyrightYear = param[1];
                                tracksFile.mCopyrightLicense = param[2];

                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        DateTime time = tracksFile.mTime == 0 ? new DateTime() : new DateTime(tracksFile.mTime);

                        // No location is passed for the file time, unlike the waypoint time
                        // picker, which passes the waypoint's position.
                        Dialog.showDateTimeDialog(getActivity(), time, null, new SimpleCallbackParam<DateTime>() {
                            @Override
                            public void call(DateTime param) {
                                tracksFile.mTime = param.getMillis();
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationKeywordsEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_keywords), tracksFile.mKeywords,
                                new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null) {
                                    tracksFile.mKeywords = param.getText().toString();
                                    onEditTracksFile(tracksFile);
                                    showWaypoint();
                                }
                            }
                        });
                    }
                }
            });

            mImageViewTrackFileInformationLinksEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param) {
                    final TracksFile tracksFile = getTracksFile();

                    if (tracksFile != null) {
                        Dialog.showEditLinksDialog(getActivity(), tracksFile.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>() {
                            @Override
                            public void call(ArrayList<String> param) {
                                tracksFile.mLinks = param;
                                onEditTracksFile(tracksFile);
                                showWaypoint();
                            }
                        });
                    }
                }
            });
        }
        else {
            // The icons are hidden rather than removed. onViewCreated then strips the margins of
            // the matching value views so the rows line up without them.
            mImageViewWaypointInformationNameEdit.setVisibility(View.GONE);

            mImageViewWaypointInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationUtcTimeEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationCommentEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationSourceEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationSymbolEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationTypeEdit.setVisibility(View.GONE);
            mImageViewWaypointInformationLinksEdit.setVisibility(View.GONE);

            mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
            mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);
        }

        // Fetched once here and kept for the clipboard option in the coordinates dialog.
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Fills every row once the views and listeners exist. Later refreshes come from edit
        // callbacks, export completion and the file-info toggle.
        showWaypoint();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean showEditButtons = canShowEditButtons();

        // Margins are removed only in the case where onCreateView set the edit icons GONE, so the
        // value text uses the space those icons would take.
        if (!showEditButtons) {
            Util.removeMargins(mTextViewWaypointInformationNameValue);

            // For the description, the margin is taken off the WebView's parent container rather
            // than the WebView itself.
            Util.removeMargins((View) mWebViewWaypointInformationDescriptionValue.getParent());
            Util.removeMargins(mTextViewWaypointInformationUtcTimeValue);
            Util.removeMargins(mTextViewWaypointInformationCommentValue);
            Util.removeMargins(mTextViewWaypointInformationSourceValue);
            Util.removeMargins(mTextViewWaypointInformationSymbolValue);
            Util.removeMargins(mTextViewWaypointInformationTypeValue);
            Util.removeMargins(mTextViewWaypointInformationLinksValue);
        }
    }

    /**
     * Edits are allowed when the waypoint resolves to a tracks file, except for a file whose
     * isTrackbookTracksFile is true while online services are off. A local file with services off
     * gives true, such a file with services off gives false, the same file with services on gives
     * true, and no file gives false.
     */
    public boolean canShowEditButtons() {
        TracksFile tracksFile = getTracksFile();
        boolean onlineServicesDisabled = tracksFile != null && tracksFile.isTrackbookTracksFile() && !AppState.getInstance().mOnlineServices;
        return tracksFile != null && !onlineServicesDisabled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The arguments are copied in first, so the ARG_INDEX string stored afterwards overrides
        // any argument with the same key. A null index stores null, which onCreate then hands to
        // fromString.
        super.onSaveInstanceState(savedInstanceState);

        if (getArguments() != null)
            savedInstanceState.putAll(getArguments());

        savedInstanceState.putString("ARG_INDEX", mCurrentWaypoint != null ? mCurrentWaypoint.toString() : null);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Only the transition to visible does work: it rebuilds the preview and reapplies the
        // shared file-info setting, so a change to that setting made while this fragment was
        // hidden shows up.
        if (visible) {
            updateIcon();

            if (mCurrentWaypoint != null) {
                // Files without a backing file keep the file-info section hidden whatever the
                // setting says.
                TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mCurrentWaypoint);

                if (tracksFile != null && tracksFile.hasFile())
                    setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
                else
                    setTrackFileInformationVisibility(false);
            }
        }
    }

    /**
     * Rebuilds the preview bitmap from the waypoint's current icon on every call, so it is called
     * both from showWaypoint and after an icon mapping is deleted. The null check on the view
     * covers calls made before onCreateView has run.
     */
    public void updateIcon() {
        if (mCurrentWaypoint != null) {
            if (mImageViewPreview != null) {
                Waypoint waypoint = getWaypoint();

                if (waypoint != null && AppSettings.getInstance().mWaypointShowWaypointPreview) {
                    mImageViewPreview.setVisibility(View.VISIBLE);
                    mImageViewPreview.setImageBitmap(MapMarker.getWaypointMarkerBitmap(getActivity(), waypoint));
                }
                else
                    mImageViewPreview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only sets the flag and saves nothing. The flag makes updateFabExportUpload offer export
     * until onExportTracksFileComplete clears it.
     */
    public void onEditTracksFile(TracksFile tracksFile) {
        tracksFile.mMetadataModified = true;
    }

    /**
     * Marks the waypoint modified. For a file whose isTrackbookTracksFile is true, it also passes
     * the edit to TrackbookState and saves the whole tracks file to the cache straight away.
     */
    public void onEditWaypoint(Waypoint waypoint) {
        waypoint.mMetadataModified = true;

        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null && tracksFile.isTrackbookTracksFile()) {
            TrackbookState.getInstance().onEditWaypoint(getActivity(), waypoint);
            tracksFile.saveToCache(getActivity(), false);
        }
    }

    @Override
    public void onExportTracksFileComplete(TracksFile tracksFile, String outputFilePath, HashSet<Integer> results) {
        // All flags are cleared only when both the file and the waypoint still resolve. The next
        // refresh then turns the button into upload, or hides it.
        Waypoint waypoint = getWaypoint();

        if (tracksFile != null && waypoint != null) {
            tracksFile.mMetadataModified = false;
            tracksFile.mTracksAddedDeleted = false;
            tracksFile.mWaypointsAddedDeleted = false;

            waypoint.mMetadataModified = false;
            waypoint.mDataModified = false;

            // Posted with runOnUiThread so showWaypoint changes views on the UI thread, whatever
            // thread delivered this callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaypoint();
                }
            });
        }
    }

    @Override
    public void onExportTracksFileFailure(TracksFile tracksFile, String outputFilePath, HashSet<Integer> results) {
    }

    public void toggleShowItem() {
        // The permission check comes first, so a disallowed toggle changes neither the model nor
        // the cache and only shows the error.
        if (!canShowHideTracksWaypoints()) {
            showCanShowHideTracksWaypointsError();
            return;
        }

        Waypoint waypoint = getWaypoint();
        TracksFile tracksFile = getTracksFile();

        if (tracksFile != null && waypoint != null) {
            // The flag is flipped and saved to the cache before onWaypointVisibilityChanged is
            // called and the title and eye icon are updated.
            waypoint.mVisible = !waypoint.mVisible;
            tracksFile.saveToCache(getContext(), false);

            onWaypointVisibilityChanged(waypoint.mVisible);

            if (getActivity() instanceof InfoBaseActivity)
                ((InfoBaseActivity) getActivity()).setTitle(waypoint.mName, waypoint.mVisible && tracksFile.mWaypointsVisible);

            mImageViewShow.setColorFilter(waypoint.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled)
                    : AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
            mImageViewShow.setImageDrawable(waypoint.mVisible ? MainApplication.getAppContext().getDrawable(R.drawable.ic_visibility_on) :
                    MainApplication.getAppContext().getDrawable(R.drawable.ic_visibility_off));
        }
    }

    /**
     * Chooses the button state in order. Pending changes together with edit permission show the
     * save icon; otherwise a file whose isTrackbookTracksFile is false, with the user logged in
     * and online services on, shows upload; anything else hides it. A modified local file while
     * logged in therefore shows export, not upload.
     */
    public void updateFabExportUpload() {
        TracksFile tracksFile = getTracksFile();
        Waypoint waypoint = getWaypoint();

        if (tracksFile != null && waypoint != null) {
            if ((tracksFile.mMetadataModified || waypoint.mMetadataModified || waypoint.mDataModified) && canShowEditButtons()) {
                mFabExportUpload.setImageDrawable(getActivity().getDrawable(R.drawable.ic_floppy_disc));
                mFabExportUpload.setTag("FAB_STATE_EXPORT");

                if (!mFabExportUpload.isShown())
                    mFabExportUpload.show();

                return;
            }
            else if (!tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook() && AppState.getInstance().mOnlineServices) {
                mFabExportUpload.setImageDrawable(getActivity().getDrawable(R.drawable.ic_cloud_upload));
                mFabExportUpload.setTag("FAB_STATE_UPLOAD");

                if (!mFabExportUpload.isShown())
                    mFabExportUpload.show();

                return;
            }
        }

        mFabExportUpload.hide();
    }

    @Override
    public void onUploadButtonClick() {
        if (getActivity() == null)
            return;

        TracksFile tracksFile = getTracksFile();

        if (tracksFile == null)
            return;

        if (!tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook() && AppState.getInstance().mOnlineServices) {
            if (Connectivity.isConnected(getActivity())) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(getString(R.string.dialog_trackbook_confirm_waypoint_upload));
                dialog.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Waypoint waypoint = getWaypoint();

                        if (waypoint != null) {
                            // A new task starts only when none exists yet or the last one is not
                            // RUNNING, so confirming again while an upload runs does nothing.
                            if (mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING) {
                                // Only this one waypoint is uploaded, wrapped in a one-element
                                // array because the task takes an array.
                                Waypoint[] waypoints = new Waypoint[] {waypoint};
                                mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), waypoints, true);
                                mUploadToTrackbookTask.execute();
                            }
                        }
                    }
                });
                dialog.setNegativeButton(getString(R.string.dialog_button_no), null);
                dialog.show();
            }
            else
                Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
        }
    }

    @Override
    public void showOptionsContextMenu(View anchor) {
        // A NoClassDefFoundError raised while building or showing the popup is caught and ignored,
        // so in that case the menu simply does not open.
        try {
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            Menu menuBuilder = popup.getMenu();
            MenuInflater inflater = popup.getMenuInflater();
            // The check mark of the menu's last item is set from mWaypointInfoShowFileInfo, so the
            // file-info entry must stay last in the menu resource.
            inflater.inflate(R.menu.waypoint_info, menuBuilder);

            // Show file info
            if (menuBuilder.size() > 0)
                menuBuilder.getItem(menuBuilder.size() - 1).setChecked(AppSettings.getInstance().mWaypointInfoShowFileInfo);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Icon entries pass false for a per-waypoint icon and true for a symbol icon
                    // into setIcon.
                    if (item.getItemId() == R.id.menu_set_icon) {
                        setIcon(false);
                        return true;
                    }
                    else if (item.getItemId() == R.id.menu_set_symbol_icon) {
                        setIcon(true);
                        return true;
                    }
                    else if (item.getItemId() == R.id.menu_show_on_map) {
                        showOnMap();
                        return true;
                    }
                    else if (item.getItemId() == R.id.menu_take_screenshot) {
                        takeScreenshot();
                        return true;
                    }

                    // The toggle flips the check mark, stores it in the shared setting, and
                    // applies it at once. Files without a backing file keep the section hidden
                    // whatever the new value.
                    if (item.getItemId() == R.id.menu_show_file_info) {
                        item.setChecked(!item.isChecked());
                        AppSettings.getInstance().mWaypointInfoShowFileInfo = item.isChecked();

                        if (mCurrentWaypoint != null) {
                            TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForWaypoint(mCurrentWaypoint);

                            if (tracksFile != null && tracksFile.hasFile())
                                setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
                            else
                                setTrackFileInformationVisibility(false);
                        }
                    }

                    // Every item, including unknown ids, reports the click as handled.
                    return true;
                }
            });
            popup.show();
        }
        catch (NoClassDefFoundError ignored) {}
    }

    /**
     * For a symbol icon when the waypoint has no symbol, the user is asked first. On OK the symbol
     * dialog still opens, prefilled with the localized default name; per-waypoint icons skip this
     * question.
     */
    private void setIcon(boolean symbolIcon) {
        if (mCurrentWaypoint != null) {
            final Waypoint waypoint = getWaypoint();

            if (waypoint != null) {
                if (waypoint.mSymbol.equals("") && symbolIcon) {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.dialog_no_waypoint_symbol_name));
                    dialog.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSetIconDialog(waypoint, true);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                    dialog.show();
                }
                else
                    showSetIconDialog(waypoint, symbolIcon);
            }
        }
    }

    /**
     * Returns the index to the calling activity and finishes this screen, but only when both the
     * waypoint and its file's waypoint layer are visible. Otherwise the tap does nothing.
     */
    private void showOnMap() {
        if (mCurrentWaypoint != null) {
            TracksFile tracksFile = getTracksFile();
            Waypoint waypoint = getWaypoint();

            if (tracksFile != null && tracksFile.mWaypointsVisible && waypoint != null && waypoint.mVisible) {
                Intent intent = new Intent();
                // Both extras are read by the activity that receives the RESULT_OK result.
                intent.putExtra("EXTRA_ACTION", VALUE_EXTRA_ACTION_SHOW_WAYPOINT);
                intent.putExtra(EXTRA_WAYPOINT_INDEX, mCurrentWaypoint.toString());

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * The listener is built first and then invoked from one of two places: after the symbol-name
     * text dialog, or at once with the waypoint id when the icon is per-waypoint.
     */
    private void showSetIconDialog(final Waypoint waypoint, final boolean symbolIcon) {
        final OnIconDialogListener onIconDialogListener = new OnIconDialogListener() {
            @Override
            public void onShowIconDialog(String newName, final boolean symbol) {
                // An empty name ends the flow without a dialog. The localized default label is
                // turned into the fixed key default, so typing that label addresses the default
                // mapping.
                if (!newName.equals("")) {
                    if (newName.equals(getString(R.string.other_default)))
                        newName = "default";

                    final String finalNewName = newName;
                    CharSequence[] menuItems =
                            {
                                    getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                                    getString(R.string.waypoint_icons_menu_choose_from_library),
                                    getString(R.string.waypoint_icons_menu_choose_from_linked_images),
                                    getString(R.string.waypoint_icons_menu_delete_mapping)
                            };

                    // Symbols get three options and per-waypoint icons four, with linked images as
                    // the third, so delete sits at index 2 for symbols and 3 otherwise. For
                    // example, picking the third entry deletes when symbol is true, but chooses
                    // from linked images when it is false.
                    if (symbol) {
                        menuItems = new CharSequence[] {
                                getString(R.string.waypoint_icons_menu_choose_from_filesystem),
                                getString(R.string.waypoint_icons_menu_choose_from_library),
                                getString(R.string.waypoint_icons_menu_delete_mapping)
                        };
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle(getString(R.string.dialog_options));
                    dialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The fourth argument to editWaypointIcon is the source index 0, 1
                                // or 2, taken from the chosen entry; filesystem, library and
                                // linked images keep these positions in both lists.
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint,
                                        finalNewName, 0, symbol);
                            }
                            else if (which == 1) {
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint,
                                        finalNewName, 1, symbol);
                            }
                            else if (which == 2 && !symbol) {
                                AppSettings.getInstance().editWaypointIcon((AppCompatActivity) getActivity(), waypoint,
                                        finalNewName, 2, symbol);
                            }
                            else if ((which == 2 && symbol) || (which == 3 && !symbol)) {
                                // Delete drops the cached bitmap under this key and asks for a
                                // marker redraw before the mapping itself is changed.
                                AppState.getInstance().mCaching.mCachedBitmaps.remove(finalNewName);
                                AppState.getInstance().mMainActivity.mRedrawMarkers = true;

                                if (symbol) {
                                    // The default symbol key is not removed but reset so it maps
                                    // to default; any other symbol key is removed from the
                                    // mapping.
                                    if (finalNewName.equalsIgnoreCase("default"))
                                        AppSettings.getInstance().mWaypointSymbolIcons.put(finalNewName, "default");
                                    else
                                        AppSettings.getInstance().mWaypointSymbolIcons.remove(finalNewName);

                                    // Tells the icons activity that symbol mappings changed.
                                    AppState.getInstance().mWaypointIconsActivity.mSymbolsChanged = true;
                                }
                                else {
                                    // For a per-waypoint icon, delete clears the custom flag and
                                    // the icon, then saves the owning tracks file to the cache.
                                    waypoint.mCustomIcon = false;
                                    waypoint.mIcon = null;

                                    waypoint.getTracksFile().saveToCache(MainApplication.getAppContext());
                                }

                                // Rebuilds the preview so the removed mapping shows at once.
                                updateIcon();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        };

        // A symbol icon takes a typed name prefilled with the waypoint's symbol, or with the
        // localized default label when the symbol is empty. A per-waypoint icon uses the waypoint
        // id directly.
        if (symbolIcon) {
            String title = getString(R.string.dialog_enter_waypoint_symbol);
            String waypointSymbol = waypoint.mSymbol;

            if (waypointSymbol.equals(""))
                waypointSymbol = getString(R.string.other_default);

            Dialog.showEnterTextInputDialog(getActivity(), title, waypointSymbol, new SimpleCallbackParam<EditText>() {
                @Override
                public void call(EditText param) {
                    // The soft keyboard is hidden before the option dialog opens on top.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(param.getWindowToken(), 0);

                    // The typed text is passed as is; an empty entry ends the flow inside the
                    // listener.
                    onIconDialogListener.onShowIconDialog(param.getText().toString(), symbolIcon);
                }
            });
        }
        else
            onIconDialogListener.onShowIconDialog(waypoint.getWaypointId(), symbolIcon);
    }

    private void takeScreenshot() {
        if (mCurrentWaypoint != null) {
            final Waypoint waypoint = getWaypoint();

            if (waypoint != null) {
                // The three entries map to indices 0 save, 1 save to, 2 share in the handler
                // below.
                CharSequence[] menuItems =
                        {
                                getString(R.string.dialog_button_save),
                                getString(R.string.dialog_button_save_to),
                                getString(R.string.dialog_button_share)
                        };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getString(R.string.main_activity_menu_take_screenshot));
                dialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Default folders are set before the path is built, so mScreenshotsDir
                            // has a value; the file name comes from the waypoint name plus .jpg.
                            if (!AppSettings.getInstance().isDirsSet()) {
                                AppSettings.getInstance().setDefaultDirs(false);
                            }
                            final String filePath = AppSettings.getInstance().mScreenshotsDir + File.separator + FileSystem.waypointNameToFileName(getActivity(),
                                    waypoint.mName) + ".jpg";

                            RequestPermissionsWrapper.OnPermissionListener onPermissionListener = new RequestPermissionsWrapper.OnPermissionListener() {
                                @Override
                                public void onPermission() {
                                    // The same check runs again inside the callback, this time
                                    // with true, right before saving.
                                    if (!AppSettings.getInstance().isDirsSet())
                                        AppSettings.getInstance().setDefaultDirs(true);

                                    screenshotImageSave(filePath);
                                }
                            };

                            // From API level R, the code checks isExternalStorageManager. Without
                            // it, the all-files access settings screen is opened and the target is
                            // kept in mSaveScreenshotFile; if starting that screen throws, the
                            // save is tried directly. Older levels request storage permissions
                            // through the wrapper.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (!Environment.isExternalStorageManager()) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 1019);

                                        mSaveScreenshotFile = new File(filePath);
                                    }
                                    catch (Exception e) {
                                        onPermissionListener.onPermission();
                                    }
                                }
                                else
                                    onPermissionListener.onPermission();
                            }
                            else
                                mRequestPermissionsWrapper.requestReadWriteStoragePermission(getActivity(), onPermissionListener, null, onPermissionListener);
                        }
                        else if (which == 1)
                            screenshotImageSaveTo();

                        else if (which == 2) {
                            // Share writes into the share folder from DiskCache under the same
                            // waypoint-based file name as save.
                            String dir = DiskCache.getMapImagesShareDir(getActivity());
                            String fileName = FileSystem.waypointNameToFileName(getActivity(), waypoint.mName) + ".jpg";

                            screenshotShare(dir, fileName);
                        }
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    @Override
    public void onFileBrowserBaseComplete(final ArrayList<String> checkedFiles, Bundle arguments) {
        // Acts only when files were picked and the browser was opened with the screenshot folder
        // tag in ARG_DIRECTORY; other browser results are ignored.
        if (checkedFiles.size() > 0 && arguments != null) {
            String dir = arguments.getString("ARG_DIRECTORY");

            if (dir != null && dir.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS")) {
                // The first checked entry is used as the target folder. The user then names the
                // file, and an empty name cancels.
                if (checkedFiles.get(0) != null && mCurrentWaypoint != null) {
                    final Waypoint waypoint = getWaypoint();

                    if (waypoint != null) {
                        String title = getString(R.string.dialog_file_name);
                        String defaultFileName = FileSystem.waypointNameToFileName(getActivity(), waypoint.mName);

                        Dialog.showEnterTextInputDialog(getActivity(), title, defaultFileName, new SimpleCallbackParam<EditText>() {
                            @Override
                            public void call(EditText param) {
                                if (param.getText() != null && !param.getText().toString().equals("")) {
                                    // For example, folder /pics and name Peak give /pics/Peak.jpg;
                                    // the .jpg suffix is always appended to the typed name.
                                    final String filePath = checkedFiles.get(0) + File.separator + param.getText().toString() + ".jpg";
                                    screenshotImageSave(filePath);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public TracksFile getTracksFile() {
        // Derived from the waypoint on every call, so it is null whenever the waypoint does not
        // resolve.
        Waypoint waypoint = getWaypoint();
        return waypoint != null ? waypoint.getTracksFile() : null;
    }

    public Waypoint getWaypoint() {
        // Looks mCurrentWaypoint up in the global index on each call instead of holding a Waypoint
        // reference, so edits made elsewhere to that waypoint are seen here.
        return AppState.getInstance().getAllTracksFiles().getWaypoint(mCurrentWaypoint);
    }

    public void showWaypoint() {
        TracksFile tracksFile = getTracksFile();
        Waypoint waypoint = getWaypoint();

        // The button is refreshed before the null check, so it is also hidden when the waypoint no
        // longer resolves.
        updateFabExportUpload();

        if (tracksFile == null || waypoint == null) {
            // With no waypoint or file, the whole content is hidden and nothing else is updated.
            mRelativeLayoutWaypoint.setVisibility(View.GONE);
            return;
        }

        Text.formatTextView(getActivity(), mTextViewWaypointInformationNameValue, waypoint.mName);

        // Coordinates are formatted per the coordinate settings, joined with spaces, and shown
        // underlined in the link color to mark them as tappable.
        String[] coordinates = Unit.formatCoordinate(getActivity(), waypoint.mLatLng);
        String result = Unit.coordinatesArrayToString(new ArrayList<>(Arrays.asList(coordinates)), " ", true, false);

        SpannableString content = new SpannableString(result);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
        mTextViewWaypointInformationCoordinatesValue.setText(content);
        // The listener is replaced on each refresh. The options read the view's current text at
        // click time, so they always share what is on screen.
        mTextViewWaypointInformationCoordinatesValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View param) {
                CharSequence[] menuItems = {
                        getActivity().getString(R.string.dialog_button_share),
                        getActivity().getString(R.string.dialog_button_share_as_link_to_app),
                        getActivity().getString(R.string.dialog_button_copy_to_clipboard),
                        getActivity().getString(R.string.dialog_button_show_in_google_maps)

                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getActivity().getString(R.string.dialog_options));
                dialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String coordinates = mTextViewWaypointInformationCoordinatesValue.getText().toString();

                        if (which == 0) {
                            // For the LAT_LNG type, spaces become commas before sharing, so the
                            // text 48.1 11.5 turns into 48.1,11.5; other formats are shared
                            // exactly as displayed.
                            coordinates = AppSettings.getInstance().mCoordinateType == CoordinateType.LAT_LNG ? coordinates.replace(" ", ",") : coordinates;
                            Dialog.showShareTextDialog(getActivity(), coordinates);
                        }
                        else if (which == 1) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The app link carries the raw latitude and longitude, not the
                            // formatted display text.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/loc?lat=" + waypoint.mLatLng.latitude + "&lng=" + waypoint.mLatLng.longitude);
                            sendIntent.setType("text/plain");
                            getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.dialog_button_share)));
                        }
                        else if (which == 2) {
                            coordinates = mTextViewWaypointInformationCoordinatesValue.getText().toString();
                            coordinates = AppSettings.getInstance().mCoordinateType == CoordinateType.LAT_LNG ? coordinates.replace(" ", ",") : coordinates;

                            // The copied text gets the same comma rule as the share option.
                            ClipData clip = ClipData.newPlainText("LatLng", coordinates);
                            mClipboardManager.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard), Toast.LENGTH_LONG).show();
                        }
                        else if (which == 3) {
                            // Opens a map search for the raw lat,lng pair through a VIEW intent.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + waypoint.mLatLng.latitude + "," + waypoint.mLatLng.longitude));
                            startActivity(intent);
                        }
                    }
                });
                dialogBuilder.show();
            }
        });

        // Elevation, time, symbol and type are set through Text.formatValue for every file type,
        // even when their rows are hidden further down.
        mTextViewWaypointInformationElevationValue.setText(Text.formatValue(getActivity(), waypoint.formatElevationExtraPrecision(true)));
        mTextViewWaypointInformationUtcTimeValue.setText(Text.formatValue(getActivity(), waypoint.formatTime(getActivity())));
        mTextViewWaypointInformationSymbolValue.setText(Text.formatValue(getActivity(), waypoint.mSymbol));
        mTextViewWaypointInformationTypeValue.setText(Text.formatValue(getActivity(), waypoint.mType));

        // The description WebView is filled only for GPX, KML or file-less data. The file's path
        // is the base URL so relative references resolve against it, and the text is
        // HTML-unescaped twice, so &amp;lt; ends up as <.
        if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.KML || !tracksFile.hasFile())  {
            // Used to enable fragment HTML description links clicking without opening another
            // browser window.
            mWebViewWaypointInformationDescriptionValue.loadDataWithBaseURL("file://" + tracksFile.mFilePath, Text.formatHTMLValue(getActivity(),
                    Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(waypoint.mDesc))), Util.color2rgb(mItemBackgroundColors[1])),
                    "text/html; charset=UTF-8", "UTF-8", null);

            // Links found in the raw description get a click handler on the WebView. The client
            // set next returns true for every URL, so the WebView itself never navigates.
            ArrayList<String> links =  Text.extractLinks(waypoint.mDesc);

            if (links.size() > 0)
                Text.setLinksOnClickListener(getActivity(), mWebViewWaypointInformationDescriptionValue, links);

            mWebViewWaypointInformationDescriptionValue.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    return true;
                }
            });
        }

        // Local links are resolved against the file's path, then joined with newlines and no
        // trailing one; three links a, b, c give a\nb\nc.
        ArrayList<String> resolvedLinks = Text.resolveLocalLinks(tracksFile.mFilePath, waypoint.mLinks);
        String resultLinks = "";

        for (int i = 0; i < resolvedLinks.size(); i++)
            resultLinks += resolvedLinks.get(i)  + (i < resolvedLinks.size() - 1 ? "\n" : "");

        // With no links the row shows the not-available text and no click handler is set.
        if (resolvedLinks.size() > 0) {
            Text.setLinksOnClickListener(getActivity(), mTextViewWaypointInformationLinksValue, resolvedLinks);

            content = new SpannableString(resultLinks);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
            mTextViewWaypointInformationLinksValue.setText(content);
        }
        else
            mTextViewWaypointInformationLinksValue.setText(getString(R.string.other_not_available));

        // The label wording follows the same time zone setting used to format the time value.
        if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.UTC)
            mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_utc_time));
        else if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.SYSTEM)
            mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_time));
        else if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.LOCAL)
            mTextViewWaypointInformationUtcTimeLabel.setText(getActivity().getString(R.string.waypoints_info_waypoint_local_time));

        // This method only ever hides rows and never sets them visible. LOC hides description,
        // time, comment and source; LOC_SIMPLE hides source, symbol, type, description, time and
        // comment; other types such as KML hide source, symbol and type. Comment and source text
        // is set only for GPX and NONE.
        if (tracksFile.mFileType != TrackFileType.GPX && tracksFile.mFileType != TrackFileType.NONE) {
            // LOC fields
            if (tracksFile.mFileType == TrackFileType.LOC) {
                mLinearLayoutWaypointInformationDescription.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationUtcTime.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationComment.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationSource.setVisibility(View.GONE);
            }
            else {
                mLinearLayoutWaypointInformationSource.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationSymbol.setVisibility(View.GONE);
                mLinearLayoutWaypointInformationType.setVisibility(View.GONE);

                if (tracksFile.mFileType == TrackFileType.LOC_SIMPLE) {
                    mLinearLayoutWaypointInformationDescription.setVisibility(View.GONE);
                    mLinearLayoutWaypointInformationUtcTime.setVisibility(View.GONE);
                    mLinearLayoutWaypointInformationComment.setVisibility(View.GONE);
                }
            }
        }
        else {
            mTextViewWaypointInformationCommentValue.setText(Text.formatValue(getActivity(), waypoint.mCmt));
            mTextViewWaypointInformationSourceValue.setText(Text.formatValue(getActivity(), waypoint.mSrc));
        }

        // Refreshes the preview after the fields that feed the marker may have changed.
        updateIcon();

        updateItemsBackgroundColors(mLinearLayoutsWaypointInformation);

        // The file section is filled only for files with a backing file; otherwise it is hidden.
        if (tracksFile.hasFile()) {
            showTrackFileInformation(tracksFile);
            setTrackFileInformationVisibility(AppSettings.getInstance().mWaypointInfoShowFileInfo);
        }
        else
            setTrackFileInformationVisibility(false);

        showImages(tracksFile, waypoint);
    }

    @Override
    public Bitmap drawViewToBitmap(View view) {
        final boolean fabExportUpload = mFabExportUpload.isShown();
        final boolean imageViewWaypointInformationNameEdit = mImageViewWaypointInformationNameEdit.getVisibility() == View.VISIBLE;

        final boolean imageViewWaypointInformationDescriptionEdit = mImageViewWaypointInformationDescriptionEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationUtcTimeEdit = mImageViewWaypointInformationUtcTimeEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationCommentEdit = mImageViewWaypointInformationCommentEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationSourceEdit = mImageViewWaypointInformationSourceEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationSymbolEdit = mImageViewWaypointInformationSymbolEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationTypeEdit = mImageViewWaypointInformationTypeEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewWaypointInformationLinksEdit= mImageViewWaypointInformationLinksEdit.getVisibility() == View.VISIBLE;

        final boolean imageViewTrackFileInformationNameEdit = mImageViewTrackFileInformationNameEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationDescriptionEdit = mImageViewTrackFileInformationDescriptionEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationCreatorEdit = mImageViewTrackFileInformationCreatorEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationAuthorEdit = mImageViewTrackFileInformationAuthorEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationCopyrightEdit = mImageViewTrackFileInformationCopyrightEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationUtcTimeEdit = mImageViewTrackFileInformationUtcTimeEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationKeywordsEdit = mImageViewTrackFileInformationKeywordsEdit.getVisibility() == View.VISIBLE;
        final boolean imageViewTrackFileInformationLinksEdit = mImageViewTrackFileInformationLinksEdit.getVisibility() == View.VISIBLE;

        mFabExportUpload.setVisibility(View.GONE);
        mImageViewWaypointInformationNameEdit.setVisibility(View.GONE);

        mImageViewWaypointInformationDescriptionEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationUtcTimeEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationCommentEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationSourceEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationSymbolEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationTypeEdit.setVisibility(View.GONE);
        mImageViewWaypointInformationLinksEdit.setVisibility(View.GONE);

        mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
        mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);

        // Drawn while the controls are hidden, so the bitmap holds only the waypoint content.
        Bitmap bitmap = Util.drawViewToBitmap(view);

        // Restoration sets VISIBLE directly on the button rather than calling show, matching the
        // setVisibility used to hide it above.
        if (fabExportUpload)
            mFabExportUpload.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationNameEdit)
            mImageViewWaypointInformationNameEdit.setVisibility(View.VISIBLE);

        if (imageViewWaypointInformationDescriptionEdit)
            mImageViewWaypointInformationDescriptionEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationUtcTimeEdit)
            mImageViewWaypointInformationUtcTimeEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationCommentEdit)
            mImageViewWaypointInformationCommentEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationSourceEdit)
            mImageViewWaypointInformationSourceEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationSymbolEdit)
            mImageViewWaypointInformationSymbolEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationTypeEdit)
            mImageViewWaypointInformationTypeEdit.setVisibility(View.VISIBLE);
        if (imageViewWaypointInformationLinksEdit)
            mImageViewWaypointInformationLinksEdit.setVisibility(View.VISIBLE);

        if (imageViewTrackFileInformationNameEdit)
            mImageViewTrackFileInformationNameEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationDescriptionEdit)
            mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationCreatorEdit)
            mImageViewTrackFileInformationCreatorEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationAuthorEdit)
            mImageViewTrackFileInformationAuthorEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationCopyrightEdit)
            mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationUtcTimeEdit)
            mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationKeywordsEdit)
            mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.VISIBLE);
        if (imageViewTrackFileInformationLinksEdit)
            mImageViewTrackFileInformationLinksEdit.setVisibility(View.VISIBLE);

        return bitmap;
    }
}
