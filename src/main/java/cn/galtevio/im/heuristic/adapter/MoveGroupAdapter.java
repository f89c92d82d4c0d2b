/*
 * Lists friend groups, each row showing a name and a checkbox, and records the ids of checked
 * groups in moveGroupMap, which works as a set with each id as both key and value. Checked state
 * lives in the map rather than in the row views, so recycled rows are redrawn from it.
 * getMoveGroupList returns a new list of those ids.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.FriendGroup;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MoveGroupAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context context;
	private List<FriendGroup> data;
	private Map<String, String> moveGroupMap = new HashMap<String, String>();

	public MoveGroupAdapter(Context context, List<FriendGroup> data) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * getItem and getItemId both return the position itself, not the group.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Built with no Looper argument, so it handles messages on the thread that created the
	 * adapter; what -1 shows the bundle's "reason" string as a toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case -1:
				Toast.makeText(context, b.getString("reason"), 2000).show();
				break;
			case 4:
				ViewHolder holder = (ViewHolder) msg.obj;
				break;
			}
		}
	};

	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendGroup friendGroup;
		ViewHolder holder = new ViewHolder();
		friendGroup = data.get(position);
		// A row is inflated only when convertView cannot be reused, and the checkbox state is
		// restored from moveGroupMap.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_group_listview_checkbox,
					null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.rl_group = (RelativeLayout) convertView
					.findViewById(R.id.rl_group);
			holder.cb_member = (CheckBox) convertView
					.findViewById(R.id.cb_member);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (StringUtils.isNotEmpty(friendGroup.getGroupName())) {
			holder.tv_name.setText(friendGroup.getGroupName());
		} else {
			// Blank text is set explicitly so a recycled row does not keep the previous group's
			// name.
			holder.tv_name.setText("");
		}

		if (holder.cb_member != null) {
			// The new listener is attached before setChecked, so restoring the state fires it for
			// this row's own group and only writes back what the map already holds; in the reverse
			// order the old listener would change the previous group's entry.
			holder.cb_member
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								moveGroupMap.put(friendGroup.getId(), friendGroup.getId());
							} else {
								moveGroupMap.remove(friendGroup.getId());
							}
						}
					});
			holder.cb_member.setChecked(moveGroupMap.containsKey(friendGroup.getId()));
		}
		return convertView;
	}

	private static class ViewHolder {
		public RelativeLayout rl_group;
		public TextView tv_name;
		public CheckBox cb_member;
	}
	
	public List<String> getMoveGroupList(){
		// A new list is built on each call, so later checkbox changes do not alter a list already
		// handed out.
		return new ArrayList<String>(moveGroupMap.keySet());
	}
}
