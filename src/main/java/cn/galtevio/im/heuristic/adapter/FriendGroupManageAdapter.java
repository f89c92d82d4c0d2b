/*
 * Lists friend groups by name; tapping a row opens the group detail screen with that group's id.
 * Every call inflates a fresh row without reusing convertView, so a holder only groups the views
 * for that call. A Handler shows a toast with the reason string for message -1.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.FriendGroup;
import cn.galtevio.im.heuristic.take.FriendGroupDetailActivity;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 好友分组管理adapter
 */
public class FriendGroupManageAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;

	private static class ViewHolder {
		public TextView tv_name;
		public RelativeLayout rl_group;
	}

	private List<FriendGroup> data;
	private Context context;

	public FriendGroupManageAdapter(Context context, List<FriendGroup> data) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the FriendGroup; callers must read data by index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		final FriendGroup friendGroup = data.get(position);
		// 实例化一个组名条目
		View itemView = mInflater.inflate(R.layout.item_group_name, null);
		// 初始化控件
		holder.tv_name = (TextView) itemView.findViewById(R.id.tv_name);
		holder.rl_group = (RelativeLayout) itemView.findViewById(R.id.rl_group);
		// 将查询到的组名称 显示在界面上
		if (StringUtils.isNotEmpty(friendGroup.getGroupName()))
			holder.tv_name.setText(friendGroup.getGroupName());
		// 监听事件
		holder.rl_group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转
				Intent intent = new Intent(context,FriendGroupDetailActivity.class);
				// The group is captured at bind time, so the click sends the id of the group this
				// row was built for.
				intent.putExtra("groupId", friendGroup.getId());
				context.startActivity(intent);
			}
		});
		return itemView;
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the adapter; that
	 * thread needs a Looper, normally the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			// Message -1 carries its text in the data bundle under "reason".
			case -1:
				String reason = data.getString("reason");
				Toast.makeText(context, reason, 2000).show();
				break;
			case 4:
				ViewHolder holder = (ViewHolder) msg.obj;
				break;

			}
		}
	};

}
