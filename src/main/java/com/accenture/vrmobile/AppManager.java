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
	private StationStore stationStore = null;
	private DisruptionMessageStore disruptionMessageStore = null;
	private FamilyTicketMessageStore familyTicketMessageStore = null;
	private TicketStore ticketRepository = null;
	private TicketSync ticketSync = null;
	private SeriesTicketRetriever seriesTicketRetriever = null;
	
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
	 * Stores the application first, because getStationStore() and getDisruptionMessageStore()
	 * dereference it when they load. Both are then created eagerly.
	 */
	public void init(Application app) {
		application = app;
		getStationStore();
		getDisruptionMessageStore();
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
	 * Returns the station store for application.
	 * 
	 * @return The station store for application.
	 */
	public synchronized StationStore getStationStore() {
		if(stationStore == null) {
			// Without an application the store is built with no context. The init call below still
			// needs application to be set.
			if(application != null) {
				stationStore = new StationStore(application.getApplicationContext());
			}
			else {
				stationStore = new StationStore(); 
			}
		}
		
		// Initialize list of stations if not done already.
		if(stationStore.isLoaded() == false) {
			stationStore.init(application.getApplicationContext());
		}
		
		return stationStore;
	}

	/**
	 * Returns the disruption message store.
	 * 
	 * @return The disruption message store
	 */
	public synchronized DisruptionMessageStore getDisruptionMessageStore() {
		if(disruptionMessageStore == null) {
			if(application != null) {
				disruptionMessageStore = new DisruptionMessageStore(application.getApplicationContext());
			}
			else {
				disruptionMessageStore = new DisruptionMessageStore(); 
			}
		}
		
		// Initialize the disruption message store if not done already.
		if(disruptionMessageStore.isStarted() == false) {
			disruptionMessageStore.start(application.getApplicationContext());
		}
		
		return disruptionMessageStore;
	}
	
	public synchronized FamilyTicketMessageStore getFamilyTicketMessageStore() {
		if(familyTicketMessageStore == null) {
			if(application != null) {
				familyTicketMessageStore = new FamilyTicketMessageStore(application.getApplicationContext());
			}
			else {
				familyTicketMessageStore = new FamilyTicketMessageStore(); 
			}
		}
		
		// Initialize the family ticket message store if not done already.
		if(familyTicketMessageStore.isStarted() == false) {
			familyTicketMessageStore.start(application.getApplicationContext());
		}
		
		return familyTicketMessageStore;
	}	
	
	public synchronized TicketStore getTicketRepository() {
		if(ticketRepository == null) {
			ticketRepository = new TicketStore();
		}
		return ticketRepository;
	}
	
	public synchronized TicketSync getTicketSync() {
		if(ticketSync == null) {
			ticketSync = new TicketSync();
		}
		return ticketSync;
	}
	
	public synchronized SeriesTicketRetriever getSeriesTicketRetriever() {
		if(seriesTicketRetriever == null) {
			seriesTicketRetriever = new SeriesTicketRetriever();
		}
		return seriesTicketRetriever;
	}

	public synchronized VrUrls getUrlResolver() {
		if(urlResolver == null) {
			urlResolver = new VrUrls();
		}
		return urlResolver;
	}
	
}
