/*
 * Supplies square avatar views for a room's members from a list of UserInfo, with each side set to
 * the size passed in. Each row is a new ImageView whose picture comes from the avatar loader, or a
 * default image when the loader returns nothing.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfo;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

public class RoomAvatarAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context context;
	private List<UserInfo> memberList = null;
	private int memberAvatarSize = 0;
	private AvatarLoader avatarLoader;
	

	public RoomAvatarAdapter(Context c, List<UserInfo> memberList, int memberAvatarSize) {
		this.context = c;
		mInflater = LayoutInflater.from(c);
		this.memberList = memberList;
		this.memberAvatarSize = memberAvatarSize;
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		// memberList must be non-null, because the constructor stores it as given.
		return memberList.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return memberList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo userInfo = getItem(position);
		// A new view is built for every position, and convertView is never reused.
		ImageView imageView = new ImageView(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(memberAvatarSize,memberAvatarSize);
		imageView.setLayoutParams(params);

		showUserAvatar(imageView, userInfo.getHttpico());
		return imageView;
	}

	private static class ViewHolder {
		
		public ImageView img;
		public TextView title;
		public TextView info;
	}


	private void showUserAvatar(final ImageView iamgeView, final String url_avatar) {
		// The tag is set even for an empty URL. The callback applies a downloaded bitmap only
		// while the tag is this same String instance.
		iamgeView.setTag(url_avatar);
		// A null or empty URL leaves the new view with no image at all, not even the default.
		if(url_avatar == null || url_avatar.equals("")){
			return;
		}
		Bitmap avatar = avatarLoader.loadImage(iamgeView, url_avatar,
				new AvatarLoader.ImageDownloadedCallBack() {
					public void onImageDownloaded(ImageView imageView, Bitmap image) {
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(image);
						}
					}
				});


		// When no bitmap comes back at once, the default avatar is shown as a placeholder that a
		// later callback may replace.
		if (avatar != null) {
			iamgeView.setImageBitmap(avatar);
		}else{
			iamgeView.setImageResource(R.drawable.default_avatar);
		}
	}
}
