/*
 * Shows a feedback form, pre-fills it, and sends its contents as an email through whichever mail
 * app the user picks. On a normal start, onCreate fills the fields from the app account, the
 * device accounts and the telephony service; when started with ACTION_SYNC it restores the values
 * saved in static fields instead. onArrowDownClicked writes those static fields before returning
 * to MainActivity, so they survive this instance being finished. onSubmitFeedbackClicked asks
 * buildFeedbackReport for the body text and hands it to a send intent.
 */
package com.accenture.vrmobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.accenture.vrmobile.util.Logger;
import com.crashlytics.android.Crashlytics;

import java.util.regex.Pattern;

/**
 * FeedbackActivity contains a form for user to send feedback, and a button to jump back to main view.
 * The form is filled with saved or automatically generated information by default.
 *
 */
public class FeedbackActivity extends Activity {
	
	private final static String TAG = "VRMobile_FeedbackActivity";

	private EditText usernameField;
	private EditText emailField;
	private EditText phoneField;
	private EditText messageField;
	private CheckBox contactMeCheckBox;
	
	/**
	 * These static fields are shared by every instance of this activity and live as long as the
	 * process; they are only read back when the activity is started with ACTION_SYNC.
	 */
	private static String savedUsername = "";
	private static String savedEmail = "";
	private static String savedPhone = "";
	private static String savedMessage = "";
	private static boolean savedContactMe = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		usernameField = (EditText)findViewById(R.id.editText_username);
		emailField = (EditText)findViewById(R.id.editText_email);
		phoneField = (EditText)findViewById(R.id.editText_phone);
		messageField = (EditText)findViewById(R.id.editText_message);
		contactMeCheckBox = (CheckBox)findViewById(R.id.checkBox_contactMe);
		
		final String action = this.getIntent().getAction();
		if(!Intent.ACTION_SYNC.equals(action)) {
			// If the activity was not started with ACTION_SYNC, fill the form with automatically retrieved data
			String username = AppManager.getInstance().getAccount().getUserName();
			// If no user name is available, the field keeps whatever text the layout gives it.
			if(username!=null) {
				usernameField.setText(username);
			}
			
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(this).getAccounts();
			// Only the first account whose name matches the email pattern is used; if none
			// matches, the email field is left as the layout defines it.
			for (Account account: accounts) {
				if(emailPattern.matcher(account.name).matches()) {
					emailField.setText(account.name);
					break;
				}
			}
			
			TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String phoneNumber = tMgr.getLine1Number(); // The phone number of this device (if any)
			// getLine1Number can return null on devices without a known number, in which case the
			// phone field is left unchanged.
			if(phoneNumber!=null) {
				phoneField.setText(phoneNumber);
			}
		}
		else {
			// Fill the form with previously saved data
			usernameField.setText(savedUsername);
			emailField.setText(savedEmail);
			phoneField.setText(savedPhone);
			messageField.setText(savedMessage);
			contactMeCheckBox.setChecked(savedContactMe);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown for this screen.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logged at error level into the crash-report log to record that this screen was visible.
		Crashlytics.log(Log.ERROR, TAG, "FeedbackActivity onResume() called");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onArrowDownClicked(View view) {
		Logger.debug(TAG, "Return to main view, open menu");
		// Store current data
		savedUsername = usernameField.getText().toString();
		savedEmail = emailField.getText().toString();
		savedPhone = phoneField.getText().toString();
		savedMessage = messageField.getText().toString();
		savedContactMe = contactMeCheckBox.isChecked();
		Intent intent = new Intent();
		intent.setClass(FeedbackActivity.this, MainActivity.class);
		// With CLEAR_TOP, activities stacked above an existing MainActivity in the task are
		// finished rather than a second copy being pushed on top of them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(5000, intent);
		startActivity(intent);
		finish();
		// Called right after finish() so that the slide-down animation replaces the default one
		// for this transition.
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out); // Slide down to open menu
	}
	
	public void onSubmitFeedbackClicked(View view) {
		Logger.debug(TAG, "Submit feedback");		
		
		String subject = getString(R.string.title_activity_feedback);
		String message = buildFeedbackReport();
		
		Logger.debug(TAG, message);
		
		// Start a default mail client application to send feedback mail
		// If there is more than one, the user can select among those
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The rfc822 MIME type narrows the chooser to apps that can handle mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"app.feedback@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		try {
			// The chooser lets the user pick among several mail clients; if no app can handle the
			// intent, the catch below shows a short toast instead of crashing.
			startActivity(Intent.createChooser(intent, subject));
		}
		catch(ActivityNotFoundException e) {
			Logger.error(TAG, "Activity for sending mail not found: " + e);
			Toast.makeText(this, getString(R.string.error_no_email_client), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Generate the mail body text for user's feedback.
	 * The text includes the fields where user has input data, and some automatically generated informations.
	 * 
	 * @return the mail body text
	 */
	private String buildFeedbackReport() {
		// Each section is a localized label, ": " and the current field value; for example, a
		// checked contact box gives a line ending in ": true".
		StringBuffer msgBuffer = null;
		
		msgBuffer = new StringBuffer(getString(R.string.title_activity_feedback));
		
		msgBuffer.append("\n\n");
		
		msgBuffer.append(getString(R.string.feedback_username));
		msgBuffer.append(": ");
		msgBuffer.append(usernameField.getText());
		msgBuffer.append("\n");
		
		msgBuffer.append(getString(R.string.feedback_email));
		msgBuffer.append(": ");
		msgBuffer.append(emailField.getText());
		msgBuffer.append("\n");
		
		msgBuffer.append(getString(R.string.feedback_phone));
		msgBuffer.append(": ");
		msgBuffer.append(phoneField.getText());
		msgBuffer.append("\n");
		
		msgBuffer.append(getString(R.string.feedback_contact_me));
		msgBuffer.append(": ");
		msgBuffer.append(contactMeCheckBox.isChecked());
		msgBuffer.append("\n\n");
		
		msgBuffer.append(getString(R.string.feedback_message));
		msgBuffer.append(":\n");
		msgBuffer.append(messageField.getText());
		msgBuffer.append("\n\n");
		
		msgBuffer.append("application name: ");
		msgBuffer.append(getString(R.string.app_name));
		msgBuffer.append("\n");
		
		// If the package lookup fails, the version line is skipped and the rest of the report is
		// still built.
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			msgBuffer.append("application version: code ");
			// With versionCode 3 and versionName "1.2", this section produces "application
			// version: code 3, name 1.2".
			msgBuffer.append(packageInfo.versionCode);
			msgBuffer.append(", name ");
			msgBuffer.append(packageInfo.versionName);
			msgBuffer.append("\n");
		}
		catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "Could not get application version: " + e);
		}
		
		// Build values describe the device's firmware and hardware, so the recipient can tell
		// which device the feedback came from.
		msgBuffer.append("device firmware: codename ");
		msgBuffer.append(Build.VERSION.CODENAME);
		msgBuffer.append(", release ");
		msgBuffer.append(Build.VERSION.RELEASE);
		msgBuffer.append(", incremental ");
		msgBuffer.append(Build.VERSION.INCREMENTAL);
		msgBuffer.append(", sdk ");
		msgBuffer.append(Build.VERSION.SDK_INT);
		msgBuffer.append("\n");
		
		msgBuffer.append("device hardware: manufacturer ");
		msgBuffer.append(Build.MANUFACTURER);
		msgBuffer.append(", model ");
		msgBuffer.append(Build.MODEL);
		msgBuffer.append(", hardware ");
		msgBuffer.append(Build.HARDWARE);
		msgBuffer.append(", id ");
		msgBuffer.append(Build.ID);
		msgBuffer.append("\n");
		
		return msgBuffer.toString();
	}

}
