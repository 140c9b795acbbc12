/*
 * Hosts the app's web pages in one CustomWebView and turns page navigation into native behaviour.
 * onCreate looks up the views, then initWebView installs a WebViewClient and a WebChromeClient.
 * Their callbacks inspect each URL to lock or unlock the side drawers, hand phone, messaging and
 * foreign links to other apps, record search errors in AppManager, finish or switch activities,
 * and start ticket downloads after an order confirmation. openIntentContent then picks the first
 * page from the launching intent. openInWebView, openTicketSearch and openSeriesSearch resolve URL
 * templates through the session, copy auth cookies with syncCookies, and then load or POST. The
 * loading and showingError flags together decide whether the page is dimmed and touch-blocked, and
 * the back key closes drawers before walking the WebView history.
 */
package com.accenture.vrmobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.auth.TicketSync;
import com.accenture.vrmobile.util.CustomWebView;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VrUrls;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.util.EncodingUtils;

/**
 * Main activity of the application. This activity consists of a menu bar that is
 * always on top and a content view, i.e. {@link WebView}.
 */

public class MainActivity extends BaseActivity implements CustomWebView.Listener {

	/**
	 * Holds the drawer lock decided for the last started page. goBackInHistory sets it true again,
	 * and it is passed to setActionBarButtonsVisible.
	 */
	private Boolean drawerUnlocked = true;
	private CustomWebView webView;
	private ProgressBar progressBar;
	private TextView errorText;
	/**
	 * Doubles as an in-progress flag. Zero means no load is running, so the next progress callback
	 * starts a new load cycle.
	 */
	private long loadStartTime;
	/**
	 * True while the error text is shown. Together with loading it keeps the WebView dimmed and
	 * ignoring touches.
	 */
	private boolean showingError;
	/**
	 * Static, so the reflective lookup is done once and shared by every instance of this activity.
	 */
	private static Method setAlphaMethod; // setAlpha method is available only in the API level 11 or above.
	/**
	 * Cleared again when SeatSearchResult.do starts. isHistoryEntryAllowed reads it to choose
	 * which search page to reload when going back from a search result.
	 */
	private boolean ticketSearchStarted=false;			// Set when a journey search page starts loading
	/**
	 * Captured in onPageFinished from URLs containing hintakalenteri_mobi. While it is set, a
	 * finished JourneySearch.do ends the activity with NoResults, and started SearchResult.do URLs
	 * get native parameters appended. A welcome page reloads it once and then clears it.
	 */
	private String savedSearchUrl=null;     // Url to return to if a search fails

	@Override
	protected void initContent() {
		// The layout must contain webViewMain, progressBar_loadUrl and textView_webErrorText,
		// which onCreate looks up by id.
		setContentView(R.layout.activity_menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug("MainActivity", "onCreate: http.proxyHost="
				+ System.getProperty("http.proxyHost"));
		Logger.debug("MainActivity", "onCreate: http.proxyPort="
				+ System.getProperty("http.proxyPort"));
		webView = (CustomWebView) findViewById(R.id.webViewMain);
		// Registering as listener routes searches started inside the page to openSearchTickets.
		webView.setListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar_loadUrl);
		// Tints the indeterminate spinner by multiplying its drawable with a fixed colour.
		progressBar.getIndeterminateDrawable().setColorFilter(
				0xff57a50b, PorterDuff.Mode.MULTIPLY);
		errorText = (TextView) findViewById(R.id.textView_webErrorText);

		// Must run before openIntentContent, so the clients and settings are in place before the
		// first URL is loaded.
		initWebView();

		// Check if we were called from a search or a link.
		openIntentContent();

		Log.d("MainActivity", "MAIN ACTIVITY STARTED");
	}

	/**
	 * Opens the content requested by the launching intent.
	 */
	private void openIntentContent() {
		// Branch order matters. The search actions are tested before any host check, so their data
		// string is always POSTed as a search body and never treated as a link.
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				// Called from a search
				openTicketSearch(data.toString());
			} else if (Intent.ACTION_SEARCH_LONG_PRESS.equals(intent.getAction())) {
				// Called from a search
				openSeriesSearch(data.toString());
			}
			else if (isAppLink(data)) {
				// Called from a link
				openInWebView(data.toString());
			} else {
				// Open external links outside the app
				startActivity(new Intent(Intent.ACTION_VIEW, data));
				// Finishing keeps an empty activity from staying behind the external viewer.
				finish();
			}
		}
		 else {
			// No intent data exists, i.e. user pressed app icon
			openInWebView(VrUrls.offersUrlAlias);
		}
	}

	/**
	 * A URI counts as in-app when the session's URL resolver recognises it as an HTTP or HTTPS
	 * host, when VrUrls matches the station-info or press-release host, or when its host is
	 * partner.example or a subdomain of it. For example, a.partner.example passes and
	 * xpartner.example does not. A null host skips the last test.
	 */
	private boolean isAppLink(Uri data) {
		String link = data.toString();
		String host = data.getHost();
		return AppManager.getInstance().getUrlResolver().isHttpHost(link)
				|| AppManager.getInstance().getUrlResolver().isHttpsHost(link)
				|| VrUrls.isStationInfoHost(link)
				|| VrUrls.isPressReleaseHost(link)
				|| (host != null && (host.equals("partner.example")
						|| host.endsWith(".partner.example")));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// All clients and settings below are applied before any load, because onCreate calls this
		// before openIntentContent.
		webView.requestFocusFromTouch();
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		webView.setWebViewClient(new WebViewClient() {

			/**
			 * Overridden to handle Tel and sms links within the webview.
			 */

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself. Phone and
				// messaging schemes, and any URL with a path segment starting with '+', are handed
				// to another app.
				if (url.contains("/+") || url.startsWith("tel:") || url.startsWith("sms:")
						|| url.startsWith("smsto:") || url.startsWith("mms:")
						|| url.startsWith("mmsto:")) {
					String target = url;
					if (url.contains("/+")) { // phone number given as a path
						String telno = url.substring(url.indexOf("/+") + 1);
						if (telno.contains("-")) {
							telno = telno.replace("-", "");
						}
						target = "tel:" + telno;
					}
					Logger.debug("MainActivity", "startedWith: " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
					startActivity(intent);
					return true;
				} else if (url.contains("trainmap.example")) {

					// keep only the lang parameter
					String basePart = "https://trainmap.example/?lang=";
					// When "?lang=" is absent, indexOf gives -1 and begin becomes 5, so the test
					// against 6 loads the map with an empty lang value. For ...?lang=fi&x=1,
					// everything after ?lang= is kept, including &x=1.
					int begin = url.indexOf("?lang=") + 6;
					String substring = begin < 6 ? "" : url.substring(begin);
					url = basePart + substring;
					view.loadUrl(url);
					return true;
				}

				// A welcome path leaves the activity: it goes to activity 1005, or finishes when
				// 1005 is where this one came from. The break only ends the loop, so the URL still
				// falls through to the host checks below.
				for (int i = 0; i < VrUrls.welcomePaths.length; i++) {
					if (url.contains(VrUrls.welcomePaths[i])) {
						if (previousActivityId != 1005) {
							navigateToActivity(1005);
						} else {
							finish();
						}
						break;
					}
				}

				String urlPath = Uri.parse(url).getPath();
				String urlHost = Uri.parse(url).getHost();
				// Any other URL with a host and a path is sent to an external viewer, unless its
				// host ends in partner.example, it is an order confirmation path, or the resolver
				// or VrUrls recognises it. Unlike isAppLink, the host suffix test here has no
				// leading dot.
				if (urlHost != null
						&& !urlHost.endsWith("partner.example")
						&& urlPath != null
						&& !urlPath
						.endsWith("vrmobiili/OrderConfirmation.do")
						&& !urlPath
							.contains("vrmobiili/OrderConfirmationSeriesReservation.do")
						&& !AppManager
								.getInstance().getUrlResolver().isHttpHost(url)
						&& !AppManager.getInstance().getUrlResolver().isHttpsHost(url)
						&& !VrUrls.isStationInfoHost(url)
						&& !VrUrls.isPressReleaseHost(url))
				{
					// Open external links outside the app
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}
				// False lets the WebView load the URL normally.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.error("MainActivity", "WebView error: " + description);
				// The error stays shown, and the page blocked, until onProgressChanged starts the
				// next load and calls showError(null).
				showError(description);

				if (errorCode == 503) {
					AppManager.getInstance().error = SearchError.ServiceUnavailable;
					navigateToActivity(1005);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
								
				// The URL is saved before the JourneySearch.do check, so that check only fires
				// once a hintakalenteri_mobi page has finished in this activity.
				if (url.contains("hintakalenteri_mobi")) {
					savedSearchUrl = url;  // Store search url to return back to it if some error occur.
				}
				// In case of error inside a search
				if (url.contains("JourneySearch.do") && savedSearchUrl!=null){
					AppManager.getInstance().error = SearchError.NoResults;
					finish();
				}

					Logger.debug("MainActivity", "onPageFinished: " + url);
					// Locally stored ticket pages under the app's files/tickets directory raise
					// screen brightness.
					if(url.contains("/data/data/com.accenture.vrmobile/files/tickets/")){
						// Set the full brightness of the screen
						VRMobileUtils.setFullBrightness(getWindow());
					}

					// Repeats the lock decision from onPageStarted now that the page has finished.
					// Unlike onPageStarted, this does not update drawerUnlocked.
					if (!isSideMenuAllowed(url)) {
						rightDrawerOpen = false;
						leftDrawerOpen = false;
						drawerLayout.setDrawerLockMode(1); // locked closed
						leftActionButton.setVisibility(View.INVISIBLE);
						rightActionButton.setVisibility(View.INVISIBLE);
					} else {
						drawerLayout.setDrawerLockMode(0); // unlocked
						leftActionButton.setVisibility(View.VISIBLE);
						rightActionButton.setVisibility(View.VISIBLE);
					}

					// The first matching error path maps a query flag to a SearchError, checked in
					// the order below, with NoResults as the default, and then finishes the
					// activity. For example, ...?stationsNoMatch=true gives StationMatch.
					for (int i = 0; i < VrUrls.errorPaths.length; i++) {
						if (url.contains(VrUrls.errorPaths[i])) {
							if (url.contains("campaignCodeErr=true")) {
								AppManager.getInstance().error = SearchError.CampaignCode;
							} else if (url.contains("incorrectSeriesNumber=true")) {
								AppManager.getInstance().error = SearchError.OrderNumber;
							} else if (url.contains("stationsNoMatch=true")) {
								AppManager.getInstance().error = SearchError.StationMatch;
							} else if (url.contains("wrongDateTime=true")) {
								AppManager.getInstance().error = SearchError.InvalidDate;
							} else if (url.contains("seriesReservationsTooFewLeft=true")) {
								AppManager.getInstance().error = SearchError.TooFewSeatsLeft;
							} else {
								AppManager.getInstance().error = SearchError.NoResults;
							}

							finish();
							break;
						}
					}

					for (int i = 0; i < VrUrls.welcomePaths.length; i++) {
						if (url.contains(VrUrls.welcomePaths[i])) {
							// A saved search URL takes priority and is reloaded once, then
							// cleared, so a second welcome page navigates away or finishes
							// instead.
							if (savedSearchUrl!=null) {
								webView.loadUrl(savedSearchUrl); // restore saved url
								savedSearchUrl=null;
							
							} else if (previousActivityId != 1005) {
								navigateToActivity(1005);
							} else {
								finish();
							}
							break;
						}
					}

					// Seat search paths go to activity 1006, or finish when that is the activity
					// this one came from.
					for (int i = 0; i < VrUrls.seatSearchPaths.length; i++) {
						if (url
								.contains(VrUrls.seatSearchPaths[i])) {
							if (previousActivityId != 1006) {
								navigateToActivity(1006);
							} else {
								finish();
							}
							break;
						}
					}

					if (Uri.parse(url).getPath() != null) {
						// onPageStarted also fetches series tickets and downloads the ticket list
						// for this URL, so a series confirmation triggers both at start and again
						// at finish.
						if (url.contains("vrmobiili/OrderConfirmationSeriesReservation.do")) {
							AppManager.getInstance().getSeriesTicketRetriever().fetchSeriesTickets();
							TicketSync ticketSync = AppManager.getInstance()
									.getTicketSync();
							ticketSync.setListener(MainActivity.this);
							ticketSync
									.downloadTicketList(
											"$SCHEME://$TEEMA_SERVER/vrmobiili/OrderSyncList.do?request_locale=$LANG",
											true);
						}
					}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("MainActivity", "onPageStarted: " + url);
                // Records the URL and logs it to Crashlytics at error level, so crash reports show
                // the last page started.
                Crashlytics.setString("onPageStarted_url", url);
				Crashlytics.log(Log.ERROR, "MainActivity", "onPageStarted: " + url);
				if (url != null) {
					// Null action buttons are only logged. The lock decision is still stored in
					// drawerUnlocked and applied below through setActionBarButtonsVisible.
					if (!isSideMenuAllowed(url)) {
						Crashlytics.log(Log.ERROR, "MainActivity", "LOCK_MODE_LOCKED_CLOSED, both drawers set to invisible ");
						rightDrawerOpen = false;
						leftDrawerOpen = false;
						drawerLayout.setDrawerLockMode(1); // locked closed
						if (leftActionButton == null) {
							Crashlytics.log(Log.ERROR, "MainActivity", " LOCK_MODE_LOCKED_CLOSED, mButtonActionBarLeft is NULL ");
						}
						if (rightActionButton == null) {
							Crashlytics.log(Log.ERROR, "MainActivity", " LOCK_MODE_LOCKED_CLOSED, mButtonActionBarRight is NULL ");
						}
						drawerUnlocked = false;
					} else {
						Crashlytics.log(Log.ERROR, "MainActivity", "LOCK_MODE_UNLOCKED, both drawers set to visible ");
						drawerLayout.setDrawerLockMode(0); // unlocked
						if (leftActionButton == null) {
							Crashlytics.log(Log.ERROR, "MainActivity", " LOCK_MODE_UNLOCKED, mButtonActionBarLeft is NULL ");
						}
						if (rightActionButton == null) {
							Crashlytics.log(Log.ERROR, "MainActivity", " LOCK_MODE_UNLOCKED, mButtonActionBarRight is NULL ");
						}
						drawerUnlocked = true;
					}

                    // Always update the visibility of action bar buttons as painting can occur after
                    // the actual load time which makes pre-painted actionbar buttons to be visible
                    setActionBarButtonsVisible(drawerUnlocked);

					String urlPath = Uri.parse(url).getPath();
					if (urlPath != null) {
						if (urlPath
								.contains("vrmobiili/OrderConfirmationSeriesReservation.do")) {
							AppManager.getInstance().getSeriesTicketRetriever().fetchSeriesTickets();
							Log.d("MainActivity", "series order confrimation url");
						}
					}

					// Plain and series order confirmations both start a ticket list download with
					// this activity as listener and show the rate-app dialog. Otherwise,
					// JourneySearch.do and SeatSearchResult.do set and clear ticketSearchStarted.
					if (urlPath != null && (urlPath
								.endsWith("vrmobiili/OrderConfirmation.do") || urlPath
                                .contains("vrmobiili/OrderConfirmationSeriesReservation.do"))) {
						Log.d("MainActivity", "order confrimation url");
						TicketSync ticketSync = AppManager.getInstance()
								.getTicketSync();
						ticketSync.setListener(MainActivity.this);
						ticketSync
								.downloadTicketList(
										"$SCHEME://$TEEMA_SERVER/vrmobiili/OrderSyncList.do?request_locale=$LANG",
										true);

						showRateAppDialog(true);
					} else if (url.contains("JourneySearch.do")) {
						ticketSearchStarted = true;
						Log.d("MainActivity","mTicketSearchStarted = true");
					}
					else if (url.contains("SeatSearchResult.do")) {
						ticketSearchStarted = false;
						Log.d("MainActivity", "mTicketSearchStarted = false");
					}
                }

				// Rebuilt on each call from the app version. Because the reloaded URL then
				// contains this string, the check below stops the reload from repeating.
				String nativeUrlParams = "?native=true&platform=an&appVersion=" + VRMobileUtils.getAppVersion();

				// For example, .../SearchResult.do is reloaded as
				// .../SearchResult.do?native=true&platform=an&appVersion=<version>, and that
				// reload fires onPageStarted again.
				if (url.contains("SearchResult.do") && savedSearchUrl!=null && !url.contains(nativeUrlParams)) {
					Log.d("MainActivity", "SearchResult.do");
					view.loadUrl(url + nativeUrlParams);
					//stop the rest of onPageStarted, the url above should force a new onPageStarted triggering
					return;
				}

				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// A certificate that fails the check is refused whatever name it is issued to.
				Logger.error("MainActivity", "onReceivedSslError: SslError: "
						+ error);
				handler.cancel();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The first progress callback of a load shows the spinner and clears any earlier
				// error. Progress 100 resets loadStartTime to zero, so the next load starts the
				// cycle again.
				if (loadStartTime == 0) {
					loadStartTime = System.currentTimeMillis();
					setLoading(true);
					showError(null);
					Logger.debug("MainActivity", "Starting to load url");
				}
				if (progress == 100) {
					Logger.debug("MainActivity",
							"Loaded url: " + webView.getUrl());
					loadStartTime = 0;
					setLoading(false);
				}
			}

			/**
			 * Listener to increase max AppCache size if needed.
			 */
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Doubles the AppCache quota while it is under 16 MiB, so 4 MiB grows to 8 MiB and
				// 12 MiB to 24 MiB. From 16 MiB on, the quota is kept as it is.
				if(quota < 1024 * 1024 * 16){
				    quotaUpdater.updateQuota(quota * 2);
				} else {
					quotaUpdater.updateQuota(quota);
				}
			}
		});
		webSettings.setDomStorageEnabled(true);

		// Caps the app cache at 8 MiB and stores it in the application's cache directory.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8); // Individual max size
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		Logger.debug("MainActivity", "App cache path is "
				+ appCachePath);
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		// Decide the WebSettings cache mode according to network state.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		int cacheMode;
		// Without a connected active network, cached copies are used even when stale, and the
		// network only when nothing is cached. The network state is read once here, so later
		// connectivity changes do not alter the mode.
		if (connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnected()) {
			cacheMode = WebSettings.LOAD_DEFAULT;
		} else {
			cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
		}
		webSettings.setCacheMode(cacheMode);
		Logger.debug("MainActivity",
				"WebSettings cache mode: " + cacheMode);

		webSettings.setSaveFormData(true);
		// Form data is remembered but passwords are not.
		webSettings.setSavePassword(false);

		webSettings.setDatabaseEnabled(true);
	}

	@Override
	protected void onResume() {
		Logger.debug("MainActivity", "onResume() called");
		super.onResume();
		Crashlytics.log(Log.ERROR, "MainActivity", "MainActivity onResume() called");
	}

	/**
	 * Loads the webView with the specified url using auth ticket (cookie).
	 * 
	 * @param urlTemplate
	 *            the url (possibly with resources)
	 */
	@Override
	protected void openInWebView(String urlTemplate) {
		// The side menu is selected with the unresolved template, while the load uses the resolved
		// URL. Cookies are copied before loadUrl so the request carries them. The spinner and
		// error text are shown again if their flags are still set.
		if (urlTemplate != null) {
			Logger.debug("MainActivity", "showWebContent(urlTemplate) called");

			// Select current category
			sideMenu.selectByUrl(urlTemplate);

			if (loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (showingError) {
				errorText.setVisibility(View.VISIBLE);
			}
			String url = session.getUrlResolver().resolveUrl(urlTemplate);

			// synchronize the cookies for the given URL.
			syncCookies(url, urlTemplate);
			Logger.debug("MainActivity", "Going to loadUrl : "
					+ url);
			webView.loadUrl(url);

		} else {
			Logger.error("MainActivity",
					"Trying to load a NULL url in WebView");
		}
	}

	/**
	 * Loads the journey search page using auth ticket (cookie)
	 * and POST data.
	 * Using postUrl method in order to perform post with post data.
	 * 
	 * @param searchItem
	 *            the post data
	 */
	@Override
	protected void openTicketSearch(String searchItem) {
		// Sends searchItem as the UTF-8 POST body to the journey search native URL. The same
		// template string drives the menu selection and the secure-URL test in syncCookies.
		if (searchItem != null) {
			Logger.debug("MainActivity", "showWebContent(urlTemplate) called");
			// Select current category
			sideMenu.selectByUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/JourneySearchNative.do?request_locale=$LANG");
			if (loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (showingError) {
				errorText.setVisibility(View.VISIBLE);
			}
			String url = session.getUrlResolver().getJourneySearchNativeUrl();
			syncCookies(url, "$SCHEME://$TEEMA_SERVER/vrmobiili/JourneySearchNative.do?request_locale=$LANG");
			Logger.debug("MainActivity", "Going to loadUrl : "	+ url);
			// Dims the page at once, instead of waiting for the first progress callback as
			// openInWebView does.
			setLoading(true);

			webView.postUrl(url, EncodingUtils.getBytes(searchItem, "utf-8"));

		} else {
			Logger.error("MainActivity",
					"Trying to load a NULL url in WebView");
		}
	}

	/**
	 * Loads the seat search result page using auth ticket (cookie)
	 * and POST data.
	 * Using postUrl method in order to perform post with post data.
	 * 
	 * @param searchItem
	 *            the post data
	 */
	@Override
	protected void openSeriesSearch(String searchItem) {
		// Works like openTicketSearch, but POSTs to the seat search result native URL.
		if (searchItem != null) {
			Logger.debug("MainActivity","showWebContent(urlTemplate) called");
			// Select current category
			sideMenu.selectByUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/SeatSearchResultNative.do?request_locale=$LANG");
			if (loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (showingError) {
				errorText.setVisibility(View.VISIBLE);
			}
			String url = session.getUrlResolver().getSeatSearchResultNativeUrl();
			syncCookies(url, "$SCHEME://$TEEMA_SERVER/vrmobiili/SeatSearchResultNative.do?request_locale=$LANG");
			Logger.debug("MainActivity","Going to loadUrl : " + url);
			setLoading(true);
			webView.postUrl(url, EncodingUtils.getBytes(searchItem, "utf-8"));

		} else {
			Logger.error("MainActivity", "Trying to load a NULL url in WebView");
		}
	}

	/**
	 * Only secure templates get cookies. If a password is stored and the auth cookie has expired,
	 * a background login with the stored credentials starts, and nothing is copied for this load.
	 * Otherwise the cookie timer is reset and each stored cookie is written for the URL as
	 * name=value; path=path. With no cookies stored, session cookies are removed instead.
	 */
	private void syncCookies(String url, String urlTemplate) {
		Authenticator auth = session.getAccount();
		UserSettings subscriberInfo = session.getSubscriberInfo();
		// Add cookies from cookie store to the WebView if and only if loading
		// secure URL.
		if (session.getUrlResolver().isSecureUrl(urlTemplate)) {
			String previousPassword = subscriberInfo.getPassword();
			if (previousPassword != null && auth.isCookieExpired()) {
				Logger.debug("MainActivity",
						"Session has expired, re-login user");
				// Inform the user
				Toast.makeText(MainActivity.this,
						R.string.toast_relogin,
						Toast.LENGTH_SHORT).show();

				// Try to re-login in background
				setLoading(true);

				auth.login(subscriberInfo.getUsername(),
						subscriberInfo.getPassword(), subscriberInfo.isRememberMe());
			} else {
				auth.resetCookieTimer();

				List<Cookie> cookies;

				CookieManager cookieManager = CookieManager.getInstance();
				cookies = auth.getCookies();

				if (cookies != null && cookies.size() > 0) {
					for (int i = 0; i < cookies.size(); i++) {
						Cookie c = cookies.get(i);
						String cookie = c.getName() + "=" + c.getValue()
								+ "; path=" + c.getPath();
						cookieManager.setCookie(url, cookie);
						Logger.debug("MainActivity",
								"Set cookie to cookie manager: " + cookie);
					}
					Logger.debug(
							"MainActivity",
							"Cookies from cookie manager: "
									+ cookieManager.getCookie(url));
				} else {
					cookieManager.removeSessionCookie();
					Logger.debug("MainActivity",
							"Removed session cookie from cookie manager");
				}
			} // if cookie expired
		} // if secure url
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open left drawer first, then an open right drawer, then walks the web
		// history. Only when none of these apply does it reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_FORWARD) {
				return true;
			} else if (leftDrawerOpen) {
				drawerLayout.closeDrawer(leftDrawerScroll);
				leftDrawerOpen = false;
				return true;
			} else if (rightDrawerOpen) {
				drawerLayout.closeDrawer(rightDrawerScroll);
				rightDrawerOpen = false;
				return true;
			} else if (goBackInHistory()) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Steps back one entry at a time from the current index, asking isHistoryEntryAllowed about
	 * each. For example, with entries A, B, C and C current, -1 tests B and -2 tests A. The first
	 * allowed entry unlocks the drawers and selects its menu item. False means no entry qualified,
	 * so the back key falls through.
	 */
	public boolean goBackInHistory() {
		// Goes back to the nearest history entry that is allowed to be shown again.
		WebBackForwardList webBackForwardList = webView.copyBackForwardList();
		if (webBackForwardList != null && webBackForwardList.getCurrentIndex() >= 0) {
			String currentUrl = webBackForwardList.getItemAtIndex(
					webBackForwardList.getCurrentIndex()).getUrl();
			int itemsBack = -1;
			while (webView.canGoBackOrForward(itemsBack)) {
				// iterate back to until a good entry is found
				String url = webBackForwardList.getItemAtIndex(
						webBackForwardList.getCurrentIndex() + itemsBack)
						.getUrl();
				if (isHistoryEntryAllowed(currentUrl, url)) {

					sideMenu.selectBySessionUrl(url);
					drawerLayout.setDrawerLockMode(0); // unlocked
					drawerUnlocked = true;
					setActionBarButtonsVisible(drawerUnlocked);
					// A search result's search page is already loading instead.
					if (!url.contains("vrmobiili/SearchResult.do")) {
						webView.goBackOrForward(itemsBack);
					}
					Logger.debug("MainActivity",
							"WebView going back to " + url + " index in history "
									+ itemsBack);
					return true;
				}
				itemsBack--;
			}
		}
		return false;
	}

	/**
	 * Has side effects. On a confirmed ticket page every entry is allowed. On an order
	 * confirmation page the history is cleared and the entry refused. A SearchResult.do entry
	 * instead loads Welcome.do or SearchSeat.do, depending on ticketSearchStarted, and is
	 * accepted, which is why goBackInHistory skips goBackOrForward for it.
	 */
	private boolean isHistoryEntryAllowed(String currentUrl, String testUrl) {
		for (int i = 0; i < VrUrls.confirmedTicketPaths.length; i++) {
			if (currentUrl.contains(VrUrls.confirmedTicketPaths[i])) {
				return true;
			}
		}
		if(currentUrl.contains("vrmobiili/OrderConfirmation.do") || currentUrl.contains("vrmobiili/OrderConfirmationSeriesReservation.do")) {
			webView.clearHistory();
			return false;
		}
		
		// if it is search result, restore it to previous page: either JourneySearch or SeatSearchResult.
		if(testUrl.contains("vrmobiili/SearchResult.do")) {
			if (ticketSearchStarted){
				webView.loadUrl(session.getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/Welcome.do?request_locale=$LANG"));
			} else {
				webView.loadUrl(session.getUrlResolver().resolveUrl("$SCHEME://$TEEMA_SERVER/vrmobiili/SearchSeat.do?request_locale=$LANG"));
			}
			return true;
		} 

		// Journey pages are never returned to through the back key.
		for (int i = 0; i < VrUrls.journeyPaths.length; i++) {
			if (testUrl.contains(VrUrls.journeyPaths[i])) {
				Logger.debug("MainActivity",
						"checkUrlAllowedInHistory " + testUrl + " not allowed");
				return false;
			}
		}
		return true;
	}

	/**
	 * Confirmed paths are checked first, so a URL matching both lists still allows the menu. URLs
	 * matching neither list allow it too.
	 */
	private boolean isSideMenuAllowed(String url) {
		for (int i = 0; i < VrUrls.confirmedPaths.length; i++) {
			if (url.contains(VrUrls.confirmedPaths[i])) {
				return true;
			}
		}
		for (int i = 0; i < VrUrls.nativeOnlyPaths.length; i++) {
			if (url.contains(VrUrls.nativeOnlyPaths[i])) {
				Logger.debug("MainActivity",
						"Url blocks side menu navigation " + url + " not allowed");
				return false;
			}
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLoading(boolean show) {
		// Stored before setWebViewInteractive runs, because that method reads the field again.
		loading = show;
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		setWebViewInteractive(!loading);
	}

	private void showError(String message) {
		// Null clears the error. Any other message, even an empty one, shows it and blocks the
		// page.
		if (message == null) {
			showingError = false;
			errorText.setVisibility(View.GONE);
		} else {
			showingError = true;
			errorText.setText(message);
			errorText.setVisibility(View.VISIBLE);
		}

		setWebViewInteractive(!showingError);
	}

	/**
	 * The argument only sets the scroll bars. The page is restored only when neither loading nor
	 * showingError is set, so clearing one flag leaves the page blocked while the other is on.
	 * When blocked, a listener that consumes every touch stops input, and alpha 0.3 dims the view.
	 */
	private void setWebViewInteractive(boolean interactive) {
		webView.setHorizontalScrollBarEnabled(interactive);
		webView.setVerticalScrollBarEnabled(interactive);

		if (interactive && !loading && !showingError) {
			webView.setOnTouchListener(null);
			// setAlpha is called by reflection, and only above GINGERBREAD_MR1. Its Method is
			// looked up on first use and reused afterwards.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					if (setAlphaMethod == null) {
						setAlphaMethod = WebView.class.getMethod(
								"setAlpha", float.class);
					}
					setAlphaMethod.invoke(webView, 1.0F);
				} catch (NoSuchMethodException e) {
					Logger.warn("MainActivity",
							"Method setAlpha does not exist");
				} catch (Exception e) {
					Logger.error("MainActivity", e.toString());
				}
			}
		} else if (loading || showingError) {
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					if (setAlphaMethod == null) {
						setAlphaMethod = WebView.class.getMethod(
								"setAlpha", float.class);
					}
					setAlphaMethod.invoke(webView, 0.3F);
				} catch (NoSuchMethodException e) {
					Logger.warn("MainActivity",
							"Method setAlpha does not exist");
				} catch (Exception e) {
					Logger.error("MainActivity", e.toString());
				}
			}
		}
	}

	protected void clearWebHistory() {
		// Does nothing when webView has not been assigned yet.
		if (webView != null) {
			webView.clearHistory();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Prevent menu creation.
		return false;
    }

	/**
	* Callback method when user invokes search from {@link CustomWebView}.
	*/
	@Override
	public void openSearchTickets(String term) {
		// Puts the term in search_data and this activity's id in previous_activity_id. This
		// activity is not finished, so it stays below the new one.
		Intent searchTicketIntent = new Intent();
		searchTicketIntent.setClass(this, SearchTicketsActivity.class);
		searchTicketIntent.putExtra("search_data", term);
		searchTicketIntent.putExtra("previous_activity_id", getActivityId());
		startActivity(searchTicketIntent);
	}

	/**
	 * The id 1000 is what openSearchTickets passes as previous_activity_id.
	 */
	@Override
	protected int getActivityId(){
		return 1000;
	}
}
