/*
 * Represents one passenger group row and lists the groups still free. Each instance looks up its
 * display name in a string array when it is built, so building one needs a Context and a
 * groupIndex that is a valid position in that array.
 */
package com.accenture.vrmobile.model;

import android.content.Context;

import com.accenture.vrmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A passenger group row of the ticket search form: the group index (0 to 5, the form's
 * passengerNumbers slot) and its passenger count. Names come from R.array.passenger_group_names.
 */
public class PassengerGroup {

	/** Number of groups, one per passengerNumbers slot of the search form. */
	private static final int GROUP_COUNT = 6;

	private final int groupIndex;
	private final int count;
	private final String name;

	public PassengerGroup(int groupIndex, int count, Context context) {
		this.groupIndex = groupIndex;
		this.count = count;
		// An index outside the array throws ArrayIndexOutOfBoundsException. The name is read once
		// here, so it stays in the language of the resources at construction time.
		this.name = context.getResources().getStringArray(R.array.passenger_group_names)[groupIndex];
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	/** The row text, for example "2 x Adult". */
	@Override
	public String toString() {
		return count + " x " + name;
	}

	/** The groups not in groupsInUse, in index order, each with one passenger. */
	public static List<PassengerGroup> getAvailableGroups(Context context, int[] groupsInUse) {
		List<PassengerGroup> groups = new ArrayList<PassengerGroup>();
		for (int i = 0; i < GROUP_COUNT; i++) {
			boolean inUse = false;
			// Duplicate values in groupsInUse do no harm, and values outside 0 to 5 match nothing.
			// For example, groupsInUse {0, 3} gives groups 1, 2, 4 and 5, each with count 1.
			for (int used : groupsInUse) {
				if (used == i) {
					inUse = true;
					break;
				}
			}
			if (!inUse) {
				groups.add(new PassengerGroup(i, 1, context));
			}
		}
		return groups;
	}

	/** The name the passenger dialog preselects for the given group. */
	public static String getGroupName(int groupIndex, int count, Context context) {
		// The count has no effect on the name; a whole instance is built only to read it.
		return new PassengerGroup(groupIndex, count, context).getName();
	}
}
