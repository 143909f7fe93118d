/*
 * Static helpers for shared dialogs. One adds an information button that opens
 * TrackbookInfoActivity to a dialog still being built. The other shows a list of online map items
 * whose rows can open a small speed-rank dialog. Both fill AlertDialogBuilder params or setters
 * before show() is called.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.TrackbookInfoActivity;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import androidx.appcompat.app.AlertDialog;

public class DialogBase {

    //region TrackbookFeature

    public static void addTrackbookDialogButtons(final Activity activity, AlertDialog.Builder alertDialogBuilder) {
        DialogInterface.OnClickListener neutralButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent trackbookInfoActivity = new Intent(activity, TrackbookInfoActivity.class);
                activity.startActivity(trackbookInfoActivity);
            }
        };

        // Only the builder's params are set here and nothing is shown, so the caller still has to
        // call show() afterwards. The label comes from the builder's own context.
        alertDialogBuilder.setNeutralButton(R.string.dialog_button_information, neutralButtonListener);
    }
    //endregion

    //region OnlineMap

    public static void showOnlineMapItemsDialog(final Activity activity, int titleResId, final AppSettings.MapItems mapItems, DialogInterface.OnClickListener onItemClick) {

        // The callback's argument indexes both arrays: the icon is speedResIds at that index, and
        // the text is speedRanks at mapItems.mSpeeds of that index. For argument 2 with mSpeeds[2]
        // = 1, the text is speedRanks[1].
        final String[] speedRanks = activity.getResources().getStringArray(R.array.online_map_speed_rank);
        final int[] speedResIds = mapItems.getSpeedResIds();
        SimpleCallbackParam speedRankClick = new SimpleCallbackParam<Integer>() {

            @Override
            public void call(Integer speedRankIndex) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with a null parent because it becomes the rank dialog's
                // content view.
                View row = inflater.inflate(R.layout.dialog_speed_rank, null);

                ImageView imageViewSpeed = (ImageView) row.findViewById(R.id.imageViewSpeed);
                TextView textViewSpeed = (TextView) row.findViewById(R.id.textViewSpeed);

                imageViewSpeed.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
                imageViewSpeed.setImageResource(speedResIds[speedRankIndex]);
                textViewSpeed.setText(speedRanks[mapItems.mSpeeds[speedRankIndex]]);

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setView(row);
                adb.setTitle(activity.getString(R.string.dialog_online_map_speed_rank_title));
                adb.setMessage(activity.getString(R.string.dialog_online_map_speed_rank_text));
                // OK has no listener, so it only closes the rank dialog.
                adb.setPositiveButton(activity.getString(R.string.dialog_button_ok), null);
                adb.show();
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(titleResId);
        // speedRankClick is handed to the adapter, which decides when to call it; picking an item
        // goes to onItemClick.
        adb.setAdapter(new TwoRowsImageAdapter(activity,
                mapItems.mNames,
                mapItems.mDescs,
                mapItems.mDrawables,
                mapItems.mAvailable,
                mapItems.mUsed,
                false,
                R.layout.row_two_rows_image_map_big,
                speedRankClick,
                mapItems.getSpeedResIds()), onItemClick);
        // The padding helper receives the dialog returned by show(), so it runs only once the
        // dialog exists.
        Dialog.setListPaddingInDialog(activity, adb.show());
    }

    //endregion
}
