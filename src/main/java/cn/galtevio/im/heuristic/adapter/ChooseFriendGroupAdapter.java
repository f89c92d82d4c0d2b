/*
 * Shows friend groups as rows with checkboxes and records the checked ones in a map keyed by group
 * id. Because the map lives on the adapter, a row that is rebuilt re-checks its box from the map.
 * Tapping anywhere on a row toggles the checkbox, and getChooseGroups hands the current selection
 * back to the caller.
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

/**
 * 选择群列表的适配器
 */
public class ChooseFriendGroupAdapter extends BaseAdapter{
	private Context							context;
	private LayoutInflater mInflater = null;
	/**
	 * Group ids map to the chosen groups, so two groups that share an id count as one selection.
	 */
	private Map<String,FriendGroup> chooseGroupMap = new HashMap<String, FriendGroup>();
	private List<FriendGroup> data;
	
	/**
	 * Messages with what == -1 show the bundle's "reason" string as a toast; case 4 and all other
	 * codes do nothing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 4:
				ViewHolder holder = (ViewHolder) msg.obj;
			
				break;
			case -1:
				Toast toast = Toast.makeText(context, bundle.getString("reason"), 2000);
				toast.show();
				break;
			default:
				break;
			}
		}
	};
	
	public ChooseFriendGroupAdapter(Context context, List<FriendGroup> data) {
		this.data = data;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position rather than the FriendGroup, so callers must read the group from their
	 * own list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		final FriendGroup item = data.get(position);
		convertView = mInflater
				.inflate(R.layout.item_choose_group, null);
		holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
		holder.cb_choose_group=(CheckBox)convertView.findViewById(R.id.cb_choose_group);
		holder.rl_group=(RelativeLayout)convertView.findViewById(R.id.rl_group);
		
		if (StringUtils.isNotEmpty(item.getGroupName())) {
			holder.tv_name.setText(item.getGroupName());
		}
		
		// This runs before the listener is attached, so restoring the checked state does not fire
		// a put back into the map.
		if(chooseGroupMap!=null && chooseGroupMap.get(item.getId())!=null){
			holder.cb_choose_group.setChecked(true);
		}
		
		holder.cb_choose_group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					chooseGroupMap.put(item.getId(), item);
				}else{
					chooseGroupMap.remove(item.getId());
				}
			}
		});
		
		holder.rl_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling fires the checked-change listener above, so a tap on the row updates
				// the map just as a tap on the box does.
				holder.cb_choose_group.toggle();
			}
		});
		return convertView;
	}
	
	
	private static class ViewHolder {
		public   TextView  tv_name;
		public   CheckBox  cb_choose_group;
		public   RelativeLayout  rl_group;
	}
	
	/**
	 * The result follows HashMap iteration order, not list order, and is a new list that is empty
	 * when nothing is chosen.
	 */
	public List<FriendGroup> getChooseGroups(){
		List<FriendGroup> list = new ArrayList<FriendGroup>();
		if(chooseGroupMap.size() > 0){
			list.addAll(chooseGroupMap.values());
		}
		return list;
	}
	


}
