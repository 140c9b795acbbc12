/*
 * Lets the user pick a station as the from- or to-station and returns its code to the calling
 * screen. The screen has three sections: nearest stations taken from the store after location
 * updates start, the logged-in account's favourites matched by name, and all stations narrowed by
 * the search text. Every row in them calls returnStation. The stations field holds the store's
 * unfiltered list; when the store later delivers a new list, the rows and both extra sections are
 * rebuilt. Scrolling by more than a few pixels hides the soft keyboard.
 */
package com.accenture.vrmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accenture.vrmobile.auth.StationStore;
import com.accenture.vrmobile.model.Station;
import com.accenture.vrmobile.util.CustomScrollView;
import com.accenture.vrmobile.util.LayoutUtils;
import com.accenture.vrmobile.util.Logger;
import com.crashlytics.android.Crashlytics;

/**
 * Allows searching for stations to select as to- or from-station.
 *
 */
public class StationSelectActivity extends BaseActivity implements StationStore.StoreListener, CustomScrollView.ScrollViewListener {

	private Station[] stations;				// stored, maybe unfiltered, list of all stations
	private EditText searchEditText;
	private View clearButton;
	private CustomScrollView scrollView;
	private LayoutInflater inflater;
	
	private TextView nearbyTitleView;
	private LinearLayout nearbyContainer;
	private TextView favoriteTitleView;
	private LinearLayout favoriteContainer;
	private TextView stationTitleView;
	private LinearLayout stationListContainer;
	
	@Override
	protected void initContent() {
		setContentView(R.layout.activity_station_search);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Location updates start before the sections are built; showNearestStations reads the
		// store's nearest stations and shows a no-GPS message when it has none.
		session.getStationStore().startLocationUpdates();
		inflater = LayoutInflater.from(this);
		
		scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
		scrollView.setScrollViewListener(this);
		
		/*
			INIT VIEWS
		*/
		// Controls
		searchEditText = (EditText) findViewById(R.id.editText_station);
		// Nearest
		nearbyTitleView = (TextView) findViewById(R.id.textView_nearby_station);
		nearbyContainer = (LinearLayout) findViewById(R.id.listView_nearby_stations);
		// Favourite
		favoriteTitleView = (TextView) findViewById(R.id.textView_favorite_station);
		favoriteContainer = (LinearLayout) findViewById(R.id.listView_favorite_stations);
		// All
		stationTitleView = (TextView) findViewById(R.id.textView_station);
		stationListContainer = (LinearLayout) findViewById(R.id.listView_stations);
		
		StationStore st = session.getStationStore();
		st.setStoreListener(this);
		// A null result means the store has nothing loaded yet, so a refresh is requested and the
		// rows arrive through onStationsUpdated.
		stations = st.searchStations(null);
		if (stations != null) {
			for (final Station s : stations) {
				TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_item, stationListContainer, false);
				LayoutUtils.applyStyle(this, itemView);
				itemView.setText(s.getName());
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						returnStation(s.getCode());
					}
				});
				stationListContainer.addView(itemView);
			}
		} else {
			st.refreshStations();
		}
		
		// These must run after stations is set, because showFavoriteStations() matches favourites
		// against it.
		showNearestStations();
		showFavoriteStations();
		
		// gather intent parameters
		int requestCode = getIntent().getIntExtra("request_code", -1);
		// Request code 85 sets the "from" hint and 86 the "to" hint; any other value, including
		// the default -1, keeps the layout's hint.
		if (requestCode == 85) {
			searchEditText.setHint(R.string.from);
		} else if (requestCode == 86) {
			searchEditText.setHint(R.string.to);
		}

		clearButton = findViewById(R.id.button_clear_station);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The length check skips the text-change pass, and so a full list rebuild, when
				// the field is already empty.
				if (searchEditText.getText().length() > 0) {
					searchEditText.setText("");
				}
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				
				// If the user has entered a non-trivial search, stop showing the nearby and favorites lists.
				if (searchEditText.getText().length() > 1) {
					nearbyTitleView.setVisibility(View.GONE);
					nearbyContainer.setVisibility(View.GONE);
					favoriteTitleView.setVisibility(View.GONE);
					favoriteContainer.setVisibility(View.GONE);
					stationTitleView.setVisibility(View.GONE);
				} else {
					nearbyTitleView.setVisibility(View.VISIBLE);
					nearbyContainer.setVisibility(View.VISIBLE);
					if (session.getAccount().isLoggedIn()) {
						favoriteTitleView.setVisibility(View.VISIBLE);
						favoriteContainer.setVisibility(View.VISIBLE);
					} else {
						// If the user is not logged in, do not show the favourite list
						favoriteTitleView.setVisibility(View.GONE);
						favoriteContainer.setVisibility(View.GONE);
					}
					stationTitleView.setVisibility(View.VISIBLE);
				}
				
				// The stored unfiltered list is filtered, not the rows on screen. A null result
				// triggers a refresh and leaves the current rows in place.
				final Station[] filteredStations = StationStore.filterStations(stations, arg0.toString()); 
				if (filteredStations != null) {
					stationListContainer.removeAllViews();
					for (final Station s : filteredStations) {
						TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_item, stationListContainer, false);
						LayoutUtils.applyStyle(StationSelectActivity.this, itemView);
						itemView.setText(s.getName());
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								returnStation(s.getCode());
							}
						});
						stationListContainer.addView(itemView);
					}
					Logger.debug("StationSelectActivity", "New text is : " + arg0.toString());
					Logger.debug("StationSelectActivity", "Number of matching stations is : " + stations.length);
				} else {
					session.getStationStore().refreshStations();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Crashlytics.log(Log.ERROR, "StationSelectActivity", "StationSelectActivity onResume() called");
	}

	/**
	 * The caller receives RESULT_OK with the chosen station's code under "station_name", and this
	 * screen closes.
	 */
	public void returnStation(String stationCode) {
		Intent intent = new Intent();
		intent.putExtra("station_name", stationCode);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
		// Only the vertical change counts: t from 118 to 120 moves 2 and keeps the keyboard, while
		// 118 to 125 moves 7 and hides it.
		if (Math.abs(t - oldt) > 3) {
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (searchEditText != null) {
		        input.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		    }
		}
	}

	@Override
	protected int getActivityId() {
		return 1007;
	}

	// Callback to grab the list of stations after they load
	@Override
	public void onStationsUpdated(final Station[] updated) {
		if (updated != null) {
			// Update the field and the views on the UI thread, since the callback may come from any thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		stations = updated;
		    		stationListContainer.removeAllViews();
		    		// The rows are rebuilt from the whole new list; the current search text is
		    		// applied again only on the next edit.
		    		for (final Station s : stations) {
						TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_item, stationListContainer, false);
						LayoutUtils.applyStyle(StationSelectActivity.this, itemView);
						itemView.setText(s.getName());
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								returnStation(s.getCode());
							}
						});
		    			stationListContainer.addView(itemView);
					}
		    		
		    		// Both sections are rebuilt because the nearest data may have changed and
		    		// favourites are matched against the new stations list.
		    		showNearestStations();
		    		showFavoriteStations();
				}
			});
		}
	}

	/*
	 * Generate the nearest station view
	 */
	private void showNearestStations() {
		// At most two nearest stations are shown. A station is listed only while its distance is
		// below 500000.0; the first one at or above that limit adds an info row instead and ends
		// the loop. For example, distances 1200.0 and 600000.0 give one station row followed by
		// the no-nearest message.
		nearbyContainer.removeAllViews();
		final Station[] nearest = session.getStationStore().getNearestStations();
		if (nearest != null && nearest.length > 0) {
			int maxDisplayCount = 2;
			for (int i = 0; i < maxDisplayCount && i < nearest.length; i++) {
				if (nearest[i].distance < 500000.0) {
					final Station station = nearest[i];
					RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.station_search_list_nearest_item, nearbyContainer, false);
					LayoutUtils.applyStyle(this, itemView);
					TextView title = (TextView) itemView.findViewById(R.id.textView_nearest_station_name_item);
					title.setText(station.getName());
					TextView dist = (TextView) itemView.findViewById(R.id.textView_nearest_station_distance_item);
					dist.setText(", " + station.getDistanceText());
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							returnStation(station.getCode());
						}
					});
					nearbyContainer.addView(itemView);
					
				} else {
					TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_infoitem, nearbyContainer, false);
					itemView.setText(getString(R.string.station_search_no_nearest_stations));
		    		nearbyContainer.addView(itemView);
					break;
				}
			}
		} else {
			TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_infoitem, nearbyContainer, false);
			itemView.setText(getString(R.string.station_search_no_nearest_stations_no_gps));
    		nearbyContainer.addView(itemView);
		}
	}

	/*
	 * Generate the favourites view
	 */
	private void showFavoriteStations() {
		// The container is cleared before rebuilding, so repeated calls from onStationsUpdated do
		// not stack rows.
		final String[] favorites = session.getAccount().getFavoriteStations();

		favoriteContainer.removeAllViews();

		// A logged-out account always gets the not-logged-in message, whatever favourites are
		// stored.
		if (!session.getAccount().isLoggedIn()) {
			TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_infoitem, favoriteContainer, false);
			itemView.setText(getString(R.string.station_search_favorite_stations_not_logged_in));
    		favoriteContainer.addView(itemView);
			
		} else if (favorites != null && stations != null) {
			// Rows follow the order of stations, not of favorites, and each matching pair adds a
			// row, so a name listed twice in favorites shows twice. A non-null favorites array
			// with no matching name leaves the section empty, without the empty-favourites
			// message.
			for (int i = 0; i < stations.length; i++) {
				for (int j = 0; j < favorites.length; j++) {
					final Station station = stations[i];
					if (stations[i].getName().equals(favorites[j])) {
						TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_item, favoriteContainer, false);
						LayoutUtils.applyStyle(this, itemView);
						
						itemView.setText(stations[i].getName());
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								returnStation(station.getCode());
							}
						});
						favoriteContainer.addView(itemView);
					}
				}
			}
		} else  {
			// Reached when logged in but either the favourites or the stations list is null.
			TextView itemView = (TextView) inflater.inflate(R.layout.station_search_list_infoitem, favoriteContainer, false);
			itemView.setText(getString(R.string.station_search_favorite_stations_empty));
    		favoriteContainer.addView(itemView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
}
