/*
 * Tests StationStore on its own: keeping the server's list in the app's "station_list" file and
 * falling back to the bundled list, parsing list JSON, search versus filter matching, and nearest
 * stations after a location update. setUp waits until both the hash matches the server's and the
 * file is non-empty. The first test builds new stores that read that file, and the parse tests
 * replace the list through onSuccess, the same entry point a fetched answer uses.
 */
package com.accenture.vrmobile.stations;

import android.content.Context;
import android.location.Location;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.auth.StationStore;
import com.accenture.vrmobile.model.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationStoreTest {

	private StandInServer server;
	private StationStore store;
	/**
	 * The file the store writes its list to, inside the app's files directory; new stores read it
	 * at construction.
	 */
	private File stored;

	@Before
	public void setUp() {
		server = TestSupport.server();
		store = AppManager.getInstance().getStationStore();
		stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "station_list");
		// The start's refresh has replaced the list and written it (in one write) to the file.
		TestSupport.await(() -> server.getStationListHash().equals(store.getHash()) && stored.length() > 0);
	}

	private static List<String> names(Station[] stations) {
		List<String> names = new ArrayList<String>();
		for (Station s : stations) {
			names.add(s.getName());
		}
		return names;
	}

	@Test
	public void startReplacesTheBundledListWithTheServersAndKeepsIt() {
		Context app = RuntimeEnvironment.getApplication();
		// A null query returns every station, 30 from the server.
		assertEquals(30, store.searchStations(null).length);

		StationStore next = new StationStore(app);
		// A second store built afterwards reads the saved file, so it starts with the server's
		// hash and list and does not need a fetch.
		assertEquals(server.getStationListHash(), next.getHash());
		assertEquals(30, next.searchStations(null).length);

		assertTrue(stored.delete());
		StationStore bundled = new StationStore(app);
		// With the file deleted, a new store falls back to the bundled list of 24 stations, whose
		// hash differs from the server's.
		assertEquals(24, bundled.searchStations(null).length);
		assertNotEquals(server.getStationListHash(), bundled.getHash());
	}

	@Test
	public void parsesNamesAndTakesTheLargerCoordinateAsLatitude() {
		// "hki" matches Helsinki's abbreviation; its coordinates show the larger value, about 60,
		// taken as latitude.
		Station helsinki = store.searchStations("hki")[0];
		assertEquals(60.172097, helsinki.getLatitude(), 1e-9);
		assertEquals(24.941249, helsinki.getLongitude(), 1e-9);

		// The first station lists its coordinates as [65.5, 25.25] and the second as [24.5,
		// 60.25]; both orders must yield the larger value as latitude.
		store.onSuccess("{\"type\":\"DomesticStations\",\"hash\":\"h2\",\"data\":{\"stations\":["
				+ "{\"stationCode\":\"9\",\"stationAbbreviation\":\"B\",\"coordinates\":[65.5,25.25],\"stationNames\":"
				+ "[{\"lang\":\"fi\",\"name\":\"Bee\"},{\"lang\":\"en\",\"name\":\"Bee En\"}]},"
				+ "{\"stationCode\":\"8\",\"stationAbbreviation\":\"A\",\"coordinates\":[24.5,60.25],\"stationNames\":"
				+ "[{\"lang\":\"fi\",\"name\":\"Aa\"}]}]}}");
		Station[] parsed = store.searchStations(null);
		assertEquals("h2", store.getHash());
		// The English name is used where there is one ("Bee En"), otherwise the Finnish one
		// ("Aa"), and the result is sorted by name, so Aa comes first although it was sent second.
		assertEquals(List.of("Aa", "Bee En"), names(parsed));
		assertEquals("8", parsed[0].getCode());
		assertEquals(60.25, parsed[0].getLatitude(), 0);
		assertEquals(24.5, parsed[0].getLongitude(), 0);
		assertEquals(65.5, parsed[1].getLatitude(), 0);
		assertEquals(25.25, parsed[1].getLongitude(), 0);

		// A wrong type, broken JSON or a station without coordinates leave list and hash as they were.
		store.onSuccess("{\"type\":\"Other\",\"hash\":\"h3\",\"data\":{\"stations\":[]}}");
		store.onSuccess("{\"type\":\"DomesticStations\"");
		store.onSuccess("{\"type\":\"DomesticStations\",\"hash\":\"h4\",\"data\":{\"stations\":["
				+ "{\"stationCode\":\"7\",\"stationAbbreviation\":\"C\",\"stationNames\":[]}]}}");
		// assertSame proves that the rejected answers did not even rebuild the array: the very
		// list object parsed above is still returned.
		assertSame(parsed, store.searchStations(null));
		assertEquals("h2", store.getHash());
	}

	@Test
	public void searchMatchesNameOrAbbreviationStartAndFilterAlsoWordStarts() {
		// An empty query, like null, returns all 30.
		Station[] all = store.searchStations("");
		assertEquals(30, all.length);
		// Search matches the start of the name regardless of case, so "TAM" finds Tampere.
		assertEquals(List.of("Tampere"), names(store.searchStations("TAM")));
		assertEquals(List.of("Turku"), names(store.searchStations("tku")));
		// Search does not match word starts inside a name, so "airport" finds nothing, while
		// filterStations below does.
		assertEquals(0, store.searchStations("airport").length);

		assertEquals(List.of("Helsinki Airport"), names(StationStore.filterStations(all, "Airport")));
		assertEquals(List.of("Turku"), names(StationStore.filterStations(all, "tku")));
		assertEquals(List.of("Helsinki", "Helsinki Airport"), names(StationStore.filterStations(all, "hel")));
		// A one-letter filter returns the input unfiltered, in the same order.
		assertArrayEquals(all, StationStore.filterStations(all, "h"));
		// A null array passed in gives null back rather than an empty result.
		assertNull(StationStore.filterStations(null, "hel"));
	}

	@Test
	public void nearestStationsComeInDistanceOrderOnceAFixExists() {
		// There are no nearest stations until a location update has arrived.
		assertNull(store.getNearestStations());
		// A copy of the search order, taken before the update, to check that sorting by distance
		// leaves that order untouched.
		Station[] before = store.searchStations(null).clone();

		Location oulu = new Location("gps");
		oulu.setLatitude(65.0);
		oulu.setLongitude(25.5);
		// A fix near Oulu; the nearest array holds all 30 stations, sorted from this point.
		store.onUpdate(oulu);
		Station[] nearest = store.getNearestStations();

		assertEquals(30, nearest.length);
		assertEquals(List.of("Oulu", "Kemi", "Kajaani"), names(nearest).subList(0, 3));
		for (int i = 1; i < nearest.length; i++) {
			// Each station's distance is no smaller than the one before it, which proves the whole
			// array is in distance order.
			assertTrue(nearest[i - 1].distance <= nearest[i].distance);
		}
		assertArrayEquals(before, store.searchStations(null));
	}
}
