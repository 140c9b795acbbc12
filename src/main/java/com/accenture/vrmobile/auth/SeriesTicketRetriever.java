package com.accenture.vrmobile.auth;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Utility to retrieve the list of series tickets from the server.
 */
public final class SeriesTicketRetriever {
	
	private SeriesTicketListener listener = null;
	/**
	 * Set inside the task and cleared in its finally block; fetchSeriesTickets reads it to skip
	 * starting a new task.
	 */
	private boolean downloading = false;
	
	/**
	 * Set a series ticket list listener.
	 * @param listener
	 */
	public void setListener(SeriesTicketListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Start series ticket list downloading.
	 */
	public void fetchSeriesTickets() {
		// Runs on the serial executor, so queued fetches execute one after another.
		if ( !downloading ) new SeriesTicketTask().executeOnExecutor( BackgroundTask.SERIAL_EXECUTOR );
	}
	
	private class SeriesTicketTask extends BackgroundTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				if ( downloading ) {
					Logger.debug("SeriesTicketRetriever", "series tickets are already downloading");
				} else {
					downloading = true;
					
					String urlStr = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/webapi/rest/ticket/serialtickets?authtoken=");
					
					HttpClient httpClient = AppManager.getInstance().getAccount().getServerSessionHttpClient();
			    	String sessionToken = AppManager.getInstance().getAccount().getSessionToken();

			    	// Without a session token no request is sent and the listener gets
			    	// onError(null).
			    	if ( sessionToken != null ) {
		    			sessionToken = URLEncoder.encode(sessionToken, "UTF-8");
		    			urlStr += sessionToken; 

		    			HttpGet request = new HttpGet(urlStr);
		    			request.setHeader("Content-Type", "application/x-www-form-urlencoded");

		    			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request, AppManager.getInstance().getAccount().getServerSessionHttpContext() );
		    			StatusLine status = response.getStatusLine();
		    			Logger.debug("SeriesTicketRetriever", "station list response status " +status.toString());

		    			// Any status other than 200 is reported without an exception and the body
		    			// is not read.
		    			if ( status.getStatusCode() != HttpStatus.SC_OK ) {
		    				if ( listener != null ) listener.onError(null);
		    			} else {
		    				String data = EntityUtils.toString(response.getEntity(), "UTF-8");
		    				if ( data != null ) {
		    					if ( listener != null ) listener.onSuccess(data);
		    				}
		    			}
			    	} else {
			    		if ( listener != null ) listener.onError(null);
			    	}
				}
				// Normal paths end here; the finally block still clears the flag.
				return null;
			} catch (Exception e ) {
			    if ( listener != null ) listener.onError(e);
			} finally {
				// Cleared on every exit, including the already-downloading branch.
				downloading = false;
			}
			
			// Reached only after an exception, which the listener has had
			return null;
		}
		
	}
	
	/**
	 * Series ticket list listener.
	 */
	public interface SeriesTicketListener {
		
		/**
		 * Series ticket list successfully downloaded and read from server.
		 * @param data The series ticket list as string.
		 */
		public void onSuccess(String data);
		
		/**
		 * Series ticket list downloading failed.
		 * @param e Exception causing the failure, or null.
		 */
		public void onError(Exception e);
	}

}
