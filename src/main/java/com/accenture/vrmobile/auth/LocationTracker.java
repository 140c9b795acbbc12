package com.accenture.vrmobile.auth;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Callbacks fire only while the updater is registered with a LocationManager. stop() unregisters
 * it but leaves the listener list as it is.
 */
public class LocationTracker {

	
	
	public static interface LocationCallback {
		
		public void onUpdate(Location loc) ;
		
	}
	
	
	
	class LocationUpdater implements LocationListener {

		private Location lastLocation = null ;
		
		private LocationUpdater() {
		}
		
		@Override
		public void onLocationChanged(Location loc) {
			if (isBetterLocation(loc, lastLocation)) {
				lastLocation = loc ;
				
				// Iterates by index from the end, so a callback that removes itself during
				// onUpdate does not cause the next callback to be skipped.
				for (int idx=listeners.size()-1; idx >= 0; idx--) {
					listeners.get(idx).onUpdate(loc) ;
				}
				
				
			}
			
		}

		@Override
		public void onProviderDisabled(String provider) {
	
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
			
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			
			
		}
		
	    /** Determines whether one Location reading is better than the current Location fix
		  * @param location  The new Location that you want to evaluate
		  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
		  */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		  if (currentBestLocation == null) {
		    // A new location is always better than no location
		    return true;
		  }
		
		  // Check whether the new location fix is newer or older
		  long timeDelta = location.getTime() - currentBestLocation.getTime();
		  // 1000*60 = 60000 ms. A fix more than one minute newer always wins, and one more than a
		  // minute older always loses.
		  boolean isSignificantlyNewer = timeDelta > 1000*60;
		  boolean isSignificantlyOlder = timeDelta < -1000*60;
		  boolean isNewer = timeDelta > 0;
		
		  // If it's been more than a minute since the current location, use the new location
		  // because the user has likely moved
		  if (isSignificantlyNewer) {
		    return true;
		  // If the new location is more than a minute older, it must be worse
		  } else if (isSignificantlyOlder) {
		    return false;
		  }
		
		  // Check whether the new location fix is more or less accurate
		  int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		  boolean isLessAccurate = accuracyDelta > 0;
		  boolean isMoreAccurate = accuracyDelta < 0;
		  // Worse by more than 200 meters.
		  boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		  // Check if the old and new location are from the same provider
		  boolean isFromSameProvider = sameProvider(location.getProvider(),
		      currentBestLocation.getProvider());
		
		  // Determine location quality using a combination of timeliness and accuracy
		  if (isMoreAccurate) {
		    return true;
		  } else if (isNewer && !isLessAccurate) {
		    return true;
		  } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		    return true;
		  }
		  return false;
		}
		
		/** Checks whether two providers are the same */
		private boolean sameProvider(String provider1, String provider2) {
		  // Two null providers count as the same.
		  if (provider1 == null) {
		    return provider2 == null;
		  }
		  return provider1.equals(provider2);
		}		
		
	}
	
	private LocationUpdater updater = new LocationUpdater() ;
	/**
	 * Static, so the listeners are shared by all trackers. Adding the same callback twice gives
	 * two calls per update, and remove() drops only one of them.
	 */
	static ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>() ;
	private LocationManager locationManager = null ;
	
	public LocationUpdater getUpdater() {
		return updater;
	}
	
	public void setLocationManager(LocationManager lm) {
		locationManager = lm ;
	}
	
	public LocationManager getLocationManager() {
		return locationManager ;
	}
	
	public static void addListener(LocationCallback listener) {
		listeners.add(listener) ;
	}
	
	public static void removeListener(LocationCallback listener) {
		listeners.remove(listener) ;
	}
	
	public void stop() {
		if (this.locationManager != null) {
			this.locationManager.removeUpdates(this.updater);
		}
	}
	
	

	
}
