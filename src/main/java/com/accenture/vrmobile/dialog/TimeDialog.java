/*
 * Lets the user pick a time inside an AlertDialog, starting from the Calendar the host activity
 * supplies, and reports button presses back to that activity. A date picker is also built but kept
 * hidden. onAttach requires the activity to implement TimeDialogListener; onCreateDialog reads the
 * start time from it, and getSelectedDateTime writes the picker values back into that same
 * Calendar.
 */
package com.accenture.vrmobile.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private TimePicker timePicker = null;
    private DatePicker datePicker = null;
    private View view = null;
    private Calendar calendar;
    private TimeDialogListener listener = null;
    private AlertDialog dialog = null;

    public static TimeDialog newInstance(String title,
                                 String positiveButton, String negativeButton,
                                 int dialog_res) {
        TimeDialog f = new TimeDialog();
        // Not cancelable, so the default back and outside-touch handling does not close it; back
        // is handled by the key listener set in onCreateDialog.
        f.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("positive_button", positiveButton);
        args.putString("negative_button", negativeButton);
        args.putInt("dialog_res", dialog_res);
        f.setArguments(args);
        return f;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder;

        if (VRMobileUtils.isHoneycombOrLater()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        }
        else {
            builder = new AlertDialog.Builder(getActivity());
        }

        view = getActivity().getLayoutInflater().inflate(args.getInt("dialog_res"), null);

        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // Only the time picker is shown. The date picker is still set up and is read by
        // getSelectedDateTime.
        timePicker.setVisibility(View.VISIBLE);

        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.setVisibility(View.GONE);

        try {
            datePicker.setCalendarViewShown(true);
            datePicker.setSpinnersShown(false);
            // The range starts one minute before now, so the current moment falls inside it, and
            // ends six months after that start. E.g. opened at 10:00 on 15 March, it runs from
            // 09:59 that day to 09:59 on 15 September.
            Calendar minDate = new GregorianCalendar();
            minDate.add(Calendar.MINUTE, -1);

            datePicker.setMinDate(minDate.getTimeInMillis());
            minDate.add(Calendar.MONTH, 6);
            datePicker.setMaxDate(minDate.getTimeInMillis());
        }
        catch (NoSuchMethodError e) {
            Logger.error("TimeDialogFragment", "Unsupported on older devices " + e);
        }
        catch (IllegalArgumentException e) {
            Logger.error("TimeDialogFragment", "Wrong dates set in DatePicker " + e);
        }

        if (listener == null) {
            throw new IllegalArgumentException("Activity which dislpays TimeDialogListener must implement"
                    + "TimeDialogListener.getTime()");
        }

        // The returned Calendar is kept and later changed by getSelectedDateTime, so the
        // listener's own instance changes too. A null return fails on the next use.
        calendar = listener.getTime();
        // 24-hour view, so 14:05 shows as 14:05 rather than 2:05 PM.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        // No change listener is registered.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        builder.setView(view);

        dialog = builder
                .setPositiveButton(args.getString("positive_button"), this)
                .setNegativeButton(args.getString("negative_button"), this).create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back reports onCancel and dismisses the dialog. Returning false also leaves the
                // key event to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onCancel(TimeDialog.this);
                    }

                    dismiss();
                }

                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.ERROR, "TimeDialogFragment", "TimeDialogFragment onResume() called");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof TimeDialogListener)) {
            throw new IllegalArgumentException(activity.toString()
                    + " must implement TimeDialogListener");
        }

        listener = (TimeDialogListener) activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            throw new IllegalArgumentException(
					"Activity which dislpays TimeDialogListener must implement"
					+ "TimeDialogListener.OnClickListener");
        }

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                listener.onConfirm(this);
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                listener.onCancel(this);
                break;

            // Neutral and any other value do nothing; the builder sets no neutral button.
            case AlertDialog.BUTTON_NEUTRAL:
                break;

            default:
                break;
        }
    }

    public interface TimeDialogListener {
        void onConfirm(TimeDialog dialog);
        void onCancel(TimeDialog dialog);
        Calendar getTime();
    }

    /**
     * Sets year, month, day, hour and minute from the pickers on the Calendar taken from getTime,
     * and returns that same object; seconds and milliseconds keep their earlier values. It must be
     * called after onCreateDialog has created the pickers.
     */
    public Calendar getSelectedDateTime() {
        calendar.set(datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute());

        return calendar;
    }
}
