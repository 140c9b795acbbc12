/*
 * Builds the app's URLs from templates and tells which host a URL belongs to. The templates are
 * static strings, but filling their placeholders and choosing the host happen per call on an
 * instance. Its two indexes pick the current booking host and content host from rotation lists
 * that are rebuilt from the system properties each time. The static host checks resolve through
 * the instance AppManager holds, so they follow that instance's rotation.
 */
package com.accenture.vrmobile.util;

import android.net.Uri;

import com.accenture.vrmobile.AppManager;

import java.util.Locale;

/**
 * The application's web addresses. URL templates hold placeholders that resolveUrl fills in:
 * $SCHEME, $TEEMA_SERVER (the booking host), $SITES_SERVER (the content host), $LANG (fi, sv or
 * en) and $ADD_ALL (the query that marks a request from the app). The scheme and the hosts come
 * from the Java system properties vrmobile.scheme, vrmobile.teemaServer and
 * vrmobile.sitesServer; the side menu may rotate each host through its list.
 */
public class VrUrls {

	/**
	 * Content pages carry the language in the path, so $LANG sits in the path rather than in the
	 * query.
	 */
	private static final String SITES = "$SCHEME://$SITES_SERVER/cs/vr/vrmobile/$LANG/";
	/**
	 * Booking pages take the language as request_locale in the query instead.
	 */
	private static final String TEEMA = "$SCHEME://$TEEMA_SERVER/vrmobiili/";

	// Menu pages; BaseActivity replaces them with the values from remote config.
	public static String serviceInfoUrl = SITES + "palvelut_mobiili$ADD_ALL";
	/**
	 * Each menu page ends with $ADD_ALL, which resolveUrl turns into a query string starting with
	 * "?", so these templates must not already contain a query.
	 */
	public static String offersUrl = SITES + "tarjoukset_mobiili$ADD_ALL";
	public static String privacyUrl = SITES + "tietosuoja_mobiili$ADD_ALL";
	public static String priceCalendarUrl = SITES + "hintakalenteri_mobiili$ADD_ALL";
	/** A station's page is this address followed by Station.getUrlPath(). */
	public static String stationInfoUrl = SITES + "asemat/";
	/**
	 * Booking pages already have a query, so they use no $ADD_ALL; adding it would put a second
	 * question mark into the URL.
	 */
	public static String favouritesUrl = TEEMA + "ShowFavourites.do?request_locale=$LANG";
	public static String favoritePlacesUrl = TEEMA + "ShowSeatPreferences.do?request_locale=$LANG";
	public static String checkDetailsUrl = TEEMA + "ShowCustomerDetails.do?request_locale=$LANG";
	public static String faqUrl = SITES + "ukk_mobiili$ADD_ALL";
	public static String pressReleaseUrl = SITES + "liikennetiedotteet_mobiili$ADD_ALL";
	public static String stationLocationUrl = SITES + "saapuvat_ja_lahtevat_mobiili$ADD_ALL";
	public static String trainLocationUrl = SITES + "junat_kartalla_mobiili$ADD_ALL";

	/** The offers page MainActivity opens when it is given no page; stays as built in. */
	public static String offersUrlAlias = offersUrl;

	// Pages MainActivity tests the loaded URLs against.
	/** The booking site's start page: the user goes back to the ticket search screen. */
	public static String[] welcomePaths = { "vrmobiili/Welcome.do" };
	/** A failed search; its query flag tells the error (campaignCodeErr=true, ...). */
	public static String[] errorPaths = { "vrmobiili/SearchError.do" };
	/** The booking site's seat search page: the user goes back to the series search screen. */
	public static String[] seatSearchPaths = { "vrmobiili/SearchSeat.do" };
	/** Pages (the stored tickets) from which Back may go to any earlier page. */
	public static String[] confirmedTicketPaths = { "/files/tickets/" };
	/** Search requests that Back does not go back to. */
	public static String[] journeyPaths = { "vrmobiili/JourneySearchNative.do", "vrmobiili/SeatSearchResultNative.do",
			"vrmobiili/JourneySearch.do", "vrmobiili/SeatSearchResult.do" };
	/** Order confirmations always show the side menu. */
	public static String[] confirmedPaths = { "vrmobiili/OrderConfirmation.do", "vrmobiili/OrderConfirmationSeriesReservation.do" };
	/** The app's own search posts: the side menu is locked and its buttons hidden. */
	public static String[] nativeOnlyPaths = { "vrmobiili/JourneySearchNative.do", "vrmobiili/SeatSearchResultNative.do" };

	/** Positions in the rotation lists, 0 being the configured host. */
	private int httpsIndex = 0;
	/**
	 * Each index wraps back to 0 after the last host. The indexes belong to this instance only, so
	 * a new VrUrls starts on the configured hosts.
	 */
	private int httpIndex = 0;

	/**
	 * Fills in the placeholders of a URL template; a URL without them comes back unchanged.
	 */
	public String resolveUrl(String template) {
		String url = template.replace("$SCHEME", System.getProperty("vrmobile.scheme", "https"))
				.replace("$TEEMA_SERVER", getHttpsHost())
				.replace("$SITES_SERVER", getHttpHost())
				.replace("$LANG", getLanguage());
		// The query is added only where the template asks for it, so a URL with its own query is
		// left alone.
		if (url.contains("$ADD_ALL")) {
			// For example, palvelut_mobiili$ADD_ALL becomes
			// palvelut_mobiili?native=true&platform=an&appVersion= followed by the app version.
			url = url.replace("$ADD_ALL", "?native=true&platform=an&appVersion=" + VRMobileUtils.getAppVersion());
		}
		return url;
	}

	/**
	 * The device language if it is Swedish or English, otherwise Finnish.
	 */
	private static String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		// Any other language, an empty one included, falls back to Finnish, as Station.getName
		// does.
		if ("sv".equals(language) || "en".equals(language)) {
			return language;
		}
		return "fi";
	}

	public String getJourneySearchNativeUrl() {
		// Resolved at each call, so the current host and language are always used.
		return resolveUrl(TEEMA + "JourneySearchNative.do?request_locale=$LANG");
	}

	public String getSeatSearchResultNativeUrl() {
		return resolveUrl(TEEMA + "SeatSearchResultNative.do?request_locale=$LANG");
	}

	/**
	 * The rotation lists: the configured host (read at each call) first, then the test server.
	 */
	private static String[] getHttpsHosts() {
		// The list is rebuilt on each call, so a change to the property moves entry 0 to the new
		// host at once.
		return new String[] { System.getProperty("vrmobile.teemaServer", "shop.rail.example"), "web1.example" };
	}

	private static String[] getHttpHosts() {
		return new String[] { System.getProperty("vrmobile.sitesServer", "mobile.rail.example"), "web1.example" };
	}

	/**
	 * The booking host's name (with its port, if one is set).
	 */
	public String getHttpsHost() {
		// Both lists have two entries, and the rotate methods keep each index below the length, so
		// the lookup stays in range.
		return getHttpsHosts()[httpsIndex];
	}

	public String getHttpHost() {
		return getHttpHosts()[httpIndex];
	}

	public void rotateHttpsServer() {
		// Example: index 0 goes to 1, and 1 wraps back to 0.
		httpsIndex = (httpsIndex + 1) % getHttpsHosts().length;
	}

	public void rotateHttpServer() {
		httpIndex = (httpIndex + 1) % getHttpHosts().length;
	}

	/**
	 * True for a page of the booking host.
	 */
	public boolean isHttpsHost(String url) {
		// The URL is resolved first, so a template and a finished URL compare the same way. The
		// authority includes any port, so host:443 does not match host. A URL without an authority
		// gives false.
		return getHttpsHost().equalsIgnoreCase(Uri.parse(resolveUrl(url)).getAuthority());
	}

	/**
	 * True for a page of the content host, or for a local page of the app (a file URL, such as a
	 * stored ticket).
	 */
	public boolean isHttpHost(String url) {
		Uri uri = Uri.parse(resolveUrl(url));
		// Every file URL counts as the content host, whatever its path.
		return "file".equals(uri.getScheme()) || getHttpHost().equalsIgnoreCase(uri.getAuthority());
	}

	/**
	 * Pages of the booking host get the login cookies; a content host template never does.
	 */
	public boolean isSecureUrl(String urlTemplate) {
		// The placeholder test comes first because both rotation lists end with the same second
		// host. Once both are rotated there, a content template would otherwise resolve to the
		// booking host and be treated as secure.
		return !urlTemplate.contains("$SITES_SERVER") && isHttpsHost(urlTemplate);
	}

	public static String getStationInfoUrl() {
		return stationInfoUrl;
	}

	public static boolean isStationInfoHost(String url) {
		// Compares against the host of the resolved station template, so it follows the current
		// content host.
		return isSameHost(url, stationInfoUrl);
	}

	public static boolean isPressReleaseHost(String url) {
		return isSameHost(url, pressReleaseUrl);
	}

	private static boolean isSameHost(String url, String pageUrl) {
		// Uses the shared resolver from AppManager rather than a new instance, so the host choice
		// follows that instance's rotation state.
		VrUrls resolver = AppManager.getInstance().getUrlResolver();
		String host = Uri.parse(resolver.resolveUrl(pageUrl)).getAuthority();
		// A page URL without an authority always gives false, even against another URL without
		// one.
		return host != null && host.equalsIgnoreCase(Uri.parse(resolver.resolveUrl(url)).getAuthority());
	}
}
