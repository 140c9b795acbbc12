/*
 * Drives a ticket search form. The user picks two stations, a date and time, departure or arrival
 * mode, passenger groups and an optional campaign code. The search button turns these into a query
 * string for openTicketSearch and stores the same choices as a PreviousSearch. The chosen time
 * lives in one shared Calendar: dialogs, intent parameters, restored searches and screen-on resets
 * all write it, and the search reads it. Passenger groups are held twice, as PassengerGroup
 * objects and as rows in passengerGroupList, and the two are kept in the same order. onResume
 * rebuilds the error line, the previous-search rows and both message panels each time the screen
 * returns.
 */
package com.accenture.vrmobile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.accenture.vrmobile.auth.DisruptionMessageStore;
import com.accenture.vrmobile.auth.FamilyTicketMessageStore;
import com.accenture.vrmobile.auth.ScreenStateReceiver;
import com.accenture.vrmobile.database.PreviousSearchesDataSource;
import com.accenture.vrmobile.dialog.DateDialogFragment;
import com.accenture.vrmobile.dialog.PassengerDialogFragment;
import com.accenture.vrmobile.dialog.TimeDialog;
import com.accenture.vrmobile.model.DisruptionMessage;
import com.accenture.vrmobile.model.FamilyMessage;
import com.accenture.vrmobile.model.PassengerGroup;
import com.accenture.vrmobile.model.PreviousSearch;
import com.accenture.vrmobile.model.Station;
import com.accenture.vrmobile.util.LayoutUtils;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/** Ticket search form. */
public class SearchTicketsActivity extends BaseActivity implements View.OnClickListener,
		DateDialogFragment.DateTimeDialogListener, PassengerDialogFragment.PassengerDialogListener,
		TimeDialog.TimeDialogListener, DisruptionMessageStore.Listener, FamilyTicketMessageStore.Listener {
	
	private ScrollView scrollView;
	private TextView dateView;
	private TextView timeView;
	private TextView fromStationView;
	private TextView toStationView;
	private TextView arrivalTimeView;
	private TextView departureTimeView;
	private TextView discountCodeView;
	private TextView errorView;
	private Button searchButton;
	
	private LinearLayout previousSearchesContainer;
	private LinearLayout disruptionMessagesContainer;
	private LinearLayout familyMessagesContainer;
	
	private LinearLayout passengerGroupList;
	private View addPassengerButton;
	
	/**
	 * Station codes behind the two station fields, whose texts hold only display names. The query
	 * uses the names, while saved searches and saved instance state use these codes.
	 */
	private String fromStationCode;
	private String toStationCode;
	/**
	 * Holds the chosen date and time. Each place that changes it reformats dateView and timeView
	 * from it. The dialog callbacks swap in the dialog's own Calendar object rather than copying
	 * values into this one.
	 */
	private Calendar calendar;
	/**
	 * One entry per passenger row, in the same order as the children of passengerGroupList, so
	 * updatePassenger can use a list index as a row index. Lookups by group index stop at the
	 * first match, so each group index is expected once.
	 */
	private List<PassengerGroup> passengerGroups;
	/**
	 * Set when one of the three picker dialogs opens and cleared by each of their confirm and
	 * cancel callbacks, so a second tap cannot stack another dialog on top.
	 */
	private boolean dialogShowing = false;

	/**
	 * The array every code-to-name lookup in this class scans; it is assigned once, in onCreate.
	 */
	private Station[] stations;
	
	private PreviousSearchesDataSource previousSearchesDataSource;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver screenReceiver;

	@Override
	protected void initContent() {
		setContentView(R.layout.activity_search_tickets);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		dateView = (TextView) findViewById(R.id.date);
		timeView = (TextView) findViewById(R.id.time);
		disruptionMessagesContainer = (LinearLayout) findViewById(R.id.disruption_messages);
		familyMessagesContainer = (LinearLayout) findViewById(R.id.family_messages);
		searchButton = (Button) findViewById(R.id.searchTicket);
		fromStationView = (TextView) findViewById(R.id.destinationFrom);
		toStationView = (TextView) findViewById(R.id.destinationTo);
		arrivalTimeView = (TextView) findViewById(R.id.arrivalTime);
		departureTimeView = (TextView) findViewById(R.id.departureTime);
		discountCodeView = (TextView) findViewById(R.id.discountCode);
		passengerGroupList = (LinearLayout) findViewById(
			R.id.passenger_group_list);
		addPassengerButton = findViewById(R.id.passenger_group_add);
		previousSearchesContainer = (LinearLayout) findViewById(R.id.previous_search_layout);
		errorView = (TextView) findViewById(R.id.errorText_search_tickets);

		// The data source is opened and closed around each use, in the search click handler and in
		// onResume, rather than held open for the activity's life.
		previousSearchesDataSource = new PreviousSearchesDataSource(this);

		// Get the current date and time.
		calendar = new GregorianCalendar();
		// Both views start from the current moment. A fixed US locale keeps the digits and
		// separators the same whatever the device language, and the same two patterns are reused
		// wherever the views are refreshed.
		String dateString = new SimpleDateFormat("dd.MM.yyyy",
				Locale.US).format(calendar.getTime());
		dateView.setText(dateString);
		dateView.setOnClickListener(this);
		String timeString = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		timeView.setText(timeString);
		timeView.setOnClickListener(this);
		
		// The watchers on the date and time views restore their normal backgrounds. This undoes
		// the warning colour onResume paints after an invalid-date error as soon as a new value is
		// written.
		dateView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				VRMobileUtils.setBackgroundResourceKeepPadding(dateView, R.drawable.text_bg);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		timeView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				VRMobileUtils.setBackgroundResourceKeepPadding(timeView, R.drawable.text_bg_triangle);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Load up all the station codes.
		stations = session.getStationStore().searchStations(null);

		// Load up passenger groups.
		passengerGroups = new LinkedList<PassengerGroup>();

		searchButton.setOnClickListener(this);
		
		// The search button is enabled only when both station texts are non-empty and differ. This
		// watcher and the one on toStationView apply the same test, so a change to either field
		// re-evaluates it; picking the same station for both greys the button out.
		fromStationView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (toStationView != null) {
					if (s.length()>0 && toStationView.length()>0 && !toStationView.getText().toString().equals(fromStationView.getText().toString())) {
						searchButton.setEnabled(true);
					} else  {
						searchButton.setEnabled(false);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Initialize station selection.
		fromStationView.setOnClickListener(this);
		toStationView.setOnClickListener(this);
		toStationView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (fromStationView != null) {
					if (s.length()>0 && fromStationView.length()>0 && !toStationView.getText().toString().equals(fromStationView.getText().toString())) {
						searchButton.setEnabled(true);
					} else  {
						searchButton.setEnabled(false);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		final Resources resources = getResources();
		// Departure mode is the default: its view is selected and white, while arrival is grey.
		// onClick swaps these, and departureTimeView.isSelected() is what the query and saved
		// searches read.
		arrivalTimeView.setSelected(false);
		arrivalTimeView.setTextColor(resources.getColor(R.color.light_gray));
		arrivalTimeView.setOnClickListener(this);
		departureTimeView.setSelected(true);
		departureTimeView.setOnClickListener(this);
		departureTimeView.setTextColor(resources.getColor(R.color.white));
		
		// Rejects a whole inserted chunk if any character in it is not a letter, digit or
		// whitespace. Returning an empty string drops the chunk, and returning null keeps it
		// unchanged. Typing "AB 12" is kept, while pasting "AB-12" inserts nothing because of the
		// dash.
		InputFilter inputFilter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				for(int i = start; i < end; i++){
	                if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isWhitespace(source.charAt(i))) { 
	                    return "";
	                }
	            }
				return null;
			}
		};
		
		discountCodeView.setFilters(new InputFilter[]{inputFilter});
		
		// Resets the code field's background on any edit, which clears the warning colour set
		// after a campaign-code error.
		discountCodeView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				VRMobileUtils.setBackgroundResourceKeepPadding(discountCodeView, R.drawable.text_bg_triangle);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		addPassengerButton.setOnClickListener(this);
		
		// A search_data extra is an ampersand-separated list of key=value pairs, applied in order.
		// Without it, the form starts with one row of one passenger in group 0. With it, rows come
		// only from psgrtype pairs, so an extra without any leaves the passenger list empty.
		Intent startingIntent = getIntent();
		String data = startingIntent.getStringExtra("search_data");
		if (data != null) {
			String[] args = data.split("\\&");
			for (int i = 0; i < args.length; i++) {
				// A part with no "=", or with more than one, splits into something other than two
				// pieces, and applySearchParam ignores it.
				String[] pair = args[i].split("=");
				applySearchParam(pair);
			}
		} else {
			addPassenger(0, 1);
		}
		
		// Saved state is applied after the intent parameters, so after recreation restoreSearch
		// clears any rows and values the extra produced and the saved form wins. The scroll is
		// posted so it runs after the pending layout pass instead of while the view has no
		// measured content.
		if(savedInstanceState != null) {
			// Get the search data from the bundle.
			PreviousSearch search = (PreviousSearch) savedInstanceState.getParcelable("ticketSearchItem");
			if(search!=null) {
				restoreSearch(search);
			}
			final int scrollPosition = savedInstanceState.getInt("scrollPosition", 0);
			scrollView.post(new Runnable() {
				
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollPosition);		
				}
			});
			
		} 
	    
	    // register screen receiver
	 	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    screenReceiver = new ScreenStateReceiver();
	    registerReceiver(screenReceiver, filter);
	    
		session.getStationStore().refreshStations();
		showRateAppDialog(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Applies one key/value pair. Keys are matched with contains, in the order from, to, date,
	 * time, psgrtype, so a key holding several of these words takes the first branch. Station
	 * values are codes looked up in stations, and an unknown code changes nothing. A non-numeric
	 * date or time part throws NumberFormatException, and too few parts throw an index error.
	 */
	private void applySearchParam(String[] params) {
		if(params.length==2) {
			if(params[0].contains("from")) {
				for(Station station : stations) {
					if(station.getCode().equals(params[1])) {
						fromStationCode = station.getCode();
						fromStationView.setText(station.getName());
						break;
					}
				}
			} else if(params[0].contains("to")) {
				for(Station station : stations) {
					if(station.getCode().equals(params[1])) {
						toStationCode = station.getCode();
						toStationView.setText(station.getName());
						break;
					}
				}
			} else if(params[0].contains("date")) {
				// The value is split into day, month and year parts. For a day part of 07 and a
				// month part of 3, DAY_OF_MONTH becomes 7 and MONTH becomes 2. Hour and minute
				// already in calendar are kept.
				String[] dateParams = params[1].split("\\.");
				calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateParams[0]).intValue());
				// Calendar months are zero-based.
				calendar.set(Calendar.MONTH, Integer.valueOf(dateParams[1]).intValue() - 1);
				calendar.set(Calendar.YEAR, Integer.valueOf(dateParams[2]).intValue());
				String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
				dateView.setText(dateString);
				
			} else if(params[0].contains("time")) {
				// "07:45" sets HOUR_OF_DAY 7 and MINUTE 45 and leaves the date fields of calendar
				// as they are.
				String[] timeParams = params[1].split(":");
				calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParams[0]).intValue());
				calendar.set(Calendar.MINUTE, Integer.valueOf(timeParams[1]).intValue());
				String time = new SimpleDateFormat(
						"HH:mm", Locale.US).format(calendar.getTime());
				timeView.setText(time);
				
			} else if(params[0].contains("psgrtype")) {
				// "psgrtype=84" adds one passenger to group 0, the group the query sends as type 84.
				// Any other number adds nothing.
				switch(Integer.valueOf(params[1]).intValue()) {
					// Each type code maps to the group index that the query template pairs with
					// the same passengerType: 85 to index 2, 86 to 3, 87 to 1 and 89 to 5.
					// Repeating a type adds another one-passenger row each time.
					case 84:
						addPassenger(0, 1);
						break;
					case 85:
						addPassenger(2, 1);
						break;
					case 86:
						addPassenger(3, 1);
						break;
					case 87:
						addPassenger(1, 1);
						break;
					case 89:
						addPassenger(5, 1);
						break;
					default:
						break;
				}
			}
		}
	}

	/** Handle control button taps. */
	@Override
	public void onClick(View view) {
		// All rows are summed first, because the ten-passenger cap covers the whole search, not
		// each group.
		if (view == addPassengerButton) {
			int passengerCount = 0;
			for (PassengerGroup group : passengerGroups) {
				passengerCount += group.getCount();
			}
			// Too many passengers already.
			if (passengerCount >= 10) return;
			// Prevent events while dialog is showing.
			if (dialogShowing) return;

			// Show passenger dialog.
			dialogShowing = true;
			// The last argument is the room left. With rows of 3 and 4 passengers, the new group
			// may take at most 3.
			PassengerDialogFragment dialog = PassengerDialogFragment.newInstance(
					getString(R.string.select_passengers),
					getString(R.string.select),
					getString(R.string.cancel),
					R.layout.dialog_passenger_picker,
					10 - passengerCount);
			// Show fragment.
			dialog.show(getSupportFragmentManager(), "PassengerDialog");
		} else if (!dialogShowing && view == dateView) {

			// Show date dialog.
			dialogShowing = true;
			DateDialogFragment dialog = DateDialogFragment.newInstance(
					getString(R.string.select_time),
					getString(R.string.select),
					getString(R.string.cancel),
					R.layout.dialog_date_time_picker);
			// Show fragment.
			dialog.show(getSupportFragmentManager(), "DateTimeDialog");

		} else if (!dialogShowing && view == timeView) {
			// Show time dialog.
			dialogShowing = true;
			TimeDialog dialog = TimeDialog.newInstance(
					getString(R.string.select_time),
					getString(R.string.select),
					getString(R.string.cancel),
					R.layout.dialog_date_time_picker);

			// Show fragment.
			dialog.show(getSupportFragmentManager(), "DateTimeDialog");

		} else if (view == fromStationView) {
			// Show station select activity.
			Intent intent = new Intent(this, StationSelectActivity.class);
			// Request codes 85 and 86 tell onActivityResult which station field the returned code
			// belongs to; the same number is also sent as an extra.
			intent.putExtra("request_code", 85);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivityForResult(intent, 85);

		} else if (view == toStationView) {
			// Show station select activity.
			Intent intent = new Intent(this, StationSelectActivity.class);
			intent.putExtra("request_code", 86);
			intent.putExtra("previous_activity_id", getActivityId());
			startActivityForResult(intent, 86);

		} else if (view == arrivalTimeView) {
			// Arrival and departure act as a two-way toggle with exactly one selected.
			// restoreSearch drives them through performClick, so this branch and the next also set
			// the saved mode.
			final Resources resources = getResources();

			arrivalTimeView.setSelected(true);
			arrivalTimeView.setTextColor(resources.getColor(R.color.white));

			departureTimeView.setSelected(false);
			departureTimeView.setTextColor(resources.getColor(R.color.light_gray));

		} else if (view == departureTimeView) {
			final Resources resources = getResources();

			departureTimeView.setSelected(true);
			departureTimeView.setTextColor(resources.getColor(R.color.white));

			arrivalTimeView.setSelected(false);
			arrivalTimeView.setTextColor(resources.getColor(R.color.light_gray));

		} else if (view == searchButton) {
			// Station names, not codes, go into the query, while the stored search below keeps the
			// codes. Date and time come from the view texts, which are formatted from calendar.
			final String fromString = fromStationView.getText().toString();
			final String toString = toStationView.getText().toString();
			final long searchTimeInMillis = calendar.getTimeInMillis();
			final String code = discountCodeView.getText().toString();
			// The template has six fixed passenger slots, each with its own passengerType. Slot i
			// takes the count of the row whose group index is i.
			String url = "basic.fromStationVR=$FROM&basic.toStationVR=$TO&basic.departureDate.date=$DATE&basic.departureDate.timeInOneField=$TIME&basic.outwardTimeSelection=$DEPARTURE&basic.passengerNumbers[0].passengerType=84&basic.passengerNumbers[0].passengerAmount=$GROUP_0&basic.passengerNumbers[1].passengerType=87&basic.passengerNumbers[1].passengerAmount=$GROUP_1&basic.passengerNumbers[2].passengerType=85&basic.passengerNumbers[2].passengerAmount=$GROUP_2&basic.passengerNumbers[3].passengerType=86&basic.passengerNumbers[3].passengerAmount=$GROUP_3&basic.passengerNumbers[4].passengerType=88&basic.passengerNumbers[4].passengerAmount=$GROUP_4&basic.passengerNumbers[5].passengerType=89&basic.passengerNumbers[5].passengerAmount=$GROUP_5&basic.campaignCode=$CODE"
					.replaceAll("\\$FROM", fromString)
					.replaceAll("\\$TO", toString)
					.replaceAll("\\$DATE", dateView.getText().toString())
					.replaceAll("\\$TIME", timeView.getText().toString())
					.replaceAll("\\$DEPARTURE",	departureTimeView.isSelected() ? "true" : "false")
					.replaceAll("\\$CODE", code);
			// Every slot placeholder must be replaced, so a slot with no matching row gets "0".
			// Rows for group 0 with 2 and group 3 with 1 give amounts 2, 0, 0, 1, 0, 0 for slots 0
			// to 5.
			for (int i = 0; i < 6; i++) {
				boolean set = false;
				for (PassengerGroup group : passengerGroups) {
					if (group.getGroupIndex() == i) {
						url = url.replaceAll("\\$GROUP_" + i,
								String.valueOf(group.getCount()));
						set = true;
						break;
					}
				}
				if (!set) {
					url = url.replaceAll("\\$GROUP_" + i, "0");
				}
			}
			
			// insert into db
			previousSearchesDataSource.open();
			// The search is stored before the query opens, using the calendar millis read before
			// the query was built, so the saved time matches the searched one.
			previousSearchesDataSource.insert(new PreviousSearch(
					fromStationCode,
					toStationCode,
					departureTimeView.isSelected(),
					searchTimeInMillis,
					PreviousSearch.encodeGroups(passengerGroups), 
					code));
			previousSearchesDataSource.close();
			
			// Perform search.
			openTicketSearch(url);
			trackSearch(fromString + "-" + toString + "_basic");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes anything, so a cancelled pick leaves the code and the shown name
		// as they were. The returned extra is treated as a station code. If it matches no station,
		// the code field is still updated but the text keeps its old name.
		switch (requestCode) {
			case 85:
				if (resultCode == RESULT_OK) {
					fromStationCode = data.getStringExtra("station_name");
					for (Station fromStation : stations) {
						if (fromStation.getCode().equals(fromStationCode)) {
							fromStationView.setText(fromStation.getName());
							break;
						}
					}
				}
				break;
			
			case 86:
				if (resultCode == RESULT_OK) {
					toStationCode = data.getStringExtra("station_name");
					for (Station toStation : stations) {
						if (toStation.getCode().equals(toStationCode)) {
							toStationView.setText(toStation.getName());
							break;
						}
					}
				}
				break;
		}
	}

	@Override
	public void onDateSet(DateDialogFragment dialog) {
		// Replaces the calendar reference with the dialog's object. Both views refresh because the
		// dialog result can change the date and the time.
		calendar = dialog.getSelectedDate();
		String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
		dateView.setText(dateString);
		
		String timeString = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		timeView.setText(timeString);
		dialogShowing = false;

	}

	@Override
	public void onDateCancel(DateDialogFragment dialog) {
		dialogShowing = false;
	}

	@Override
	public void onConfirm(TimeDialog dialog) {
		// As in onDateSet, the time dialog returns a full date-time, so the date view is rewritten
		// as well as the time view.
		calendar = dialog.getSelectedDateTime();
		String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
		dateView.setText(dateString);
		
		String timeString = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		timeView.setText(timeString);
		
		dialogShowing = false;
	}

	@Override
	public void onCancel(TimeDialog dialog) {
		dialogShowing = false;
	}
	
	/**
	 * Returns the live calendar object, not a copy. A caller that changes it changes the search
	 * time without the two views being refreshed.
	 */
	@Override
	public Calendar getTime() {
		return calendar;
	}

	/**
	 * A previousGroupIndex of -1 makes a new row. Any other value names the row being edited,
	 * which is replaced in place, possibly with a different group.
	 */
	@Override
	public void onPassengerSelected(PassengerDialogFragment dialog,
			int previousGroupIndex) {
		PassengerGroup selectedGroup = dialog.getSelectedGroup();
		int selectedCount = dialog.getSelectedPassengerCount();
		if (previousGroupIndex == -1) {
			addPassenger(selectedGroup.getGroupIndex(), selectedCount);
		} else {
			updatePassenger(previousGroupIndex, selectedGroup.getGroupIndex(),
					selectedCount);
		}
		dialogShowing = false;
	}

	@Override
	public void onPassengerCancel(PassengerDialogFragment dialog,
			int previousGroupIndex) {
		dialogShowing = false;
	}

	/**
	 * Lists the groups a dialog may offer by excluding every group in use except the one being
	 * edited, so an edited row can keep its own group. With rows for groups 0 and 3, editing group
	 * 3 passes [0]. An index matching no row, such as -1, passes [0, 3].
	 */
	@Override
	public List<PassengerGroup> getAvailableGroups(int groupIndex) {
		List<Integer> groupsInUse = new ArrayList<Integer>();
		for (PassengerGroup group : passengerGroups) {
			if (groupIndex != group.getGroupIndex()) {
				groupsInUse.add(group.getGroupIndex());
			}
		}
		int[] indices = new int[groupsInUse.size()];
		for (int i = 0; i < groupsInUse.size(); i++) {
			indices[i] = groupsInUse.get(i);
		}
		return PassengerGroup.getAvailableGroups(this, indices);
	}

	// ------------------------------
	// Passenger group list handling
	// ------------------------------

	/** Adds a new passenger group with the specified parameters. */
	public void addPassenger(int groupIndex, int count) {
		// Appends the group and its row to the ends of their lists together, which keeps the two
		// in the same order, then binds the row.
		final LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout passengerView = (LinearLayout) inflater.inflate(
				R.layout.row_passenger, passengerGroupList, false);
		LayoutUtils.applyStyle(this, passengerView);
		final PassengerGroup group = new PassengerGroup(groupIndex, count, this);
		passengerGroups.add(group);
		passengerGroupList.addView(passengerView);
		bindPassengerRow(passengerView, group, groupIndex);
	}

	/** Removes the passenger group with the given group index. */
	public void removePassenger(int groupIndex) {
		// Drops only the list entry; the row's remove listener has already taken the view out of
		// passengerGroupList before calling this.
		for (int i = 0; i < passengerGroups.size(); i++) {
			if (groupIndex == passengerGroups.get(i).getGroupIndex()) {
				passengerGroups.remove(i);
				break;
			}
		}

		// After a removal there are at most five groups and fewer than ten passengers, so both
		// conditions for showing the add button hold.
		if (passengerGroups.size() < 6) {
			addPassengerButton.setVisibility(View.VISIBLE);
		}
		
		// A lone remaining row loses its remove button, so the last row cannot be removed.
		if(passengerGroups.size()==1) {
			passengerGroupList.getChildAt(0).findViewById(R.id.passenger_remove).setVisibility(View.INVISIBLE);
		}
	}

	/** Replaces the passenger group with the given previous group index. */
	public void updatePassenger(int previousGroupIndex, int groupIndex, int count) {
		// Rows and list entries share positions, so the matching list index also locates the row
		// view. The group is swapped at that index to keep the order. If no row matches the
		// previous index, a new row is appended instead.
		final PassengerGroup group = new PassengerGroup(groupIndex, count,
				this);

		View updated = null;
		for (int i = 0; i < passengerGroups.size(); i++) {
			if (previousGroupIndex == passengerGroups.get(i).getGroupIndex()) {
				updated = passengerGroupList.getChildAt(i);
				if (updated != null) {
					passengerGroups.remove(i);
					passengerGroups.add(i, group);
				}
				break;
			}
		}

		// Need to add row.
		if (updated == null) {
			addPassenger(groupIndex, count);
		} else {
			bindPassengerRow(updated, group, groupIndex);
		}
	}

	/** Helper method to update UI after group changes. */
	private void bindPassengerRow(View view, PassengerGroup group,
			final int groupIndex) {
		// Runs for both new and reused rows, so the listeners are replaced each time. Both
		// listeners capture groupIndex, which must match the group bound to this row.
		updateFamilyMessageVisibility();		

		// Bind remove button.
		TextView passengerDetail = (TextView) view.findViewById(R.id.passenger_text);
		ImageView passengerRemove = (ImageView) view.findViewById(R.id.passenger_remove);
		passengerRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is found by comparing each child with the button's parent, because
				// positions shift as rows are removed.
				for (int i = 0; i < passengerGroupList.getChildCount(); i++) {
					if (passengerGroupList.getChildAt(i) == v.getParent()) {
						passengerGroupList.removeViewAt(i);						
						removePassenger(groupIndex);
						updateFamilyMessageVisibility();
					}
				}
			}
		});
		
		// With only one row in the list its remove button is hidden. Once a second row exists, the
		// first row's button is made visible again further down.
		if(passengerGroupList.getChildCount()==1) {
			passengerRemove.setVisibility(View.INVISIBLE);
		}

		// Bind details text.
		passengerDetail.setText(group.toString());
		passengerDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When it clicks the row the dialog for that row has to open
				for (int i = 0; i < passengerGroupList.getChildCount(); i++) {
					// The edit dialog gets this row's current count and a maximum of ten minus the
					// other groups' passengers. With 4 in this group and 5 elsewhere, the current
					// value is 4 and the maximum is 5.
					if (passengerGroupList.getChildAt(i) == v.getParent()) {
						int otherPassengerCount = 0;
						int currentCount = 0;
						for (PassengerGroup g : passengerGroups) {
							if (g.getGroupIndex() != groupIndex) {
								otherPassengerCount += g.getCount();
							} else {
								currentCount = g.getCount();
							}
						}
						
						if (otherPassengerCount < 10 ) {

							final PassengerDialogFragment edit = PassengerDialogFragment
									.newInstanceWithGroup(
											getString(R.string.select_passengers),
											getString(R.string.select),
											getString(R.string.cancel),
											R.layout.dialog_passenger_picker,
											currentCount, 10 - otherPassengerCount,
											groupIndex,
											PassengerGroup.getGroupName(groupIndex,
													1, SearchTicketsActivity.this));								
							edit.show(getSupportFragmentManager(), "PassengerDialog");
						}
					}
				}

			}
		});

		// The total is combined with the group count: the add button hides at six groups or at ten
		// passengers, so five groups totalling 10 also hide it.
		int totalCount = 0;
		for (int i = 0; i < passengerGroups.size(); i++) {
			totalCount += passengerGroups.get(i).getCount();
		}

		// Update remove buttons.
		if(passengerGroupList.getChildCount()>1) {
			passengerGroupList.getChildAt(0).findViewById(R.id.passenger_remove).setVisibility(View.VISIBLE);
		}

		// Check if button needs to be displayed.
		if (passengerGroups.size() < 6 && totalCount < 10) {
			addPassengerButton.setVisibility(View.VISIBLE);
		} else {
			addPassengerButton.setVisibility(View.GONE);
		}
	}

	// -------------------------------
	// Previous search search handling
	// -------------------------------

	/** Get a view for a single previously performed ticket search. */
	public View createPreviousSearchView(final PreviousSearch search) {
		// Builds one row for a stored search. Codes are shown as station names when found in
		// stations, otherwise as stored, followed by the saved date-time and a departure or
		// arrival label. Tapping the row loads the search back into the form.
		final LayoutInflater inflater = LayoutInflater.from(this);
		final RelativeLayout searchView = (RelativeLayout) inflater.inflate(
				R.layout.row_previous_search, previousSearchesContainer, false);
		LayoutUtils.applyStyle(this, searchView);
		String timeString;
		if (search.isDeparture()) {
			timeString = getString(R.string.departure_time);
		} else {
			timeString = getString(R.string.arrival_time);
		}
		String fromCode = search.getFromCode();
		if (fromCode != null && fromCode.length() > 0) {
			for (Station station : stations) {
				if (station.getCode().equals(fromCode)) {
					fromCode = station.getName();
					break;
				}
			}
		}
		String toCode = search.getToCode();
		if (toCode != null && toCode.length() > 0) {
			for (Station station : stations) {
				if (station.getCode().equals(toCode)) {
					toCode = station.getName();
					break;
				}
			}
		}
		final TextView stationsView =
				(TextView) searchView.findViewById(R.id.previous_stations);
		final TextView datetimeView =
				(TextView) searchView.findViewById(R.id.previous_datetime);
		stationsView.setText(fromCode + " - " + toCode);
		// Uses a dot between hours and minutes, unlike the HH:mm format in the time field.
		String dateString = (new SimpleDateFormat("dd.MM.yyyy - HH.mm", Locale.US)
				.format(new Date(search.getTimeInMillis())));
		datetimeView.setText(dateString + " (" + timeString + ")");

		// Bind listener to row.
		searchView.setClickable(true);
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreSearch(search);
			}
		});

		return searchView;
	}

	/** Restores a previous search. */
	private void restoreSearch(PreviousSearch search) {
		// Restore stations.
		fromStationCode = search.getFromCode();
		// A null code clears the field text, which also disables the search button through the
		// watchers. A code not found in stations is stored while the old text stays.
		if (fromStationCode != null) {
			for (Station station : stations) {
				if (station.getCode().equals(fromStationCode)) {
					fromStationView.setText(station.getName());
					break;
				}
			}
		} else {
			fromStationView.setText("");
		}
		toStationCode = search.getToCode();
		if (toStationCode != null) {
			for (Station station : stations) {
				if (station.getCode().equals(toStationCode)) {
					toStationView.setText(station.getName());
					break;
				}
			}
		} else {
			toStationView.setText("");
		}
		// Restore departure.
		if (search.isDeparture()) {
			// performClick runs onClick, which sets the selection and colours of both mode views.
			departureTimeView.performClick();
		} else {
			arrivalTimeView.performClick();
		}
		//Restore campaign code
		discountCodeView.setText(search.getCampaignCode());
		// Restore date.
		Calendar currentCalendar = new GregorianCalendar();
		// A saved time still in the future is written into the existing calendar. One already past
		// is replaced by a new calendar set to now. A search saved for tomorrow keeps its time,
		// while one saved for an hour ago starts at the current moment.
		if(currentCalendar.getTimeInMillis() < search.getTimeInMillis()) {
			calendar.setTimeInMillis(search.getTimeInMillis());
		} else {
			calendar = currentCalendar;
		}
		
		String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
		dateView.setText(dateString);
		String timeString = (new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime()));
		timeView.setText(timeString);
		
		// Restore groups.
		final List<PassengerGroup> groups = PreviousSearch.decodeGroups(
				search.getGroupsString(), this);
		// Both lists are emptied before rebuilding so their shared ordering starts fresh. Each
		// decoded group then goes through addPassenger to get its row.
		passengerGroups.clear();
		passengerGroupList.removeAllViews();
		for (PassengerGroup group : groups) {
			addPassenger(group.getGroupIndex(), group.getCount());
		}
		scrollView.scrollTo(0, 0);
	}

	// -----------------------------
	// Resuming and error handling
	// -----------------------------


	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is static on ScreenStateReceiver and is cleared here. Once it is set, only the
		// next resume resets the form time to now.
		if (ScreenStateReceiver.screenTurnedOn) {
			ScreenStateReceiver.screenTurnedOn = false;
			System.out.println("SCREEN TURNED ON");
			resetDateTimeToNow();
			Crashlytics.log(Log.ERROR, "SearchTicketsActivity", "SearchTicketsActivity onResume() called");
		}

		// Check for error from previous search and show error message.
		if (session.error == SearchError.CampaignCode) {
			// Each known error highlights the related field and shows its message. The error is
			// then set back to NoError, so it appears only on this resume.
			VRMobileUtils.setBackgroundColorKeepPadding(discountCodeView, getResources().getColor(R.color.menu_warning));
			errorView.setText(getString(R.string.error_campaign_code));
			errorView.setVisibility(View.VISIBLE);
		} 
		else if(session.error == SearchError.InvalidDate) {
			VRMobileUtils.setBackgroundColorKeepPadding(dateView, getResources().getColor(R.color.menu_warning));
			VRMobileUtils.setBackgroundColorKeepPadding(timeView, getResources().getColor(R.color.menu_warning));
			errorView.setText(getString(R.string.error_invalid_date));
			errorView.setVisibility(View.VISIBLE);
		}
		else if (session.error == SearchError.NoResults) {
			errorView.setText(getString(R.string.error_no_results));
			errorView.setVisibility(View.VISIBLE);
		} else if (session.error == SearchError.ServiceUnavailable) {
			errorView.setText(getString(R.string.error_service_unavailable));
			errorView.setVisibility(View.VISIBLE);
		} else {
			errorView.setVisibility(View.GONE);
		}
		session.error = SearchError.NoError;

		// Set up previous searches.
		previousSearchesDataSource.open();
		final List<PreviousSearch> previousSearches =
			previousSearchesDataSource.getAll();
		previousSearchesDataSource.close();
		// With no stored searches, the container is left as it is rather than cleared.
		if (previousSearches.size() > 0) {
			previousSearchesContainer.removeAllViews();
			// Newest first.
			for (int i = previousSearches.size() - 1; i >= 0; i--) {
				View previous = createPreviousSearchView(previousSearches.get(i));
				previousSearchesContainer.addView(previous);
			}
		}
		
		// Registers this activity as the store's listener and draws the messages it already holds;
		// later updates arrive through onMessages. Only unread messages get rows, although the
		// container becomes visible whenever the list is non-empty.
		DisruptionMessageStore messageStore = session.getDisruptionMessageStore();
		messageStore.setListener(this);
		List<DisruptionMessage> messages = messageStore.getMessages();
		if (messages != null && messages.size() > 0) {
			disruptionMessagesContainer.removeAllViews();
			disruptionMessagesContainer.setVisibility(View.VISIBLE);
			for (DisruptionMessage message : messages) {
				if (!message.isRead()) {
					showDisruptionMessage(message);
				}
			}
		}
		
		// Family message rows are built inside a hidden container. updateFamilyMessageVisibility
		// then decides from the current passenger groups whether one of them shows.
		FamilyTicketMessageStore familyTicketStore = session.getFamilyTicketMessageStore();
		familyTicketStore.setListener(this);
		List<FamilyMessage> famMessages = familyTicketStore.getMessages();
		if (famMessages != null && famMessages.size() > 0) {
			familyMessagesContainer.removeAllViews();
			familyMessagesContainer.setVisibility(View.GONE);
			for (FamilyMessage message : famMessages) {
				showFamilyMessage(message);
			}
		}
		updateFamilyMessageVisibility();
	}

	/**
	 * Writes the current time into the existing calendar object instead of replacing it, then
	 * refreshes both views.
	 */
	private void resetDateTimeToNow() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		Calendar now = Calendar.getInstance();
		calendar.setTimeInMillis(now.getTimeInMillis());
		String dateString = dateFormat.format(calendar.getTime());
		dateView.setText(dateString);
		String timeString = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		timeView.setText(timeString);
	}
	
	private void showDisruptionMessage( DisruptionMessage message) {
		//Info message->no traffic disruptions
		RelativeLayout messageContainer = null;
		// The type string picks the row layout and the colour passed for the link text. An unknown
		// type is logged and no row is added.
		String type = message.getType();
		if (type.equals("Info")) {
			messageContainer = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.row_disruption_info,
					disruptionMessagesContainer, false);
			TextView infoMessageTextView = (TextView) messageContainer.findViewById(R.id.message_text);
			bindDisruptionText(message, infoMessageTextView, R.color.disruption_info_title);
		//Notification message->planned traffic disruption
		} else if (type.equals("Notification")) {
			messageContainer = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.row_disruption_notification,
					disruptionMessagesContainer, false);
			TextView noteMessageTextView = (TextView) messageContainer.findViewById(R.id.message_text);
			bindDisruptionText(message, noteMessageTextView, R.color.disruption_notification_title);
		//TrafficNotification message-> unforeseen traffic disruption
		} else if (type.equals("TrafficNotification")
				|| type.equals("TraficNotification")) { //also accepts the misspelled type
			messageContainer = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.row_disruption_traffic_notification,
					disruptionMessagesContainer, false);
			TextView trafficMessageTextView = (TextView) messageContainer.findViewById(R.id.message_text);
			bindDisruptionText(message, trafficMessageTextView, R.color.disruption_traffic_notification_title);
		
		}else {
			Logger.warn("SearchTicketsActivity", "Disruption message of unknown type");
			return;
		}				

		// Titles are rendered as HTML, like the message text.
		TextView messageTitleTextView = (TextView) messageContainer.findViewById(R.id.message_title);
		messageTitleTextView.setText(Html.fromHtml(message.getTitle()));
		
		final String messageId = message.getMsgId();
		ImageView messageCloseButton = (ImageView) messageContainer.findViewById(R.id.message_close); 
			messageCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only marks the message as read. The row stays until the list is rebuilt, as in
				// onMessages or onResume.
				session.getDisruptionMessageStore().markAsRead(messageId);
			}
		});

		disruptionMessagesContainer.addView(messageContainer);
	}
	
	/**
	 * Without a link URL, the text is only rendered as HTML. With one, the link text is appended
	 * after a line break and styled bold in the given colour. A tap anywhere on the text opens the
	 * URL through an ACTION_VIEW intent.
	 */
	private void bindDisruptionText(DisruptionMessage message, TextView messageTextView, int textColor) {
		final String url = message.getLinkUrl();
		if (url != null && url.length() > 0) {
			// The text length is measured after HTML rendering, so both spans start right after
			// the visible text. A text "Delay" gives spans from index 5 to the end, covering the
			// line break and link text.
			int textLength = Html.fromHtml(message.getText()).length(); 
			Spanned text = Html.fromHtml(message.getText() + "<br>" + message.getLinkText());
			SpannableString spannedString = new SpannableString(text);
			spannedString.setSpan(new StyleSpan(Typeface.BOLD), textLength, spannedString.length(), 0);
			spannedString.setSpan(new ForegroundColorSpan(getResources().getColor(textColor)), textLength, spannedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			messageTextView.setText(spannedString);
			messageTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					startActivity(browserIntent);
				}
			});
		} else {
			messageTextView.setText(Html.fromHtml(message.getText()));
		}
	}
	
	@Override
	public void onMessages(final List<DisruptionMessage> messages) {
		// Posts to the UI thread so the views change there whatever thread calls the listener. The
		// container is cleared first, even when the new list is null or empty.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				disruptionMessagesContainer.removeAllViews();
				if (messages != null && messages.size() > 0) {
					disruptionMessagesContainer.setVisibility(View.VISIBLE);
					for (DisruptionMessage message : messages) {
						if (!message.isRead()) {
							showDisruptionMessage(message);
						}
					}
				}				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	        super.onDestroy();
	        unregisterReceiver(screenReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Saves the form as a PreviousSearch shaped like the one the search button stores, so
		// onCreate can restore it through restoreSearch. The scroll offset is kept separately.
		outState.putParcelable("ticketSearchItem", new PreviousSearch(
				fromStationCode,
				toStationCode,
				departureTimeView.isSelected(),
				calendar.getTimeInMillis(),
				PreviousSearch.encodeGroups(passengerGroups), 
				discountCodeView.getText().toString()));
		outState.putInt("scrollPosition", scrollView.getScrollY());
	}
	
	private void showFamilyMessage(FamilyMessage message) {
        // Each family message gets an info-style row whose view id is set from the message id;
        // showFamilyMessageById later finds rows by that id.
        RelativeLayout messageContainer = (RelativeLayout) LayoutInflater.from(this)
        		.inflate(R.layout.row_disruption_info, familyMessagesContainer, false);
        TextView infoMessageTextView = (TextView) messageContainer.findViewById(R.id.message_text);
        infoMessageTextView.setText(message.getMessage());
        TextView infoMessageTitleTextView = (TextView) messageContainer.findViewById(R.id.message_title);
        infoMessageTitleTextView.setText(FamilyMessage.header);
        ImageView messageCloseButton = (ImageView) messageContainer.findViewById(R.id.message_close); 
        messageCloseButton.setOnClickListener(new View.OnClickListener() {
	
        	@Override
        	public void onClick(View v) {
        		// Closing hides the whole container, not just this row. The next call to
        		// updateFamilyMessageVisibility may show it again.
        		familyMessagesContainer.setVisibility(View.GONE);
        	}
        });
        messageContainer.setId(message.getId());
        familyMessagesContainer.addView(messageContainer);
    }
    
    /**
     * The container is hidden first, then shown again only when all the rules hold: at most 3
     * groups, at most 6 passengers, and more than one group that qualifies (group 0 with up to 2,
     * or group 1 with up to 5). Example: 2 in group 0 and 3 in group 1 makes 5 passengers in two
     * groups, so message 0 shows. Adding 1 passenger in group 2 keeps two qualifying groups but
     * makes three groups, so message 1 shows instead.
     */
    private void updateFamilyMessageVisibility() {
    	// Only evaluated when exactly two family messages are loaded.
    	if (familyMessagesContainer.getChildCount() == 2) {
    		familyMessagesContainer.setVisibility(View.GONE);
    		if (passengerGroups.size() > 3) {//if more than 3 types, no message
    			return;
    		}
    		// withCards counts the groups that meet their own size rule, adding at most one for
    		// each group.
    		int withCards = 0;
    		int totalPassenger = 0;
    		for(PassengerGroup g : passengerGroups) {
    			int index = g.getGroupIndex();
    			int count = g.getCount();
    			totalPassenger += count;
    			if (index == 0 && count <= 2) {
    				withCards++;
    			} else if (index == 1 && count <= 5) {
    				withCards++;
    			}
    		}
    		
    		if (totalPassenger <= 6) {
    			if (withCards > 1 && passengerGroups.size() == 2) {
    				showFamilyMessageById(0);
    			} else if (withCards > 1 && passengerGroups.size() > 2) {
    				showFamilyMessageById(1);
    			}
    		}
    	}
    }
    
    /**
     * Shows the container and, among its rows, only the one whose view id equals the given id. If
     * no row has that id, the container is visible with every row hidden.
     */
    private void showFamilyMessageById(int id) {
		int count = familyMessagesContainer.getChildCount();
		familyMessagesContainer.setVisibility(View.VISIBLE);
		for (int i = 0; i < count; i++) {
			View child = familyMessagesContainer.getChildAt(i);
			if (child.getId() == id) {
				child.setVisibility(View.VISIBLE);
			} else {
				child.setVisibility(View.GONE);
			}
		}
    }
    
	@Override
	public void onMessagesLoaded(final List<FamilyMessage> messages) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clears the rows first and adds the new ones inside a hidden container. It then
				// reapplies the visibility rules, which act only when exactly two rows were added.
				familyMessagesContainer.removeAllViews();
				if (messages != null && messages.size() > 0) {
					familyMessagesContainer.setVisibility(View.GONE);
					for (FamilyMessage message : messages) {
						showFamilyMessage(message);
					}
				}				
				updateFamilyMessageVisibility();
			}
		});
	}
	
	@Override
	protected int getActivityId() {
		// The same value is sent to the station picker as previous_activity_id.
		return 1005;
	}
	
	private void trackSearch(String search) {
	}
}
