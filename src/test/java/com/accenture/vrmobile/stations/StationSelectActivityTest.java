/*
 * Robolectric tests of the station picker that the ticket search form opens from its from-field.
 * They cover the full list, filtering, the clear button, the nearest stations after a simulated
 * GPS fix, favourites after login, and the station code handed back to the form. setUp waits until
 * the store holds the server's list. openPicker builds the form, taps the field and opens the
 * intent it started, keeping both so that a test can return the picker's result to that same form.
 * rows reads each child of a container as text, so the asserts compare what the user sees.
 */
package com.accenture.vrmobile.stations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.SearchTicketsActivity;
import com.accenture.vrmobile.StationSelectActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.auth.StationStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station picker, opened from the ticket search form's from-field. */
@RunWith(RobolectricTestRunner.class)
public class StationSelectActivityTest {

	/**
	 * Kept by openPicker so that the tap test can feed the picker's result back into this same
	 * form.
	 */
	private SearchTicketsActivity form;
	/**
	 * The picker intent the form started; receiveResult needs it as the request the result
	 * answers.
	 */
	private Intent started;

	@Before
	public void setUp() {
		StandInServer server = TestSupport.server();
		StationStore store = AppManager.getInstance().getStationStore();
		// Waits for the start-up refresh so that the picker sees the server's 30 stations and not
		// an earlier list.
		TestSupport.await(() -> server.getStationListHash().equals(store.getHash()));
	}

	private StationSelectActivity openPicker() {
		form = Robolectric.buildActivity(SearchTicketsActivity.class).setup().get();
		// Clears the intents already queued, so the next started intent taken below is the picker
		// opened by the click.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		form.findViewById(R.id.destinationFrom).performClick();
		started = TestSupport.nextStarted(2000);
		return (StationSelectActivity) TestSupport.open(started);
	}

	/**
	 * Reads one text per child of the container, in child order, so a row's index in the result
	 * matches the child index used for clicks.
	 */
	private static List<String> rows(Activity a, int container) {
		List<String> texts = new ArrayList<String>();
		ViewGroup group = (ViewGroup) a.findViewById(container);
		for (int i = 0; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			// A plain text row gives its text; any other row is a nearest-station row, whose name
			// and distance texts are joined with no separator added, e.g. "Tampere, 201 m".
			texts.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.textView_nearest_station_name_item)).getText() + ""
							+ ((TextView) row.findViewById(R.id.textView_nearest_station_distance_item)).getText());
		}
		return texts;
	}

	@Test
	public void listsAllStations() {
		List<String> all = rows(openPicker(), R.id.listView_stations);
		assertEquals(30, all.size());
		assertTrue(all.containsAll(Arrays.asList("Helsinki", "Helsinki Airport", "Tampere", "Savonlinna")));
	}

	@Test
	public void filtersByWordStartOrAbbreviationFromTwoLetters() {
		StationSelectActivity picker = openPicker();
		EditText edit = (EditText) picker.findViewById(R.id.editText_station);
		edit.setText("t");
		// A single letter does not filter yet: all 30 stations stay listed.
		assertEquals(30, rows(picker, R.id.listView_stations).size());
		edit.setText("ai");
		// From two letters, a word start inside a name matches, so "ai" finds only Helsinki
		// Airport.
		assertEquals(Arrays.asList("Helsinki Airport"), rows(picker, R.id.listView_stations));
		// While filter text is shown, the nearest-stations list is hidden.
		assertEquals(View.GONE, picker.findViewById(R.id.listView_nearby_stations).getVisibility());
		edit.setText("tku");
		// Three letters match a station abbreviation, so "tku" gives Turku.
		assertEquals(Arrays.asList("Turku"), rows(picker, R.id.listView_stations));
	}

	@Test
	public void clearButtonEmptiesTheFilter() {
		StationSelectActivity picker = openPicker();
		EditText edit = (EditText) picker.findViewById(R.id.editText_station);
		edit.setText("tam");
		picker.findViewById(R.id.button_clear_station).performClick();
		assertEquals("", edit.getText().toString());
		assertEquals(30, rows(picker, R.id.listView_stations).size());
		// After clearing, the full list is back and the nearest-stations list is visible again.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.listView_nearby_stations).getVisibility());
	}

	@Test
	public void showsTheTwoNearestStationsOnceALocationIsKnown() {
		StationSelectActivity picker = openPicker();
		// Before any location is known, the nearest list holds one row with the no-GPS message.
		assertEquals(Arrays.asList(picker.getString(R.string.station_search_no_nearest_stations_no_gps)),
				rows(picker, R.id.listView_nearby_stations));

		// A GPS fix with the current time, placed near Tampere; the picker picks up the simulated
		// location through the shadow LocationManager.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(61.4975);
		fix.setLongitude(23.7700);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// The nearest rows are filled after the fix arrives, so the test polls until both are
		// there.
		TestSupport.await(() -> rows(picker, R.id.listView_nearby_stations).size() == 2);
		assertEquals(Arrays.asList("Tampere, 201 m", "Hämeenlinna, 67.0 km"), rows(picker, R.id.listView_nearby_stations));

		// a list of one station shows that one alone
		AppManager.getInstance().getStationStore().onSuccess("{\"type\":\"DomesticStations\",\"hash\":\"one\",\"data\":{\"stations\":[{"
				+ "\"stationCode\":\"160\",\"stationAbbreviation\":\"TPE\",\"stationNames\":[{\"lang\":\"en\",\"name\":\"Tampere\"}],"
				+ "\"coordinates\":[23.773454,61.498236]}]}}");
		List<String> nearest = rows(picker, R.id.listView_nearby_stations);
		assertEquals(1, nearest.size());
		assertTrue(nearest.get(0).startsWith("Tampere, "));
	}

	@Test
	public void aListLoadedAfterThePickerOpensIsShown() throws Exception {
		// Reuses the info screen test's helper, so the picker opens with an empty store and has to
		// show the list once it loads.
		StationInfoActivityTest.forgetStations(AppManager.getInstance().getStationStore());
		StationSelectActivity picker = Robolectric.buildActivity(StationSelectActivity.class).setup().get();
		TestSupport.await(() -> rows(picker, R.id.listView_stations).size() == 30);
	}

	@Test
	public void showsFavouritesOnlyWhenLoggedIn() {
		StationSelectActivity picker = openPicker();
		assertEquals(Arrays.asList(picker.getString(R.string.station_search_favorite_stations_not_logged_in)),
				rows(picker, R.id.listView_favorite_stations));

		TestSupport.login("matti.virtanen", "juna2024");
		// The picker is opened again after login, and this new picker shows the logged-in user's
		// three favourites.
		picker = openPicker();
		assertEquals(Arrays.asList("Helsinki", "Oulu", "Tampere"), rows(picker, R.id.listView_favorite_stations));
	}

	@Test
	public void tapReturnsTheStationCodeToTheSearchForm() {
		StationSelectActivity picker = openPicker();
		ViewGroup list = (ViewGroup) picker.findViewById(R.id.listView_stations);
		// Looks up Tampere's position by text, since rows keeps child order, and then clicks that
		// child.
		int row = rows(picker, R.id.listView_stations).indexOf("Tampere");
		list.getChildAt(row).performClick();

		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The extra is named station_name, but it carries the station code, 160 for Tampere, not
		// its name.
		assertEquals("160", result.getStringExtra("station_name"));
		// Handing the result to the form turns the code back into the name shown in the
		// from-field.
		shadowOf(form).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals("Tampere", ((TextView) form.findViewById(R.id.destinationFrom)).getText().toString());
	}
}
