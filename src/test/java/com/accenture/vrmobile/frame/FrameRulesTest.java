/*
 * Checks how URL templates are resolved, how hosts are classified, how the startup count is kept
 * and when the rate-app dialog shows. It works on the VrUrls and UserSettings objects that
 * AppManager hands out. setUp records the running test server and the default locale so tearDown
 * can restore both after tests that change system properties and Locale.setDefault. twoHosts sends
 * the two host placeholders to different hosts, so each assertion can tell which host a URL
 * resolves to. The shows helper turns a dialog-producing call into a boolean by comparing the
 * latest dialog before and after it.
 */
package com.accenture.vrmobile.frame;

import android.app.AlertDialog;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.BaseActivity;
import com.accenture.vrmobile.InfoAboutApp;
import com.accenture.vrmobile.SplashActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.WelcomeActivity;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VrUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Rules the frame rests on: URL resolution and host checks, the startup count, the rate-app rule. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	/**
	 * Server returned by TestSupport.server(); tearDown points the app back at it, so host
	 * properties changed by twoHosts never leak into later tests.
	 */
	private StandInServer server;
	/**
	 * Default locale captured before any test changes it for $LANG, restored in tearDown so later
	 * tests in the same JVM keep their language.
	 */
	private Locale locale;
	private VrUrls urls;

	@Before
	public void setUp() {
		server = TestSupport.server();
		locale = Locale.getDefault();
		// Fetched before twoHosts runs, yet resolution follows the later property changes, so the
		// resolver reads the host properties when it resolves, not when it is built.
		urls = AppManager.getInstance().getUrlResolver();
	}

	/**
	 * $TEEMA_SERVER becomes booking.test and $SITES_SERVER becomes content.test:8080; the content
	 * host carries a port so the host checks can show that the port is part of the match.
	 */
	private static void twoHosts() {
		System.setProperty("vrmobile.teemaServer", "booking.test");
		System.setProperty("vrmobile.sitesServer", "content.test:8080");
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		TestSupport.pointAt(server);
	}

	@Test
	public void resolveUrlFillsSchemeHostsLanguageAndAppQuery() throws Exception {
		// The appVersion expected from $ADD_ALL is read from the installed package info, so the
		// test follows whatever versionName the build has.
		String version = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.accenture.vrmobile", 0).versionName;
		twoHosts();
		// $LANG by locale: sv-FI gives sv, fi-FI gives fi, UK gives en, and GERMANY gives fi, so a
		// language without its own mapping falls back to Finnish; $SCHEME gives http in both
		// templates.
		Locale.setDefault(new Locale("sv", "FI"));
		assertEquals("http://booking.test/vrmobiili/A.do?request_locale=sv",
				urls.resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/A.do?request_locale=$LANG"));
		Locale.setDefault(new Locale("fi", "FI"));
		// $ADD_ALL appends the whole query native=true&platform=an&appVersion=<version>, opening
		// it with ? because the template has no query yet.
		assertEquals("http://content.test:8080/cs/fi/ukk?native=true&platform=an&appVersion=" + version,
				urls.resolveUrl("$SCHEME://$SITES_SERVER/cs/$LANG/ukk$ADD_ALL"));
		Locale.setDefault(Locale.UK);
		assertEquals("en", urls.resolveUrl("$LANG"));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("fi", urls.resolveUrl("$LANG"));
		// A URL with no placeholders comes back unchanged, https scheme and query included.
		assertEquals("https://other.example/a?b=1", urls.resolveUrl("https://other.example/a?b=1"));
	}

	@Test
	public void hostChecksTellBookingContentLocalAndOtherPages() {
		twoHosts();
		// isHttpsHost accepts the booking host both as an unresolved template and as a resolved
		// https URL, and rejects the content host and unknown hosts.
		assertTrue(urls.isHttpsHost("$SCHEME://$TEEMA_SERVER/vrmobiili/Welcome.do"));
		assertTrue(urls.isHttpsHost("https://booking.test/vrmobiili/OrderConfirmation.do"));
		assertFalse(urls.isHttpsHost("http://content.test:8080/cs/"));
		// isHttpHost is true for the content host with its port and for file URLs, but false for
		// the booking host and for the content host without :8080.
		assertTrue(urls.isHttpHost("http://content.test:8080/cs/vr/"));
		assertTrue(urls.isHttpHost("file:///data/files/tickets/1.html"));
		assertFalse(urls.isHttpHost("http://booking.test/"));
		assertFalse(urls.isHttpHost("http://content.test/cs/"));
		assertFalse(urls.isHttpsHost("http://elsewhere.example/"));

		// isSecureUrl holds for a booking-host template, but the same path on another host is not
		// secure.
		assertTrue(urls.isSecureUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/ShowFavourites.do"));
		assertFalse(urls.isSecureUrl("http://elsewhere.example/vrmobiili/ShowFavourites.do"));
		// On one host for both, a content-host template still gets no login cookies
		TestSupport.pointAt(server);
		assertTrue(urls.isSecureUrl(VrUrls.favouritesUrl));
		assertFalse(urls.isSecureUrl(VrUrls.faqUrl));
	}

	@Test
	public void startupCountOutlivesTheSettingsObjectAndResetMakesTheNextStartAFirstStart() {
		// Two increments from the fresh state of this test leave the count at 2.
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		settings.incrementStartupCount();
		settings.incrementStartupCount();
		// resetAppState makes AppManager build a new UserSettings (assertNotSame), and that new
		// object still reads 2, so the count lives in storage rather than in the object.
		TestSupport.resetAppState();
		UserSettings again = AppManager.getInstance().getSubscriberInfo();
		assertNotSame(settings, again);
		assertEquals(2, again.getStartupCount());

		// With the count cleared, the SplashActivity built next treats this as a first start and
		// starts WelcomeActivity; nextStarted waits up to 5000 ms for that intent.
		again.resetStartupState();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(WelcomeActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void rateAppShowsOnTheRateCountOrBeforeItWhenCheckingAndNeverAfterNeverShow() {
		// InfoAboutApp serves only as a BaseActivity that can host the dialog.
		BaseActivity screen = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		// Count 3: the unchecked call shows nothing but the checked one shows. Count 5: the
		// unchecked call shows. Count 6: the checked call shows nothing.
		startups(settings, 3);
		assertFalse(shows(screen, false));
		assertTrue(shows(screen, true));
		startups(settings, 5);
		assertTrue(shows(screen, false));
		startups(settings, 6);
		assertFalse(shows(screen, true));

		// Back at count 5, where an unchecked call would show; the never-show flag then suppresses
		// both modes.
		startups(settings, 5);
		settings.setNeverShowRateApp(true);
		assertFalse(shows(screen, false));
		assertFalse(shows(screen, true));
	}

	/**
	 * Clears the state first, so the settings land on exactly count starts whatever earlier calls
	 * left behind.
	 */
	private static void startups(UserSettings settings, int count) {
		settings.resetStartupState();
		for (int i = 0; i < count; i++) {
			settings.incrementStartupCount();
		}
	}

	/**
	 * ShadowAlertDialog keeps the last dialog created, so a dialog that is null or the same
	 * instance as before means this call showed none.
	 */
	private static boolean shows(BaseActivity screen, boolean checkCount) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.showRateAppDialog(checkCount);
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		if (after == null || after == before) {
			return false;
		}
		// Dismissed so the next call starts with no dialog open.
		after.dismiss();
		return true;
	}
}
