/*
 * Holds one series ticket as final fields and builds the whole list from a serialtickets JSON
 * reply. Parsing is all or nothing: one bad entry discards every ticket.
 */
package com.accenture.vrmobile.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series ticket of the logged-in account, as listed by the serialtickets REST call.
 */
public final class SeriesTicket {

	private final String name;
	private final String orderNumber;
	private final String fromStationId;
	private final String toStationId;
	private final int tripsLeft;

	public SeriesTicket(String name, String orderNumber, String fromStationId, String toStationId, int tripsLeft) {
		this.name = name;
		this.orderNumber = orderNumber;
		this.fromStationId = fromStationId;
		this.toStationId = toStationId;
		this.tripsLeft = tripsLeft;
	}

	/**
	 * Reads {"data":{"serialTickets":[{"name":..,"orderNumber":..,"fromStationId":..,
	 * "toStationId":..,"tripsLeft":..}]}}; malformed JSON or a missing key gives null.
	 */
	public static SeriesTicket[] fromJson(String json) {
		ArrayList<SeriesTicket> tickets = new ArrayList<SeriesTicket>();
		try {
			// getJSONObject, getJSONArray, getString and getInt throw JSONException when a key is
			// missing or has the wrong type, which sends the whole parse to the null return.
			JSONArray jtickets = new JSONObject(json).getJSONObject("data").getJSONArray("serialTickets");
			for (int i = 0; i < jtickets.length(); i++) {
				JSONObject t = jtickets.getJSONObject(i);
				tickets.add(new SeriesTicket(t.getString("name"), t.getString("orderNumber"),
						t.getString("fromStationId"), t.getString("toStationId"), t.getInt("tripsLeft")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// null, not an empty array, marks a failed parse. An empty serialTickets list gives an
			// array of length zero, so callers must tell the two apart.
			return null;
		}
		return tickets.toArray(new SeriesTicket[tickets.size()]);
	}

	public String getName() {
		return name;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getFromStationId() {
		return fromStationId;
	}

	public String getToStationId() {
		return toStationId;
	}

	public int getTripsLeft() {
		return tripsLeft;
	}
}
