/*
 * Checks that the first AppStart.launch opens WelcomeActivity and a later one opens
 * SearchTicketsActivity with the auto_login extra set to true. Nothing resets state between the
 * two launches, so whatever the first launch leaves behind decides where the second one goes.
 */
package com.accenture.vrmobile;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Resets the AppManager singleton, so this test begins as a first start would.
		TestSupport.server();
	}

	@Test
	public void firstStartShowsWelcomeThenLaterStartsGoToTicketSearchWithAutoLogin() {
		Activity first = AppStart.launch();
		assertEquals(WelcomeActivity.class, first.getClass());

		Activity next = AppStart.launch();
		assertEquals(SearchTicketsActivity.class, next.getClass());
		assertTrue(next.getIntent().getBooleanExtra("auto_login", false));
	}
}
