/*
 * Second step of a date and time chooser: a press on the first dialog's button opens a time dialog
 * seeded from finalDateTime. On OK it merges the date still held by datePicker with the picked
 * hour and minute into a DateTime in finalTimeZone and hands it to the callback.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import unnamed.AlertDialogBuilder;

class Dialog$11
    implements android.content.DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialogBuilder alertdialogbuilder = new AlertDialogBuilder(contextThemeWrapper);
        TimePicker timepicker = new TimePicker(contextThemeWrapper);
        timepicker.setIs24HourView(AppSettings.getInstance().mHour24Format);
        // Hour and minute are read through finalDateTime's own chronology, so they are in that
        // value's zone, which need not be finalTimeZone.
        timepicker.setHour(finalDateTime.getChronology().hourOfDay().get(finalDateTime.getMillis()));
        timepicker.setMinute(finalDateTime.getChronology().minuteOfHour().get(finalDateTime.getMillis()));
        alertdialogbuilder.params.view = timepicker;
        alertdialogbuilder.setPositiveButton(R.string.dialog_button_ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DateTime dateTime = (new DateTime()).withZone(finalTimeZone);
                int year = datePicker.getYear();
                // DatePicker months start at 0 and Joda months at 1, so March comes back as 2 and
                // becomes 3.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                int hour = timepicker.getHour();
                int minute = timepicker.getMinute();
                int second = 0;
                // Year, then month, then day must be set in this order. Joda clamps a day that no
                // longer fits when the month changes, but it rejects an invalid day outright. From
                // Feb 15, picking Mar 31 gives Mar 15 and then Mar 31, while setting day 31 first
                // would throw.
                dateTime = dateTime.withMillis(dateTime.getChronology().year().set(dateTime.getMillis(), year));
                dateTime = dateTime.withMillis(dateTime.getChronology().monthOfYear().set(dateTime.getMillis(), month));
                dateTime = dateTime.withMillis(dateTime.getChronology().dayOfMonth().set(dateTime.getMillis(), day));
                dateTime = dateTime.withMillis(dateTime.getChronology().hourOfDay().set(dateTime.getMillis(), hour));
                dateTime = dateTime.withMillis(dateTime.getChronology().minuteOfHour().set(dateTime.getMillis(), minute));
                dateTime = dateTime.withMillis(dateTime.getChronology().secondOfMinute().set(dateTime.getMillis(), second));
                // The callback is optional; when it is null the dialog just closes and the chosen
                // value is dropped.
                if (onDateTimeSetCallback != null)
                {
                    onDateTimeSetCallback.call(dateTime);
                }
            }

        });
        // Cancel has no listener, so it only dismisses the time dialog and the callback is not
        // called.
        alertdialogbuilder.setNegativeButton(R.string.dialog_button_cancel, null);
        alertdialogbuilder.show();
    }

    final DateTime finalDateTime;
    final DatePicker datePicker;
    final ContextThemeWrapper contextThemeWrapper;
    final DateTimeZone finalTimeZone;
    final SimpleCallbackParam onDateTimeSetCallback;

    public Dialog$11(ContextThemeWrapper contextthemewrapper, DateTime datetime, DateTimeZone datetimezone, DatePicker datepicker, SimpleCallbackParam simplecallbackparam)
    {
        contextThemeWrapper = contextthemewrapper;
        finalDateTime = datetime;
        finalTimeZone = datetimezone;
        datePicker = datepicker;
        onDateTimeSetCallback = simplecallbackparam;
    }
}
