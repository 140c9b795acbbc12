package com.accenture.vrmobile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.auth.TicketSync;
import com.accenture.vrmobile.model.MenuItem;
import com.accenture.vrmobile.sidemenu.MenuItemListControl;
import com.accenture.vrmobile.util.AppFlags;
import com.accenture.vrmobile.util.CustomDrawerLayout;
import com.accenture.vrmobile.util.CustomDrawerScrollView;
import com.accenture.vrmobile.util.LayoutUtils;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.accenture.vrmobile.util.VrUrls;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Base class for all activities in the application. It contains common
 * functionality, such as the side menus and actionbar and drawer toggle
 * buttons. The activity ID must be returned in subclasses.
 * 
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener,
		MenuItemListControl.SideMenuListener, Authenticator.AuthenticatorListener,
		TicketSync.TicketSyncListener {

	protected static final Class<? extends BaseActivity> activityClass = null;

	protected AlertDialog loginDialog;

	/**
	 * Side menu
	 */
	protected MenuItemListControl sideMenu;

	/**
	 * Left & right side menu views
	 */
	protected CustomDrawerScrollView leftDrawerScroll, rightDrawerScroll;

	/**
	 * Top level drawer layout, containing the content view and both side menu
	 * views.
	 */
	protected CustomDrawerLayout drawerLayout;

	/**
	 * Content views within left & right side menu view
	 */
	protected LinearLayout leftDrawerContent, rightDrawerContent;

	/**
	 * Activity specific content views
	 */
	protected RelativeLayout progressView;

	/**
	 * Buttons in action bar
	 */
	protected ImageView leftActionButton, rightActionButton;

	/**
	 * ID of previous activity when navigating within the application. This
	 * variable is intended to be used as reference if the activity needs to be
	 * reset (re-created) when for example changing orientation.
	 */
	protected int previousActivityId = -1;

	/** Status of side menus */
	protected boolean leftDrawerOpen = false, rightDrawerOpen = false,
			loading = false;

	private boolean loginInProgress = false;
	private boolean rememberMe = false;
	private boolean customerOnDrawerOpen = false;
	private Handler handler;

	/**
	 * Reference to application singleton
	 */
	protected AppManager session = AppManager.getInstance();

	
	private FirebaseRemoteConfig remoteConfig;
	private String infoAndServicesUrlKey = "url_info_and_services";
	private String specialOffersUrlKey = "url_special_offers";
	private String dataProtectionUrlKey = "url_data_protection";
	private String priceCalendarUrlKey = "url_price_calendar";
	private String stationDetailsUrlKey = "url_station_details";
	private String favoritesUrlKey = "url_favorites";
	private String seatPreferencesUrlKey = "url_seat_preferences";
	private String myInformationUrlKey = "url_my_information";
	private String faqUrlKey = "url_faq";
	private String trafficBulletinsUrlKey = "url_traffic_bulletins";
	private String arrivalsDeparturesUrlKey = "url_arrivals_departures";
	private String liveTrainUpdatesUrlKey = "url_live_train_updates";


	/**
	 * Initialize views after object creation.
	 */
	protected abstract void initContent();

	/**
	 * Give the ID of this activity.
	 * 
	 * @return ID of this activity
	 */
	protected abstract int getActivityId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Intent extra first, then saved state: after rotation the saved value wins over the one
		// the activity was started with.
		Intent intent = getIntent();
		if (intent != null) {
			previousActivityId = intent.getIntExtra("previous_activity_id",
					previousActivityId);
		}

		// Restore old state after screen rotation
		if (savedInstanceState != null) {
			// XXX: could read states from DrawerLayout instead of from
			// our own data structure
			leftDrawerOpen = savedInstanceState.getBoolean("leftDrawer",
					leftDrawerOpen);
			rightDrawerOpen = savedInstanceState.getBoolean("rightDrawer",
					rightDrawerOpen);
			previousActivityId = savedInstanceState.getInt(
					"previous_activity_id", previousActivityId);			
		}
		
		// Remote Config is set up before anything else, so the fetch started by fetchRemoteConfig
		// runs while the views are being built.
		remoteConfig = FirebaseRemoteConfig.getInstance();
		
		FirebaseRemoteConfigSettings configSettings =
				new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();
		
		this.remoteConfig.setConfigSettings(configSettings);
		
		/*
		 * Use the current URLs as the default Remote Config values.
		 */
		
		Map<String, Object> remoteConfigDefaults = new HashMap<String, Object>();
	
		remoteConfigDefaults.put(this.infoAndServicesUrlKey,VrUrls.serviceInfoUrl);
		remoteConfigDefaults.put(this.specialOffersUrlKey,VrUrls.offersUrl);
		remoteConfigDefaults.put(this.dataProtectionUrlKey,VrUrls.privacyUrl);
		remoteConfigDefaults.put(this.priceCalendarUrlKey,VrUrls.priceCalendarUrl);
		remoteConfigDefaults.put(this.stationDetailsUrlKey,VrUrls.stationInfoUrl);
		remoteConfigDefaults.put(this.favoritesUrlKey,VrUrls.favouritesUrl);
		remoteConfigDefaults.put(this.seatPreferencesUrlKey,VrUrls.favoritePlacesUrl);
		remoteConfigDefaults.put(this.myInformationUrlKey,VrUrls.checkDetailsUrl);
		remoteConfigDefaults.put(this.faqUrlKey,VrUrls.faqUrl);
		remoteConfigDefaults.put(this.trafficBulletinsUrlKey,VrUrls.pressReleaseUrl);
		remoteConfigDefaults.put(this.arrivalsDeparturesUrlKey,VrUrls.stationLocationUrl);
		remoteConfigDefaults.put(this.liveTrainUpdatesUrlKey,VrUrls.trainLocationUrl);
		
		// Without defaults, getString in applyRemoteConfigUrls would yield empty strings for keys
		// the server does not define, and those would overwrite the VrUrls fields.
		this.remoteConfig.setDefaults(remoteConfigDefaults);
		
		//fetch the value from the firebase remoteConfig.
		fetchRemoteConfig();

		
		// Created before any login starts, because scheduleLoginTimeout and cancelLoginTimeout do
		// nothing while handler is null.
		handler = new MessageHandler(this);
		session.activity = this;
		session.init(getApplication());

		// initDrawers looks the drawer views up by id, so initContent must already have set up a
		// layout that contains them.
		initContent();

		LayoutUtils.applyStyle(this,
				getWindow().getDecorView());

		// Order matters: initSideMenu uses leftDrawerContent, rightDrawerContent and progressView
		// set here, and handleAutoLogin may open the right drawer through drawerLayout.
		initDrawers();
		initActionBar();
		initSideMenu();

		CookieSyncManager.createInstance(this);

		// Runs after initDrawers because an "activity_index" of 1001 opens the right drawer.
		handleAutoLogin();
		registerUpdateChecks();
	}

	/**
	 * Fetches Remote Config with a cache expiry of 3600 seconds (one hour). Both success and
	 * failure end in applyRemoteConfigUrls, so VrUrls is rewritten once per fetch either way.
	 */
	private void fetchRemoteConfig() {
		long cacheExpiration = 3600;
		if(this.remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()){
			cacheExpiration = 0L;
		}
		this.remoteConfig.fetch(cacheExpiration)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {				
						// Make the fetched config available
						// via FirebaseRemoteConfig get<type> calls
						remoteConfig.activateFetched();
						applyRemoteConfigUrls();
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// There has been an error fetching
						// config parameters
						applyRemoteConfigUrls();
					}
				});
	}
	
	/**
	 * Copies every Remote Config URL into its VrUrls field. On a failed fetch the values come from
	 * the last activation or from the defaults set in onCreate.
	 */
	private void applyRemoteConfigUrls() {
		VrUrls.serviceInfoUrl = this.remoteConfig.getString(this.infoAndServicesUrlKey);
		Log.d ("BaseActivity", "apply retrieved Search station URL =  " + VrUrls.trainLocationUrl);
		
		VrUrls.offersUrl=this.remoteConfig.getString(this.specialOffersUrlKey);
		VrUrls.privacyUrl=this.remoteConfig.getString(this.dataProtectionUrlKey);
		VrUrls.priceCalendarUrl=this.remoteConfig.getString(this.priceCalendarUrlKey);
		VrUrls.stationInfoUrl=this.remoteConfig.getString(this.stationDetailsUrlKey);
		VrUrls.favouritesUrl=this.remoteConfig.getString(this.favoritesUrlKey);
		VrUrls.favoritePlacesUrl=this.remoteConfig.getString(this.seatPreferencesUrlKey);
		VrUrls.checkDetailsUrl=this.remoteConfig.getString(this.myInformationUrlKey);
		VrUrls.faqUrl=this.remoteConfig.getString(this.faqUrlKey);
		VrUrls.pressReleaseUrl=this.remoteConfig.getString(this.trafficBulletinsUrlKey);
		VrUrls.stationLocationUrl=this.remoteConfig.getString(this.arrivalsDeparturesUrlKey);
		VrUrls.trainLocationUrl=this.remoteConfig.getString(this.liveTrainUpdatesUrlKey);
	}
	
	/**
	 * Check intent for auto-login signal. If auto-login signal exist, initiate
	 * automatic login. Also opens the right-hand drawer if the intent asks
	 * for it.
	 */
	private void handleAutoLogin() {

		Intent intent = getIntent();
		boolean autoLogin = intent.getBooleanExtra("auto_login", false);
		Bundle extras;

		UserSettings userSettings = session.getSubscriberInfo();
		Authenticator authenticator = session.getAccount();
		String username = userSettings.getUsername();
		String password = userSettings.getPassword();
		// With "auto_login", the stored credentials are used only when remember-me is set and both
		// are non-empty; otherwise they are cleared.
		if (autoLogin) {
			if (userSettings.isRememberMe()) {
				if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
					authenticator.setListener(this);
					authenticator.login(username, password, userSettings.isRememberMe());
				}
			} else {
				// Clear stored credentials of a user who is not remembered
				userSettings.setUsername(null);
				userSettings.setPassword(null);
			}
		} else {
			// Without "auto_login", a login starts only when a password is stored, the account is
			// not logged in yet, and both credentials are non-empty.
			if (userSettings.getPassword() != null) {
				if (!authenticator.isLoggedIn()) {
					if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
						authenticator.setListener(this);
						authenticator.login(username, password, userSettings.isRememberMe());
					}
				}
			}
		}

		extras = intent.getExtras();
		if (extras != null) {
			int open = extras.getInt("activity_index", -1);
			// 1001 is what openSearchTickets puts in the intent, so that path lands on the search
			// screen with the customer drawer open.
			if (open == 1001) {
				drawerLayout.openDrawer(rightDrawerScroll);
				rightDrawerOpen = true;
			}
		}
	}

	private void initDrawers() {
		leftDrawerContent = (LinearLayout) findViewById(R.id.left_drawer_content_layout);
		rightDrawerContent = (LinearLayout) findViewById(R.id.right_drawer_content_layout);
		progressView = (RelativeLayout) findViewById(R.id.progress);
		leftDrawerScroll = (CustomDrawerScrollView) findViewById(R.id.left_drawer);
		rightDrawerScroll = (CustomDrawerScrollView) findViewById(R.id.right_drawer);

		// A click listener makes the progress overlay take the taps, so views beneath it cannot be
		// used while it shows.
		progressView.setOnClickListener(this);

		/* Set width of the side menu to 85% of the screen width */
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated

		// XXX: better to set width in some layout files
		ViewGroup.LayoutParams lp_left = leftDrawerScroll.getLayoutParams();
		// Both drawers take 85% of the screen width, e.g. 1080 px wide gives (int)(1080 * 0.85) =
		// 918 px.
		lp_left.width = (int) (width * 0.85);

		leftDrawerScroll.setLayoutParams(lp_left);

		ViewGroup.LayoutParams lp_right = rightDrawerScroll.getLayoutParams();
		lp_right.width = (int) (width * 0.85);
		rightDrawerScroll.setLayoutParams(lp_right);

		drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);

		drawerLayout.setDrawerListener(new CustomDrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				// Hide soft virtual keyboard if open
				hideKeyboard();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView == leftDrawerScroll) {
					leftDrawerOpen = true;
				} else if (drawerView == rightDrawerScroll) {
					rightDrawerOpen = true;
					// Records the login state as the customer drawer opens, so onDrawerClosed can
					// tell whether a login or logout happened while it was open.
					if (!(AppManager.getInstance().getAccount().isLoggedIn())) {
						customerOnDrawerOpen = false;

					} else {
						customerOnDrawerOpen = true;
					}

				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView == leftDrawerScroll) {
					leftDrawerOpen = false;
				} else if (drawerView == rightDrawerScroll) {
					rightDrawerOpen = false;
					//login or logout while right drawer open, auto navigate to search ticket UI
					if ((AppManager.getInstance().getAccount().isLoggedIn() != customerOnDrawerOpen 
							|| AppManager.getInstance().getAccount().isInProgress())) {
						Intent intent = new Intent();
						intent.setClass(BaseActivity.this, SearchTicketsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}
		});

		// Restores the drawer saved in onSaveInstanceState; if both flags were set, only the left
		// drawer opens.
		if (leftDrawerOpen) {
			drawerLayout.openDrawer(leftDrawerScroll);
		} else if (rightDrawerOpen) {
			drawerLayout.openDrawer(rightDrawerScroll);
		}

		leftDrawerScroll
				.setMenuScrollViewListener(new CustomDrawerScrollView.ScrollListener() {

					@Override
					public void onScrollChanged(CustomDrawerScrollView scrollView, int x,
							int y, int oldx, int oldy) {

					}

					@Override
					public void onScrollStateChanged(boolean newState) {
						// Passes the menu's scroll state on to the drawer layout for both drawers.
						drawerLayout.setMenuScrollState(newState);
					}
				});

		rightDrawerScroll
				.setMenuScrollViewListener(new CustomDrawerScrollView.ScrollListener() {

					@Override
					public void onScrollChanged(CustomDrawerScrollView scrollView, int x,
							int y, int oldx, int oldy) {

			
					}

					@Override
					public void onScrollStateChanged(boolean newState) {
						drawerLayout.setMenuScrollState(newState);
					}
				});
	}

	/**
	 * Hide soft virtual keyboard (device hardware keypad isn't affected)
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void initActionBar() {

		// In landscape the action bar buttons are never looked up, so leftActionButton and
		// rightActionButton stay null. Code that uses them has to allow for that.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// hide action bar with text in landscape mode
			getSupportActionBar().hide();
		} else {
			View layout = this.getLayoutInflater().inflate(R.layout.action_bar_layout, null);
			getSupportActionBar().setCustomView(layout);
			// show the custom view in the action bar
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().show();

			// set left, right, top, bottom margin to 0
			Toolbar parent = (Toolbar) layout.getParent();
			parent.setPadding(0, 0, 0, 0);
			parent.setContentInsetsAbsolute(0, 0);

			leftActionButton = (ImageView) findViewById(R.id.button_actionbar_left);
			leftActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (leftDrawerOpen) {
						drawerLayout.closeDrawer(leftDrawerScroll);
						leftDrawerOpen = false;
					} else {
						// Opening one drawer first closes the other, so at most one side menu is
						// open at a time.
						if (rightDrawerOpen) {
							drawerLayout.closeDrawer(rightDrawerScroll);
							rightDrawerOpen = false;
						}
						drawerLayout.openDrawer(leftDrawerScroll);
						leftDrawerOpen = true;
					}

				}

			});

			rightActionButton = (ImageView) findViewById(R.id.button_actionbar_right);
			if (session.getAccount().isLoggedIn()) {
				rightActionButton.setImageResource(R.drawable.main_icon_customer);
			} else {
				rightActionButton.setImageResource(R.drawable.main_icon_customer_gray);
			}

			rightActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (rightDrawerOpen) {
						drawerLayout.closeDrawer(rightDrawerScroll);
						rightDrawerOpen = false;
					} else {
						if (leftDrawerOpen) {
							drawerLayout.closeDrawer(leftDrawerScroll);
							leftDrawerOpen = false;
						}
						drawerLayout.openDrawer(rightDrawerScroll);
						rightDrawerOpen = true;
					}
				}
			});
		}
	}

	/**
	 * Looks the buttons up lazily so this also works before initActionBar has run. INVISIBLE keeps
	 * their space in the layout.
	 */
	public void setActionBarButtonsVisible(Boolean active) {
		if (leftActionButton == null) {
			leftActionButton = (ImageView) findViewById(R.id.button_actionbar_left);
		}
		if (rightActionButton == null) {
			rightActionButton = (ImageView) findViewById(R.id.button_actionbar_right);
		}

		if (active) {
			rightActionButton.setVisibility(View.VISIBLE);
			leftActionButton.setVisibility(View.VISIBLE);
		} else {
			leftActionButton.setVisibility(View.INVISIBLE);
			rightActionButton.setVisibility(View.INVISIBLE);
		}

	}

	private void initSideMenu() {
		sideMenu = new MenuItemListControl(this, leftDrawerContent,
				rightDrawerContent);
		sideMenu.setProgressView(progressView);
		sideMenu.setListener(this);
		sideMenu.loadMainMenu();
	}

	@Override
	protected void onResume() {

		// Runs on every resume so session.activity points at the activity in the foreground;
		// ticket callbacks test it to decide whether to refresh.
		session.activity = this;

		// The side menu's login and server info is refreshed only in portrait.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			updateLoginState();
			updateServerInfo();

			selectCurrentMenuItem();
		}

		// Login callbacks are sent to whichever activity resumed last.
		session.getAccount().setListener(this);

		super.onResume();

		registerCrashReporting();

	}

	/**
	 * Update visual indicators of login state
	 */
	public void updateLoginState() {
		Authenticator authenticator = session.getAccount();
		sideMenu.buildMenu(authenticator.isLoggedIn());
		// The action bar buttons do not exist in landscape mode
		if (rightActionButton == null) {
			return;
		}
		if (authenticator.isLoggedIn()) {
			rightActionButton.setImageResource(R.drawable.main_icon_customer);
		} else {
			rightActionButton.setImageResource(R.drawable.main_icon_customer_gray);
		}
	}

	/**
	 * Update side menu information related to server configuration
	 */
	private void updateServerInfo() {
		String server = session.getUrlResolver().getHttpsHost();
		sideMenu.showTeemaServer(server);
		server = session.getUrlResolver().getHttpHost();
		sideMenu.showSitesServer(server);
	}

	private void selectCurrentMenuItem() {
		Uri uri;
		Intent i = getIntent();

		uri = i.getData();
		// Activity 1000 shows the page from the intent's data URI, or the offers page when there
		// is none. Every other activity selects its own menu entry.
		if (getActivityId() == 1000) {
			if (uri != null) {
				sideMenu.selectByUrl(uri.toString());
			} else {
				sideMenu.selectByUrl(VrUrls.offersUrlAlias);
			}

		} else {
			sideMenu.selectById(getActivityId());
		}
	}

	@Override
	public void onItemSelected(MenuItem menuItem, boolean leftSide) {

		// The server-rotation and reset entries act in place and leave the drawer open; only
		// navigation entries close it.
		if (menuItem.isRotateHttpServer()) {
			// Rotate host name of HTTP server
			session.getUrlResolver().rotateHttpServer();
			String server = session.getUrlResolver().getHttpHost();

			// The flag follows whichever host is now current, so rotating back to another host
			// clears it again.
			if (server.contains("mobile.rail.example")) {
				AppFlags.offlineMode = true;
			} else {
				AppFlags.offlineMode = false;
			}

			// Update UI information
			sideMenu.showSitesServer(server);
		} else if (menuItem.isRotateHttpsServer()) {
			// Rotate host name of HTTPS server
			session.getUrlResolver().rotateHttpsServer();
			String teemaServer = session.getUrlResolver().getHttpsHost();

			if (teemaServer.contains("shop.rail.example")) {
				AppFlags.debugLogging = true;
			} else {
				AppFlags.debugLogging = false;
			}
			sideMenu.showTeemaServer(teemaServer);
		} else if (menuItem.isResetStartupState()) {
			session.getSubscriberInfo().resetStartupState();

			showStartupResetNotice();
		} else {
			// Navigate either to a WebView or another activity
			if (menuItem.isWebUrl()) {
				String url = menuItem.getUrl();
				// A web entry without a URL, or an activity entry with index -1, does nothing and
				// leaves the drawer open.
				if (url == null) {
					return;
				}
				openInWebView(url);
			} else {
				int activityIndex = menuItem.getId();
				if (activityIndex == -1) {
					return;
				}
				navigateToActivity(activityIndex);
			}

			// Close whichever side menu was open
			if (leftSide) {
				drawerLayout.closeDrawer(leftDrawerScroll);
			} else {
				drawerLayout.closeDrawer(rightDrawerScroll);
			}
		}

	}

	/**
	 * Opens web content in WebView
	 * 
	 * @param url
	 *            URL of HTML content to be loaded in WebView component
	 */
	protected void openInWebView(String url) {

		Logger.debug("BaseActivity", "Open " + url + " in WebView");
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setData(Uri.parse(url));
		intent.putExtra("previous_activity_id", getActivityId());
		startActivity(intent);
	}

	/**
	 * Opens Search Ticket page using WebView
	 */
	protected void openTicketSearch(String url) {

		Logger.debug("BaseActivity", "Search for tickets in WebView");
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// All three open methods go to MainActivity with the URL as data; the intent action is
		// what tells a ticket search from a series search.
		intent.setAction(Intent.ACTION_SEARCH);
		intent.setData(Uri.parse(url));
		intent.putExtra("previous_activity_id", getActivityId());
		startActivity(intent);
	}

	protected void openSeriesSearch(String url) {
		Logger.debug("BaseActivity", "Search for series tickets in WebView");
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setAction(Intent.ACTION_SEARCH_LONG_PRESS);
		intent.setData(Uri.parse(url));
		intent.putExtra("previous_activity_id", getActivityId());
		startActivity(intent);
	}

	/**
	 * Launches Live Trains APP.
	 * 
	 * First checks if
	 * <ul>
	 * <li>Live Trains app is already installed in the device
	 * <li>Live Trains app is available from Play Store
	 * <li>Can be installed from browser
	 * </ul>
	 * 
	 * TODO: check if alternative code path is really needed and how this works
	 * on tablets.
	 */
	protected void openLiveTrainsApp() {
		final String URL_LIVE_TRAINS = "http://play.google.com/store/apps/details?id=com.esri.android.VRMobile";

		boolean notInstalled;
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(new ComponentName(
				"com.esri.android.VRMobile",
				"com.esri.android.VRMobile.VRMobileActivity"));

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PackageManager packageManager = getPackageManager();
		// Resolves the launcher activity first, so startActivity is tried only when the app is
		// installed.
		notInstalled = packageManager.queryIntentActivities(launchIntent, 0)
				.size() < 1;

		if (!notInstalled) {
			try {
				startActivity(launchIntent);
			} catch (Exception e) {
				Logger.error("BaseActivity",
						"Cannot start Live Trains Map application", e);
				// A failed start is handled like a missing app, and the store page is opened
				// instead.
				notInstalled = true;
			}
		}

		if (notInstalled) {
			// Open page in Google Play
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.setComponent(new ComponentName("com.android.vending",
					"com.android.vending.AssetBrowserActivity"));

			storeIntent.setData(Uri.parse(URL_LIVE_TRAINS));
			if (packageManager.queryIntentActivities(storeIntent, 0).size() > 0) {
				startActivity(storeIntent);
			} else {
				// fall back to manual install
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(URL_LIVE_TRAINS));
				if (packageManager.queryIntentActivities(browserIntent, 0)
						.size() > 0) {
					startActivity(browserIntent);
				} else {
					Logger.error(
							"BaseActivity",
							"Cannot start installation of Live Trains, browser cannot be started.");
				}
			}
		}
	}

	/**
	 * Navigate to internal activity
	 * 
	 * TODO: extract intent creation to single place
	 * 
	 * @param activityId
	 *            ID of the activity to open
	 */
	protected void navigateToActivity(int activityId) {

		// Selecting the current activity does nothing, so no duplicate is put on the stack.
		if (activityId == getActivityId()) {
			return;
		}
		// Check special cases: open external applications or web content.
		// Otherwise just open our own activity.
		Intent intent;
		// 2000 opens an external app, which gets no "previous_activity_id". Ids not listed here do
		// nothing.
		if (activityId == 2000) {
			openLiveTrainsApp();
		} else if (activityId == 1002) {
			intent = new Intent();
			intent.setClass(this, StationInfoActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);
		} else if (activityId == 1004) {
			intent = new Intent();
			intent.setClass(this, FeedbackActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);
		} else if (activityId == 1003) {
			intent = new Intent();
			intent.setClass(this, TicketsActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);

		} else if (activityId == 1005) {
			intent = new Intent();
			intent.setClass(this, SearchTicketsActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);

		} else if (activityId == 1006) {
			intent = new Intent();
			intent.setClass(this, SearchSeriesActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);
		} else if (activityId == 1008) {
			intent = new Intent();
			intent.setClass(this, VeturiCardActivity.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);

		} else if (activityId == 1009) {
			intent = new Intent();
			intent.setClass(this, InfoAboutApp.class);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivity(intent);
		}

	}

	public void openSearchTickets() {
		Intent intent = new Intent();
		intent.setClass(this, SearchTicketsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("activity_index", 1001);
		startActivity(intent);
	}

	/**
	 * Callback function
	 */
	@Override
	public void onTicketReady(final String ticketId, boolean valueChanged) {
		// A null ticket means the list was refreshed rather than a single ticket fetched.
		if (ticketId != null) {
			Logger.debug("BaseActivity", "Ticket retrieved successfully: "
					+ ticketId);
		} else {
			Logger.debug("BaseActivity", "Refresh ticket list " + valueChanged);
		}

		// The list is reloaded only if it changed and a TicketsActivity is the current activity;
		// the UI work is posted to the UI thread.
		if (valueChanged
				&& AppManager.getInstance().activity instanceof TicketsActivity) {

			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TicketsActivity) AppManager.getInstance().activity).updateTicketList();
				}
			});

		}
	}

	/**
	 * Callback function
	 */
	@Override
	public void onTicketFailed(String ticketId, final Exception exception) {
		Logger.debug(
				"BaseActivity",

				"Error when retrieving ticket with id "
						+ ticketId
						+ ". Error: "
						+ (exception != null ? exception.getMessage() : "null"));

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The error dialog appears only while the ticket list is showing; elsewhere the
				// failure is just logged.
				if (AppManager.getInstance().activity instanceof TicketsActivity) {
					String errorMessage = BaseActivity.this
							.getString(R.string.error_ticket_retrieval_failed);
					VRMobileUtils.showErrorDialog(BaseActivity.this,
							errorMessage, exception);
					((TicketsActivity) AppManager.getInstance().activity).updateTicketList();
				}
			}
		});

	}

	/**
	 * Callback function
	 */
	@Override
	public void onServerError(final String message, final Exception exception) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				//Shows the server side error for every error code
				VRMobileUtils.showErrorDialog(BaseActivity.this, message,exception);
			}
		});
	}

								
	@Override
	public void onClick(View view) {

		// Clicks on the progress view are consumed without action
		if (view == progressView) {
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterUpdateChecks();
	}

	/**
	 * Mirrors changes from authentication (login, logout) into user interface.
	 */
	@Override
	public void onLoginSuccess() {
		Logger.debug("BaseActivity", "Login succeeded");
		cancelLoginTimeout();
		dismissLoginDialog();

		// rightActionButton is only set up outside landscape, which is why this update is limited
		// to portrait.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sideMenu.refreshLoginState();

					if (session.getAccount().isLoggedIn()) {
						rightActionButton
								.setImageResource(R.drawable.main_icon_customer);
					} else {
						rightActionButton
								.setImageResource(R.drawable.main_icon_customer_gray);
					}
				}

			});
		}

		try {
			AppManager.getInstance().getSubscriberInfo().isRememberMe();
		} catch (Exception se) {
		}

		/*
		 * Check if latest sync has been done too long ago. In that case,
		 * request new sync if app is used in the order list context.
		 */
		int hours = AppManager.getInstance().getSubscriberInfo().getHoursSinceTicketSync();
		// A full sync runs when the last sync is 24 or more hours old, or when the loader's
		// loggedIn flag is set, which is then cleared. E.g. 23 hours with the flag clear only
		// reloads the list shown.
		if (hours >= 24 || session.getTicketSync().loggedIn) {

			Logger.debug("BaseActivity",
					"Starting my tickets sync after successful login, hours since last sync: " + hours);
			TicketSync ticketSync = AppManager.getInstance().getTicketSync();
			ticketSync.setListener(this);
			// The placeholders in this URL template are left for the request loader to resolve.
			ticketSync.requestTicketList("$SCHEME://$TEEMA_SERVER/mobileapp/OrderSyncList.do?request_locale=$LANG");
			
			session.getTicketSync().loggedIn =false;
			if (AppManager.getInstance().activity instanceof TicketsActivity) {
				((TicketsActivity) AppManager.getInstance().activity).refreshSyncStatus();
			}
			
		} else {

			if (AppManager.getInstance().activity instanceof TicketsActivity) {
				Logger.debug("BaseActivity",
						"Updating my tickets list after successful login, hours since last sync: " + hours);
				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						((TicketsActivity) AppManager.getInstance().activity).updateTicketList();
					}
				});
			}
		}

		// If the user was logged out when the customer drawer opened, it is closed here.
		// onDrawerClosed then sees the changed login state and moves to SearchTicketsActivity.
		if (!customerOnDrawerOpen && rightDrawerOpen) {
			drawerLayout.closeDrawer(rightDrawerScroll);
			rightDrawerOpen = false;
		}


	}

	/**
	 * Resets user interface after failed login attempt
	 */
	@Override
	public void onLoginError(final Exception e) {

		Logger.debug("BaseActivity", "loginFailed");

		cancelLoginTimeout();

		dismissLoginDialog();

		// Same portrait-only rule as onLoginSuccess, because rightActionButton is null in
		// landscape.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					sideMenu.showLoginError(e);

					if (session.getAccount().isLoggedIn()) {
						rightActionButton
								.setImageResource(R.drawable.main_icon_customer);
					} else {
						rightActionButton
								.setImageResource(R.drawable.main_icon_customer_gray);
					}

				}
			});
		}
		// Log the failed login attempt of a user who has the "remember me"
		// flag set
		try {
			if (AppManager.getInstance().getSubscriberInfo().isRememberMe()) {
				Logger.error(
						"BaseActivity",
						"Tracking sendEvent - login - failed - yes");
			}
		} catch (Exception se) {
		}
	}

	@Override
	public void onServerSessionError(Exception exception) {
		Logger.debug("BaseActivity", "Logout failed");
		// The screen reset runs on the UI thread: go to ticket search, hide the progress overlay,
		// and rebuild the menu for the new login state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openSearchTickets();
				progressView.setVisibility(View.GONE);

				if (AppManager.getInstance().activity instanceof MainActivity) {
					((MainActivity) AppManager.getInstance().activity).clearWebHistory();
				}

				updateLoginState();

			}
		});

		try {
			if (exception != null) {
				Logger.error("BaseActivity", "Logout failed");
			} else {
				Logger.error("BaseActivity", "Logout succeeded");
			}
		} catch (Exception se) {
		}
	}

	public synchronized boolean isLoginInProgress() {
		return loginInProgress;
	}

	public synchronized void setLoginInProgress(boolean inProgress) {
		loginInProgress = inProgress;
	}

	/**
	 * The remember-me choice of the login form, which the login button passes on.
	 */
	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	/**
	 * Called once the login button has started a login.
	 */
	public void onLoginStarted() {
		setLoginInProgress(true);
		scheduleLoginTimeout();
	}

	/**
	 * This function should be called when login attempt is initiated. It shows
	 * a dialog if no reply was received within 15 seconds.
	 */
	public void scheduleLoginTimeout() {
		// Clearing before sending keeps only one timeout pending: 15000 ms means the delay dialog
		// shows 15 s after the last call.
		if (handler != null) {
			handler.removeMessages(10);
			handler.sendEmptyMessageDelayed(10, 15000);
		}
	}

	public void cancelLoginTimeout() {
		if (handler != null) {
			handler.removeMessages(10);
		}
	}

	/**
	 * Show dialog in case login is taking too long. User may abort or wait
	 * further.
	 */
	private void showLoginDelayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(this.getLayoutInflater().inflate(
				R.layout.dialog_login_delay, null));
		// Not cancelable, so the dialog can only be closed with Wait or Stop.
		builder.setCancelable(false);
		loginDialog = builder.create();
		loginDialog.show();

		loginDialog.findViewById(R.id.loginTimeoutDialogWait)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismissLoginDialog();
					}
				});

		loginDialog.findViewById(R.id.loginTimeoutDialogStop)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Stop logs out and then resets the UI through the same path as a failed
						// login.
						dismissLoginDialog();
						session.getAccount().logout();
						onLoginError(new Exception());
					}
				});
	}

	private void dismissLoginDialog() {
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
	}

	/**
	 * Holds the activity only weakly so a pending timeout message does not keep a finished
	 * activity in memory. If it is gone, the message is dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<BaseActivity> activityRef;

		public MessageHandler(BaseActivity activity) {
			activityRef = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final BaseActivity master = activityRef.get();
			if (master == null) {
				return;
			}

			// Login timeout message
			if (msg.what == 10) {
				// Drops any duplicate timeout messages so only one delay dialog is shown.
				removeMessages(10);

				master.showLoginDelayDialog();
			}
		}

	}

	@Override
	protected void onStop() {
		// Every stop logs the account out and clears the login timeout and dialog, so no delay
		// dialog appears for an activity that is no longer visible.
		session.getAccount().logout();
		cancelLoginTimeout();
		dismissLoginDialog();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate, or the drawers and previous id are not
		// restored after rotation.
		outState.putBoolean("leftDrawer", leftDrawerOpen);
		outState.putBoolean("rightDrawer", rightDrawerOpen);
		outState.putInt("previous_activity_id", previousActivityId);

	}

	public void showStartupResetNotice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Rail Mobile");
		builder.setMessage("StartupCount set to 0, next start up will act as if the application was started for the first time");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		builder.setIcon(R.drawable.ic_launcher);

		builder.show();

	}

	public void showRateAppDialog(boolean checkCount) {

		boolean neverShow = AppManager.getInstance().getSubscriberInfo().isNeverShowRateApp();

		if (neverShow) {
			return;
		}
		// With rateAppCount 5: a startup count of 3 shows the dialog only when checkCount is true,
		// 5 shows it always, and 6 never does.
		if ((checkCount && AppManager.getInstance().getSubscriberInfo().getStartupCount() < AppManager.getInstance().getSubscriberInfo()
				.getRateAppCount())
				|| AppManager.getInstance().getSubscriberInfo().getStartupCount() == AppManager.getInstance().getSubscriberInfo()
						.getRateAppCount()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.rate_app_title);
			builder.setMessage(R.string.rate_app_message);
			builder.setPositiveButton(R.string.rate_app_rate_button_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="
									+ getApplicationContext().getPackageName()));
							startActivity(intent);
							// Rate and "no thanks" both stop the dialog for good; "later" only
							// updates the rate-app count.
							AppManager.getInstance().getSubscriberInfo()
									.setNeverShowRateApp(true);
						}

					});
			builder.setNeutralButton(R.string.rate_app_later_button_text,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							AppManager.getInstance().getSubscriberInfo()
									.updateRateAppCount();

						}

					});
			builder.setNegativeButton(R.string.rate_app_nothanks_button_text,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppManager.getInstance().getSubscriberInfo()
									.setNeverShowRateApp(true);
						}

					});

			builder.setIcon(R.drawable.ic_launcher);

			builder.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterUpdateChecks();
	}

	private void registerCrashReporting() {
		CrashManager.register(this);

	}

	private void registerUpdateChecks() {
		UpdateManager.register(this);

	}

	private void unregisterUpdateChecks() {
		UpdateManager.unregister();
	}

}
