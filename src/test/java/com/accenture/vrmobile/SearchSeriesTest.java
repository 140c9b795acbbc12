/*
 * Drives SearchSeriesActivity under Robolectric, with WebTest.WebShadow standing in for the web
 * view. The tests cover the search button's enable rule, the date and time dialogs, the series
 * tickets of logged-in users, the seat limits, the station swap, the posted search form, the
 * one-shot error text and the disruption notices. open() waits until the station store answers
 * searchStations(null) before building the screen, so station codes picked later resolve to names.
 * The helpers feed back activity results or idle the main looper, so each click's effects are in
 * place before the next assertion reads the views.
 */
package com.accenture.vrmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Series-ticket search (SearchSeriesActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.WebShadow.class)
public class SearchSeriesTest {

	/**
	 * The screen under test, set by open() or directly by a test; every view helper reads from it.
	 */
	private SearchSeriesActivity screen;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void enableRuleChecksLengthDigitsAndStationsWhicheverFieldChangesLast() {
		open();
		pick(R.id.destinationFrom, "1");
		pick(R.id.destinationTo, "160");
		// Twelve digits with two different stations picked: the button stays disabled.
		orderNumber().setText("471152030010");
		assertFalse(search().isEnabled());
		orderNumber().setText("47115203001019");
		// The field keeps at most 13 characters, so the 14-digit input is cut to its first 13, and
		// that length with two stations enables the search.
		assertEquals("4711520300101", orderNumber().getText().toString());
		assertTrue(search().isEnabled());
		orderNumber().setText("47115203001a1");
		// A letter empties the whole field rather than dropping just the letter, and the empty
		// field disables the search.
		assertEquals("", orderNumber().getText().toString());
		assertFalse(search().isEnabled());
		orderNumber().setText("471152030010");
		// From here each kind of change re-evaluates the rule: a station pick is checked against
		// the number already typed, and a typed number against the stations already picked.
		pick(R.id.destinationFrom, "18");
		assertFalse(search().isEnabled());
		pick(R.id.destinationTo, "10");
		assertFalse(search().isEnabled());
		orderNumber().setText("4711520300101");
		assertTrue(search().isEnabled());
		// Equal from and to stations disable the search even with a 13-digit number, and picking a
		// different from-station enables it again.
		pick(R.id.destinationTo, "18");
		assertFalse(search().isEnabled());
		pick(R.id.destinationFrom, "1");
		assertTrue(search().isEnabled());
		pick(R.id.destinationFrom, "18");
		assertFalse(search().isEnabled());
		// Another 13-digit number does not re-enable the search while both stations are equal.
		orderNumber().setText("4711520300102");
		assertFalse(search().isEnabled());
	}

	@Test
	public void dateAndTimeAreSetThroughTheirDialogs() {
		open();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
		// The expected text uses dd.MM.yyyy in Locale.US, for example 05.03.2030, which is the
		// form the date field must show.
		String shown = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day.getTime());
		text(R.id.date).performClick();
		// The click shows a DialogFragment tagged DateTimeDialog; dialog() idles the looper first
		// so the fragment is attached and can be found.
		AlertDialog date = dialog("DateTimeDialog");
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		confirm(date);
		assertEquals(shown, text(R.id.date).getText().toString());

		text(R.id.time).performClick();
		AlertDialog time = dialog("DateTimeDialog");
		((TimePicker) time.findViewById(R.id.timePicker)).setHour(7);
		((TimePicker) time.findViewById(R.id.timePicker)).setMinute(5);
		confirm(time);
		// The time shows zero-padded, so 7 and 5 give 07:05, and setting it leaves the chosen date
		// unchanged.
		assertEquals("07:05", text(R.id.time).getText().toString());
		assertEquals(shown, text(R.id.date).getText().toString());
	}

	@Test
	public void singleSeriesTicketIsPreset() {
		// This login has one series ticket, so the form is filled from it and locked: the number
		// can't take focus and the station can't be clicked, yet the search is enabled.
		TestSupport.login("liisa.korhonen", "raide&kisko");
		open();
		assertEquals("4720031300201", orderNumber().getText().toString());
		assertEquals("Turku", text(R.id.destinationFrom).getText().toString());
		assertEquals("Helsinki", text(R.id.destinationTo).getText().toString());
		assertFalse(orderNumber().isFocusable());
		assertFalse(text(R.id.destinationFrom).isClickable());
		assertTrue(search().isEnabled());
		// seatsOffered() finds the highest count the wheel offers, here 4 for this ticket.
		assertEquals("4", seatsOffered());
	}

	@Test
	public void severalSeriesTicketsOpenTheTicketDialogWhoseOtherEntryClearsTheForm() {
		// This login has several tickets, so the number starts empty, and a click opens
		// TicketDialog, whose wheel lists each ticket and ends with an Other series ticket entry.
		TestSupport.login("matti.virtanen", "juna2024");
		open();
		assertEquals("", orderNumber().getText().toString());
		orderNumber().performClick();
		AlertDialog tickets = dialog("TicketDialog");
		WheelView wheel = (WheelView) tickets.findViewById(R.id.series_tickets);
		assertEquals(3, wheel.getChildCount());
		assertEquals("Kerava - Pasila, 50 trips", ((TextView) wheel.getChildAt(1)).getText().toString());
		assertEquals("Other series ticket", last(wheel));
		// Choosing the second entry and confirming copies that ticket's number and both stations
		// into the form.
		wheel.getChildAt(1).performClick();
		confirm(tickets);
		assertEquals("4711877300102", orderNumber().getText().toString());
		assertEquals("Kerava", text(R.id.destinationFrom).getText().toString());
		assertEquals("Pasila", text(R.id.destinationTo).getText().toString());
		assertTrue(search().isEnabled());

		orderNumber().performClick();
		tickets = dialog("TicketDialog");
		wheel = (WheelView) tickets.findViewById(R.id.series_tickets);
		// Reopening the dialog preselects the ticket now in the form, index 1.
		assertEquals(1, wheel.getCurrentItem());
		// The last entry clears the form and unlocks the fields for typing. After that, a click on
		// the number opens no dialog.
		wheel.getChildAt(2).performClick();
		confirm(tickets);
		assertEquals("", orderNumber().getText().toString());
		assertEquals("", text(R.id.destinationFrom).getText().toString());
		assertTrue(orderNumber().isFocusableInTouchMode());
		assertTrue(text(R.id.destinationFrom).isClickable());
		assertFalse(search().isEnabled());
		orderNumber().performClick();
		assertNull(screen.getFragmentManager().findFragmentByTag("TicketDialog"));
	}

	@Test
	public void withNoSeriesTicketsTheOrderNumberIsTypedAndOpensNoTicketDialog() {
		// A login with no tickets types the number by hand. The click is followed by idling, so a
		// dialog would have been attached by the time of the check.
		TestSupport.login("pekka.nieminen", "asema77");
		open();
		orderNumber().setText("4711520300101");
		orderNumber().performClick();
		ShadowLooper.idleMainLooper();
		assertNull(screen.getFragmentManager().findFragmentByTag("TicketDialog"));
		assertEquals("4711520300101", orderNumber().getText().toString());
	}

	@Test
	public void seatsAreLimitedToTheTripsLeftOfTheChosenTicketAtMostNine() {
		TestSupport.login("matti.virtanen", "juna2024");
		open();
		// The first confirm keeps the wheel's preselected entry, whose ticket offers 7 seats. The
		// other ticket reaches 9, the upper bound named by the test.
		orderNumber().performClick();
		confirm(dialog("TicketDialog"));
		assertEquals("7", seatsOffered());
		orderNumber().performClick();
		AlertDialog tickets = dialog("TicketDialog");
		((WheelView) tickets.findViewById(R.id.series_tickets)).getChildAt(1).performClick();
		confirm(tickets);
		assertEquals("9", seatsOffered());
	}

	@Test
	public void swapButtonSwapsTheStations() {
		open();
		pick(R.id.destinationFrom, "1");
		pick(R.id.destinationTo, "160");
		// Code 1 was picked as from and 160 as to, and the swap reverses the two names shown.
		screen.findViewById(R.id.swapLocations).performClick();
		assertEquals("Tampere", text(R.id.destinationFrom).getText().toString());
		assertEquals("Helsinki", text(R.id.destinationTo).getText().toString());
	}

	@Test
	public void searchPostsTheFormToTheSeatSearchPageInMainActivity() {
		open();
		orderNumber().setText("4711520300101");
		pick(R.id.destinationFrom, "1");
		pick(R.id.destinationTo, "160");
		// The date and time are read before the click, because the posted form must carry exactly
		// the values shown.
		String date = text(R.id.date).getText().toString(), time = text(R.id.time).getText().toString();
		search().performClick();
		Intent started = TestSupport.nextStarted(1000);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The form travels as the intent's data. It holds the order number, the station names
		// rather than their codes, the shown date and time, and the default of one place.
		String form = "series.orderNumberSearch=4711520300101&series.fromStationVR=Helsinki&series.toStationVR=Tampere"
				+ "&series.departureDate.date=" + date + "&series.departureDate.timeInOneField=" + time + "&series.numberOfPlaces=1";
		assertEquals(form, started.getDataString());

		// Opening that intent makes MainActivity post the same bytes, read back as UTF-8, to the
		// seat search result URL that AppManager's URL resolver gives.
		Activity main = TestSupport.open(started);
		WebTest.WebShadow web = Shadow.extract(main.findViewById(R.id.webViewMain));
		assertEquals(AppManager.getInstance().getUrlResolver().getSeatSearchResultNativeUrl(), web.postedUrl);
		assertTrue(web.postedUrl.contains("/vrmobiili/SeatSearchResultNative.do?request_locale="));
		assertEquals(form, new String(web.postData, StandardCharsets.UTF_8));
	}

	@Test
	public void errorOfThePreviousSearchShowsOnce() {
		// The controller is kept so the same screen can be paused and resumed without being
		// rebuilt.
		ActivityController<SearchSeriesActivity> controller = Robolectric.buildActivity(SearchSeriesActivity.class).setup();
		screen = controller.get();
		TextView error = text(R.id.errorText_search_series);
		assertEquals(View.GONE, error.getVisibility());
		SearchError[] errors = { SearchError.OrderNumber, SearchError.StationMatch, SearchError.InvalidDate,
				SearchError.TooFewSeatsLeft, SearchError.NoResults };
		int[] texts = { R.string.error_order_number, R.string.error_stations_match, R.string.error_invalid_date,
				R.string.error_seriesticket_too_few_seats_left, R.string.error_no_results };
		for (int i = 0; i < errors.length; i++) {
			// Each error is put on the AppManager singleton. The next resume shows its text and
			// the following resume hides it again, so an error appears exactly once.
			AppManager.getInstance().error = errors[i];
			controller.pause().resume();
			assertEquals(View.VISIBLE, error.getVisibility());
			assertEquals(screen.getString(texts[i]), error.getText().toString());
			controller.pause().resume();
			assertEquals(View.GONE, error.getVisibility());
		}
	}

	@Test
	public void disruptionNoticesFromTheServerShowOpenTheirLinkAndClose() {
		open();
		ViewGroup notices = (ViewGroup) screen.findViewById(R.id.disruption_messages);
		// The notices arrive asynchronously, so await polls until three rows exist; the Web shop
		// maintenance text must not be among the visible texts.
		TestSupport.await(() -> notices.getChildCount() == 3);
		List<String> shown = TestSupport.visibleTexts(screen);
		assertTrue(shown.contains("Signal fault at Tikkurila"));
		assertTrue(shown.contains("Track work Tampere-Seinäjoki"));
		assertFalse(shown.contains("Web shop maintenance"));

		// Tapping a notice's text starts a view intent for its link, and its close button removes
		// the row once the looper has idled.
		notices.getChildAt(0).findViewById(R.id.message_text).performClick();
		assertEquals("https://www.example.com/traffic/2001", TestSupport.nextStarted(1000).getDataString());
		notices.getChildAt(0).findViewById(R.id.message_close).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, notices.getChildCount());
		assertFalse(TestSupport.visibleTexts(screen).contains("Signal fault at Tikkurila"));
	}

	private void open() {
		// Without this wait, station codes fed back by pick() could find no names to resolve to.
		TestSupport.await(() -> AppManager.getInstance().getStationStore().searchStations(null) != null);
		screen = Robolectric.buildActivity(SearchSeriesActivity.class).setup().get();
	}

	/** Taps a station field and returns the station the picker would give back. */
	private void pick(int field, String code) {
		screen.findViewById(field).performClick();
		// The station screen is started for a result, and feeding back RESULT_OK with the code
		// under station_name is how a pick reaches the form.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(StationSelectActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("station_name", code));
	}

	/** Opens the seats dialog, moves its wheel to the last entry, confirms it and returns that entry. */
	private String seatsOffered() {
		text(R.id.seats).performClick();
		AlertDialog seats = dialog("SeatDialog");
		WheelView wheel = (WheelView) seats.findViewById(R.id.seat_count);
		String last;
		// The wheel may show only part of its entries, so the last visible one is clicked again
		// and again until it stops changing, which leaves the final entry of the list.
		do {
			last = last(wheel);
			wheel.getChildAt(wheel.getChildCount() - 1).performClick();
		} while (!last.equals(last(wheel)));
		confirm(seats);
		// The field reads 1 seat in the singular and otherwise the count and seats, for example 7
		// seats.
		assertEquals(last + (last.equals("1") ? " seat" : " seats"), text(R.id.seats).getText().toString());
		return last;
	}

	private static String last(WheelView wheel) {
		// Assumes each child of the wheel is a TextView.
		return ((TextView) wheel.getChildAt(wheel.getChildCount() - 1)).getText().toString();
	}

	private AlertDialog dialog(String tag) {
		// Idling first lets a fragment shown by the last click attach; an absent tag leaves a null
		// fragment, and getDialog() then throws.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void confirm(AlertDialog dialog) {
		// The looper is idled after the positive click so the dialog's result reaches the form
		// before the next read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private EditText orderNumber() {
		return (EditText) screen.findViewById(R.id.orderNumber);
	}

	private TextView search() {
		return text(R.id.searchSeries);
	}

	private TextView text(int id) {
		return (TextView) screen.findViewById(id);
	}
}
