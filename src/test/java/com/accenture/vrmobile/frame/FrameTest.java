/*
 * Drives the shared screen frame on real activities under Robolectric. It covers action-bar
 * buttons toggling the two drawers, main-menu rows starting screens or pages, remote-config URL
 * fields after a failed fetch, and the rate-app dialog's three buttons. assertOpens is the common
 * path: it finds a menu row by its title text, opens the left drawer, clicks the row and reads the
 * next started intent from TestSupport.nextStarted. setUp only makes sure the test server is
 * running before each test.
 */
package com.accenture.vrmobile.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.FeedbackActivity;
import com.accenture.vrmobile.InfoAboutApp;
import com.accenture.vrmobile.MainActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.SearchSeriesActivity;
import com.accenture.vrmobile.SearchTicketsActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.TicketsActivity;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VrUrls;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The frame of a BaseActivity screen: action-bar buttons, drawers, main menu, remote config URLs, rate-app dialog. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	@Before
	public void setUp() {
		// Called for its effect; the returned server is not needed in this class.
		TestSupport.server();
	}

	@Test
	public void actionBarButtonsOpenAndCloseOneDrawerAtATime() {
		// InfoAboutApp is used only as a screen that carries the frame.
		Activity screen = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		View left = screen.findViewById(R.id.left_drawer), right = screen.findViewById(R.id.right_drawer);
		View leftButton = screen.findViewById(R.id.button_actionbar_left);
		View rightButton = screen.findViewById(R.id.button_actionbar_right);

		// Left opens; right opens and closes left; left reopens and closes right; left again
		// closes itself; right twice opens and closes, so at most one drawer is ever visible.
		leftButton.performClick();
		assertEquals(View.VISIBLE, left.getVisibility());
		rightButton.performClick();
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(View.GONE, left.getVisibility());
		leftButton.performClick();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		leftButton.performClick();
		assertEquals(View.GONE, left.getVisibility());
		rightButton.performClick();
		rightButton.performClick();
		assertEquals(View.GONE, right.getVisibility());
	}

	@Test
	public void mainMenuEntriesOpenTheirScreensAndPages() {
		Activity screen = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		// Native screens are started with no data URL, so the expected URL is null; page entries
		// start MainActivity with the VrUrls value as data, still an unresolved template.
		assertOpens(screen, R.string.menu_item_my_tickets, TicketsActivity.class, null);
		assertOpens(screen, R.string.menu_item_search_seat, SearchSeriesActivity.class, null);
		assertOpens(screen, R.string.menu_item_price_calendar, MainActivity.class, VrUrls.priceCalendarUrl);
		assertOpens(screen, R.string.menu_item_offerings, MainActivity.class, VrUrls.offersUrl);
		assertOpens(screen, R.string.menu_item_search_station, MainActivity.class, VrUrls.trainLocationUrl);
		assertOpens(screen, R.string.menu_item_search_train, MainActivity.class, VrUrls.stationLocationUrl);
		assertOpens(screen, R.string.menu_item_traffic_bulletins, MainActivity.class, VrUrls.pressReleaseUrl);
		assertOpens(screen, R.string.menu_item_info_and_services, MainActivity.class, VrUrls.serviceInfoUrl);
		assertOpens(screen, R.string.menu_item_faq, MainActivity.class, VrUrls.faqUrl);
		assertOpens(screen, R.string.menu_item_feedback, FeedbackActivity.class, null);
		// The returned intent is opened below to get a screen other than InfoAboutApp.
		Intent search = assertOpens(screen, R.string.menu_item_search_timetable, SearchTicketsActivity.class, null);

		// "About the app" from another screen (on its own screen the entry does nothing)
		assertOpens(TestSupport.open(search), R.string.menu_item_application_info, InfoAboutApp.class, null);
	}

	@Test
	public void menuUrlsComeThroughRemoteConfigDefaultsWhenTheFetchFails() {
		// Snapshot taken before building the activity, whose start triggers the remote config
		// fetch that fails here and falls back to the defaults.
		String[] before = urls();
		Robolectric.buildActivity(InfoAboutApp.class).setup();
		String[] after = urls();
		// The defaults written back equal the values that were already there.
		assertArrayEquals(before, after);
		// each key back into its own field: the twelve pages stay twelve
		assertEquals(after.length, new HashSet<String>(Arrays.asList(after)).size());
		for (String url : after) {
			assertTrue(url, url.startsWith("$SCHEME://"));
		}
	}

	@Test
	public void rateAppDialogLaterNoThanksAndRate() {
		UserSettings settings = AppManager.getInstance().getSubscriberInfo();
		// Five increments before the screen is built, so SearchTicketsActivity shows the dialog
		// while it is being created.
		for (int i = 0; i < 5; i++) {
			settings.incrementStartupCount();
		}
		// The fifth start shows the dialog on the ticket search screen
		SearchTicketsActivity screen = Robolectric.buildActivity(SearchTicketsActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The neutral (later) button raises the rate count to 10 without setting never-show; the
		// result is awaited, so the update need not land synchronously.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.await(() -> settings.getRateAppCount() == 10);
		assertFalse(settings.isNeverShowRateApp());

		// Count 5 is below the new rate count of 10, so the checked call still shows the dialog.
		screen.showRateAppDialog(true);
		// The negative button sets never-show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.await(settings::isNeverShowRateApp);

		// Cleared so the dialog can show again; the positive button also sets never-show and
		// starts an ACTION_VIEW to the market details page of the app's package.
		settings.setNeverShowRateApp(false);
		screen.showRateAppDialog(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(settings::isNeverShowRateApp);
		Intent market = TestSupport.nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.accenture.vrmobile", market.getDataString());
	}

	private static String[] urls() {
		// The twelve VrUrls static fields in a fixed order; comparing two such arrays shows
		// whether any field was reassigned to a different value.
		return new String[] { VrUrls.serviceInfoUrl, VrUrls.offersUrl, VrUrls.privacyUrl, VrUrls.priceCalendarUrl,
				VrUrls.stationInfoUrl, VrUrls.favouritesUrl, VrUrls.favoritePlacesUrl, VrUrls.checkDetailsUrl,
				VrUrls.faqUrl, VrUrls.pressReleaseUrl, VrUrls.stationLocationUrl, VrUrls.trainLocationUrl };
	}

	/** Clicks the main-menu row with that title and checks the screen (and page) it starts. */
	public static Intent assertOpens(Activity screen, int title, Class<?> target, String url) {
		// The row is found by its visible text; findViewById reaches it even while the drawer is
		// hidden, and a null row fails with the title as its message.
		View row = row((ViewGroup) screen.findViewById(R.id.left_drawer_content_layout), screen.getString(title));
		assertNotNull(screen.getString(title), row);
		// The drawer is opened first, as a user would, so the final check proves the row click
		// closes it again.
		screen.findViewById(R.id.button_actionbar_left).performClick();
		row.performClick();
		// Waits up to 1000 ms for the intent the click starts.
		Intent next = TestSupport.nextStarted(1000);
		assertEquals(target.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getDataString());
		assertEquals(View.GONE, screen.findViewById(R.id.left_drawer).getVisibility());
		return next;
	}

	/**
	 * Looks only at direct children of the menu layout and returns the first TextView whose text
	 * matches, or null.
	 */
	private static View row(ViewGroup menu, String title) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			// contentEquals compares against the CharSequence from getText without converting it
			// to a String.
			if (child instanceof TextView && title.contentEquals(((TextView) child).getText())) {
				return child;
			}
		}
		return null;
	}
}
