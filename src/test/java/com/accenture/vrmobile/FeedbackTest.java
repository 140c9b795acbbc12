/*
 * Checks FeedbackActivity under Robolectric in three parts. First, the form prefills its name,
 * email and phone from the logged-in account, AccountManager and TelephonyManager. Second, Send
 * builds a mail intent wrapped in a chooser. Third, Back to menu keeps a draft that a later
 * ACTION_SYNC start restores. setUp starts the server before each test, and field() reads an
 * EditText back as a String.
 */
package com.accenture.vrmobile;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback form, its mail and its draft. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void prefilledWithAccountNameFirstEmailAccountAndPhoneNumber() {
		// The username expected below differs from the login id typed here, so the form takes it
		// from the account data after login and not from the id itself.
		TestSupport.login("liisa.korhonen", "raide&kisko");
		Application app = RuntimeEnvironment.getApplication();
		// Three accounts of different types are added, and the email field expects the second, the
		// first one whose name is a mail address, so an account named otherwise is passed over.
		shadowOf(AccountManager.get(app)).addAccount(new Account("Liisa K", "com.example.chat"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("liisa.k@mail.example", "com.example.mail"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("liisa@work.example", "com.example.work"));
		// Both phone permissions are granted so the form can read the line number, and
		// setLine1Number supplies the value the phone field must show.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0401234567");

		Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("Liisa Korhonen", field(form, R.id.editText_username));
		assertEquals("liisa.k@mail.example", field(form, R.id.editText_email));
		assertEquals("0401234567", field(form, R.id.editText_phone));
	}

	@Test
	public void submitOpensMailChooserWithTheReport() {
		Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) form.findViewById(R.id.editText_username)).setText("matti.virtanen");
		((EditText) form.findViewById(R.id.editText_email)).setText("matti@mail.example");
		((EditText) form.findViewById(R.id.editText_phone)).setText("0509876543");
		((EditText) form.findViewById(R.id.editText_message)).setText("Seat map\nis slow");
		VeturiCardTest.withText(form, "Send").performClick();

		// Send goes through ACTION_CHOOSER, so the real ACTION_SEND intent is read from
		// EXTRA_INTENT before its type, recipient, subject and body are checked.
		Intent chooser = TestSupport.nextStarted(1000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "app.feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body lists the four form fields, the contact flag (false because the box was never
		// ticked) and the message with its newline kept. After that come the app name, version
		// code 1 and name 1.0, and the Build fields of the Robolectric device.
		assertEquals("Feedback\n\nUsername: matti.virtanen\nEmail: matti@mail.example\nPhone: 0509876543\n"
				+ "Contact me: false\n\nMessage:\nSeat map\nis slow\n\n"
				+ "application name: " + form.getString(R.string.app_name) + "\n"
				+ "application version: code 1, name 1.0\n"
				+ "device firmware: codename " + Build.VERSION.CODENAME + ", release " + Build.VERSION.RELEASE
				+ ", incremental " + Build.VERSION.INCREMENTAL + ", sdk " + Build.VERSION.SDK_INT + "\n"
				+ "device hardware: manufacturer " + Build.MANUFACTURER + ", model " + Build.MODEL
				+ ", hardware " + Build.HARDWARE + ", id " + Build.ID + "\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void arrowKeepsDraftWhichSyncStartRestores() {
		Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) form.findViewById(R.id.editText_username)).setText("liisa.korhonen");
		((EditText) form.findViewById(R.id.editText_message)).setText("Half-written");
		((CheckBox) form.findViewById(R.id.checkBox_contactMe)).performClick();
		// Back to menu must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finish the form,
		// while the typed username, message and ticked box survive as a draft.
		VeturiCardTest.withText(form, "Back to menu").performClick();

		Intent back = TestSupport.nextStarted(1000);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(form.isFinishing());

		// A new instance started with ACTION_SYNC must get back every drafted value, including the
		// checkbox state.
		Activity restored = Robolectric.buildActivity(FeedbackActivity.class, new Intent(Intent.ACTION_SYNC)).setup().get();
		assertEquals("liisa.korhonen", field(restored, R.id.editText_username));
		assertEquals("Half-written", field(restored, R.id.editText_message));
		assertTrue(((CheckBox) restored.findViewById(R.id.checkBox_contactMe)).isChecked());
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
