/*
 * Builds and keeps the side menu: a fixed main list of sections in menuContainer and, in
 * loginContainer, either a logged-in block (welcome row, information items, logout button) or a
 * logged-out block (tickets link, login form, password and registration items). Each clickable row
 * is inflated from a layout and recorded with its MenuItem in mainItemViews or loggedInItemViews,
 * and every click is reported to one SideMenuListener. The select methods later search those
 * records by URL or id to highlight one row, and selectedView holds the single highlighted row
 * shared by clicks and all select methods. Login and logout are handed to the account object from
 * AppManager. refreshLoginState rebuilds the lower block from the account's logged-in state, and
 * showLoginError turns a failure into a message on the form.
 */
package com.accenture.vrmobile.sidemenu;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.BaseActivity;
import com.accenture.vrmobile.R;
import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.model.AuthenticationException;
import com.accenture.vrmobile.model.MenuItem;
import com.accenture.vrmobile.model.MenuSection;
import com.accenture.vrmobile.util.LayoutUtils;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.accenture.vrmobile.util.VrUrls;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class MenuItemListControl {

    /**
     * Receives the tapped item; fromMenu is true only when the row sits in menuContainer (the main
     * menu) and false for any row in loginContainer.
     */
    public static interface SideMenuListener {

        public void onItemSelected(MenuItem menuItem, boolean fromMenu);

    }

    /**
     * Pairs an inflated row with the item it shows, so that selectByUrl, selectBySessionUrl and
     * selectById can go from an item's URL or id back to the view to highlight.
     */
    public static class MenuItemView {

        private final View view;
        private final MenuItem item;

        public MenuItemView(View view, MenuItem item) {
            this.view = view;
            this.item = item;
        }

        public View getView() {
            return view;
        }

        public MenuItem getItem() {
            return item;
        }

    }

    private SideMenuListener listener;

    /**
     * Set by showLoginError on each call and read only inside that method.
     */
    private Exception loginException;

    /**
     * mainSections is filled by loadMainMenu; loggedInSections is filled by buildMenu with either
     * the information sections or the password sections, depending on the login state.
     */
    private List<MenuSection> mainSections = null;
    private List<MenuSection> loggedInSections = null;

    /**
     * Lookup lists for the select methods; each is cleared whenever its container is emptied, so
     * it only holds rows that are currently shown.
     */
    private List<MenuItemView> mainItemViews = null;
    private List<MenuItemView> loggedInItemViews = null;

    /**
     * The one highlighted row across both containers; clicks and every select method unset it
     * before choosing a new one.
     */
    private View selectedView = null;

    // Error message text view
    private TextView errorText;
    private TextView welcomeView = null;
    
    private TextView teemaServerLabel = null;
    private TextView sitesServerLabel = null;

    // UI elements to show login success or error.
    private LinearLayout usernameRow = null;
    private LinearLayout passwordRow = null;
  
    private EditText usernameField = null;
    private EditText passwordField = null;
    private Button loginButton = null;
    private Button logoutButton = null;
    private TextView rememberMeView = null;

    /**
     * Supplied from outside through setProgressView. It is shown when a login or logout starts and
     * hidden by refreshLoginState and showLoginError, and each use checks it for null first.
     */
    private View progressView = null;

    /**
     * Rows for the main menu go into menuContainer and the login block goes into loginContainer;
     * the click handler compares a row's container with menuContainer by reference to compute
     * fromMenu.
     */
    private final LinearLayout menuContainer;
    private final LinearLayout loginContainer;
    private final BaseActivity activity;
    private final LayoutInflater inflater;

    /**
     * Creates empty lookup lists so the select methods and rebuilds work before any menu exists;
     * no views are created until loadMainMenu or buildMenu is called.
     */
    public MenuItemListControl(final BaseActivity activity, LinearLayout menuContainer, LinearLayout loginContainer) {
        this.menuContainer = menuContainer;
        this.loginContainer = loginContainer;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        mainItemViews = new ArrayList<MenuItemView>();
        loggedInItemViews = new ArrayList<MenuItemView>();
    }

    public void setListener(SideMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the main section models and inflates them at once on the calling thread, unlike
     * buildMenu, which posts its view work to the UI thread.
     */
    public void loadMainMenu() {
        mainSections = createMainMenu(activity.getResources());
        rebuildMainMenu();
    }

    /**
     * Drops the references to the old login-block widgets first, so the null checks in the login
     * and error handlers skip the stale views until the posted rebuild assigns new ones.
     */
    public void buildMenu(boolean loggedInUser) {
        usernameField = null;
        passwordField = null;
        loginButton = null;
        logoutButton = null;
        rememberMeView = null;
        welcomeView = null;
        errorText = null;
        usernameRow = null;
        passwordRow = null;

        final Resources resources = activity.getResources();

        // The section models are chosen on the calling thread, while the view rebuild goes through
        // runOnUiThread. That call runs the rebuild at once on the UI thread and queues it when
        // called from any other thread.
        if (loggedInUser) {
            loggedInSections = createInformationMenu(resources);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildLoggedInView();
                }
            });
        } else {
            loggedInSections = createPasswordMenu(resources);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildLoggedOutView();
                }
            });
        }
    }

    private List<MenuSection> createMainMenu(Resources resources) {
        List<MenuSection> result = new ArrayList<MenuSection>();

        // Trip info
        MenuSection caption = new MenuSection(resources.getString(R.string.menu_header_trip_info));
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_search_timetable), R.drawable.menu_item_search_timetable,
                1005));
        items.add(new MenuItem(resources.getString(R.string.menu_item_search_seat), R.drawable.menu_item_search_seat,
                1006));
        items.add(new MenuItem(resources.getString(R.string.menu_item_price_calendar), R.drawable.menu_item_price_calendar, VrUrls.priceCalendarUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_offerings), R.drawable.menu_item_offerings, VrUrls.offersUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_my_tickets), R.drawable.menu_item_my_tickets, 1003));
        caption.setItems(items);
        result.add(caption);

        // Traffic info
        caption = new MenuSection(resources.getString(R.string.menu_header_traffic_info));
        items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_search_station), R.drawable.menu_item_search_station,
                VrUrls.trainLocationUrl));
        // Writes the URL to the debug log every time the main menu is built.
        Log.d("MenuItemListControl", "Search Station URL = " + VrUrls.trainLocationUrl);
        items.add(new MenuItem(resources.getString(R.string.menu_item_search_train), R.drawable.menu_item_search_train, VrUrls.stationLocationUrl));
        // selectByUrl and selectBySessionUrl jump straight to id 1002 when a URL contains the
        // station info URL, so this row is the one that gets highlighted for it.
        items.add(new MenuItem(resources.getString(R.string.menu_item_search_station_info), R.drawable.menu_item_search_station_details,
                1002));
        items.add(new MenuItem(resources.getString(R.string.menu_item_traffic_bulletins), R.drawable.menu_item_traffic_bulletins, VrUrls.pressReleaseUrl));
        caption.setItems(items);
        result.add(caption);

        // Help
        caption = new MenuSection(resources.getString(R.string.menu_header_help));
        items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_info_and_services), R.drawable.menu_item_info_and_services, VrUrls.serviceInfoUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_faq), R.drawable.menu_item_faq, VrUrls.faqUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_application_info), R.drawable.menu_item_application_info,
                1009));
        items.add(new MenuItem(resources.getString(R.string.menu_item_feedback), R.drawable.menu_item_feedback, 1004));
        caption.setItems(items);
        result.add(caption);

        // rebuildMainMenu runs its item loop only when getItems() is not null, so this section
        // shows as a header and separator alone whenever that list is null.
        caption = new MenuSection(resources.getString(R.string.menu_header_copyright));
        result.add(caption);

        return result;
    }

    /**
     * Gives the one section shown to logged-in users. Its tickets row reuses id 1003 from the main
     * menu, and selectById searches mainItemViews first, so selectById(1003) highlights the
     * main-menu row and not this one.
     */
    private List<MenuSection> createInformationMenu(Resources resources) {
        List<MenuSection> result = new ArrayList<MenuSection>();

        MenuSection caption = new MenuSection(resources.getString(R.string.menu_header_information));
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_my_tickets), R.drawable.menu_item_my_tickets, 1003));
        items.add(new MenuItem(resources.getString(R.string.menu_item_favourites), R.drawable.menu_item_favourites, VrUrls.favouritesUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_seat_preferences), R.drawable.menu_item_seat_preferences,
                VrUrls.favoritePlacesUrl));
        items.add(new MenuItem(resources.getString(R.string.menu_item_veturi_card), R.drawable.menu_item_veturi_card, 1008));
        items.add(new MenuItem(resources.getString(R.string.menu_item_my_information), R.drawable.menu_item_my_information, VrUrls.checkDetailsUrl));
        caption.setItems(items);
        result.add(caption);

        return result;
    }

    /**
     * These URLs are templates with $SCHEME, $TEEMA_SERVER and $LANG placeholders.
     * selectBySessionUrl resolves them through the URL resolver before matching, while selectByUrl
     * compares the raw template text, which will not appear in a resolved address.
     */
    private List<MenuSection> createPasswordMenu(Resources resources) {
        List<MenuSection> result = new ArrayList<MenuSection>();

        MenuSection caption = new MenuSection(resources.getString(R.string.menu_header_password));
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_forgot_pwd), R.drawable.menu_item_forgot_pwd,
                "$SCHEME://$TEEMA_SERVER/vrmobiili/ResendPassword.do?request_locale=$LANG"));
        items.add(new MenuItem(resources.getString(R.string.menu_item_change_pwd), R.drawable.menu_item_change_pwd,
                "$SCHEME://$TEEMA_SERVER/vrmobiili/ShowChangePassword.do?request_locale=$LANG"));
        caption.setItems(items);
        result.add(caption);

        caption = new MenuSection(resources.getString(R.string.menu_header_veturi));
        items = new ArrayList<MenuItem>();
        items.add(new MenuItem(resources.getString(R.string.menu_item_register), R.drawable.menu_item_register,
                "$SCHEME://$TEEMA_SERVER/vrmobiili/RegisterForm.do?request_locale=$LANG"));
        caption.setItems(items);
        result.add(caption);

        return result;
    }
    
    /**
     * Has no effect while teemaServerLabel is null; showSitesServer below follows the same rule.
     */
    public void showTeemaServer(String teemaServer) {
        if (teemaServerLabel != null) {
            teemaServerLabel.setText("Next Teema server, current " + teemaServer);
        }
    }
    
    public void showSitesServer(String sitesServer) {
        if (sitesServerLabel != null) {
            sitesServerLabel.setText("Next Sites server, current " + sitesServer);
        }
    }

    /**
     * Empties menuContainer and mainItemViews together so the lookup list matches the screen. Each
     * section adds a header and a separator, and each item adds a row and a separator. It changes
     * views, so it has to run on the UI thread.
     */
    protected void rebuildMainMenu() {
        menuContainer.removeAllViews();
        mainItemViews.clear();

        if (mainSections != null) {
            for (MenuSection caption : mainSections) {
                addSectionHeader(caption, menuContainer);
                List<MenuItem> items = caption.getItems();

                if (items != null) {
                    for (MenuItem item : items) {
                        TextView itemView = addMenuItem(item, menuContainer);
                        mainItemViews.add(new MenuItemView(itemView, item));
                    }
                }
            }
        }

    }

    /**
     * Adds, in order: a welcome row, the loggedInSections rows, the logout button, then the
     * security notice.
     */
    protected void buildLoggedInView() {
        loginContainer.removeAllViews();
        loggedInItemViews.clear();

        final Resources resources = activity.getResources();

        // Id -1 and setSelectable(false) mean a click on the welcome row never moves the
        // highlight, though the listener still gets it. It is not added to loggedInItemViews, so
        // no select method can reach it.
        MenuItem welcome = new MenuItem(resources.getString(R.string.menu_item_welcome), R.drawable.menu_item_welcome, -1);
        welcome.setSelectable(false);

        welcomeView = addMenuItem(welcome, loginContainer);
        welcomeView.setBackgroundColor(resources.getColor(R.color.menu_item_active_bg));
        // Only the first space-separated word of the user name is appended; for example "Ann B
        // Smith" gives the welcome text followed by "Ann". If the name is null, the plain welcome
        // text stays.
        String name = AppManager.getInstance().getAccount().getUserName();

        if (name != null) {
            String[] parts = name.split(" ");
            welcomeView.setText(resources.getString(R.string.menu_item_welcome) + parts[0]);
        }

        // Add sections...
        if (loggedInSections != null) {
            for (MenuSection caption : loggedInSections) {
                addSectionHeader(caption, loginContainer);
                List<MenuItem> items = caption.getItems();

                if (items != null) {
                    for (MenuItem item : items) {
                        TextView itemView = addMenuItem(item, loginContainer);
                        loggedInItemViews.add(new MenuItemView(itemView, item));
                    }
                }
            }
        }

        // The security notice uses its own layout and is not recorded in loggedInItemViews, so a
        // URL lookup never highlights it.
        addLogoutButton();
        addMenuItemWithLayout(new MenuItem(resources.getString(R.string.menu_item_security_notice), -1, VrUrls.privacyUrl),
                loginContainer, R.layout.security_notice);

        // Runs after every row has been added to loginContainer.
        LayoutUtils.applyStyle(activity, loginContainer);
    }

    /**
     * Adds, in order: a tickets link, the login header, the login form, the password and
     * registration sections, then the security notice.
     */
    protected void buildLoggedOutView() {
        loginContainer.removeAllViews();
        loggedInItemViews.clear();

        final Resources resources = activity.getResources();

        // Login links
        MenuItem link = new MenuItem(resources.getString(R.string.menu_item_my_tickets), R.drawable.menu_item_my_tickets, 1003);

        TextView linkView = addMenuItem(link , loginContainer);
        MenuSection caption = new MenuSection(resources.getString(R.string.menu_header_login));
        addSectionHeader(caption, loginContainer);

        // The link is recorded so it can be found by id. Because the main menu also has id 1003
        // and is searched first, selectById(1003) picks the main-menu row.
        loggedInItemViews.add(new MenuItemView(linkView, link));
        addLoginForm();

        // Add sections...
        if (loggedInSections != null) {
            for (MenuSection section : loggedInSections) {
                addSectionHeader(section, loginContainer);
                List<MenuItem> items = section.getItems();

                if (items != null) {
                    for (MenuItem item : items) {
                        TextView itemView = addMenuItem(item, loginContainer);
                        loggedInItemViews.add(new MenuItemView(itemView, item));
                    }
                }
            }
        }

        // Add links
        addMenuItemWithLayout(new MenuItem(resources.getString(R.string.menu_item_security_notice),-1, VrUrls.privacyUrl),
                loginContainer, R.layout.security_notice);

        LayoutUtils.applyStyle(activity, loginContainer);
    }

    /**
     * Inflated with attachToRoot false and then added by hand at the current end of
     * loginContainer, which is why buildLoggedInView calls it after the sections.
     */
    private void addLogoutButton() {
        View layout = inflater.inflate(R.layout.side_menu_logout, loginContainer, false);
        logoutButton = (Button) layout.findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.debug("MenuItemListControl", "Logout user");

                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }

                // The stored credentials are cleared before invalidateSession(), so anything
                // reacting to the logout already sees them gone. The last username survives only
                // when remember-me is on.
                AppManager manager = AppManager.getInstance();
                manager.getSubscriberInfo().setUsername(null);
                manager.getSubscriberInfo().setPassword(null);

                // If user does not want to store password, the last username is
                // also removed.
                if (!manager.getSubscriberInfo().isRememberMe()) {
                    manager.getSubscriberInfo().setLastUsername(null);
                }
                // This handler does not rebuild the menu; the lower block only changes when
                // buildMenu or refreshLoginState is called.
                manager.getAccount().invalidateSession();
            }

        });
        loginContainer.addView(layout);

    }

    /**
     * Stores each widget in a field so the login handler, the text watchers, showLoginError and
     * buildMenu's reset can reach it. The rows are found as TableRow, which is a LinearLayout
     * subclass, so they fit the LinearLayout fields.
     */
    private void addLoginForm() {
        RelativeLayout loginForm = (RelativeLayout) inflater.inflate(R.layout.side_menu_login, loginContainer, false);

        usernameRow = (TableRow) loginForm.findViewById(R.id.username_layout);
        passwordRow = (TableRow) loginForm.findViewById(R.id.password_layout);

        UserSettings settings = AppManager.getInstance().getSubscriberInfo();
        usernameField = (EditText) loginForm.findViewById(R.id.editText_username);
        passwordField = (EditText) loginForm.findViewById(R.id.editText_password);
        loginButton = (Button) loginForm.findViewById(R.id.button_login);
        rememberMeView = (TextView) loginForm.findViewById(R.id.remember_me);
        errorText = (TextView) loginForm.findViewById(R.id.errorText_login);

        // Restore the stored remember-me state.
        if (settings.isRememberMe()) {
            activity.setRememberMe(true);
            rememberMeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rememberMeView.setBackgroundResource(R.drawable.menu_login_remember_me_on);

        } else {
            activity.setRememberMe(false);
            rememberMeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rememberMeView.setBackgroundResource(R.drawable.menu_login_remember_me_off);
        }

        rememberMeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Toggle the remember-me setting
                if (activity.isRememberMe()) {
                    rememberMeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    rememberMeView.setBackgroundResource(R.drawable.menu_login_remember_me_off);
                    activity.setRememberMe(false);
                } else {
                    rememberMeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    rememberMeView.setBackgroundResource(R.drawable.menu_login_remember_me_on);
                    activity.setRememberMe(true);
                }
            }
        });

        // While a login is in progress, a tap returns at once, so repeated taps cannot start a
        // second login.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Authenticator authenticator = AppManager.getInstance().getAccount();
                if (authenticator.isInProgress()) {
                    return;
                }

                if (usernameField != null) {
                    Logger.debug("MenuItemListControl", "Going to login user (" + usernameField.getText().toString() + ")");
                }

                if (passwordField != null) {
                    // Remove surrounding blanks from the password.
                    String pwd = passwordField.getText().toString().trim();
                    // The trimmed text is written back into the field, and the login call reads
                    // the field again, so " pw " is sent as "pw". The username is sent as typed.
                    passwordField.setText(pwd);
                }

                if (errorText != null) {
                    errorText.setVisibility(View.GONE);
                }

                // Clears the warning colour that showLoginError puts on both rows after an
                // authentication failure.
                if (passwordRow != null && usernameRow != null) {
                    passwordRow.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                    usernameRow.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                }

                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }

                // Sends the current field text and the activity's remember-me flag; then the
                // keyboard is hidden and the activity is told the login has started.
                authenticator.login(usernameField.getText().toString(), passwordField.getText().toString(), activity.isRememberMe());

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (usernameField != null && passwordField != null) {
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                }

                activity.onLoginStarted();
            }
        });

        // The two watchers enable the login button only when both fields have text: each one
        // checks its own new text and the other field's length. With username "a" and an empty
        // password the button is disabled; typing one password character enables it.
        usernameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Not needed
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != passwordField) {
                    // If both fields have content, enable login button.
                    if (s.length() > 0 && passwordField.length() > 0) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }
                }
            }

        });

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Not needed
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != usernameField) {
                    // If both fields have content, enable login button.
                    if (s.length() > 0 && usernameField.length() > 0) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }
                }
            }

        });

        // Filling in a field fires the watchers. The password is set first, while the username is
        // still empty, so the button is disabled; setting the username then enables it. If no full
        // credentials are stored and remember-me is on, only the last username is filled in, and
        // the button stays disabled.
        String username = settings.getUsername();
        String pwd = settings.getPassword();
        if (username != null && pwd != null && !username.isEmpty() && !pwd.isEmpty()) {
            passwordField.setText(pwd);
            usernameField.setText(username);
        } else if (settings.isRememberMe()) {
            username = settings.getLastUsername();
            if (username != null && username.length() > 0) {
                usernameField.setText(username);
            }
        }

        // Added last, after the listeners and prefill, so it sits below the tickets link and login
        // header already in loginContainer.
        loginContainer.addView(loginForm);
    }

    /**
     * Section headers get no click listener and are not recorded, so they can be neither tapped
     * into nor selected.
     */
    protected TextView addSectionHeader(MenuSection caption, ViewGroup container) {
        TextView headerView = (TextView) inflater.inflate(R.layout.row_side_menu_header, container, false);
        headerView.setText(caption.getTitle());
        container.addView(headerView);
        addSeparator(container);
        return headerView;
    }

    protected TextView addMenuItem(MenuItem item, ViewGroup container) {
        return addMenuItemWithLayout(item, container, R.layout.row_side_menu_content);
    }

    /**
     * An icon id of -1 means the row shows no icon. On a click, a selectable item moves the
     * highlight to the clicked view; the listener is called either way.
     */
    protected TextView addMenuItemWithLayout(final MenuItem item, final ViewGroup container, int layoutId) {

        TextView itemView = (TextView) inflater.inflate(layoutId, container, false);
        itemView.setText(item.getTitle());

        if (item.getIconResId() != -1) {
            itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (item.isSelectable()) {
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }

                    selectedView = view;
                    selectedView.setSelected(true);
                }

                if (listener != null) {
                    listener.onItemSelected(item, container == menuContainer);
                }
            }
        });

        container.addView(itemView);
        addSeparator(container);
        return itemView;
    }

    /**
     * Inflated against the container for its layout parameters, then added after the row or header
     * it follows.
     */
    protected void addSeparator(ViewGroup container) {
        View view = inflater.inflate(R.layout.default_separator, container, false);
        container.addView(view);
    }

    /**
     * Clears the current highlight first, so a false result leaves nothing highlighted. url must
     * not be null. After the station info check, main rows are searched before login-block rows,
     * and the first item whose URL occurs inside url wins. For example, a page address made of an
     * item's URL plus a query string still matches.
     */
    public boolean selectByUrl(String url) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        // Some special care here for station info..
        if (url.contains(VrUrls.getStationInfoUrl())) {
            return selectById(1002);
        }

        for (MenuItemView itemView : mainItemViews) {
            MenuItem menuItem = itemView.getItem();

            if (menuItem.getUrl() != null && url.contains(menuItem.getUrl())) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        for (MenuItemView itemView : loggedInItemViews) {
            MenuItem menuItem = itemView.getItem();

            if (menuItem.getUrl() != null && url.contains(menuItem.getUrl())) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Works like selectByUrl, but each item URL is first passed through the URL resolver. That
     * lets template URLs such as the password links match a real address, at the cost of one
     * resolve call per item checked.
     */
    public boolean selectBySessionUrl(String url) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        // Some special care here for station info..
        if (url.contains(VrUrls.getStationInfoUrl())) {
            return selectById(1002);
        }

        for (MenuItemView itemView : mainItemViews) {
            MenuItem menuItem = itemView.getItem();
            String sessionUrl = menuItem.getUrl();

            if (sessionUrl != null && url.contains(AppManager.getInstance().getUrlResolver().resolveUrl(sessionUrl))) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        for (MenuItemView itemView : loggedInItemViews) {
            MenuItem menuItem = itemView.getItem();
            String sessionUrl = menuItem.getUrl();

            if (sessionUrl != null && url.contains(AppManager.getInstance().getUrlResolver().resolveUrl(sessionUrl))) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Searches main rows first, then login-block rows, and highlights the first item with a
     * matching id. If none match, it returns false with the old highlight already cleared.
     */
    public boolean selectById(int menuId) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        for (MenuItemView itemView : mainItemViews) {
            MenuItem menuItem = itemView.getItem();

            if (menuItem.getId() == menuId) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        for (MenuItemView itemView : loggedInItemViews) {
            MenuItem menuItem = itemView.getItem();

            if (menuItem.getId() == menuId) {
                selectedView = itemView.getView();
                selectedView.setSelected(true);
                return true;
            }
        }

        return false;
    }

    public void setProgressView(View view) {
        progressView = view;
    }

    /**
     * Hides the error text and progress view, then rebuilds the lower block from the account's
     * current logged-in state. The rebuild replaces the form and its error view.
     */
    public void refreshLoginState() {
        // Check is the user logged in
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }

        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }


        Authenticator authentication = AppManager.getInstance().getAccount();
        buildMenu(authentication.isLoggedIn());
    }

    /**
     * Stores the exception and hides progress, then returns early when no login form is shown, for
     * example in the logged-in view. A null exception shows the generic login error. An
     * AuthenticationException highlights both rows and maps its HTTP status through VRMobileUtils.
     * Socket and connect timeouts share one message.
     */
    public void showLoginError(Exception e) {
        loginException = e;

        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        if (errorText == null) {
            return;
        }

        if (loginException != null) {
            Logger.error("MenuItemListControl", "Login failed, exception: " + loginException.toString());

            String errorMessage = null;

            if (loginException instanceof AuthenticationException) {
                // Highlight both fields.
                if (passwordRow != null && usernameRow != null) {
                    passwordRow.setBackgroundColor(activity.getResources().getColor(R.color.menu_warning));
                    usernameRow.setBackgroundColor(activity.getResources().getColor(R.color.menu_warning));
                }
                int statusCode = ((AuthenticationException) loginException).getStatusCode();
                Logger.debug("MenuItemListControl", "loginFailed: HTTP status code: " + statusCode);
                errorMessage = VRMobileUtils.getErrorMessage(activity, statusCode);

            } else if (loginException instanceof SocketTimeoutException) {
                errorMessage = activity.getString(R.string.http_socket_timeout_exception);

            } else if (loginException instanceof UnknownHostException) {
                errorMessage = activity.getString(R.string.http_unknown_host_exception);

            } else if (loginException instanceof HttpHostConnectException) {
                errorMessage = activity.getString(R.string.http_connection_refused);

            } else if (loginException instanceof ConnectTimeoutException) {
                errorMessage = activity.getString(R.string.http_socket_timeout_exception);

            } else {
                // Now it will be ignored.
                return;
            }

            errorText.setText(errorMessage);

        } else {
            errorText.setText(R.string.loginpopup_errortext);
        }

        errorText.setVisibility(View.VISIBLE);

    }
}
