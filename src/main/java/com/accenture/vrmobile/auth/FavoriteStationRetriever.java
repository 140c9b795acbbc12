package com.accenture.vrmobile.auth;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;

/**
 * Downloads the favorite stations of the signed-in account. It uses the account's session HTTP
 * client and context, and runs on BackgroundTask.SERIAL_EXECUTOR.
 */
public final class FavoriteStationRetriever {
	
	/**
	 * Callback interface to listen download results.
	 */
	public interface Listener {
		
		void onStationsReceived(String jsonData) ;
		void onFavoritesFailed(Exception e) ;
	}
    
	private Listener listener ;
	private boolean downloading = false ;
	
	/**
	 * Downloads the favorite station list of the signed-in account.
	 */
	private class DownloadTask extends BackgroundTask<String, Void, String> {
		
		/**
		 * Fetches the station list using the session token.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			boolean ok = false ;
			Exception error = null ;
			
			try {
				// To prevent concurrent execution
				if (downloading) {
					Logger.debug("FavoriteStationRetriever", "favorite stations are already downloading") ;
					return null ;
				}
				downloading = true ;
				
				String url = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/webapi/rest/station/favourites?authtoken=") ;
				
				HttpClient httpClient = AppManager.getInstance().getAccount().getServerSessionHttpClient() ;
				
				String token = AppManager.getInstance().getAccount().getSessionToken() ; 
				// Without a session token no request is made, and the listener gets onFavoritesFailed(null),
				// the same as for a non-200 reply.
				if (token != null) {
					
					// Encoded so characters in the token cannot break the query string; for
					// example "a+b/c" becomes "a%2Bb%2Fc".
					url = url + URLEncoder.encode(token, "UTF-8") ;
					
					HttpGet get = new HttpGet(url); 
					
		            get.setHeader("Content-Type", "application/x-www-form-urlencoded");
		           
		            // Passes the account's session context so the request shares that session's
		            // HTTP state.
		            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, get, AppManager.getInstance().getAccount().getServerSessionHttpContext());
		            StatusLine statusLine = response.getStatusLine();
		            
		            Logger.debug("FavoriteStationRetriever","station list response status " + statusLine.toString()) ;
		    			
		            // Status ok
		            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		            	String jsonStations = EntityUtils.toString(response.getEntity(), "UTF-8");
						if (jsonStations != null) {
							if (listener != null)
			            		listener.onStationsReceived(jsonStations) ;
						}
						
						// ok marks that the listener has already been called, so the onFavoritesFailed after
						// the finally block fires only when no callback was made here.
						ok = true ;
		            	// Some error occurred
		            } else {
		            	if (listener != null) {
		            		listener.onFavoritesFailed(null) ;
			            	
			            	ok = true ;
			            }
		            }
				} else {
					
					if (listener != null) {
	            		listener.onFavoritesFailed(null) ;
		            	
		            	ok = true ;
					}
				}
	            
			} catch (Exception e) {
				error = e ;
			} finally {
				
				// Cleared in finally so the flag is reset even when the request throws. Otherwise
				// later fetch() calls would never start a task again.
				downloading = false ;
				
			}
        	
    		// Reached only after an exception, so error holds the exception that was caught.
    		if (listener != null && !ok)
    			listener.onFavoritesFailed(error) ;
    		
    		return null ;
	
		}
		
	}
	
	public void setListener(Listener listener) {
		
		this.listener = listener ;
		
	}
	
	public void fetch() {
		
		if (!downloading) {
			new DownloadTask().executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR) ;
		}
		
	}

}
