/*
 * A ScrollView that adds only the two-argument constructor used when it is inflated from a layout.
 */
package cn.galtevio.im.heuristic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 首页的滚动容器；下拉到顶部刷新由 FragmentQiShi 的 OnTouchListener 处理。
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
