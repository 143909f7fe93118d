/*
 * Builds and shows the app's modal dialogs as static helpers. Each show method inflates a layout
 * or list adapter, fills it from the AppSettings, AppState and TrackbookState singletons, wires
 * listeners, and then either hands the user's choice to a callback from the caller or writes it
 * straight into AppSettings. Most dialogs keep their state in final locals captured by anonymous
 * listeners, so nothing is shared between calls except those singletons. Several settings dialogs
 * edit AppSettings live and rely on their cancel paths to restore a snapshot taken before showing.
 * The account dialog posts JSON from worker threads and sends every view update back through
 * runOnUiThread.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.ArrayRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.OnlineServicesActivity;
import com.velsarel.android.app.gpxviewer.adapter.OneRowAdapter;
import com.velsarel.android.app.gpxviewer.adapter.OneRowImageAdapter;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.OffTrackWarningVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.enumeration.WaypointNotificationVoiceNotificationType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.worker.UrlInputStreamThread;
import com.velsarel.android.app.gpxviewer.wrapper.MapWrapper;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import unnamed.ThemeTextColor;

/**
 * Holds no instance state: every member is static, so callers use Dialog.showX(...) directly, and
 * the only shared state is the app singletons each method reads or writes.
 */
public class Dialog extends DialogBase {

    /**
     * Endpoints for the account dialog. The register URL receives the create-account JSON body and
     * the login URL receives the login body; both are posted through UrlInputStreamThread with the
     * body as the last constructor argument.
     */
    public static final String TRACKBOOK_REGISTER_URL = "https://api.service.example/public/register";
    public static final String TRACKBOOK_LOGIN_URL = "https://api.service.example/public/login";

    /**
     * Result of the search dialog: the entered text plus a bit mask built from SEARCH_TRACKS_FLAG,
     * SEARCH_WAYPOINTS_FLAG and SEARCH_MAP_FLAG.
     */
    public static class SearchDialogOptions {
        public String mSearchText;
        /**
         * Zero when every checkbox was cleared. Test single bits with & rather than comparing for
         * equality, because several flags can be set together.
         */
        public int mSearchElementsFlag;

        public SearchDialogOptions(String searchText, int searchElementsFlag){
            mSearchText = searchText;
            mSearchElementsFlag = searchElementsFlag;
        }
    }

    /**
     * Working copy of the off-track voice settings while its dialog is open. The spinner and
     * checkbox write here, and only the OK button copies the values into AppSettings.
     */
    public static class OffTrackWarningVoiceNotification {
        public OffTrackWarningVoiceNotificationType mOffTrackWarningVoiceNotificationType;
        public boolean mOffTrackWarningVoiceNotificationSound;

        public OffTrackWarningVoiceNotification(OffTrackWarningVoiceNotificationType offTrackWarningVoiceNotificationType, boolean offTrackWarningVoiceNotificationSound){
            mOffTrackWarningVoiceNotificationType = offTrackWarningVoiceNotificationType;
            mOffTrackWarningVoiceNotificationSound = offTrackWarningVoiceNotificationSound;
        }
    }

    /**
     * Working copy of the waypoint voice settings, edited by the dialog's spinner and checkbox. It
     * is copied into AppSettings only on OK, so cancelling needs no restore step.
     */
    public static class WaypointNotificationVoiceNotification {
        public WaypointNotificationVoiceNotificationType mWaypointNotificationVoiceNotificationType;
        public boolean mWaypointNotificationVoiceNotificationSound;

        public WaypointNotificationVoiceNotification(WaypointNotificationVoiceNotificationType waypointNotificationVoiceNotificationType, boolean waypointNotificationVoiceNotificationSound){
            mWaypointNotificationVoiceNotificationType = waypointNotificationVoiceNotificationType;
            mWaypointNotificationVoiceNotificationSound = waypointNotificationVoiceNotificationSound;
        }
    }

    /**
     * Gson target for the login response. Each field is filled from the JSON key named in its
     * SerializedName annotation and stays null when that key is missing.
     */
    public static class TrackbookLogin {

        @SerializedName("token")
        public String mToken;
        @SerializedName("subscriptionId")
        public String mSubscriptionId;
        @SerializedName("msg")
        public String mMsg;
        /**
         * Arrives as a string; the login listener stores only the token and does not read it.
         */
        @SerializedName("settings")
        public String mSettings;
    }

    /**
     * Gson target for the register response and for both error responses. Only the msg key is
     * read, which is why the login failure path can reuse this class.
     */
    public static class TrackbookRegister {

        @SerializedName("msg")
        public String mMsg;
    }

    /**
     * Bundle the graph settings dialog returns on OK; the dialog itself writes none of these
     * values to AppSettings.
     */
    public static class GraphSettingsResult {
        public TrackGraphXAxis mTrackGraphXAxis;
        /**
         * Holds a track data code taken from axesInt, not the spinner position. Example: with
         * axesInt [0,1,2,4] and the fourth row picked, this holds 4.
         */
        public int mTrackMapGraphData;
        public boolean mGraphZooming;
        public boolean mGraphZoomYAxis;

        public GraphSettingsResult(TrackGraphXAxis trackGraphXAxis, int trackMapGraphData, boolean graphZooming, boolean graphZoomYAxis){
            mTrackGraphXAxis = trackGraphXAxis;
            mTrackMapGraphData = trackMapGraphData;
            mGraphZooming = graphZooming;
            mGraphZoomYAxis = graphZoomYAxis;
        }
    }

    /**
     * Gives the dialog's list 10 dp of padding on top and 15 dp at the bottom, converted to pixels
     * for the current display density. It needs the binding returned by show, so call it only
     * after the dialog is shown.
     */
    public static void setListPaddingInDialog(Context context, AlertDialog dialogBinding) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int top = Util.dpToPx(displayMetrics, 10);
        int bottom = Util.dpToPx(displayMetrics, 15);

        dialogBinding.getListView().setPadding(0, top, 0, bottom);
    }

    /**
     * Distinct bits so the search dialog can OR them into one int; no checkbox here uses the value
     * 2.
     */
    public static final int SEARCH_TRACKS_FLAG = 1;
    public static final int SEARCH_WAYPOINTS_FLAG = 4;
    public static final int SEARCH_MAP_FLAG = 8;

    /**
     * Shows a text field and three scope checkboxes, all checked at start. On OK it builds a
     * SearchDialogOptions from them; cancelling, or a null callback, produces no result.
     */
    public static void showSearchDialog(final ContextThemeWrapper contextThemeWrapper, final SimpleCallbackParam<SearchDialogOptions> onPositiveClickCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(R.string.dialog_search);

        final View view = View.inflate(contextThemeWrapper, R.layout.dialog_search_tracks_files_elements, null);

        final EditText input = (EditText) view.findViewById(R.id.editTextInput);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field starts empty, so this puts the cursor at position 0.
        input.setSelection(input.getText().length());

        final CheckBox checkBoxTracks = (CheckBox) view.findViewById(R.id.checkBoxTracks);
        checkBoxTracks.setChecked(true);

        final CheckBox checkBoxWaypoints = (CheckBox) view.findViewById(R.id.checkBoxWaypoints);
        checkBoxWaypoints.setChecked(true);

        final CheckBox checkBoxMap = (CheckBox) view.findViewById(R.id.checkBoxMap);
        checkBoxMap.setChecked(true);

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // Each checked box adds its flag. Example: tracks and map checked with
                    // waypoints cleared gives 1 | 8 = 9. The text is passed exactly as typed and
                    // may be empty.
                    SearchDialogOptions res = new SearchDialogOptions(
                        input.getText().toString(), (checkBoxTracks.isChecked() ? SEARCH_TRACKS_FLAG : 0) |
                                                    (checkBoxWaypoints.isChecked() ? SEARCH_WAYPOINTS_FLAG : 0) |
                                                    (checkBoxMap.isChecked() ? SEARCH_MAP_FLAG : 0));
                    onPositiveClickCallback.call(res);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Picks the data shown in the map graph from the full track_data list. The stored value -1 and
     * the last list entry stand for the same choice, so the method converts between them in both
     * directions.
     */
    public static void showGraphWithDataDialog(ContextThemeWrapper contextThemeWrapper, final SimpleCallbackParam<Integer> onClickCallback) {
        String[] lineData = contextThemeWrapper.getResources().getStringArray(R.array.track_data);

        int mTrackMapGraphData = AppSettings.getInstance().mTrackMapGraphData;

        // Example: with a five-entry track_data array, a stored -1 preselects row 4; any other
        // stored value is used directly as the row index.
        if (mTrackMapGraphData == -1) {
            mTrackMapGraphData = lineData.length - 1;
        }

        showListOneRowDialog(contextThemeWrapper, contextThemeWrapper.getString(R.string.settings_item_track_route_show_graph_data_name), lineData, mTrackMapGraphData, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onClickCallback != null){
                    // The reverse of the mapping above: tapping the last row reports -1, and every
                    // other row reports its own index.
                    onClickCallback.call((which == lineData.length - 1) ? -1 : which);
                }
            }
        });
    }

    /**
     * Shows only the data kinds a track has, always including codes 0 and 2, optionally followed
     * by a none row. The callback receives the code stored in axesInt at the tapped position, not
     * the row index.
     */
    public static void showGraphWithDataDialog(final ContextThemeWrapper contextThemeWrapper, final Track track, int titleResId, int currentValue, boolean useGraphLabel, boolean addNoneOption, final SimpleCallbackParam<Integer> onClickCallback) {
        String[] lineData = contextThemeWrapper.getResources().getStringArray(R.array.track_data);

        ArrayList<String> filteredLineData = new ArrayList<>();
        int initialIndex = -1;

        // Code 0 is forced to the front when missing. The list returned by hasData is changed in
        // place and later read by the click listener.
        final ArrayList<Integer> axesInt = track.hasData();
        if (!axesInt.contains(0)){
            axesInt.add(0, 0);
        }
        // Code 2 goes right after code 1, or after code 0 when 1 is absent. Example: hasData [1,4]
        // becomes [0,1,4] and then [0,1,2,4]; hasData [3] becomes [0,3] and then [0,2,3].
        if (!axesInt.contains(2)){
            int index = axesInt.indexOf(1);
            if (index == -1){
                index = axesInt.indexOf(0);
            }
            axesInt.add(index + 1, 2);
        }

        int axesIntSize = axesInt.size();
        for (int i = 0; i < axesIntSize; i++){
            int axInt = axesInt.get(i);

            // Records the position of the row about to be added when its code equals currentValue.
            // If no row matches, initialIndex stays -1 and no row is marked.
            if (currentValue == axInt){
                initialIndex = filteredLineData.size();
            }

            String lineDataValue;

            // Graph labels come from Track.getTrackDataGraphLabel by code; otherwise the label is
            // read from track_data by index.
            if (useGraphLabel){
                lineDataValue = Track.getTrackDataGraphLabel(contextThemeWrapper, axInt);
            }
            else{
                // A code of -1 reads the last track_data entry. Only the local axInt changes here;
                // axesInt still holds -1 for the callback.
                if (axInt == -1){
                    axInt = lineData.length - 1;
                }

                lineDataValue = lineData[axInt];
            }

            filteredLineData.add(lineDataValue);
        }

        // The none row is appended to both lists at the same time, so row positions and axesInt
        // stay aligned and tapping it reports -1. The loop above never preselects it, because it
        // is added afterwards.
        if (addNoneOption){
            filteredLineData.add(contextThemeWrapper.getString(R.string.other_none));
            axesInt.add(-1);
        }

        String[] filteredLineDataArray = new String[filteredLineData.size()];
        filteredLineDataArray = filteredLineData.toArray(filteredLineDataArray);

        // Example: rows built from [0,1,2,4] plus none. Tapping row 4 calls back with -1, and
        // tapping row 3 calls back with 4.
        showListOneRowDialog(contextThemeWrapper, contextThemeWrapper.getString(titleResId), filteredLineDataArray, initialIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onClickCallback != null){
                    onClickCallback.call(axesInt.get(which));
                }
            }
        });
    }

    /**
     * Lists the graph x-axis choices with the current one marked. The array rows must follow the
     * order of the TrackGraphXAxis constants, because row index and ordinal are used
     * interchangeably.
     */
    public static void showTrackGraphXAxisDialog(ContextThemeWrapper contextThemeWrapper, final SimpleCallbackParam<TrackGraphXAxis> onClickCallback) {
        String[] graphXAxis = contextThemeWrapper.getResources().getStringArray(R.array.track_graph_x_axis);

        final int mTrackGraphXAxis = AppSettings.getInstance().mTrackGraphXAxis.ordinal();

        showListOneRowDialog(contextThemeWrapper, contextThemeWrapper.getString(R.string.settings_item_track_route_graph_x_axis_name), graphXAxis, mTrackGraphXAxis, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onClickCallback != null){
                    // Converts the row back to a constant by ordinal; a track_graph_x_axis array
                    // longer than the enum would throw here.
                    onClickCallback.call(TrackGraphXAxis.values()[which]);
                }
            }
        });
    }

    /**
     * Combines x-axis, y-axis data and two zoom switches in one form and returns them together in
     * a GraphSettingsResult on OK. The current AppSettings values seed every control, but nothing
     * is saved here.
     */
    public static void showGraphSettingsDialog(ContextThemeWrapper contextThemeWrapper, final Track track, final int selectedData, final SimpleCallbackParam<GraphSettingsResult> onPositiveClickCallback) {
        @SuppressLint("InflateParams")
        View view = View.inflate(contextThemeWrapper, R.layout.dialog_graph_settings, null);

        final Spinner spinnerXAxis = (Spinner)view.findViewById(R.id.spinnerXAxis);
        final Spinner spinnerYAxis = (Spinner)view.findViewById(R.id.spinnerYAxis);
        final RelativeLayout relativeLayoutGraphZooming = (RelativeLayout)view.findViewById(R.id.relativeLayoutGraphZooming);
        final RelativeLayout relativeLayoutGraphZoomYAxis = (RelativeLayout)view.findViewById(R.id.relativeLayoutGraphZoomYAxis);
        final ImageView imageViewGraphZooming = (ImageView)view.findViewById(R.id.imageViewGraphZooming);
        final ImageView imageViewGraphZoomYAxis = (ImageView)view.findViewById(R.id.imageViewGraphZoomYAxis);
        final TextView textViewGraphZoomYAxis = (TextView)view.findViewById(R.id.textViewGraphZoomYAxis);
        final SwitchCompat switchButtonGraphZooming = (SwitchCompat)view.findViewById(R.id.switchButtonGraphZooming);
        final SwitchCompat switchButtonGraphZoomYAxis = (SwitchCompat)view.findViewById(R.id.switchButtonGraphZoomYAxis);

        // The ordinal is turned into a string and parsed back below, so the spinner simply starts
        // at the ordinal of the stored x-axis.
        String selected = String.valueOf(AppSettings.getInstance().mTrackGraphXAxis.ordinal());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(contextThemeWrapper, R.array.track_graph_x_axis, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerXAxis.setAdapter(adapter);
        spinnerXAxis.setSelection(Integer.parseInt(selected));

        String[] lineData = contextThemeWrapper.getResources().getStringArray(R.array.track_data);
        ArrayList<String> dataItems = new ArrayList<>();
        // Same normalisation as the list variant: code 0 is forced to the front and code 2 is
        // inserted after 1 or 0, so the y spinner and axesInt stay position-aligned.
        final ArrayList<Integer> axesInt = track.hasData();

        if (!axesInt.contains(0)){
            axesInt.add(0, 0);
        }
        if (!axesInt.contains(2)){
            int index = axesInt.indexOf(1);
            if (index == -1){
                index = axesInt.indexOf(0);
            }
            axesInt.add(index + 1, 2);
        }

        // Falls back to the first row when selectedData is not among the codes.
        int selectedIndex = 0;
        for (int trackData : axesInt){
            if (selectedData == trackData) {
                selectedIndex = dataItems.size();
            }
            // Each code is used directly as a track_data index, so axesInt must not contain -1 at
            // this point.
            dataItems.add(lineData[trackData]);
        }

        ArrayAdapter<String> yAdapter = new ArrayAdapter<>(contextThemeWrapper, android.R.layout.simple_spinner_item, dataItems);
        yAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYAxis.setAdapter(yAdapter);
        spinnerYAxis.setSelection(selectedIndex);

        Drawable zoomingImageDrawable = contextThemeWrapper.getDrawable(R.drawable.menu_scale_horizontal_padding);
        zoomingImageDrawable.setTint(AppSettings.getInstance().getColor(R.attr.default_text_primary));
        imageViewGraphZooming.setImageDrawable(zoomingImageDrawable);

        // Both switches start from AppSettings. The y-axis switch keeps its checked state even
        // while disabled, and that state is what OK reports.
        switchButtonGraphZooming.setChecked(AppSettings.getInstance().mTrackMapGraphDataZooming);
        switchButtonGraphZoomYAxis.setChecked(AppSettings.getInstance().mGraphZoomYAxis);

        // While graph zooming is off, greys out the y-axis row, its icon and its text, and
        // disables its switch. With zooming on, all of them use the primary text colour.
        final SimpleCallback updateGraphZoomYAxis = new SimpleCallback() {
            @Override
            public void call() {
                if (switchButtonGraphZooming.isChecked()){
                    Drawable imageDrawable = contextThemeWrapper.getDrawable(R.drawable.menu_scale_vertical_padding);
                    imageDrawable.setTint(AppSettings.getInstance().getColor(R.attr.default_text_primary));
                    imageViewGraphZoomYAxis.setImageDrawable(imageDrawable);
                    ThemeTextColor.apply(textViewGraphZoomYAxis, R.attr.default_text_primary);
                    switchButtonGraphZoomYAxis.setEnabled(true);
                }
                else{
                    Drawable imageDrawable = contextThemeWrapper.getDrawable(R.drawable.menu_scale_vertical_padding);
                    imageDrawable.setTint(AppSettings.getInstance().getColor(R.attr.settings_item_disabled));
                    imageViewGraphZoomYAxis.setImageDrawable(imageDrawable);
                    ThemeTextColor.apply(textViewGraphZoomYAxis, R.attr.settings_item_disabled);
                    switchButtonGraphZoomYAxis.setEnabled(false);
                }
            }
        };

        // Applies the enabled or disabled look once before showing, so it matches the initial
        // zooming switch.
        updateGraphZoomYAxis.call();

        // Tapping anywhere on the row toggles the switch and then refreshes the y-axis row. The
        // order matters because the refresh reads the new checked state.
        relativeLayoutGraphZooming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButtonGraphZooming.toggle();
                updateGraphZoomYAxis.call();
            }
        });

        relativeLayoutGraphZoomYAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without this check, a disabled switch would still toggle through a row click.
                if (switchButtonGraphZoomYAxis.isEnabled()){
                    switchButtonGraphZoomYAxis.toggle();
                }
            }
        });

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // Maps spinner positions back: the x position through TrackGraphXAxis
                    // ordinals, and the y position through axesInt to a data code.
                    GraphSettingsResult res = new GraphSettingsResult(TrackGraphXAxis.values()[spinnerXAxis.getSelectedItemPosition()],
                            axesInt.get(spinnerYAxis.getSelectedItemPosition()), switchButtonGraphZooming.isChecked(), switchButtonGraphZoomYAxis.isChecked());
                    onPositiveClickCallback.call(res);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setView(view);
        builder.setTitle(R.string.dialog_graph_settings);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.setPositiveButton(R.string.dialog_button_ok, positiveClickListener);
        builder.show();
    }

    /**
     * Lets the user pick a waypoint symbol from the configured icons in a popup menu with icons.
     * On OK, the callback receives the label of the chosen menu item.
     */
    public static void showWaypointSymbolDialog(final Activity activity, Waypoint waypoint, final SimpleCallbackParam<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.waypoints_info_waypoint_symbol);

        @SuppressLint("InflateParams")
        final View view = View.inflate(activity, R.layout.dialog_waypoint_symbol, null);

        final RelativeLayout relativeLayoutWaypointIcon = (RelativeLayout)view.findViewById(R.id.relativeLayoutWaypointIcon);
        final ImageView imageViewWaypointIcon = (ImageView)view.findViewById(R.id.imageViewWaypointIcon);
        final TextView textViewWaypointIconSymbolName = (TextView)view.findViewById(R.id.textViewWaypointIconSymbolName);

        PopupMenu popupMenuHelper = new PopupMenu(activity, imageViewWaypointIcon);
        final MenuBuilder menu = (MenuBuilder) popupMenuHelper.getMenu();
        Resources resources = activity.getResources();
        int i = 0;

        // When configured, the default entry is added first with id and order 0 so it heads the
        // menu; the counter then starts the other entries at 1.
        if (AppSettings.getInstance().mWaypointSymbolIcons.containsKey("default")){
            String defaultPath = AppSettings.getInstance().mWaypointSymbolIcons.get("default");
            // A path equal to the literal default is shown with the localised default text; any
            // other path is shown as it is.
            final MenuItem item = menu.add(Menu.NONE, 0, 0, defaultPath.equals("default") ? activity.getString(R.string.other_default) : defaultPath);
            Pair<Bitmap, String> bitmapFilepath = Waypoint.getBitmapAndFilePath(activity, resources, defaultPath);
            item.setIcon(new BitmapDrawable(resources, bitmapFilepath.first));

            i++;
        }

        // The remaining symbols get ids and orders 1, 2, ... in the map's key iteration order,
        // each with an icon from Waypoint.getBitmapAndFilePath.
        for (String symbol : AppSettings.getInstance().mWaypointSymbolIcons.keySet()){
            if (!symbol.equals("default")){
                String bitmapPath = AppSettings.getInstance().mWaypointSymbolIcons.get(symbol);
                MenuItem item = menu.add(Menu.NONE, i, i, symbol);
                Pair<Bitmap, String> bitmapFilepath = Waypoint.getBitmapAndFilePath(activity, resources, bitmapPath);
                item.setIcon(new BitmapDrawable(resources, bitmapFilepath.first));

                // Preselects the preview by a case-insensitive match with the waypoint's symbol.
                // The default entry is never matched here, so the preview keeps its layout content
                // when no other symbol matches.
                if (symbol.equalsIgnoreCase(waypoint.mSymbol)){
                    imageViewWaypointIcon.setImageDrawable(item.getIcon());
                    textViewWaypointIconSymbolName.setText(item.getTitle());
                }

                i++;
            }
        }

        // Picking an item only changes the preview icon and label; the chosen value is read from
        // the label when OK is pressed.
        popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                imageViewWaypointIcon.setImageDrawable(item.getIcon());
                textViewWaypointIconSymbolName.setText(item.getTitle());

                return true;
            }
        });

        relativeLayoutWaypointIcon.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        relativeLayoutWaypointIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before each opening, every item title is reset to plain text and only the one
                // matching the current label is coloured, so the highlight follows the latest
                // pick.
                String currentTitle = textViewWaypointIconSymbolName.getText().toString();
                int selectedMenuItem = -1;

                for (int i = 0; i < menu.size(); i++){
                    MenuItem item = menu.getItem(i);
                    String symbol = item.getTitle().toString();

                    // An empty label also matches an item whose title is exactly default.
                    if (currentTitle != null && (currentTitle.equals(symbol) || (currentTitle.equals("") && symbol.equals("default")))){
                        SpannableString s = new SpannableString(symbol);
                        s.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.menu_item_enabled)), 0, s.length(), 0);
                        item.setTitle(s);

                        selectedMenuItem = i;
                    }
                    else{
                        item.setTitle(symbol);
                    }
                }

                // selectedMenuItem stays -1 when no title matched.
                Util.showPopupMenuWithIcons(activity, menu, imageViewWaypointIcon, selectedMenuItem);
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null){
                    // Returns the label text. For the default entry this is its displayed title,
                    // not the map key.
                    callback.call(textViewWaypointIconSymbolName.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.show();
    }

    /**
     * Opens a file in an external image viewer, with read access granted through the intent flag.
     * Any IllegalArgumentException inside the block is caught, and the call then does nothing.
     */
    public static void showViewImageFileDialog(ContextThemeWrapper contextThemeWrapper, File file) {
        try{
            Uri uri = FileProvider.getUriForFile(contextThemeWrapper, "com.velsarel.android.app.gpxviewer.fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");

            contextThemeWrapper.startActivity(intent);
        }
        catch (IllegalArgumentException ignored){

        }
    }

    public static void showShareFileDialog(ContextThemeWrapper contextThemeWrapper, File file) {
        showShareFileDialog(contextThemeWrapper, file, "*/*");
    }

    /**
     * Sends one file through the system chooser with the given MIME type. An
     * IllegalArgumentException or ActivityNotFoundException ends the call silently.
     */
    public static void showShareFileDialog(ContextThemeWrapper contextThemeWrapper, File file, String mimetype) {
        try{
            Uri uri = FileProvider.getUriForFile(contextThemeWrapper, "com.velsarel.android.app.gpxviewer.fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mimetype);

            try
            {
                // Grants read access on the Uri to every package that can handle the send intent,
                // so whichever target the chooser picks can open it. A SecurityException here is
                // ignored and sharing still goes ahead.
                List<ResolveInfo> resInfoList = contextThemeWrapper.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList)
                {
                    String packageName = resolveInfo.activityInfo.packageName;
                    contextThemeWrapper.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            catch (SecurityException ignored)
            {
            }

            contextThemeWrapper.startActivity(Intent.createChooser(intent, contextThemeWrapper.getString(R.string.dialog_button_share)));
        }
        catch (IllegalArgumentException | ActivityNotFoundException ignored){

        }
    }

    public static void showShareFilesDialog(ContextThemeWrapper contextThemeWrapper, ArrayList<File> files) {
        if (files.size() > 0){
            try{
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : files){
                    uris.add(FileProvider.getUriForFile(contextThemeWrapper, "com.velsarel.android.app.gpxviewer.fileprovider", file));
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("*/*");

                // The package query does not depend on the Uri, so the same handler list is
                // fetched again for each Uri, and each handler gets one grant per file.
                for (Uri uri : uris){
                    try
                    {
                        List<ResolveInfo> resInfoList = contextThemeWrapper.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList)
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            contextThemeWrapper.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    catch (SecurityException ignored){

                    }
                }

                contextThemeWrapper.startActivity(Intent.createChooser(intent, contextThemeWrapper.getString(R.string.dialog_button_share)));
            }
            catch (IllegalArgumentException | ActivityNotFoundException ignored){

            }
        }
    }

    /**
     * Edits how track lines are coloured: data kind, gradient mode, number of colours and, in
     * custom mode, the low and high bounds. Spinner changes go into AppSettings at once. Cancel
     * and outside-cancel restore the three values captured at the start; OK validates the bounds
     * and calls the callback.
     */
    public static void showTrackLineDataDialog(final ContextThemeWrapper contextThemeWrapper, LayoutInflater layoutInflater, final SimpleCallback callback) {
        // The snapshot is taken before any listener runs, because the spinners overwrite these
        // settings as soon as they report a selection.
        final int previousTrackLineData = AppSettings.getInstance().mTrackLineData;
        final TrackLineDataGradientMode previousTrackLineDataGradientMode = AppSettings.getInstance().mTrackLineDataGradientMode;
        final int previousTrackLineDataGradientNumColors = AppSettings.getInstance().mTrackLineDataGradientNumColors;
        String[] lineData = contextThemeWrapper.getResources().getStringArray(R.array.track_data);

        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_track_line_data, null);

        final LinearLayout linearLayoutGradientMode = (LinearLayout)view.findViewById(R.id.linearLayoutGradientMode);
        final LinearLayout linearLayoutLowestValue = (LinearLayout)view.findViewById(R.id.linearLayoutLowestValue);
        final LinearLayout linearLayoutHighestValue = (LinearLayout)view.findViewById(R.id.linearLayoutHighestValue);
        final TextView textViewLowestValue = (TextView)view.findViewById(R.id.textViewLowestValue);
        final TextView textViewHighestValue = (TextView)view.findViewById(R.id.textViewHighestValue);
        final EditText editTextLowestValue = (EditText)view.findViewById(R.id.editTextLowestValue);
        final EditText editTextHighestValue = (EditText)view.findViewById(R.id.editTextHighestValue);

        // Also runs for the initial selection, so it fills the bound fields when the dialog opens.
        AdapterView.OnItemSelectedListener dataListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Every entry except the last is a data kind and is stored by index. The last
                // entry stores -1 and hides the gradient section.
                if (pos < lineData.length - 1){
                    AppSettings.getInstance().mTrackLineData = pos;
                    linearLayoutGradientMode.setVisibility(View.VISIBLE);

                    textViewLowestValue.setText(String.format(contextThemeWrapper.getString(R.string.dialog_track_route_line_data_gradient_lowest_value), Unit.getInstance().getCurrentTrackLineDataUnitsShort()));
                    textViewHighestValue.setText(String.format(contextThemeWrapper.getString(R.string.dialog_track_route_line_data_gradient_highest_value), Unit.getInstance().getCurrentTrackLineDataUnitsShort()));

                    // -Float.MAX_VALUE marks a value that has not been set yet
                    if (AppSettings.getInstance().mTrackLineDataGradientModeMinValue != -Float.MAX_VALUE && previousTrackLineData == AppSettings.getInstance().mTrackLineData){
                        editTextLowestValue.setText(String.valueOf(AppSettings.getInstance().mTrackLineDataGradientModeMinValue));
                    }
                    else{
                        // Used when no bound has been saved, or when the data kind differs from
                        // the one at opening. The bound is then taken from all loaded track files
                        // in FIXED mode. The max field below follows the same rule.
                        editTextLowestValue.setText(String.valueOf(AppState.getInstance().getAllTracksFiles().getDataColorMin(AppSettings.getInstance().mTrackLineData, TrackLineDataGradientMode.FIXED)));
                    }

                    if (AppSettings.getInstance().mTrackLineDataGradientModeMaxValue != -Float.MAX_VALUE && previousTrackLineData == AppSettings.getInstance().mTrackLineData){
                        editTextHighestValue.setText(String.valueOf(AppSettings.getInstance().mTrackLineDataGradientModeMaxValue));
                    }
                    else{
                        editTextHighestValue.setText(String.valueOf(AppState.getInstance().getAllTracksFiles().getDataColorMax(AppSettings.getInstance().mTrackLineData, TrackLineDataGradientMode.FIXED)));
                    }
                }
                else{
                    AppSettings.getInstance().mTrackLineData = -1;
                    linearLayoutGradientMode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // The spinner position is the TrackLineDataGradientMode ordinal, so R.array.gradient_mode
        // must list the modes in enum order. Only CUSTOM_FIXED shows the bound fields.
        AdapterView.OnItemSelectedListener gradientModeListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AppSettings.getInstance().mTrackLineDataGradientMode = TrackLineDataGradientMode.values()[pos];

                if (AppSettings.getInstance().mTrackLineDataGradientMode == TrackLineDataGradientMode.CUSTOM_FIXED){
                    linearLayoutLowestValue.setVisibility(View.VISIBLE);
                    linearLayoutHighestValue.setVisibility(View.VISIBLE);
                }
                else{
                    linearLayoutLowestValue.setVisibility(View.GONE);
                    linearLayoutHighestValue.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Stores the position, which indexes DEFAULT_TRACK_LINE_DATA_COLORS, not the colour count
        // shown in the row.
        AdapterView.OnItemSelectedListener colorsListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AppSettings.getInstance().mTrackLineDataGradientNumColors = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Undoes the live edits when the dialog is dismissed by back or an outside tap. The stored
        // bounds need no restore, because only OK writes them.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppSettings.getInstance().mTrackLineData = previousTrackLineData;
                AppSettings.getInstance().mTrackLineDataGradientMode = previousTrackLineDataGradientMode;
                AppSettings.getInstance().mTrackLineDataGradientNumColors = previousTrackLineDataGradientNumColors;
            }
        };

        // Same restore as the cancel listener, for the Cancel button.
        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstance().mTrackLineData = previousTrackLineData;
                AppSettings.getInstance().mTrackLineDataGradientMode = previousTrackLineDataGradientMode;
                AppSettings.getInstance().mTrackLineDataGradientNumColors = previousTrackLineDataGradientNumColors;
            }
        };

        // Parses and clamps the bounds, then calls the callback. The callback runs even when no
        // bounds were processed.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Bounds are processed when a data kind is selected or the mode is CUSTOM_FIXED,
                // whether or not the bound fields were visible.
                if (AppSettings.getInstance().mTrackLineData != -1 || AppSettings.getInstance().mTrackLineDataGradientMode == TrackLineDataGradientMode.CUSTOM_FIXED){
                    // An empty or unparsable field keeps the previously stored bound; the
                    // NumberFormatException is swallowed.
                    if (!editTextLowestValue.getText().toString().equals("")){
                        try{
                            AppSettings.getInstance().mTrackLineDataGradientModeMinValue = Float.valueOf(editTextLowestValue.getText().toString());
                        }
                        catch (NumberFormatException ignored){
                        }
                    }

                    if (!editTextHighestValue.getText().toString().equals("")){
                        try{
                            AppSettings.getInstance().mTrackLineDataGradientModeMaxValue = Float.valueOf(editTextHighestValue.getText().toString());
                        }
                        catch (NumberFormatException ignored){
                        }
                    }

                    // only these data types may have negative values
                    if (AppSettings.getInstance().mTrackLineDataGradientModeMinValue < 0 &&
                            AppSettings.getInstance().mTrackLineData != 0 &&
                            AppSettings.getInstance().mTrackLineData != 2 &&
                            AppSettings.getInstance().mTrackLineData != 3 &&
                            AppSettings.getInstance().mTrackLineData != 7){
                        // Example: data kind 1 with entered bounds -5 and 100 stores 0 and 100,
                        // while data kind 2 keeps -5.
                        AppSettings.getInstance().mTrackLineDataGradientModeMinValue = 0;
                    }

                    // A negative upper bound is raised to 0 for every data kind. Example: data
                    // kind 2 with -30 and -10 ends as -30 and 0.
                    if (AppSettings.getInstance().mTrackLineDataGradientModeMaxValue < 0){
                        AppSettings.getInstance().mTrackLineDataGradientModeMaxValue = 0;
                    }

                    // Keeps min no greater than max by lowering min. Example: 50 and 20 become 20
                    // and 20.
                    if (AppSettings.getInstance().mTrackLineDataGradientModeMinValue > AppSettings.getInstance().mTrackLineDataGradientModeMaxValue){
                        AppSettings.getInstance().mTrackLineDataGradientModeMinValue = AppSettings.getInstance().mTrackLineDataGradientModeMaxValue;
                    }
                }

                if (callback != null){
                    callback.call();
                }
            }
        };

        // Converts the stored -1 into the last spinner row, the inverse of the data listener.
        int selectedData = AppSettings.getInstance().mTrackLineData;
        if (selectedData == -1){
            selectedData = lineData.length - 1;
        }

        Spinner spinner = (Spinner)view.findViewById(R.id.spinnerData);
        Spinner spinnerGradientMode = (Spinner)view.findViewById(R.id.spinnerGradientMode);
        Spinner spinnerGradientNumColors = (Spinner)view.findViewById(R.id.spinnerGradientNumColors);

        // Each label is the size of one default palette. Example: palettes of 3 and 5 colours give
        // labels 3 and 5, and choosing 5 stores 1.
        CharSequence[] colorsIds = new CharSequence[AppSettings.DEFAULT_TRACK_LINE_DATA_COLORS.length];
        for (int i = 0; i < AppSettings.DEFAULT_TRACK_LINE_DATA_COLORS.length; i++){
            colorsIds[i] = Integer.toString(AppSettings.DEFAULT_TRACK_LINE_DATA_COLORS[i].length);
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(contextThemeWrapper, R.array.track_data, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(dataListener);
        // Each listener is attached before its selection is set, so it sees the initial selection
        // and the dialog opens with matching fields.
        spinner.setSelection(selectedData);

        ArrayAdapter<CharSequence> gradientModeAdapter = ArrayAdapter.createFromResource(contextThemeWrapper, R.array.gradient_mode, android.R.layout.simple_spinner_item);
        gradientModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGradientMode.setAdapter(gradientModeAdapter);
        spinnerGradientMode.setOnItemSelectedListener(gradientModeListener);
        spinnerGradientMode.setSelection(AppSettings.getInstance().mTrackLineDataGradientMode.ordinal());

        ArrayAdapter<CharSequence> gradientNumColorsAdapter = new ArrayAdapter<>(contextThemeWrapper, android.R.layout.simple_spinner_item, colorsIds);
        gradientNumColorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGradientNumColors.setAdapter(gradientNumColorsAdapter);
        spinnerGradientNumColors.setOnItemSelectedListener(colorsListener);
        spinnerGradientNumColors.setSelection(AppSettings.getInstance().mTrackLineDataGradientNumColors);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(view);
        builder.setTitle(contextThemeWrapper.getString(R.string.settings_item_track_route_line_data_name));
        // Without this listener, a back press would keep the spinner changes already written to
        // AppSettings.
        builder.setOnCancelListener(onCancelListener);

        builder.setNegativeButton(R.string.dialog_button_cancel, negativeClickListener).setPositiveButton(R.string.dialog_button_ok, positiveClickListener).show();
    }

    /**
     * Shows the account panel: register, log in, log out, delete the account, synchronise, manage
     * the subscription, and choose which synced items appear on the map. Network replies arrive on
     * worker threads and update the views through runOnUiThread. On closing, one of three
     * callbacks is picked by comparing the state at opening with the state at closing. The
     * returned callback redraws the subscription line and can be called again later.
     */
    public static SimpleCallback showTrackbookDialog(final Activity activity, final LayoutInflater layoutInflater, final MapWrapper mapWrapper, final SimpleCallback onFinishCallback, final SimpleCallback onFinishChangedCallback, final SimpleCallback onFinishSubscriptionChangedCallback) {
        // Snapshot of the four values the Close button compares; meanwhile the checkboxes and
        // network actions change the live values.
        final boolean mTrackbookShowTracks = AppSettings.getInstance().mTrackbookShowTracks;
        final boolean mTrackbookShowWaypoints = AppSettings.getInstance().mTrackbookShowWaypoints;
        final boolean mOnlineServices = AppState.getInstance().mOnlineServices;
        final long mLastSynchronizationTime = TrackbookState.getInstance().mLastSynchronizationTime;
        // Here, being logged in is judged only by a non-empty stored token.
        final boolean trackbookLoggedIn = !AppSettings.getInstance().mTrackbookJwtToken.equals("");

        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_trackbook, null);

        final TextView textViewPrivacyPolicy = (TextView)view.findViewById(R.id.textViewPrivacyPolicy);
        final TextView textViewLoginAccountUrl = (TextView)view.findViewById(R.id.textViewLoginAccountUrl);
        final TextView textViewLogoutAccountUrl = (TextView)view.findViewById(R.id.textViewLogoutAccountUrl);
        final TextView textViewForgotPassword = (TextView)view.findViewById(R.id.textViewForgotPassword);
        final TextView textViewInfo = (TextView)view.findViewById(R.id.textViewInfo);
        final TextView textViewMsg = (TextView)view.findViewById(R.id.textViewMsg);
        final TextView textViewLastSynchronization = (TextView)view.findViewById(R.id.textViewLastSynchronization);
        final TextView textViewOnlineServices = (TextView)view.findViewById(R.id.textViewOnlineServices);
        final TextView textViewTrackbookCreation = (TextView)view.findViewById(R.id.textViewTrackbookCreation);
        final EditText editTextEmail = (EditText)view.findViewById(R.id.editTextEmail);
        final EditText editTextPassword = (EditText)view.findViewById(R.id.editTextPassword);
        final CheckBox checkBoxNewsletter = (CheckBox)view.findViewById(R.id.checkBoxNewsletter);
        final CheckBox checkBoxPrivacyPolicy = (CheckBox)view.findViewById(R.id.checkBoxPrivacyPolicy);
        final Button buttonLogin = (Button)view.findViewById(R.id.buttonLogin);
        final Button buttonCreateAccount = (Button)view.findViewById(R.id.buttonCreateAccount);
        final Button buttonLogout = (Button)view.findViewById(R.id.buttonLogout);
        final Button buttonDeleteAccount = (Button)view.findViewById(R.id.buttonDeleteAccount);
        final Button buttonSynchronize = (Button)view.findViewById(R.id.buttonSynchronize);
        final Button buttonSubscribe = (Button)view.findViewById(R.id.buttonSubscribe);
        final CheckBox checkBoxShowOnMapTracks = (CheckBox)view.findViewById(R.id.checkBoxShowOnMapTracks);
        final CheckBox checkBoxShowOnMapWaypoints = (CheckBox)view.findViewById(R.id.checkBoxShowOnMapWaypoints);
        final ProgressBar progressBarSynchronize = (ProgressBar)view.findViewById(R.id.progressBarSynchronize);
        final LinearLayout linearLayoutAccountLogin = (LinearLayout)view.findViewById(R.id.linearLayoutAccountLogin);
        final LinearLayout linearLayoutAccountLogout = (LinearLayout)view.findViewById(R.id.linearLayoutAccountLogout);
        final LinearLayout linearLayoutShowOnMap = (LinearLayout)view.findViewById(R.id.linearLayoutShowOnMap);

        Locale locale = AppSettings.getInstance().getLocale();
        // Language tag sent with register and login: the language alone, or the language, a hyphen
        // and the country when a country is set, for example en or en-US.
        final String lng = locale.getLanguage() + (locale.getCountry() != null && !locale.getCountry().equals("") ? "-" + locale.getCountry() : "");

        String trackbookWebsite = activity.getString(R.string.other_trackbook_website);
        String forgotPasswordUrl = activity.getString(R.string.dialog_trackbook_forgot_password);
        String trackbookCreationText = String.format(activity.getString(R.string.dialog_trackbook_creation), trackbookWebsite);
        // Start of the website name inside the formatted sentence. The spans below cover exactly
        // that substring, so only it looks like a link.
        int indexOfTrackbookWebsite = trackbookCreationText.indexOf(trackbookWebsite);

        SpannableString privacyPolicySpannableString = new SpannableString(activity.getString(R.string.dialog_trackbook_privacy_policy));
        UnderlineSpan privacyPolicyUnderlineSpan = new UnderlineSpan();
        privacyPolicySpannableString.setSpan(privacyPolicyUnderlineSpan, 0, privacyPolicySpannableString.length(), 0);
        privacyPolicySpannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, privacyPolicySpannableString.length(), 0);

        SpannableString trackbookWebsiteSpannableString =  new SpannableString(trackbookWebsite);
        trackbookWebsiteSpannableString.setSpan(new UnderlineSpan(), 0, trackbookWebsiteSpannableString.length(), 0);
        trackbookWebsiteSpannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, trackbookWebsiteSpannableString.length(), 0);

        SpannableString forgotPasswordSpannableString =  new SpannableString(forgotPasswordUrl);
        forgotPasswordSpannableString.setSpan(new UnderlineSpan(), 0, forgotPasswordSpannableString.length(), 0);
        forgotPasswordSpannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, forgotPasswordSpannableString.length(), 0);

        SpannableString spannableString = new SpannableString(trackbookCreationText);
        spannableString.setSpan(new UnderlineSpan(), indexOfTrackbookWebsite, indexOfTrackbookWebsite + trackbookWebsite.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), indexOfTrackbookWebsite, indexOfTrackbookWebsite + trackbookWebsite.length(), 0);

        textViewPrivacyPolicy.setText(privacyPolicySpannableString);
        textViewLoginAccountUrl.setText(trackbookWebsiteSpannableString);
        textViewLogoutAccountUrl.setText(trackbookWebsiteSpannableString);
        textViewForgotPassword.setText(forgotPasswordSpannableString);
        textViewInfo.setText(String.format(activity.getString(R.string.dialog_trackbook_info), activity.getString(R.string.app_name)));

        String textViewLastSynchronizationText = activity.getString(R.string.dialog_trackbook_last_synchronzation);
        // Shows the not-available text until a synchronisation time above 0 has been recorded.
        String textViewLastSynchronizationValue = TrackbookState.getInstance().mLastSynchronizationTime > 0 ? Unit.formatTime(activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false) : activity.getString(R.string.other_not_available);
        textViewLastSynchronization.setText(String.format(textViewLastSynchronizationText, textViewLastSynchronizationValue));

        textViewTrackbookCreation.setText(spannableString);
        // The counts come from the synced tracks files and are refreshed after each successful
        // synchronisation.
        checkBoxShowOnMapTracks.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_tracks), TrackbookState.getInstance().getTracksFiles(true).getTracksCount()));
        checkBoxShowOnMapWaypoints.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_waypoints), TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount()));

        // The privacy policy, website and forgot-password texts open their URLs from string
        // resources in the browser; several texts share the website listener.
        final View.OnClickListener trackbookPrivacyPolicyListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.openInternetBrowser(activity, activity.getString(R.string.other_trackbook_privacy_policy), 0);
            }
        };

        final View.OnClickListener trackbookWebsiteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.openInternetBrowser(activity, activity.getString(R.string.other_trackbook_website), 0);
            }
        };

        final View.OnClickListener trackbookForgotPasswordListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.openInternetBrowser(activity, activity.getString(R.string.other_trackbook_forgot_password), 0);
            }
        };

        textViewPrivacyPolicy.setOnClickListener(trackbookPrivacyPolicyListener);
        textViewLoginAccountUrl.setOnClickListener(trackbookWebsiteListener);
        textViewLogoutAccountUrl.setOnClickListener(trackbookWebsiteListener);
        textViewTrackbookCreation.setOnClickListener(trackbookWebsiteListener);
        textViewInfo.setOnClickListener(trackbookWebsiteListener);
        textViewForgotPassword.setOnClickListener(trackbookForgotPasswordListener);

        // Creates an account only when connected and with the privacy policy box checked.
        // Otherwise an error appears in the message line and nothing is sent.
        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(activity)){
                    if (checkBoxPrivacyPolicy.isChecked()){
                        // Email and password are JSON-escaped before being placed in the
                        // hand-built body; the newsletter flag is written as a bare true or false.
                        String body = "{\"email\":\"" + StringEscapeUtils.escapeJson(editTextEmail.getText().toString()) + "\",\"password\":\"" + StringEscapeUtils.escapeJson(editTextPassword.getText().toString()) + "\",\"receiveNewsletter\":" + (checkBoxNewsletter.isChecked() ? "true" : "false") + ",\"agent\":\"" + activity.getString(R.string.app_name) + "\",\"lng\":\"" + lng + "\"}";

                        // The empty string arguments are passed as they stand. The callbacks are
                        // set before start, so no reply is missed.
                        UrlInputStreamThread trackbookRegisterThread = new UrlInputStreamThread(TrackbookState.trackbookUrl(TRACKBOOK_REGISTER_URL), "", "", "", body);
                        trackbookRegisterThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                            @Override
                            public void onSuccess(InputStream is) {
                                String response = Text.inputStreamToString(is);

                                if (response != null){
                                    Gson gson = new GsonBuilder().create();
                                    final TrackbookRegister data = gson.fromJson(response, new TypeToken<TrackbookRegister>(){}.getType());

                                    // View changes are posted to the main thread because this
                                    // callback may run on the request thread. On success the
                                    // fields are cleared and the server message is shown in the
                                    // success colour.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            editTextEmail.setText("");
                                            editTextPassword.setText("");
                                            textViewMsg.setText(data.mMsg);
                                            textViewMsg.setVisibility(View.VISIBLE);
                                            ThemeTextColor.apply(textViewMsg, R.attr.default_text_success);
                                        }
                                    });
                                }
                            }
                        });
                        // Failure replies also carry a msg and are shown in the error colour. The
                        // form stays filled so the user can correct it.
                        trackbookRegisterThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                            @Override
                            public void onFailure(InputStream is) {
                                String response = Text.inputStreamToString(is);

                                if (response != null){
                                    Gson gson = new GsonBuilder().create();
                                    final TrackbookRegister data = gson.fromJson(response, new TypeToken<TrackbookRegister>(){}.getType());

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textViewMsg.setText(data.mMsg);
                                            textViewMsg.setVisibility(View.VISIBLE);
                                            ThemeTextColor.apply(textViewMsg, R.attr.default_text_error);
                                        }
                                    });
                                }
                            }
                        });
                        trackbookRegisterThread.start();
                    }
                    else{
                        // Missing privacy consent is reported in the message line, and no request
                        // is built.
                        textViewMsg.setText(activity.getString(R.string.dialog_trackbook_privacy_policy_error));
                        textViewMsg.setVisibility(View.VISIBLE);
                        ThemeTextColor.apply(textViewMsg, R.attr.default_text_error);
                    }
                }
                else{
                    textViewMsg.setText(activity.getString(R.string.dialog_not_connected_to_internet));
                    textViewMsg.setVisibility(View.VISIBLE);
                    ThemeTextColor.apply(textViewMsg, R.attr.default_text_error);
                }
            }
        });

        // Logs in when connected. On success the token is stored, the panels switch
        // to the logged-in view, and a synchronisation starts straight away.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Connectivity.isConnected(activity)){
                    String body = "{\"email\":\"" + StringEscapeUtils.escapeJson(editTextEmail.getText().toString()) + "\",\"password\":\"" + StringEscapeUtils.escapeJson(editTextPassword.getText().toString()) + "\",\"agent\":\"" + activity.getString(R.string.app_name) + "\",\"lng\":\"" + lng + "\"}";

                    UrlInputStreamThread trackbookLoginThread = new UrlInputStreamThread(TrackbookState.trackbookUrl(TRACKBOOK_LOGIN_URL), "", "", "", body);
                    trackbookLoginThread.setOnSuccessCallback(new UrlInputStreamThread.OnSuccessThreadListener() {
                        @Override
                        public void onSuccess(InputStream is) {
                            String response = Text.inputStreamToString(is);

                            if (response != null){
                                Gson gson = new GsonBuilder().create();
                                final TrackbookLogin data = gson.fromJson(response, new TypeToken<TrackbookLogin>(){}.getType());

                                // Written on the request thread before the UI runnable, so
                                // isLoggedInTrackbook in that runnable already sees the new token.
                                AppSettings.getInstance().mTrackbookJwtToken = data.mToken;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        editTextEmail.setText("");
                                        editTextPassword.setText("");
                                        textViewMsg.setVisibility(View.GONE);

                                        // The three panels always switch together: login is shown
                                        // when logged out, and logout and map options when logged
                                        // in.
                                        linearLayoutAccountLogin.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.GONE : View.VISIBLE));
                                        linearLayoutAccountLogout.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
                                        linearLayoutShowOnMap.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));

                                        // The button stays hidden until one of the callbacks runs, so
                                        // no second sync can be started from it in the meantime.
                                        buttonSynchronize.setVisibility(View.GONE);
                                        progressBarSynchronize.setVisibility(View.VISIBLE);
                                        TrackbookState.getInstance().synchronizeAsync(activity, new SimpleCallback() {
                                            @Override
                                            public void call() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        buttonSynchronize.setVisibility(View.VISIBLE);
                                                        progressBarSynchronize.setVisibility(View.GONE);
                                                        textViewLastSynchronization.setText(String.format(activity.getString(R.string.dialog_trackbook_last_synchronzation), Unit.formatTime(activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false)));
                                                        checkBoxShowOnMapTracks.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_tracks), TrackbookState.getInstance().getTracksFiles(true).getTracksCount()));
                                                        checkBoxShowOnMapWaypoints.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_waypoints), TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount()));
                                                    }
                                                });
                                            }
                                        }, new SimpleCallback() {
                                            @Override
                                            public void call() {
                                                // On failure the error text takes the place of the time;
                                                // the counts stay as they were.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        buttonSynchronize.setVisibility(View.VISIBLE);
                                                        progressBarSynchronize.setVisibility(View.GONE);
                                                        textViewLastSynchronization.setText(String.format(activity.getString(R.string.dialog_trackbook_last_synchronzation), activity.getString(R.string.dialog_trackbook_error_synchronzation)));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                    // Parsed with TrackbookRegister because only the msg field is needed.
                    trackbookLoginThread.setOnFailureCallback(new UrlInputStreamThread.OnFailureThreadListener() {
                        @Override
                        public void onFailure(InputStream is) {
                            String response = Text.inputStreamToString(is);

                            if (response != null){
                                Gson gson = new GsonBuilder().create();
                                final TrackbookRegister data = gson.fromJson(response, new TypeToken<TrackbookRegister>(){}.getType());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewMsg.setText(data.mMsg);
                                        textViewMsg.setVisibility(View.VISIBLE);
                                        ThemeTextColor.apply(textViewMsg, R.attr.default_text_error);
                                    }
                                });
                            }
                        }
                    });
                    trackbookLoginThread.start();
                }
                else{
                    textViewMsg.setText(activity.getString(R.string.dialog_not_connected_to_internet));
                    textViewMsg.setVisibility(View.VISIBLE);
                    ThemeTextColor.apply(textViewMsg, R.attr.default_text_error);
                }
            }
        });

        // Clears synced state with the map wrapper before dropping the token, then shows the login
        // panel.
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackbookState.getInstance().clearState(activity, mapWrapper);

                AppSettings.getInstance().mTrackbookJwtToken = "";
                linearLayoutAccountLogin.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.GONE : View.VISIBLE));
                linearLayoutAccountLogout.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
                linearLayoutShowOnMap.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
            }
        });

        // Asks for confirmation first. On yes, the account deletion is requested, then local
        // synced state and the token are cleared exactly as logout does.
        buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.dialog_trackbook_confirm_delete_account);
                builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackbookState.getInstance().deleteAccount(activity);
                        TrackbookState.getInstance().clearState(activity, mapWrapper);

                        AppSettings.getInstance().mTrackbookJwtToken = "";
                        linearLayoutAccountLogin.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.GONE : View.VISIBLE));
                        linearLayoutAccountLogout.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
                        linearLayoutShowOnMap.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
                    }
                });
                builder.setNegativeButton(R.string.dialog_button_no, null);
                builder.show();
            }
        });

        // Manual synchronisation through TrackbookState, as after login. On success it refreshes the
        // last-sync text and the counts, and like the login path it shows no result message.
        buttonSynchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays hidden until one of the callbacks runs, so no second sync can be
                // started from it in the meantime.
                buttonSynchronize.setVisibility(View.GONE);
                progressBarSynchronize.setVisibility(View.VISIBLE);
                TrackbookState.getInstance().synchronizeAsync(activity, new SimpleCallback() {
                    @Override
                    public void call() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonSynchronize.setVisibility(View.VISIBLE);
                                progressBarSynchronize.setVisibility(View.GONE);
                                // The last argument to Unit.formatTime is true here and false on the
                                // login path; the other arguments match.
                                textViewLastSynchronization.setText(String.format(activity.getString(R.string.dialog_trackbook_last_synchronzation), Unit.formatTime(activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, true)));
                                checkBoxShowOnMapTracks.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_tracks), TrackbookState.getInstance().getTracksFiles(true).getTracksCount()));
                                checkBoxShowOnMapWaypoints.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_waypoints), TrackbookState.getInstance().getTracksFiles(true).getWaypointsCount()));
                            }
                        });
                    }
                }, new SimpleCallback() {
                    @Override
                    public void call() {
                        // On failure the error text takes the place of the time; the counts stay as they were.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonSynchronize.setVisibility(View.VISIBLE);
                                progressBarSynchronize.setVisibility(View.GONE);
                                textViewLastSynchronization.setText(String.format(activity.getString(R.string.dialog_trackbook_last_synchronzation), activity.getString(R.string.dialog_trackbook_error_synchronzation)));
                            }
                        });
                    }
                });
            }
        });

        // Renders the subscription status line. When online services are active, the text and the
        // subscribe button both go to Util.openManageSubscription; otherwise they open
        // OnlineServicesActivity. Any exception is swallowed, so a failed render leaves the
        // previous text in place.
        final SimpleCallback listener = new SimpleCallback() {
            @Override
            public void call() {
                try{
                    String subscription = String.format(activity.getString(R.string.other_online_services_subscription), AppState.getInstance().mOnlineServices ? activity.getString(R.string.other_active) : activity.getString(R.string.other_inactive));
                    SpannableString subscriptionSpannableString =  new SpannableString(subscription);
                    subscriptionSpannableString.setSpan(new UnderlineSpan(), 17, subscriptionSpannableString.length(), 0);
                    int subscriptionTextColor = AppState.getInstance().mOnlineServices ?  AppSettings.getInstance().getColor(R.attr.default_text_success) : AppSettings.getInstance().getColor(R.attr.default_text_error);
                    subscriptionSpannableString.setSpan(new ForegroundColorSpan(subscriptionTextColor), 17, subscriptionSpannableString.length(), 0);
                    textViewOnlineServices.setText(subscriptionSpannableString);

                    if (AppState.getInstance().mOnlineServices){
                        View.OnClickListener googlePlayListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.openManageSubscription(activity, "sku_sub_online_services");
                            }
                        };

                        textViewOnlineServices.setOnClickListener(googlePlayListener);
                        buttonSubscribe.setText(activity.getString(R.string.dialog_button_manage_subscription));
                        buttonSubscribe.setOnClickListener(googlePlayListener);
                    }
                    else{
                        View.OnClickListener onlineServicesListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, OnlineServicesActivity.class);
                                activity.startActivity(intent);
                            }
                        };

                        textViewOnlineServices.setOnClickListener(onlineServicesListener);
                        buttonSubscribe.setText(activity.getString(R.string.dialog_button_subscribe));
                        buttonSubscribe.setOnClickListener(onlineServicesListener);
                    }
                }
                catch (Exception ignored){

                }
            }
        };

        // Called once now so the line is correct on opening; the same object is returned for later
        // refreshes.
        listener.call();

        checkBoxShowOnMapTracks.setChecked(AppSettings.getInstance().mTrackbookShowTracks);
        checkBoxShowOnMapWaypoints.setChecked(AppSettings.getInstance().mTrackbookShowWaypoints);

        // Both boxes write into AppSettings immediately, so their changes survive Close and feed
        // the comparison there.
        checkBoxShowOnMapTracks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().mTrackbookShowTracks = isChecked;
            }
        });

        checkBoxShowOnMapWaypoints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().mTrackbookShowWaypoints = isChecked;
            }
        });

        // Initial panel state, taken from the stored login.
        linearLayoutAccountLogin.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.GONE : View.VISIBLE));
        linearLayoutAccountLogout.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));
        linearLayoutShowOnMap.setVisibility((AppSettings.getInstance().isLoggedInTrackbook() ? View.VISIBLE : View.GONE));

        progressBarSynchronize.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(view);
        // Back presses and outside taps do not dismiss this dialog. The Close button is where the
        // finish callbacks are chosen.
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.other_trackbook_name));

        addTrackbookDialogButtons(activity, builder);
        builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: if the user only logs in, the login state differs and
                // onFinishChangedCallback runs. If only the subscription flag changed,
                // onFinishSubscriptionChangedCallback runs. With no change at all,
                // onFinishCallback runs.
                if (mTrackbookShowTracks == AppSettings.getInstance().mTrackbookShowTracks && mTrackbookShowWaypoints == AppSettings.getInstance().mTrackbookShowWaypoints && mLastSynchronizationTime == TrackbookState.getInstance().mLastSynchronizationTime && trackbookLoggedIn == !AppSettings.getInstance().mTrackbookJwtToken.equals("")){
                    if (mOnlineServices != AppState.getInstance().mOnlineServices){
                        if (onFinishSubscriptionChangedCallback != null){
                            onFinishSubscriptionChangedCallback.call();
                        }
                    }
                    else{
                        if (onFinishCallback != null){
                            onFinishCallback.call();
                        }
                    }
                }
                else{
                    if (onFinishChangedCallback != null){
                        onFinishChangedCallback.call();
                    }
                }
            }
        }).show();

        // Returned so the owner can redraw the subscription line while the dialog is still open.
        return listener;
    }

    /**
     * Lets the user choose an icon scale in percent, between minimum and maximum in steps of
     * displayValueIncrement, previewing the track point bitmap at that scale.
     */
    public static void showSeekBarImageScaleDialog(ContextThemeWrapper contextThemeWrapper, String title, int value, final int minimum, final int maximum, final int displayValueIncrement, final SimpleCallbackParam<Integer> onPositiveClickCallback) {
        LayoutInflater layoutInflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_seekbar_image_scale, null);

        final ImageView seekBarImageView = (ImageView)view.findViewById(R.id.imageViewImage);
        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekbarMain);
        final TextView seekBarValueTextView = (TextView)view.findViewById(R.id.textViewValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: minimum 50, increment 10 and progress 7 give 120, a scale of 1.2, and a
                // preview bitmap 1.2 times the source size.
                int optionValue = minimum + progress * displayValueIncrement;
                float scaleValue = (float)optionValue / 100f;

                // The source bitmap is decoded again on every progress change, so the preview
                // always scales from the original size and never compounds.
                Bitmap bmp = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_track_point);
                Bitmap resizedBmp = Bitmap.createScaledBitmap(bmp, (int)((float)bmp.getWidth() * scaleValue), (int)((float)bmp.getHeight() * scaleValue), true);
                seekBarImageView.setImageBitmap(resizedBmp);

                seekBarValueTextView.setText(Unit.formatPercentage(optionValue, true, false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // setMax comes first because setProgress clamps to the current max. Example: 50 to 200 by
        // 10 gives 15 steps, and a value of 125 gives progress 7 by integer division, which
        // displays 120. When value equals minimum, the progress stays 0, no change event fires,
        // and the preview and label keep their layout content.
        seekBar.setMax((maximum - minimum) / displayValueIncrement);
        seekBar.setProgress((value - minimum) / displayValueIncrement);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(view);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // The callback receives the step index, not the percentage; the percentage is
                    // minimum + progress * displayValueIncrement.
                    onPositiveClickCallback.call(seekBar.getProgress());
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Integer picker between minimum and maximum with a live value label.
     */
    public static void showSeekBarDialog(ContextThemeWrapper contextThemeWrapper, String title, int value, final int minimum, final int maximum, final SimpleCallbackParam<Integer> onPositiveClickCallback) {
        LayoutInflater layoutInflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_seekbar, null);

        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekbarMain);
        final TextView seekBarValueTextView = (TextView)view.findViewById(R.id.textViewValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows minimum + progress, which is the real value rather than the bar
                // position.
                seekBarValueTextView.setText(String.format(contextThemeWrapper.getString(R.string.dialog_seekbar_value), minimum + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The bar runs from 0 to maximum - minimum. Example: minimum 5, maximum 20 and value 8
        // give max 15 and progress 3.
        seekBar.setMax(maximum - minimum);
        seekBar.setProgress(value - minimum);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(view);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // Sends the offset from minimum; the chosen value is minimum plus the reported
                    // progress.
                    onPositiveClickCallback.call(seekBar.getProgress());
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Edits a file's link list as a column of text rows that can be added and removed. On OK, the
     * non-empty texts become the new list, and links that disappeared are deleted through
     * FileSystem.deleteWaypointPhotoFile, after a confirmation when one of them is a waypoint
     * photo.
     */
    public static void showEditLinksDialog(final ContextThemeWrapper contextThemeWrapper, ArrayList<String> links, final LayoutInflater layoutInflater, final SimpleCallbackParam<ArrayList<String>> onPositiveClickCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        @SuppressLint("InflateParams")
        final View view = layoutInflater.inflate(R.layout.dialog_edit_links, null);

        final LinearLayout linearLayoutLinks = (LinearLayout)view.findViewById(R.id.linearLayoutLinks);
        final TextView textViewLinks = (TextView)view.findViewById(R.id.textViewLinks);
        Button buttonAddLink = (Button)view.findViewById(R.id.buttonAddLink);

        // Starts at 0 and is rewritten from editTextFileLinks.size() each time a row is added or
        // removed.
        textViewLinks.setText(String.format(contextThemeWrapper.getString(R.string.dialog_links), 0));

        // Holds the EditText of each visible row in display order; it is the only source OK reads
        // from.
        final ArrayList<EditText> editTextFileLinks = new ArrayList<>();

        // Inflates one row, prefills it when the link is non-empty, registers it, and wires its
        // remove button to undo both the list entry and the layout entry.
        final SimpleCallbackParam<String> addTrackLinkCallback = new SimpleCallbackParam<String>() {
            @Override
            public void call(String link) {
                @SuppressLint("InflateParams")
                final View linkView = layoutInflater.inflate(R.layout.layout_embed_link, null);

                final EditText editTextLink = (EditText)linkView.findViewById(R.id.editTextLink);
                Button buttonRemoveLink = (Button)linkView.findViewById(R.id.buttonRemoveLink);

                if (link != null && !link.equals("")){
                    editTextLink.setText(link);
                }

                buttonRemoveLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removed from the list and the layout together, so the count and the OK
                        // result match what is on screen.
                        editTextFileLinks.remove(editTextLink);

                        linearLayoutLinks.removeView(linkView);

                        textViewLinks.setText(String.format(contextThemeWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
                    }
                });

                editTextFileLinks.add(editTextLink);

                linearLayoutLinks.addView(linkView);

                textViewLinks.setText(String.format(contextThemeWrapper.getString(R.string.dialog_links), editTextFileLinks.size()));
            }
        };

        // Existing links are added first, so rows appear in the original order.
        for (int i = 0; i < links.size(); i++){
            addTrackLinkCallback.call(links.get(i));
        }

        buttonAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null link produces an empty row for the user to fill.
                addTrackLinkCallback.call(null);
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // Empty rows are dropped, so clearing a row has the same effect as removing
                    // it.
                    final ArrayList<String> newLinks = new ArrayList<>();
                    for (int i = 0; i < editTextFileLinks.size(); i++){
                        String link = editTextFileLinks.get(i).getText().toString();

                        if (!link.equals("")){
                            newLinks.add(link);
                        }
                    }

                    // A link counts as removed when no new row holds exactly the same text.
                    // Example: links a and b edited to a and c leave b in removedLinks, and c is
                    // simply added.
                    final ArrayList<String> removedLinks = new ArrayList<>();
                    boolean photoWaypoint = false;

                    for (int i = 0; i < links.size(); i++){
                        if (!newLinks.contains(links.get(i))){
                            if (!photoWaypoint){
                                // Stops checking once one removed link is a waypoint photo; a
                                // single match is enough to ask.
                                photoWaypoint = FileSystem.isWaypointPhotoFile(contextThemeWrapper, links.get(i));
                            }

                            removedLinks.add(links.get(i));
                        }
                    }

                    // Deletes every removed link through FileSystem.deleteWaypointPhotoFile, not
                    // only the photo ones, and then reports the new list.
                    SimpleCallback callback = new SimpleCallback() {
                        @Override
                        public void call() {
                            for (int i = 0; i < removedLinks.size(); i++){
                                FileSystem.deleteWaypointPhotoFile(contextThemeWrapper, removedLinks.get(i));
                            }

                            onPositiveClickCallback.call(newLinks);
                        }
                    };

                    // Answering no skips both the deletion and onPositiveClickCallback, so the
                    // edited list is not reported either.
                    if (photoWaypoint){
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);

                        dialogBuilder.setMessage(R.string.dialog_delete_photo);
                        dialogBuilder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.call();
                            }
                        });
                        dialogBuilder.setNegativeButton(R.string.dialog_button_no, null);
                        dialogBuilder.show();
                    }
                    else{
                        callback.call();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Edits author name, email and link as a three-element array; the input and the result use the
     * same order.
     */
    public static void showEditAuthorDialog(ContextThemeWrapper contextThemeWrapper, String[] author, LayoutInflater layoutInflater, final SimpleCallbackParam<String[]> onPositiveClickCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        @SuppressLint("InflateParams")
        final View view = layoutInflater.inflate(R.layout.dialog_edit_author, null);

        final EditText editTextAuthorName = (EditText)view.findViewById(R.id.editTextAuthorName);
        final EditText editTextAuthorEmail = (EditText)view.findViewById(R.id.editTextAuthorEmail);
        final EditText editTextAuthorLink = (EditText)view.findViewById(R.id.editTextAuthorLink);

        // author needs at least three elements: indexes 0, 1 and 2 are name, email and link.
        editTextAuthorName.setText(author[0]);
        editTextAuthorEmail.setText(author[1]);
        editTextAuthorLink.setText(author[2]);

        builder.setTitle(R.string.track_file_info_author);

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // A null Editable becomes an empty string, so the result always holds three
                    // non-null strings.
                    String[] authorString = new String[]{
                            editTextAuthorName.getText() != null? editTextAuthorName.getText().toString() : "",
                            editTextAuthorEmail.getText() != null? editTextAuthorEmail.getText().toString() : "",
                            editTextAuthorLink.getText() != null? editTextAuthorLink.getText().toString() : ""
                    };
                    onPositiveClickCallback.call(authorString);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    public static void showEditCopyrightDialog(ContextThemeWrapper contextThemeWrapper, String[] copyright, LayoutInflater layoutInflater, final SimpleCallbackParam<String[]> onPositiveClickCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        @SuppressLint("InflateParams")
        final View view = layoutInflater.inflate(R.layout.dialog_edit_copyright, null);

        final EditText editTextCopyrightAuthor = (EditText)view.findViewById(R.id.editTextCopyrightAuthor);
        final EditText editTextCopyrightYear = (EditText)view.findViewById(R.id.editTextCopyrightYear);
        final EditText editTextCopyrightLicense = (EditText)view.findViewById(R.id.editTextCopyrightLicense);

        editTextCopyrightAuthor.setText(copyright[0]);
        editTextCopyrightYear.setText(copyright[1]);
        editTextCopyrightLicense.setText(copyright[2]);

        builder.setTitle(R.string.track_file_info_copyright);

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){

                    String[] copyrightString = new String[]{
                            editTextCopyrightAuthor.getText() != null? editTextCopyrightAuthor.getText().toString() : "",
                            editTextCopyrightYear.getText() != null? editTextCopyrightYear.getText().toString() : "",
                            editTextCopyrightLicense.getText() != null? editTextCopyrightLicense.getText().toString() : "",
                    };
                    onPositiveClickCallback.call(copyrightString);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Chains a date picker and then a time picker. Both start from selectedTime shown in the time
     * zone that Unit.getTimeZone derives from it and latLng, and the callback gets the picked date
     * and time in that zone.
     */
    public static void showDateTimeDialog(final ContextThemeWrapper contextThemeWrapper, DateTime selectedTime, LatLng latLng, final SimpleCallbackParam<DateTime> onDateTimeSetCallback) {
        // The zone is fixed once here and reused for both the preset values and the result.
        final DateTimeZone finalTimeZone = Unit.getTimeZone(selectedTime, latLng, false, false);
        final DateTime finalDateTime = selectedTime.withZone(finalTimeZone);

        // The preset month passed below is reduced by 1, because DatePickerDialog uses months 0 to
        // 11.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(contextThemeWrapper, new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                TimePickerDialog.OnTimeSetListener timePickerDialogListener = new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Starts from a fresh DateTime in the same zone, not from selectedTime,
                        // and chains the picked values in one after another.
                        DateTime currentDateTime = (new DateTime()).withZone(finalTimeZone);
                        currentDateTime = currentDateTime.withYear(year);
                        // The month gets + 1 to undo the zero-based month from the date picker; a
                        // picked month 0 is applied as 1.
                        currentDateTime = currentDateTime.withMonthOfYear(month + 1);
                        currentDateTime = currentDateTime.withDayOfMonth(day);
                        currentDateTime = currentDateTime.withHourOfDay(hour);
                        currentDateTime = currentDateTime.withMinuteOfHour(minute);
                        currentDateTime = currentDateTime.withSecondOfMinute(0);

                        if (onDateTimeSetCallback != null){
                            onDateTimeSetCallback.call(currentDateTime);
                        }
                    }
                };

                // Opens only after a date is chosen and starts at selectedTime's hour and minute;
                // 12- or 24-hour mode follows mHour24Format.
                final TimePickerDialog timePickerDialog = new TimePickerDialog(contextThemeWrapper, timePickerDialogListener, finalDateTime.getHourOfDay(), finalDateTime.getMinuteOfHour(), AppSettings.getInstance().mHour24Format);
                timePickerDialog.show();
            }
        }, finalDateTime.getYear(), finalDateTime.getMonthOfYear() - 1, finalDateTime.getDayOfMonth());
        datePickerDialog.show();
    }

    /**
     * Asks whether to open the system location settings. Yes launches them; on a device without
     * that screen the dialog simply closes.
     */
    public static void showEnableLocationDialog(ContextThemeWrapper contextThemeWrapper, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setMessage(text);

        builder.setNegativeButton(R.string.dialog_button_no, null);
        builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    contextThemeWrapper.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                catch (ActivityNotFoundException ignored){

                }
            }
        });

        builder.show();
    }

    /**
     * Takes the message from a string resource id.
     */
    public static void showEnableLocationDialog(ContextThemeWrapper contextThemeWrapper, int textId) {
        showEnableLocationDialog(contextThemeWrapper, contextThemeWrapper.getString(textId));
    }

    /**
     * Uses the default GPS-needed message.
     */
    public static void showEnableLocationDialog(ContextThemeWrapper contextThemeWrapper) {
        showEnableLocationDialog(contextThemeWrapper, contextThemeWrapper.getString(R.string.dialog_gps_enabled_needed));
    }

    /**
     * Edits a coordinate string with a crosshair option. OK hands the EditText itself to the
     * callback, and the neutral button offers share, app link, clipboard and map options for the
     * entered text.
     */
    public static void showCoordinatesDialog(final ContextThemeWrapper contextThemeWrapper, String text, final SimpleCallbackParam<EditText> onPositiveClickCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(R.string.dialog_enter_coordinates);

        final View view = View.inflate(contextThemeWrapper, R.layout.dialog_coordinates, null);

        final EditText input = (EditText) view.findViewById(R.id.editTextInput);
        input.setText(text);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelection(input.getText().length());

        final CheckBox checkBoxCrosshair = (CheckBox) view.findViewById(R.id.checkBoxCrosshair);
        // Seeded from the setting but saved only on OK; cancel and the neutral button leave it
        // unchanged.
        checkBoxCrosshair.setChecked(AppSettings.getInstance().mShowCrosshairs);

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstance().mShowCrosshairs = checkBoxCrosshair.isChecked();

                if (onPositiveClickCallback != null){
                    onPositiveClickCallback.call(input);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        // The neutral button opens a second options dialog for the entered text instead of
        // returning a result.
        builder.setNeutralButton(R.string.dialog_button_share, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input shows nothing.
                if (!input.getText().toString().equals("")){
                    final String latLng = input.getText().toString();

                    CharSequence[] possibilities = new CharSequence[] {contextThemeWrapper.getString(R.string.dialog_button_share),contextThemeWrapper.getString(R.string.dialog_button_share_as_link_to_app), contextThemeWrapper.getString(R.string.dialog_button_copy_to_clipboard),contextThemeWrapper.getString(R.string.dialog_button_show_in_google_maps)};

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
                    dialogBuilder.setTitle(contextThemeWrapper.getString(R.string.dialog_options));
                    dialogBuilder.setItems(possibilities, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which follows the order of possibilities: 0 is plain text share, 1
                            // the app link, 2 the clipboard, 3 the map search.
                            if (which == 0){
                                showShareTextDialog(contextThemeWrapper, latLng);
                            }
                            else if (which == 1){
                                // Before both link options, the text is converted with
                                // Unit.convertCurrentCoordinateUnitsToLatLng, using a space as
                                // separator.
                                LatLng position = Unit.convertCurrentCoordinateUnitsToLatLng(latLng, " ");

                                Intent share  = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                // Latitude and longitude are written with six decimals using
                                // AppSettings.LOCALE rather than the default locale.
                                share.putExtra(Intent.EXTRA_TEXT, "https://app.example/loc?lat=" + String.format(AppSettings.LOCALE, "%.6f", position.latitude) + "&lng=" + String.format(AppSettings.LOCALE, "%.6f", position.longitude));
                                share.setType("text/plain");
                                contextThemeWrapper.startActivity(Intent.createChooser(share, contextThemeWrapper.getString(R.string.dialog_button_share)));
                            }
                            else if (which == 2){
                                // Copies the raw text as typed and confirms with a long toast.
                                ClipboardManager clipboard = (ClipboardManager)contextThemeWrapper.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("LatLng", latLng));

                                Toast.makeText(contextThemeWrapper, contextThemeWrapper.getString(R.string.dialog_success_copy_to_clipboard), Toast.LENGTH_LONG).show();
                            }
                            else if (which == 3){
                                LatLng position = Unit.convertCurrentCoordinateUnitsToLatLng(latLng, " ");

                                // Opens a Google Maps search link for the point with the same
                                // six-decimal formatting; no exception from the launch is caught.
                                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + String.format(AppSettings.LOCALE, "%.6f", position.latitude) + "," + String.format(AppSettings.LOCALE, "%.6f", position.longitude));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                contextThemeWrapper.startActivity(mapIntent);
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });
        builder.show();
    }

    /**
     * Sends plain text through the system chooser; no exception is caught here.
     */
    public static void showShareTextDialog(ContextThemeWrapper contextThemeWrapper, String text) {
        Intent share  = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        contextThemeWrapper.startActivity(Intent.createChooser(share, contextThemeWrapper.getString(R.string.dialog_button_share)));
    }

    /**
     * These convenience overloads resolve string resources and pass null as the title, which the
     * two core overloads at the end treat as no title.
     */
    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, int messageId, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        showOkDialog(contextThemeWrapper, null, contextThemeWrapper.getString(messageId), okOnClickListener, onCancelListener);
    }

    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, String messageId, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        showOkDialog(contextThemeWrapper, null, messageId, okOnClickListener, onCancelListener);
    }

    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, int titleId, int messageId, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        showOkDialog(contextThemeWrapper, contextThemeWrapper.getString(titleId), contextThemeWrapper.getString(messageId), okOnClickListener, onCancelListener);
    }

    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, int messageId) {
        showOkDialog(contextThemeWrapper, null, contextThemeWrapper.getString(messageId));
    }

    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, String messageId) {
        showOkDialog(contextThemeWrapper, null, messageId);
    }

    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, int titleId, int messageId) {
        showOkDialog(contextThemeWrapper, contextThemeWrapper.getString(titleId), contextThemeWrapper.getString(messageId));
    }

    /**
     * Chooses how waypoint notifications are announced and whether a sound plays, with a test
     * field spoken through a TTSWrapper that lives only as long as the dialog. Edits go to a
     * temporary object and are copied to AppSettings on OK.
     */
    public static void showWaypointNotificationVoiceNotificationDialog(final Activity activity, LayoutInflater layoutInflater, final SimpleCallback callback) {
        // Seeded from AppSettings, so an untouched dialog commits the same values.
        final WaypointNotificationVoiceNotification tmpWaypointNotificationVoiceNotification = new WaypointNotificationVoiceNotification(AppSettings.getInstance().mWaypointNotificationVoiceNotificationType, AppSettings.getInstance().mWaypointNotificationVoiceNotificationSound);
        final TTSWrapper tts = new TTSWrapper();
        // Initialised when the dialog opens; every close path calls deinit.
        tts.init(activity, true);

        @ArrayRes int stringArrayId = R.array.waypoint_notification_voice_notification_types;
        final String[] soundString = activity.getResources().getStringArray(stringArrayId);

        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_voice_notification, null);

        final CheckBox checkBoxNotificationSound = (CheckBox)view.findViewById(R.id.checkBoxNotificationSound);
        final LinearLayout linearLayoutTestTTS = (LinearLayout)view.findViewById(R.id.linearLayoutTestTTS);
        final EditText editTextTestTTS = (EditText)view.findViewById(R.id.editTextTestTTS);
        Button buttonTestTTS = (Button)view.findViewById(R.id.buttonTestTTS);

        checkBoxNotificationSound.setChecked(AppSettings.getInstance().mWaypointNotificationVoiceNotificationSound);
        checkBoxNotificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tmpWaypointNotificationVoiceNotification.mWaypointNotificationVoiceNotificationSound = isChecked;
            }
        });

        // The test field is prefilled with the formatted dialog_quit_rate text using the app name;
        // the user may replace it.
        editTextTestTTS.setText(String.format(activity.getString(R.string.dialog_quit_rate), activity.getString(R.string.app_name)));

        buttonTestTTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the device volume is muted, speaking is refused with a message.
                if (!Util.isVolumeMuted(activity)){
                    int isAvailable = tts.isLanguageAvailable(AppSettings.getInstance().getLocale());
                    // -1 shows the connect-to-internet message and -2 the unsupported-language
                    // message; any other result speaks the text.
                    if (isAvailable == -1){
                        showOkDialog(activity, R.string.dialog_tts_not_available_connect_to_internet);
                    }
                    else if (isAvailable == -2){
                        showOkDialog(activity, R.string.dialog_tts_not_available_unsupported_language);
                    }
                    else{
                        tts.speak(activity, editTextTestTTS.getText().toString());
                    }
                }
                else{
                    Dialog.showOkDialog(activity, R.string.dialog_cannot_play_sound_when_silent);
                }
            }
        });

        // The position is the WaypointNotificationVoiceNotificationType ordinal. The last array
        // entry hides the sound checkbox and the test row; all other entries show them.
        AdapterView.OnItemSelectedListener soundListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                tmpWaypointNotificationVoiceNotification.mWaypointNotificationVoiceNotificationType = WaypointNotificationVoiceNotificationType.values()[pos];
                if (pos < soundString.length - 1){
                    checkBoxNotificationSound.setVisibility(View.VISIBLE);
                    linearLayoutTestTTS.setVisibility(View.VISIBLE);
                }
                else if (pos == soundString.length - 1){
                    checkBoxNotificationSound.setVisibility(View.GONE);
                    linearLayoutTestTTS.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Cancel, the Cancel button and OK all release the speech engine, so it is not left
        // running after any dismissal.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tts.deinit();
            }
        };

        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tts.deinit();
            }
        };

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The type is always committed, but the sound flag only when the type is not NONE,
                // so choosing NONE keeps the previous sound setting.
                AppSettings.getInstance().mWaypointNotificationVoiceNotificationType = tmpWaypointNotificationVoiceNotification.mWaypointNotificationVoiceNotificationType;
                if (AppSettings.getInstance().mWaypointNotificationVoiceNotificationType != WaypointNotificationVoiceNotificationType.NONE){
                    AppSettings.getInstance().mWaypointNotificationVoiceNotificationSound = tmpWaypointNotificationVoiceNotification.mWaypointNotificationVoiceNotificationSound;
                }

                tts.deinit();

                if (callback != null){
                    callback.call();
                }
            }
        };

        // The spinner preselects by ordinal, so the array rows must follow the enum order.
        int soundItem = AppSettings.getInstance().mWaypointNotificationVoiceNotificationType.ordinal();

        Spinner spinner = (Spinner)view.findViewById(R.id.spinnerVoiceNotificationType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, stringArrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(soundListener);
        spinner.setSelection(soundItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(view);
        builder.setTitle(activity.getString(R.string.settings_item_gps_waypoint_notification_voice_notification_name));
        builder.setOnCancelListener(onCancelListener);

        builder.setNegativeButton(R.string.dialog_button_cancel, negativeClickListener).setPositiveButton(R.string.dialog_button_ok, positiveClickListener).show();
    }

    /**
     * Same flow as the waypoint voice dialog, for off-track warnings: a temporary copy edited by
     * the controls, a test speaker released on every close path, and the sound flag committed only
     * when the type is not NONE.
     */
    public static void showOffTrackWarningVoiceNotificationDialog(final Activity activity, LayoutInflater layoutInflater, final SimpleCallback callback) {
        final OffTrackWarningVoiceNotification tmpOffTrackWarningVoiceNotification = new OffTrackWarningVoiceNotification(AppSettings.getInstance().mOffTrackWarningVoiceNotificationType, AppSettings.getInstance().mOffTrackWarningVoiceNotificationSound);
        final TTSWrapper tts = new TTSWrapper();
        tts.init(activity, true);

        @ArrayRes int stringArrayId = R.array.off_track_warning_voice_notification_types;
        final String[] soundString = activity.getResources().getStringArray(stringArrayId);

        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_voice_notification, null);

        final CheckBox checkBoxNotificationSound = (CheckBox)view.findViewById(R.id.checkBoxNotificationSound);
        final LinearLayout linearLayoutTestTTS = (LinearLayout)view.findViewById(R.id.linearLayoutTestTTS);
        final EditText editTextTestTTS = (EditText)view.findViewById(R.id.editTextTestTTS);
        Button buttonTestTTS = (Button)view.findViewById(R.id.buttonTestTTS);

        checkBoxNotificationSound.setChecked(AppSettings.getInstance().mOffTrackWarningVoiceNotificationSound);
        // Writes to the temporary copy; AppSettings is untouched until OK.
        checkBoxNotificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tmpOffTrackWarningVoiceNotification.mOffTrackWarningVoiceNotificationSound = isChecked;
            }
        });

        editTextTestTTS.setText(String.format(activity.getString(R.string.dialog_quit_rate), activity.getString(R.string.app_name)));

        buttonTestTTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.isVolumeMuted(activity)){
                    int isAvailable = tts.isLanguageAvailable(AppSettings.getInstance().getLocale());
                    if (isAvailable == -1){
                        showOkDialog(activity, R.string.dialog_tts_not_available_connect_to_internet);
                    }
                    else if (isAvailable == -2){
                        showOkDialog(activity, R.string.dialog_tts_not_available_unsupported_language);
                    }
                    else{
                        tts.speak(activity, editTextTestTTS.getText().toString());
                    }
                }
                else{
                    showOkDialog(activity, R.string.dialog_cannot_play_sound_when_silent);
                }
            }
        });

        AdapterView.OnItemSelectedListener soundListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position is used as the OffTrackWarningVoiceNotificationType ordinal, so
                // off_track_warning_voice_notification_types must follow the enum order. The last
                // entry hides the sound and test controls.
                tmpOffTrackWarningVoiceNotification.mOffTrackWarningVoiceNotificationType = OffTrackWarningVoiceNotificationType.values()[pos];
                if (pos < soundString.length - 1){
                    checkBoxNotificationSound.setVisibility(View.VISIBLE);
                    linearLayoutTestTTS.setVisibility(View.VISIBLE);
                }
                else if (pos == soundString.length - 1){
                    checkBoxNotificationSound.setVisibility(View.GONE);
                    linearLayoutTestTTS.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tts.deinit();
            }
        };

        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tts.deinit();
            }
        };

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The type is always committed; the sound flag only when the type is not NONE.
                AppSettings.getInstance().mOffTrackWarningVoiceNotificationType = tmpOffTrackWarningVoiceNotification.mOffTrackWarningVoiceNotificationType;
                if (AppSettings.getInstance().mOffTrackWarningVoiceNotificationType != OffTrackWarningVoiceNotificationType.NONE){
                    AppSettings.getInstance().mOffTrackWarningVoiceNotificationSound = tmpOffTrackWarningVoiceNotification.mOffTrackWarningVoiceNotificationSound;
                }

                tts.deinit();

                if (callback != null){
                    callback.call();
                }
            }
        };

        int soundItem = AppSettings.getInstance().mOffTrackWarningVoiceNotificationType.ordinal();

        Spinner spinner = (Spinner)view.findViewById(R.id.spinnerVoiceNotificationType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, stringArrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(soundListener);
        spinner.setSelection(soundItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(view);
        builder.setTitle(activity.getString(R.string.settings_item_gps_off_track_warning_voice_notification_name));
        builder.setOnCancelListener(onCancelListener);

        builder.setNegativeButton(R.string.dialog_button_cancel, negativeClickListener).setPositiveButton(R.string.dialog_button_ok, positiveClickListener).show();
    }

    /**
     * Digits only, with no sign or decimal point.
     */
    public static void showEnterIntegerNumberInputDialog(ContextThemeWrapper contextThemeWrapper, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback) {
        showEnterTextInputDialog(contextThemeWrapper, title, text, InputType.TYPE_CLASS_NUMBER, onPositiveClickCallback);
    }

    /**
     * Also allows a leading minus sign.
     */
    public static void showEnterSignedIntegerNumberInputDialog(ContextThemeWrapper contextThemeWrapper, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback) {
        showEnterTextInputDialog(contextThemeWrapper, title, text, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, onPositiveClickCallback);
    }

    /**
     * Also allows a decimal separator.
     */
    public static void showEnterDecimalNumberInputDialog(ContextThemeWrapper contextThemeWrapper, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback) {
        showEnterTextInputDialog(contextThemeWrapper, title, text, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, onPositiveClickCallback);
    }

    /**
     * Multi-line plain text.
     */
    public static void showEnterMultilineTextInputDialog(ContextThemeWrapper contextThemeWrapper, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback) {
        showEnterTextInputDialog(contextThemeWrapper, title, text, InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT, onPositiveClickCallback);
    }

    public static void showEnterTextInputDialog(ContextThemeWrapper contextThemeWrapper, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback) {
        showEnterTextInputDialog(contextThemeWrapper, title, text, InputType.TYPE_CLASS_TEXT, onPositiveClickCallback);
    }

    /**
     * Shared single-field input dialog; the other input variants only choose the input type.
     */
    public static void showEnterTextInputDialog(final ContextThemeWrapper contextThemeWrapper, String title, String text, int inputType, final SimpleCallbackParam<EditText> onPositiveClickCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(title);

        final View view = View.inflate(contextThemeWrapper, R.layout.dialog_text_input, null);

        final EditText input = (EditText) view.findViewById(R.id.editTextInput);
        input.setText(text);
        input.setInputType(inputType);
        // Puts the cursor after the prefilled text.
        input.setSelection(input.getText().length());

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickCallback != null){
                    // The EditText itself is passed, so the callback must read, parse and validate
                    // the text; nothing is checked here.
                    onPositiveClickCallback.call(input);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Converts the list to an array and shows the same dialog.
     */
    public static void showLinksDialog(ContextThemeWrapper contextThemeWrapper, ArrayList<String> links) {
        showLinksDialog(contextThemeWrapper, links.toArray(new String[links.size()]));
    }

    /**
     * Lists links and opens the tapped one: email addresses in the mail app, web URLs in the
     * browser, and existing file paths in an image viewer or the share sheet. Anything else shows
     * a file-missing message.
     */
    public static void showLinksDialog(final ContextThemeWrapper contextThemeWrapper, String[] links) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(contextThemeWrapper.getString(R.string.dialog_open_link));

        final String[] listItems = links;
        builder.setItems(listItems, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String link = listItems[which];
                // Both patterns are tested on the raw text; when both match, the email pattern
                // wins.
                boolean webUrl = Patterns.WEB_URL.matcher(link).matches();
                boolean emailAddress = Patterns.EMAIL_ADDRESS.matcher(link).matches();

                if (!emailAddress && webUrl && !link.startsWith("http://") && !link.startsWith("https://")){
                    link = "http://" + link;
                }

                if (emailAddress){
                    Util.openEmailApplication(contextThemeWrapper, link, 0);
                }
                else if (webUrl){
                    // XML entities such as &amp; in the link are decoded before it is opened.
                    Util.openInternetBrowser(contextThemeWrapper, StringEscapeUtils.unescapeXml(link), 0);
                }
                else{
                    // Anything that is neither an email address nor a web URL is treated as a
                    // local path.
                    File file = new File(link);

                    if (file.exists()){
                        String fullPath = "file://" + link;
                        String mimeType = null;

                        try{
                            // A failing MIME lookup is swallowed and leaves mimeType null, which
                            // sends the file down the share path.
                            mimeType = FileSystem.getMimeType(Uri.encode(fullPath));
                        }
                        catch (Exception ignored){

                        }

                        if (mimeType != null && mimeType.contains("image")){
                            showViewImageFileDialog(contextThemeWrapper, file);
                        }
                        else{
                            showShareFileDialog(contextThemeWrapper, file);
                        }
                    }
                    else{
                        // A path that does not exist on disk gets a message instead of an intent.
                        showOkDialog(contextThemeWrapper, R.string.dialog_file_doesnt_exist);
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Single-choice list dialog using OneRowAdapter, with value marking the current row. Tapping a
     * row passes its index straight to onClickListener.
     */
    public static void showListOneRowDialog(ContextThemeWrapper contextThemeWrapper, String title, String[] items, int value, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(title);
        builder.setAdapter(new OneRowAdapter(contextThemeWrapper, items, value, R.layout.row_one_row), onClickListener);

        // The binding exists only after show, which is why the list padding is applied afterwards.
        AlertDialog dialogBinding = builder.show();

        setListPaddingInDialog(contextThemeWrapper, dialogBinding);
    }

    /**
     * Same as the one-row list, with an icon from drawables next to each header; headers and
     * drawables are read by the same index.
     */
    public static void showListOneRowImageDialog(ContextThemeWrapper contextThemeWrapper, String title, String[] headers, Integer[] drawables, int value, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setTitle(title);
        builder.setAdapter(new OneRowImageAdapter(contextThemeWrapper, headers, drawables, value, true, R.layout.row_one_row_image), onClickListener);

        AlertDialog dialogBinding = builder.show();

        setListPaddingInDialog(contextThemeWrapper, dialogBinding);
    }

    /**
     * Uses the large row layout.
     */
    public static void showMapItemsBigDialog(Activity activity, int titleId, AppSettings.MapItems mapItems, DialogInterface.OnClickListener onClickListener) {
        showMapItemsDialog(activity, titleId, mapItems, R.layout.row_two_rows_image_map_big, onClickListener);
    }

    /**
     * Uses the normal row layout.
     */
    public static void showMapItemsDialog(Activity activity, int titleId, AppSettings.MapItems mapItems, DialogInterface.OnClickListener onClickListener) {
        showMapItemsDialog(activity, titleId, mapItems, R.layout.row_two_rows_image_map, onClickListener);
    }

    /**
     * Lists map items with name, description, icon, availability and in-use flags, plus speed
     * resources from MapItems; the clicked index goes to onClickListener.
     */
    public static void showMapItemsDialog(Activity activity, int titleId, AppSettings.MapItems mapItems, int layoutId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(titleId);

        TwoRowsImageAdapter twoRowsImageAdapter = new TwoRowsImageAdapter(activity, mapItems.mNames, mapItems.mDescs, mapItems.mDrawables, mapItems.mAvailable, mapItems.mUsed, false, layoutId, null, mapItems.getSpeedResIds());

        builder.setAdapter(twoRowsImageAdapter, onClickListener);

        AlertDialog dialogBinding = builder.show();

        setListPaddingInDialog(activity, dialogBinding);
    }

    /**
     * Core message dialog: a null or empty title is left unset, and OK only closes the dialog.
     */
    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        if (title != null && !title.equals("")){
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.dialog_button_ok, null);
        builder.show();
    }

    /**
     * Like the plain OK dialog, but passes the OK click and the cancel event on to the given
     * listeners.
     */
    public static void showOkDialog(ContextThemeWrapper contextThemeWrapper, String title, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        if (title != null && !title.equals("")){
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.dialog_button_ok, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.show();
    }
}
