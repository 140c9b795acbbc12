/*
 * Holds one search form as final values and writes it to and reads it from a Parcel. The passenger
 * groups travel as a compact string, and encodeGroups and decodeGroups convert between that string
 * and PassengerGroup lists. The field order written in writeToParcel must match the order the
 * CREATOR reads it back.
 */
package com.accenture.vrmobile.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket search form as stored in the search history and in the saved instance state: station
 * codes, departure or arrival time, the time, the passenger groups as "index:count,..." and the
 * campaign code.
 */
public class PreviousSearch implements Parcelable {

	private final String fromCode;
	private final String toCode;
	private final boolean departure;
	private final long timeInMillis;
	/**
	 * Kept encoded rather than as PassengerGroup objects, because building those needs a Context.
	 */
	private final String groupsString;
	private final String campaignCode;

	public PreviousSearch(String fromCode, String toCode, boolean departure, long timeInMillis,
			String groupsString, String campaignCode) {
		this.fromCode = fromCode;
		this.toCode = toCode;
		this.departure = departure;
		this.timeInMillis = timeInMillis;
		this.groupsString = groupsString;
		this.campaignCode = campaignCode;
	}

	public String getFromCode() {
		return fromCode;
	}

	public String getToCode() {
		return toCode;
	}

	public boolean isDeparture() {
		return departure;
	}

	public long getTimeInMillis() {
		return timeInMillis;
	}

	public String getGroupsString() {
		return groupsString;
	}

	public String getCampaignCode() {
		return campaignCode;
	}

	/** Encodes the groups as "index:count" pairs joined by commas, for example "0:2,3:1". */
	public static String encodeGroups(List<PassengerGroup> groups) {
		StringBuilder sb = new StringBuilder();
		for (PassengerGroup group : groups) {
			// A comma is added before every entry except the first, so an empty list gives an
			// empty string.
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(group.getGroupIndex()).append(":").append(group.getCount());
		}
		return sb.toString();
	}

	/** Reverses encodeGroups; an empty string gives an empty list. */
	public static List<PassengerGroup> decodeGroups(String groupsString, Context context) {
		List<PassengerGroup> groups = new ArrayList<PassengerGroup>();
		// Splitting an empty string gives one empty element, which the length check skips. For
		// example, "0:2,3:1" gives group 0 with two passengers and group 3 with one.
		for (String pair : groupsString.split(",")) {
			if (pair.length() == 0) {
				continue;
			}
			String[] parts = pair.split(":");
			// A pair without a colon throws ArrayIndexOutOfBoundsException, and a part that is not
			// a number throws NumberFormatException.
			groups.add(new PassengerGroup(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), context));
		}
		return groups;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fromCode);
		dest.writeString(toCode);
		// The boolean is written as an int, 1 for departure and 0 for arrival, because the CREATOR
		// reads it back with readInt.
		dest.writeInt(departure ? 1 : 0);
		dest.writeLong(timeInMillis);
		dest.writeString(groupsString);
		dest.writeString(campaignCode);
	}

	public static final Parcelable.Creator<PreviousSearch> CREATOR = new Parcelable.Creator<PreviousSearch>() {

		@Override
		public PreviousSearch createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these reads run in the same order as
			// the writes in writeToParcel. Reordering either side would swap fields.
			return new PreviousSearch(in.readString(), in.readString(), in.readInt() != 0, in.readLong(),
					in.readString(), in.readString());
		}

		@Override
		public PreviousSearch[] newArray(int size) {
			return new PreviousSearch[size];
		}
	};
}
