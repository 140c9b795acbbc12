/*
 * Renders one ticket JSON object into a standalone HTML file in the ticket directory. It first
 * makes sure the stylesheet copy exists there, then joins the coach and place lists into display
 * strings and picks one of three raw templates. It loads the chosen template as UTF-8, replaces
 * its ${...} placeholders with escaped ticket fields, and writes the result under the ticket id.
 */
package com.accenture.vrmobile.auth;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.TicketsActivity;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHtmlGenerator {

	public static void generateTicketHtml(JSONObject ticket) throws IOException, JSONException {

		String ticketId = ticket.optString("ticketId");
		Logger.debug("VRMobile_TicketHtmlGenerator", "generateTicketHtml: " + ticketId);

		// On first use this copies the stylesheet into the ticket directory; later calls return
		// early because the file exists, and a copy failure is only logged.
		installStylesheet();

		// Get coachNumber/placePart from ticket object - create string
		// representations for HTML replacement
		StringBuffer coachNumber = new StringBuffer();
		StringBuffer place = new StringBuffer();

		// Coaches are joined with ";" and places within a coach with ",". For coach 5 with places
		// 12, 13 and coach 7 with place 40, coachNumber becomes " 5; 7" and place becomes " 12,
		// 13; 40".
		JSONArray coachList = ticket.optJSONArray("coachList");
		for (int i = 0; coachList != null && i < coachList.length(); i++) {
			JSONObject coach = coachList.optJSONObject(i);
			if (coach != null) {
				if (i > 0) {
					coachNumber.append(";");
				}
				coachNumber.append(" ");
				coachNumber.append(coach.optString("carCarrier"));

				JSONArray placeList = coach.optJSONArray("placePartList");
				for (int j = 0; placeList != null && j < placeList.length(); j++) {
					JSONObject jsonPlace = placeList.optJSONObject(j);
					if (jsonPlace != null) {
						if (j > 0) {
							place.append(",");
						} else {
							if (i > 0) {
								place.append(";");
							}
						}
						place.append(" ");
						place.append(jsonPlace.optString("place"));
					}
				}
			}
		}

		// Rebuild HTML file
		int sourceId = R.raw.ticket_template;
		// Activated tickets always get the zone template. Otherwise any joined place text other
		// than the literal "null", including an empty one, selects the seat template.
		if (TicketStore.isActivated(ticket)) {
			sourceId = R.raw.ticket_zone_template;
		} else if (!"null".equals(place.toString().trim())) {
			sourceId = R.raw.ticket_seat_template;
		}
		String outputName = ticketId + ".html";
		// Only an id that stays a plain file name is accepted. For "../x", getName gives "x.html",
		// which differs from "../x.html", so the id is rejected and nothing is written outside the
		// ticket directory.
		if (!outputName.equals(new File(outputName).getName())) {
			throw new IOException("invalid ticket id: " + ticketId);
		}
		String outputPath = VRMobileUtils.getTicketPath(outputName);

		// Read template resource into String
		String template = null;
		InputStream inputStream = null;
		try {
			inputStream = AppManager.getInstance().getApplication().getResources().openRawResource(sourceId);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			template = new String(buffer, "UTF-8");
		} catch (Exception e) {
			Logger.error("VRMobile_TicketHtmlGenerator", "loading ticket html template resource " + sourceId + " failed: " + e);
			// The failure is logged and rethrown, so no HTML file is written for this ticket.
			throw e;
		} finally {
			try {
				inputStream.close();
			} catch (Exception ignore) {
			}
		}

		// Every value goes through htmlText, so ticket text is escaped as markup and its "$" and
		// "\" are taken literally by replaceAll.
		String html = template.replaceAll("\\$\\{PRODUCT_TEXT\\}", htmlText(ticket.optString("productText")))
				.replaceAll("\\$\\{FROM_TO\\}", htmlText(ticket.optString("departurePlace") + " - " + ticket.optString("arrivalPlace")))
				.replaceAll("\\$\\{PASSENGER_TYPE\\}", htmlText(TicketsActivity.describeStatus(ticket)))
				.replaceAll("\\$\\{DATE\\}", htmlText(ticket.optString("departureDateForSms")))
				.replaceAll("\\$\\{TIME\\}", htmlText(ticket.optString("departureTimeForSms")))
				.replaceAll("\\$\\{ARRIVALTIME\\}", htmlText(ticket.optString("arrivalTimeForSms"))).replaceAll("\\$\\{TRAIN_ID\\}", htmlText(ticket.optString("train")))
				.replaceAll("\\$\\{CLASS\\}", htmlText(ticket.optString("classType")));

		String ticketNumber = ticket.optString("ticketNumber");
		// A ticket number with the text "null" blanks the placeholder instead of printing that
		// word.
		if (!"null".equals(ticketNumber)) {
			html = html.replaceAll("\\$\\{TICKET_NUMBER\\}", htmlText(ticket.optString("ticketNumber")));
		} else {
			html = html.replaceAll("\\$\\{TICKET_NUMBER\\}", "");
		}

		html = html.replaceAll("\\$\\{BARCODE_IMAGE\\}", htmlText(ticketId)).replaceAll("\\$\\{CARRIER\\}", htmlText(coachNumber.toString()))
				.replaceAll("\\$\\{SEAT\\}", htmlText(place.toString()));

		// Entries are escaped one by one and joined with "<br>". Whenever extraResDetails is
		// present it adds a leading "<br>", so ["a"] plus ["b","c"] gives "a<br>b<br>c".
		JSONArray extraDetails = ticket.optJSONArray("extraDetails");
		String extraDetailsStr = "";
		if (extraDetails != null) {
			for (int i = 0; i < extraDetails.length(); i++) {
				extraDetailsStr += TextUtils.htmlEncode(extraDetails.getString(i));
				if (i < extraDetails.length() - 1) {
					extraDetailsStr += "<br>";
				}
			}
		}

		JSONArray extraResDetails = ticket.optJSONArray("extraResDetails");
		if (extraResDetails != null) {
			extraDetailsStr += "<br>";
			for (int i = 0; i < extraResDetails.length(); i++) {
				extraDetailsStr += TextUtils.htmlEncode(extraResDetails.getString(i));
				if (i < extraResDetails.length() - 1) {
					extraDetailsStr += "<br>";
				}
			}
		}

		// Only quoteReplacement is applied here, so the "<br>" separators stay markup while the
		// entries keep their own escaping.
		html = html.replaceAll("\\$\\{EXTRA\\}", Matcher.quoteReplacement(extraDetailsStr));

		Date usageBeginTime = TicketStore.parseDateField(ticket, "ticketUsageBeginTime");
		Date usageEndTime = TicketStore.parseDateField(ticket, "ticketUsageEndTime");
		html = html.replaceAll("\\$\\{TICKET_USAGE_BEGIN_TIME\\}", encodeDateTime(usageBeginTime));
		html = html.replaceAll("\\$\\{TICKET_USAGE_END_TIME\\}", encodeDateTime(usageEndTime));

		VRMobileUtils.writeFile(outputPath, html);
	}

	/**
	 * A null value becomes an empty string before escaping, and the escaped text is then quoted
	 * for use as a regex replacement.
	 */
	private static String htmlText(String value) {
		return Matcher.quoteReplacement(TextUtils.htmlEncode(value == null ? "" : value));
	}

	/**
	 * Produces "year,month,day,hour,minute,second" in the default time zone. The month is
	 * Calendar's zero-based value, so March appears as 2.
	 */
	private static String encodeDateTime(Date date) {
		StringBuffer sb = new StringBuffer();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		sb.append(c.get(Calendar.YEAR)).append(",");
		sb.append(c.get(Calendar.MONTH)).append(",");
		sb.append(c.get(Calendar.DAY_OF_MONTH)).append(",");
		sb.append(c.get(Calendar.HOUR_OF_DAY)).append(",");
		sb.append(c.get(Calendar.MINUTE)).append(",");
		sb.append(c.get(Calendar.SECOND));
		return sb.toString();
	}

	/**
	 * Install ticket stylesheet in ticket path if not already there
	 */
	private static void installStylesheet() {
		copyRawToFile("vrmobile.css", R.raw.vrmobile);
	}

	/**
	 * The resource is copied only when the destination file is missing. Errors are logged rather
	 * than thrown, and both streams are closed in the finally block, where a null stream is
	 * ignored.
	 */
	private static void copyRawToFile(String filename, int sourceResourceId) {
		String stylesheetPath = VRMobileUtils.getTicketPath(filename);
		if (new File(stylesheetPath).exists()) {
			return;
		}

		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = AppManager.getInstance().getApplication().getResources().openRawResource(sourceResourceId);
			outputStream = new FileOutputStream(stylesheetPath);
			// Copy resource into destination
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, count);
			}
			Logger.debug("VRMobile_TicketHtmlGenerator", "wrote file " + stylesheetPath);
		} catch (Exception e) {
			Logger.error("VRMobile_TicketHtmlGenerator", "failed to write file " + stylesheetPath, e);
		} finally {
			try {
				inputStream.close();
			} catch (Exception ignore) {
			}
			try {
				outputStream.close();
			} catch (Exception ignore) {
			}
		}
	}
}
