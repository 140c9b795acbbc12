/*
 * Checks that InfoAboutApp shows version name 1.0 and that its button starts an ACTION_VIEW intent
 * for the service numbers page on the running server.
 */
package com.accenture.vrmobile;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Info about the app. */
@RunWith(RobolectricTestRunner.class)
public class InfoAboutAppTest {

	private StandInServer server;

	@Before
	public void setUp() {
		// The server is kept because its port is part of the expected URL.
		server = TestSupport.server();
	}

	@Test
	public void showsVersionNameAndButtonOpensServiceNumbersPageInBrowser() {
		InfoAboutApp about = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

		about.findViewById(R.id.appInfoButton).performClick();
		Intent browser = TestSupport.nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String url = browser.getDataString();
		// The pattern accepts any of the fi, sv or en path segments. It pins the host, the port,
		// the path and the query native=true, platform=an and appVersion=1.0.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.getPort()
				+ "/cs/vr/vrmobile/(fi|sv|en)/palvelunumerot_mobiili\\?native=true&platform=an&appVersion=1\\.0"));
	}
}
