/*
 * Shows a room's members as rows with a name, an avatar, optional badges and a check box, and
 * collects the usernames whose boxes are checked. Each getView call builds a fresh row, restores
 * the check state from removeMemberMap and then attaches a listener that adds or removes that
 * row's username. The map is the only state shared between rows. getRemoveMemberList reads it back
 * as a list. Avatars come from AvatarLoader through showUserAvatar.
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

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RoomRemoveMemberAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private Context context;
	private AvatarLoader avatarLoader;
	private List<UserInfoBean> memberUsers;
	/**
	 * Used as a set of checked usernames, with each key mapped to itself. It lives on the adapter,
	 * not on the rows, so checks survive rows being rebuilt when the list scrolls.
	 */
	private Map<String, String> removeMemberMap = new HashMap<String, String>();
	/**
	 * Groups the looked-up child views of one row. It is created anew in every getView call and is
	 * never stored as a view tag.
	 */
	static class ViewHolder { 
	        public TextView tv_name;
	        public ImageView iv_headImg, iv_kol, iv_ia;
	        public CheckBox cb_remove_member;

	 } 
	 
	 
	 public RoomRemoveMemberAdapter(Context context, List<UserInfoBean> memberUsers) { 
	        this.context = context; 
	        mInflater = LayoutInflater.from(context); 
	        this.memberUsers = memberUsers;
	        this.avatarLoader = new AvatarLoader(context);
	 }


	@Override
	public int getCount() {
		// A null member list yields zero rows, so getView is never asked for a position.
		return memberUsers == null ? 0 : memberUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		

		 // convertView is ignored and a new row is inflated every time, so no badge visibility or
		 // listener from a recycled row carries over.
		 ViewHolder holder = new ViewHolder(); 
		 
		 final UserInfoBean userInfoBean = memberUsers.get(position);
		 convertView = mInflater.inflate(R.layout.item_admins_list,null);
		 
		 holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		 holder.iv_headImg = (ImageView) convertView.findViewById(R.id.iv_headImg);
		 holder.iv_kol = (ImageView) convertView.findViewById(R.id.iv_kol);
		 holder.iv_ia = (ImageView) convertView.findViewById(R.id.iv_ia);
		 if(1 == userInfoBean.getIsKol()){
			 holder.iv_kol.setVisibility(View.VISIBLE);
		 }
		 // When both flags are 1, this branch runs second and hides the kol badge again, so only
		 // the ia badge shows.
		 if(1 == userInfoBean.getIsIA()){
			 holder.iv_kol.setVisibility(View.GONE);
			 holder.iv_ia.setVisibility(View.VISIBLE);
		 }
		 holder.cb_remove_member = (CheckBox) convertView.findViewById(R.id.cb_set_admin);
		 
		 if (StringUtils.isNotEmpty(userInfoBean.getHttpico())) {
			 showUserAvatar(holder.iv_headImg, userInfoBean.getHttpico());
         }
		 holder.tv_name.setText(userInfoBean.getNickname());

		 final String username = userInfoBean.getUsername();
		 // On a freshly inflated row no listener is attached yet, so this restore cannot feed back
		 // into the map. The listener is only set afterwards.
		 holder.cb_remove_member.setChecked(removeMemberMap.containsKey(username));
		 
		 holder.cb_remove_member.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						removeMemberMap.put(username, username);
					}
					else{
						removeMemberMap.remove(username);
					}
				}

			});
		 
		 return convertView;
	}
	
	 public List<String> getRemoveMemberList() {

		 // Returns a new list built from the map's keys. Its order follows HashMap iteration, not
		 // the order of the rows, and it is empty when nothing is checked.
		 List<String> memberUserNames = new ArrayList<String>(removeMemberMap.keySet());
	        return memberUserNames;
	    }
	 /**
	  * Tags the view with the URL string and asks AvatarLoader for the bitmap. A non-null return
	  * is shown at once. The callback sets the bitmap only if the view still carries the same
	  * string object as its tag.
	  */
	 private void showUserAvatar(final ImageView iamgeView, final String avatarUrl) {
	     if (avatarUrl != null && !avatarUrl.equals("")) {
	         final String avatarName = avatarUrl;
	         iamgeView.setTag(avatarUrl);
	         if (avatarUrl != null && !avatarUrl.equals("")) {
	             final Bitmap bitmap = avatarLoader.loadImage(iamgeView, avatarUrl,
	                     new AvatarLoader.ImageDownloadedCallBack() {

	                         @Override
	                         public void onImageDownloaded(ImageView imageView,
	                                 Bitmap bitmap) {
	                             // Reference comparison against the tag set above. A view that has
	                             // since been tagged with a different string is left alone.
	                             if (imageView.getTag() == avatarName) {
	                                 imageView.setImageBitmap(bitmap);
	                             }
	                         }

	                     });
	             if (bitmap != null) {
	                 iamgeView.setImageBitmap(bitmap);
	             }
	         }
	     }
	 }

}
