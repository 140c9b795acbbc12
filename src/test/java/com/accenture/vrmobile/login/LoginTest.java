/*
 * Logs in and out through the customer drawer of SearchTicketsActivity against the local test
 * server. It checks the account, the stored settings and the drawer's form. Error and delay paths
 * are reached by pointing the vrmobile.teemaServer property at a closed port or at a socket that
 * never answers, and finally blocks point it back at the test server. Login, the favourite and
 * series-ticket fetches and the ticket sync run asynchronously, so results are polled with
 * TestSupport.await, and resetAppState stands for a restart between steps.
 */
package com.accenture.vrmobile.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.SearchSeriesActivity;
import com.accenture.vrmobile.SearchTicketsActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.auth.SeriesTicketRetriever;
import com.accenture.vrmobile.util.UserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login from the customer drawer, its errors and delay dialog, auto-login and logout, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Used for its port in direct requests and as the lock that holds back ticket answers.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	private static Activity open(boolean autoLogin) {
		Intent intent = new Intent(AppManager.getInstance().getApplication(), SearchTicketsActivity.class);
		// The auto_login extra decides whether a stored remember-me login starts when the screen
		// is created.
		return Robolectric.buildActivity(SearchTicketsActivity.class, intent.putExtra("auto_login", autoLogin)).setup().get();
	}

	/** Fills the drawer's login form, sets remember-me as asked (it starts as stored) and taps Log in. */
	private static void logIn(Activity screen, String user, String password, boolean rememberMe) {
		((EditText) screen.findViewById(R.id.editText_username)).setText(user);
		((EditText) screen.findViewById(R.id.editText_password)).setText(password);
		// The remember-me control toggles from its stored value, so it is clicked only when the
		// stored value differs; clicking it every time would invert the setting.
		if (AppManager.getInstance().getSubscriberInfo().isRememberMe() != rememberMe) {
			screen.findViewById(R.id.remember_me).performClick();
		}
		screen.findViewById(R.id.button_login).performClick();
	}

	private static Authenticator account() {
		return AppManager.getInstance().getAccount();
	}

	private static void awaitLoggedIn(Activity screen, String welcome) {
		// the customer menu's first row greets the user
		ViewGroup menu = screen.findViewById(R.id.right_drawer_content_layout);
		// Favourites, series tickets and the greeting arrive separately, so all three are awaited
		// together before a login counts as done.
		TestSupport.await(() -> account().getFavoriteStations() != null && account().getSeriesTickets() != null
				&& menu.getChildAt(0) instanceof TextView && welcome.equals(((TextView) menu.getChildAt(0)).getText().toString()));
	}

	/** A login starts a ticket sync; a test that starts the app again lets it end first, as an ended process would. */
	private static void awaitTicketSync() {
		TestSupport.await(() -> account().isLoggedIn() && !AppManager.getInstance().getTicketSync().isBusy());
	}

	private static TextView errorText(Activity screen) {
		// The error view appears asynchronously after the failed request, so its visibility is
		// awaited before its text is read.
		TestSupport.await(() -> screen.findViewById(R.id.errorText_login).getVisibility() == View.VISIBLE);
		return screen.findViewById(R.id.errorText_login);
	}

	@Test
	public void loginWithRememberMeShowsWelcomeAndFetchesFavouritesAndSeriesTickets() {
		Activity screen = open(false);
		// With remember-me on, the user name and password are stored in the settings as well.
		logIn(screen, "matti.virtanen", "juna2024", true);
		awaitLoggedIn(screen, "Welcome, Matti");

		assertTrue(account().isLoggedIn());
		// After login the form is removed from the drawer, so the username field no longer exists.
		assertNull(screen.findViewById(R.id.editText_username));
		// The stations and tickets are the data the test server returns for this account.
		assertArrayEquals(new String[] { "Helsinki", "Tampere", "Oulu" }, account().getFavoriteStations());
		assertEquals(2, account().getSeriesTickets().length);
		assertEquals("4711877300102", account().getSeriesTickets()[1].getOrderNumber());
		assertEquals(23, account().getSeriesTickets()[1].getTripsLeft());
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		assertEquals("matti.virtanen", settings.getUsername());
		assertEquals("juna2024", settings.getPassword());
		assertTrue(settings.isRememberMe());
	}

	@Test
	public void wrongPasswordHighlightsBothFieldsAndShowsTheLoginError() {
		Activity screen = open(false);
		// This password differs from the one accepted in the auto-login test only in the case of
		// its last letter.
		logIn(screen, "liisa.korhonen", "raide&kiskO", false);

		assertEquals(screen.getString(R.string.loginpopup_errortext), errorText(screen).getText().toString());
		// Both field backgrounds become a ColorDrawable with the menu_warning color.
		int warning = screen.getResources().getColor(R.color.menu_warning);
		assertEquals(warning, ((ColorDrawable) screen.findViewById(R.id.username_layout).getBackground()).getColor());
		assertEquals(warning, ((ColorDrawable) screen.findViewById(R.id.password_layout).getBackground()).getColor());
		assertFalse(account().isLoggedIn());
		assertFalse(account().isInProgress());
		// The failed login with remember-me off leaves no password stored.
		assertNull(AppManager.getInstance().getSubscriberInfo().getPassword());
	}

	private static void pointAtClosedPort() throws Exception {
		// Binds a free loopback port and closes it when the try block ends, so connections to that
		// port are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("vrmobile.teemaServer", "127.0.0.1:" + socket.getLocalPort());
		}
	}

	@Test
	public void unreachableServerShowsItsOwnErrorText() throws Exception {
		pointAtClosedPort();
		try {
			Activity screen = open(false);
			logIn(screen, "matti.virtanen", "juna2024", false);
			// A refused connection gives the general server error, not the login error text that
			// 404 gives.
			assertEquals(screen.getString(R.string.http_general_server_error), errorText(screen).getText().toString());
			assertFalse(account().isLoggedIn());
		} finally {
			TestSupport.pointAt(server);
		}
	}

	@Test
	public void seriesTicketFetchFromAnUnreachableServerReportsItsErrorOnce() throws Exception {
		// Logged in first, so the fetch has a session to use.
		TestSupport.login("matti.virtanen", "juna2024");
		List<Exception> errors = new CopyOnWriteArrayList<Exception>();
		SeriesTicketRetriever helper = AppManager.getInstance().getSeriesTicketRetriever();
		helper.setListener(new SeriesTicketRetriever.SeriesTicketListener() {
			public void onSuccess(String data) {
			}

			public void onError(Exception e) {
				errors.add(e);
			}
		});
		// Redirected only after login and listener setup, so only the fetch meets the closed port.
		pointAtClosedPort();
		try {
			helper.fetchSeriesTickets();
			TestSupport.await(() -> !errors.isEmpty());
			// A short pause after the first error leaves time for a second onError call to show
			// up; exactly one IOException is expected.
			Thread.sleep(200);
			assertEquals(1, errors.size());
			assertTrue(errors.get(0) instanceof IOException);
		} finally {
			TestSupport.pointAt(server);
		}
	}

	@Test
	public void delayDialogAfter15SecondsWaitKeepsWaitingStopCancelsAndTheNextLoginGoesThrough() throws Exception {
		// A server that takes connections but never answers
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("vrmobile.teemaServer", "127.0.0.1:" + silent.getLocalPort());
		try {
			Activity screen = open(false);
			View progress = screen.findViewById(R.id.progress);
			logIn(screen, "matti.virtanen", "juna2024", false);
			// The main looper is advanced in virtual time: no dialog after 14 s, a dialog at 15 s,
			// so the delay dialog is a 15-second timer on the main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AlertDialog waitDialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(waitDialog.isShowing());

			// Wait closes the dialog while the login stays in progress with the spinner visible.
			waitDialog.findViewById(R.id.loginTimeoutDialogWait).performClick();
			assertFalse(waitDialog.isShowing());
			assertTrue(account().isInProgress());
			assertEquals(View.VISIBLE, progress.getVisibility());
			// the login goes on to its end: the server goes away and its error shows
			silent.close();
			assertEquals(screen.getString(R.string.http_general_server_error), errorText(screen).getText().toString());

			// A new silent socket, so the second login hangs the same way.
			silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			System.setProperty("vrmobile.teemaServer", "127.0.0.1:" + silent.getLocalPort());
			screen.findViewById(R.id.button_login).performClick();
			// Another 15 s gives a new dialog instance, not the one shown before.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			AlertDialog stopDialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(waitDialog, stopDialog);
			// Stop ends the login at once: no progress, spinner hidden, and no error text even
			// though the request is still pending.
			stopDialog.findViewById(R.id.loginTimeoutDialogStop).performClick();
			assertFalse(stopDialog.isShowing());
			assertFalse(account().isInProgress());
			assertEquals(View.GONE, progress.getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.errorText_login).getVisibility());

			// the stopped login's request is still open; the next one, to a server that answers, goes through
			TestSupport.pointAt(server);
			screen.findViewById(R.id.button_login).performClick();
			// Reuses the greeting check to prove the third login finished completely.
			awaitLoggedIn(screen, "Welcome, Matti");
		} finally {
			// silent was reassigned, so this closes the second socket; the first was closed
			// earlier.
			silent.close();
			TestSupport.pointAt(server);
		}
	}

	@Test
	public void nextStartLogsInByItselfOnlyWithRememberMe() {
		// With remember-me off, the restart with auto_login starts no login, the user name field
		// is empty and no password is stored.
		logIn(open(false), "liisa.korhonen", "raide&kisko", false);
		// The sync is awaited before resetting, so no work from the old app state is still
		// running.
		awaitTicketSync();
		TestSupport.resetAppState();
		Activity next = open(true);
		assertFalse(account().isInProgress());
		assertEquals("", ((EditText) next.findViewById(R.id.editText_username)).getText().toString());
		assertNull(AppManager.getInstance().getSubscriberInfo().getPassword());

		// With remember-me on, the next start logs in without input; the first series ticket's
		// order number shows that this account's data was loaded.
		logIn(next, "liisa.korhonen", "raide&kisko", true);
		awaitTicketSync();
		TestSupport.resetAppState();
		awaitLoggedIn(open(true), "Welcome, Liisa");
		assertEquals("4720031300201", account().getSeriesTickets()[0].getOrderNumber());
	}

	@Test
	public void logoutWhileTheSyncIsHeldEndsBothSessionsStoresNoTicketsAndShowsTheForm() throws Exception {
		Activity screen = open(false);
		String token, cookie;
		// the stand-in answers ticket requests only once the test lets go of it, so the sync after login is held
		synchronized (server) {
			logIn(screen, "matti.virtanen", "juna2024", true);
			awaitLoggedIn(screen, "Welcome, Matti");
			assertTrue(AppManager.getInstance().getTicketSync().isBusy());
			// Token and cookie are captured before logout so both can be shown invalid on the
			// server afterwards.
			token = account().getSessionToken();
			cookie = account().getCookies().get(0).getName() + "=" + account().getCookies().get(0).getValue();

			// The form returns and the account stops being in progress while the lock is still
			// held, so logout does not wait for the held sync.
			screen.findViewById(R.id.button_logout).performClick();
			TestSupport.await(() -> screen.findViewById(R.id.editText_username) != null && !account().isInProgress());
		}
		// Once released, the sync runs to its end; it must store no tickets for the logged-out
		// user.
		TestSupport.await(() -> !AppManager.getInstance().getTicketSync().isBusy() && !account().isInProgress());

		assertEquals(0, AppManager.getInstance().getTicketRepository().getTickets().length);
		assertEquals(View.GONE, screen.findViewById(R.id.errorText_login).getVisibility());
		assertFalse(account().isLoggedIn());
		assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
		// The old cookie's session has ended on the order side, and the old token gets 401 from
		// the favourites API.
		assertTrue(get("/mobileapp/OrderSyncList.do", cookie).contains("Session has ended"));
		assertEquals("401", get("/webapi/rest/station/favourites?authtoken=" + token, null));
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		assertNull(settings.getPassword());
		// remember-me keeps the last user name in the form
		assertEquals("matti.virtanen", ((EditText) screen.findViewById(R.id.editText_username)).getText().toString());
		assertEquals("", ((EditText) screen.findViewById(R.id.editText_password)).getText().toString());
		// the series-ticket screen no longer offers the logged-out user's tickets
		assertTrue(Robolectric.buildActivity(SearchSeriesActivity.class).setup().get().findViewById(R.id.orderNumber).isFocusable());
	}

	/** The body of a GET to the stand-in, or its status when it is not 200. */
	private String get(String path, String cookie) throws Exception {
		// Opened to the loopback port directly; any non-200 status comes back as text, so 401 is
		// compared as "401".
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (c.getResponseCode() != 200) {
			return String.valueOf(c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
