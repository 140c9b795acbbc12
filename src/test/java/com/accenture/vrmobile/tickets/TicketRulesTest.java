/*
 * Tests of the ticket sync rules on TicketsActivity, using helpers statically imported from
 * TicketsTest. The cases are the sync row text and button by minutes since the last sync,
 * downloading only changed orders, logging in again when the server knows no session, skipping an
 * order without tickets, the error shown when a sync fails, and which stored tickets each user
 * sees. Tests that need their own server data start a second StandInServer and point the app at
 * it. Their finally blocks point back at the shared server and stop it, so that the following
 * tests are not affected.
 */
package com.accenture.vrmobile.tickets;

import android.app.AlertDialog;
import android.view.View;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.TicketsActivity;
import com.accenture.vrmobile.auth.TicketStore;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

import static com.accenture.vrmobile.tickets.TicketsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

	private StandInServer shared;

	@Before
	public void setUp() {
		shared = TestSupport.server();
	}

	@Test
	public void syncRowTextAndButtonFollowTheTimeSinceTheSync() {
		// A sync five minutes back keeps the login below from starting a sync of its own, so the
		// test controls the sync state.
		lastSync(5);
		TicketsActivity screen = open();
		TestSupport.login("matti.virtanen", "juna2024");
		View button = screen.findViewById(R.id.button_sync_tickets);
		// Minutes since the sync and the text expected for each: below an hour minutes are shown;
		// from 61 minutes hours are counted up (61 gives 2 hours); from 1441 days are shown; -1
		// writes no sync at all and gives an empty row.
		Object[][] cases = { { 0, "Tickets are up to date." }, { 1, "Synced 1 minute ago" }, { 59, "Synced 59 minutes ago" },
				{ 61, "Synced 2 hours ago" }, { 1439, "Synced 24 hours ago" }, { 1441, "Synced 2 days ago" }, { -1, "" } };
		for (Object[] c : cases) {
			lastSync((Integer) c[0]);
			screen.refreshSyncStatus();
			assertEquals(c[1], rows(screen).get(0));
			// The button is hidden only when the sync is less than a minute old; the message names
			// the minute value that failed.
			assertEquals("" + c[0], c[0].equals(0) ? View.INVISIBLE : View.VISIBLE, button.getVisibility());
		}
		// A click within the minute after a sync starts none
		lastSync(0);
		button.performClick();
		assertFalse(AppManager.getInstance().getTicketSync().isBusy());
	}

	@Test
	public void syncDownloadsOnlyOrdersNewerOnTheServerThanStored() throws Exception {
		TicketsActivity screen = open();
		loginAndSync(screen, "matti.virtanen", "juna2024");
		// Removes the barcode files of two orders, so the sync's downloads can be seen by which
		// files come back.
		assertTrue(file("700101-0").delete() && file("700103-0").delete());
		// Backdates the stored last update of order 700103, so the server's copy counts as newer
		// and only that order is downloaded again.
		assertTrue(AppManager.getInstance().getTicketRepository().updateTicketField("700103", "lastUpdate", "2000-01-01 12:00:00"));

		// A sync two minutes back makes the button visible, which a zero-minute sync would not.
		lastSync(2);
		screen.refreshSyncStatus();
		screen.findViewById(R.id.button_sync_tickets).performClick();
		awaitSync(screen);
		assertTrue(file("700103-0").exists());
		assertFalse(file("700101-0").exists());
	}

	@Test
	public void syncWithAnEndedSessionLogsInAgainAndSyncs() throws Exception {
		TicketsActivity screen = open();
		lastSync(5);
		TestSupport.login("matti.virtanen", "juna2024");
		StandInServer own = StandInServer.start(0);
		TestSupport.pointAt(own);
		try {
			// The other server knows no session: the list answers with errorCode 1
			screen.findViewById(R.id.button_sync_tickets).performClick();
			awaitSync(screen);
			// After logging in again, the sync stores all six tickets of the first user.
			assertEquals(6, new JSONArray(read("tickets.dat")).length());
			assertFalse(AppManager.getInstance().getTicketSync().loggedIn);
		} finally {
			TestSupport.pointAt(shared);
			own.stop();
		}
	}

	@Test
	public void anOrderWithoutTicketsIsSkippedAndTheSyncGoesOn() throws Exception {
		File dir = TestSupport.serverDataCopy();
		File ordersFile = new File(dir, "orders.json");
		// Works on a copy of the server data, so the shared server's orders stay unchanged.
		JSONArray orders = new JSONArray(new String(Files.readAllBytes(ordersFile.toPath()), "UTF-8"));
		// Liisa's first order, 700201, gets no tickets
		orders.getJSONObject(5).put("segments", new JSONArray());
		Files.write(ordersFile.toPath(), orders.toString().getBytes("UTF-8"));
		System.setProperty("vrmobile.serverData", dir.getPath());
		// Started after the property is set, so this server serves the edited orders.
		StandInServer own = StandInServer.start(0);
		TestSupport.pointAt(own);
		try {
			loginAndSync(open(), "liisa.korhonen", "raide&kisko");
			// The order without tickets leaves no barcode, while a later order of the same user is
			// still downloaded.
			assertFalse(file("700201-0").exists());
			assertTrue(file("700203-0").exists());
		} finally {
			System.clearProperty("vrmobile.serverData");
			TestSupport.pointAt(shared);
			own.stop();
		}
	}

	@Test
	public void failedSyncShowsTheErrorAndGivesTheButtonBack() throws Exception {
		StandInServer own = StandInServer.start(0);
		TestSupport.pointAt(own);
		try {
			TicketsActivity screen = open();
			lastSync(5);
			TestSupport.login("matti.virtanen", "juna2024");
			// Stopping the server after the login makes the sync's requests fail.
			own.stop();
			View button = screen.findViewById(R.id.button_sync_tickets);
			button.performClick();
			// The error dialog appears once the failed sync has ended, so the test polls for it.
			TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith(screen.getString(R.string.error_ticket_retrieval_failed)));
			assertFalse(AppManager.getInstance().getTicketSync().isBusy());
			// After the failure the sync is no longer busy and the button is shown again, so the
			// user can retry.
			assertEquals(View.VISIBLE, button.getVisibility());
		} finally {
			TestSupport.pointAt(shared);
		}
	}

	@Test
	public void storedTicketsAreShownToTheirOwnerOnly() throws Exception {
		// Three stored tickets: two carry a user id and one has none; each ticket's product text
		// is its owner, so products() shows whose tickets are visible.
		VRMobileUtils.writeFile(file("tickets.dat").getPath(), "[" + owned("matti.virtanen") + "," + owned("liisa.korhonen") + "," + owned(null) + "]");
		TicketStore store = AppManager.getInstance().getTicketRepository();
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		// No user at all: every ticket
		assertEquals(Arrays.asList("matti.virtanen", "liisa.korhonen", "nobody"), products(store));
		// Logged out: the last user's tickets and those of no user
		settings.setLastUsername("liisa.korhonen");
		settings.setUsername("matti.virtanen");
		assertEquals(Arrays.asList("liisa.korhonen", "nobody"), products(store));
	}

	private static String owned(String user) throws Exception {
		// The product text is the user, or "nobody", and userId is set only for a named user, so
		// the third ticket belongs to no user.
		JSONObject t = new JSONObject(ticket(user == null ? "nobody" : user, 1, "NO_ACT", 1));
		return (user == null ? t : t.put("userId", user)).toString();
	}

	private static List<String> products(TicketStore store) {
		List<String> products = new ArrayList<String>();
		// getTickets returns only the tickets the current settings allow, so this list shows the
		// visible owners in stored order.
		for (JSONObject t : store.getTickets()) {
			products.add(t.optString("productText"));
		}
		return products;
	}
}
