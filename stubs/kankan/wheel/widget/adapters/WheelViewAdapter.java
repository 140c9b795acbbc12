// Stand-in for the android-wheel library's wheel adapter type (kankan.wheel.widget.adapters
// WheelViewAdapter with AbstractWheelTextAdapter's item text).
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
