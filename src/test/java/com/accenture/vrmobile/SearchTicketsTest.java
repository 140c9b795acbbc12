/*
 * Tests SearchTicketsActivity under Robolectric in two parts. The first part covers user-level
 * jobs through views, dialogs and started intents. The second covers the rules beneath them,
 * reached through addPassenger, updatePassenger, PreviousSearch and DisruptionMessageStore. The
 * static helpers start the screen with an optional search_data extra, join several field texts
 * with a pipe, click and idle, feed station codes back as picker results, and drive the wheel
 * dialogs by item text. setUp starts the server and clears the static
 * ScreenStateReceiver.screenTurnedOn flag. The previous-search database stays the same across
 * screens within a test, and the stored-search and restart tests rely on that.
 */
package com.accenture.vrmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.accenture.vrmobile.auth.DisruptionMessageStore;
import com.accenture.vrmobile.auth.ScreenStateReceiver;
import com.accenture.vrmobile.database.PreviousSearchesDataSource;
import com.accenture.vrmobile.model.DisruptionMessage;
import com.accenture.vrmobile.model.PassengerGroup;
import com.accenture.vrmobile.model.PreviousSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.StandInServer;

import static com.accenture.vrmobile.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ticket search screen: its jobs through its views, dialogs and started intents, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTicketsTest {

	/**
	 * The expected dates use this shared pattern, for example 24.12.2030.
	 */
	static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// The flag is static and outlives a test, so it is cleared here; a screen-on broadcast in
		// one test must not reset the date and time in the next.
		ScreenStateReceiver.screenTurnedOn = false;
	}

	static ActivityController<SearchTicketsActivity> start(String searchData) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTicketsActivity.class);
		// With null the screen gets a plain explicit intent; otherwise search_data carries a query
		// such as from=1&to=160 that prefills the form. setup() takes the screen through create,
		// start and resume.
		return Robolectric.buildActivity(SearchTicketsActivity.class,
				searchData == null ? intent : intent.putExtra("search_data", searchData)).setup();
	}

	static String text(Activity a, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(((TextView) a.findViewById(id)).getText().toString());
		}
		// Joining with a pipe lets one assertion check several fields at once, for example from
		// and to giving Helsinki|Tampere.
		return String.join("|", texts);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets dialogs and work posted by the click run before the caller
		// reads any view.
		ShadowLooper.idleMainLooper();
	}

	static Intent pick(Activity a, int field, String code) {
		click(a, field);
		Intent started = shadowOf(a).getNextStartedActivity();
		// The result goes back as RESULT_OK with the code under station_name. The started intent
		// is returned so callers can check its request_code extra.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("station_name", code));
		return started;
	}

	/** The texts of the rows' views with the id (of the rows if 0). */
	static List<String> rows(View container, int id) {
		ViewGroup list = (ViewGroup) container;
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// With id 0 the row itself is the TextView, which is how wheel entries are read.
			texts.add(((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString());
		}
		return texts;
	}

	static List<String> rows(Activity a, int container, int id) {
		return rows(a.findViewById(container), id);
	}

	static AlertDialog dialog(Activity a, String tag) {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void wheel(AlertDialog d, int id, String item) {
		ViewGroup w = (ViewGroup) d.findViewById(id);
		// The item is found by its text among the wheel's child views, so it must be one of the
		// entries currently shown.
		w.getChildAt(rows(w, 0).indexOf(item)).performClick();
	}

	static void passengers(Activity a, View opener, String group, int count) {
		// The opener is either the add button, which adds a row, or a row's text, which edits that
		// row; the group and count are then set by their texts and confirmed.
		opener.performClick();
		AlertDialog d = dialog(a, "PassengerDialog");
		wheel(d, passenger_group, group);
		wheel(d, passenger_count, String.valueOf(count));
		ok(d);
	}

	@Test
	public void dateAndTimeAreSetThroughTheirDialogs() {
		SearchTicketsActivity a = start(null).get();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
		click(a, date);
		AlertDialog d = dialog(a, "DateTimeDialog");
		((DatePicker) d.findViewById(datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		ok(d);
		click(a, time);
		d = dialog(a, "DateTimeDialog");
		((TimePicker) d.findViewById(timePicker)).setHour(17);
		((TimePicker) d.findViewById(timePicker)).setMinute(45);
		ok(d);
		// 17 and 45 show as 17:45, and the date must be the one picked ten days ahead.
		assertEquals(DATE.format(day.getTime()) + "|17:45", text(a, date, time));
	}

	@Test
	public void departureAndArrivalToggle() {
		SearchTicketsActivity a = start(null).get();
		View departure = a.findViewById(departureTime), arrival = a.findViewById(arrivalTime);
		// Departure is selected at start, and each click leaves exactly one of the two toggles
		// selected.
		assertTrue(departure.isSelected() && !arrival.isSelected());
		click(a, arrivalTime);
		assertTrue(arrival.isSelected() && !departure.isSelected());
		click(a, departureTime);
		assertTrue(departure.isSelected() && !arrival.isSelected());
	}

	@Test
	public void stationsComeFromTheStationPicker() {
		SearchTicketsActivity a = start(null).get();
		Intent from = pick(a, destinationFrom, "1");
		assertEquals(StationSelectActivity.class.getName(), from.getComponent().getClassName());
		// The from picker carries request_code 85 and the to picker 86, and codes 1 and 160 come
		// back as Helsinki and Tampere.
		assertEquals(85, from.getIntExtra("request_code", 0));
		assertEquals(86, pick(a, destinationTo, "160").getIntExtra("request_code", 0));
		assertEquals("Helsinki|Tampere", text(a, destinationFrom, destinationTo));
	}

	@Test
	public void passengerGroupsAreAddedEditedAndRemovedThroughTheDialog() {
		SearchTicketsActivity a = start(null).get();
		View add = a.findViewById(passenger_group_add);
		ViewGroup list = (ViewGroup) a.findViewById(passenger_group_list);
		// The list starts with one adult row, and adding from the add button appends a second row.
		passengers(a, add, "Child (6–16)", 3);
		assertEquals("[1 x Adult, 3 x Child (6–16)]", rows(list, passenger_text).toString());

		// Opening the dialog from the second row's text changes its count from 3 to 5 in place,
		// without adding a row.
		passengers(a, list.getChildAt(1).findViewById(passenger_text), "Child (6–16)", 5);
		assertEquals("[1 x Adult, 5 x Child (6–16)]", rows(list, passenger_text).toString());

		// The last row can't be removed.
		list.getChildAt(0).findViewById(passenger_remove).performClick();
		// Removing the adult leaves one row, whose remove button turns invisible.
		assertEquals("[5 x Child (6–16)]", rows(list, passenger_text).toString());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(passenger_remove).getVisibility());

		// The dialog offers the groups not in use and the passengers left of 10.
		add.performClick();
		AlertDialog d = dialog(a, "PassengerDialog");
		assertEquals("[Adult, Student, Pensioner, Conscript, Person with a disability]",
				rows(d.findViewById(passenger_group), 0).toString());
		// Five children are already booked, so the counts offered run from 1 to 5, which is 10
		// minus 5.
		assertEquals("[1, 2, 3, 4, 5]", rows(d.findViewById(passenger_count), 0).toString());
		wheel(d, passenger_group, "Student");
		wheel(d, passenger_count, "4");
		ok(d);
		// At 9 passengers the add button still shows; one more adult reaches 10 and hides it.
		assertEquals(View.VISIBLE, add.getVisibility());
		passengers(a, add, "Adult", 1);
		assertEquals("[5 x Child (6–16), 4 x Student, 1 x Adult]", rows(list, passenger_text).toString());
		assertEquals(View.GONE, add.getVisibility());
	}

	@Test
	public void discountCodeKeepsLettersDigitsAndSpacesOnly() {
		TextView code = (TextView) start(null).get().findViewById(discountCode);
		code.setText("Kesä 2024");
		// Appended text passes the same filter: -x! is dropped entirely, while the space in " B7"
		// is kept.
		code.append("-x!");
		code.append(" B7");
		assertEquals("Kesä 2024 B7", code.getText().toString());
	}

	@Test
	public void searchNeedsTwoStationsPostsTheFormAndKeepsFiveSearches() {
		ActivityController<SearchTicketsActivity> c = start(null);
		SearchTicketsActivity a = c.get();
		View search = a.findViewById(searchTicket);
		pick(a, destinationFrom, "1");
		// Equal from and to codes keep the search disabled, and a different to-station enables it.
		pick(a, destinationTo, "1");
		assertTrue(!search.isEnabled());
		pick(a, destinationTo, "10");
		assertTrue(search.isEnabled());

		click(a, searchTicket);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, started.getAction());
		// The search starts MainActivity with ACTION_SEARCH and the query as its data; code 10
		// comes back as Pasila.
		assertTrue(started.getDataString().startsWith("basic.fromStationVR=Helsinki&basic.toStationVR=Pasila&"));

		// Five more searches make six in all. The list keeps the newest five, newest first, so the
		// first Helsinki to Pasila search drops out.
		for (String to : new String[] { "18", "20", "40", "47", "160" }) {
			pick(a, destinationTo, to);
			click(a, searchTicket);
		}
		// Pausing and resuming reloads the list from the database.
		c.pause().resume();
		assertEquals(Arrays.asList("Helsinki - Tampere", "Helsinki - Hämeenlinna", "Helsinki - Riihimäki",
				"Helsinki - Kerava", "Helsinki - Tikkurila"), rows(a, previous_search_layout, previous_stations));
	}

	@Test
	public void storedSearchShowsUnderTheFormAndATapRestoresIt() {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 3);
		when.set(Calendar.HOUR_OF_DAY, 8);
		when.set(Calendar.MINUTE, 15);
		String day = DATE.format(when.getTime());
		PreviousSearchesDataSource db = new PreviousSearchesDataSource(RuntimeEnvironment.getApplication());
		db.open();
		// The first stored search has no from station; the second has both stations, arrival
		// (false), a time three days ahead at 08:15, the groups 0:2,3:1 and a campaign code.
		db.insert(new PreviousSearch(null, "160", true, System.currentTimeMillis(), "0:1", ""));
		db.insert(new PreviousSearch("1", "160", false, when.getTimeInMillis(), "0:2,3:1", "SALE 10"));
		db.close();

		SearchTicketsActivity a = start(null).get();
		ViewGroup previous = (ViewGroup) a.findViewById(previous_search_layout);
		assertEquals(2, previous.getChildCount());
		assertEquals("Helsinki - Tampere", rows(previous, previous_stations).get(0));
		// The row shows the date, then the time with a dot as 08.15, then Arrival for a search
		// that is not a departure.
		assertEquals(day + " - 08.15 (Arrival)", rows(previous, previous_datetime).get(0));

		// A tap restores the stations, the date, the time as 08:15, the campaign code and the
		// arrival toggle. It also decodes 0:2,3:1 into 2 adults and 1 pensioner.
		previous.getChildAt(0).performClick();
		assertEquals("Helsinki|Tampere|" + day + "|08:15|SALE 10",
				text(a, destinationFrom, destinationTo, date, time, discountCode));
		assertTrue(a.findViewById(arrivalTime).isSelected());
		assertEquals("[2 x Adult, 1 x Pensioner]", rows(a, passenger_group_list, passenger_text).toString());
	}

	@Test
	public void errorOfThePreviousSearchShowsOnce() {
		ActivityController<SearchTicketsActivity> c = start(null);
		TextView error = (TextView) c.get().findViewById(errorText_search_tickets);
		SearchError[] errors = { SearchError.CampaignCode, SearchError.InvalidDate, SearchError.NoResults,
				SearchError.ServiceUnavailable };
		int[] texts = { R.string.error_campaign_code, R.string.error_invalid_date, R.string.error_no_results,
				R.string.error_service_unavailable };
		for (int i = 0; i < errors.length; i++) {
			// As in the series screen, each error shows on the next resume and is gone after the
			// one following it.
			AppManager.getInstance().error = errors[i];
			c.pause().resume();
			assertEquals(View.VISIBLE, error.getVisibility());
			assertEquals(c.get().getString(texts[i]), error.getText().toString());
			c.pause().resume();
			assertEquals(View.GONE, error.getVisibility());
		}
	}

	@Test
	public void disruptionNoticesShowByTypeAndAClosedOneStaysClosed() {
		ActivityController<SearchTicketsActivity> c = start(null);
		ViewGroup notices = (ViewGroup) c.get().findViewById(disruption_messages);
		// The three notices arrive asynchronously, and their backgrounds follow their types:
		// traffic notification, notification and info.
		TestSupport.await(() -> notices.getChildCount() == 3);
		assertEquals("[Signal fault at Tikkurila, Track work Tampere-Seinäjoki, New timetables]",
				rows(notices, message_title).toString());
		int[] backgrounds = { R.color.disruption_traffic_notification_bg, R.color.disruption_notification_bg,
				R.color.disruption_info_bg };
		for (int i = 0; i < 3; i++) {
			assertEquals(c.get().getColor(backgrounds[i]), ((ColorDrawable) notices.getChildAt(i).getBackground()).getColor());
		}
		// Closing the second notice removes its row at once.
		notices.getChildAt(1).findViewById(message_close).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Signal fault at Tikkurila, New timetables]", rows(notices, message_title).toString());

		// A restart: new app state and screen, same database; the server sends the notice again.
		c.pause().stop().destroy();
		DisruptionMessageStore store;
		List<?> stored;
		// The stand-in holds the notices until the list read from the database is taken.
		synchronized (server) {
			// resetAppState gives a new AppManager, so the store taken here is the new one. The
			// list read here is kept only to detect, by identity, when a received list replaces
			// it.
			TestSupport.resetAppState();
			store = AppManager.getInstance().getDisruptionMessageStore();
			stored = store.getMessages();
		}
		SearchTicketsActivity a = start(null).get();
		// Once the list from the server has arrived, the notice closed before the restart is still
		// marked read, so only two rows show.
		TestSupport.await(() -> store.getMessages() != stored);
		assertTrue(store.getMessages().get(1).isRead());
		ShadowLooper.idleMainLooper();
		assertEquals("[Signal fault at Tikkurila, New timetables]",
				rows(a, disruption_messages, message_title).toString());
	}

	/** The id of the family notice shown, or -1 when none is. */
	static int familyNotice(Activity a) {
		ViewGroup box = (ViewGroup) a.findViewById(family_messages);
		// A hidden box counts as no notice; otherwise the result is the id of the first visible
		// child, 0 for the family ticket notice and 1 for the other one.
		for (int i = 0; box.getVisibility() == View.VISIBLE && i < box.getChildCount(); i++) {
			if (box.getChildAt(i).getVisibility() == View.VISIBLE) return box.getChildAt(i).getId();
		}
		return -1;
	}

	@Test
	public void familyTicketNoticeShowsForAdultsWithChildren() {
		SearchTicketsActivity a = start(null).get();
		// The family box fills asynchronously with two notices, and neither shows while the only
		// group is one adult.
		TestSupport.await(() -> ((ViewGroup) a.findViewById(family_messages)).getChildCount() == 2);
		assertEquals(-1, familyNotice(a));
		passengers(a, a.findViewById(passenger_group_add), "Child (6–16)", 2);
		// Adults together with children show notice 0 along with its title and text.
		assertEquals(0, familyNotice(a));
		assertTrue(TestSupport.visibleTexts(a).containsAll(Arrays.asList("Family ticket",
				"Adults and children travelling together: a family ticket may be cheaper.")));
		// findViewById(0) reaches the shown notice by its id, and closing it leaves no family
		// notice visible.
		a.findViewById(family_messages).findViewById(0).findViewById(message_close).performClick();
		assertEquals(-1, familyNotice(a));
	}

	@Test
	public void searchDataExtraPrefillsTheForm() {
		SearchTicketsActivity a = start("from=1&to=160&date=24.12.2030&time=08:15&psgrtype=84&psgrtype=87").get();
		assertEquals("Helsinki|Tampere|24.12.2030|08:15",
				text(a, destinationFrom, destinationTo, date, time));
		// each type goes to the group that the search query sends as that type
		assertEquals("[1 x Adult, 1 x Child (6–16)]", rows(a, passenger_group_list, passenger_text).toString());
	}

	@Test
	public void dateAndTimeResetWhenTheScreenComesBackOn() {
		ActivityController<SearchTicketsActivity> c = start("date=24.12.2030&time=08:15");
		// Before any screen-on broadcast, a resume keeps the date given in the extra.
		c.pause().resume();
		assertEquals("24.12.2030", text(c.get(), date));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
		// The clock is read before and after the resume, and the shown time must equal one of the
		// two readings, so a minute change during the test still passes.
		String before = hm.format(new Date());
		c.pause().resume();
		List<String> now = Arrays.asList(before, hm.format(new Date()));
		assertEquals(DATE.format(new Date()), text(c.get(), date));
		assertTrue(now.contains(text(c.get(), time)));
	}

	// ---- The rules under the jobs ----

	@Test
	public void searchQueryFillsEveryPassengerSlotDirectionDateAndTime() {
		// The extra sets date 05.03.2030, time 07:05 and one adult of passenger type 84.
		SearchTicketsActivity a = start("date=05.03.2030&time=07:05&psgrtype=84").get();
		pick(a, destinationFrom, "1");
		pick(a, destinationTo, "160");
		a.findViewById(arrivalTime).performClick();
		// addPassenger takes a group index and a count; these two calls give the encoded groups
		// 3:2 and 5:1 stored below.
		a.addPassenger(3, 2);
		a.addPassenger(5, 1);
		((TextView) a.findViewById(discountCode)).setText("SALE 10");
		a.findViewById(searchTicket).performClick();

		String query = "basic.fromStationVR=Helsinki&basic.toStationVR=Tampere&basic.departureDate.date=05.03.2030"
				+ "&basic.departureDate.timeInOneField=07:05&basic.outwardTimeSelection=false";
		// All six slots are always sent, in type order 84, 87, 85, 86, 88, 89, with 0 for groups
		// not chosen. Group indexes 0, 3 and 5 fill slots 0, 3 and 5, and arrival sends
		// outwardTimeSelection=false.
		int[] types = { 84, 87, 85, 86, 88, 89 }, counts = { 1, 0, 0, 2, 0, 1 };
		for (int i = 0; i < 6; i++) {
			query += "&basic.passengerNumbers[" + i + "].passengerType=" + types[i] + "&basic.passengerNumbers[" + i
					+ "].passengerAmount=" + counts[i];
		}
		// The campaign code is appended with its space as typed.
		assertEquals(query + "&basic.campaignCode=SALE 10", shadowOf(a).getNextStartedActivity().getDataString());

		PreviousSearchesDataSource db = new PreviousSearchesDataSource(a);
		db.open();
		// The search was also stored, with group string 0:1,3:2,5:1, which is the adult from the
		// extra followed by the two groups added.
		PreviousSearch p = db.getAll().get(0);
		db.close();
		assertEquals("1-160 false 0:1,3:2,5:1 SALE 10", p.getFromCode() + "-" + p.getToCode() + " " + p.isDeparture()
				+ " " + p.getGroupsString() + " " + p.getCampaignCode());
	}

	@Test
	public void groupsRoundTripThroughTheirEncodingAndTheSavedState() {
		Context c = RuntimeEnvironment.getApplication();
		// Groups encode as index:count pairs joined by commas, where index 0 is Adult, 3 is
		// Pensioner and 5 is Person with a disability.
		List<PassengerGroup> groups = PreviousSearch.decodeGroups("0:2,3:1,5:4", c);
		assertEquals("[2 x Adult, 1 x Pensioner, 4 x Person with a disability]", groups.toString());
		assertEquals("0:2,3:1,5:4", PreviousSearch.encodeGroups(groups));
		// An empty string decodes to an empty list.
		assertTrue(PreviousSearch.decodeGroups("", c).isEmpty());

		// A recreated screen gets its form back from the saved PreviousSearch.
		ActivityController<SearchTicketsActivity> screen = start(null);
		SearchTicketsActivity a = screen.get();
		pick(a, destinationFrom, "1");
		pick(a, destinationTo, "160");
		a.findViewById(arrivalTime).performClick();
		a.addPassenger(3, 2);
		// recreate() goes through the saved state, and the stations, the arrival toggle and the
		// groups all survive it.
		a = screen.recreate().get();
		assertEquals("Helsinki|Tampere", text(a, destinationFrom, destinationTo));
		assertTrue(a.findViewById(arrivalTime).isSelected());
		assertEquals("[1 x Adult, 2 x Pensioner]", rows(a, passenger_group_list, passenger_text).toString());
	}

	@Test
	public void familyNoticeAndGroupLimitFollowThePassengerGroups() {
		SearchTicketsActivity a = start(null).get();
		TestSupport.await(() -> ((ViewGroup) a.findViewById(family_messages)).getChildCount() == 2);
		assertEquals(-1, familyNotice(a)); // one group
		a.addPassenger(1, 2);
		assertEquals(0, familyNotice(a)); // adults and children
		// updatePassenger takes a row, a group index and a count: 5 children and 2 adults make 7,
		// and the notice then hides, while 6 passengers in the next step show it.
		a.updatePassenger(1, 1, 5);
		a.updatePassenger(0, 0, 2);
		assertEquals(-1, familyNotice(a)); // 7 passengers
		a.updatePassenger(1, 1, 4);
		assertEquals(0, familyNotice(a)); // 6 passengers
		a.updatePassenger(0, 0, 3);
		assertEquals(-1, familyNotice(a)); // 3 adults
		a.updatePassenger(0, 0, 1);
		a.updatePassenger(1, 1, 2);
		// With one adult, two children and a third group, notice 1 shows instead of notice 0.
		a.addPassenger(2, 1);
		assertEquals(1, familyNotice(a)); // another group besides adults and children
		a.addPassenger(3, 1);
		assertEquals(-1, familyNotice(a)); // four groups

		// At most six groups.
		a.addPassenger(4, 1);
		// Five groups keep the add button visible, and the sixth group hides it.
		assertEquals(View.VISIBLE, a.findViewById(passenger_group_add).getVisibility());
		a.addPassenger(5, 1);
		assertEquals(View.GONE, a.findViewById(passenger_group_add).getVisibility());
	}

	@Test
	public void noticesParseWholeAndKeepTheirReadState() {
		SearchTicketsActivity a = start(null).get();
		DisruptionMessageStore store = AppManager.getInstance().getDisruptionMessageStore();
		TestSupport.await(() -> ((ViewGroup) a.findViewById(disruption_messages)).getChildCount() == 3);
		// 2003 is marked read before a new list arrives, to check that the mark carries over when
		// the list is replaced.
		store.markAsRead("2003");
		String list = "{'type':'DisruptionMessages','data':{'messages':[%s]}}";
		String message = "{'msgId':'%s','priority':%d,'type':'%s','title':'%s','text':'t','linkText':'','linkUrl':'',"
				+ "'date':'2025-12-01 10:00','presentation':'banner'}";

		// Another type, or a message missing a field, leaves the notices as they were.
		store.onMessagesReceived("{'type':'Error','data':{'messages':[]}}");
		store.onMessagesReceived(String.format(list, "{'msgId':'3001'}"));
		assertEquals(3, store.getMessages().size());

		// A new list replaces the old, sorted by priority; the read one stays read; rows for unread known types.
		store.onMessagesReceived(String.format(list, String.format(message, "3002", 5, "Unknown", "Odd") + ","
				+ String.format(message, "2003", 3, "Info", "Timetables") + ","
				+ String.format(message, "3001", 0, "TraficNotification", "Delays")));
		// The list is 3002 with priority 5, 2003 with 3 and 3001 with 0, so sorting reverses it,
		// and idling lets the rows rebuild.
		ShadowLooper.idleMainLooper();
		List<String> ids = new ArrayList<String>();
		for (DisruptionMessage m : store.getMessages()) {
			ids.add(m.getMsgId() + (m.isRead() ? " read" : ""));
		}
		// The order is priority 0, then 3, then 5, and 2003 keeps its read mark.
		assertEquals("[3001, 2003 read, 3002]", ids.toString());
		// Only Delays gets a row: 2003 is read, and type Unknown gets no row.
		assertEquals("[Delays]", rows(a, disruption_messages, message_title).toString());
	}
}
