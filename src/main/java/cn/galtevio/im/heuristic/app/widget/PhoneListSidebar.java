/*
 * Sidebar subclass with no added behaviour; it draws and jumps exactly like Sidebar.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PhoneListActivity 通讯录好友列表的字母索引条，与 {@link Sidebar} 相同。
 */
public class PhoneListSidebar extends Sidebar {

	public PhoneListSidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
