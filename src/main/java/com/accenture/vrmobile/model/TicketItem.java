/*
 * Describes one row of the ticket list and fills its view. The type picks the layout, and text
 * rows and ticket rows are filled in different ways. A ticket row takes its values from the ticket
 * JSON and its status texts from TicketsActivity, and shows the seat line only when the JSON lists
 * a seat.
 */
package com.accenture.vrmobile.model;

import android.view.View;
import android.widget.TextView;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.TicketsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the ticket list. Types: 0 section title, 1 date, 2 sync time, 10 ticket.
 */
public class TicketItem {

	/**
	 * The type never changes. Any value other than 0, 1 and 2 uses the ticket layout, but only 10
	 * makes the row enabled.
	 */
	private final int type;
	private String text;
	private JSONObject json;
	/** -1 keeps the gravity of the row layout. */
	private int gravity = -1;

	public TicketItem(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public TicketItem(int type, JSONObject json) {
		this.type = type;
		// text stays null for a ticket row; bindView reads the JSON instead.
		this.json = json;
	}

	public int getType() {
		return type;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * The ticket JSON, or null for the title, date and sync rows.
	 */
	public JSONObject getJson() {
		return json;
	}

	/**
	 * Only ticket rows can be selected.
	 */
	public boolean isEnabled() {
		return type == 10;
	}

	public int getLayoutId() {
		switch (type) {
		case 0:
			return R.layout.row_ticket_section;
		case 1:
			return R.layout.row_ticket_date;
		case 2:
			return R.layout.row_ticket_sync;
		default:
			return R.layout.row_ticket_item;
		}
	}

	/**
	 * Fills a view inflated from getLayoutId(). A ticket row shows the seat reservation text only
	 * when the ticket has a seat, by TicketHtmlGenerator's rule for the seat page: its place text is
	 * not "null", as it is for a seatless ticket's one coach with one place part whose place is null.
	 */
	public void bindView(View view, String seatReservationText) {
		// Whether the JSON is present decides which binding runs, not the type. Without JSON, only
		// the single text view of the title, date and sync layouts is filled.
		if (json == null) {
			TextView textView = (TextView) view.findViewById(R.id.textView_ticket_row);
			textView.setText(text);
			if (gravity != -1) {
				textView.setGravity(gravity);
			}
			return;
		}
		((TextView) view.findViewById(R.id.textView_ticket_product)).setText(json.optString("productText"));
		((TextView) view.findViewById(R.id.textView_ticket_from_to)).setText(json.optString("departurePlace") + " - " + json.optString("arrivalPlace"));
		((TextView) view.findViewById(R.id.textView_ticket_departure)).setText(json.optString("departureTimeForSms"));
		((TextView) view.findViewById(R.id.textView_ticket_status)).setText(TicketsActivity.describeStatus(json));
		((TextView) view.findViewById(R.id.textView_ticket_usage_time)).setText(TicketsActivity.describeUsageTime(json));

		TextView seatView = (TextView) view.findViewById(R.id.textView_ticket_seat_reservation);
		JSONArray coachList = json.optJSONArray("coachList");
		JSONObject coach = coachList == null ? null : coachList.optJSONObject(0);
		JSONArray places = coach == null ? null : coach.optJSONArray("placePartList");
		// A ticket counts as seatless only with exactly one coach holding exactly one place part
		// whose place reads "null". More coaches or more parts count as seated. coachList cannot
		// be null here, because places is only non-null when coachList is.
		boolean seatless = places != null && coachList.length() == 1 && places.length() == 1 && places.optJSONObject(0) != null
				&& "null".equals(places.optJSONObject(0).optString("place").trim());
		// An absent or empty coachList also hides the seat line. For example, two coaches that
		// each have a "null" place still show it.
		if (coachList != null && coachList.length() > 0 && !seatless) {
			seatView.setText(seatReservationText);
			seatView.setVisibility(View.VISIBLE);
		} else {
			seatView.setVisibility(View.GONE);
		}
	}
}
