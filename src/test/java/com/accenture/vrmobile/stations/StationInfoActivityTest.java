package com.accenture.vrmobile.stations;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.InfoAboutApp;
import com.accenture.vrmobile.MainActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.StationInfoActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.auth.StationStore;
import com.accenture.vrmobile.frame.FrameTest;
import com.accenture.vrmobile.util.VrUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationInfoActivityTest {

	private StandInServer server;
	/**
	 * Set only by the refresh test, so it stays null in the other tests and tearDown stops nothing
	 * for them.
	 */
	private StandInServer other;
	private StationStore store;

	@Before
	public void setUp() {
		server = TestSupport.server();
		store = AppManager.getInstance().getStationStore();
		// The start-up refresh runs in the background; until the hashes match, the store may still
		// hold another list, and the counts of 30 below would fail.
		TestSupport.await(() -> server.getStationListHash().equals(store.getHash()));
	}

	@After
	public void tearDown() {
		// The refresh test points the app at `other`, so this restores the shared server, and the
		// cleared property undoes the copied data directory, before later tests run.
		TestSupport.pointAt(server);
		System.clearProperty("vrmobile.serverData");
		if (other != null) {
			other.stop();
		}
	}

	/** Filters the list, taps the row and returns the page MainActivity was asked to open. */
	private static String openStation(StationInfoActivity info, String query, int row) {
		((EditText) info.findViewById(R.id.editText_station)).setText(query);
		ListView list = (ListView) info.findViewById(R.id.listView_stations);
		// The shadow list only has row views after this, so the click on the next line can hit a
		// row of the list the new filter text produced.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		Intent next = TestSupport.nextStarted(1000);
		// A row tap must start MainActivity; the intent's data string is the station page address
		// that the caller compares.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next.getDataString();
	}

	@Test
	public void menuEntryOpensTheListWhichFiltersAndOpensTheStationPage() {
		Activity screen = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		Intent menu = FrameTest.assertOpens(screen, R.string.menu_item_search_station_info, StationInfoActivity.class, null);
		StationInfoActivity info = (StationInfoActivity) TestSupport.open(menu);
		ListView list = (ListView) info.findViewById(R.id.listView_stations);
		assertEquals(30, list.getAdapter().getCount());

		// With "la" the list keeps two rows, and row 1, the second, is Lappeenranta, as the next
		// asserts confirm.
		String page = openStation(info, "la", 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Lappeenranta", list.getAdapter().getItem(1));
		assertEquals(VrUrls.stationInfoUrl + "lappeenranta", page);
		// The started address is relative to the station info base, and the resolver turns it into
		// a full address on the local server's port.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/cs/vr/vrmobile/en/asemat/lappeenranta",
				AppManager.getInstance().getUrlResolver().resolveUrl(page));
	}

	/** Empties the store as before its first list, so that a refresh fetches the whole list. */
	static void forgetStations(StationStore store) throws Exception {
		// Both the station array and its hash become null, so the store has no list and a refresh
		// does not compare against an old hash.
		for (String name : new String[] { "stations", "hash" }) {
			Field f = StationStore.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(store, null);
		}
	}

	@Test
	public void aListLoadedAfterTheScreenOpensIsShownAndFiltered() throws Exception {
		forgetStations(store);
		StationInfoActivity info = Robolectric.buildActivity(StationInfoActivity.class).setup().get();
		ListView list = (ListView) info.findViewById(R.id.listView_stations);
		// The list arrives only after the screen is open, so the test polls until the adapter
		// shows all 30 rows.
		TestSupport.await(() -> list.getAdapter().getCount() == 30);
		assertEquals(VrUrls.stationInfoUrl + "lappeenranta", openStation(info, "la", 1));
	}

	@Test
	public void aListRefreshedWhileOpenIsShownFilteredAndOpened() throws Exception {
		StationInfoActivity info = Robolectric.buildActivity(StationInfoActivity.class).setup().get();
		ListView list = (ListView) info.findViewById(R.id.listView_stations);

		// A second server whose station list holds only three stations.
		File dir = TestSupport.serverDataCopy();
		List<String> lines = Files.readAllLines(new File(dir, "stations.tsv").toPath(), StandardCharsets.UTF_8);
		// Only the first five lines of the copied file are kept, which the test expects to give a
		// list of three stations.
		Files.write(new File(dir, "stations.tsv").toPath(), lines.subList(0, 5), StandardCharsets.UTF_8);
		// The property is set before the second server starts so that it serves the trimmed copy
		// instead of the shared data.
		System.setProperty("vrmobile.serverData", dir.getPath());
		other = StandInServer.start(0);
		TestSupport.pointAt(other);
		// Retried until the fetch of the start has let go of the retriever.
		TestSupport.await(() -> {
			// Each poll asks for another refresh, because a refresh made while the start-up fetch
			// still runs does not bring the new list.
			store.refreshStations();
			return list.getAdapter().getCount() == 3;
		});

		// In the three-station list, "ti" leaves a single row, Tikkurila at row 0, whose page
		// address is checked.
		assertEquals(VrUrls.stationInfoUrl + "tikkurila", openStation(info, "ti", 0));
		assertEquals(1, list.getAdapter().getCount());
	}
}
