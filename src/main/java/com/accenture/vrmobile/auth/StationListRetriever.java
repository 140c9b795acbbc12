/*
 * Downloads the station list over HTTP on a background task and hands the raw response text to a
 * StationListListener. The request appends the hash of the currently stored list as the
 * currentStations query value. A downloading flag keeps a new task from starting while one runs.
 * Non-200 statuses and exceptions go to onError; a 200 body goes to onSuccess.
 */
package com.accenture.vrmobile.auth;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Utility to retrieve the list of stations from the server.
 */
public final class StationListRetriever {
	
	private StationListListener listener = null;
	/**
	 * Set inside the task and reset in its finally block, so it guards both the start of a new
	 * fetch and a task that runs while another is active.
	 */
	private boolean downloading = false;
	
	/**
	 * Set station list listener.
	 * @param listener
	 */
	public void setListener(StationListListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Start station list downloading.
	 */
	public void fetchStationList() {
		// A task queued before an earlier one sets the flag checks it again in doInBackground.
		if ( !downloading ) new StationListTask().executeOnExecutor( BackgroundTask.THREAD_POOL_EXECUTOR );
	}

	private class StationListTask extends BackgroundTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			try {
				if ( downloading ) {
					Logger.debug("StationListRetriever", "station list is already downloading");
				} else {
					downloading = true;
				
					String urlStr = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/webapi/rest/station/stations?currentStations=");
	
	    			// With no stored hash the currentStations parameter stays empty.
	    			String hash = AppManager.getInstance().getStationStore().getHash();
	    			if ( hash != null ) {
	    				urlStr += hash; 
	    			}
	    			
	    			// A new client for each fetch with no session context, so no login cookies are
	    			// sent.
	    			HttpClient httpClient = VRMobileUtils.createHttpClient();
					HttpGet request = new HttpGet(urlStr);
					request.setHeader("Content-Type", "application/x-www-form-urlencoded"); 
				    HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request);
				    
					StatusLine status = response.getStatusLine();
					Logger.debug("StationListRetriever", "station list response status " +status.toString());
					
					// A non-200 status reports onError with no exception.
					if ( status.getStatusCode() != HttpStatus.SC_OK ) {
						if ( listener != null ) listener.onError( null );
					} else {
						String data = EntityUtils.toString(response.getEntity(), "UTF-8");
						if ( data != null ) {
							if ( listener != null ) listener.onSuccess(data);
						}
					}
				}
			} catch (Exception e ) {
			    if ( listener != null ) listener.onError(e);
			} finally {
				// Reset after every attempt, whether it succeeded, failed or threw.
				downloading = false;
			}
			
			return null;
		}
		
	}

	/**
	 * Station list listener.
	 */
	public interface StationListListener {
		
		/**
		 * Station list successfully downloaded and read from server.
		 * @param data The station list as string.
		 */
		public void onSuccess(String data);
		
		/**
		 * Station list downloading failed.
		 * @param e Exception causing the failure, or null.
		 */
		public void onError(Exception e);
	}
	
}
