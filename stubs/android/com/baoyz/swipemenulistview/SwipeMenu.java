// Stand-in for the SwipeMenuListView library's SwipeMenu (library not available from a registry).
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items shown behind one row, in the order they were added (index 0 first, leftmost). */
public class SwipeMenu {

	private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}

	public SwipeMenuItem getMenuItem(int index) {
		return items.get(index);
	}
}
