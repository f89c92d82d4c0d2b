/*
 * Sidebar subclass that adds no behaviour, so it draws and jumps exactly like Sidebar.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TopicMoreseeActivity 选择好友列表的字母索引条，与 {@link Sidebar} 相同。
 */
public class MySidebar extends Sidebar {

	public MySidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
