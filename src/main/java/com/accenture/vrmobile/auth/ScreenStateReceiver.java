/*
 * Keeps whether the screen is on in one public static flag that the broadcast handler overwrites,
 * so the flag can be read without a receiver instance and is only as current as the last screen
 * broadcast received.
 */
package com.accenture.vrmobile.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen on and off broadcasts (registered by the search screens) and keeps the
 * state in a static flag: true after the screen was turned on, false after it went off.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	/**
	 * Starts false, so before any screen broadcast arrives the screen counts as off, whatever its
	 * real state.
	 */
	public static boolean screenTurnedOn = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves the flag as it was.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenTurnedOn = true;
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenTurnedOn = false;
		}
	}
}
