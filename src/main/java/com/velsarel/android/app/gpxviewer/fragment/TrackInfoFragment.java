/*
 * Shows one track's statistics, preview image, graphs, metadata and file details in a fragment,
 * and lets the user edit that metadata, recolor the track, reverse it, add elevation, export or
 * upload it, take screenshots and jump to the map. The fragment keeps only a
 * GlobalTracksFilesIndex and looks up the Track and its TracksFile in the AppState singleton each
 * time it needs them, so handlers work on current data rather than a stored copy. Edits set
 * modified flags and then call showTrack. showTrack refills the views and, through
 * updateFabExportUpload, switches the floating button between export and upload. Preview, graph
 * and smoothing work runs in AsyncTasks that recheck fragment and activity state before touching
 * the UI, and onDestroyView cancels them. Changes that matter to the map reach the main activity
 * through redraw flags on AppState, or through a result intent when the user asks to show the
 * track.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.GraphActivity;
import com.velsarel.android.app.gpxviewer.activity.InfoBaseActivity;
import com.velsarel.android.app.gpxviewer.activity.SegmentsActivity;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.dialog.ColorPickerDialog;
import com.velsarel.android.app.gpxviewer.enumeration.CoordinateType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackCustomColorType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.AddTrackElevationTask;
import com.velsarel.android.app.gpxviewer.worker.ImageLoaderTask;
import com.velsarel.android.app.gpxviewer.worker.ReverseDirectionTrackTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.app.AlertDialog;
import unnamed.IndexedKeyBuilder;

/**
 * Implementing FileBrowserBaseFragment.OnCompleteListener routes the folder picked for "save
 * screenshot to" back into onFileBrowserBaseComplete. The export and upload hooks are overrides of
 * TrackInfoBaseFragment methods that this class fills in for a single track.
 */
public class TrackInfoFragment extends TrackInfoBaseFragment implements FileBrowserBaseFragment.OnCompleteListener
{
	/**
	 * Intent extra key that carries mCurrentTrack.toString(). The same key text is written as a
	 * literal when this fragment builds intents for the map result, the segments screen and the
	 * graph screen.
	 */
	public static final String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";

	/**
	 * showOnMap puts this value under the "EXTRA_ACTION" key of the result intent, so the activity
	 * that started this screen knows to show the track identified by EXTRA_TRACK_INDEX.
	 */
	public static final int VALUE_EXTRA_ACTION_SHOW_TRACK = 100;
	public static final int VALUE_EXTRA_ACTION_TOGGLE_TRACK_RECORDING = 101;

	// Track.
	protected RelativeLayout mRelativeLayoutTrack = null;

	protected LinearLayout mLinearLayoutStatisticsElevationLengths = null;
	protected LinearLayout mLinearLayoutStatisticsStartTime = null;
	protected LinearLayout mLinearLayoutStatisticsEndTime = null;
	protected LinearLayout mLinearLayoutStatisticsDuration = null;
	protected LinearLayout mLinearLayoutStatisticsDurationMovement = null;
	protected LinearLayout mLinearLayoutStatisticsPace = null;
	protected LinearLayout mLinearLayoutStatisticsPaceMovement = null;
	protected LinearLayout mLinearLayoutStatisticsAvgSpeed = null;
	protected LinearLayout mLinearLayoutStatisticsAvgSpeedMovement = null;
	protected LinearLayout mLinearLayoutStatisticsMaxSpeed = null;
	protected LinearLayout mLinearLayoutStatisticsMaxSpeedChange = null;
	protected LinearLayout mLinearLayoutStatisticsAvgCadence = null;
	protected LinearLayout mLinearLayoutStatisticsMaxCadence = null;
	protected LinearLayout mLinearLayoutStatisticsAvgHeartrate = null;
	protected LinearLayout mLinearLayoutStatisticsMaxHeartrate = null;
	protected LinearLayout mLinearLayoutStatisticsAvgPower = null;
	protected LinearLayout mLinearLayoutStatisticsMaxPower = null;
	protected LinearLayout mLinearLayoutStatisticsAvgTemperature = null;
	protected LinearLayout mLinearLayoutStatisticsMaxTemperature = null;

	protected LinearLayout mLinearLayoutGraphsSection = null;
	protected RelativeLayout mRelativeLayoutGraphElevationSpeed = null;
	protected RelativeLayout mRelativeLayoutGraphElevationChangeSpeedChange = null;
	protected RelativeLayout mRelativeLayoutGraphCadenceHeartrate = null;
	protected RelativeLayout mRelativeLayoutGraphPowerTemperature = null;

	protected LinearLayout mLinearLayoutTrackInformationComment = null;
	protected LinearLayout mLinearLayoutTrackInformationSource = null;
	protected LinearLayout mLinearLayoutTrackInformationNumber = null;
	protected LinearLayout mLinearLayoutTrackInformationType = null;
	protected LinearLayout mLinearLayoutTrackInformationLinks = null;
	/**
	 * Filled in onCreateView with the comment, source, number, type and links rows, in that order.
	 * showTrack passes it to updateItemsBackgroundColors so these rows get their background colors
	 * after their visibility has been decided.
	 */
	protected LinearLayout[] mLinearLayoutsTrackInformation = null;

	protected ImageView mImageViewShow = null;
	protected FloatingActionButton mFabExportUpload = null;
	protected ImageView mImageViewPreview = null;
	protected TextView mTextViewStatisticsLengthValue = null;
	protected TextView mTextViewStatisticsElevationGainValue = null;
	protected TextView mTextViewStatisticsElevationLossValue = null;
	protected TextView mTextViewStatisticsElevationDifferenceValue = null;
	protected TextView mTextViewStatisticsElevationLengthsValue = null;
	protected TextView mTextViewStatisticsStartTimeValue = null;
	protected TextView mTextViewStatisticsEndTimeValue = null;
	protected TextView mTextViewStatisticsDurationValue = null;
	protected TextView mTextViewStatisticsDurationMovementValue = null;
	protected TextView mTextViewStatisticsPaceValue = null;
	protected TextView mTextViewStatisticsPaceMovementValue = null;
	protected TextView mTextViewStatisticsAvgSpeedValue = null;
	protected TextView mTextViewStatisticsAvgSpeedMovementValue = null;
	protected TextView mTextViewStatisticsMaxSpeedValue = null;
	protected TextView mTextViewStatisticsMaxSpeedChangeValue = null;
	protected TextView mTextViewStatisticsAvgCadenceValue = null;
	protected TextView mTextViewStatisticsMaxCadenceValue = null;
	protected TextView mTextViewStatisticsAvgHeartrateValue = null;
	protected TextView mTextViewStatisticsMaxHeartrateValue = null;
	protected TextView mTextViewStatisticsAvgPowerValue = null;
	protected TextView mTextViewStatisticsMaxPowerValue = null;
	protected TextView mTextViewStatisticsAvgTemperatureValue = null;
	protected TextView mTextViewStatisticsMaxTemperatureValue = null;

	protected ImageView mImageViewGraphElevationSpeed = null;
	protected ImageView mImageViewGraphElevationSpeedZoom = null;
	protected ImageView mImageViewGraphElevationChangeSpeedChange = null;
	protected ImageView mImageViewGraphElevationChangeSpeedChangeZoom = null;
	protected ImageView mImageViewGraphCadenceHeartrate = null;
	protected ImageView mImageViewGraphCadenceHeartrateZoom = null;
	protected ImageView mImageViewGraphPowerTemperature = null;
	protected ImageView mImageViewGraphPowerTemperatureZoom = null;

	protected TextView mTextViewTrackInformationNameValue = null;
	protected WebView mWebViewTrackInformationDescriptionValue = null;
	protected TextView mTextViewTrackInformationStartValue = null;
	protected TextView mTextViewTrackInformationEndValue = null;
	protected TextView mTextViewTrackInformationPointsCountValue = null;
	protected TextView mTextViewTrackInformationSegmentsCountValue = null;
	protected TextView mTextViewTrackInformationTrackTypeValue = null;
	protected TextView mTextViewTrackInformationCommentValue = null;
	protected TextView mTextViewTrackInformationSourceValue = null;
	protected TextView mTextViewTrackInformationNumberValue = null;
	protected TextView mTextViewTrackInformationTypeValue = null;
	protected TextView mTextViewTrackInformationLinksValue = null;

	protected ImageView mImageViewTrackInformationNameEdit = null;
	protected ImageView mImageViewTrackInformationDescriptionEdit = null;
	protected ImageView mImageViewTrackInformationCommentEdit = null;
	protected ImageView mImageViewTrackInformationSourceEdit = null;
	protected ImageView mImageViewTrackInformationNumberEdit = null;
	protected ImageView mImageViewTrackInformationTypeEdit = null;
	protected ImageView mImageViewTrackInformationLinksEdit = null;
	protected ImageView mImageViewTrackFileInformationNameEdit = null;
	protected ImageView mImageViewTrackFileInformationDescriptionEdit = null;
	protected ImageView mImageViewTrackFileInformationCreatorEdit = null;
	protected ImageView mImageViewTrackFileInformationAuthorEdit = null;
	protected ImageView mImageViewTrackFileInformationCopyrightEdit = null;
	protected ImageView mImageViewTrackFileInformationUtcTimeEdit = null;
	protected ImageView mImageViewTrackFileInformationKeywordsEdit = null;
	protected ImageView mImageViewTrackFileInformationLinksEdit = null;

	/**
	 * Bitmaps decoded from the track's stored byte streams. They are held here so onDestroyView
	 * can recycle them. mDecodedGraph is overwritten by each showGraph call.
	 */
	private Bitmap mDecodedPreview = null;
	private Bitmap mDecodedGraph = null;
	/**
	 * References to running background tasks. Each is checked against AsyncTask.Status.RUNNING
	 * before a new task is started, which prevents two of the same kind running at once, and each
	 * is cancelled in onDestroyView.
	 */
	private RegeneratePreviewTask mRegeneratePreviewTask = null;
	private RegenerateGraphTask mRegenerateGraphTask = null;
	private ReverseDirectionTrackTask mReverseDirectionTrackTask = null;
	private AddTrackElevationTask mAddTrackElevationTask = null;
	private ProcessTrackTask mProcessTrackTask = null;
	private ImageLoaderTask mImageLoaderTask = null;
	/**
	 * Obtained in onCreateView from the hosting activity. It is used only by the "copy to
	 * clipboard" choice of the start and end coordinate dialogs.
	 */
	private ClipboardManager mClipboardManager = null;

	/**
	 * Identifies the shown track across all loaded tracks files. It is set in onCreate from saved
	 * state or from the ARG_INDEX argument. While it is null, getTrack-based actions and the
	 * regenerate methods do nothing.
	 */
	protected GlobalTracksFilesIndex mCurrentTrack = null;
	/**
	 * Set in onAttach only when the host activity implements OnTrackColorChanged, and cleared in
	 * onDetach. This way setCustomColor never calls into an activity that has gone.
	 */
	protected OnTrackColorChanged mOnTrackColorChanged = null;

	/**
	 * Implemented by a host activity that needs to react when the user sets or removes this
	 * track's custom color.
	 */
	public interface OnTrackColorChanged
	{
		void onTrackColorChanged(GlobalTracksFilesIndex track);
	}

	/**
	 * Resolves the index against AppState's current collection on every call, so the result
	 * follows any reload or change there. Callers in this class check the result for null before
	 * using it.
	 */
	public Track getTrack()
	{
		return AppState.getInstance().getAllTracksFiles().getTrack(mCurrentTrack);
	}

	@Override
	public TracksFile getTracksFile()
	{
		// Goes through getTrack, so a missing track and a missing file both come back as null.
		Track track = getTrack();

		if (track != null)
			return track.getTracksFile();

		return null;
	}

	@Override
	public void onAttach(Context context)
	{
		// On a new instance, Android calls onAttach before onCreate, so mCurrentTrack is still
		// null here and both regenerate calls return at once. onResume repeats them once the index
		// is known.
		super.onAttach(context);

		regeneratePreview();
		regenerateGraphs();

		// Only a host activity that implements the interface is kept as the color-change listener.
		// Otherwise the field stays null and color changes only redraw locally.
		if (context instanceof OnTrackColorChanged)
		{
			Activity activity = (Activity) context;

			try
			{
				mOnTrackColorChanged = (OnTrackColorChanged) activity;
			}
			catch (ClassCastException e)
			{
				mOnTrackColorChanged = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state is checked before the arguments. onSaveInstanceState writes ARG_INDEX from
		// mCurrentTrack.toString(), so after recreation the index comes back in the same string
		// form GlobalTracksFilesIndex.fromString reads.
		if (savedInstanceState != null)
		{
			String fullIndex = savedInstanceState.getString("ARG_INDEX");
			mCurrentTrack = GlobalTracksFilesIndex.fromString(fullIndex);
		}
		else if (getArguments() != null)
		{
			Bundle args = getArguments();

			// Without an ARG_INDEX argument, mCurrentTrack stays null and the fragment shows
			// nothing: showTrack hides the track layout.
			if (args.containsKey("ARG_INDEX"))
			{
				String fullIndex = args.getString("ARG_INDEX");
				mCurrentTrack = GlobalTracksFilesIndex.fromString(fullIndex);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class inflates fragment_track_info into mView. Every findViewById below depends
		// on that having happened first.
		super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_track_info);

		mRelativeLayoutTrack = (RelativeLayout) mView.findViewById(R.id.relativeLayoutTrack);
		mLinearLayoutStatisticsElevationLengths = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsElevationLengths);
		mLinearLayoutStatisticsStartTime = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsStartTime);
		mLinearLayoutStatisticsEndTime = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsEndTime);
		mLinearLayoutStatisticsDuration = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsDuration);
		mLinearLayoutStatisticsDurationMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsDurationMovement);
		mLinearLayoutStatisticsPace = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsPace);
		mLinearLayoutStatisticsPaceMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsPaceMovement);
		mLinearLayoutStatisticsAvgSpeed = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgSpeed);
		mLinearLayoutStatisticsAvgSpeedMovement = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgSpeedMovement);
		mLinearLayoutStatisticsMaxSpeed = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxSpeed);
		mLinearLayoutStatisticsMaxSpeedChange = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxSpeedChange);
		mLinearLayoutStatisticsAvgCadence = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgCadence);
		mLinearLayoutStatisticsMaxCadence = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxCadence);
		mLinearLayoutStatisticsAvgHeartrate = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgHeartrate);
		mLinearLayoutStatisticsMaxHeartrate = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxHeartrate);
		mLinearLayoutStatisticsAvgPower = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgPower);
		mLinearLayoutStatisticsMaxPower = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxPower);
		mLinearLayoutStatisticsAvgTemperature = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsAvgTemperature);
		mLinearLayoutStatisticsMaxTemperature = (LinearLayout) mView.findViewById(R.id.linearLayoutStatisticsMaxTemperature);
		mLinearLayoutGraphsSection = (LinearLayout) mView.findViewById(R.id.linearLayoutGraphsSection);
		mRelativeLayoutGraphElevationSpeed = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphElevationSpeed);
		mRelativeLayoutGraphElevationChangeSpeedChange = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphElevationChangeSpeedChange);
		mRelativeLayoutGraphCadenceHeartrate = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphCadenceHeartrate);
		mRelativeLayoutGraphPowerTemperature = (RelativeLayout) mView.findViewById(R.id.relativeLayoutGraphPowerTemperature);
		mLinearLayoutTrackInformationComment = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationComment);
		mLinearLayoutTrackInformationSource = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationSource);
		mLinearLayoutTrackInformationNumber = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationNumber);
		mLinearLayoutTrackInformationType = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationType);
		mLinearLayoutTrackInformationLinks = (LinearLayout) mView.findViewById(R.id.linearLayoutTrackInformationLinks);
		// Grouped so showTrack can update all optional track-information rows with one
		// updateItemsBackgroundColors call.
		mLinearLayoutsTrackInformation = new LinearLayout[]
		{
			mLinearLayoutTrackInformationComment,
			mLinearLayoutTrackInformationSource,
			mLinearLayoutTrackInformationNumber,
			mLinearLayoutTrackInformationType,
			mLinearLayoutTrackInformationLinks
		};

		mImageViewShow = (ImageView) mView.findViewById(R.id.imageViewShow);
		mFabExportUpload = (FloatingActionButton) mView.findViewById(R.id.fabExportUpload);
		mImageViewPreview = (ImageView) mView.findViewById(R.id.imageViewPreview);
		mTextViewStatisticsLengthValue = (TextView) mView.findViewById(R.id.textViewStatisticsLengthValue);
		mTextViewStatisticsElevationGainValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationGainValue);
		mTextViewStatisticsElevationLossValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationLossValue);
		mTextViewStatisticsElevationDifferenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationDifferenceValue);
		mTextViewStatisticsElevationLengthsValue = (TextView) mView.findViewById(R.id.textViewStatisticsElevationLengthsValue);
		mTextViewStatisticsStartTimeValue = (TextView) mView.findViewById(R.id.textViewStatisticsStartTimeValue);
		mTextViewStatisticsEndTimeValue = (TextView) mView.findViewById(R.id.textViewStatisticsEndTimeValue);
		mTextViewStatisticsDurationValue = (TextView) mView.findViewById(R.id.textViewStatisticsDurationValue);
		mTextViewStatisticsDurationMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsDurationMovementValue);
		mTextViewStatisticsPaceValue = (TextView) mView.findViewById(R.id.textViewStatisticsPaceValue);
		mTextViewStatisticsPaceMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsPaceMovementValue);
		mTextViewStatisticsAvgSpeedValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgSpeedValue);
		mTextViewStatisticsAvgSpeedMovementValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgSpeedMovementValue);
		mTextViewStatisticsMaxSpeedValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxSpeedValue);
		mTextViewStatisticsMaxSpeedChangeValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxSpeedChangeValue);
		mTextViewStatisticsAvgCadenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgCadenceValue);
		mTextViewStatisticsMaxCadenceValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxCadenceValue);
		mTextViewStatisticsAvgHeartrateValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgHeartrateValue);
		mTextViewStatisticsMaxHeartrateValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxHeartrateValue);
		mTextViewStatisticsAvgPowerValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgPowerValue);
		mTextViewStatisticsMaxPowerValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxPowerValue);
		mTextViewStatisticsAvgTemperatureValue = (TextView) mView.findViewById(R.id.textViewStatisticsAvgTemperatureValue);
		mTextViewStatisticsMaxTemperatureValue = (TextView) mView.findViewById(R.id.textViewStatisticsMaxTemperatureValue);
		mImageViewGraphElevationSpeed = (ImageView) mView.findViewById(R.id.imageViewGraphElevationSpeed);
		mImageViewGraphElevationSpeedZoom = (ImageView) mView.findViewById(R.id.imageViewGraphElevationSpeedZoom);
		mImageViewGraphElevationChangeSpeedChange = (ImageView) mView.findViewById(R.id.imageViewGraphElevationChangeSpeedChange);
		mImageViewGraphElevationChangeSpeedChangeZoom = (ImageView) mView.findViewById(R.id.imageViewGraphElevationChangeSpeedChangeZoom);
		mImageViewGraphCadenceHeartrate = (ImageView) mView.findViewById(R.id.imageViewGraphCadenceHeartrate);
		mImageViewGraphCadenceHeartrateZoom = (ImageView) mView.findViewById(R.id.imageViewGraphCadenceHeartrateZoom);
		mImageViewGraphPowerTemperature = (ImageView) mView.findViewById(R.id.imageViewGraphPowerTemperature);
		mImageViewGraphPowerTemperatureZoom = (ImageView) mView.findViewById(R.id.imageViewGraphPowerTemperatureZoom);
		mTextViewTrackInformationNameValue = (TextView) mView.findViewById(R.id.textViewTrackInformationNameValue);
		mWebViewTrackInformationDescriptionValue = (WebView) mView.findViewById(R.id.webViewTrackInformationDescriptionValue);
		mTextViewTrackInformationStartValue = (TextView) mView.findViewById(R.id.textViewTrackInformationStartValue);
		mTextViewTrackInformationEndValue = (TextView) mView.findViewById(R.id.textViewTrackInformationEndValue);
		mTextViewTrackInformationPointsCountValue = (TextView) mView.findViewById(R.id.textViewTrackInformationPointsCountValue);
		mTextViewTrackInformationSegmentsCountValue = (TextView) mView.findViewById(R.id.textViewTrackInformationSegmentsCountValue);
		mTextViewTrackInformationTrackTypeValue = (TextView) mView.findViewById(R.id.textViewTrackInformationTrackTypeValue);
		mTextViewTrackInformationCommentValue = (TextView) mView.findViewById(R.id.textViewTrackInformationCommentValue);
		mTextViewTrackInformationSourceValue = (TextView) mView.findViewById(R.id.textViewTrackInformationSourceValue);
		mTextViewTrackInformationNumberValue = (TextView) mView.findViewById(R.id.textViewTrackInformationNumberValue);
		mTextViewTrackInformationTypeValue = (TextView) mView.findViewById(R.id.textViewTrackInformationTypeValue);
		mTextViewTrackInformationLinksValue = (TextView) mView.findViewById(R.id.textViewTrackInformationLinksValue);

		mImageViewTrackInformationNameEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationNameEdit);
		mImageViewTrackInformationDescriptionEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationDescriptionEdit);
		mImageViewTrackInformationCommentEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationCommentEdit);
		mImageViewTrackInformationSourceEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationSourceEdit);
		mImageViewTrackInformationNumberEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationNumberEdit);
		mImageViewTrackInformationTypeEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationTypeEdit);
		mImageViewTrackInformationLinksEdit = (ImageView) mView.findViewById(R.id.imageViewTrackInformationLinksEdit);
		mImageViewTrackFileInformationNameEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationNameEdit);
		mImageViewTrackFileInformationDescriptionEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationDescriptionEdit);
		mImageViewTrackFileInformationCreatorEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationCreatorEdit);
		mImageViewTrackFileInformationAuthorEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationAuthorEdit);
		mImageViewTrackFileInformationCopyrightEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationCopyrightEdit);
		mImageViewTrackFileInformationUtcTimeEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationUtcTimeEdit);
		mImageViewTrackFileInformationKeywordsEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationKeywordsEdit);
		mImageViewTrackFileInformationLinksEdit = (ImageView) mView.findViewById(R.id.imageViewTrackFileInformationLinksEdit);

		// Both are resolved once here. They set the eye icon, and the name-edit listener below
		// captures tracksFile to compute the activity title.
		Track track = getTrack();
		TracksFile tracksFile = getTracksFile();

		// Set eye icon color and tint.
		if (track != null)
		{
			// A visible track gets the enabled tint and the filled icon drawable; a hidden one
			// gets the darker text tint and the other drawable. toggleShowItem repeats exactly
			// this choice after flipping visibility.
			mImageViewShow.setColorFilter(track.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
							AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
			mImageViewShow.setImageDrawable(track.mVisible ? MainApplication.getAppContext().getDrawable(2131231737) :
							MainApplication.getAppContext().getDrawable(2131230966));
		}

		IndexedKeyBuilder.applyRipple(mImageViewShow);

		mImageViewShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleShowItem();
			}
		});

		// The button's action depends on its tag, which updateFabExportUpload sets to
		// "FAB_STATE_EXPORT" or "FAB_STATE_UPLOAD". An untagged or differently tagged button does
		// nothing when tapped.
		mFabExportUpload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object tagObject = mFabExportUpload.getTag();

				if (tagObject instanceof String)
				{
					String tag = (String) tagObject;

					if (tag.equals("FAB_STATE_EXPORT"))
						onExportButtonClick();

					else if (tag.equals("FAB_STATE_UPLOAD"))
						onUploadButtonClick();
				}
			}
		});
		// Sets the button's icon, tag and visibility before the first showTrack, which calls
		// updateFabExportUpload again with the same result.
		updateFabExportUpload();

		// Tapping the preview returns to the map only when both the track and its file are
		// visible; showOnMap checks that.
		mImageViewPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOnMap();
			}
		});

		// Decided once at view creation. Either all fifteen edit buttons get listeners, or all of
		// them are hidden and onViewCreated later removes the margins reserved for them.
		boolean canShowEditButtons = canShowEditButtons();

		if (canShowEditButtons)
		{
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationNameEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationDescriptionEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationCommentEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationSourceEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationNumberEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationTypeEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackInformationLinksEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationNameEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationDescriptionEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationCreatorEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationAuthorEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationCopyrightEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationUtcTimeEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationKeywordsEdit);
			IndexedKeyBuilder.applyRipple(mImageViewTrackFileInformationLinksEdit);

			// Each edit listener re-reads the track or file when tapped, changes one field in the
			// dialog callback, marks it modified, and calls showTrack to refresh the values and
			// the export button.
			mImageViewTrackInformationNameEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Track track = getTrack();

					// tracksFile here is the value captured in onCreateView. It is needed to
					// combine the track's visibility with the file's mTracksVisible for the
					// activity title.
					if (track != null && tracksFile != null)
					{
						Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_name),
										track.mName, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								// A track name must not be empty, so an empty or null entry leaves
								// the old name in place. The other text fields below accept an
								// empty value, which clears them.
								if (editText.getText() != null && !editText.getText().toString().equals(""))
								{
									track.mName = editText.getText().toString();

									if (getActivity() instanceof InfoBaseActivity)
										((InfoBaseActivity) getActivity()).setTitle(track.mName, track.mVisible && tracksFile.mTracksVisible);

									// onEditTrack runs first so the modified flag is already set
									// when showTrack calls updateFabExportUpload, which lets the
									// export button appear straight away.
									onEditTrack(track);
									showTrack();

									// Update main activity.
									AppState.getInstance().mMainActivity.mRedrawMarkers = true;
									// The main activity reads these flags later. The name is drawn
									// in map markers and in its graph, so both have to be
									// refreshed.
									AppState.getInstance().mMainActivity.mHideGraph = true;
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationDescriptionEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						Dialog.showEnterMultilineTextInputDialog(getActivity(),
								getString(R.string.tracks_routes_info_track_description), track.mDesc,
								new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								// Unlike the name, an empty description is stored as is. This lets
								// the user clear it. Only the marker redraw is flagged.
								if (editText.getText() != null)
								{
									track.mDesc = editText.getText().toString();
									onEditTrack(track);
									showTrack();

									// Update main activity.
									AppState.getInstance().mMainActivity.mRedrawMarkers = true;
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationCommentEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_comment),
								track.mCmt, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									track.mCmt = editText.getText().toString();
									onEditTrack(track);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationSourceEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_source),
								track.mSrc, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									track.mSrc = editText.getText().toString();
									onEditTrack(track);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationNumberEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						// The dialog only accepts integer input, but the value is stored as the
						// text typed, so track.mNumber stays a String.
						Dialog.showEnterIntegerNumberInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_number),
								track.mNumber, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									track.mNumber = editText.getText().toString();
									onEditTrack(track);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationTypeEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.tracks_routes_info_track_type),
								track.mType, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									track.mType = editText.getText().toString();
									onEditTrack(track);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackInformationLinksEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Track track = getTrack();

					if (track != null)
					{
						// The dialog gives back the whole edited list, which replaces track.mLinks
						// instead of being merged with it.
						Dialog.showEditLinksDialog(getActivity(), track.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>()
						{
							@Override
							public void call(ArrayList<String> links)
							{
								track.mLinks = links;
								onEditTrack(track);
								showTrack();
							}
						});
					}
				}
			});

			// File-level edits go through onEditTracksFile, which only marks the file as modified.
			// Unlike onEditTrack, nothing is saved or sent until the file is exported.
			mImageViewTrackFileInformationNameEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_name),
								tracksFile.mName, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									tracksFile.mName = editText.getText().toString();
									onEditTracksFile(tracksFile);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationDescriptionEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_description),
								tracksFile.mDesc, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									tracksFile.mDesc = editText.getText().toString();
									onEditTracksFile(tracksFile);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationCreatorEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						Dialog.showEnterTextInputDialog(getActivity(), getString(R.string.track_file_info_creator),
								tracksFile.mCreator, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									tracksFile.mCreator = editText.getText().toString();
									onEditTracksFile(tracksFile);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationAuthorEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						// The three author fields are passed in the fixed order name, email, link.
						// The callback reads them back by the same positions 0, 1 and 2.
						String [] values = new String[] {tracksFile.mAuthorName, tracksFile.mAuthorEmail, tracksFile.mAuthorLink};

						Dialog.showEditAuthorDialog(getActivity(), values, getLayoutInflater(), new SimpleCallbackParam<String[]>()
						{
							@Override
							public void call(String[] values)
							{
								tracksFile.mAuthorName = values[0];
								tracksFile.mAuthorEmail = values[1];
								tracksFile.mAuthorLink = values[2];
								onEditTracksFile(tracksFile);
								showTrack();
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationCopyrightEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						String [] values = new String[] {tracksFile.mCopyrightAuthor, tracksFile.mCopyrightYear, tracksFile.mCopyrightLicense};

						Dialog.showEditCopyrightDialog(getActivity(), values, getLayoutInflater(), new SimpleCallbackParam<String[]>()
						{
							@Override
							public void call(String[] values)
							{
								tracksFile.mCopyrightAuthor = values[0];
								tracksFile.mCopyrightYear = values[1];
								tracksFile.mCopyrightLicense = values[2];
								onEditTracksFile(tracksFile);
								showTrack();
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationUtcTimeEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						// A stored time of 0 counts as unset, so the picker opens at the current
						// moment. Otherwise it opens at the saved epoch milliseconds.
						DateTime dateTime = (tracksFile.mTime == 0) ? new DateTime() : new DateTime(tracksFile.mTime);

						Dialog.showDateTimeDialog(getActivity(), dateTime, null, new SimpleCallbackParam<DateTime>()
						{
							@Override
							public void call(DateTime dateTime)
							{
								// The picked DateTime is stored back as epoch milliseconds. This
								// is the same unit the DateTime(long) constructor above reads.
								tracksFile.mTime = dateTime.getMillis();
								onEditTracksFile(tracksFile);
								showTrack();
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationKeywordsEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						Dialog.showEnterMultilineTextInputDialog(getActivity(), getString(R.string.track_file_info_keywords),
								tracksFile.mKeywords, new SimpleCallbackParam<EditText>()
						{
							@Override
							public void call(EditText editText)
							{
								if (editText.getText() != null)
								{
									tracksFile.mKeywords = editText.getText().toString();
									onEditTracksFile(tracksFile);
									showTrack();
								}
							}
						});
					}
				}
			});

			mImageViewTrackFileInformationLinksEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final TracksFile tracksFile = getTracksFile();

					if (tracksFile != null)
					{
						Dialog.showEditLinksDialog(getActivity(), tracksFile.mLinks, getLayoutInflater(), new SimpleCallbackParam<ArrayList<String>>()
						{
							@Override
							public void call(ArrayList<String> links)
							{
								tracksFile.mLinks = links;
								onEditTracksFile(tracksFile);
								showTrack();
							}
						});
					}
				}
			});
		}

		// Hide all edit buttons.
		else
		{
			// Without edit rights none of the buttons is wired. Hiding them keeps a tap from
			// looking as if it should do something.
			mImageViewTrackInformationNameEdit.setVisibility(View.GONE);
			mImageViewTrackInformationDescriptionEdit.setVisibility(View.GONE);
			mImageViewTrackInformationCommentEdit.setVisibility(View.GONE);
			mImageViewTrackInformationSourceEdit.setVisibility(View.GONE);
			mImageViewTrackInformationNumberEdit.setVisibility(View.GONE);
			mImageViewTrackInformationTypeEdit.setVisibility(View.GONE);
			mImageViewTrackInformationLinksEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
			mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);
		}

		mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		// Fills every value from the current track before the view is returned. The preview and
		// graphs appear later if their background tasks still have to produce them.
		showTrack();

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		// cancel(true) interrupts a running doInBackground and makes isCancelled() true. The tasks
		// check that flag before posting UI work, so no callback touches views after they have
		// been destroyed.
		super.onDestroyView();

		if (mRegeneratePreviewTask != null)
			mRegeneratePreviewTask.cancel(true);

		if (mRegenerateGraphTask != null)
			mRegenerateGraphTask.cancel(true);

		if (mReverseDirectionTrackTask != null)
			mReverseDirectionTrackTask.cancel(true);

		if (mAddTrackElevationTask != null)
			mAddTrackElevationTask.cancel(true);

		if (mProcessTrackTask != null)
			mProcessTrackTask.cancel(true);

		if (mImageLoaderTask != null)
			mImageLoaderTask.cancel(true);

		// The views that showed these bitmaps are being destroyed, so recycling frees their pixel
		// memory now. A later showPreview or showGraph decodes fresh bitmaps from the track's byte
		// streams.
		if (mDecodedPreview != null)
			mDecodedPreview.recycle();

		if (mDecodedGraph != null)
			mDecodedGraph.recycle();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Dropped here so setCustomColor never reaches an activity that is no longer the host.
		mOnTrackColorChanged = null;
	}

	/**
	 * Marks the track's metadata as changed; updateFabExportUpload reads this flag to offer
	 * export. For a Trackbook tracks file the edit is also passed to TrackbookState and the file
	 * is saved to the cache at once, because such files are not exported.
	 */
	public void onEditTrack(Track track)
	{
		track.mMetadataModified = true;

		TracksFile tracksFile = getTracksFile();

		if (tracksFile != null && tracksFile.isTrackbookTracksFile())
		{
			TrackbookState.getInstance().onEditTrack(getActivity(), track);

			// Save tracks file.
			tracksFile.saveToCache(getActivity(), false);
		}
	}

	/**
	 * Only sets the file's modified flag. The caller's following showTrack then switches the
	 * floating button to export when edit buttons are allowed.
	 */
	public void onEditTracksFile(TracksFile tracksFile)
	{
		tracksFile.mMetadataModified = true;
	}

	/**
	 * Called after a successful export. All modified and added-or-deleted flags are cleared, so
	 * updateFabExportUpload stops offering export and may offer upload instead.
	 */
	@Override
	public void onExportTracksFileComplete(TracksFile tracksFile, String format, HashSet<Integer> selectedTracks)
	{
		final Track track = getTrack();

		if (tracksFile != null && track != null)
		{
			tracksFile.mMetadataModified = false;
			tracksFile.mTracksAddedDeleted = false;
			tracksFile.mWaypointsAddedDeleted = false;
			track.mMetadataModified = false;
			track.mDataModified = false;

			// The export callback can arrive off the main thread, so showTrack, which touches
			// views, is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showTrack();
				}
			});
		}

		// The track is processed again after every export, whether or not the flags were cleared
		// above. The process step smooths the data when smoothing is on and redraws graphs and
		// values.
		executeProcessTrack(track);
	}

	@Override
	public void onExportTracksFileFailure(TracksFile tracksFile, String format, HashSet<Integer> selectedTracks)
	{
		// A failed export still reprocesses the current track, so the values and graphs shown
		// match the track's data again.
		executeProcessTrack(getTrack());
	}

	@Override
	public void onFileBrowserBaseComplete(final ArrayList<String> checkedFiles, Bundle args)
	{
		if (checkedFiles.size() > 0 && args != null)
		{
			String directory = args.getString("ARG_DIRECTORY");

			// Only results from the screenshots folder picker are handled here, and the first
			// checked entry is used as the target folder.
			if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS") &&
							checkedFiles.get(0) != null && mCurrentTrack != null)
			{
				final Track track = getTrack();

				if (track != null)
				{
					String title = getString(R.string.dialog_file_name);
					String defaultName = FileSystem.trackNameToFileName(getActivity(), track.mName);

					Dialog.showEnterTextInputDialog(getActivity(), title, defaultName, new SimpleCallbackParam<EditText>()
					{
						@Override
						public void call(EditText editText)
						{
							if (editText.getText() != null && !editText.getText().toString().equals(""))
							{
								// Example: folder "/storage/Pictures" and the name "Morning run"
								// give "/storage/Pictures/Morning run.jpg". An empty name is
								// rejected before this line.
								String fileName = checkedFiles.get(0) + File.separator + editText.getText().toString() + ".jpg";
								screenshotImageSave(fileName);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Regenerating on every resume picks up a preview or graphs that were cleared while
		// another screen was in front, such as after a color change. Both methods return at once
		// when nothing is missing or a task is already running.
		regeneratePreview();
		regenerateGraphs();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The original arguments are copied in too, so a recreated fragment sees the same extras.
		// ARG_INDEX is then overwritten with the current index, or with null if none.
		if (getArguments() != null)
			bundle.putAll(getArguments());

		bundle.putString("ARG_INDEX", (mCurrentTrack != null) ? mCurrentTrack.toString() : null);
	}

	@Override
	public void onUploadButtonClick()
	{
		// Without network access only an OK dialog is shown. With access, the user must confirm
		// before anything is sent.
		if (getActivity() != null)
		{
			if (Connectivity.isConnected(getActivity()))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.dialog_trackbook_confirm_track_upload));
				builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Track track = getTrack();

						// The track is looked up again when the user confirms. It is uploaded only
						// if it has at least two points and no upload is running. A second confirm
						// while uploading does nothing.
						if (track != null && track.mTrackPoints.size() > 1 &&
								(mUploadToTrackbookTask == null || mUploadToTrackbookTask.getStatus() != AsyncTask.Status.RUNNING))
						{
							// Upload to Trackbook.
							Track[] tracks = new Track[] {track};
							mUploadToTrackbookTask = new UploadToTrackbookTask(getActivity(), tracks, true);
							mUploadToTrackbookTask.execute();
						}
					}
				});
				builder.setNegativeButton(getString(R.string.dialog_button_no), null);
				builder.show();
			}
			else
			{
				Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// onViewCreated runs after onCreateView has hidden the edit buttons. Removing the margins
		// lets the value texts take the room the buttons would have used. For the description, the
		// margin sits on the WebView's parent.
		super.onViewCreated(view, savedInstanceState);

		// Remove margins if edit buttons are hidden.
		if (!canShowEditButtons())
		{
			Util.removeMargins(mTextViewTrackInformationNameValue);
			Util.removeMargins((View) mWebViewTrackInformationDescriptionValue.getParent());
			Util.removeMargins(mTextViewTrackInformationCommentValue);
			Util.removeMargins(mTextViewTrackInformationSourceValue);
			Util.removeMargins(mTextViewTrackInformationNumberValue);
			Util.removeMargins(mTextViewTrackInformationTypeValue);
			Util.removeMargins(mTextViewTrackInformationLinksValue);
		}
	}

	/**
	 * Starts a graph task only if graphs are enabled in the settings, a track is set, and no graph
	 * task is running.
	 */
	public void regenerateGraphs()
	{
		if (AppSettings.getInstance().mShowTrackGraph && mCurrentTrack != null)
		{
			if (mRegenerateGraphTask == null || mRegenerateGraphTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				// Each of the four graphs is rebuilt when either of its two data channels has data
				// and that graph reports it needs a reload. Example: channels 4 and 5 empty and 6
				// present with graphPowerTemperatureNeedsReload true means the task runs because
				// of the power and temperature graph alone.
				Track track = getTrack();

				// Regenerate the graphs if track has data and if graphs need to be reloaded.
				if (track != null && (
								((track.hasData(0) || track.hasData(1)) &&
												track.graphElevationSpeedNeedsReload()) ||
												((track.hasData(2) || track.hasData(3)) &&
																track.graphElevationChangeSpeedChangeNeedsReload()) ||
												((track.hasData(4) || track.hasData(5)) &&
																track.graphCadenceHeartrateNeedsReload()) ||
												((track.hasData(6) || track.hasData(7)) &&
																track.graphPowerTemperatureNeedsReload())))
				{
					mRegenerateGraphTask = new RegenerateGraphTask(track);
					mRegenerateGraphTask.execute();
				}
			}
		}
	}

	/**
	 * Runs only when previews are enabled and the track has no stored preview. setCustomColor
	 * clears the preview with clearPreview, so the following regeneratePreview call actually
	 * rebuilds it.
	 */
	public void regeneratePreview()
	{
		if (AppSettings.getInstance().mShowTrackPreview && mCurrentTrack != null)
		{
			if (mRegeneratePreviewTask == null || mRegeneratePreviewTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				Track track = getTrack();

				if (track != null && track.mPreview == null)
				{
					mRegeneratePreviewTask = new RegeneratePreviewTask(track, mCurrentTrack);
					mRegeneratePreviewTask.execute();
				}
			}
		}
	}

	public void setCustomColor()
	{
		// Item position matters: index 0 sets a custom color and index 1 removes it. The click
		// handler below branches on those positions.
		final CharSequence[] items =
		{
			getString(R.string.tracks_routes_info_menu_set_custom_color),
			getString(R.string.tracks_routes_info_menu_delete_custom_color)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_options));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int selected)
			{
				final Track track = getTrack();

				if (track != null)
				{
					// Set custom color.
					if (selected == 0)
					{
						// The picker starts from the track's stored mColor when that color is in
						// use: either the track has its own CUSTOM color, or it has a FILE color
						// and the global custom-color setting is on. Otherwise it starts from
						// track.getColor(mCurrentTrack).
						int color = (AppSettings.getInstance().mTrackCustomColor && track.mCustomColor == TrackCustomColorType.FILE) ||
										track.mCustomColor == TrackCustomColorType.CUSTOM ? track.mColor : track.getColor(mCurrentTrack);
						final int originalColor = color;

						ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getActivity(), color);
						colorPickerDialog.setTitle(R.string.tracks_routes_info_menu_set_custom_color);
						colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener()
						{
							@Override
							public void onColorChanged(int color)
							{
								// Confirming the color the picker opened with changes nothing, so
								// the track's color type stays as it was and nothing is saved or
								// redrawn.
								if (color != originalColor)
								{
									track.mCustomColor = TrackCustomColorType.CUSTOM;
									track.mColor = color;
									// The old preview was drawn in the old color. Clearing it lets
									// regeneratePreview below rebuild it, because
									// regeneratePreview only runs when mPreview is null.
									track.clearPreview();

									if (mOnTrackColorChanged != null)
										mOnTrackColorChanged.onTrackColorChanged(mCurrentTrack);

									regeneratePreview();

									// Saved to the cache so the new color lasts, and the main
									// activity is flagged to redraw its tracks in the new color.
									track.getTracksFile().saveToCache(getActivity());

									// Update main activity.
									AppState.getInstance().mMainActivity.mRedrawTracks = true;
								}
							}
						});
						colorPickerDialog.setAlphaSliderVisible(true);
						colorPickerDialog.setHexValueEnabled(true);
						colorPickerDialog.show();
					}

					// Remove custom color.
					else if (selected == 1)
					{
						// Removing sets the type to NONE and mColor to 0. After that, the picker's
						// start color comes from track.getColor(mCurrentTrack), unless the file
						// type and global setting branch applies.
						track.mCustomColor = TrackCustomColorType.NONE;
						track.mColor = 0;
						track.clearPreview();

						if (mOnTrackColorChanged != null)
							mOnTrackColorChanged.onTrackColorChanged(mCurrentTrack);

						regeneratePreview();

						track.getTracksFile().saveToCache(getActivity());

						// Update main activity.
						AppState.getInstance().mMainActivity.mRedrawTracks = true;
					}
				}
			}
		});
		builder.show();
	}

	@Override
	public void setMenuVisibility(boolean visible)
	{
		// When the fragment becomes the visible page, the file-information section is shown only
		// if the track's file really exists and the setting asks for it. Otherwise it is hidden.
		super.setMenuVisibility(visible);

		if (visible && mCurrentTrack != null)
		{
			TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mCurrentTrack);

			if (tracksFile != null && tracksFile.hasFile())
				setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
			else
				setTrackFileInformationVisibility(false);
		}
	}

	public void showOnMap()
	{
		if (mCurrentTrack != null)
		{
			TracksFile tracksFile = getTracksFile();
			Track track = getTrack();

			// Returns to the map only when the file's tracks and this track are both visible. A
			// hidden track would not appear on the map, so the tap does nothing.
			if (tracksFile != null && tracksFile.mTracksVisible && track != null && track.mVisible)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("EXTRA_ACTION", VALUE_EXTRA_ACTION_SHOW_TRACK);
				returnIntent.putExtra("EXTRA_TRACK_INDEX", mCurrentTrack.toString());
				// The result carries the show-track action and the index string. The calling
				// activity receives it after finish().
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			}
		}
	}

	@Override
	/* Shows options context menu. */
	public void showOptionsContextMenu(View anchorView)
	{
		try
		{
			FragmentActivity activity = getActivity();
			PopupMenu optionsMenu = new PopupMenu(activity, anchorView);
			// The menu is inflated into the popup's MenuBuilder so items can be changed before it
			// is shown.
			MenuBuilder menuBuilder = (MenuBuilder) optionsMenu.getMenu();

			SupportMenuInflater menuInflater = new SupportMenuInflater(activity);
			menuInflater.inflate(R.menu.track_info, menuBuilder);

			// The last item in the track_info menu is treated as the file-information toggle, and
			// its check mark follows mTrackInfoShowFileInfo.
			if (menuBuilder.size() > 0)
				menuBuilder.getItem(menuBuilder.size() - 1).setChecked(AppSettings.getInstance().mTrackInfoShowFileInfo);

			Track track = getTrack();

			if (track != null)
			{
				// If channel 0 or 2 already has data, the add-elevation entry is retitled to the
				// fix-elevation text. It still calls addElevationData, which asks before
				// overwriting.
				if (track.hasData(0) || track.hasData(2))
				{
					MenuItem menuItemAddElevationData = menuBuilder.findItem(R.id.menu_add_elevation_data);

					if (menuItemAddElevationData != null)
						menuItemAddElevationData.setTitle(R.string.tracks_routes_info_menu_fix_elevation_data);
				}
			}

			optionsMenu.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					if (item.getItemId() == R.id.menu_set_custom_color)
						setCustomColor();

					else if (item.getItemId() == R.id.menu_reverse_direction)
						reverseDirection();

					else if (item.getItemId() == R.id.menu_add_elevation_data)
						addElevationData();

					else if (item.getItemId() == R.id.menu_show_on_map)
						showOnMap();

					else if (item.getItemId() == R.id.menu_show_segments)
						showSegments();

					else if (item.getItemId() == R.id.menu_take_screenshot)
						takeScreenshot();

					else if (item.getItemId() == R.id.menu_show_file_info)
					{
						// The checkable item does not toggle itself, so its state is flipped here
						// and copied into mTrackInfoShowFileInfo. It is then applied with the same
						// hasFile rule as in setMenuVisibility.
						item.setChecked(!item.isChecked());
						AppSettings.getInstance().mTrackInfoShowFileInfo = item.isChecked();

						if (mCurrentTrack != null)
						{
							TracksFile tracksFile = AppState.getInstance().getAllTracksFiles().getTracksFileForTrack(mCurrentTrack);

							if (tracksFile != null && tracksFile.hasFile())
								setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
							else
								setTrackFileInformationVisibility(false);
						}
					}

					// Returning true marks every click as handled, including ids not listed above.
					return true;
				}
			});

			optionsMenu.show();
		}
		catch (NoClassDefFoundError e)
		{
		}
	}

	public void showSegments()
	{
		// Opens the segments screen for this track. If the index is null, the extra is null.
		Intent intentSegments = new Intent(getActivity(), SegmentsActivity.class);
		intentSegments.putExtra("EXTRA_TRACK_INDEX", mCurrentTrack != null ? mCurrentTrack.toString() : null);
		startActivity(intentSegments);
	}

	/* Showing track. */
	public void showTrack()
	{
		final TracksFile tracksFile = getTracksFile();
		final Track track = getTrack();

		// Called before the null check so the floating button is hidden as well when the track or
		// file is gone.
		updateFabExportUpload();

		if (tracksFile == null || track == null)
		{
			// Without a track or file the whole track layout is hidden and none of the views below
			// are touched.
			mRelativeLayoutTrack.setVisibility(View.GONE);
			return;
		}

		mRelativeLayoutTrack.setVisibility(View.VISIBLE);

		Text.formatTextView(getActivity(), mTextViewStatisticsLengthValue, track.formatLength(true));
		Text.formatTextView(getActivity(), mTextViewStatisticsElevationGainValue, track.formatElevationGain(true, true));
		Text.formatTextView(getActivity(), mTextViewStatisticsElevationLossValue, track.formatElevationLoss(true, true));
		Text.formatTextView(getActivity(), mTextViewStatisticsElevationDifferenceValue, track.formatElevationDifference(true, true));

		// Made visible again before the check, because an earlier showTrack may have hidden it.
		// With channel 0 data present it is filled, otherwise it is hidden.
		mLinearLayoutStatisticsElevationLengths.setVisibility(View.VISIBLE);

		if (track.hasData(0))
			Text.formatTextView(getActivity(), mTextViewStatisticsElevationLengthsValue, track.formatLengthsElevation(true));
		else
			mLinearLayoutStatisticsElevationLengths.setVisibility(View.GONE);

		// The time rows (start, end, duration, pace) are filled only if the track has time data,
		// and hidden together otherwise.
		if (track.hasTimeData())
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsStartTimeValue, track.getStartTime(getActivity()));
			Text.formatTextView(getActivity(), mTextViewStatisticsEndTimeValue, track.getEndTime(getActivity()));
			Text.formatTextView(getActivity(), mTextViewStatisticsDurationValue, track.formatDuration());
			Text.formatTextView(getActivity(), mTextViewStatisticsDurationMovementValue, track.formatDurationMovement());
			Text.formatTextView(getActivity(), mTextViewStatisticsPaceValue, track.formatPace());
			Text.formatTextView(getActivity(), mTextViewStatisticsPaceMovementValue, track.formatPaceMovement());
		}
		else
		{
			mLinearLayoutStatisticsStartTime.setVisibility(View.GONE);
			mLinearLayoutStatisticsEndTime.setVisibility(View.GONE);
			mLinearLayoutStatisticsDuration.setVisibility(View.GONE);
			mLinearLayoutStatisticsDurationMovement.setVisibility(View.GONE);
			mLinearLayoutStatisticsPace.setVisibility(View.GONE);
			mLinearLayoutStatisticsPaceMovement.setVisibility(View.GONE);
		}

		// The four speed rows depend on channel 1. The max speed change row shows formatDataMax of
		// channel 3, but it is still shown or hidden by the channel 1 check.
		if (track.hasData(1))
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgSpeedValue, track.formatDataAvg(1, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgSpeedMovementValue, track.formatSpeedMovementAvg(true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxSpeedValue, track.formatDataMax(1, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxSpeedChangeValue, track.formatDataMax(3, true, true));
		}
		else
		{
			mLinearLayoutStatisticsAvgSpeed.setVisibility(View.GONE);
			mLinearLayoutStatisticsAvgSpeedMovement.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxSpeed.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxSpeedChange.setVisibility(View.GONE);
		}

		// Each of channels 4 to 7 controls its own average and maximum rows. If a channel has no
		// data, both of its rows are hidden.
		if (track.hasData(4))
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgCadenceValue, track.formatDataAvg(4, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxCadenceValue, track.formatDataMax(4, true, true));
		}
		else
		{
			mLinearLayoutStatisticsAvgCadence.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxCadence.setVisibility(View.GONE);
		}

		if (track.hasData(5))
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgHeartrateValue, track.formatDataAvg(5, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxHeartrateValue, track.formatDataMax(5, true, true));
		}
		else
		{
			mLinearLayoutStatisticsAvgHeartrate.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxHeartrate.setVisibility(View.GONE);
		}

		if (track.hasData(6))
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgPowerValue, track.formatDataAvg(6, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxPowerValue, track.formatDataMax(6, true, true));
		}
		else
		{
			mLinearLayoutStatisticsAvgPower.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxPower.setVisibility(View.GONE);
		}

		if (track.hasData(7))
		{
			Text.formatTextView(getActivity(), mTextViewStatisticsAvgTemperatureValue, track.formatDataAvg(7, true, true));
			Text.formatTextView(getActivity(), mTextViewStatisticsMaxTemperatureValue, track.formatDataMax(7, true, true));
		}
		else
		{
			mLinearLayoutStatisticsAvgTemperature.setVisibility(View.GONE);
			mLinearLayoutStatisticsMaxTemperature.setVisibility(View.GONE);
		}

		mTextViewTrackInformationNameValue.setText(Text.formatValue(getActivity(), track.mName));
		// The file path is the base URL so relative references in the description resolve against
		// the file's location. The description is unescaped twice so doubly escaped text shows as
		// markup, e.g. "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and then "<b>".
		mWebViewTrackInformationDescriptionValue.loadDataWithBaseURL("file://" + tracksFile.mFilePath,
				Text.formatHTMLValue(getActivity(), Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(track.mDesc))),
						Util.color2rgb(mItemBackgroundColors[1])), "text/html; charset=UTF-8", "UTF-8", null);
		// Links are taken from the raw description, not from the unescaped HTML. A click handler
		// is attached only if at least one link is found.
		ArrayList<String> links = Text.extractLinks(track.mDesc);

		if (links.size() > 0)
			Text.setLinksOnClickListener(getActivity(), mWebViewTrackInformationDescriptionValue, links);

		// Returning true from both overloads stops the WebView from navigating itself. The String
		// overload covers platform versions that call only that one.
		mWebViewTrackInformationDescriptionValue.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return true;
			}
		});

		// Coordinates and their share menus exist only for a track with at least one point.
		// Otherwise both fields show the not-available text and their click listeners are removed.
		if (track.mTrackPoints.size() > 0)
		{
			// Start.
			final LatLng startLatLng = track.getStartLatLng();
			// formatCoordinate may return several parts, depending on the coordinate format. They
			// are joined with single spaces, e.g. {"48.1", "11.5"} gives "48.1 11.5".
			String[] values = Unit.formatCoordinate(getActivity(), startLatLng);
			String text = values[0];

			for (int i = 1; i < values.length; i++)
				text += " " + values[i];

			// The start coordinate is underlined and drawn in the link color so it reads as
			// tappable. The listener below opens the share options.
			SpannableString content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
			mTextViewTrackInformationStartValue.setText(content);
			mTextViewTrackInformationStartValue.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog's item positions 0 to 3 map to share as text, share as a link,
					// copy, and open in a map search. The handler below depends on that order.
					CharSequence[] items =
					{
						getActivity().getString(R.string.dialog_button_share),
						getActivity().getString(R.string.dialog_button_share_as_link_to_app),
						getActivity().getString(R.string.dialog_button_copy_to_clipboard),
						getActivity().getString(R.string.dialog_button_show_in_google_maps)
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getString(R.string.dialog_options));
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int selected)
						{
							// Share as text.
							if (selected == 0)
							{
								String coordinate = mTextViewTrackInformationStartValue.getText().toString();

								// In LAT_LNG mode the spaces between parts become commas before
								// sharing, e.g. "48.1 11.5" becomes "48.1,11.5". Other coordinate
								// types are shared as shown.
								if (AppSettings.getInstance().mCoordinateType == CoordinateType.LAT_LNG)
									coordinate = coordinate.replace(" ", ",");

								Dialog.showShareTextDialog(getActivity(), coordinate);
							}

							// Share as link to app.
							else if (selected == 1)
							{
								// The link is built from the raw latitude and longitude doubles,
								// not from the formatted text. It is sent as plain text through
								// the system chooser.
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT, "https://share.example/loc?lat=" +
												startLatLng.latitude + "&lng=" + startLatLng.longitude);
								intent.setType("text/plain");
								getActivity().startActivity(Intent.createChooser(intent,
												getActivity().getString(R.string.dialog_button_share)));
							}

							// Copy to clipboard.
							else if (selected == 2)
							{
								// Copies exactly what the field shows, spaces included, under the
								// clip label "LatLng", and confirms with a long toast.
								ClipData clip = ClipData.newPlainText("LatLng", mTextViewTrackInformationStartValue.getText().toString());
								mClipboardManager.setPrimaryClip(clip);
								Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard),
												Toast.LENGTH_LONG).show();
							}

							// Show in Google Maps.
							else if (selected == 3)
							{
								// Opens an ACTION_VIEW intent with a map search query of the form
								// "latitude,longitude" taken from the raw doubles.
								Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
												"https://www.google.com/maps/search/?api=1&query=" + startLatLng.latitude + "," + startLatLng.longitude));
								startActivity(googleMapsIntent);
							}
						}
					});
					builder.show();
				}
			});

			// End.
			final LatLng endLatLng = track.getEndLatLng();
			values = Unit.formatCoordinate(getActivity(), endLatLng);
			text = values[0];

			for (int i = 1; i < values.length; i++)
				text += " " + values[i];

			content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
			mTextViewTrackInformationEndValue.setText(content);
			mTextViewTrackInformationEndValue.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CharSequence[] items =
					{
						getActivity().getString(R.string.dialog_button_share),
						getActivity().getString(R.string.dialog_button_share_as_link_to_app),
						getActivity().getString(R.string.dialog_button_copy_to_clipboard),
						getActivity().getString(R.string.dialog_button_show_in_google_maps)
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getString(R.string.dialog_options));
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int selected)
						{
							// Share as text.
							if (selected == 0)
							{
								String coordinate = mTextViewTrackInformationEndValue.getText().toString();

								if (AppSettings.getInstance().mCoordinateType == CoordinateType.LAT_LNG)
									coordinate = coordinate.replace(" ", ",");

								Dialog.showShareTextDialog(getActivity(), coordinate);
							}

							// Share as link to app.
							else if (selected == 1)
							{
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT, "https://share.example/loc?lat=" +
												endLatLng.latitude + "&lng=" + endLatLng.longitude);
								intent.setType("text/plain");
								getActivity().startActivity(Intent.createChooser(intent,
												getActivity().getString(R.string.dialog_button_share)));
							}

							// Copy to clipboard.
							else if (selected == 2)
							{
								ClipData clip = ClipData.newPlainText("LatLng", mTextViewTrackInformationEndValue.getText().toString());
								mClipboardManager.setPrimaryClip(clip);
								Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_success_copy_to_clipboard),
												Toast.LENGTH_LONG).show();
							}

							// Show in Google Maps.
							else if (selected == 3)
							{
								Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
												"https://www.google.com/maps/search/?api=1&query=" + endLatLng.latitude + "," + endLatLng.longitude));
								startActivity(googleMapsIntent);
							}
						}
					});
					builder.show();
				}
			});
		}
		else
		{
			mTextViewTrackInformationStartValue.setText(getActivity().getString(R.string.other_not_available));
			mTextViewTrackInformationStartValue.setOnClickListener(null);
			mTextViewTrackInformationEndValue.setText(getActivity().getString(R.string.other_not_available));
			mTextViewTrackInformationEndValue.setOnClickListener(null);
		}

		// The point and segment counts are the sizes of the track's lists, shown as plain numbers.
		mTextViewTrackInformationPointsCountValue.setText(String.valueOf(track.mTrackPoints.size()));
		mTextViewTrackInformationSegmentsCountValue.setText(String.valueOf(track.mSegments.size()));
		mTextViewTrackInformationTrackTypeValue.setText(track.getTrackTypeString(getActivity()));
		mTextViewTrackInformationCommentValue.setText(Text.formatValue(getActivity(), track.mCmt));

		// Links are resolved relative to the tracks file path, then joined with newlines and no
		// trailing newline: three links a, b and c give "a\nb\nc".
		ArrayList<String> localLinks = Text.resolveLocalLinks(tracksFile.mFilePath, track.mLinks);
		String linksText = "";

		for (int i = 0; i < localLinks.size(); i++)
			linksText += localLinks.get(i) + ((i < localLinks.size() - 1) ? "\n" : "");

		if (localLinks.size() > 0)
		{
			Text.setLinksOnClickListener(getActivity(), mTextViewTrackInformationLinksValue, localLinks);
			SpannableString content = new SpannableString(linksText);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			content.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, content.length(), 0);
			mTextViewTrackInformationLinksValue.setText(content);
		}
		else
		{
			mTextViewTrackInformationLinksValue.setText(getString(R.string.other_not_available));
		}

		// Hide unnecessary GPX specific tags for other file types.
		if (tracksFile.mFileType == TrackFileType.GPX || tracksFile.mFileType == TrackFileType.NONE)
		{
			mTextViewTrackInformationSourceValue.setText(Text.formatValue(getActivity(), track.mSrc));
			mTextViewTrackInformationNumberValue.setText(Text.formatValue(getActivity(), track.mNumber));
			mTextViewTrackInformationTypeValue.setText(Text.formatValue(getActivity(), track.mType));
		}
		else
		{
			mLinearLayoutTrackInformationSource.setVisibility(View.GONE);
			mLinearLayoutTrackInformationNumber.setVisibility(View.GONE);
			mLinearLayoutTrackInformationType.setVisibility(View.GONE);
		}

		// Show preview for this track.
		showPreview(track);

		// Show graphs for this track.
		showGraphs(track);

		// Update items background colors for info elements.
		updateItemsBackgroundColors(mLinearLayoutsTrackInformation);

		// Showing corresponding file info.
		if (tracksFile.hasFile())
		{
			// The file-information section is filled only when the track comes from a real file.
			// Its visibility then follows the same setting that the menu toggle changes.
			showTrackFileInformation(tracksFile);
			setTrackFileInformationVisibility(AppSettings.getInstance().mTrackInfoShowFileInfo);
		}
		else
		{
			setTrackFileInformationVisibility(false);
		}

		// Show images.
		showImages(tracksFile, track);
	}

	private void showPreview(Track track)
	{
		// The stored preview bytes are decoded again on each call. Turning previews off in the
		// settings hides the image even if a preview is stored.
		if (track.mPreview != null && AppSettings.getInstance().mShowTrackPreview)
		{
			mImageViewPreview.setVisibility(View.VISIBLE);
			mDecodedPreview = BitmapFactory.decodeStream(new ByteArrayInputStream(track.mPreview.toByteArray()));
			mImageViewPreview.setImageBitmap(mDecodedPreview);
		}
		else
		{
			mImageViewPreview.setVisibility(View.GONE);
		}
	}

	private void showGraphs(Track track)
	{
		// Counts the graphs actually shown so the whole graphs section can be hidden when none is
		// shown.
		int graphsCount = 0;

		if (AppSettings.getInstance().mShowTrackGraph)
		{
			// The && binds tighter than ||, so the graph shows when channel 0 has data, or when
			// channel 1 has data and speed in graphs is enabled. Example: no channel 0 data,
			// channel 1 present, speed setting off gives a hidden graph.
			if (track.mGraphElevationSpeed != null &&
					(track.hasData(0) || track.hasData(1) && AppSettings.getInstance().mSpeedInGraph))
			{
				showGraph(mRelativeLayoutGraphElevationSpeed, mImageViewGraphElevationSpeed,
						mImageViewGraphElevationSpeedZoom, track.mGraphElevationSpeed);
				graphsCount++;
			}
			else
			{
				mRelativeLayoutGraphElevationSpeed.setVisibility(View.GONE);
			}

			// Same rule for channels 2 and 3: channel 2 alone is enough, and channel 3 counts only
			// with the speed setting on.
			if (track.mGraphElevationChangeSpeedChange != null &&
					(track.hasData(2) || track.hasData(3) && AppSettings.getInstance().mSpeedInGraph))
			{
				showGraph(mRelativeLayoutGraphElevationChangeSpeedChange, mImageViewGraphElevationChangeSpeedChange,
						mImageViewGraphElevationChangeSpeedChangeZoom, track.mGraphElevationChangeSpeedChange);
				graphsCount++;
			}
			else
			{
				mRelativeLayoutGraphElevationChangeSpeedChange.setVisibility(View.GONE);
			}

			// The cadence/heartrate and power/temperature graphs are shown whenever their byte
			// stream exists. Data channels are not rechecked here.
			if (track.mGraphCadenceHeartrate != null)
			{
				showGraph(mRelativeLayoutGraphCadenceHeartrate, mImageViewGraphCadenceHeartrate,
						mImageViewGraphCadenceHeartrateZoom, track.mGraphCadenceHeartrate);
				graphsCount++;
			}
			else
			{
				mRelativeLayoutGraphCadenceHeartrate.setVisibility(View.GONE);
			}

			if (track.mGraphPowerTemperature != null)
			{
				showGraph(mRelativeLayoutGraphPowerTemperature, mImageViewGraphPowerTemperature,
						mImageViewGraphPowerTemperatureZoom, track.mGraphPowerTemperature);
				graphsCount++;
			}
			else
			{
				mRelativeLayoutGraphPowerTemperature.setVisibility(View.GONE);
			}
		}

		if (graphsCount > 0)
			mLinearLayoutGraphsSection.setVisibility(View.VISIBLE);
		else
			mLinearLayoutGraphsSection.setVisibility(View.GONE);
	}

	private void showGraph(RelativeLayout relativeLayoutGraph, final ImageView imageViewGraph, ImageView imageViewGraphZoom,
			ByteArrayOutputStream graph)
	{
		// Graph type passed to the graph activity.
		final int graphType = imageViewGraph == mImageViewGraphElevationChangeSpeedChange ? 1 :
				imageViewGraph == mImageViewGraphCadenceHeartrate ? 2 :
				imageViewGraph == mImageViewGraphPowerTemperature ? 3 : 0;

		// One listener is shared by the graph image and its zoom button. It opens GraphActivity
		// with the track index and the graph kind above.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mCurrentTrack != null)
				{
					Intent intent = new Intent(getActivity(), GraphActivity.class);
					intent.putExtra("EXTRA_TRACK_INDEX", mCurrentTrack.toString());
					intent.putExtra("EXTRA_GRAPH_TYPE", graphType);
					startActivity(intent);
				}
			}
		};

		try
		{
			mDecodedGraph = BitmapFactory.decodeStream(new ByteArrayInputStream(graph.toByteArray()));
			imageViewGraph.setImageBitmap(mDecodedGraph);
			imageViewGraph.setOnClickListener(onClickListener);
			// The width can only be set after layout. The listener removes itself only once the
			// activity is present, so the resize runs once against the display width.
			imageViewGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					FragmentActivity activity = getActivity();

					if (activity != null)
					{
						imageViewGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						resizeImageViewGraph(imageViewGraph, Util.getDisplaySize(activity).x);
					}
				}
			});
			imageViewGraphZoom.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
			imageViewGraphZoom.setOnClickListener(onClickListener);
			relativeLayoutGraph.setVisibility(View.VISIBLE);
		}
		catch (OutOfMemoryError e) { }
	}

	public void takeScreenshot()
	{
		if (mCurrentTrack != null)
		{
			final Track track = getTrack();

			if (track != null)
			{
				// Item positions are fixed: 0 saves to the default screenshots folder, 1 lets the
				// user pick a folder, and 2 shares the image.
				final CharSequence[] items =
				{
					getString(R.string.dialog_button_save),
					getString(R.string.dialog_button_save_to),
					getString(R.string.dialog_button_share)
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.main_activity_menu_take_screenshot));
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int selected)
					{
						// Save image to default directory.
						if (selected == 0)
						{
							// The default folders are filled in once without the
							// permission-dependent flag so mScreenshotsDir is set for building the
							// path. The listener sets them again with true once access is
							// available.
							if (!AppSettings.getInstance().isDirsSet()) {
								AppSettings.getInstance().setDefaultDirs(false);
							}
							// Example: screenshots folder "/storage/Shots" and track "Ride" give
							// "/storage/Shots/Ride.jpg". The name goes through trackNameToFileName
							// first.
							final String filePath = AppSettings.getInstance().mScreenshotsDir + File.separator +
											FileSystem.trackNameToFileName(getActivity(), track.mName) + ".jpg";

							RequestPermissionsWrapper.OnPermissionListener onPermissionListener =
											new RequestPermissionsWrapper.OnPermissionListener()
							{
								@Override
								public void onPermission()
								{
									if (!AppSettings.getInstance().isDirsSet())
										AppSettings.getInstance().setDefaultDirs(true);

									screenshotImageSave(filePath);
								}
							};

							// From API level 30, writing to shared storage needs all-files access.
							// Without it, the app's settings page for that access is opened; with
							// it, the file is saved at once.
							if (Build.VERSION.SDK_INT >= 30)
							{
								if (!Environment.isExternalStorageManager())
								{
									try
									{
										Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
										intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer", null));
										// The target file is kept in mSaveScreenshotFile so the
										// activity-result handler can save it once the user
										// returns. The result arrives later, so setting the field
										// after this call still works.
										startActivityForResult(intent, 1019);
										mSaveScreenshotFile = new File(filePath);
									}
									catch (Exception e)
									{
										// If the settings screen cannot be opened, the save is
										// tried directly instead of being dropped.
										onPermissionListener.onPermission();
									}
								}
								else
								{
									onPermissionListener.onPermission();
								}
							}
							else
							{
								// Below API level 30, the runtime storage permission request
								// decides when onPermissionListener runs. The listener is passed
								// in two argument positions.
								mRequestPermissionsWrapper.requestReadWriteStoragePermission(
												getActivity(), onPermissionListener, null, onPermissionListener);
							}
						}

						// Save image to user defined directory.
						else if (selected == 1)
						{
							screenshotImageSaveTo();
						}

						// Share image.
						else if (selected == 2)
						{
							// Shared screenshots go into the app's disk-cache share folder under a
							// name derived from the track.
							String dir = DiskCache.getMapImagesShareDir(getActivity());
							String fileName = FileSystem.trackNameToFileName(getActivity(), track.mName) + ".jpg";
							screenshotShare(dir, fileName);
						}
					}
				});
				builder.show();
			}
		}
	}

	/* Toggle whether to show or hide the item. */
	public void toggleShowItem()
	{
		// Visibility can be changed only where the base class allows it. Otherwise it shows its
		// own error.
		if (canShowHideTracksWaypoints())
		{
			Track track = getTrack();
			TracksFile tracksFile = getTracksFile();

			if (tracksFile != null && track != null)
			{
				// The flipped visibility is saved to the cache at once and passed to
				// onTrackVisibilityChanged. The title then shows the combined track and file
				// visibility.
				track.mVisible = !track.mVisible;
				tracksFile.saveToCache(getContext(), false);
				onTrackVisibilityChanged(track.mVisible);

				if (getActivity() instanceof InfoBaseActivity)
					((InfoBaseActivity) getActivity()).setTitle(track.mName, track.mVisible && tracksFile.mTracksVisible);

				// Set eye icon color and tint.
				mImageViewShow.setColorFilter(track.mVisible ? AppSettings.getInstance().getColor(R.attr.menu_item_enabled) :
								AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
				mImageViewShow.setImageDrawable(track.mVisible ? MainApplication.getAppContext().getDrawable(2131231737) :
								MainApplication.getAppContext().getDrawable(2131230966));
			}
		}
		else
			showCanShowHideTracksWaypointsError();
	}

	public void updateFabExportUpload()
	{
		TracksFile tracksFile = getTracksFile();
		Track track = getTrack();

		if (tracksFile != null && track != null)
		{
			// Export modified track.
			if ((tracksFile.mMetadataModified || track.mMetadataModified || track.mDataModified) && canShowEditButtons())
			{
				mFabExportUpload.setImageDrawable(getActivity().getDrawable(2131231728));
				mFabExportUpload.setTag("FAB_STATE_EXPORT");

				// show() is called only when the button is not on screen, so an already visible
				// button is not animated again.
				if (!mFabExportUpload.isShown())
					mFabExportUpload.show();

				return;
			}

			// Upload track to Trackbook.
			if (!tracksFile.isTrackbookTracksFile() && AppSettings.getInstance().isLoggedInTrackbook() &&
					AppState.getInstance().mOnlineServices)
			{
				mFabExportUpload.setImageDrawable(getActivity().getDrawable(2131231754));
				mFabExportUpload.setTag("FAB_STATE_UPLOAD");

				if (!mFabExportUpload.isShown())
					mFabExportUpload.show();

				return;
			}
		}

		// Reached when the track or file is missing or neither condition applies, so the button is
		// hidden.
		mFabExportUpload.hide();
	}

	/* Reverse the direction of the track. */
	private void reverseDirection()
	{
		final TracksFile tracksFile = getTracksFile();

		// Reversing needs edit rights, is refused with a dialog for Trackbook files, and is
		// ignored while a reverse task is running.
		if (canShowEditButtons())
		{
			if (!tracksFile.isTrackbookTracksFile())
			{
				if (mReverseDirectionTrackTask == null || mReverseDirectionTrackTask.getStatus() != AsyncTask.Status.RUNNING)
				{
					// Wrapped in a callback so it runs only after the user confirms. The track is
					// looked up again at that moment.
					SimpleCallback simpleCallback = new SimpleCallback()
					{
						@Override
						public void call()
						{
							final Track track = getTrack();

							mReverseDirectionTrackTask = new ReverseDirectionTrackTask(getActivity(), track);
							mReverseDirectionTrackTask.setOnSuccessListener(new ReverseDirectionTrackTask.OnCompleteListener()
							{
								@Override
								public void onComplete()
								{
									// Update main activity.
									AppState.getInstance().mMainActivity.mRedrawMarkers = true;
									// The main activity redraws its markers and regenerates its
									// graphs because the start and end have swapped.
									AppState.getInstance().mMainActivity.mRegenerateGraphs = true;

									onReverseDirectionTrackSuccess(tracksFile);

									// Reprocessing and redrawing here happen only while the
									// fragment still has an activity.
									if (getActivity() != null)
										executeProcessTrack(track);
								}
							});

							mReverseDirectionTrackTask.execute();
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.dialog_confirm_reverse_direction);
					builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							simpleCallback.call();
						}
					});
					builder.setNegativeButton(R.string.dialog_button_no, null);
					builder.show();
				}
			}
			else
				Dialog.showOkDialog(getActivity(), R.string.dialog_trackbook_cannot_perform_action_trackbook_track);
		}
	}

	/* Add elevation data from an online source. */
	private void addElevationData()
	{
		final TracksFile tracksFile = getTracksFile();

		if (canShowEditButtons())
		{
			// Adding elevation is allowed only with edit rights, on a file that is not a Trackbook
			// file, with network access, and when no elevation task is running.
			if (!tracksFile.isTrackbookTracksFile())
			{
				if (!Connectivity.isConnected(getActivity()))
				{
					Dialog.showOkDialog(getActivity(), R.string.dialog_not_connected_to_internet);
					return;
				}

				if (mAddTrackElevationTask == null || mAddTrackElevationTask.getStatus() != AsyncTask.Status.RUNNING)
				{
					// Captured once for the overwrite check and the task. The success handler
					// looks the track up again before redrawing.
					final Track track = getTrack();

					SimpleCallback simpleCallback = new SimpleCallback()
					{
						@Override
						public void call()
						{
							mAddTrackElevationTask = new AddTrackElevationTask(getActivity(), track);
							mAddTrackElevationTask.setOnSuccessListener(new AddTrackElevationTask.OnCompleteListener()
							{
								@Override
								public void onComplete()
								{
									// The completion callback may run off the main thread, so
									// redrawing and reprocessing are posted to the UI thread, and
									// only while the fragment still has an activity.
									final Track track = getTrack();

									// Regenerate the graphs in main activity.
									AppState.getInstance().mMainActivity.mRegenerateGraphs = true;

									if (TrackInfoFragment.this.getActivity() != null)
									{
										TrackInfoFragment.this.getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												showTrack();
												executeProcessTrack(track);
											}
										});
									}
								}
							});
							mAddTrackElevationTask.setOnFailureListener(new AddTrackElevationTask.OnFailureListener()
							{
								@Override
								public void onFailure(final String message)
								{
									// A failure message is shown only while the app is in the
									// foreground and the fragment is attached. Otherwise it is
									// dropped.
									if (mIsApplicationInForeground && TrackInfoFragment.this.getActivity() != null)
									{
										TrackInfoFragment.this.getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												Dialog.showOkDialog(TrackInfoFragment.this.getActivity(), message);
											}
										});
									}
								}
							});
							mAddTrackElevationTask.execute();
						}
					};

					// If channel 0 already has data the user must confirm the overwrite. A track
					// without it gets elevation added straight away.
					if (track != null && track.hasData(0))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.dialog_add_elevation_data_overwrite);
						builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								simpleCallback.call();
							}
						});
						builder.setNegativeButton(R.string.dialog_button_no, null);
						builder.show();
					}
					else
					{
						simpleCallback.call();
					}
				}
			}
			else
				Dialog.showOkDialog(getActivity(), R.string.dialog_trackbook_cannot_perform_action_trackbook_track);
		}
	}

	private void resizeImageViewGraph(ImageView imageView, int displayWidth)
	{
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = displayWidth;
		// Aspect ratio of an image is 2.6:1.
		params.height = (int) (params.width / 2.6);
		imageView.setLayoutParams(params);
	}

	@Override
	public Bitmap drawViewToBitmap(View view)
	{
		// Hide unnecessary UI elements.
		boolean fabExportUploadVisible = mFabExportUpload.isShown();
		// Each hideable control's visibility is recorded first, so only controls that were visible
		// are shown again after the capture. The button uses isShown, which also takes its parents
		// into account.
		boolean imageViewGraphElevationSpeedZoomVisible = mImageViewGraphElevationSpeedZoom.getVisibility() == View.VISIBLE;
		boolean imageViewGraphElevationChangeSpeedChangeZoomVisible = mImageViewGraphElevationChangeSpeedChangeZoom.getVisibility() == View.VISIBLE;
		boolean imageViewGraphCadenceHeartrateZoomVisible = mImageViewGraphCadenceHeartrateZoom.getVisibility() == View.VISIBLE;
		boolean imageViewGraphPowerTemperatureZoomVisible = mImageViewGraphPowerTemperatureZoom.getVisibility() == View.VISIBLE;

		boolean imageViewTrackInformationNameEditVisible = mImageViewTrackInformationNameEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationDescriptionEditVisible = mImageViewTrackInformationDescriptionEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationCommentEditVisible = mImageViewTrackInformationCommentEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationSourceEditVisible = mImageViewTrackInformationSourceEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationNumberEditVisible = mImageViewTrackInformationNumberEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationTypeEditVisible = mImageViewTrackInformationTypeEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackInformationLinksEditVisible = mImageViewTrackInformationLinksEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationNameEditVisible = mImageViewTrackFileInformationNameEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationDescriptionEditVisible = mImageViewTrackFileInformationDescriptionEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationCreatorEditVisible = mImageViewTrackFileInformationCreatorEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationAuthorEditVisible = mImageViewTrackFileInformationAuthorEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationCopyrightEditVisible = mImageViewTrackFileInformationCopyrightEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationUtcTimeEditVisible = mImageViewTrackFileInformationUtcTimeEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationKeywordsEditVisible = mImageViewTrackFileInformationKeywordsEdit.getVisibility() == View.VISIBLE;
		boolean imageViewTrackFileInformationLinksEditVisible = mImageViewTrackFileInformationLinksEdit.getVisibility() == View.VISIBLE;

		// The floating button, zoom buttons and edit buttons are removed from the capture so the
		// screenshot shows only the track data.
		mFabExportUpload.setVisibility(View.GONE);
		mImageViewGraphElevationSpeedZoom.setVisibility(View.GONE);
		mImageViewGraphElevationChangeSpeedChangeZoom.setVisibility(View.GONE);
		mImageViewGraphCadenceHeartrateZoom.setVisibility(View.GONE);
		mImageViewGraphPowerTemperatureZoom.setVisibility(View.GONE);

		mImageViewTrackInformationNameEdit.setVisibility(View.GONE);
		mImageViewTrackInformationDescriptionEdit.setVisibility(View.GONE);
		mImageViewTrackInformationCommentEdit.setVisibility(View.GONE);
		mImageViewTrackInformationSourceEdit.setVisibility(View.GONE);
		mImageViewTrackInformationNumberEdit.setVisibility(View.GONE);
		mImageViewTrackInformationTypeEdit.setVisibility(View.GONE);
		mImageViewTrackInformationLinksEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationNameEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationCreatorEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationAuthorEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.GONE);
		mImageViewTrackFileInformationLinksEdit.setVisibility(View.GONE);

		// Screenshot.
		Bitmap bitmap = Util.drawViewToBitmap(view);

		// Restore the visibility.
		if (fabExportUploadVisible)
			mFabExportUpload.setVisibility(View.VISIBLE);

		if (imageViewGraphElevationSpeedZoomVisible)
			mImageViewGraphElevationSpeedZoom.setVisibility(View.VISIBLE);

		if (imageViewGraphElevationChangeSpeedChangeZoomVisible)
			mImageViewGraphElevationChangeSpeedChangeZoom.setVisibility(View.VISIBLE);

		if (imageViewGraphCadenceHeartrateZoomVisible)
			mImageViewGraphCadenceHeartrateZoom.setVisibility(View.VISIBLE);

		if (imageViewGraphPowerTemperatureZoomVisible)
			mImageViewGraphPowerTemperatureZoom.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationNameEditVisible)
			mImageViewTrackInformationNameEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationDescriptionEditVisible)
			mImageViewTrackInformationDescriptionEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationCommentEditVisible)
			mImageViewTrackInformationCommentEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationSourceEditVisible)
			mImageViewTrackInformationSourceEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationNumberEditVisible)
			mImageViewTrackInformationNumberEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationTypeEditVisible)
			mImageViewTrackInformationTypeEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackInformationLinksEditVisible)
			mImageViewTrackInformationLinksEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationNameEditVisible)
			mImageViewTrackFileInformationNameEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationDescriptionEditVisible)
			mImageViewTrackFileInformationDescriptionEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationCreatorEditVisible)
			mImageViewTrackFileInformationCreatorEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationAuthorEditVisible)
			mImageViewTrackFileInformationAuthorEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationCopyrightEditVisible)
			mImageViewTrackFileInformationCopyrightEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationUtcTimeEditVisible)
			mImageViewTrackFileInformationUtcTimeEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationKeywordsEditVisible)
			mImageViewTrackFileInformationKeywordsEdit.setVisibility(View.VISIBLE);

		if (imageViewTrackFileInformationLinksEditVisible)
			mImageViewTrackFileInformationLinksEdit.setVisibility(View.VISIBLE);

		return bitmap;
	}

	/**
	 * Builds the track preview in the background and shows it when done. A progress dialog is
	 * shown while it runs. Its fields hold the track and index captured when regeneratePreview
	 * started it.
	 */
	private class RegeneratePreviewTask extends AsyncTask<Boolean, String, Void>
	{
		private GlobalTracksFilesIndex mTrackIndex = null;
		private Track mTrack = null;
		private ProgressDialog mProgressDialog = null;

		public RegeneratePreviewTask(Track track, GlobalTracksFilesIndex trackIndex)
		{
			mTrack = track;
			mTrackIndex = trackIndex;
		}

		/**
		 * Cancels the dialog only while the fragment is attached and its activity is neither
		 * finishing nor destroyed. Any exception is swallowed so a closing screen cannot fail
		 * here.
		 */
		private void cancelProgressDialog()
		{
			try
			{
				if (isAdded() && getActivity() != null && !getActivity().isFinishing())
				{
					// Activity.isDestroyed exists only from API level 17. Below that the check is
					// skipped rather than called.
					if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
					{
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mProgressDialog.cancel();
								}
							});
						}
					}
				}
			}
			catch (Exception e) {}
		}

		@Override
		public Void doInBackground(Boolean... args)
		{
			if (getActivity() != null)
			{
				// Pending fragment transactions must be run on the main thread, so the call is
				// posted there. It is not awaited: the preview work below can start before it
				// runs.
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
						{
							if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
							{
								FragmentManager fragmentManager = null;

								try
								{
									// getParentFragmentManager throws IllegalStateException when
									// the fragment is not attached to a manager. That case is
									// caught, and no transactions are run.
									fragmentManager = getParentFragmentManager();
								}
								catch (IllegalStateException e) { }

								if (fragmentManager != null)
								{
									fragmentManager.executePendingTransactions();
								}
							}
						}
					}
				});
			}

			// The same liveness checks are repeated before the heavy work, since the fragment may
			// have been detached while the posted task ran.
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					// The progress message is set through publishProgress, which delivers it to
					// onProgressUpdate on the main thread.
					publishProgress(getString(R.string.dialog_generating_previews));

					// generatePreview fills the track's preview at the display size. Showing it is
					// posted to the UI thread after the checks pass again. If memory runs out, the
					// preview is left as it was and the method returns.
					try
					{
						if (mTrack != null)
						{
							Point displaySize = Util.getDisplaySize(getActivity());
							mTrack.generatePreview(mTrack.getTracksFile(), displaySize, mTrackIndex);
						}

						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
						{
							if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
							{
								if (getActivity() != null)
								{
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											showPreview(mTrack);
										}
									});
								}
							}
						}
					}
					catch (OutOfMemoryError e) {}
				}
			}

			return null;
		}

		@Override
		public void onPreExecute()
		{
			// onPreExecute already runs on the main thread, so the posted dialog is created
			// immediately. If the checks fail, mProgressDialog stays null, which the later null
			// checks allow for.
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Displays an indeterminate progress dialog while generating previews.
							mProgressDialog = ProgressDialog.show(TrackInfoFragment.this.getActivity(), getString(R.string.dialog_please_wait),
											getString(R.string.dialog_please_wait), true);
						}
					});
				}
			}
		}

		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);

			// Only a dialog that exists is updated, and only while the activity is alive. This
			// task's one message is the preview-generation text.
			if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() &&
					(Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed()) && mProgressDialog != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						mProgressDialog.setMessage(values[0]);
					}
				});
			}
		}

		/**
		 * Cancelled and completed runs both just close the dialog. The preview itself is shown
		 * from doInBackground.
		 */
		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}

		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
	}

	/**
	 * Same structure as RegeneratePreviewTask, but it calls generateGraphs with the activity and
	 * then showGraphs. It is started by regenerateGraphs and by ProcessTrackTask through that
	 * method.
	 */
	private class RegenerateGraphTask extends AsyncTask<Boolean, String, Void>
	{
		private Track mTrack = null;
		private ProgressDialog mProgressDialog = null;

		public RegenerateGraphTask(Track track)
		{
			mTrack = track;
		}

		private void cancelProgressDialog()
		{
			try
			{
				if (isAdded() && getActivity() != null && !getActivity().isFinishing())
				{
					if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
					{
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mProgressDialog.cancel();
								}
							});
						}
					}
				}
			}
			catch (Exception e) {}
		}

		@Override
		public Void doInBackground(Boolean... args)
		{
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
						{
							if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
							{
								FragmentManager fragmentManager = null;

								try
								{
									fragmentManager = getParentFragmentManager();
								}
								catch (IllegalStateException e) { }

								if (fragmentManager != null)
								{
									fragmentManager.executePendingTransactions();
								}
							}
						}
					}
				});
			}

			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					publishProgress(getString(R.string.dialog_generating_graphs));

					try
					{
						if (mTrack != null)
						{
							Point displaySize = Util.getDisplaySize(getActivity());
							// Graphs are drawn at the display size. showGraphs then reads the
							// track's graph streams that this call fills.
							mTrack.generateGraphs(mTrack.getTracksFile(), displaySize, getActivity());
						}

						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
						{
							if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
							{
								if (getActivity() != null)
								{
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											showGraphs(mTrack);
										}
									});
								}
							}
						}
					}
					catch (OutOfMemoryError e) {}
				}
			}

			return null;
		}

		@Override
		public void onPreExecute()
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Displays an indeterminate progress dialog while generating graphs.
							mProgressDialog = ProgressDialog.show(TrackInfoFragment.this.getActivity(), getString(R.string.dialog_please_wait),
											getString(R.string.dialog_please_wait), true);
						}
					});
				}
			}
		}

		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);

			if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() &&
					(Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed()) && mProgressDialog != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						mProgressDialog.setMessage(values[0]);
					}
				});
			}
		}

		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}

		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
	}

	private void executeProcessTrack(Track track)
	{
		// A request made while a process task is running is dropped, not queued. The running task
		// then decides what is shown.
		if (mProcessTrackTask == null || mProcessTrackTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			mProcessTrackTask = new ProcessTrackTask(track);
			mProcessTrackTask.execute();
		}
	}

	/**
	 * Smooths the track data when the setting asks for it, then regenerates graphs and refreshes
	 * all values on the main thread. It is started after exports, reversal and elevation changes.
	 */
	private class ProcessTrackTask extends AsyncTask<Boolean, String, Void>
	{
		private Track mTrack = null;
		private ProgressDialog mProgressDialog = null;

		public ProcessTrackTask(Track track)
		{
			mTrack = track;
		}

		private void cancelProgressDialog()
		{
			try
			{
				if (isAdded() && getActivity() != null && !getActivity().isFinishing())
				{
					if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
					{
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mProgressDialog.cancel();
								}
							});
						}
					}
				}
			}
			catch (Exception e) {}
		}

		@Override
		public Void doInBackground(Boolean... args)
		{
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
						{
							if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
							{
								FragmentManager fragmentManager = null;

								try
								{
									fragmentManager = getParentFragmentManager();
								}
								catch (IllegalStateException e) { }

								if (fragmentManager != null)
								{
									fragmentManager.executePendingTransactions();
								}
							}
						}
					}
				});
			}

			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					// Any smoothing setting above zero smooths the data in the background thread
					// before the UI is refreshed.
					if (AppSettings.getInstance().mSmoothTrackData > 0)
						mTrack.smoothData();

					if (getActivity() != null)
					{
						// regenerateGraphs runs first so a graph task can start. showTrack then
						// refreshes the values and shows whatever graphs are already stored.
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								regenerateGraphs();
								showTrack();
							}
						});
					}
				}
			}

			return null;
		}

		@Override
		public void onPreExecute()
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing())
			{
				if (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
				{
					// Same dialog setup as the other tasks. This task never calls publishProgress,
					// so the dialog keeps its initial please-wait text.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Displays an indeterminate progress dialog while processing the track.
							mProgressDialog = ProgressDialog.show(TrackInfoFragment.this.getActivity(), getString(R.string.dialog_please_wait),
											getString(R.string.dialog_please_wait), true);
						}
					});
				}
			}
		}

		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);

			if (!isCancelled() && getActivity() != null && !getActivity().isFinishing() &&
					(Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed()) && mProgressDialog != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						mProgressDialog.setMessage(values[0]);
					}
				});
			}
		}

		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}

		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
	}
}
