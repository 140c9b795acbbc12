/*
 * Runs the app's launch path under Robolectric. start() brings up the server through TestSupport,
 * then calls launch() twice, so the second run sees whatever state the first one left. launch()
 * builds SplashActivity, then opens each intent that a screen starts through TestSupport.open.
 * print() reports the last screen's class, its auto_login extra and its visible texts.
 */
package com.accenture.vrmobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start. Robolectric is the app's host here: this class starts the booking server stand-in,
 * launches SplashActivity as a launcher would, follows each activity the app starts and prints the
 * screen reached. It launches twice: a first start after install, then a later start.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		TestSupport.server();
		print("First start", launch());
		print("Next start", launch());
	}

	/** Launches SplashActivity and follows the activities started after it; returns the last. */
	static Activity launch() {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		// The loop ends when nextStarted returns null or after five hops, so screens that keep
		// starting one another can't hold the run forever; the first hop passes 5000 and later
		// hops pass 1000.
		for (int hops = 0; hops < 5 && (next = TestSupport.nextStarted(hops == 0 ? 5000 : 1000)) != null; hops++) {
			screen = TestSupport.open(next);
		}
		return screen;
	}

	private static void print(String title, Activity screen) {
		System.out.println(title + ": " + screen.getClass().getSimpleName()
				+ (screen.getIntent().getBooleanExtra("auto_login", false) ? " (auto_login)" : ""));
		for (String text : TestSupport.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
	}
}
