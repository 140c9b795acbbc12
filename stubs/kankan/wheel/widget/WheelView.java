// Stand-in for the android-wheel library's kankan.wheel.widget.WheelView: a vertical list of up to
// visibleItems items around the current one, the current one highlighted. A tap on an item makes
// it current and tells the clicking listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

	private int visibleItems = 5;
	private int currentItem = 0;
	private WheelViewAdapter viewAdapter;
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		showItems();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		showItems();
	}

	/**
	 * Makes index the current item. An index outside the items is ignored, as by the wheel library.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		currentItem = index;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private void showItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		// The window of visibleItems items with the current one in the middle, kept inside the list.
		int first = Math.max(0, Math.min(currentItem - visibleItems / 2, count - visibleItems));
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = first; i < count && i < first + visibleItems; i++) {
			final int index = i;
			TextView item = new TextView(getContext());
			item.setText(viewAdapter.getItemText(i));
			item.setGravity(Gravity.CENTER);
			item.setTextSize(20);
			item.setPadding(padding, padding, padding, padding);
			if (i == currentItem) {
				item.setTypeface(Typeface.DEFAULT_BOLD);
				item.setTextColor(Color.BLACK);
				item.setBackgroundColor(0xFFDDDDDD);
			} else {
				item.setTextColor(Color.GRAY);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The wheel library only tells the listeners of the tap and leaves the current
					// item as it is; this stub makes the tapped item current first.
					setCurrentItem(index);
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
			});
			addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
