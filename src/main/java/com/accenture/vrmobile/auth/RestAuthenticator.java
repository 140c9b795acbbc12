/*
 * Logs a user in and out of a REST server with Apache HttpClient and reports results through an
 * AuthListener. Each request runs on a BackgroundTask. login starts a LoginTask that posts
 * form-encoded credentials using the client and context from getHttpClient and getHttpContext. On
 * HTTP 200 it joins the cookies gathered in the context's cookie store into a header string and
 * parses the JSON body into a LoginResult. logout starts a LogoutTask that sends the account's
 * session token to the logout endpoint and then drops the stored cookie state. The cookie store
 * exists only after getHttpContext has run, which the login request does.
 */
package com.accenture.vrmobile.auth;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.model.AuthenticationException;
import com.accenture.vrmobile.model.Result;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for REST authentication and handling cookies.
 */
public final class RestAuthenticator {
	/**
	 * The most recent login task; each login call replaces it, so cancelLogin reaches only the
	 * last one started.
	 */
	private LoginTask loginTask;
	private AuthListener listener = null;
	/**
	 * Cookies from the last successful login joined as "name=value; name=value"; reset to null
	 * when each login starts and after logout.
	 */
	private String cookieHeader = null;
	private List<Cookie> cookies = null;
	/**
	 * Created together with httpContext and attached to it, so cookies set by server responses
	 * land here.
	 */
	private CookieStore cookieStore = null;
	private HttpContext httpContext = null;
	private HttpClient httpClient = null;
	
	/**
	 * Cancel the login process.
	 */
	public synchronized void cancelLogin() {
		// Does nothing if no login has started; a task already past its isCancelled check still
		// sends its request.
		if ( loginTask != null ) loginTask.cancel(true);
	}
	
	/**
	 * Set a REST authentication listener.
	 * @param listener
	 */
	public void setListener(AuthListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Set login credentials and start REST login.
	 * @param name
	 * @param password
	 */
	public synchronized void login(String name, String password) {		
		loginTask = new LoginTask();
		// Parameters are passed in the order LoginTask reads them: params[0] is the name,
		// params[1] the password.
		loginTask.executeOnExecutor( BackgroundTask.THREAD_POOL_EXECUTOR, name, password );
	}
	
	public synchronized void logout(boolean notifyUi) {
		// notifyUi travels as the single task parameter; false runs the logout without any
		// listener callback.
		new LogoutTask().executeOnExecutor( BackgroundTask.THREAD_POOL_EXECUTOR, notifyUi );
	}
	
	public HttpClient getHttpClient() {
		// The client is created on the first call and reused for every later login.
		if ( httpClient == null ) httpClient = VRMobileUtils.createHttpClient();
		logCookies();
		return httpClient;
	}
	
	public HttpContext getHttpContext() {
		// The first call creates the context and store together; later calls return the same
		// context, so cookies persist between requests.
		if ( httpContext == null ) {
			httpContext = new BasicHttpContext();
			cookieStore = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		return httpContext;
	}
	
	private void logCookies() {
		if ( cookieStore == null ) return;
		
		List<Cookie> cookies = cookieStore.getCookies();
		for ( int i=0; i < cookies.size(); i++ ) {
			Cookie cookie = cookies.get(i);
			Logger.debug("RestAuth", "existing cookie["+i+"]: "+cookie.getName()+"; path="+cookie.getPath());
		}
	}

	/**
	 * Returns null when "type" is not "LoginResult" or when any required field is missing, because
	 * getString then throws JSONException; for example {"type":"Other"} gives null.
	 */
	private LoginResult parseLoginResult(String jsonData) {
		try {
			JSONObject json = new JSONObject(jsonData);
			if ( !json.getString("type").equals("LoginResult") ) return null;
			
			JSONObject data = json.getJSONObject("data");
			final String firstName = data.getString("firstName");
			final String lastName = data.getString("lastName");
			final String userId = data.getString("id");
			final String authToken = data.getString("authtoken");

			return new LoginResult(firstName, lastName, userId, authToken);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private class LogoutTask extends BackgroundTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// Whether the listener is notified; defaults to true.
			boolean notifyUi = true;
			if ( params.length > 0 ) notifyUi = params[0];
			
			// The resolved URL ends in "authtoken=", so the encoded token is appended directly;
			// with no token the parameter stays empty.
			String urlStr = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/webapi/rest/user/logout?authtoken=");
			
			Logger.debug( "RestAuth", "sending logout request to "+urlStr);
			
			try {
				// Logout uses the account's session client and context rather than this class's
				// own client.
				HttpClient httpClient = AppManager.getInstance().getAccount().getServerSessionHttpClient();
		    	String authToken = AppManager.getInstance().getAccount().getSessionToken();

		    	if ( authToken != null ) {
					// Encoding keeps characters such as '+' or '&' in the token from changing the
					// query string.
					authToken = URLEncoder.encode(authToken, "UTF-8");
					urlStr += authToken;
		    	}
				
				HttpGet request = new HttpGet(urlStr);
				request.setHeader("Content-Type", "application/x-www-form-urlencoded"); 

			    HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request, AppManager.getInstance().getAccount().getServerSessionHttpContext() );
				StatusLine status = response.getStatusLine();
			    // Consuming the entity releases the connection so the client can reuse it.
			    response.getEntity().consumeContent();
				Logger.debug( "RestAuth", "logout response status " +status.toString());
				
				// Local cookie state is dropped whatever the status code, before the success or
				// error callback.
				cookieStore.clear();
				
				cookies = null;
				cookieHeader = null;
				
				if ( status.getStatusCode() == HttpStatus.SC_OK ) {
					if ( listener != null && notifyUi ) listener.onLogoutSuccess();
				} else {
					// A non-200 logout is reported through onLogoutError with the status code.
					if ( listener != null && notifyUi ) listener.onLogoutError(new AuthenticationException(status.getStatusCode(), status.toString()));
				}
				
			} catch (Exception e) {
				// Any exception is reported through onLogoutError; if it is thrown before the
				// clear above, the cookie state is kept.
				Logger.error( "RestAuth", "exception during logout: "+e.toString(), e);
				if ( listener != null && notifyUi ) listener.onLogoutError(e);
			}
			
			return null;
		}
		
	}
	
	private class LoginTask extends BackgroundTask<String, Void, Result<LoginResult>> {

		@Override
		protected Result<LoginResult> doInBackground(String... params) {
			Result<LoginResult> result = new Result<LoginResult>();
			// With no parameters the Result is returned as constructed, with neither value nor
			// error set; with parameters, both a name and a password must be present.
			if ( params.length > 0 ) {
				// Cleared before sending, so a failed login leaves no header from an earlier
				// session.
				cookies = null;
				cookieHeader = null;
				
				String name = params[0];
				String pwd = params[1];
				
				String urlStr = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/webapi/rest/user/login");
				
				Logger.debug( "RestAuth", "REST login request to "+urlStr);
				
				try {
					// For name "a b" and password "x&y" the body is
					// "username=a+b&password=x%26y&source=".
					String payload = "username=" + URLEncoder.encode(name, "UTF-8") +
							"&password=" + URLEncoder.encode(pwd, "UTF-8") + 
							"&source=";
					
					
					HttpClient httpClient = getHttpClient();
					HttpPost request = new HttpPost(urlStr);
					request.setHeader("Content-Type", "application/x-www-form-urlencoded");
					
					request.setEntity( new StringEntity(payload, "UTF-8") );

					// Last cancellation check; once the request is sent it runs to completion.
					// A cancelled task yields null instead of a Result.
					if ( isCancelled() ) return null;
					
					// Passing getHttpContext() also creates cookieStore on the first login, which
					// the success branch below reads.
					HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request, getHttpContext());
					StatusLine status = response.getStatusLine();
					Logger.debug("RestAuth", "REST login response status " +status.toString());
					
					if ( status.getStatusCode() == HttpStatus.SC_OK ) {
						
				        cookies = cookieStore.getCookies();
				        for (int i = 0; i < cookies.size(); i++) {
				        	Cookie cookie = cookies.get(i);

				        	// cookieHeader starts as null, so the first cookie resets it to "";
				        	// cookies A=1 and B=2 give "A=1; B=2", and with no cookies it stays
				        	// null.
				        	if ( i == 0 ) cookieHeader = "";
				        	cookieHeader += cookie.getName() + "=" + cookie.getValue();
				        	if ( i < cookies.size()-1 ) cookieHeader += "; ";
				        }
				        Logger.debug("RestAuth", "cookies: "+cookies.size());

					    // The body is read fully into a string before the entity is consumed.
					    LoginResult data = parseLoginResult(EntityUtils.toString(response.getEntity()));
					    response.getEntity().consumeContent();					    
					    
						if ( data == null ) {
							Logger.error("RestAuth", "REST login failed, invalid response from server");
							// Status 0 marks failures that did not come from an HTTP status.
							result.setError( new AuthenticationException(0, "REST login failed, invalid response from server") );
						} else {
							result.setValue(data);
						}
						
					} else {
						result.setError( new AuthenticationException(status.getStatusCode(), status.toString()) );
					}
					
				} catch (Exception e) {
					Logger.error("RestAuth", "exception during REST login: "+e.toString(), e);
					// The cause is only logged; the listener sees status 0 with an empty message.
					result.setError( new AuthenticationException(0, "") );
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Result<LoginResult> result) {
		    // Success and failure both arrive here, so the listener must check whether the Result
		    // holds a value or an error.
		    if ( listener != null ) listener.onLoginResult(result);
		}
	}
	
	public interface AuthListener {
		public void onLoginResult(Result<LoginResult> result);
		public void onLogoutError(Exception e);
		public void onLogoutSuccess();
	}
	
	/**
	 * Non-static inner class; the first and last names are stored, but only the id and token have
	 * getters.
	 */
	public class LoginResult {
		
		private final String firstName;
		private final String lastName;
		private final String userId;
		private final String authToken;
		
		public LoginResult(String fName, String lName, String id, String token) {
			firstName = fName;
			lastName = lName;
			userId = id;
			authToken = token;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public String getAuthToken() {
			return authToken;
		}
				
	}
}
