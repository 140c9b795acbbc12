/*
 * Downloads the server's localized text resources in a background task and passes the raw body to
 * one listener. The shared downloading flag is set by the task and cleared in finally, so fetch()
 * skips starting a task while one runs. A 200 reply goes to onMessagesReceived. A non-200 reply or
 * a thrown exception ends in onError, with null as the argument in the non-200 case.
 */
package com.accenture.vrmobile.auth;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;

public final class FamilyTicketMessageRetriever {
	
	/**
	 * Callback interface to listen download results.
	 */
	public interface Listener {
		
		void onMessagesReceived(String responseData) ;
		void onError (Exception e) ;
	}
    
	private Listener listener ;
	/**
	 * True from the start of a request until its finally block. It is read by fetch() and by each
	 * task.
	 */
	private boolean downloading = false ;
	
	/**
	 * Downloads the family ticket text resources.
	 */
	private class DownloadTask extends BackgroundTask<String, Void, String> {
		
		/**
		 * Fetches the text resources.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			boolean ok = false ;
			Exception error = null ;
			
			try {
				// To prevent concurrent execution
				if (downloading) {
					Logger.debug("FamilyTicketMessageRetriever", "family ticket messages are already downloading") ;
					return null ;
				}
				downloading = true ;
				
				String url = AppManager.getInstance().getUrlResolver().resolveUrl(
						"$SCHEME://$TEEMA_SERVER/webapi/rest/message/textresources?locale=$LANG");
				HttpClient httpClient = VRMobileUtils.createHttpClient();
				HttpGet get = new HttpGet(url); 
		
	            get.setHeader("Content-Type", "application/x-www-form-urlencoded");
	            
	            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, get);
	            StatusLine statusLine = response.getStatusLine();
	            
	            Logger.debug("FamilyTicketMessageRetriever","family ticket message response status " + statusLine.toString()) ;
	    			
	            // Status ok
	            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
	            	String jsonMessages = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (jsonMessages != null) {
						if (listener != null)
		            		listener.onMessagesReceived(jsonMessages) ;
					}
					
					// Set after the callback so the trailing onError is skipped. If
					// onMessagesReceived throws, ok stays false and onError also runs.
					ok = true ;
	            	// Some error occurred
	            } else {
	            	if (listener != null) {
	            		listener.onError(null) ;
		            	
		            	ok = true ;
		            }
	            }
	            
			} catch (Exception e) {
				error = e ;
			} finally {
				
				downloading = false ;
				
			}
        	
    		// Reached when an exception occurred before any callback set ok.
    		if (listener != null && !ok)
    			listener.onError(error) ;
    		
    		return null ;
	
		}
		
	}
	
	public void setListener(Listener listener) {
		
		this.listener = listener ;
		
	}
	
	public void fetch() {
		
		if (!downloading) {
			// Skipped while a download runs. The task's own check covers calls that pass this test
			// before the flag is set.
			new DownloadTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR) ;
		}
		
	}

}
