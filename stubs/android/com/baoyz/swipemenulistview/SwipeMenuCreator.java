// Stand-in for the SwipeMenuListView library's SwipeMenuCreator (library not available from a registry).
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; called once for every row view the list builds. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
