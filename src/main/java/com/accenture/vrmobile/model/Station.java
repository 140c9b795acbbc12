/*
 * Represents one station with fixed names and coordinates plus a mutable distance. The shown name,
 * the sort order and the page path are all worked out from the names at call time, so they follow
 * the device language as it is at that moment.
 */
package com.accenture.vrmobile.model;

import android.net.Uri;

import java.text.Collator;
import java.util.Locale;

/**
 * A railway station of the station list: code, abbreviation, names in Finnish, English and
 * Swedish, and its coordinates. Stations sort by their name in the device language.
 */
public final class Station implements Comparable<Station> {

	private final String code;
	private final String abbreviation;
	private final String finnishName;
	private final String englishName;
	private final String swedishName;
	private final double latitude;
	private final double longitude;

	/**
	 * Distance in metres to the user's location, written by StationStore.getNearestStations.
	 */
	public float distance = 0;

	public Station(String code, String abbreviation, String finnishName, String englishName, String swedishName, double latitude, double longitude) {
		this.code = code;
		this.abbreviation = abbreviation;
		this.finnishName = finnishName;
		this.englishName = englishName;
		this.swedishName = swedishName;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getCode() {
		return code;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The name in the device language (Swedish or English), otherwise the Finnish one; a missing
	 * name falls back to Finnish, then to the other names.
	 */
	public String getName() {
		// The language is read at each call, so a language change takes effect without rebuilding
		// the station.
		String language = Locale.getDefault().getLanguage();
		String name = null;
		if ( "sv".equals(language) ) {
			name = swedishName;
		} else if ( "en".equals(language) ) {
			name = englishName;
		}
		if ( name == null ) name = finnishName;
		// For example, an English device gets the Finnish name when the English one is missing.
		// When both Finnish and English are missing it gets the Swedish name, which may also be
		// null.
		if ( name == null ) name = englishName != null ? englishName : swedishName;
		return name;
	}

	/**
	 * The distance written by the last nearest-stations search, e.g. "850 m" or "12.3 km".
	 */
	public String getDistanceText() {
		// Examples: 850.4 gives "850 m" and 12345 gives "12.3 km". Values from 999.5 up to 1000
		// round to "1000 m".
		if ( distance < 1000 ) {
			return Math.round(distance) + " m";
		}
		// Locale.US keeps the decimal separator a dot in every device language.
		return String.format(Locale.US, "%.1f km", distance / 1000);
	}

	/**
	 * The part of the station page's address that follows VrUrls.stationInfoUrl: the Finnish
	 * name in lower case, spaces as dashes, URL-encoded.
	 */
	public String getUrlPath() {
		// Falls back to getName only when the Finnish name is missing; if every name is null,
		// toLowerCase throws NullPointerException.
		String name = finnishName != null ? finnishName : getName();
		// Locale.ROOT makes the lower-casing the same in every device language. For example,
		// "Helsinki Asema" becomes "helsinki-asema" before encoding.
		return Uri.encode(name.toLowerCase(Locale.ROOT).replace(' ', '-'));
	}

	@Override
	public int compareTo(Station other) {
		// The Collator follows the default locale's ordering, so letters such as Ä sort where that
		// language puts them. A new instance is fetched on every comparison.
		return Collator.getInstance().compare(getName(), other.getName());
	}

	@Override
	public String toString() {
		return getName();
	}
}
