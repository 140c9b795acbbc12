/*
 * Builds WelcomeActivity fresh for each test and taps each of its three buttons by visible label.
 * Each test checks which screen the started intent targets and what state that screen opens in.
 * Buttons are found by a recursive search from the decor view, so the tests rely on labels rather
 * than ids. TestSupport.open turns the captured intent into a running activity, so its drawers and
 * loaded page can be read.
 */
package com.accenture.vrmobile.frame;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.accenture.vrmobile.MainActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.SearchTicketsActivity;
import com.accenture.vrmobile.TestSupport;
import com.accenture.vrmobile.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen's three buttons. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	private StandInServer server;
	private Activity welcome;

	@Before
	public void setUp() {
		// The server is kept for its port, which the expected register URL contains.
		server = TestSupport.server();
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@Test
	public void loginOpensTicketSearchWithCustomerDrawerOpen() {
		// Login leads to ticket search with the customer (right) drawer open, the menu (left)
		// drawer closed and the username field shown.
		click(welcome.getString(R.string.welcome_login));
		Intent next = TestSupport.nextStarted(1000);
		assertEquals(SearchTicketsActivity.class.getName(), next.getComponent().getClassName());

		Activity search = TestSupport.open(next);
		assertEquals(View.VISIBLE, search.findViewById(R.id.right_drawer).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.left_drawer).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.editText_username).getVisibility());
	}

	@Test
	public void registerOpensRegisterPageInMainActivity() {
		click(welcome.getString(R.string.welcome_register));
		Intent next = TestSupport.nextStarted(1000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The data URL is already resolved: loopback host and the server's port, RegisterForm.do,
		// and request_locale=en from $LANG under the test's default locale.
		String url = "http://127.0.0.1:" + server.getPort() + "/vrmobiili/RegisterForm.do?request_locale=en";
		assertEquals(url, next.getDataString());

		Activity page = TestSupport.open(next);
		// The WebView loads exactly the URL passed in the intent.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webViewMain)).getLastLoadedUrl());
	}

	@Test
	public void continueOpensTicketSearchWithDrawersClosed() {
		// Continue leads to the same search screen but with both drawers closed.
		click(welcome.getString(R.string.welcome_continue));
		Intent next = TestSupport.nextStarted(1000);
		assertEquals(SearchTicketsActivity.class.getName(), next.getComponent().getClassName());

		Activity search = TestSupport.open(next);
		assertEquals(View.GONE, search.findViewById(R.id.right_drawer).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.left_drawer).getVisibility());
	}

	private void click(String text) {
		// Starting from the decor view finds buttons in any nested layout of the window.
		Button button = find((ViewGroup) welcome.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
	}

	/**
	 * Depth-first over children in order; a child is tested itself before its subtree, the first
	 * match wins, and null means no button has that label.
	 */
	private static Button find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
			Button found = child instanceof ViewGroup ? find((ViewGroup) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
