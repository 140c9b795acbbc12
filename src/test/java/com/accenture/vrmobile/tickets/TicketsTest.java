/*
 * End-to-end Robolectric tests of the ticket folder. A login or a sync-button tap downloads the
 * user's tickets into tickets.dat, with a barcode PNG and an HTML page for each ticket in the
 * ticket directory. The list shows a sync row, then Upcoming and Past sections with tickets
 * grouped under day rows. The static helpers at the end are shared with TicketRulesTest. lastSync
 * rewrites the stored sync time by reflection, awaitSync polls until the sync is idle and the list
 * says it is up to date, ticket builds a stored ticket dated relative to today, and views, rows,
 * row and texts read the list through its adapter.
 */
package com.accenture.vrmobile.tickets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.MainActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.TicketsActivity;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

	/**
	 * The ticket ids of the first test user's orders; order 700104 has two tickets, suffixed -0
	 * and -1.
	 */
	static final String[] MATTI_IDS = { "700101-0", "700102-0", "700103-0", "700104-0", "700104-1", "700105-0" };

	private StandInServer shared;
	private TicketsActivity screen;

	@Before
	public void setUp() {
		shared = TestSupport.server();
	}

	@Test
	public void loginAfterADayOldSyncDownloadsTicketsPagesAndBarcodesAndListsThem() throws Exception {
		// A sync 25 hours back is more than a day old, so the login below starts a sync.
		lastSync(25 * 60);
		screen = open();
		assertEquals(screen.getString(R.string.ticketfolderview_sync_not_logged_in), rows(screen).get(0));
		// Before login the sync button is hidden and the sync row shows the not-logged-in text.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_sync_tickets).getVisibility());

		loginAndSync(screen, "matti.virtanen", "juna2024");

		assertEquals(6, new JSONArray(read("tickets.dat")).length());
		for (String id : MATTI_IDS) {
			byte[] png = Files.readAllBytes(file(id).toPath());
			// Bytes 1 to 3 of a PNG file read "PNG", which shows the barcode file is a PNG image.
			assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
			// Each ticket page shows its barcode through an img tag whose source is the ticket id.
			assertTrue(id, read(id + ".html").contains("<img src=\"" + id + "\""));
		}
		String page = read("700103-0.html");
		assertTrue(page.contains("Helsinki - Turku") && page.contains("2 adults, 1 child") && page.contains("4100 2402 7734"));
		// No template placeholder of the form ${...} may be left unfilled in the page.
		assertFalse(page.contains("${"));
		assertTrue(file("vrmobile.css").exists());
		// a seated ticket gets the seat page and its row the seat reservation text, a seatless one neither
		assertTrue(read("700101-0.html").contains("<th>Seat</th><td> 45</td>"));
		assertFalse(read("700102-0.html").contains("<th>Seat</th>"));
		assertEquals(View.VISIBLE, row(screen, "Helsinki - Tampere").findViewById(R.id.textView_ticket_seat_reservation).getVisibility());
		assertEquals(View.GONE, row(screen, "Commuter ticket").findViewById(R.id.textView_ticket_seat_reservation).getVisibility());
		BufferedImage image = ImageIO.read(file("700101-0"));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// Decodes the stored barcode as a QR code; its text is the ticket id, ticket number,
		// origin, destination and departure, joined with "|", for a departure two days back.
		Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
		assertEquals("700101-0|4100 2381 0017|Helsinki|Tampere|" + LocalDate.now().plusDays(-2) + " 07:03:00", code.getText());

		// Future and past sections, tickets grouped by day (the two legs of 700104 share one day)
		assertEquals(Arrays.asList(screen.getString(R.string.ticketfolderview_sync_time_uptodate),
				"Upcoming", day(0), "Regional ticket, zones ABC", day(1), "Group ticket", day(3), "Single ticket", "Single ticket",
				"Past", day(-2), "Single ticket", day(-1), "Commuter ticket"), rows(screen));
		// Right after a sync the button is hidden, because the sync is less than a minute old.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_sync_tickets).getVisibility());
	}

	@Test
	public void syncButtonDownloadsTheTicketsAndIsHiddenWhileItRuns() {
		lastSync(5);
		screen = open();
		TestSupport.login("matti.virtanen", "juna2024");
		assertEquals(Arrays.asList("Synced 5 minutes ago"), rows(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_no_tickets).getVisibility());
		View button = screen.findViewById(R.id.button_sync_tickets);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		// While the sync runs, the button is hidden and the progress bar is shown.
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar_loadUrl).getVisibility());
		awaitSync(screen);

		// Fourteen rows, the same layout the day-old sync test lists: sync row, two section
		// titles, day rows and tickets.
		assertEquals(14, rows(screen).size());
		assertEquals(View.GONE, screen.findViewById(R.id.progressBar_loadUrl).getVisibility());
		// Still hidden after the sync, now because the sync is under a minute old.
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void tappingATicketOpensItsLocalPageInMainActivity() throws Exception {
		// a stored ticket without a local page opens its booking address as it is
		JSONObject web = new JSONObject(ticket("web", 1, "NO_ACT", 1)).put("bookItUrl", "https://www.partner.example/t/1");
		// Without LocalHtmlPath, a tap opens the ticket's bookItUrl as it is, instead of a local
		// page.
		web.remove("LocalHtmlPath");
		VRMobileUtils.writeFile(file("tickets.dat").getPath(), "[" + web + "]");
		screen = open();
		row(screen, "web").performClick();
		assertEquals("https://www.partner.example/t/1", TestSupport.nextStarted(1000).getDataString());

		loginAndSync(screen, "matti.virtanen", "juna2024");

		row(screen, "Group ticket").performClick();
		Intent intent = TestSupport.nextStarted(1000);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// A synced ticket opens its local HTML page as a file address.
		String url = "file://" + file("700103-0.html").getAbsolutePath();
		assertEquals(url, intent.getDataString());
		MainActivity page = (MainActivity) TestSupport.open(intent);
		// MainActivity loads exactly that address into its WebView.
		assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.webViewMain)).getLastLoadedUrl());
	}

	@Test
	public void ticketCancelledOnTheServerShowsCancelledAfterTheNextSyncAndDoesNotOpen() throws Exception {
		StandInServer own = StandInServer.start(0);
		TestSupport.pointAt(own);
		try {
			screen = open();
			loginAndSync(screen, "matti.virtanen", "juna2024");
			// The cancellation is made on this test's own server, so the shared server's data
			// stays unchanged.
			assertTrue(own.cancelTicket("700104"));
			lastSync(2);
			screen.refreshSyncStatus();
			screen.findViewById(R.id.button_sync_tickets).performClick();
			awaitSync(screen);

			// Both legs of the cancelled order show a Cancelled text in their rows.
			View leg = row(screen, "Helsinki - Tampere", "Cancelled");
			assertTrue(row(screen, "Tampere - Oulu", "Cancelled") != null);
			leg.performClick();
			// A tap on a cancelled ticket starts nothing within 200.
			assertNull(TestSupport.nextStarted(200));
			assertTrue(read("tickets.dat").contains("\"orderItemState\":\"CANCELLED\""));
		} finally {
			TestSupport.pointAt(shared);
			own.stop();
		}
	}

	@Test
	public void anotherUsersTicketsAreNotShown() throws Exception {
		screen = open();
		loginAndSync(screen, "matti.virtanen", "juna2024");
		TestSupport.login("liisa.korhonen", "raide&kisko");
		// The newly logged-in user sees only the sync row, since the stored tickets belong to the
		// first user.
		assertEquals(1, rows(screen).size());

		lastSync(2);
		screen.refreshSyncStatus();
		screen.findViewById(R.id.button_sync_tickets).performClick();
		awaitSync(screen);
		// Only future tickets: the empty past section has no title; no barcode for the cancelled order
		assertEquals(Arrays.asList(screen.getString(R.string.ticketfolderview_sync_time_uptodate),
				"Upcoming", day(2), "Single ticket", day(4), "Single ticket", day(6), "Night train, cabin"), rows(screen));
		// The file keeps nine entries, because the first user's tickets stay stored while hidden
		// from the second user.
		assertEquals(9, new JSONArray(read("tickets.dat")).length());
		assertTrue(file("700201-0").exists());
		// The second user's cancelled order gets no barcode file.
		assertFalse(file("700202-0").exists());
	}

	@Test
	public void ticketsMoreThanAWeekPastAreDroppedWhenTheStoreStarts() throws Exception {
		// An activated ticket is dated by its usage begin, a ticket without a date is dropped too
		String old = ticket("old", -8, "NO_ACT", -8);
		String active = ticket("active", -1, "ACTIVATED", -10);
		String recent = ticket("recent", -6, "NO_ACT", -6);
		VRMobileUtils.writeFile(file("tickets.dat").getPath(),
				"[" + old + "," + active + "," + recent + ",{\"ticketId\":\"undated\"}]");
		// Placeholder barcode and page files, so that the test can see the dropped ticket's files
		// deleted and the kept one's left.
		for (String name : new String[] { "old", "old.html", "recent", "recent.html" }) {
			VRMobileUtils.writeFile(file(name).getPath(), "x");
		}

		screen = open();
		// Only the 6-day-old ticket is listed, in the Past section under its day.
		assertEquals(Arrays.asList(screen.getString(R.string.ticketfolderview_sync_not_logged_in), "Past", day(-6), "recent"), rows(screen));
		assertFalse(file("old").exists() || file("old.html").exists());
		assertTrue(file("recent").exists() && file("recent.html").exists());
		JSONArray kept = new JSONArray(read("tickets.dat"));
		assertEquals(1, kept.length());
		assertEquals("recent", kept.getJSONObject(0).getString("ticketId"));
	}

	// Helpers shared with TicketRulesTest

	static TicketsActivity open() {
		return Robolectric.buildActivity(TicketsActivity.class).setup().get();
	}

	/** Logs in while never synced, so the login starts a sync, and waits for its end. */
	static void loginAndSync(TicketsActivity screen, String user, String password) {
		TestSupport.login(user, password);
		awaitSync(screen);
	}

	/** Waits until the sync has ended and the list shows it. */
	static void awaitSync(TicketsActivity screen) {
		// Both conditions are needed, because the sync can already be idle before the list has
		// been refreshed to the up-to-date text.
		TestSupport.await(() -> !AppManager.getInstance().getTicketSync().isBusy()
				&& rows(screen).get(0).equals(screen.getString(R.string.ticketfolderview_sync_time_uptodate)));
	}

	/** Sets the last sync this many minutes back (negative: never). */
	static void lastSync(int minutesAgo) {
		try {
			// Reads UserSettings' private preferences by reflection to write the stored sync time
			// directly.
			Field f = UserSettings.class.getDeclaredField("prefs");
			f.setAccessible(true);
			SharedPreferences prefs = (SharedPreferences) f.get(AppManager.getInstance().getSubscriberInfo());
			// Writes the current time minus the minutes and one more second, e.g. 2 gives 121
			// seconds back; a negative count writes 0.
			prefs.edit().putLong("last_ticket_sync", minutesAgo < 0 ? 0 : System.currentTimeMillis() - minutesAgo * 60000L - 1000).commit();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static File file(String name) {
		return new File(VRMobileUtils.getTicketPath(name));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	static String day(int offset) {
		// The same dd.MM.yyyy form that the list's day rows show.
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}

	/** A stored ticket as TicketStore keeps it, dated days from today. */
	static String ticket(String id, int departureDay, String activation, int usageBeginDay) {
		// The product text equals the id, so rows() shows the id; usage ends on the departure day
		// at 09:00, and the page path is the id plus .html in the ticket directory.
		return "{\"ticketId\":\"" + id + "\",\"productText\":\"" + id + "\",\"ticketActivationStatus\":\"" + activation
				+ "\",\"DepartureDateObject\":\"" + LocalDate.now().plusDays(departureDay) + " 08:00:00\""
				+ ",\"ticketUsageBeginTime\":\"" + LocalDate.now().plusDays(usageBeginDay) + " 08:00:00\""
				+ ",\"ticketUsageEndTime\":\"" + LocalDate.now().plusDays(departureDay) + " 09:00:00\""
				+ ",\"LocalHtmlPath\":\"" + file(id + ".html").getPath() + "\"}";
	}

	/** The views of the list's rows as its adapter makes them. */
	static List<View> views(TicketsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView_tickets);
		ListAdapter adapter = list.getAdapter();
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Asks the adapter for a fresh view of every row, so rows outside the screen are read
			// too.
			views.add(adapter.getView(i, null, list));
		}
		return views;
	}

	/** The first text of each row: sync text, section title, date or ticket product. */
	static List<String> rows(TicketsActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (View v : views(activity)) {
			// A row whose visible children hold no text gives an empty string, as the never-synced
			// sync row does.
			rows.add(texts(v).isEmpty() ? "" : texts(v).get(0));
		}
		return rows;
	}

	/** The row showing all the given texts, or null. */
	static View row(TicketsActivity activity, String... shown) {
		for (View v : views(activity)) {
			// The first row whose visible texts contain all the given ones wins; texts can be
			// matched in any order.
			if (texts(v).containsAll(Arrays.asList(shown))) {
				return v;
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children that are not visible are skipped, so a hidden seat text or status text
				// is not counted as part of the row.
				if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}
}
