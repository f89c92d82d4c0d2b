/*
 * Shows users in a grid, each cell with avatar and nickname; tapping the avatar opens the user's
 * profile by username. Each cell is inflated new on every call, and avatars come from
 * AvatarLoader, either at once when it returns a bitmap or later through its callback.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.HomeUserBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import java.util.List;

public class GridViewAdapter extends BaseAdapter{
	private Context context;
	private List<HomeUserBean> list;
	private AvatarLoader avatarLoader;
	public GridViewAdapter(Context context,List<HomeUserBean> list){
		this.list = list;
		this.context = context;
		avatarLoader = new AvatarLoader(this.context);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call builds a new cell with no leftover avatar or
		// tag.
		View view = LayoutInflater.from(context).inflate(R.layout.item_ia_list, null);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_ia_avatar);
        TextView ivName = (TextView) view.findViewById(R.id.tv_ia_name);
        final HomeUserBean ia = list.get(position);
        showUserAvatar(ivAvatar, ia.getAvatar());
        ivName.setText(ia.getNickName());
        ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,UserInfoActivity.class);
				// Only the avatar image carries the click, not the name.
				intent.putExtra("username", ia.getUsername());
				context.startActivity(intent);
			}
		});
		return view;
	}
	
	
	
	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		if (url_avatar != null && !url_avatar.equals("")) {
			// The tag is set only for a real url; the callback below draws the downloaded bitmap
			// only if the tag is still this very url object.
			iamgeView.setTag(url_avatar);
			final Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
				
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A non-null return is a bitmap ready now, drawn without waiting for the callback.
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);
			}
		
		}
	}
	

}
