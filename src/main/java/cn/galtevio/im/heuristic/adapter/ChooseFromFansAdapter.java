/*
 * Shows fans as selectable rows with an avatar, a nickname and optional badges, and collects the
 * checked users in a map keyed by username. Each getView inflates a new row, restores its checkbox
 * from the map, and then wires the checkbox and the row so that either one updates the selection.
 * getAddMemberList copies the current selection out for the caller. Avatars load through
 * AvatarLoader with the same tag check used elsewhere in this package.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChooseFromFansAdapter extends BaseAdapter {
	private Context context;
	private List<UserInfoBean> memberUsers;
	private LayoutInflater mInflater = null;
	/**
	 * Usernames map to the selected users, so a username that appears twice in memberUsers is
	 * stored only once.
	 */
	private Map<String, UserInfoBean> addMemberMap = new HashMap<String, UserInfoBean>();

	private AvatarLoader avatarLoader;

	public ChooseFromFansAdapter(Context context, List<UserInfoBean> memberUsers) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.memberUsers = memberUsers;
		avatarLoader = new AvatarLoader(context);
	}

	public int getCount() {
		// A null list is treated as empty rather than failing.
		return this.memberUsers == null ? 0 : this.memberUsers.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		final UserInfoBean member = memberUsers.get(position);
		convertView = mInflater.inflate(R.layout.item_admins_list, null);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.iv_headImg = (ImageView) convertView.findViewById(R.id.iv_headImg);
		holder.iv_kol = (ImageView) convertView.findViewById(R.id.iv_kol);
		holder.iv_ia = (ImageView) convertView.findViewById(R.id.iv_ia);
		if (1 == member.getIsKol()) {
			holder.iv_kol.setVisibility(View.VISIBLE);
		}
		// When both flags are 1, the IA badge wins: the KOL badge is hidden again and only IA
		// shows.
		if (1 == member.getIsIA()) {
			holder.iv_kol.setVisibility(View.GONE);
			holder.iv_ia.setVisibility(View.VISIBLE);
		}
		// The layout's admin checkbox is reused here as the selection box for this adapter.
		holder.cb_remove_member = (CheckBox) convertView.findViewById(R.id.cb_set_admin);
		if (StringUtils.isNotEmpty(member.getHttpico())) {
			showUserAvatar(holder.iv_headImg, member.getHttpico());
		}
		holder.tv_name.setText(member.getNickname());

		final String username = member.getUsername();
		// The saved state is restored before the listener is attached, so setChecked does not
		// trigger a redundant put.
		if (addMemberMap != null && addMemberMap.get(username) != null) {
			holder.cb_remove_member.setChecked(true);
		}

		holder.cb_remove_member.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					addMemberMap.put(username, member);
				} else {
					addMemberMap.remove(username);
				}
			}
		});

		holder.lv_list = (RelativeLayout) convertView.findViewById(R.id.lv_list);
		holder.lv_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling calls the checked-change listener, so tapping the row adds or removes
				// the user just like tapping the box.
				holder.cb_remove_member.toggle();
			}
		});
		return convertView;
	}
	
	/**
	 * Builds a new list from the map's values in key-set order, which is not the order of the
	 * source list; it is empty when nothing is selected.
	 */
	public ArrayList<UserInfoBean> getAddMemberList(){
		ArrayList<UserInfoBean> list = new ArrayList<UserInfoBean>();
		for(String key : addMemberMap.keySet()){
			list.add(addMemberMap.get(key));
		}
		return list;
	}
	
	
	static class ViewHolder {
		public TextView tv_name;
		public ImageView iv_headImg;
		public ImageView iv_kol;
		public ImageView iv_ia;
		public CheckBox cb_remove_member;
		public RelativeLayout lv_list;
	}
	
	 private void showUserAvatar(ImageView iamgeView, String url_avatar) {
			if(url_avatar==null||url_avatar.equals("")){
				return;
			}
			// Tagging first lets the callback skip views that have since been given a different
			// URL object.
			iamgeView.setTag(url_avatar);
			if (url_avatar != null && !url_avatar.equals("")) {
				Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
					@Override
					public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
						if(imageView.getTag() == url_avatar){
							imageView.setImageBitmap(bitmap);
						}
					}
				});
				// A bitmap returned directly is shown right away; otherwise the callback sets it
				// once the download completes.
				if (bitmap != null) {
					iamgeView.setImageBitmap(bitmap);
				}
			}
		}
}
