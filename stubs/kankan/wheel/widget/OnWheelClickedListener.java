// Stand-in for the android-wheel library's kankan.wheel.widget.OnWheelClickedListener.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	/** Called when an item of the wheel is tapped. */
	void onItemClicked(WheelView wheel, int itemIndex);
}
