/*
 * Tests MainActivity, the WebView screen, and the WebViewClient it installs. Each test builds the
 * activity from an intent whose data is a URL or form body and whose previous_activity_id gives
 * the calling screen. It then checks what the WebView was given: loaded URLs, posts and cookies.
 * The client's callbacks are called directly with page URLs to check the results: links handed to
 * other apps, search screens started, SearchError values set on the AppManager singleton, and the
 * history entries Back may return to. WebShadow replaces the WebView shadow for the whole class,
 * so posts can be read back and canGoBackOrForward works against the pushed history.
 */
package com.accenture.vrmobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.auth.TicketSync;
import com.accenture.vrmobile.util.VrUrls;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the web screen (MainActivity): the WebView's given URLs, posts and cookies, and its client's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.WebShadow.class)
public class WebTest {

	/** Robolectric's WebView shadow keeps no post and cannot answer canGoBackOrForward; this one does. */
	@Implements(WebView.class)
	public static class WebShadow extends ShadowWebView {
		/**
		 * These hold the last post only; each postUrl call overwrites them, and nothing is loaded.
		 */
		String postedUrl;
		byte[] postData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postData = data;
		}

		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			// Works on the copied history. For example, with 4 entries and current index 3, steps
			// -3 gives index 0 (allowed) and steps -4 gives index -1 (not allowed).
			int index = copyBackForwardList().getCurrentIndex() + steps;
			return index >= 0 && index < copyBackForwardList().getSize();
		}
	}

	/**
	 * Set by start(); every test uses the screen it started last.
	 */
	MainActivity web;
	WebView view;
	String teema;

	@Before
	public void setUp() {
		// The app path on the local StandInServer. Calling server() here also resets AppManager
		// before each test.
		teema = "http://127.0.0.1:" + TestSupport.server().getPort() + "/vrmobiili/";
	}

	/** Opens the web screen as BaseActivity.openInWebView does from another screen (1009). */
	static Intent page(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(Uri.parse(url))
				.putExtra("previous_activity_id", 1009);
	}

	MainActivity start(Intent intent) {
		// setup runs create, start and resume, so the activity has already handed the intent's URL
		// or post to the WebView when this returns.
		web = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		view = (WebView) web.findViewById(R.id.webViewMain);
		return web;
	}

	WebViewClient client() {
		// The client that MainActivity installed on its WebView; tests call its callbacks directly
		// instead of loading pages.
		return shadowOf(view).getWebViewClient();
	}

	/** A page load as the WebView reports it. */
	void load(String url) {
		// Nothing is fetched. Only the client is told that a page started and finished, in the
		// order a real load reports them.
		client().onPageStarted(view, url, null);
		client().onPageFinished(view, url);
	}

	static String loaded(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void linkAndMenuEntryOpenTheirResolvedPages() {
		String link = "http://127.0.0.1:" + TestSupport.server().getPort() + "/cs/vr/vrmobile/en/asemat/HKI";
		start(page(link));
		assertEquals(link, loaded(view));

		ViewGroup menu = (ViewGroup) web.findViewById(R.id.left_drawer_content_layout);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			// Finds the FAQ row by comparing its text with the menu string resource, so the match
			// follows the current locale.
			if (row instanceof TextView && web.getString(R.string.menu_item_faq).contentEquals(((TextView) row).getText())) {
				row.performClick();
			}
		}
		// Checked by prefix because the appVersion parameter that ends the URL changes from build
		// to build.
		assertTrue(loaded(view), loaded(view).startsWith("http://127.0.0.1:" + TestSupport.server().getPort()
				+ "/cs/vr/vrmobile/en/ukk_mobiili?native=true&platform=an&appVersion="));
		// The click reloads the same WebView; no other activity is started.
		assertNull("opened in place", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void securePageGetsTheLoginCookiesAndContentPageNot() {
		Authenticator auth = TestSupport.login("matti.virtanen", "juna2024");
		Cookie session = auth.getCookies().get(0);
		// All cookies are removed first, so any cookie seen later was set by the web screen
		// itself.
		CookieManager.getInstance().removeAllCookies(null);

		start(page(VrUrls.faqUrl));
		assertNull(CookieManager.getInstance().getCookie(loaded(view)));
		start(page(VrUrls.favouritesUrl));
		assertEquals(teema + "ShowFavourites.do?request_locale=en", loaded(view));
		// The secure favourites page gets the login session cookie in name=value form, while the
		// FAQ page above got no cookie at all.
		assertTrue(CookieManager.getInstance().getCookie(loaded(view)).contains(session.getName() + "=" + session.getValue()));
	}

	@Test
	public void expiredSessionShowsToastAndLogsInAgain() throws Exception {
		Authenticator auth = TestSupport.login("matti.virtanen", "juna2024");
		String before = auth.getCookies().get(0).getValue();
		// the last request long ago: the session has passed the server's idle time
		Field base = Authenticator.class.getDeclaredField("baseAuth");
		base.setAccessible(true);
		// lastRequestTime belongs to the object held in the private baseAuth field, not to the
		// Authenticator, so two reflective steps are needed.
		Field last = base.getType().getDeclaredField("lastRequestTime");
		last.setAccessible(true);
		// A last request time of 0 is far past any idle limit, so isCookieExpired reports true.
		last.setLong(base.get(auth), 0L);
		assertTrue(auth.isCookieExpired());

		start(page(VrUrls.favouritesUrl));
		assertEquals(web.getString(R.string.toast_relogin), ShadowToast.getTextOfLatestToast());
		// Opening a secure page with an expired session starts a new login, which the test waits
		// for before checking it.
		TestSupport.await(() -> !auth.isInProgress());
		assertTrue(auth.isLoggedIn());
		assertFalse(auth.isCookieExpired());
		// A new session value proves that a new login happened, not just a cleared flag.
		assertNotEquals(before, auth.getCookies().get(0).getValue());
	}

	@Test
	public void ticketAndSeatSearchesPostTheirForms() {
		String form = "basic.fromStationVR=Hämeenlinna&basic.toStationVR=Tampere&basic.passengerNumbers[0].passengerAmount=2";
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("android.intent.action.SEARCH")
				.setData(Uri.parse(form)).putExtra("previous_activity_id", 1005));
		// Shadow.extract returns this class's WebShadow because the class-level Config registers
		// it for WebView.
		WebShadow shadow = Shadow.extract(view);
		assertEquals(teema + "JourneySearchNative.do?request_locale=en", shadow.postedUrl);
		// The body is the intent's data string as UTF-8 bytes, so the 'ä' in the station name
		// comes through unchanged.
		assertEquals(form, new String(shadow.postData, StandardCharsets.UTF_8));

		form = "series.orderNumberSearch=700101&series.fromStationVR=Helsinki&series.numberOfPlaces=1";
		// The long-press search action posts to the seat search page instead of the journey search
		// page.
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("android.intent.action.SEARCH_LONG_PRESS")
				.setData(Uri.parse(form)).putExtra("previous_activity_id", 1006));
		shadow = Shadow.extract(view);
		assertEquals(teema + "SeatSearchResultNative.do?request_locale=en", shadow.postedUrl);
		assertEquals(form, new String(shadow.postData, StandardCharsets.UTF_8));
	}

	@Test
	public void phoneAndSmsLinksAndOtherHostsOpenOutside() {
		start(page(VrUrls.serviceInfoUrl));
		assertOutside("tel:0600 41 902", "tel:0600 41 902");
		assertOutside("sms:+358401234567", "sms:+358401234567");
		// A path that is a dash-separated phone number under the app's base becomes a tel: link
		// with the dashes removed.
		assertOutside(teema + "/+358-600-41902", "tel:+35860041902");
		assertOutside("https://www.example.org/news", "https://www.example.org/news");
		// An ordinary app page returns false and stays in the WebView.
		assertFalse(client().shouldOverrideUrlLoading(view, teema + "ShowFavourites.do"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	void assertOutside(String link, String target) {
		assertTrue(link, client().shouldOverrideUrlLoading(view, link));
		// getNextStartedActivity removes the intent from the queue, so each assertOutside call
		// checks one link only.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(target, started.getDataString());
	}

	@Test
	public void welcomeAndSeatSearchPagesGoBackToTheirSearchScreens() {
		start(page(VrUrls.faqUrl));
		// Started from the screen with id 1009, the Welcome page opens SearchTicketsActivity and
		// the SearchSeat page opens SearchSeriesActivity.
		load(teema + "Welcome.do?request_locale=en");
		assertEquals(SearchTicketsActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
		load(teema + "SearchSeat.do?request_locale=en");
		assertEquals(SearchSeriesActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		// opened from the ticket search screen, the web screen just closes
		start(page(VrUrls.faqUrl).putExtra("previous_activity_id", 1005));
		load(teema + "Welcome.do?request_locale=en");
		assertTrue(web.isFinishing());
		// With a wait of 0, nextStarted checks only once.
		assertNull(TestSupport.nextStarted(0));
	}

	@Test
	public void errorPageSetsTheSearchErrorThatTheSearchScreenShows() {
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("android.intent.action.SEARCH")
				.setData(Uri.parse("basic.fromStationVR=Helsinki&basic.campaignCode=XYZ")).putExtra("previous_activity_id", 1005));
		// The error page makes the screen close; the flag stays in the AppManager singleton.
		load(teema + "SearchError.do?campaignCodeErr=true");
		assertTrue(web.isFinishing());

		// A new search screen reads that shared error, so the message appears without any intent
		// between the two screens.
		SearchTicketsActivity search = Robolectric.buildActivity(SearchTicketsActivity.class).setup().get();
		assertTrue(TestSupport.visibleTexts(search).contains(search.getString(R.string.error_campaign_code)));
	}

	@Test
	public void orderConfirmationSyncsTicketsAndChecksRateApp() {
		TestSupport.login("matti.virtanen", "juna2024");
		start(page(VrUrls.faqUrl));
		TicketSync sync = AppManager.getInstance().getTicketSync();
		assertFalse(sync.isBusy());
		load(teema + "OrderConfirmation.do?request_locale=en");
		// The sync is busy right after the callback, so onPageFinished starts it before returning.
		assertTrue(sync.isBusy());
		TestSupport.await(() -> !sync.isBusy());
		// The tickets come from the StandInServer for the logged-in account.
		assertTrue(AppManager.getInstance().getTicketRepository().getTickets().length > 0);

		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		assertEquals(web.getString(R.string.rate_app_title), shadowOf(rate).getTitle().toString());
	}

	@Test
	public void backGoesToTheNearestAllowedHistoryEntry() {
		start(page(VrUrls.faqUrl));
		ShadowWebView shadow = shadowOf(view);
		shadow.pushEntryToHistory(teema + "ShowCustomerDetails.do?request_locale=en");
		// The history now has customer details at index 0, two search pages at indexes 1 and 2,
		// and favourites at index 3, which is current.
		shadow.pushEntryToHistory(teema + "JourneySearchNative.do?request_locale=en");
		shadow.pushEntryToHistory(teema + "JourneySearch.do?request_locale=en");
		shadow.pushEntryToHistory(teema + "ShowFavourites.do?request_locale=en");

		back();
		// Back skips both search entries, going from index 3 straight to index 0.
		assertEquals(0, view.copyBackForwardList().getCurrentIndex());
		assertFalse(web.isFinishing());
		// nothing left to go back to: Back leaves the screen
		back();
		assertTrue(web.isFinishing());
	}

	void back() {
		// Sends a full key press, down then up, then idles so that any work Back posts runs before
		// the asserts.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void nativeOnlyPagesLockTheDrawersAndHideTheButtons() {
		start(page(VrUrls.faqUrl));
		View left = web.findViewById(R.id.button_actionbar_left), right = web.findViewById(R.id.button_actionbar_right);
		left.performClick();
		assertEquals(View.VISIBLE, web.findViewById(R.id.left_drawer).getVisibility());

		load(teema + "JourneySearchNative.do?request_locale=en");
		// A native-only page closes the open drawer and sets it to GONE. The buttons become
		// INVISIBLE, which keeps their space in the bar.
		assertEquals(View.GONE, web.findViewById(R.id.left_drawer).getVisibility());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());

		load(teema + "ShowFavourites.do?request_locale=en");
		// A normal page shows both buttons again.
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void pageScriptOpensTicketSearch() throws Exception {
		start(page(VrUrls.faqUrl));
		// The object the activity registered under the script name "Android".
		Object android = shadowOf(view).getJavascriptInterface("Android");
		Method open = android.getClass().getMethod("openSearchTickets", String.class);
		// Page scripts can call only methods with this annotation, so the check guards the
		// page-to-app bridge.
		assertTrue(open.isAnnotationPresent(JavascriptInterface.class));
		// The method is made accessible because the interface class itself need not be public.
		open.setAccessible(true);
		open.invoke(android, "from=HKI&to=TPE");
		// The interface may post its work to the main thread, so the looper is idled before
		// looking for the started screen.
		ShadowLooper.idleMainLooper();

		Intent search = TestSupport.nextStarted(1000);
		assertEquals(SearchTicketsActivity.class.getName(), search.getComponent().getClassName());
		// The string passed in by the page script is handed on unchanged as the search_data extra.
		assertEquals("from=HKI&to=TPE", search.getStringExtra("search_data"));
	}

	/* The rules the jobs rest on: which links stay in the app, the error flags, which history entries Back may show. */

	static Intent started() {
		// Removes and returns the next started intent, or null if none was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void appLinksOpenInsideAndOthersOutside() {
		for (String link : new String[] { "https://partner.example/offers", "https://shop.partner.example/x", teema + "Welcome.do" }) {
			start(page(link));
			assertEquals(link, loaded(view));
			assertFalse(web.isFinishing());
		}
		// The second host ends with the partner domain's name but is not under it, so matching is
		// by domain, not by text suffix.
		for (String link : new String[] { "https://www.example.org/news", "https://notpartner.example/" }) {
			start(page(link));
			// A link to another host makes the screen close after handing the link to another app.
			assertTrue(link, web.isFinishing());
			Intent outside = started();
			assertEquals(Intent.ACTION_VIEW, outside.getAction());
			assertEquals(link, outside.getDataString());
		}

		start(page(VrUrls.faqUrl));
		// payment returns to the order confirmation, partner pages and stored tickets stay in the app
		for (String link : new String[] { "https://pay.bank.example/vrmobiili/OrderConfirmation.do",
				"https://www.partner.example/a", "file:///data/data/com.accenture.vrmobile/files/tickets/700104.html" }) {
			// Returning false keeps these links in the WebView: a payment host's order
			// confirmation path, a partner subdomain and a stored ticket file.
			assertFalse(link, client().shouldOverrideUrlLoading(view, link));
			assertNull(link, started());
		}
		assertTrue(client().shouldOverrideUrlLoading(view, "https://trainmap.example/junat/IC27?lang=fi"));
		// The train map link is loaded in place, but only the site's root plus the lang parameter
		// is kept, and the train path is dropped.
		assertEquals("https://trainmap.example/?lang=fi", loaded(view));
		assertFalse(client().shouldOverrideUrlLoading(view, teema + "Welcome.do"));
		// Welcome.do still loads in place (false), yet it also starts the ticket search screen.
		assertEquals(SearchTicketsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void eachErrorFlagGivesItsSearchError() {
		start(page(VrUrls.faqUrl));
		// Each row pairs a query flag with the name of the SearchError it should set; an unknown
		// flag gives NoResults.
		String[][] flags = { { "campaignCodeErr=true", "CampaignCode" }, { "incorrectSeriesNumber=true", "OrderNumber" },
				{ "stationsNoMatch=true", "StationMatch" }, { "wrongDateTime=true", "InvalidDate" },
				{ "seriesReservationsTooFewLeft=true", "TooFewSeatsLeft" }, { "other=true", "NoResults" } };
		for (String[] flag : flags) {
			// The error is cleared before each row so that the assertion sees only the value this
			// flag set.
			AppManager.getInstance().error = SearchError.NoError;
			client().onPageFinished(view, teema + "SearchError.do?" + flag[0]);
			assertEquals(flag[0], SearchError.valueOf(flag[1]), AppManager.getInstance().error);
		}
		// Checked after all rows have run; the screen is already finishing from the first error
		// page.
		assertTrue(web.isFinishing());

		// a search from the price calendar that falls back to the search page is a search without results
		start(page(VrUrls.priceCalendarUrl));
		client().onPageFinished(view, "http://127.0.0.1/cs/vr/vrmobile/fi/hintakalenteri_mobiili");
		// A finish on JourneySearch.do that follows the price calendar page counts as a search
		// without results.
		client().onPageFinished(view, teema + "JourneySearch.do?request_locale=fi");
		assertEquals(SearchError.NoResults, AppManager.getInstance().error);
		assertTrue(web.isFinishing());

		start(page(VrUrls.faqUrl));
		// A load error is handled through the same error field, but it also opens the ticket
		// search screen.
		client().onReceivedError(view, 503, "Service Unavailable", teema + "JourneySearchNative.do");
		assertEquals(SearchError.ServiceUnavailable, AppManager.getInstance().error);
		assertEquals(SearchTicketsActivity.class.getName(), started().getComponent().getClassName());
	}

	void history(String... urls) {
		// The history is cleared first so that the last URL pushed becomes the current entry.
		view.clearHistory();
		for (String url : urls) {
			shadowOf(view).pushEntryToHistory(url);
		}
	}

	@Test
	public void historyEntriesBackMayShow() {
		start(page(VrUrls.faqUrl));
		// from a stored ticket, Back goes to any page, even a search request
		history(teema + "JourneySearchNative.do?request_locale=en", "file:///data/data/com.accenture.vrmobile/files/tickets/700104.html");
		// Back from the ticket file returns true and moves to index 0, even though that entry is a
		// native search request.
		assertTrue(web.goBackInHistory());
		assertEquals(0, view.copyBackForwardList().getCurrentIndex());

		// from an order confirmation, never: the history is dropped
		history(teema + "ShowFavourites.do", teema + "OrderConfirmation.do?request_locale=en");
		assertFalse(web.goBackInHistory());
		// Back refuses and the history is emptied entirely, so nothing before the confirmation can
		// be shown again.
		assertEquals(0, view.copyBackForwardList().getSize());

		// a search result is not shown again: its search page opens instead
		history(teema + "SearchResult.do", teema + "ShowFavourites.do");
		assertTrue(web.goBackInHistory());
		assertEquals(teema + "SearchSeat.do?request_locale=en", loaded(view));
		// The current index stays at 1: the search page is loaded directly, without moving back in
		// the history.
		assertEquals(1, view.copyBackForwardList().getCurrentIndex());
		// The client records which search page last started. After JourneySearch.do has started,
		// the same history sends Back to Welcome.do instead of SearchSeat.do.
		client().onPageStarted(view, teema + "JourneySearch.do?request_locale=en", null);
		history(teema + "SearchResult.do", teema + "ShowFavourites.do");
		assertTrue(web.goBackInHistory());
		assertEquals(teema + "Welcome.do?request_locale=en", loaded(view));
	}
}
