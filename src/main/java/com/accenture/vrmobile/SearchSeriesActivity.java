/*
 * Drives a form for searching trips with a series ticket: the user sets an order number, departure
 * and arrival stations, date, time and seat count, and the search button builds a query string
 * from the displayed values and passes it to openSeriesSearch. Form state sits in fields (station
 * ids, calendar, seat count, trips left) that dialogs and the station picker update through
 * listener callbacks and onActivityResult, and that onSaveInstanceState and onCreate carry across
 * recreation. When the account holds series tickets the station fields are locked and the order
 * field opens a ticket picker; otherwise the number is typed in. onResume shows the previous
 * search error once and renders unread disruption messages, which onMessages rebuilds on later
 * store updates.
 */
package com.accenture.vrmobile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.accenture.vrmobile.dialog.DateDialogFragment;
import com.accenture.vrmobile.dialog.SeatDialogFragment;
import com.accenture.vrmobile.dialog.SeriesTicketDialog;
import com.accenture.vrmobile.dialog.TimeDialog;
import com.accenture.vrmobile.auth.DisruptionMessageStore;
import com.accenture.vrmobile.auth.ScreenStateReceiver;
import com.accenture.vrmobile.model.DisruptionMessage;
import com.accenture.vrmobile.model.SeriesTicket;
import com.accenture.vrmobile.model.Station;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Represents the screen which is used for searching for series tickets.
 */
public class SearchSeriesActivity extends BaseActivity implements View.OnClickListener, DateDialogFragment.DateTimeDialogListener,
        SeatDialogFragment.SeatDialogListener, SeriesTicketDialog.SeriesTicketDialogListener, TimeDialog.TimeDialogListener, DisruptionMessageStore.Listener {

    private TextView dateView;

    private TextView timeView;

    /**
     * Selected departure date and time; onCreate, the two dialog callbacks and resetDateTimeToNow
     * update it, and getTime hands this same object to the dialogs.
     */
    private Calendar calendar;

    /**
     * Full station list read once in onCreate, used to turn station codes into display names.
     */
    private Station[] stations;

    /**
     * Series tickets of the signed-in account; non-empty switches the screen to picker mode, where
     * the order field opens a ticket dialog instead of taking typed input.
     */
    private SeriesTicket[] seriesTickets = null;

    /**
     * Station code behind the departure text; kept separately because the views hold names, and
     * the swap button, picker results and ticket selection must change both together.
     */
    private String fromStationId = null;

    private String toStationId = null;

    private EditText orderNumberInput;

    private TextView fromStationView;

    private TextView toStationView;

    private BroadcastReceiver screenReceiver;

    private ImageView swapButton;

    private Button searchButton;

    private TextView seatsView;

    /**
     * Seats requested; shown through showSeatCount and inserted as the seat count in the search
     * query.
     */
    private int seatCount = 1;

    /**
     * Trips left on the chosen ticket, used to cap the seat picker; 9 is the value used whenever
     * no single ticket is chosen.
     */
    private int tripsLeft = 9;

    /**
     * Set when a date, time, seat or ticket dialog opens and cleared by each confirm and cancel
     * callback, so a second tap cannot stack another of these dialogs.
     */
    private boolean dialogOpen = false;

    private TextView errorTextView;

    private LinearLayout disruptionMessagesLayout;

    private ScrollView scrollView;

    /**
     * Both patterns are formatted with Locale.US so digits stay ASCII; the date comes out as
     * day.month.four-digit-year and 14:07 stays "14:07", and these strings go straight into the
     * query.
     */
    private String dateFormatPattern = "dd.MM.yyyy";

    private String timeFormatPattern = "HH:mm";

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_search_series);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up after super.onCreate, which is expected to have called initContent
        // and set the layout.
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        dateView = (TextView) findViewById(R.id.date);
        timeView = (TextView) findViewById(R.id.time);
        disruptionMessagesLayout = (LinearLayout) findViewById(R.id.disruption_messages);
        swapButton = (ImageView) findViewById(R.id.swapLocations);
        searchButton = (Button) findViewById(R.id.searchSeries);
        seatsView = (TextView) findViewById(R.id.seats);
        orderNumberInput = (EditText) findViewById(R.id.orderNumber);
        fromStationView = (TextView) findViewById(R.id.destinationFrom);
        toStationView = (TextView) findViewById(R.id.destinationTo);
        errorTextView = (TextView) findViewById(R.id.errorText_search_series);

        String orderNumber = null;

        // -1 marks that no time was restored, leaving the new calendar at the current moment.
        long dateTimeMillis = -1;
        if (savedInstanceState != null) {
            fromStationId = savedInstanceState.getString("destFromId");
            toStationId = savedInstanceState.getString("destToId");
            dateTimeMillis = savedInstanceState.getLong("currentDateTime");
            // Defaults fall back to the field values (1 seat, 9 trips) when a key is missing.
            seatCount = savedInstanceState.getInt("seatNumber", seatCount);
            tripsLeft = savedInstanceState.getInt("numOfTripsLeft", tripsLeft);
            orderNumber = savedInstanceState.getString("orderNumber");

            final int scrollPosition = savedInstanceState.getInt("scrollPosition", 0);

            // Posted so the scroll runs after the view has been laid out; scrolling now would be
            // clamped against an empty content height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollPosition);
                }
            });

        }

        calendar = new GregorianCalendar();
        if (dateTimeMillis != -1) {
            calendar.setTimeInMillis(dateTimeMillis);
        }

        SimpleDateFormat formatterDate = new SimpleDateFormat(dateFormatPattern, Locale.US);
        dateView.setText(formatterDate.format(calendar.getTime()));
        dateView.setOnClickListener(this);

        SimpleDateFormat formatterTime = new SimpleDateFormat(timeFormatPattern, Locale.US);
        timeView.setText(formatterTime.format(calendar.getTime()));
        timeView.setOnClickListener(this);

        // Any text change on date or time restores the normal background, which clears the warning
        // colour onResume sets after an invalid-date error.
        dateView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                VRMobileUtils.setBackgroundResourceKeepPadding(dateView, R.drawable.text_bg);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        timeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                VRMobileUtils.setBackgroundResourceKeepPadding(timeView, R.drawable.text_bg_triangle);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A null query is passed to get the whole station list for the code-to-name lookups below.
        stations = session.getStationStore().searchStations(null);

        swapButton.setOnClickListener(this);

        searchButton.setOnClickListener(this);

        seatsView.setOnClickListener(this);
        showSeatCount(seatCount);

        orderNumberInput.setOnClickListener(this);

        // Rejects a whole insertion if any character in it is not a digit: returning "" replaces
        // the inserted chunk with nothing, while null keeps it. Pasting "12a4" therefore inserts
        // nothing, and "1234" goes in unchanged.
        InputFilter digitInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // The length filter caps the field at 13 characters, and the watchers enable search only
        // at exactly 13 digits.
        orderNumberInput.setFilters(new InputFilter[]{digitInputFilter, new InputFilter.LengthFilter(13)});
        orderNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Also resets the warning colour onResume applies after an order number error.
                VRMobileUtils.setBackgroundResourceKeepPadding(orderNumberInput, R.drawable.text_bg_triangle);

                // do some sanity checks
                if (toStationView == null || fromStationView == null) {
                    return;
                }

                // Search is enabled only for a 13-digit order number, both station names non-empty
                // and the names different; the same rule is repeated in the station watchers, so
                // it is recomputed whenever any of the three texts changes.
                boolean enable = (charSequence.length() > 0) && (orderNumberInput.length() == 13) && (fromStationView.length() > 0) && (toStationView.length() > 0) && (!toStationView.getText().toString().equals(fromStationView.getText().toString()));

                if (enable) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Restored before the station names are set, so the last station setText below triggers
        // the final enable check with all fields filled.
        if (orderNumber != null) {
            orderNumberInput.setText(orderNumber);
        }

        fromStationView.setOnClickListener(this);
        fromStationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // do some sanity checks
                if (toStationView == null || orderNumberInput == null) {
                    return;
                }

                // charSequence here is the departure text, so this equals the order watcher's rule
                // without re-reading fromStationView's length.
                boolean enable = (charSequence.length() > 0) && (orderNumberInput.length() == 13) && (toStationView.length() > 0) && (!toStationView.getText().toString().equals(fromStationView.getText().toString()));

                if (enable) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Maps the restored code back to a name; an unknown code leaves the field empty.
        if (fromStationId != null) {
            for (Station station : stations) {
                if (station.getCode().equals(fromStationId)) {
                    fromStationView.setText(station.getName());
                    break;
                }
            }
        }

        toStationView.setOnClickListener(this);
        toStationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // do some sanity checks
                if (fromStationView == null || orderNumberInput == null) {
                    return;
                }

                // charSequence here is the arrival text; otherwise the same enable rule.
                boolean enable = (charSequence.length() > 0) && (orderNumberInput.length() == 13) && (fromStationView.length() > 0) && (!toStationView.getText().toString().equals(fromStationView.getText().toString()));

                if (enable) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        if (toStationId != null) {

            for (Station station : stations) {
                if (station.getCode().equals(toStationId)) {
                    toStationView.setText(station.getName());
                    break;
                }
            }
        }

        seriesTickets = session.getAccount().getSeriesTickets();

        // Picker mode: stations are locked to the ticket's route, and the order field is made
        // clickable but not focusable, so a tap reaches onClick and opens the ticket dialog
        // instead of the keyboard.
        if ((seriesTickets != null) && (seriesTickets.length > 0)) {
            toStationView.setClickable(false);
            VRMobileUtils.setBackgroundResourceKeepPadding(toStationView, R.drawable.text_bg_triangle);
            fromStationView.setClickable(false);
            VRMobileUtils.setBackgroundResourceKeepPadding(fromStationView, R.drawable.text_bg_triangle);
            orderNumberInput.setClickable(true);
            orderNumberInput.setCursorVisible(false);
            orderNumberInput.setFocusable(false);
            orderNumberInput.setFocusableInTouchMode(false);

            VRMobileUtils.setBackgroundResourceKeepPadding(orderNumberInput, R.drawable.text_bg_triangle);

            // if there is only one seriesticket use it as preset
            if (seriesTickets.length < 2) {
                SeriesTicket seriesTicket = seriesTickets[0];
                fromStationId = seriesTicket.getFromStationId();
                toStationId = seriesTicket.getToStationId();
                orderNumberInput.setText(seriesTicket.getOrderNumber());
                tripsLeft = seriesTicket.getTripsLeft();

                for (Station station : stations) {
                    if (station.getCode().equals(seriesTicket.getFromStationId())) {
                        fromStationView.setText(station.getName());
                    }

                    if (station.getCode().equals(seriesTicket.getToStationId())) {
                        toStationView.setText(station.getName());
                    }
                }
            } else {
                // With several tickets nothing is preset; the hint asks the user to pick one from
                // the dialog.
                orderNumberInput.setHint(R.string.select_seriesticket_nmbr);
                fromStationView.setHint("");
                toStationView.setHint("");
            }
        } else {
            toStationView.setClickable(true);
            fromStationView.setClickable(true);
            orderNumberInput.setClickable(false);
            orderNumberInput.setCursorVisible(true);
            orderNumberInput.setFocusable(true);
            orderNumberInput.setFocusableInTouchMode(true);
        }


        // ScreenStateReceiver gets both screen on and off broadcasts; onResume reads its
        // screenTurnedOn flag, and onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);

        session.getStationStore().refreshStations();
    }


    @Override
    public void onClick(View view) {
        // Dialog branches require dialogOpen to be false and set it; station, swap and search
        // branches do not check it.
        if (!dialogOpen && view == dateView) {
            dialogOpen = true;
            DateDialogFragment dialogFragment = DateDialogFragment.newInstance(getString(R.string.select_time), getString(R.string.select), getString(R.string.cancel), R.layout.dialog_date_time_picker);
            dialogFragment.show(getSupportFragmentManager(), "DateTimeDialog");
        } else if (!dialogOpen && view == timeView) {
            dialogOpen = true;
            TimeDialog dialogFragment = TimeDialog.newInstance(getString(R.string.select_time), getString(R.string.select), getString(R.string.cancel), R.layout.dialog_date_time_picker);
            dialogFragment.show(getSupportFragmentManager(), "DateTimeDialog");
        } else if (view == seatsView && !dialogOpen) {
            dialogOpen = true;
            // default to 9
            SeatDialogFragment dialogFragment;
            // The last argument caps the seat picker at trips left, but never above 9: 4 trips
            // left gives 4, 25 gives 9.
            if (tripsLeft < 10) {
                dialogFragment = SeatDialogFragment.newInstance(getString(R.string.select_seats), getString(R.string.select), getString(R.string.cancel), R.layout.dialog_seat_picker, seatCount, tripsLeft);
            } else {
                dialogFragment = SeatDialogFragment.newInstance(getString(R.string.select_seats), getString(R.string.select), getString(R.string.cancel), R.layout.dialog_seat_picker, seatCount, 9);
            }
            dialogFragment.show(getSupportFragmentManager(), "SeatDialog");
        } else if (!dialogOpen && seriesTickets != null && seriesTickets.length > 0 && view == orderNumberInput) {
            dialogOpen = true;
            // determine which ticket is set in edittext
            String orderNumber = orderNumberInput.getText().toString();
            // Preselects the ticket whose order number matches the field, ignoring case; if none
            // matches the first ticket (index 0) is preselected.
            int selectedTicket = 0;
            for (int i = 0; i < seriesTickets.length; i++) {
                if (orderNumber.equalsIgnoreCase(seriesTickets[i].getOrderNumber())) {
                    selectedTicket = i;
                    break;
                }
            }
            // let the user pick one of the series tickets
            SeriesTicketDialog dialogFragment = SeriesTicketDialog.newInstance(getString(R.string.dialog_series_title), getString(R.string.select), getString(R.string.cancel), getString(R.string.dialog_series_other_ticket), R.layout.dialog_series_picker, selectedTicket);
            dialogFragment.show(getSupportFragmentManager(), "TicketDialog");
        } else if (view == fromStationView) {
            VRMobileUtils.setBackgroundResourceKeepPadding(fromStationView, R.drawable.text_bg_triangle);
            VRMobileUtils.setBackgroundResourceKeepPadding(toStationView, R.drawable.text_bg_triangle);
            // Both station fields go to StationSelectActivity; request code 85 marks a departure
            // pick and 86 an arrival pick, and onActivityResult uses the same codes to decide
            // which field to fill.
            Intent intent = new Intent(this, StationSelectActivity.class);
            intent.putExtra("request_code", 85);
            intent.putExtra("previous_activity_id", getActivityId());
            startActivityForResult(intent, 85);
        } else if (view == toStationView) {
            VRMobileUtils.setBackgroundResourceKeepPadding(fromStationView, R.drawable.text_bg_triangle);
            VRMobileUtils.setBackgroundResourceKeepPadding(toStationView, R.drawable.text_bg_triangle);
            Intent intent = new Intent(this, StationSelectActivity.class);
            intent.putExtra("request_code", 86);
            intent.putExtra("previous_activity_id", getActivityId());
            startActivityForResult(intent, 86);
        } else if (view == swapButton) {
            // The displayed names and the station ids are swapped together.
            String from = fromStationView.getText().toString();
            fromStationView.setText(toStationView.getText());
            toStationView.setText(from);
            from = fromStationId;
            fromStationId = toStationId;
            toStationId = from;
        } else if (view == searchButton) {
            // The query carries the shown texts, so station display names are sent rather than
            // codes, along with the formatted date and time and the numeric seat count.
            String url = "series.orderNumberSearch=$ORDER&series.fromStationVR=$FROM&series.toStationVR=$TO&series.departureDate.date=$DATE&series.departureDate.timeInOneField=$TIME&series.numberOfPlaces=$SEATS";
            // Placeholders are matched as regexes with the dollar sign escaped; $TIME is replaced
            // only by its own token because the template has no other token starting with $TO.
            url = url.replaceAll("\\$ORDER", orderNumberInput.getText().toString());
            url = url.replaceAll("\\$FROM", fromStationView.getText().toString());
            url = url.replaceAll("\\$TO", toStationView.getText().toString());
            url = url.replaceAll("\\$DATE", dateView.getText().toString());
            url = url.replaceAll("\\$TIME", timeView.getText().toString());
            url = url.replaceAll("\\$SEATS", String.valueOf(seatCount));
            openSeriesSearch(url);
            trackSeriesSearch(fromStationView.getText() + "-" + toStationView.getText() + "_seriesTicket");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String stationId;
        switch (requestCode) {
            case 85:
                if (resultCode == RESULT_OK) {
                    // The extra named station_name is used as a station code and matched against
                    // getCode; if no station matches, the id is stored but the visible name is
                    // left unchanged.
                    stationId = data.getStringExtra("station_name");
                    fromStationId = stationId;

                    for (Station station : stations) {
                        if (station.getCode().equals(stationId)) {
                            fromStationView.setText(station.getName());
                            break;
                        }
                    }
                }
                break;
            case 86:
                if (resultCode == RESULT_OK) {
                    stationId = data.getStringExtra("station_name");
                    toStationId = stationId;

                    for (Station station : stations) {
                        if (station.getCode().equals(stationId)) {
                            toStationView.setText(station.getName());
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDateSet(DateDialogFragment dialog) {
        dialogOpen = false;
        // The dialog's calendar replaces the field; both views are reformatted because choosing a
        // date may also change the time shown.
        calendar = dialog.getSelectedDate();
        SimpleDateFormat formatterDate = new SimpleDateFormat(dateFormatPattern, Locale.US);
        dateView.setText(formatterDate.format(calendar.getTime()));
        SimpleDateFormat formatterTime = new SimpleDateFormat(timeFormatPattern, Locale.US);
        timeView.setText(formatterTime.format(calendar.getTime()));
    }

    @Override
    public void onConfirm(TimeDialog dialog) {
        dialogOpen = false;
        // Same flow as onDateSet, but the result comes from the time dialog.
        calendar = dialog.getSelectedDateTime();
        SimpleDateFormat formatterDate = new SimpleDateFormat(dateFormatPattern, Locale.US);
        dateView.setText(formatterDate.format(calendar.getTime()));
        SimpleDateFormat formatterTime = new SimpleDateFormat(timeFormatPattern, Locale.US);
        timeView.setText(formatterTime.format(calendar.getTime()));
    }

    @Override
    public Calendar getTime() {
        return calendar;
    }

    @Override
    public void onSeatSelected(SeatDialogFragment dialog) {
        dialogOpen = false;
        seatCount = dialog.getSelectedSeatCount();
        showSeatCount(seatCount);
    }

    @Override
    public void onConfirm(SeriesTicketDialog dialog, int seriesTicketId) {
        dialogOpen = false;
        SeriesTicket seriesTicket = dialog.getSelectedTicket();
        if (seriesTicket != null) {
            fromStationId = seriesTicket.getFromStationId();
            toStationId = seriesTicket.getToStationId();
            orderNumberInput.setText(seriesTicket.getOrderNumber());
            tripsLeft = seriesTicket.getTripsLeft();
            for (Station station : stations) {
                if (station.getCode().equals(seriesTicket.getFromStationId())) {
                    fromStationView.setText(station.getName());
                }
                if (station.getCode().equals(seriesTicket.getToStationId())) {
                    toStationView.setText(station.getName());
                }
            }
        } else {
            tripsLeft = 9;
            toStationView.setText("");
            toStationView.setClickable(true);
            VRMobileUtils.setBackgroundResourceKeepPadding(toStationView, R.drawable.text_bg_triangle);

            fromStationView.setText("");
            fromStationView.setClickable(true);
            VRMobileUtils.setBackgroundResourceKeepPadding(fromStationView, R.drawable.text_bg_triangle);

            orderNumberInput.setText("");
            orderNumberInput.setClickable(false);
            // Removing the listener stops later taps on the order field from opening the ticket
            // dialog while the field is used for typing.
            orderNumberInput.setOnClickListener(null);
            orderNumberInput.setCursorVisible(true);
            orderNumberInput.setFocusable(true);
            orderNumberInput.setFocusableInTouchMode(true);
            VRMobileUtils.setBackgroundResourceKeepPadding(orderNumberInput, R.drawable.text_bg_triangle);
            orderNumberInput.setFocusableInTouchMode(true);
            orderNumberInput.requestFocus();
        }
    }

    @Override
    public SeriesTicket[] getTickets() {
        return seriesTickets;
    }

    @Override
    public void onDateCancel(DateDialogFragment dialog) {
        dialogOpen = false;
    }

    @Override
    public void onSeatCancel(SeatDialogFragment dialog) {
        dialogOpen = false;
    }

    @Override
    public void onCancel(SeriesTicketDialog dialog, int seriesTicketId) {
        dialogOpen = false;
    }

    @Override
    public void onCancel(TimeDialog dialog) {
        dialogOpen = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log(Log.ERROR, "SearchSeriesActivity", "SearchSeriesActivity onResume() called");
        // The receiver sets this static flag; it is cleared here so the date and time are reset to
        // now only once for each time the screen turns on.
        if (ScreenStateReceiver.screenTurnedOn) {
            ScreenStateReceiver.screenTurnedOn = false;
            System.out.println("SCREEN TURNED ON");
            resetDateTimeToNow();
        }

        // show the error of the previous search, if any
        if (session.error == SearchError.OrderNumber) {
            VRMobileUtils.setBackgroundColorKeepPadding(orderNumberInput, getResources().getColor(R.color.menu_warning));
            errorTextView.setText(getString(R.string.error_order_number));
            errorTextView.setVisibility(View.VISIBLE);
        } else if (session.error == SearchError.StationMatch) {
            VRMobileUtils.setBackgroundColorKeepPadding(fromStationView, getResources().getColor(R.color.menu_warning));
            VRMobileUtils.setBackgroundColorKeepPadding(toStationView, getResources().getColor(R.color.menu_warning));
            errorTextView.setText(getString(R.string.error_stations_match));
            errorTextView.setVisibility(View.VISIBLE);
        } else if (session.error == SearchError.InvalidDate) {
            VRMobileUtils.setBackgroundColorKeepPadding(dateView, getResources().getColor(R.color.menu_warning));
            VRMobileUtils.setBackgroundColorKeepPadding(timeView, getResources().getColor(R.color.menu_warning));
            errorTextView.setText(getString(R.string.error_invalid_date));
            errorTextView.setVisibility(View.VISIBLE);
        } else if (session.error == SearchError.NoResults) {
            errorTextView.setText(getString(R.string.error_no_results));
            errorTextView.setVisibility(View.VISIBLE);
        }else if (session.error == SearchError.TooFewSeatsLeft) {
            errorTextView.setText(getString(R.string.error_seriesticket_too_few_seats_left));
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            errorTextView.setVisibility(View.GONE);
        }

        // Reset after display so the same error does not appear again on the next resume.
        session.error = SearchError.NoError;

        //get latest disruption messages
        DisruptionMessageStore store = session.getDisruptionMessageStore();
        // Registering as the listener lets later store updates reach onMessages. The
        // layout is rebuilt here only when the list is non-empty, and closed messages are skipped.
        store.setListener(this);
        List<DisruptionMessage> messages = store.getMessages();
        // An empty or null list leaves the current rows in place; onMessages instead always clears
        // first. Read messages are skipped in both places.
        if ((messages != null) && (messages.size() > 0)) {
            disruptionMessagesLayout.removeAllViews();
            disruptionMessagesLayout.setVisibility(View.VISIBLE);
            for (DisruptionMessage message : messages) {
                if (!message.isRead()) {
                    addDisruptionMessage(message);
                }
            }
        }
    }

    protected void resetDateTimeToNow() {

        SimpleDateFormat formatterDate = new SimpleDateFormat(dateFormatPattern, Locale.US);
        Calendar newDate = Calendar.getInstance();
        // Changes the existing calendar in place rather than replacing it, so the object already
        // handed out by getTime stays current.
        calendar.setTimeInMillis(newDate.getTimeInMillis());
        dateView.setText(formatterDate.format(calendar.getTime()));

        SimpleDateFormat formatterTime = new SimpleDateFormat(timeFormatPattern, Locale.US);
        timeView.setText(formatterTime.format(calendar.getTime()));
    }

    private void showSeatCount(int seats) {
        // Counts below 2, including 0, use the singular label: 1 gives "1 " plus seats_single, 3
        // gives "3 " plus seats_multi.
        if (seats < 2) {
            seatsView.setText(String.valueOf(seats) + " " + getResources().getString(R.string.seats_single));
        } else {
            seatsView.setText(String.valueOf(seats) + " " + getResources().getString(R.string.seats_multi));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenReceiver);
    }

    private void addDisruptionMessage(DisruptionMessage message) {
        RelativeLayout layout;

        String type = message.getType();
        // The message type picks the row layout and the colour used for the link text; both
        // spellings of the traffic type are accepted, and any other type is logged and no row is
        // added.
        if (type.equals("Info")) {
            // Inflated with attachToRoot false so the parent's layout parameters apply, and the
            // row is added explicitly at the end.
            layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.row_disruption_info, disruptionMessagesLayout, false);
            TextView textView = (TextView) layout.findViewById(R.id.message_text);
            bindDisruptionText(message, textView, R.color.disruption_info_title);
        } else if (type.equals("Notification")) {
            layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.row_disruption_notification, disruptionMessagesLayout, false);
            TextView textView = (TextView) layout.findViewById(R.id.message_text);
            bindDisruptionText(message, textView, R.color.disruption_notification_title);
        } else if (type.equals("TrafficNotification") || type.equals("TraficNotification")) {
            layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.row_disruption_traffic_notification, disruptionMessagesLayout, false);
            TextView textView = (TextView) layout.findViewById(R.id.message_text);
            bindDisruptionText(message, textView, R.color.disruption_traffic_notification_title);
        } else {
            Logger.warn("SearchSeriesActivity", "Disruption message of unknown type");
            return;
        }

        TextView title = (TextView) layout.findViewById(R.id.message_title);
        title.setText(Html.fromHtml(message.getTitle()));

        final String messageId = message.getMsgId();
        ImageView close = (ImageView) layout.findViewById(R.id.message_close);
        // Marks the message read in the store; this handler removes no view itself, so the row
        // goes away only when the list is rebuilt without it.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                session.getDisruptionMessageStore().markAsRead(messageId);
            }
        });

        disruptionMessagesLayout.addView(layout);
    }

    private void bindDisruptionText(DisruptionMessage message, TextView textView, int link_color_resource) {
        final String link = message.getLinkUrl();
        if ((link != null) && (link.length() > 0)) {
            // start is the length of the rendered body alone, so the spans below cover exactly
            // what is appended after it. A body rendering to "Delay" gives start 5, and the line
            // break from "<br>" plus the link text is made bold and coloured.
            int start = Html.fromHtml(message.getText()).length();
            SpannableString text = new SpannableString(Html.fromHtml(message.getText() + "<br>" + message.getLinkText()));
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
            text.setSpan(new ForegroundColorSpan(getResources().getColor(link_color_resource)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The movement method makes anchors inside the HTML clickable, and the click listener
            // opens linkUrl with ACTION_VIEW when the rest of the text is tapped.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                }
            });
        } else {
            textView.setText(Html.fromHtml(message.getText()));
        }
    }

    @Override
    public void onMessages(final List<DisruptionMessage> messages) {
        // Store updates may arrive off the main thread, so the rebuild is posted to the UI thread
        // before any view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disruptionMessagesLayout.removeAllViews();
                if ((messages != null) && (messages.size() > 0)) {
                    disruptionMessagesLayout.setVisibility(View.VISIBLE);
                    for (DisruptionMessage message : messages) {
                        if (!message.isRead()) {
                            addDisruptionMessage(message);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror the reads in onCreate; the calendar is saved as epoch milliseconds and the
        // scroll offset as its Y position.
        outState.putString("destFromId", fromStationId);
        outState.putString("destToId", toStationId);
        outState.putLong("currentDateTime", calendar.getTimeInMillis());
        outState.putInt("seatNumber", seatCount);
        outState.putInt("numOfTripsLeft", tripsLeft);
        outState.putString("orderNumber", orderNumberInput.getText().toString());
        outState.putInt("scrollPosition", scrollView.getScrollY());
    }

    private void trackSeriesSearch(String from_to) {
    }

    @Override
    protected int getActivityId() {
        // Passed to StationSelectActivity as previous_activity_id when a station is picked.
        return 1006;
    }
}
