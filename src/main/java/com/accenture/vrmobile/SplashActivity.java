package com.accenture.vrmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.crashlytics.android.Crashlytics;

/**
 * The splash screen displays briefly at app launch.
 *
 */

public class SplashActivity extends Activity {
    /** Duration of wait **/
    private int splashDelayMs = 700; 

    /** 
     * Shows a progress spinner briefly before redirecting to the welcome or ticket search screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplication());

        setContentView(R.layout.activity_splash);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.getIndeterminateDrawable().setColorFilter(0xff57a50b, PorterDuff.Mode.MULTIPLY);

        final Activity activity = this;

        // The thread waits on its own monitor, because inside this anonymous Thread "this" is the
        // thread. That is why onTouchEvent can wake it by notifying splashThread.
        splashThread = new Thread() {
        	
            @Override
            public void run() {
            	Intent i;
                try {
                    synchronized (this) {
                        // Sleep the splash delay time
                        wait(splashDelayMs);
                    }
                } catch (InterruptedException e) {
                	// Interrupted: continue to the next screen anyway.
                } finally {
                    // This runs whether the wait times out, is woken by a touch or is interrupted.
                    // The next screen therefore always opens and the splash finishes.
                    SplashActivity.this.finish();
                    i = new Intent();
                    // This app should start with welcomeActivity the first time it is installed, else should log in automatically
                    UserSettings s = AppManager.getInstance().getSubscriberInfo();
            		// The count is incremented before it is read. The welcome screen is chosen
            		// only while the incremented count stays below 2; every later launch goes
            		// straight to ticket search with auto_login set.
            		s.incrementStartupCount();
            		int startups = s.getStartupCount();
            		Logger.debug("SplashActivity", "Startup count is " + startups);
            		if (startups < 2) {
            			i.setClass(activity, WelcomeActivity.class);
	                    SplashActivity.this.startActivity(i);
            		} else {
            			// If the user has already gone through the welcome activity, automatically log in:
                		i.putExtra("auto_login", true);
                		i.setClass(activity, SearchTicketsActivity.class);
                		SplashActivity.this.startActivity(i);
            		}
                }
            }
        };
        
        splashThread.start();
        
        AppManager.getInstance().init(getApplication());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Crashlytics.log(Log.ERROR, "SplashActivity", "SplashActivity onResume() called");
    }

    
    /** 
     * Wakes the waiting thread so the splash screen ends early.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // notifyAll must be called while holding the thread's monitor. A touch that arrives
            // before the thread starts waiting wakes nothing, and the full delay then runs.
            synchronized(splashThread) {
                splashThread.notifyAll();
            }
        }
        // Every touch is consumed, not only ACTION_DOWN.
        return true;
    }
    
    private Thread splashThread;
}
