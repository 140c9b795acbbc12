/*
 * Shows a wheel of the host activity's series ticket names, followed by one "other ticket" entry,
 * inside an AlertDialog, and reports button presses back to that activity. onAttach requires the
 * activity to implement SeriesTicketDialogListener and keeps it as the listener. onCreateDialog
 * then pulls the tickets from it, so it relies on attach coming before creation, as the fragment
 * lifecycle ensures. The index passed back in onConfirm and onCancel is the one given to
 * newInstance, while the ticket currently on the wheel is read with getSelectedTicket.
 */
package com.accenture.vrmobile.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.model.SeriesTicket;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import kankan.wheel.widget.WheelView;

public class SeriesTicketDialog extends DialogFragment implements DialogInterface.OnClickListener  {
    private SeriesTicket[] tickets;
    private WheelView ticketWheel = null;
    private View view = null;
    private SeriesTicketDialogListener listener = null;
    private AlertDialog dialog = null;
    /**
     * Starts at -1 and is then set from the "group_name" argument; nothing in this class changes
     * it after that.
     */
    private int selectedIndex = -1;

    /**
     * selectedIndex is the wheel index selected at start and the index passed back through
     * onConfirm/onCancel. -1 is used when it is absent.
     */
    public static SeriesTicketDialog newInstance(String title,
                                 String positiveButton, String negativeButton,
                                 String other_ticket, int dialog_res, int selectedIndex) {
        SeriesTicketDialog f = new SeriesTicketDialog();
        // Not cancelable, so neither an outside touch nor the default back handling closes it;
        // back is handled by the key listener set in onCreateDialog.
        f.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("positive_button", positiveButton);
        args.putString("negative_button", negativeButton);
        args.putString("other_ticket", other_ticket);
        args.putInt("dialog_res", dialog_res);
        // The selected index is stored under the "group_name" key, which onCreateDialog reads back
        // with -1 as its default.
        args.putInt("group_name", selectedIndex);
        f.setArguments(args);
        return f;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder;

        // Newer platforms get the Holo light theme; older ones get the builder wrapped in the
        // plain dialog theme.
        if (VRMobileUtils.isHoneycombOrLater()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        }
        else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog));
        }

        view = getActivity().getLayoutInflater().inflate(args.getInt("dialog_res"), null);

        selectedIndex = args.getInt("group_name", -1);
        ticketWheel = (WheelView) view.findViewById(R.id.series_tickets);

        ticketWheel.setVisibleItems(5);
        // Tapping an item moves the wheel to it, so a tap selects just as scrolling does.
        ticketWheel.addClickingListener(new kankan.wheel.widget.OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int newValue) {
                ticketWheel.setCurrentItem(newValue);
            }
        });

        if (listener == null) {
            throw new IllegalArgumentException("Must implement "+SeriesTicketDialogListener.class.getName());
        }

        tickets = listener.getTickets();

        if (tickets == null) {
            tickets = new SeriesTicket[] {};
        }

        // One slot more than there are tickets, for the trailing other entry. E.g. two tickets
        // give three entries with index 2 as the other choice, and no tickets give just that
        // single entry.
        String[] ticketList = new String[tickets.length + 1];

        for (int i = 0; i < tickets.length; i++) {
            ticketList[i] = tickets[i].getName();
        }

        ticketList[tickets.length] = args.getString("other_ticket", "Other series ticket");

        // The listener is the attached activity, which is why it can serve as the adapter's
        // Context.
        ticketWheel.setViewAdapter(new kankan.wheel.widget.adapters.ArrayWheelAdapter<String>((Context) listener, ticketList));
        ticketWheel.setCurrentItem(selectedIndex);

        builder.setView(view);

        dialog = builder.setTitle(args.getString("title"))
                .setPositiveButton(args.getString("positive_button"), this)
                .setNegativeButton(args.getString("negative_button"), this).create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back reports onCancel with the starting index and dismisses the dialog.
                // Returning false also leaves the key event to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onCancel(SeriesTicketDialog.this, selectedIndex);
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
        Crashlytics.log(Log.ERROR, "SeriesTicketDialogFragment", "SeriesTicketDialogFragment onResume() called");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof SeriesTicketDialogListener)) {
            throw new IllegalArgumentException(activity.toString()
                    + " must implement "+SeriesTicketDialogListener.class.getName());
        }

        listener = (SeriesTicketDialogListener)activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            throw new IllegalArgumentException("Must implement "+SeriesTicketDialogListener.class.getName());
        }

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                listener.onConfirm(this, selectedIndex);
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                listener.onCancel(this, selectedIndex);
                break;

            // Neutral and any other value do nothing; the builder sets no neutral button.
            case AlertDialog.BUTTON_NEUTRAL:
                break;

            default:
                break;
        }
    }

    public interface SeriesTicketDialogListener {
        void onConfirm(SeriesTicketDialog dialog, int selectedIndex);
        void onCancel(SeriesTicketDialog dialog, int selectedIndex);
        SeriesTicket[] getTickets();
    }

    /**
     * Reads the wheel's current position, so it reflects scrolls and taps. The position after the
     * last ticket, which is the other-ticket entry, returns null. It must be called after
     * onCreateDialog has built the wheel and loaded the tickets.
     */
    public SeriesTicket getSelectedTicket() {
        int selected = ticketWheel.getCurrentItem();
        if (selected < tickets.length) {
            return tickets[selected];
        }

        return null;
    }
}
