// Stand-in for the SwipeMenuListView library's BaseSwipListAdapter (library not available from a registry).
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

/** Adapter base for a SwipeMenuListView; subclasses implement the usual BaseAdapter methods. */
public abstract class BaseSwipListAdapter extends BaseAdapter {

	public BaseSwipListAdapter() {
	}
}
