// Stand-in for the android-wheel library's kankan.wheel.widget.adapters.NumericWheelAdapter.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The numbers from minValue to maxValue, both included.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Unchecked here; the wheel library returns null outside the items.
		return Integer.toString(minValue + index);
	}
}
