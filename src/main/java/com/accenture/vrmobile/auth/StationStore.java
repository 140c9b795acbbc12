/*
 * Keeps the station list in memory. init loads it from a saved file, or else from the bundled raw
 * resource, and then asks StationListRetriever for a fresh copy, which comes back through
 * onSuccess. A list that parses is saved to the files directory and announced to the
 * StoreListener. LocationTracker fixes set lastLocation, which getNearestStations uses to sort
 * stations by distance; tracking stops after the first fix. searchStations and filterStations do
 * case-insensitive prefix matching on names and abbreviations. The Context given to init is needed
 * for file access and for starting location updates.
 */
package com.accenture.vrmobile.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.model.Station;
import com.accenture.vrmobile.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the station list and finds stations by name or by distance to the user's location.
 */
@SuppressLint("DefaultLocale")
public final class StationStore implements LocationTracker.LocationCallback, StationListRetriever.StationListListener {

	/**
	 * Sorted by Station's natural order after each parse; null until a list parses.
	 */
	private Station[] stations = null;
	/**
	 * Hash of the last parsed list; the retriever sends it with its request.
	 */
	private String hash = null;
	private StationListRetriever stationListRetriever;
	private boolean loaded = false;
	private LocationTracker locationHelper = null;
	private Location lastLocation = null;
	private boolean tracking = false;
	private StoreListener storeListener;
	private Context context = null;
	
	/**
	 * Default constructor.
	 */
	public StationStore() {
		
	}
	
	/**
	 * Constructor.
	 * @param context AppContext
	 */
	public StationStore(Context context) {
		// Without this call the default constructor leaves context null, and file reads and
		// location start need it.
		init(context);
	}
	
	/**
	 * Set store listener.
	 * @param listener
	 */
	public void setStoreListener(StoreListener listener) {
		storeListener = listener;
	}
	
	/**
	 * Initialize. AppContext shall be provided.
	 * @param context AppContext
	 */
	public synchronized void init(Context context) {
		// Set before parsing, so isLoaded reports true even when no list could be parsed.
		loaded = true;
		this.context = context;
		// A saved copy is preferred over the bundled resource; the server fetch below can replace
		// either later through onSuccess.
		String storedStations = readStoredStationList();
		if(storedStations!=null && storedStations.length()>0 ){
			parseStations(storedStations);
		}
		stationListRetriever = new StationListRetriever();
		stationListRetriever.setListener(this);
		stationListRetriever.fetchStationList();
		
		locationHelper = new LocationTracker();
	}
	
	/**
	 * Begin tracking of user location.
	 */
	public void startLocationUpdates() {
		if ( !tracking ) {
			LocationTracker.addListener(this);
			try {
				// Needs the context from init.
				locationHelper.setLocationManager( (LocationManager)context.getSystemService(Context.LOCATION_SERVICE) );

				// A minimum time and distance of 0 request every update from both GPS and network
				// providers; the first fix from either reaches onUpdate.
				locationHelper.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationHelper.getUpdater());
				locationHelper.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationHelper.getUpdater());
				
				// Set only when both requests succeed; after an exception, such as a
				// SecurityException without location permission, tracking stays false so a later
				// call retries.
				tracking = true;
			} catch ( Exception e ) {
	        	Log.e("StationStore", "GPS", e);
			}
		}
	}
	
	/**
	 * Stop location tracking.
	 */
	public void stopLocationUpdates() {
		if ( locationHelper != null ) {
			locationHelper.stop();
			LocationTracker.removeListener(this);
			tracking = false;
		}
	}
	
	/**
	 * Refresh station list from server.
	 */
	public void refreshStations() {
		if(stationListRetriever != null){
			stationListRetriever.fetchStationList();
		}
	}
	
	/**
	 * Get indication of whether the store has been initialized.
	 * @return True if initialized, otherwise false.
	 */
	public synchronized boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Find stations whose name or abbreviation starts with a given query.
	 * @param query The search query.
	 * @return All stations matching query.
	 */
	public Station[] searchStations(String query) {
		// Returns null before any list has loaded, and the whole array itself for a null or empty
		// query.
		if ( stations != null ) {
			
			if ( query != null && !query.isEmpty() ) {
				ArrayList<Station> res = new ArrayList<Station>();
				
				for ( int i=0; i < stations.length; i++ ) {
					// Case-insensitive prefix match on the full name or the abbreviation; "tam"
					// matches a name starting "Tampere" but not one where it is the second word.
					if ( stations[i].getName().toLowerCase().startsWith( query.toLowerCase() ) || stations[i].getAbbreviation().toLowerCase().startsWith( query.toLowerCase() ) ) {
						res.add(stations[i]);
					}
				}
				
				return res.toArray(new Station[0]);
				
			} else {
				return stations;
			}
			
		} else return null;
	}
	
	/**
	 * Filter a given Station array by a query.
	 * @param stations Array to filter.
	 * @param query The search query.
	 * @return Filtered Stations.
	 */
	public static Station[] filterStations(Station[] stations, String query) {
		if ( stations != null ) {
			
			// Queries shorter than two characters return the input array unfiltered.
			if ( query != null && !query.isEmpty() && query.length() >= 2 ) {
				ArrayList<Station> res = new ArrayList<Station>();
				 
				for ( int i=0; i < stations.length; i++ ) {
					// Splitting on whitespace lets a query match any word; for "Helsinki Airport",
					// "air" matches the second word.
					String[] parts = stations[i].getName().split("\\s+");
					
					// Check whether query matches beginning of any word
					for (String part : parts) {
					    if ( part.toLowerCase().startsWith( query.toLowerCase() ) || stations[i].getAbbreviation().toLowerCase().startsWith( query.toLowerCase() )) {
					       res.add(stations[i]);
					       // break keeps a station from being added once per matching word.
					       break;
					    }
					}
				}
				
				return res.toArray(new Station[0]);
			} else {
				return stations;
			}
			
		} else return null;
	}
	
	/**
	 * Get stations closest to users current location, ordered from nearest to most distant.
	 * @return Stations closest to user.
	 */
	public Station[] getNearestStations() {
		if ( stations != null ) {
			// Returns null until the first location fix arrives.
			if ( lastLocation != null ) {
				final Location location = lastLocation;
				
				// Sorting a copy keeps the stations array in name order.
				ArrayList<Station> res = new ArrayList<Station>( Arrays.asList(stations) );
				Collections.sort(res, new Comparator<Station>() {
				    public int compare(Station o1, Station o2) {
						return compareByDistance( o1, o2 );
				    }

				    public int compareByDistance(Station f1, Station f2) {
						
						float[] results1 = new float[1];
						Location.distanceBetween(location.getLatitude(), location.getLongitude(), f1.getLatitude(), f1.getLongitude(), results1);
						// Sorting also writes each station's distance field, in meters from the
						// last location.
						f1.distance = results1[0];
						
						float[] results2 = new float[1];
						Location.distanceBetween(location.getLatitude(), location.getLongitude(), f2.getLatitude(), f2.getLongitude(), results2);
						f2.distance = results2[0];

						// The difference is truncated to int, so 1200.7 − 800.2 = 400.5 gives 400,
						// and stations less than 1 m apart compare equal.
						return (int) (results1[0] - results2[0]);
				    }
				});

				return res.toArray(new Station[0]);
				
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	
	private synchronized boolean parseStations(String data) {
		ArrayList<Station> stationList = new ArrayList<Station>();
		try {
			JSONObject json = new JSONObject(data);
            // A wrong type returns false and leaves stations and hash unchanged.
            if ( !json.getString("type").equals("DomesticStations") ) return false;
            
            JSONArray stationArray = json.getJSONObject("data").getJSONArray("stations");
            for (int i=0; i < stationArray.length(); i++) {
            	JSONObject station = stationArray.getJSONObject(i);
            	
            	String code = station.getString("stationCode");
            	JSONArray stationNames = station.getJSONArray("stationNames");
            	String finnishName = null;
            	String englishName = null;
            	String swedishName = null;
            	for (int j=0; j < stationNames.length(); j++) {
            		JSONObject stationName = stationNames.getJSONObject(j);
            		// Only en, fi and sv names are kept; a missing language leaves that name null.
            		if ( stationName.getString("lang").equalsIgnoreCase("en") ) {
            			englishName = stationName.getString("name");
            		} else if ( stationName.getString("lang").equalsIgnoreCase("fi") ) {
            			finnishName = stationName.getString("name");
            		} else if ( stationName.getString("lang").equalsIgnoreCase("sv") ) {
            			swedishName = stationName.getString("name");
            		}
            	}
            	
            	JSONArray coordinates = station.getJSONArray("coordinates");
            	
            	String stationAbbr = station.getString("stationAbbreviation");
            	double lat = coordinates.getDouble(0);
            	double lng = coordinates.getDouble(1);
            	
            	// The larger coordinate is taken as the latitude
            	Station s;
            	// For coordinates [24.9, 60.2] the values are swapped, giving latitude 60.2 and
            	// longitude 24.9.
            	if ( lat >= lng ) {
            	    s = new Station(code, stationAbbr, finnishName, englishName, swedishName, lat, lng);
            	} else {
            	    s = new Station(code, stationAbbr, finnishName, englishName, swedishName, lng, lat);
            	}
            	stationList.add(s);
            }
            // Read after the loop and before stations is assigned, so a JSONException anywhere
            // leaves both the old stations and the old hash in place.
            hash = json.getString("hash");
            
            stations = stationList.toArray( new Station[stationList.size()] );
            // Uses Station's Comparable ordering.
            Arrays.sort(stations);
            
            Logger.debug("StationStore", "loaded "+stations.length+" stations, hash "+hash);
            
            return true;
		} catch (JSONException e) {
			Logger.error("StationStore", "station list parsing failed", e);
			return false;
		}
	}
	
	
	private synchronized void saveStationList(String jsonStationList) {
		Logger.debug("StationStore", "saveStationListToStorage" + jsonStationList);
		BufferedWriter writer = null;
		try {
		    // Overwrites the file "station_list" in the app's files directory with the raw JSON.
		    writer = new BufferedWriter(
		    				 new FileWriter(new File(context.getFilesDir()+File.separator+"station_list")));
		    writer.write(jsonStationList);
		    writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
	}
	
	private synchronized String readStoredStationList() {
		String line;
		StringBuilder builder = new StringBuilder(); 
		BufferedReader  reader = null;
		try {
		    reader = new BufferedReader(
		    				 new FileReader(new File(context.getFilesDir()+File.separator+"station_list")));
		    // Lines are joined without newlines, which the JSON parser does not need.
		    while((line=reader.readLine()) != null){
		    	builder.append(line);
		    }
		    reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		// A missing file raises an IOException that is caught here, which leaves the builder
		// empty; an empty file also falls back to the bundled resource.
		if(builder.length()==0){
			return readRawStationList();
		} else{
			Logger.debug("StationStore", "station list from storage " + builder.toString());
			return builder.toString();
		}
	}
	
	private synchronized String readRawStationList() {
		InputStream inputStream = context.getResources().openRawResource(R.raw.stations);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		
		String line;
		StringBuilder builder = new StringBuilder();
		
		try {
			while  ((line = buffreader.readLine()) != null) {
			    builder.append(line);
			    builder.append('\n');
			}
		} catch (IOException e) {
			Logger.error("StationStore", "loading raw stations.txt failed", e);
			// Returns null on a read error; init checks for null before parsing.
			return null;
		} finally {
			if ( inputStream != null ) {
				try { inputStream.close(); } catch (Exception e) {}
			}
		}
		Logger.debug("StationStore", "station list from raw storage");
				
		return builder.toString();
	}
	
	/**
	 * Get ID hash of current station list.
	 * @return ID hash of current station list.
	 */
	public synchronized String getHash() {
		return hash;
	}

	// A valid station list from the server replaces the current one
	@Override
	public void onSuccess(String data) {
		// Only a list that parses is saved, so the copy read at the next init has passed parsing
		// once.
		if ( parseStations(data) ) {
			saveStationList(data);
			if(storeListener!=null){
				storeListener.onStationsUpdated(stations);
			}
		}
	}

	@Override
	public void onError(Exception e) {
		// Failures are ignored; the current station list stays in use
	}

	@Override
	public void onUpdate(Location location) {
		lastLocation = location;
		// A single fix is enough; updates stop until startLocationUpdates is called again.
		stopLocationUpdates();
		// The listener redraws its lists, so the nearest stations show once the fix is in.
		if(storeListener!=null){
			storeListener.onStationsUpdated(stations);
		}
	}
	
	/**
	 * Station updated listener.
	 */
	public interface StoreListener {
		
		/**
		 * Stations have been updated.
		 * @param s Updated stations.
		 */
		public void onStationsUpdated(Station[] s);
	
	}
}
