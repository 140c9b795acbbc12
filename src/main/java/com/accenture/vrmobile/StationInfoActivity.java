/*
 * Lists stations from the shared store, filters them as the user types, and opens the tapped
 * station's details page in MainActivity. If the store has no stations yet, the activity asks it
 * to refresh and, as its registered listener, fills the list later through onStationsUpdated. The
 * last search text is kept across launches and restored only when the activity is started with
 * ACTION_SYNC.
 */
package com.accenture.vrmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.accenture.vrmobile.auth.StationStore;
import com.accenture.vrmobile.model.Station;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VrUrls;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class StationInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener, StationStore.StoreListener {

	/**
	 * Static, so it outlives this activity instance; it is written on each item click and read
	 * back only for ACTION_SYNC launches.
	 */
	private static String lastSearchText = "";
	private Station[] stations;
	private ArrayAdapter<String> stationAdapter;
	private EditText searchEditText;
	private ListView stationListView;
	
	@Override
	protected void initContent() {
		setContentView(R.layout.activity_station_info);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchEditText = (EditText) findViewById(R.id.editText_station);
		StationStore st = AppManager.getInstance().getStationStore();
		st.setStoreListener(this);
		String action = getIntent().getAction();
		// For an ACTION_SYNC launch the saved text is searched and placed in the field with the
		// cursor at its end; any other launch starts unfiltered.
		if (Intent.ACTION_SYNC.equals(action)) {
			stations = st.searchStations(lastSearchText);
			searchEditText.setText(lastSearchText);
			searchEditText.setSelection(lastSearchText.length());
		} else {
			stations = st.searchStations(null);
		}

		List<String> stationNames = new ArrayList<String>();
		if (stations != null) {
			for (Station s : stations) {
				stationNames.add(s.toString());
			}
		} else {
			// With no stations yet, a refresh is requested and the list view is given an empty
			// adapter.
			st.refreshStations();
		}
		stationAdapter = new ArrayAdapter<String>(this, R.layout.station_details_list_item, stationNames);

		stationListView = (ListView) findViewById(R.id.listView_stations);
		stationListView.setAdapter(stationAdapter);
		stationListView.setOnItemClickListener(this);

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit filters the store's full list again rather than the current stations
				// field, so deleting characters widens the results. A null result asks for a
				// refresh and leaves the visible rows unchanged.
				stations = StationStore.filterStations(AppManager.getInstance().getStationStore().searchStations(""), arg0.toString());
				if (stations != null) {
					stationAdapter.clear();
					for (Station s : stations) {
						stationAdapter.add(s.toString());
					}
					stationAdapter.notifyDataSetChanged();
					Logger.debug("StationInfoActivity", "New text is : " + arg0.toString());
					Logger.debug("StationInfoActivity", "Number of matching stations is : " + stations.length);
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
		Crashlytics.log(Log.ERROR, "StationInfoActivity", "StationInfoActivity onResume() called");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		lastSearchText = searchEditText.getText().toString();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);

		String url = "";

		String baseUrl = VrUrls.stationInfoUrl;
		// The position is checked against stations because the field can be replaced by a filter
		// or update; out of range, the error is logged and MainActivity still starts, with no data
		// URI.
		if (position >= 0 && position < stations.length) {
			url = baseUrl + stations[position].getUrlPath();
			Logger.debug("StationInfoActivity", "Open station details page at url : " + url);
			intent.setData(Uri.parse(url));
		} else {
			Logger.error("StationInfoActivity", "Clicked item but there is no corresponding station. Position was " + position);
		}

		startActivity(intent);
	}

	@Override
	protected int getActivityId() {
		return 1002;
	}

	// Callback to grab the list of stations after they load
	@Override
	public void onStationsUpdated(final Station[] updatedStations) {
		if (updatedStations != null) {
			// The swap is posted to the UI thread because the store callback may arrive on another
			// thread. A null update changes nothing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stations = updatedStations;
					List<String> stationNames = new ArrayList<String>();
					if (stations != null) {
						for (Station s : stations) {
							stationNames.add(s.toString());
						}
						// A new adapter replaces the old one, and the field is updated too, so
						// later text edits clear and refill this new adapter.
						StationInfoActivity.this.stationAdapter = new ArrayAdapter<String>(StationInfoActivity.this,
								R.layout.station_details_list_item, stationNames);
						stationListView.setAdapter(stationAdapter);
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
