// Stand-in for the SwipeMenuListView library's SwipeMenuItem (library not available from a registry).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One menu button: background, optional icon, and its width in px. */
public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	private Drawable icon;
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setIcon(int resId) {
		this.icon = context.getResources().getDrawable(resId, null);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public Drawable getBackground() {
		return background;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getWidth() {
		return width;
	}
}
