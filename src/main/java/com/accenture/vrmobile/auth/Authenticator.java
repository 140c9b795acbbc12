/*
 * Runs a two-stage login. First comes a form login through BaseAuth; if it succeeds, a server
 * session login follows through RestAuthenticator with the same stored credentials, and then
 * favourite stations and series tickets are fetched. The helpers' callbacks drive every state
 * change, and the loginInProgress flag stops a second login or invalidation from starting while
 * one is running. Invalidation runs the chain in reverse: BaseAuth logout, then server session
 * logout, then a single onServerSessionError to the listener. The public accessors are
 * synchronized on this instance. The callback methods are not, and they change the in-progress
 * flag through its synchronized setter.
 */
package com.accenture.vrmobile.auth;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.model.Result;
import com.accenture.vrmobile.model.SeriesTicket;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;

/**
 * Responsible for authentication, session data and user name
 */

public final class Authenticator implements BaseAuth.BaseAuthListener, FavoriteStationRetriever.Listener, RestAuthenticator.AuthListener, SeriesTicketRetriever.SeriesTicketListener {

    /**
     * Receives the outcome of login and invalidateSession. For invalidation, onServerSessionError
     * is the only notice given when it finishes, whether or not the logout requests succeeded.
     */
    public interface AuthenticatorListener {
        void onLoginError(Exception result);
        void onServerSessionError(Exception result);
        void onLoginSuccess();
    }
    
    public interface FavoritesListener {
    	void onFavoritesReceived(String[] stations);
    }

    public interface SeriesTicketsListener {
        void onSeriesTicketsReceived(SeriesTicket[] seriesTickets);
    }

    private AuthenticatorListener listener = null;
    private FavoritesListener favoritesListener = null;
    private SeriesTicketsListener seriesTicketsListener = null;
    
    /**
     * Holds the error to report when invalidation finishes. It is reset by login and
     * invalidateSession and passed to onServerSessionError, so it stays null when both logout
     * requests succeed.
     */
    private Exception lastException;
    private String userName = null;
    /**
     * Set from the server login result and cleared when the server session logout reports back.
     * getSessionId and getSessionToken read from it and return null while it is null.
     */
    private RestAuthenticator.LoginResult session = null;
    private boolean loggedIn = false;
    private BaseAuth baseAuth = null;
    private RestAuthenticator serverSession = null;
    private String[] favoriteStations = null;
    private SeriesTicket[] seriesTickets = null;

    /**
     * These three are captured in login because the server stage, which starts later from
     * onBaseLoginResult, needs them. They are written to the user settings only after that stage
     * succeeds.
     */
    private String loginName = null;
    private String loginPassword = null;
    private boolean rememberCredentials = true;

    private boolean loginInProgress = false;

    /**
     * The favourite station retriever is created anew on every successful server login; the
     * series ticket retriever is the application's shared one.
     */
    private FavoriteStationRetriever favoriteStationRetriever = null;
    private SeriesTicketRetriever seriesTicketRetriever = null;

    /**
     * Both helpers report back to this instance, so it registers itself with each before any work
     * can start. No request is sent here.
     */
    public Authenticator() {
        this.baseAuth = new BaseAuth();
        baseAuth.setListener(this);

        this.serverSession = new RestAuthenticator();
        serverSession.setListener(this);
    }

    public synchronized boolean isLoggedIn() {
    	return this.loggedIn;
    }

    public synchronized List<Cookie> getCookies() {
        return baseAuth.getCookies();
    }

    public synchronized boolean isCookieExpired() {
        return baseAuth.isSessionExpired();
    }

    public synchronized void resetCookieTimer() {
        baseAuth.markRequestTime();
    }

    public synchronized void setListener(AuthenticatorListener listener) {
    	this.listener = listener;
    }

    /**
     * Cancels any running login tasks and releases the in-progress guard. It leaves loggedIn, the
     * session and the user name as they are.
     */
    public synchronized void logout() {
        baseAuth.cancelPendingLogin();
        serverSession.cancelLogin();
        setInProgress(false);
    }

    public synchronized boolean isInProgress() {
        return loginInProgress;
    }

    private synchronized void setInProgress(boolean inProgress) {
        loginInProgress = inProgress;
    }

    /**
     * A call made while a login or invalidation is running is dropped without any callback.
     * Otherwise the credentials are stored and lastException is reset before BaseAuth starts, and
     * the result arrives in onBaseLoginResult.
     */
    public synchronized void login(String username, String password, boolean rememberCredentials) {
        if (!isInProgress()) {
            setInProgress(true);

            setLoginName(username);
            setLoginPassword(password);
            setRememberCredentials(rememberCredentials);
            lastException = null;

            baseAuth.login(username, password);
        }
    }

    /**
     * Clears local state at once, then starts a BaseAuth logout with events on. That leads through
     * onBaseLogoutSuccess or onBaseLogoutError to the server logout, and finally to
     * onLogoutSuccess or onLogoutError. The session itself is kept until the server logout reports
     * back. The call is ignored while another operation is in progress.
     */
    public synchronized void invalidateSession() {
        if (!isInProgress()) {
            setInProgress(true);

            loggedIn = false;
            lastException = null;
            userName = null;
            seriesTickets = null;

            baseAuth.logout(true);
        }
    }

    public HttpClient getHttpClient() {
        return baseAuth.getHttpClient();
    }

    public HttpClient getServerSessionHttpClient() {
        return serverSession.getHttpClient();
    }

    public HttpContext getHttpContext() {
        return baseAuth.getHttpContext();
    }

    public HttpContext getServerSessionHttpContext() {
        return serverSession.getHttpContext();
    }

    public synchronized void syncCookies(String url)
    {
        baseAuth.syncCookiesFromCookieManager(url);
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String[] getFavoriteStations() {
        return favoriteStations;
    }

    public synchronized SeriesTicket[] getSeriesTickets() {
        return seriesTickets;
    }

    /**
     * Reads the user id from the server login result. Returns null before a server login succeeds
     * or after its logout finishes.
     */
    public synchronized String getSessionId() {
        if (session != null) {
            return session.getUserId();
        }

        return null;
    }

    public synchronized String getSessionToken() {
        if (session != null) {
            return session.getAuthToken();
        }

        return null;
    }

    protected synchronized String getLoginName() {
        return loginName;
    }

    protected synchronized String getLoginPassword() {
        return loginPassword;
    }

    protected synchronized boolean isRememberCredentials() {
        return rememberCredentials;
    }

    private synchronized void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    private synchronized void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    private synchronized void setRememberCredentials(boolean rememberCredentials) {
        this.rememberCredentials = rememberCredentials;
    }

    // base auth callbacks
    @Override
    public void onBaseLoginResult(Result<String> result) {
        // A BaseAuth failure ends the attempt here, so the server stage never starts. On success
        // the server stage runs with the credentials stored by login.
        Exception x = result.getError();
        if (x != null) {
            setInProgress(false);
            if (this.listener != null) {
                listener.onLoginError(x);
            }
        }
        else {
            this.userName = result.getValue();

            // start server side session
            this.serverSession.login(getLoginName(), getLoginPassword());
        }
    }

    @Override
    public void onBaseLogoutSuccess() {
        // invalidate the server session
        serverSession.logout(true);
    }

    @Override
    public void onBaseLogoutError(Exception ex) {
        lastException = ex;

        // invalidate the server session, there is code in onLogoutSuccess to handle notifying listener
        serverSession.logout(true);
    }

    // server side authenticator callbacks
    @Override
    public void onLoginResult(Result<RestAuthenticator.LoginResult> result) {
        // On server failure the BaseAuth session is logged out with events off. No onBaseLogout
        // callback follows, so the error reaches the listener only as onLoginError.
        Exception x = result.getError();
        if (x != null) {
            userName = null;

            // logout from basic auth
            baseAuth.logout(false);
            setInProgress(false);

            if (this.listener != null) {
                listener.onLoginError(x);
            }
        }
        else {
            // Credentials are saved only after both stages succeed. The password is saved whatever
            // rememberCredentials is, and that flag is saved alongside it.
            UserSettings settings = AppManager.getInstance().getSubscriberInfo();
            settings.setLastUsername(getLoginName());
            settings.setUsername(getLoginName());
            settings.setPassword(getLoginPassword());
            settings.setRememberMe(isRememberCredentials());

            loggedIn = true;
            session = result.getValue();

            favoriteStationRetriever = new FavoriteStationRetriever();
            favoriteStationRetriever.setListener(this);
            favoriteStationRetriever.fetch();

            // The series ticket retriever is shared across the app, so this instance sets itself
            // as its listener again on each login.
            seriesTicketRetriever = AppManager.getInstance().getSeriesTicketRetriever();
            seriesTicketRetriever.setListener(this);
            seriesTicketRetriever.fetchSeriesTickets();

            // The flag is cleared before onLoginSuccess, so the listener may start another login
            // or invalidation from inside that callback.
            setInProgress(false);
            if (this.listener != null) {
                listener.onLoginSuccess();
            }
        }
    }

    @Override
    public void onLogoutSuccess() {
        // Reached after the BaseAuth logout has finished, so lastException holds any BaseAuth
        // error. A null value here means both logouts succeeded.
        setInProgress(false);
        session = null;

        if (listener != null) {
            listener.onServerSessionError(lastException);
        }
    }

    @Override
    public void onLogoutError(Exception ex) {
        setInProgress(false);
        session = null;
        // An earlier BaseAuth logout error takes precedence. This server error is reported only
        // when the BaseAuth logout succeeded.
        if (lastException == null)
            lastException = ex;
        if (listener != null) {
            listener.onServerSessionError(lastException);
        }
    }

    // series tickets callbacks
    @Override
    public void onSuccess(String json) {
        Logger.error("Authenticator", "seriesTicketRetrieved json " + json);

        // A null body leaves the previous tickets in place and sends no notification. Tickets are
        // reset to null only by invalidateSession.
        if (json != null) {
            seriesTickets = SeriesTicket.fromJson(json);

            if (seriesTicketsListener != null) {
                seriesTicketsListener.onSeriesTicketsReceived(seriesTickets);
            }
        }
    }

    @Override
    public void onError(Exception seriesTicketRetrievalFailed) {
        // Failures are only logged; the stored tickets are left unchanged.
        Logger.error("Authenticator", "seriesTicketRetrievalFailed" + seriesTicketRetrievalFailed);
    }

    // favorite stations callbacks
    @Override
    public void onStationsReceived(String json) {
        Logger.error("Authenticator", "favoriteStationsRetrieved json " + json);

        // A null body keeps the previous stations. This class never resets favoriteStations, so
        // the last list survives invalidation.
        if (json != null) {
            favoriteStations = VRMobileUtils.parseStations(json);

            if (favoritesListener != null) {
                favoritesListener.onFavoritesReceived(favoriteStations);
            }
        }
    }

    @Override
    public void onFavoritesFailed(Exception favoriteStationsRetrievalFailed) {
        // Failures are only logged; the stored stations are left unchanged.
        Logger.error("Authenticator", "favoriteStationsRetrievalFailed" + favoriteStationsRetrievalFailed);
    }

}
