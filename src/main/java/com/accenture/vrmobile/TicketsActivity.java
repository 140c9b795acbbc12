package com.accenture.vrmobile;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.accenture.vrmobile.auth.TicketStore;
import com.accenture.vrmobile.auth.TicketSync;
import com.accenture.vrmobile.model.TicketItem;
import com.accenture.vrmobile.sidemenu.TicketViewAdapter;
import com.accenture.vrmobile.util.Logger;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Lists the user's tickets under future and past headers, grouped by date, with a sync-time row on
 * top. A delayed refresh reschedules itself while the activity is resumed.
 */
public class TicketsActivity extends BaseActivity {

	static final String LOG_TAG = "TicketsActivity";

	/** Message that triggers a refresh of the ticket list. */
	private static final int MSG_REFRESH_TICKETS = 12;

	private Handler refreshHandler;
	/**
	 * Filled from getSortedTicketGroups(). Indexed as [section][date group][ticket]; the list
	 * builder treats section 0 as future and 1 as past.
	 */
	private JSONObject[][][] tickets = null;
	
	private ImageButton syncButton = null;
	private TextView noTicketsView = null;
	private ListView ticketList = null;
	private ProgressBar progressBar = null;
	private TicketViewAdapter adapter = null;
	
	/**
	 * Cancelled items always return the cancelled text. Otherwise the passenger type is returned,
	 * except when it is the text "null", which marks a group ticket.
	 */
	public static String describeStatus(JSONObject ticket)
	{
		String state = ticket.optString("orderItemState");
		if(state != null && state.equals("CANCELLED")) {
			return AppManager.getInstance().getApplication().getString(R.string.ticketfolderview_ticket_cancelled);
		}
		
		String type = ticket.optString("passengerType");

		if("null".equals(type))
		{
			
			// Groupticket, format adult/children counts
			String adults = ticket.optString("numberOfAdults");
			String children = ticket.optString("numberOfChildren");
			
			// With both counts empty, the text "null" is returned unchanged.
			if(adults.isEmpty() == false || children.isEmpty() == false)
			{
				StringBuffer basebuf = new StringBuffer();
				
				if(adults.isEmpty() == false)
				{
					basebuf.append(adults);
					basebuf.append(" ");
					// A count below 2 takes the singular word, so "1" gets the adult text and "3"
					// the adults text. A count that is not an integer makes parseInt throw.
					if(Integer.parseInt(adults) < 2) {
						basebuf.append(AppManager.getInstance().getApplication().getString(R.string.group_ticket_adult));
					}
					else {
						basebuf.append(AppManager.getInstance().getApplication().getString(R.string.group_ticket_adults));
					}
				}
				// The comma appears only when both parts are present, as in "2 <adults>, 1
				// <child>".
				if(adults.isEmpty() == false && children.isEmpty() == false) {
					basebuf.append(", ");
				}
				if(children.isEmpty() == false) {
					basebuf.append(children);
					basebuf.append(" ");
					if(Integer.parseInt(children) < 2) {
						basebuf.append(AppManager.getInstance().getApplication().getString(R.string.group_ticket_child));
					}
					else {
						basebuf.append(AppManager.getInstance().getApplication().getString(R.string.group_ticket_children));
					}
				}
				type = basebuf.toString();
			}
		}		

		return type;
	}

	/**
	 * Returns the ended text once the current time is past ticketUsageEndTime, otherwise the end
	 * day, month, hour and minute.
	 */
	public static String describeUsageTime(JSONObject ticket)
	{
		// Display usage time.
		Calendar end = Calendar.getInstance();
		end.setTime(TicketStore.parseDateField(ticket, "ticketUsageEndTime"));

		String ticketUsageTime = null;

		// Check if ticket is no longer valid.
		if(Calendar.getInstance().after(end)) {
			ticketUsageTime = AppManager.getInstance().getApplication().getString(R.string.ticketfolderview_usage_time_has_ended);
		}
		else {
			int hour = end.get(Calendar.HOUR_OF_DAY);
			int min = end.get(Calendar.MINUTE);
			// Calendar.MONTH is zero-based, hence the +1. Hour and minute are zero-padded, so 9:05
			// is passed as "09" and "05".
			ticketUsageTime = AppManager.getInstance().getApplication().getString(R.string.ticketfolderview_usage_time, end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.MONTH) + 1,
					(hour < 10 ? "0" : "") + hour, (min < 10 ? "0" : "") + min);   			
		}

		return ticketUsageTime;
	}	
	
	@Override
	protected void initContent() {
		// Replace the default drawer main content element with an element specific to this activity.
		setContentView(R.layout.activity_tickets);

	}
	
	/* Activity */
	
	/**
	 * Create the Tickets view.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Get other resources.
    	if(ticketList == null) {
    		// Views are looked up only while the field is still null; an existing reference is
    		// kept.
    		ticketList = (ListView)findViewById(R.id.listView_tickets);
       	}
    	if(refreshHandler == null) {
    		// The handler holds only a weak reference to this activity, so a pending delayed
    		// refresh does not keep it alive.
    		refreshHandler = new RefreshHandler(this);
    	}    	
    	if(syncButton == null) {
    		syncButton = (ImageButton)findViewById(R.id.button_sync_tickets);
    	}    	
    }
	
	/** Called when the activity has become visible. */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		super.onStop();
	}    
	
	
	/**
	 * Rebuilds the adapter from the ticket repository, toggles the empty-state text, then calls
	 * refreshSyncStatus() to fill the sync row and schedule the next refresh. It is synchronized with
	 * updateSyncStatus, so the adapter is not replaced while its sync row is being updated.
	 */
	public synchronized void updateTicketList() {

		tickets = AppManager.getInstance().getTicketRepository().getSortedTicketGroups();
		adapter = new TicketViewAdapter(this);

		// Row 0 must be the sync-time item (type 2), because updateSyncStatus finds it by index 0.
		ArrayList<TicketItem> displayItems = new ArrayList<TicketItem>();

		// Item types: 0 = section, 1 = date, 2 = sync time, 10 = ticket.
		// Sync time entry at the top of the list.
		displayItems.add(new TicketItem(2, ""));
		
		
    	int numAdded = 0;
        int sep_ind = -1;
        // Only sections 0 and 1 get a header row.
        for(int tab=0; tab<tickets.length; tab++) {

            // Add section separator between future tickets and past tickets.
            if( tab == 0 ) {
                displayItems.add(new TicketItem(0, getString(R.string.my_tickets_future)));
                // Records the list size right after the header. If the section adds nothing, the
                // size still equals it, and the header at sep_ind-1 is removed. For example, a
                // header added at index 1 gives sep_ind 2.
                sep_ind = displayItems.size(); // tuck away index of separator, so that it can be removed if resulting section is empty (this condition is checked below.)
            }
            else if( tab == 1 ) {
                displayItems.add(new TicketItem(0, getString(R.string.my_tickets_past)));
                sep_ind = displayItems.size(); // tuck away index of separator, so that it can be removed if resulting section is empty (this condition is checked below.)
            }

            for( JSONObject[] dategroup : tickets[tab]) {
            	
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
 
                // The date heading comes from the group's first ticket, so every date group must
                // hold at least one ticket.
                String groupDate = df.format(TicketStore.getSortingDate(dategroup[0]));
                displayItems.add(new TicketItem(1, groupDate));
                
                for(JSONObject ticket : dategroup) {

                    displayItems.add(new TicketItem(10, ticket));
                    numAdded ++;
                }
            }

            // Remove separator if this was the last portion added. In other words, the tab should
            // be considered empty.
            if( sep_ind == displayItems.size() ) {
                displayItems.remove(sep_ind-1);
            }
        }        

        adapter.addTickets(displayItems);

        // Every call installs a fresh adapter in place of the old one.
        ticketList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // numAdded counts ticket rows only, not headers or date rows.
        Logger.debug(LOG_TAG, "updateTicketList: total number of displayed tickets: "+numAdded);

    	// Check if there are tickets to display.
		if(noTicketsView == null) {
			noTicketsView = (TextView)findViewById(R.id.textView_no_tickets);
		}
		
    	// The empty text shows only when there are no sections at all.
    	if(tickets == null || tickets.length == 0) {
    		noTicketsView.setVisibility(View.VISIBLE);
    	}
    	else {
    		noTicketsView.setVisibility(View.GONE);
    	}

    	// Refresh ticket list and sync time entry.
    	refreshSyncStatus();   		
	}

	/**
	 * A sync starts unless the last one was under a minute ago (0). A negative value means never
	 * synced or unknown, and it also starts a sync. The button stays hidden and the spinner shown
	 * until updateSyncStatus restores them.
	 */
	public void onSyncTicketsClicked(View v) {
    	// Check last sync time.
    	int minutesSinceSync = AppManager.getInstance().getSubscriberInfo().getMinutesSinceLastSync();
   		Logger.debug(LOG_TAG, "onSyncTicketsClicked: last sync "+minutesSinceSync+" minutes ago");
   		
   		// If last_sync is < 0 then "never synchronized" or "sync not possible at the moment"
   		if(minutesSinceSync < 0 || minutesSinceSync >= 1) {
	    	syncButton.setVisibility(View.INVISIBLE);
	    	showProgress(true);
	    	
	        TicketSync loader = AppManager.getInstance().getTicketSync();
	        // Loader callbacks are directed to this activity.
	        loader.setListener(this);
	        loader.downloadTicketList("$SCHEME://$TEEMA_SERVER/vrmobiili/OrderSyncList.do?request_locale=$LANG", true);
	    	Logger.info(LOG_TAG, "Tracking sendEvent - /app/TicketFolder_Screen - syncronize - ticket");
   		}
	}
	
	public void showProgress(boolean show) {
		// If no progress bar provided then query component from parent.
    	if(progressBar == null) {
    		progressBar = (ProgressBar)findViewById(R.id.progressBar_loadUrl);
    		// The tint is applied only once, at the first lookup.
    		progressBar.getIndeterminateDrawable().setColorFilter(0xFF57A50B, PorterDuff.Mode.MULTIPLY);
		}
    	
		// Set visibility based on whether to show or hide the progress bar.
		if(show) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Updates row 0's sync text, the spinner and the sync button from login state, loader busy
	 * state and minutes since the last sync.
	 */
	private synchronized void updateSyncStatus() {
    	// Check last sync time.
    	int minutesSinceSync = AppManager.getInstance().getSubscriberInfo().getMinutesSinceLastSync();
   		
   		// Update the value in the ticket adapter in order to show the correct value also in ticket list.
    	if(adapter != null)
    	{
    		TicketItem it = adapter.getTicket(0);
    		if(it != null && it.getType() == 2)
    		{
	    		String syncText = "";
	    		// When logged in, gravity stays -1. The text stays empty when the minutes are
	    		// negative or above 10000.
	    		int gravity = -1;
	        	if(AppManager.getInstance().getAccount().isLoggedIn() == false) {
	        		gravity = Gravity.LEFT|Gravity.START;
	        		// Not logged in.
	        		syncText = getString(R.string.ticketfolderview_sync_not_logged_in);
	        	}
	        	else if(minutesSinceSync >= 0 && minutesSinceSync <= 10000) {
	            	// Logged in and synchronized.
		    		if(minutesSinceSync == 0) {
			    		syncText = getString(R.string.ticketfolderview_sync_time_uptodate);
		    		}
		    		else if(minutesSinceSync < 60) {
			    		// The count picks the plural form and is also the format argument.
			    		syncText = getResources().getQuantityString(R.plurals.ticketfolderview_sync_time_minutes, minutesSinceSync, minutesSinceSync);
		    		}
		    		else if(minutesSinceSync < 24*60) {
		    			// Hours round up: 61 minutes give 2, 120 give 2, 1439 give 24.
		    			int hours = (minutesSinceSync + 59)/60;
			    		syncText = getResources().getQuantityString(R.plurals.ticketfolderview_sync_time_hours, hours, hours);
		    		}
		    		else {
		    			// Round up to full days.
		    			int days = (minutesSinceSync + 24*60 - 1)/(24*60);
			    		// For example, 1440 minutes give 1 day and 1441 give 2.
			    		syncText = getResources().getQuantityString(R.plurals.ticketfolderview_sync_time_days, days, days);
		    		}
	        	}
	        	it.setText(syncText);
	        	it.setGravity(gravity);
	        	adapter.notifyDataSetChanged();
    		}
    	}

    	// Set visibility of progress spinner based on whether loading is in progress.
       	if(session.getTicketSync().isBusy() == false || AppManager.getInstance().getAccount().isLoggedIn() == false) {
    		showProgress(false);
    	}
    	else {
    		showProgress(true);
    	}
       	
    	// Set visibility of sync button based on whether loading is in progress.
    	if(syncButton == null) {
    		syncButton = (ImageButton)findViewById(R.id.button_sync_tickets);
    	}
    	
       	// The button is hidden while loading, when logged out, or after a sync this minute. This
       	// matches the click handler, which ignores 0 minutes.
       	if(session.getTicketSync().isBusy() || 
       			AppManager.getInstance().getAccount().isLoggedIn() == false ||
       			minutesSinceSync == 0) {
       		syncButton.setVisibility(View.INVISIBLE);        		
       	}
       	else {
       		syncButton.setVisibility(View.VISIBLE);        		
       	}
	}

	/** Called when the activity will start interacting with the user. */
	@Override
	protected void onResume() {
    	// The listener is set before updateTicketList(), and updateTicketList() runs before
    	// super.onResume().
    	AppManager.getInstance().getTicketSync().setListener(this);

		// Update screen to let user know which tickets exist.
		updateTicketList();
		
		super.onResume();
    	Crashlytics.log(Log.ERROR, "TicketsActivity", "TicketsActivity onResume() called"); 
	}

	/**
	 * Refreshes the sync row and controls, then schedules the next refresh. The handler calls it
	 * too, so it repeats every 61 seconds until the activity pauses.
	 */
	public void refreshSyncStatus() {
    	updateSyncStatus();
		
		// Refresh list of tickets after a certain minutes have passed.
		scheduleRefresh();
	}
	
	public void scheduleRefresh() {
		// Remove any pending refresh and schedule the next one.
		if(refreshHandler != null) {
			refreshHandler.removeMessages(MSG_REFRESH_TICKETS);
			// Removing first keeps at most one refresh pending. The delay is 61 * 1000 ms = 61 s.
			refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_TICKETS, 61 * 1000);		
		}
	}

	/** Called when activity is no longer in view to the user. */
	@Override
    protected void onPause() {
    	// Cancels the pending refresh while paused; onResume schedules it again through
    	// updateTicketList().
    	cancelRefresh();
        super.onPause();
    }	
	
    public void cancelRefresh() {
    	// Cancel any pending refresh.
    	if(refreshHandler != null) {
    		refreshHandler.removeMessages(MSG_REFRESH_TICKETS);
    	}
    }

	
	private static class RefreshHandler extends Handler {
		private final WeakReference<TicketsActivity> activityRef; 

		public RefreshHandler(TicketsActivity activity) {
			activityRef = new WeakReference<TicketsActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {
        	TicketsActivity activity = activityRef.get(); 
        	
        	if(activity == null) {
        		// Activity no longer exists, bail.
				return;
			}        	

            switch (msg.what) {
            case MSG_REFRESH_TICKETS:
                // Duplicates are dropped before refreshing, since refreshSyncStatus() queues the next
                // one.
                removeMessages(MSG_REFRESH_TICKETS);
                activity.refreshSyncStatus();
			break;
            }
        }
    };


	@Override
	protected int getActivityId() {
		return 1003;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Return false so that no actionbar options menu appears.
		return false;
	}
}
