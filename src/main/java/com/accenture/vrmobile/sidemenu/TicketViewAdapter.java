/*
 * Adapts a list of TicketItem objects for the tickets screen's list. Each ticket supplies its own
 * row layout and binds its own data into it. Rows whose ticket has JSON get a click handler that
 * opens the ticket's page in MainActivity, either as a local HTML file or through a remote URL.
 */
package com.accenture.vrmobile.sidemenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.accenture.vrmobile.MainActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.TicketsActivity;
import com.accenture.vrmobile.model.TicketItem;
import com.accenture.vrmobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TicketViewAdapter extends BaseAdapter implements ListAdapter {

    private final TicketsActivity activity;
    private final List<TicketItem> tickets;
    private final String seatReservationText;
    private final LayoutInflater inflater;

    public TicketViewAdapter(TicketsActivity activity) {
        this.activity = activity;
        tickets = new ArrayList<TicketItem>();
        seatReservationText = this.activity.getResources().getString(R.string.my_tickets_seat_reservation);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Appends each ticket after the ones already held, in order, keeping duplicates; a null list
     * throws a NullPointerException.
     */
    public void addTickets(List<TicketItem> tickets) {
        for (TicketItem ticket : tickets) {
            this.tickets.add(ticket);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return tickets.get(position).isEnabled();
    }

    /**
     * Returning false makes the list ask isEnabled for each row, so each ticket decides whether
     * its row can be tapped.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return getTicket(position);
    }

    /**
     * The id is just the row position, so it changes when tickets are added before a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public TicketItem getTicket(int position) {
        return tickets.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TicketItem ticket = tickets.get(position);
        // A new view is inflated from the ticket's own layout on every call, so rows with
        // different layouts can sit in the same list.
        View view = inflater.inflate(ticket.getLayoutId(), null);
        ticket.bindView(view, seatReservationText);

        final JSONObject ticketJson = ticket.getJson();

        if (ticketJson != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String id = ticketJson.optString("ticketId");
                    String state = ticketJson.optString("orderItemState");

                    String path = ticketJson.optString("LocalHtmlPath");

                    // The local HTML path is preferred, as a file address. bookItUrl is used as it
                    // is only when that key is missing or empty.
                    if (path.isEmpty()) {
                        path = ticketJson.optString("bookItUrl");
                    } else {
                        path = "file://" + path;
                    }

                    Logger.debug("TicketViewAdapter", "Ticket clicked. Position: " + position);
                    Logger.debug("TicketViewAdapter", "Ticket id: " + id + ", state: " + state);
                    Logger.debug("TicketViewAdapter", "Ticket html path: " + path);

                    // Do not open cancelled tickets.
                    if (state != null && state.equals("CANCELLED")) {
                        return;
                    }

                    // When both LocalHtmlPath and bookItUrl are missing or empty, the tap does
                    // nothing.
                    if (!path.isEmpty()) {
                        // Open the ticket in MainActivity.
                        Intent intent = new Intent();
                        intent.setClass(activity, MainActivity.class);
                        intent.setData(Uri.parse(path));
                        activity.startActivity(intent);
                    }
                }
            });
        }

        return view;
    }
}
