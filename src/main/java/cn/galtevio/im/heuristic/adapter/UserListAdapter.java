/*
 * Shows a list of maps as rows of the item_contact_list layout, each row with an image and a
 * title. A row's views are found once, when its layout is inflated, and kept in a ViewHolder
 * stored as the view's tag, so recycled rows skip the lookups. Each map must hold an Integer
 * drawable id under "img" and a String under "title".
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.take.R;

import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseAdapter {
	private ListView lv;
	private LayoutInflater mInflater = null;
	private Context context;
	private List<Map<String, Object>> data;

	public UserListAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the map at that position; callers read the map from their
	 * own list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_contact_list, null);
			holder.img = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.title = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast unboxes the stored value, so a map without an "img" entry fails here; the
		// drawable is set as the background, not as the image source.
		holder.img.setBackgroundResource((Integer) data.get(position)
				.get("img"));
		holder.title.setText((String) data.get(position).get("title"));
		return convertView;
	}

	static class ViewHolder {
		public TextView title;
		public TextView info;
		public ImageView img;

	}

}
