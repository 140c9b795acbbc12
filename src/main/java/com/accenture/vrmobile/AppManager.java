package com.accenture.vrmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.auth.DisruptionMessageStore;
import com.accenture.vrmobile.auth.FamilyTicketMessageStore;
import com.accenture.vrmobile.auth.SeriesTicketRetriever;
import com.accenture.vrmobile.auth.StationStore;
import com.accenture.vrmobile.auth.TicketStore;
import com.accenture.vrmobile.auth.TicketSync;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VrUrls;

/** 
 * Singleton implementation of global state for vrmobile application.
 * 
 */
public final class AppManager {

	/**
	 * Created at class load, so getInstance() never returns null. The getters create their objects
	 * lazily under the instance lock and return the same object afterwards.
	 */
	private final static AppManager instance = new AppManager();

	public Activity activity = null;

	public SearchError error = SearchError.NoError; 
	
	private Application application = null;
	private Authenticator account = null;
	private StationStore preferences = null;
	private DisruptionMessageStore storage = null;
	private FamilyTicketMessageStore localStore = null;
	private TicketStore ticketRepository = null;
	private TicketSync requestLoader = null;
	private SeriesTicketRetriever helper = null;
	
	private VrUrls urlResolver = null;
	private UserSettings subscriberInfo = null;
	
	/**
	 * Private constructor
	 */
   private AppManager()
    {
		
    }
	
	/**
	 * Returns the instance of the singleton class. 
	 *
	 * @return The instance of the singleton class.
	 */
	public static AppManager getInstance()
	{
		return instance;
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * Stores the application first, because getPreferences() and getStorage() dereference it when
	 * they load. Both are then created eagerly.
	 */
	public void init(Application app) {
		application = app;
		getPreferences();
		getStorage();
	}
	
	/**
	 * Returns user authenticator object for the application.
	 * 
	 * @return user authenticator for the application.
	 */
	public synchronized Authenticator getAccount() {
		if(account == null) {
			account = new Authenticator();
		}
		return account;
	}	

	
	/**
	 * Returns user settings for the application.
	 * 
	 * @return user settings for the application.
	 */
	public synchronized UserSettings getSubscriberInfo() {
		if(subscriberInfo == null) {
			// User settings are built once from the SIM subscriber id; later calls reuse that
			// object.
			TelephonyManager mngr = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE); 				
			String subscriberId = mngr.getSubscriberId();
			subscriberInfo = new UserSettings(subscriberId);
		}
		return subscriberInfo;
	}	

	/**
	 * Returns the preference store for application.
	 * 
	 * @return The preference store for application.
	 */
	public synchronized StationStore getPreferences() {
		if(preferences == null) {
			// Without an application the store is built with no context. The init call below still
			// needs application to be set.
			if(application != null) {
				preferences = new StationStore(application.getApplicationContext());
			}
			else {
				preferences = new StationStore(); 
			}
		}
		
		// Initialize list of preferences if not done already.
		if(preferences.isLoaded() == false) {
			preferences.init(application.getApplicationContext());
		}
		
		return preferences;
	}

	/**
	 * Returns the storage.
	 * 
	 * @return The storage
	 */
	public synchronized DisruptionMessageStore getStorage() {
		if(storage == null) {
			if(application != null) {
				storage = new DisruptionMessageStore(application.getApplicationContext());
			}
			else {
				storage = new DisruptionMessageStore(); 
			}
		}
		
		// Initialize the storage if not done already.
		if(storage.isStarted() == false) {
			storage.start(application.getApplicationContext());
		}
		
		return storage;
	}
	
	public synchronized FamilyTicketMessageStore getLocalStore() {
		if(localStore == null) {
			if(application != null) {
				localStore = new FamilyTicketMessageStore(application.getApplicationContext());
			}
			else {
				localStore = new FamilyTicketMessageStore(); 
			}
		}
		
		// Initialize the local store if not done already.
		if(localStore.isStarted() == false) {
			localStore.start(application.getApplicationContext());
		}
		
		return localStore;
	}	
	
	public synchronized TicketStore getTicketRepository() {
		if(ticketRepository == null) {
			ticketRepository = new TicketStore();
		}
		return ticketRepository;
	}
	
	public synchronized TicketSync getRequestLoader() {
		if(requestLoader == null) {
			requestLoader = new TicketSync();
		}
		return requestLoader;
	}
	
	public synchronized SeriesTicketRetriever getHelper() {
		if(helper == null) {
			helper = new SeriesTicketRetriever();
		}
		return helper;
	}

	public synchronized VrUrls getUrlResolver() {
		if(urlResolver == null) {
			urlResolver = new VrUrls();
		}
		return urlResolver;
	}
	
}
