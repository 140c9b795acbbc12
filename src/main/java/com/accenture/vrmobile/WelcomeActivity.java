package com.accenture.vrmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.accenture.vrmobile.util.Logger;
import com.crashlytics.android.Crashlytics;

/**
 * Activity class welcoming the user to the application.
 */

public class WelcomeActivity extends Activity {

	private String tag = "WelcomeActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		Crashlytics.log(Log.ERROR, tag, "WelcomeActivity onResume() called"); 
	}

	/**
	 * Switch to <code>SearchTicketsActivity</code> if login button is clicked on the welcome screen.
	 * 
	 * @param v The button that was clicked.
	 */
	public void onLoginClicked(View v) {
    	// Opens SearchTicketsActivity with activity_index 1001. onContinueClicked opens the same
    	// screen without that extra.
    	Intent intent = new Intent();
    	intent.setClass(this, SearchTicketsActivity.class);
    	Logger.debug("WelcomeActivity", "Open login page on first element on the left menu - SearchTicketsActivity");
	    intent.putExtra("activity_index", 1001);	    	
    	startActivity(intent);	

	}

	/**
	 * Open register page if register button is clicked.
	 * 
	 * @param v The button that was clicked.
	 */
	public void onRegisterClicked(View v) {
		// Show the browser, specifically the register url.
		Intent i = new Intent();
		// The register page opens in MainActivity, with the resolved URL as the intent data.
		i.setClass(this, MainActivity.class);
		
		// Prepare register url.
		String regUrl = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/RegisterForm.do?request_locale=$LANG");
		
		Logger.debug("WelcomeActivity", "Open register page at url : " + regUrl);
		
		i.setData(Uri.parse(regUrl));
		startActivity(i);	
  	}
	
	/**
	 * Switch to search-activity if continue button is clicked on the welcome screen.
	 * 
	 * @param v The button that was clicked.
	 */
	public void onContinueClicked(View v) {
    	// No activity_index extra is set here.
    	Intent intent = new Intent();
    	intent.setClass(this, SearchTicketsActivity.class);
    	startActivity(intent);	

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Return false so that no actionbar options menu appears.
		return false;
	}
}
