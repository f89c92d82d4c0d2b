/*
 * A ListView whose measure pass replaces the parent's height limit with a very large AT_MOST
 * bound, so it grows to the combined height of every item rather than scrolling inside a fixed
 * height.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ExpandListView extends ListView{

	public ExpandListView(Context context) {
		super(context);
	}
	
	public ExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The width spec is used as given. MAX_VALUE >> 2 equals 536870911, small enough for the size
	 * field of a MeasureSpec, whose top two bits are taken by the mode.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// measure with an unbounded height so every item is laid out
		int expandHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
		Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		
		super.onMeasure(widthMeasureSpec, expandHeightMeasureSpec);
	}

}
