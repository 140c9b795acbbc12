/*
 * Shared helpers for the Robolectric tests. server() starts one StandInServer for the whole JVM
 * and points the app's vrmobile.* system properties at it. On every call it also rebuilds the
 * AppManager singleton, so each test's setUp must call it before anything touches the app. await
 * and nextStarted poll for work done on other threads by idling the main looper in 20 ms steps
 * until a deadline. open and visibleTexts let a test run the screen that a started intent names
 * and then read what that screen shows.
 */
package com.accenture.vrmobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.accenture.vrmobile.auth.Authenticator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the booking server stand-in (started once, the app pointed at it through the
 * vrmobile.* settings), a fresh AppManager for each test, waiting for background work, following
 * started activities and reading what a screen shows.
 */
public final class TestSupport {

	/**
	 * Static, so it lives for the whole test JVM; every test after the first reuses the same
	 * server and port.
	 */
	private static StandInServer server;

	private TestSupport() {
	}

	/** Starts the server stand-in once and points the app at it; resets the app's singleton state. */
	public static synchronized StandInServer server() {
		if (server == null) {
			try {
				// The app is pointed at whatever port the server reports through getPort, not at
				// the 0 passed in.
				server = StandInServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Done only when the server is first started; the system properties stay set for every
			// later test.
			pointAt(server);
		}
		// Runs on every call, even when the server already exists, so no test sees app state left
		// over from the test before it.
		resetAppState();
		return server;
	}

	/** A copy of the server stand-in's data folder, to change before a server is started on it. */
	public static File serverDataCopy() throws IOException {
		File dir = Files.createTempDirectory("serverData").toFile();
		// Copies only the top-level entries of the data folder; nothing below them is copied.
		for (File f : new File("stubs/server/data").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return dir;
	}

	/** Points the app's URL settings at the given server. */
	public static void pointAt(StandInServer target) {
		// Both the teema and sites servers are set to the same host and port, so every request the
		// app makes goes to the one StandInServer.
		System.setProperty("vrmobile.scheme", "http");
		System.setProperty("vrmobile.teemaServer", "127.0.0.1:" + target.getPort());
		System.setProperty("vrmobile.sitesServer", "127.0.0.1:" + target.getPort());
	}

	/** The app keeps its state in the AppManager singleton, which outlives one test's application. */
	public static void resetAppState() {
		try {
			for (Field f : AppManager.class.getDeclaredFields()) {
				// Static fields are skipped so that the singleton instance itself is kept and only
				// its contents are cleared.
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				// Every instance field is set to null, except SearchError fields, which are set to
				// NoError. This gives the "no error" state that the search screens check.
				f.set(AppManager.getInstance(), f.getType() == SearchError.class ? SearchError.NoError : null);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// init runs after the fields are cleared, so it builds its state on an empty manager for
		// the current test's application.
		AppManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Logs in through the app's Authenticator and waits until the login, the favourite stations and
	 * the series tickets are in.
	 */
	public static Authenticator login(String user, String password) {
		Authenticator account = AppManager.getInstance().getAccount();
		account.login(user, password, false);
		// The wait ends only when all of these hold: the login is done and not in progress, the
		// series tickets and favourite stations have loaded, and the subscriber info names this
		// user. A login that succeeds but is slow to load lists still keeps the test waiting.
		await(() -> account.isLoggedIn() && !account.isInProgress() && account.getSeriesTickets() != null
				&& account.getFavoriteStations() != null && user.equals(AppManager.getInstance().getSubscriberInfo().getUsername()));
		return account;
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void await(BooleanSupplier condition) {
		// The deadline is 15 seconds of wall-clock time. Reaching it fails the test with an
		// AssertionError, not an exception.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling before each check lets callbacks that background threads posted to the main
			// thread run, which is what usually makes the condition true.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next activity started by the app, waiting up to the given time; null if none. */
	public static Intent nextStarted(long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		Intent intent;
		// The loop polls until an intent is queued or the time runs out. With waitMs 0 the
		// deadline has already passed after the first check, so it looks exactly once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return intent;
	}

	/** Creates, starts and resumes the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			// Finds the activity class from the component's class name, so the intent must name an
			// explicit component.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible text views on a screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE (GONE or INVISIBLE) is dropped together with its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text add nothing. Because a view group's own text comes before its
		// children's, the list follows a depth-first layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
