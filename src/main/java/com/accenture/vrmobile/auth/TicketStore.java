package com.accenture.vrmobile.auth;

import android.annotation.SuppressLint;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds (and persists) information about the tickets of the account.
 */
public final class TicketStore {

	/**
	 * Both formats use the default locale and zone and are shared by every instance and static
	 * helper.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private static final SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * Whole hours of the default zone's offset, fixed when the class loads; two hours ahead gives
	 * "+2".
	 */
	private static final String timeZoneOffset = "+" + TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60 * 60);
	
	private ArrayList<JSONObject> tickets = null;

	/**
	 * Pruning runs right after loading and rewrites tickets.dat if it removed anything.
	 */
	public TicketStore() {
		loadTickets();
		removeOldTickets();
	}

	/**
	 * The list is null until a load or addTickets succeeds; otherwise only the current user's
	 * tickets are returned.
	 */
	public JSONObject[] getTickets() {
		if (tickets == null) {
			return new JSONObject[0];
		}
		return getCurrentUserTickets().toArray(new JSONObject[0]);
	}

	/**
	 * The result has two entries: index 0 holds tickets whose usage ends now or later, index 1
	 * those already ended, each split into days. Every ticket here needs a parsable
	 * ticketUsageEndTime, since the end dates are dereferenced.
	 */
	public JSONObject[][][] getSortedTicketGroups() {
		if (tickets == null) {
			return new JSONObject[0][0][0];
		}
		ArrayList<JSONObject> filteredTickets = getCurrentUserTickets();
		// Sort tickets by usage end
		Collections.sort(filteredTickets, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject object1, JSONObject object2) {
				return compareUsageEnds(object1, object2);
			}

			public int compareUsageEnds(JSONObject ticket1, JSONObject ticket2) {
				Date o1EndDate = getUsageEndDate(ticket1);
				Date o2EndDate = getUsageEndDate(ticket2);
				if (o1EndDate.before(o2EndDate)) {
					return -1;
				}
				if (o1EndDate.after(o2EndDate)) {
					return 1;
				}
				return 0;
			}
		});

		ArrayList<JSONObject> current = new ArrayList<JSONObject>();
		ArrayList<JSONObject> old = new ArrayList<JSONObject>();
		Date now = new Date();
		for (JSONObject ticket : filteredTickets) {
			Date usageEndDate = getUsageEndDate(ticket);
			// A ticket ending exactly now still counts as current.
			if (usageEndDate.before(now)) {
				// ein alter Ticket
				old.add(ticket);
			} else {
				current.add(ticket);
			}
		}

		// Group current tickets by date and append group to arrays list
		ArrayList<JSONObject[][]> result = new ArrayList<JSONObject[][]>();
		JSONObject[][] currentArr = groupTicketsByDate(current);
		result.add(currentArr);
		// Group old tickets by date and append group to arrays list
		JSONObject[][] oldArr = groupTicketsByDate(old);
		result.add(oldArr);
		// Convert to JSONObject[][][]
		return result.toArray(new JSONObject[0][0][0]);
	}

	/**
	 * A new group starts whenever the calendar day changes between neighbours, and input order is
	 * kept. Two tickets of one day separated by another day end up in separate groups. Tickets
	 * without a sorting date are logged and left out.
	 */
	public JSONObject[][] groupTicketsByDate(ArrayList<JSONObject> in) {
		// Bail if wrong input
		if (in == null) {
			return new JSONObject[0][0];
		}
		// array to hold grouped day arrays
		ArrayList<JSONObject[]> result = new ArrayList<JSONObject[]>();

		ArrayList<JSONObject> ticketsPerDay = null;
		Calendar cal = Calendar.getInstance();
		// Sentinel day, so that a first ticket on any later day opens the first group.
		cal.setTimeInMillis(0); // start with start of epoch
		Date lastTicketDate = cal.getTime();
		// Add tickets to arraylists grouped by dates
		for (JSONObject ticket : in) {
			// Test if there is an ticket object for the ticket
			Date currentTicketDate = getSortingDate(ticket);
			if (currentTicketDate == null) {
				Logger.error("TicketStore", "getTicketArraysByDate: ticket does not have sorting date object: " + describeTicket(ticket));
				continue;
			}

			// If the current ticket is on a new day, create new array
			if (compareDays(lastTicketDate, currentTicketDate) != 0) {
				if (ticketsPerDay != null) {
					result.add(ticketsPerDay.toArray(new JSONObject[0]));
				}
				// create new array (also for first ticket!) to hold ticket of
				// specific day
				ticketsPerDay = new ArrayList<JSONObject>();
			}
			ticketsPerDay.add(ticket);
			lastTicketDate = currentTicketDate;
		}

		// Special: append last array to result
		if (ticketsPerDay != null) {
			result.add(ticketsPerDay.toArray(new JSONObject[0]));
		}

		return result.toArray(new JSONObject[0][0]);
	}

	/**
	 * Null or empty input changes nothing. Date fields and HTML are made for the whole batch
	 * before the list changes, so an HTML failure throws before anything is merged or saved. Pages
	 * already written for earlier tickets of the batch stay on disk.
	 */
	public void addTickets(JSONArray jsonTickets) throws IOException, JSONException {
		if (jsonTickets == null || jsonTickets.length() == 0) {
			return;
		}

		ArrayList<JSONObject> newTickets = fromJSONArray(jsonTickets);
		for (JSONObject ticket : newTickets) {
			addDateObjects(ticket);
			attachTicketHtml(ticket);
		}

		// Create new list
		if (tickets == null) {
			tickets = new ArrayList<JSONObject>();
		}

		// Add all tickets to list
		for (JSONObject ticket : newTickets) {

			// Remove existing ticket from list
			int duplicateIndex = findTicketIndex(ticket);
			if (duplicateIndex >= 0) {
				tickets.remove(duplicateIndex);
			}

			tickets.add(ticket);
		}

		// Sort!
		sortTickets(tickets);

		// Persist ticket data
		saveTickets();
	}

	/**
	 * Sets field key of the first ticket whose orderItemSyncId equals the given one to value and
	 * reports whether one matched. Nothing is saved; call saveTickets afterwards. Needs a loaded list.
	 */
	public boolean updateTicketField(String orderItemSyncId, String key, String value) {
		boolean found = false;
		// Find correct ticket
		try {
			for (JSONObject ticket : tickets) {
				if (orderItemSyncId.equals(ticket.optString("orderItemSyncId"))) {
					ticket.put(key, value);
					found = true;
					break;
				}
			}
		} catch (JSONException e) {
			Logger.error("TicketStore", "setting key " + key + " to ticket " + orderItemSyncId + " failed: " + e);
		}
		return found;
	}

	/**
	 * Returns null for a null ticket, a missing or non-string field (the failed cast is logged) or
	 * text that does not parse. The offset suffix is added when no "+" is present. Any "." selects
	 * the millisecond pattern, as in "... 14:05:09.250".
	 */
	public static Date parseDateField(JSONObject ticket, String fieldName) {
		if (ticket == null) {
			return null;
		}
		Date result = null;
		Object obj = ticket.opt(fieldName);
		if (obj != null) {
			try {
				String dateString = (String) obj;
				if (dateString.lastIndexOf("+") == -1) {
					dateString += timeZoneOffset;
				}
				if (dateString.lastIndexOf(".") == -1) {
					result = dateTimeFormat.parse(dateString);
				} else {
					result = dateTimeMillisFormat.parse(dateString);
				}
			} catch (Exception e) {
				Logger.error("TicketStore", "getDate: parsing date " + obj + " for key " + fieldName + " failed: " + e);
			}
		}
		return result;
	}

	/**
	 * Activated tickets sort by usage begin, the others by DepartureDateObject, which
	 * addDateObjects writes.
	 */
	public static Date getSortingDate(JSONObject ticket) {
		Date result = parseDateField(ticket, "DepartureDateObject");
		if (isActivated(ticket)) {
			result = parseDateField(ticket, "ticketUsageBeginTime");
		}
		return result;
	}

	public static Date getUsageEndDate(JSONObject ticket) {
		return parseDateField(ticket, "ticketUsageEndTime");
	}

	/**
	 * A missing status gives "" and counts as not activated. "NO_ACT" is matched with exact case,
	 * "null" ignoring case.
	 */
	public static boolean isActivated(JSONObject ticket) {
		String ticketActivationStatus = ticket.optString("ticketActivationStatus");
		return (ticketActivationStatus != null && ticketActivationStatus.length() > 0 && !ticketActivationStatus.equals("NO_ACT") && !ticketActivationStatus
				.equalsIgnoreCase("null"));
	}

	public static String describeTicket(JSONObject ticket) {
		return new StringBuffer().append("ticketId: ").append(ticket.optString("ticketId")).append(", orderSyncId: ")
				.append(ticket.optString("orderItemSyncId")).append(", lastUpdated: ").append(ticket.optString("lastUpdate")).append(", orderItemState: ")
				.append(ticket.optString("orderItemState")).append(", ticketActivationStatus: ").append(ticket.optString("ticketActivationStatus"))
				.append(", productText: ").append(ticket.optString("productText")).append(", usageBegin: ").append(ticket.optString("ticketUsageBeginTime"))
				.append(", usageEnd: ").append(ticket.optString("ticketUsageEndTime")).append(", userId: ").append(ticket.optString("userId"))
				.append(", departureDate: ").append(ticket.optString("departureDateForSms")).append(", departureTime: ")
				.append(ticket.optString("departureTimeForSms")).append(", departure: ")
				.append(ticket.optString("DepartureDateObject")).append(", from: ").append(ticket.optString("departurePlace"))
				.append(", to: ").append(ticket.optString("arrivalPlace")).toString();
	}

	// //////////////////////////////
	// Private Section
	// //////////////////////////////

	private ArrayList<JSONObject> getCurrentUserTickets() {
		// The rules apply in order. A ticket without userId is shown to everyone. With no current
		// and no last user, every ticket is shown. Otherwise the userId must match the current
		// user when authenticated, or the last user when not.
		AppManager appMgr = AppManager.getInstance();
		Logger.debug("TicketStore", "ticketsForCurrentUser: current user " + appMgr.getSubscriberInfo().getUsername() + ", last user " + appMgr.getSubscriberInfo().getLastUsername()
				+ " authStatus " + appMgr.getAccount().isLoggedIn() + " totalTicketCount " + tickets.size());
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject ticket : tickets) {
			String ticketId = (String) ticket.opt("ticketId");
			String ticketUserId = (String) ticket.opt("userId");
			Logger.debug("TicketStore", "ticketsForCurrentUser: " + ticketId + ", user " + ticketUserId);
			if (ticketUserId == null) {
				// ticket without user property belongs to everyone
				result.add(ticket);
				continue;
			}
			if (appMgr.getSubscriberInfo().getUsername() == null && appMgr.getSubscriberInfo().getLastUsername() == null) {
				// Everyone is a winner when there is no user
				result.add(ticket);
				continue;
			}
			if (appMgr.getAccount().isLoggedIn() && ticketUserId.equals(appMgr.getSubscriberInfo().getUsername())) {
				// user is logged into account and ticket belongs to him
				result.add(ticket);
				continue;
			}
			if (!appMgr.getAccount().isLoggedIn() && ticketUserId.equals(appMgr.getSubscriberInfo().getLastUsername())) {
				// user is not logged into account and ticket belongs to him
				result.add(ticket);
				continue;
			}
		}
		return result;
	}

	/**
	 * Test if the ticket already exists in tickets
	 * 
	 * @return index of the existing ticket with the same ticketId, or -1
	 */
	private int findTicketIndex(JSONObject ticket) {
		// Ids compare ignoring case, and stored tickets with an empty ticketId never match. A new
		// ticket without ticketId makes getString throw; this is logged and gives -1, so the
		// ticket is appended.
		if (tickets != null && ticket != null) {
			try {
				String ticketId = ticket.getString("ticketId");
				int index = 0;
				for (JSONObject existing : tickets) {
					String existingTicketId = existing.optString("ticketId");
					if (existingTicketId != null && existingTicketId.length() > 0) {
						if (existingTicketId.equalsIgnoreCase(ticketId)) {
							Logger.debug("TicketStore", "already existing ticket: " + existingTicketId);
							return index;
						}
					}
					index++;
				}
			} catch (Exception e) {
				Logger.error("TicketStore", "checking ticket existence failed", e);
			}
		}
		return -1;
	}

	private void removeOldTickets() {
		if (tickets == null || tickets.size() == 0) {
			return;
		}

		ArrayList<JSONObject> keepTickets = new ArrayList<JSONObject>();

		Calendar dateBorderCal = Calendar.getInstance();
		// Tickets whose sorting date is more than seven days back, or missing, are dropped
		// together with their files.
		dateBorderCal.add(Calendar.DAY_OF_MONTH, -7);
		Date dateBorder = dateBorderCal.getTime();
		int count = 0;
		for (JSONObject ticket : tickets) {

			// Keep tickets whose sorting date is not older than one week
			Date ticketDate = getSortingDate(ticket);
			if (ticketDate != null && ticketDate.compareTo(dateBorder) >= 0) {
				keepTickets.add(ticket);
				continue;
			}

			// Remove html
			String tickethtmlPath = (String) ticket.opt("LocalHtmlPath");
			if (tickethtmlPath != null) {
				if (tickethtmlPath.endsWith(".html")) {
					// The companion file has the page path minus ".html": "/t/abc.html" gives
					// "/t/abc".
					String ticketXHRPath = tickethtmlPath.substring(0, tickethtmlPath.length() - 5);
					File oldTicketXHR = new File(ticketXHRPath);
					if (oldTicketXHR.delete()) {
						Logger.debug("TicketStore", "removed file " + ticketXHRPath);
					}
				}
				File oldTicketHtml = new File(tickethtmlPath);
				if (oldTicketHtml.delete()) {
					Logger.debug("TicketStore", "removed file " + tickethtmlPath);
				}
			}

			// Remove barcode image
			String ticketId = (String) ticket.opt("ticketId");
			if (ticketId != null) {
				// The barcode image file is named by the bare ticket id.
				String ticketImagePath = VRMobileUtils.getTicketPath(ticketId);
				File oldTicketImage = new File(ticketImagePath);
				if (oldTicketImage.delete()) {
					Logger.debug("TicketStore", "removed file " + ticketImagePath);
				}
			}

			count++;
		}
		// tickets.dat is written only when something was removed.
		if (count > 0) {
			Logger.debug("TicketStore", "removed " + count + " old tickets");
			tickets = keepTickets;
			saveTickets();
		}
	}

	/**
	 * Compare the calendar days of two given dates
	 * 
	 * Method will return 0 if the dates are on the same day, a positive value
	 * if date1 is on a later day and a negative value if date2 is on a later
	 * day
	 */
	private int compareDays(Date date1, Date date2) {
		// Compares year, then month, then day in the default zone, and only the sign is
		// meaningful: 31 January against 1 February gives -1 from the month step, not a day count.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
			return cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
		}
		if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
			return cal1.get(Calendar.MONTH) - cal2.get(Calendar.MONTH);
		}
		return cal1.get(Calendar.DAY_OF_MONTH) - cal2.get(Calendar.DAY_OF_MONTH);
	}

	private static JSONArray toJSONArray(ArrayList<JSONObject> list) {
		JSONArray result = new JSONArray();
		for (JSONObject obj : list) {
			result.put(obj);
		}
		return result;
	}

	private static ArrayList<JSONObject> fromJSONArray(JSONArray array) {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getJSONObject(i));
			}
		} catch (Exception e) {
			Logger.error("TicketStore", "converting JSONArray to ArrayList failed", e);
		}
		return result;
	}

	/**
	 * Sort tickets by date
	 */
	private void sortTickets(ArrayList<JSONObject> tickets) {
		Collections.sort(tickets, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject object1, JSONObject object2) {
				return compareSortingDates(object1, object2);
			}

			public int compareSortingDates(JSONObject ticket1, JSONObject ticket2) {

				Date o1Date = getSortingDate(ticket1);
				Date o2Date = getSortingDate(ticket2);

				// Tickets without a sorting date go before dated ones.
				if (o1Date == null) {
					return o2Date == null ? 0 : -1;
				}
				if (o2Date == null) {
					return 1;
				}
				return o1Date.compareTo(o2Date);
			}
		});
	}

	private void addDateObjects(JSONObject ticket) {
		try {

			// Build a date object from the tickets departureDate and
			// departureTime
			// fields
			String s = ticket.getString("departureDate") + " " + ticket.getString("departureTime") + timeZoneOffset;
			// With a ParsePosition, parse stops after the seconds and returns null instead of
			// throwing. An unparsable value then makes format throw; this is only logged and the
			// ticket keeps no date object.
			ParsePosition pos = new ParsePosition(0);
			Date departureDate = dateTimeFormat.parse(s, pos);
			ticket.put("DepartureDateObject", dateTimeFormat.format(departureDate));

			// Build a date object from the tickets departureDate and
			// arrivalTime
			// fields
			s = ticket.getString("departureDate") + " " + ticket.getString("arrivalTime") + timeZoneOffset;
			pos = new ParsePosition(0);
			Date arrivalDate = dateTimeFormat.parse(s, pos);

			// An arrival before departure means an overnight trip: departure 23:10 with arrival
			// 01:20 moves the arrival to the next day.
			if (arrivalDate.before(departureDate)) {
				// Add one day to arrivalDate
				Calendar cal = Calendar.getInstance();
				cal.setTime(arrivalDate);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				arrivalDate = cal.getTime();
			}

			ticket.put("ArrivalDateObject", dateTimeFormat.format(arrivalDate));
		} catch (Exception e) {
			Logger.error("TicketStore", "adding date objects to ticket failed", e);
		}
	}

	private void attachTicketHtml(JSONObject ticket) throws IOException, JSONException {
		String ticketId = null;
		try {
			ticketId = ticket.optString("ticketId");
			TicketHtmlGenerator.generateTicketHtml(ticket);
			// LocalHtmlPath is set only after the page was written, and failures propagate to
			// addTickets.
			ticket.put("LocalHtmlPath", VRMobileUtils.getTicketPath(ticketId + ".html"));
		} catch (Exception e) {
			Logger.error("TicketStore", "adding ticket html to ticket " + ticketId + " failed", e);
			throw e;
		}
	}

	private void loadTickets() {
		// Without the file, or when its content does not parse, the list stays null.
		if (!new File(VRMobileUtils.getTicketPath("tickets.dat")).exists()) {
			Logger.debug("TicketStore", "tickets not loaded because tickets file does not exist");
			return;
		}

		try {
			String content = VRMobileUtils.readFile(VRMobileUtils.getTicketPath("tickets.dat"));
			JSONArray jsonTickets = new JSONArray(content);
			tickets = fromJSONArray(jsonTickets);
			Logger.debug("TicketStore", "loaded " + tickets.size() + " tickets");
		} catch (Exception e) {
			Logger.error("TicketStore", "loading tickets failed", e);
		}
	}

	/**
	 * Overwrites tickets.dat with the whole list; with no list loaded, the failure is only logged.
	 */
	public void saveTickets() {
		try {
			String content = toJSONArray(tickets).toString();
			VRMobileUtils.writeFile(VRMobileUtils.getTicketPath("tickets.dat"), content);
			Logger.debug("TicketStore", "saved " + tickets.size() + " tickets");
		} catch (Exception e) {
			Logger.error("TicketStore", "saving tickets failed", e);
		}
	}
}
