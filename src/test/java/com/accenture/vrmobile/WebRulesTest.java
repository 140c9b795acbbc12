package com.accenture.vrmobile;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.accenture.vrmobile.util.VrUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the web screen rests on: which links stay in the app, the error flags, which history entries Back may show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.WebShadow.class)
public class WebRulesTest {

	String teema;
	MainActivity web;
	WebView view;

	@Before
	public void setUp() {
		teema = "http://127.0.0.1:" + TestSupport.server().getPort() + "/vrmobiili/";
	}

	MainActivity start(Intent intent) {
		web = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		view = (WebView) web.findViewById(R.id.webViewMain);
		return web;
	}

	WebViewClient client() {
		return shadowOf(view).getWebViewClient();
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void appLinksOpenInsideAndOthersOutside() {
		for (String link : new String[] { "https://partner.example/offers", "https://shop.partner.example/x", teema + "Welcome.do" }) {
			start(WebTest.page(link));
			assertEquals(link, WebTest.loaded(view));
			assertFalse(web.isFinishing());
		}
		for (String link : new String[] { "https://www.example.org/news", "https://notpartner.example/" }) {
			start(WebTest.page(link));
			assertTrue(link, web.isFinishing());
			Intent outside = started();
			assertEquals(Intent.ACTION_VIEW, outside.getAction());
			assertEquals(link, outside.getDataString());
		}

		start(WebTest.page(VrUrls.faqUrl));
		for (String link : new String[] { "smsto:+358401234567", "mms:+358401234567", "mmsto:+358401234567" }) {
			assertTrue(link, client().shouldOverrideUrlLoading(view, link));
			assertEquals(link, started().getDataString());
		}
		// payment returns to the order confirmation, partner pages and stored tickets stay in the app
		for (String link : new String[] { "https://pay.bank.example/vrmobiili/OrderConfirmation.do",
				"https://www.partner.example/a", "file:///data/data/com.accenture.vrmobile/files/tickets/700104.html" }) {
			assertFalse(link, client().shouldOverrideUrlLoading(view, link));
			assertNull(link, started());
		}
		assertFalse(client().shouldOverrideUrlLoading(view, "https://trainmap.example/junat/IC27?lang=fi"));
		assertEquals("https://trainmap.example/?lang=fi", WebTest.loaded(view));
		assertFalse(client().shouldOverrideUrlLoading(view, teema + "Welcome.do"));
		assertEquals(SearchTicketsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void eachErrorFlagGivesItsSearchError() {
		start(WebTest.page(VrUrls.faqUrl));
		String[][] flags = { { "campaignCodeErr=true", "CampaignCode" }, { "incorrectSeriesNumber=true", "OrderNumber" },
				{ "stationsNoMatch=true", "StationMatch" }, { "wrongDateTime=true", "InvalidDate" },
				{ "seriesReservationsTooFewLeft=true", "TooFewSeatsLeft" }, { "other=true", "NoResults" } };
		for (String[] flag : flags) {
			AppManager.getInstance().error = SearchError.NoError;
			client().onPageFinished(view, teema + "SearchError.do?" + flag[0]);
			assertEquals(flag[0], SearchError.valueOf(flag[1]), AppManager.getInstance().error);
		}
		assertTrue(web.isFinishing());

		// a search from the price calendar that falls back to the search page is a search without results
		start(WebTest.page(VrUrls.priceCalendarUrl));
		client().onPageFinished(view, "http://127.0.0.1/cs/vr/vrmobile/fi/hintakalenteri_mobiili");
		client().onPageFinished(view, teema + "JourneySearch.do?request_locale=fi");
		assertEquals(SearchError.NoResults, AppManager.getInstance().error);
		assertTrue(web.isFinishing());

		start(WebTest.page(VrUrls.faqUrl));
		client().onReceivedError(view, 503, "Service Unavailable", teema + "JourneySearchNative.do");
		assertEquals(SearchError.ServiceUnavailable, AppManager.getInstance().error);
		assertEquals(SearchTicketsActivity.class.getName(), started().getComponent().getClassName());
	}

	void history(String... urls) {
		view.clearHistory();
		for (String url : urls) {
			shadowOf(view).pushEntryToHistory(url);
		}
	}

	@Test
	public void historyEntriesBackMayShow() {
		start(WebTest.page(VrUrls.faqUrl));
		// from a stored ticket, Back goes to any page, even a search request
		history(teema + "JourneySearchNative.do?request_locale=en", "file:///data/data/com.accenture.vrmobile/files/tickets/700104.html");
		assertTrue(web.getTime());
		assertEquals(0, view.copyBackForwardList().getCurrentIndex());

		// from an order confirmation, never: the history is dropped
		history(teema + "ShowFavourites.do", teema + "OrderConfirmation.do?request_locale=en");
		assertFalse(web.getTime());
		assertEquals(0, view.copyBackForwardList().getSize());

		// a search result is not shown again: its search page opens instead
		history(teema + "SearchResult.do", teema + "ShowFavourites.do");
		assertTrue(web.getTime());
		assertEquals(teema + "SearchSeat.do?request_locale=en", WebTest.loaded(view));
		client().onPageStarted(view, teema + "JourneySearch.do?request_locale=en", null);
		history(teema + "SearchResult.do", teema + "ShowFavourites.do");
		assertTrue(web.getTime());
		assertEquals(teema + "Welcome.do?request_locale=en", WebTest.loaded(view));
	}
}
