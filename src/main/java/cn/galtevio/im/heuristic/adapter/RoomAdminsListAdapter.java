/*
 * Backs a list for managing room admins: rows show admins first, then ordinary members, each with
 * an avatar, nickname and checkbox. getCount caches both list sizes, and getView uses those cached
 * sizes to map a row position to a user. Toggling a checkbox records a pending change in one of
 * two maps, one for members to promote and one for admins to demote. Callers read these back
 * through getAddAdminList and getRemoveAdminList.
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
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfo;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 *	群组管理
 */


public class RoomAdminsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private Context context;
	private List<UserInfo> adminUsers;
	private List<UserInfo> memberUsers;
	/**
	 * Sizes last seen by getCount, which getView relies on to split positions between the two
	 * lists. A size is only written when its list is non-empty.
	 */
	private int adminNum = 0,memberNum = 0;
	private AvatarLoader avatarLoader;
	//需要添加管理员的列表
	private Map<String, String> addAdminMap = new HashMap<String, String>();
	//需要移除管理员的列表
	private Map<String, String> removeAdminMap = new HashMap<String, String>();
	public RoomAdminsListAdapter(Context c,List<UserInfo> adminUsers,List<UserInfo> memberUsers) {
		this.context = c;
		mInflater = LayoutInflater.from(c);
		this.adminUsers = adminUsers;
		this.memberUsers = memberUsers;
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		// Adds the two list sizes, so 3 admins and 5 members give 8 rows.
		if(adminUsers !=null && adminUsers.size()>0){
			adminNum = adminUsers.size();
		}
		if(memberUsers !=null && memberUsers.size()>0){
			memberNum = memberUsers.size();
		}
		return adminNum+memberNum;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		// A fresh row is inflated on every call, so no earlier listener is attached when the
		// checkbox state is set below.
		convertView = mInflater.inflate(R.layout.item_admins_list, null);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.iv_headImg = (ImageView) convertView.findViewById(R.id.iv_headImg);
		holder.cb_set_admin = (CheckBox) convertView.findViewById(R.id.cb_set_admin);
		UserInfo userInfo = new UserInfo();
		boolean isadmin = false;//判断是否是管理员
		// Admins take positions 0 to adminNum-1 and members follow: with 3 admins and 5 members,
		// position 4 maps to memberUsers.get(1). When both counts are zero, the blank UserInfo
		// created above is shown.
		if(adminNum==0 && memberNum!=0){
			userInfo = memberUsers.get(position);
		}else if(adminNum!=0 && memberNum==0){
			if(position < adminNum){
				userInfo = adminUsers.get(position);
				isadmin = true;
			}
		}else if(adminNum!=0 && memberNum!=0){
			if(position < adminNum){
				userInfo = adminUsers.get(position);
				isadmin = true;
			}else{
				if(position >=adminNum){
					userInfo = memberUsers.get(position-adminNum);
				}
			}
		}
		if(StringUtils.isNotEmpty(userInfo.getHttpico())){
			showUserAvatar(holder.iv_headImg,userInfo.getHttpico());
		}
		holder.tv_name.setText(userInfo.getNickname());
		final String username = userInfo.getUsername();
		final boolean wasAdmin = isadmin;
		// Restores pending edits: an admin row stays checked unless it is queued for removal, and
		// a member row is checked only if it is queued for promotion.
		if(isadmin){
			holder.cb_set_admin.setChecked(!removeAdminMap.containsKey(username));
		}else{
			holder.cb_set_admin.setChecked(addAdminMap.containsKey(username));
		}
		// The listener is attached after setChecked so that the restored state is not recorded as
		// a change. Re-checking an existing admin or unchecking a queued member just cancels the
		// pending entry.
		holder.cb_set_admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!wasAdmin) {
						addAdminMap.put(username, username);
					}
					removeAdminMap.remove(username);
				}else{
					if (wasAdmin) {
						removeAdminMap.put(username, username);
					}
					addAdminMap.remove(username);
				}
			}
		});
		return convertView;
	}

	/**
	 * Copies the usernames queued for promotion; their order follows the HashMap and is not
	 * defined.
	 */
	public List<String> getAddAdminList(){
		List<String> list = new ArrayList<String>();
		Collection<String>  unames = addAdminMap.keySet();
		for(String uname:unames){
			list.add(uname);
		}
		return list;
	}
	public List<String> getRemoveAdminList(){
		List<String> list = new ArrayList<String>();
		Collection<String>  unames = removeAdminMap.keySet();
		for(String uname:unames){
			list.add(uname);
		}
		return list;
	}
	static class ViewHolder {
		public CheckBox cb_set_admin;
		public TextView tv_name;
		public ImageView iv_headImg;
	}
	private void showUserAvatar(final ImageView iamgeView, final String url_avatar) {
		if(url_avatar==null || url_avatar.equals("")){
			return;
		}
		// The download callback applies the bitmap only if the view's tag is still this same
		// String instance.
		iamgeView.setTag(url_avatar);
		
		if(url_avatar==null || url_avatar.equals("")){
			return;
		}
		String url=url_avatar;
		Bitmap avatar = avatarLoader.loadImage(iamgeView, url,
				new AvatarLoader.ImageDownloadedCallBack() {
					public void onImageDownloaded(ImageView imageView, Bitmap image) {
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(image);
						}
					}
				});
		// A bitmap returned directly is shown at once; otherwise the image can only arrive through
		// the callback.
		if (avatar != null) {
			iamgeView.setImageBitmap(avatar);
		}
	}
}
