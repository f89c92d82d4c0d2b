/*
 * A full-width drop-down list. The caller supplies the adapter and the item-click listener, and
 * both go straight to the inner ListView.
 */
package cn.galtevio.im.heuristic.window;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.galtevio.im.heuristic.adapter.SpinerAdapter;
import cn.galtevio.im.heuristic.take.R;

/**
 * 登录页选择账号/角色的下拉列表，行由 SpinerAdapter 给出（头像 + 昵称）。
 */
public class RoleUserSpinerPopWindow extends PopupWindow {

	private ListView listView;

	public RoleUserSpinerPopWindow(Context context) {
		super(context);
		View conentView = LayoutInflater.from(context).inflate(R.layout.roleuser_spiner_window, null);
		listView = (ListView) conentView.findViewById(R.id.lv_roleuser);
		setContentView(conentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Unlike the other menus this one is not set focusable. The transparent background with
		// outside-touchable lets a touch outside the list dismiss it.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setAdatper(SpinerAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setItemListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
