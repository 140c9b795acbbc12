/*
 * Performs form login and logout against the server through Apache HttpClient. It keeps one lazily
 * built client and one context, whose cookie store holds the session cookies. Login and logout
 * each run as a task on BackgroundTask's thread pool: login reports back through onPostExecute,
 * while logout calls the listener directly from doInBackground. After a successful login the
 * cookies are copied into the WebView CookieManager, and syncCookiesFromCookieManager copies
 * cookies the other way. An idle timer, reset before each request and also from outside, is
 * checked against a timeout read from the login response to decide whether the session has
 * expired.
 */
package com.accenture.vrmobile.auth;

import android.text.Html;
import android.webkit.CookieManager;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.model.AuthenticationException;
import com.accenture.vrmobile.model.Result;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class BaseAuth {

    public interface BaseAuthListener {
        void onBaseLoginResult(Result<String> result);
        void onBaseLogoutError(Exception ex);
        void onBaseLogoutSuccess();
    }

    /**
     * Only the latest login task is kept, so cancelPendingLogin can cancel only that one.
     */
    private LoginTask loginTask;
	private BaseAuthListener listener = null;
	/**
	 * Session idle limit in seconds. It is 1500 until a login response supplies its own value in
	 * minutes.
	 */
	private int timeoutSeconds = 25 * 60;
    /**
     * Zero until the first request, so isSessionExpired returns true before any request has been
     * sent.
     */
    private long lastRequestTime = 0;

	/**
	 * Both are reset at the start of each login and after a logout. They are filled only by a
	 * login that gets status 200.
	 */
	private String cookieHeader = null;
	private List<Cookie> cookies = null;
	private CookieStore cookieStore = null;
	private HttpContext httpContext = null;
	private HttpClient httpClient = null;

	public BaseAuth() {}

    public synchronized void cancelPendingLogin() {
        if (loginTask != null) {
            loginTask.cancel(true);
        }

    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * The long product keeps large timeouts from overflowing int. With the default 1500 s, the
     * session counts as expired once more than 1,500,000 ms have passed since lastRequestTime.
     */
    public boolean isSessionExpired() {
        return (System.currentTimeMillis() - lastRequestTime) > (timeoutSeconds * 1000L);
    }

    public void markRequestTime() {
        lastRequestTime = System.currentTimeMillis();
    }

    public void setListener(BaseAuthListener listener) {
		this.listener = listener;
	}

	/**
	 * Each call starts a new task and replaces loginTask; an earlier task is not cancelled here.
	 */
	public synchronized void login(String username, String password) {
        loginTask = new LoginTask();
		loginTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, username, password);
	}

	/**
	 * With notifyListener false, the request and the cookie reset still run but no callback is
	 * made.
	 */
	public synchronized void logout(boolean notifyListener) {
		LogoutTask task = new LogoutTask();
		task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, notifyListener);
	}

	/**
	 * Created once and reused. Each call also logs the names and paths of the cookies currently in
	 * the store.
	 */
	public HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = VRMobileUtils.createHttpClient();
		}

		logExistingCookies();
		return httpClient;
	}
	
	/**
	 * The cookie store is created together with the context and registered on it under
	 * ClientContext.COOKIE_STORE, so requests run with this context keep their response cookies
	 * there. cookieStore stays null until this method first runs.
	 */
	public HttpContext getHttpContext() {
		if (httpContext == null) {
			httpContext = new BasicHttpContext();
			cookieStore = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}

		return httpContext;
	}

    /**
     * Copies the cookies the WebView holds for the URL's host into the HttpClient store, so the
     * HTTP client sends them too. Any failure, such as a malformed URL, is logged, and the store
     * keeps whatever cookies were added before it.
     */
    public void syncCookiesFromCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            Logger.debug("BaseAuth", "syncCookiesFromCookieManager: cookieManager is null");
            return;
        }

        try {
            CookieStore cookieStore = (CookieStore) getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
            RFC2109Spec cookieSpec = new RFC2109Spec();
            URL u = new URL(url);
            String cookieHeader = cookieManager.getCookie(u.getHost());
            Logger.debug("BaseAuth", "syncCookiesFromCookieManager: cookieHeader present: " + (cookieHeader != null));
            if (cookieHeader == null) {
                return;
            }

            int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
            CookieOrigin cookieOrigin = new CookieOrigin(u.getHost(), port, "/", false);
            // CookieManager returns a string such as "a=1; b=2". Each part is parsed as its own
            // set-cookie header against an origin of this host and port with path "/".
            String[] cookieParts = cookieHeader.split(";");
            for (String s : cookieParts) {
                List<Cookie> parsed = cookieSpec.parse(new BasicHeader("set-cookie", s), cookieOrigin);
                for (Cookie cookie : parsed) {
                    cookieStore.addCookie(cookie);
                    Logger.debug("BaseAuth", "syncCookiesFromCookieManager: added cookie: "+cookie.getName());
                }
            }
        } catch (Exception e) {
            Logger.error("BaseAuth", "syncCookiesFromCookieManager exception: "+e);
        }
    }

    private void logExistingCookies()
	{
		if (cookieStore == null) {
			return;
		}

        List<Cookie> cookies = cookieStore.getCookies();
		
		for (int i = 0; i < cookies.size(); ++i) {
			Cookie cookie = cookies.get(i);
			Logger.debug("BaseAuth", "existing cookie[" + i + "]: " + cookie.getName() + "; path=" + cookie.getPath());
		}
	}

	/**
	 * Scans the body line by line for key=value lines. A teematimeout line sets timeoutSeconds
	 * from minutes; e.g. "teematimeout=30" gives 1800. A USER_NAME line returns its HTML-decoded
	 * value and ends the scan, so a timeout line after it is never read. Lines that split on '='
	 * into other than two parts are skipped. A non-numeric timeout throws NumberFormatException to
	 * the caller. Returns null when there is no USER_NAME line.
	 */
	private String parseLoginResponse(String entityAsString) {
		String[] lines = entityAsString.split("\n");
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i].trim();
			if (line.startsWith("teematimeout")) {
				String[] token = line.split("=");
				if (token.length == 2) {
					this.timeoutSeconds = Integer.parseInt(token[1].trim());
					Logger.debug("BaseAuth", "server timeout from login response: " + this.timeoutSeconds);
					this.timeoutSeconds *= 60;
				}
			}
			else if (line.startsWith("USER_NAME")) {
				String[] token = line.split("=");
				if (token.length == 2) {
					String userName = Html.fromHtml(token[1].trim()).toString();
					Logger.debug("BaseAuth", "user name from login response: " + userName);
					return userName;
				}
			}
		}
		
		return null;
	}

	private class LoginTask extends BackgroundTask<String, Void, Result<String>> {
		@Override
		protected Result<String> doInBackground(String... params) {
			Result<String> result = new Result<String>();
			
			if (params.length > 0) {
				// Reset before the request so that a failed attempt keeps no cookies from an
				// earlier login.
				cookies = null;
				cookieHeader = null;
				String username = params[0];
				String password = params[1];

                String loginUrl = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/LoginNativeUser.do?");

				Logger.debug("BaseAuth", "sending login request to " + loginUrl);

				try {

                    String loginRequestParams = "j_username=" + URLEncoder.encode(username, "UTF-8") +
                            "&j_password=" + URLEncoder.encode(password, "UTF-8");

					HttpClient httpClient = getHttpClient();
					HttpPost httpPost = new HttpPost(loginUrl);
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(new StringEntity(loginRequestParams, "UTF-8"));

                    // A cancel that arrives before the request is sent makes this return null
                    // instead of a Result.
                    if (isCancelled()) {
                        return null;
                    }
                    // The idle timer counts from the moment the login request is sent.
                    markRequestTime();
					// getHttpContext here also creates cookieStore if it is missing, and the 200
					// branch below reads it.
					HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost, getHttpContext());
					StatusLine statusLine = response.getStatusLine();
					Logger.debug("BaseAuth", "login response status " + statusLine.toString());
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						cookies = cookieStore.getCookies();

						for (int i = 0; i < cookies.size(); ++i) {
							Cookie cookie = cookies.get(i);

							// The cookies make a "name=value; name=value" header, which is copied
							// into CookieManager for the login URL.
							if (i == 0) {
								cookieHeader = "";
							}
							
							// Joins the cookies as name=value pairs separated by "; "; e.g.
							// cookies A=1 and B=2 give "A=1; B=2".
							cookieHeader += cookie.getName() + "=" + cookie.getValue();

							if (i < cookies.size() - 1) {
								cookieHeader += "; ";
							}
						}
                        // Sets the same header for the login URL so the WebView shares the HTTP
                        // client's session.
                        CookieManager.getInstance().setCookie(loginUrl, cookieHeader);
                        Logger.debug("BaseAuth", "cookies set: " + cookies.size());

						// The body is read as text and the rest of the entity is consumed so the
						// connection can be reused.
						String responseBody = EntityUtils.toString(response.getEntity());
						response.getEntity().consumeContent();
						
						String serverUserName = parseLoginResponse(responseBody);

						// user name should be null if server response doesn't give a user name
				        if (serverUserName == null) {
				        	Logger.error("BaseAuth", "login failed, no username from server");
				        }
				        // Success
				        else {
							result.setValue(serverUserName);
						}
					}
					else {
						// The body is discarded before the status code and status line are
						// reported as the error.
						response.getEntity().consumeContent();
						result.setError(new AuthenticationException(
								statusLine.getStatusCode(),
								statusLine.toString()
						));
					}
				}
				catch (Exception x) {
					Logger.error("BaseAuth", "exception during login: " + x.toString(), x);
					// Status 0 with an empty message marks failures that have no HTTP status, such
					// as network errors or a timeout value that cannot be parsed.
					result.setError(new AuthenticationException(0, ""));
				}
			}
				
			return result;
		}
		
		@Override
        protected void onPostExecute(Result<String> result) {
			if (listener != null) {
				listener.onBaseLoginResult(result);
			}
		}
	}
	
	private class LogoutTask extends BackgroundTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// sendEvents is true when the task runs with no argument.
			boolean sendEvents = true;
			if (params.length > 0) {
				sendEvents = params[0];
			}

            String logoutUrl = AppManager.getInstance().getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/Logout.do?");
			
			Logger.debug("BaseAuth", "sending logout request to " + logoutUrl);
			
			try {
				URL pageUsed = new URL(logoutUrl);
				// A port of -1 from the URL passes into HttpHost, which treats it as the scheme's
				// default port.
				HttpHost target = new HttpHost(pageUsed.getHost(), pageUsed.getPort(), pageUsed.getProtocol());
				
				markRequestTime();
				HttpGet httpGet = new HttpGet(logoutUrl);

				HttpResponse response = FirebasePerfHttpClient.execute(getHttpClient(), target, httpGet, getHttpContext());

				StatusLine statusLine = response.getStatusLine();
				response.getEntity().consumeContent();
				Logger.debug("BaseAuth", "logout response status " + statusLine.toString());
				// Local cookie state is cleared for any HTTP response, success or not; only an
				// exception leaves the cookies in place.
				cookieStore.clear();
				cookies = null;
				cookieHeader = null;

				// The listener is called here in doInBackground, not in an onPostExecute.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					if (listener != null && sendEvents) {
						listener.onBaseLogoutSuccess();
					}
				}
				else {
					if (listener != null && sendEvents) {
						listener.onBaseLogoutError(new AuthenticationException(
								statusLine.getStatusCode(),
								statusLine.toString()
						));
					}
				}	
			}
			catch (Exception x) {
				Logger.error("BaseAuth", "exception during logout: " + x.toString(), x);

				if (listener != null && sendEvents) {
					listener.onBaseLogoutError(x);
				}
			}
	        		
			return null;
		}
	}
}
