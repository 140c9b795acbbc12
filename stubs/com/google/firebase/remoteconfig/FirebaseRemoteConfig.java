// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// No config service is reachable here: every fetch fails, nothing is ever fetched, and getString
// answers from the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private final Map<String, Object> defaults = new HashMap<String, Object>();
	private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		configSettings = settings;
	}

	public void setDefaults(Map<String, Object> defaults) {
		this.defaults.clear();
		this.defaults.putAll(defaults);
	}

	public FirebaseRemoteConfigInfo getInfo() {
		return new FirebaseRemoteConfigInfo(configSettings);
	}

	/** Fails: there is no config service to fetch from. */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		return new Task<Void>(null, new Exception("Remote config service is not reachable"));
	}

	/** Nothing was ever fetched, so there is nothing to activate. */
	public boolean activateFetched() {
		return false;
	}

	/** The default for key, or "" when there is none. */
	public String getString(String key) {
		Object value = defaults.get(key);
		return value != null ? value.toString() : "";
	}
}
