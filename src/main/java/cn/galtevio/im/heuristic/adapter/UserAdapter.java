/*
 * Binds each UserInfoBean in the list to a row that shows a name, a default avatar later replaced
 * by a downloaded bitmap, and at most one of two badge icons. getView inflates the given layout
 * only when no recycled view is passed in, looks up the child views on every call, sets badge
 * visibility from the bean's flags, and then hands the avatar to showUserAvatar. The avatar URL is
 * stored as the ImageView's tag, so a late download is drawn only on a view still tagged with that
 * URL.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

public class UserAdapter extends ArrayAdapter<UserInfoBean> {

	List<String> list;
	private LayoutInflater layoutInflater;
	private int res;
	List<UserInfoBean> userList;
	private AvatarLoader avatarLoader;

	/**
	 * resource is the row layout id; it must contain iv_avatar, iv_k, iv_ia and tv_name, because
	 * getView looks up all four.
	 */
	public UserAdapter(final Context context, final int resource,
			final List<UserInfoBean> objects) {
		super(context, resource, objects);
		res = resource;
		userList = objects;
		layoutInflater = LayoutInflater.from(context);
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		if (null == convertView) {
			convertView = layoutInflater.inflate(res, null);

		}
		final UserInfoBean ub = this.getItem(position);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.iv_avatar = (ImageView) convertView
				.findViewById(R.id.iv_avatar);
		viewHolder.iv_kol = (ImageView) convertView.findViewById(R.id.iv_k);
		viewHolder.iv_ia = (ImageView) convertView.findViewById(R.id.iv_ia);
		viewHolder.nameTextview = (TextView) convertView
				.findViewById(R.id.tv_name);
		if (ub == null) {
			Log.d("ContactAdapter", "" + position);
		}
		String nickname = ub.getNickname();
		String httpico = ub.getHttpico();
		// Department rows hide both badges. For other rows the ia flag wins: when both flags equal
		// 1, the kol icon is shown and then hidden again, so only iv_ia stays visible.
		if (1 == ub.getIsDepartment()) {
			viewHolder.iv_kol.setVisibility(View.GONE);
			viewHolder.iv_ia.setVisibility(View.GONE);
		} else {
			
			viewHolder.iv_kol.setVisibility(View.GONE);
			if (1 == ub.getIsKol()) {
				viewHolder.iv_kol.setVisibility(View.VISIBLE);
				
			}
			viewHolder.iv_ia.setVisibility(View.GONE);
			if (1 == ub.getIsIA()) {
				viewHolder.iv_kol.setVisibility(View.GONE);
				viewHolder.iv_ia.setVisibility(View.VISIBLE);
			}
		}
		// Concatenating with "" passes the text "null" to setText when the nickname is null.
		viewHolder.nameTextview.setText("" + nickname);
		// The default image is set before loading, so a recycled row does not keep the previous
		// user's avatar while the new one loads.
		viewHolder.iv_avatar
				.setImageResource(R.drawable.default_useravatar);
		showUserAvatar(viewHolder.iv_avatar, httpico);
		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_avatar;
		TextView nameTextview;
		ImageView iv_kol;//kol图标
		ImageView iv_ia;
	}

	@Override
	public UserInfoBean getItem(final int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * 显示用户头像
	 * 
	 * @param iamgeview
	 * @param url_avatar
	 */
	private void showUserAvatar(final ImageView iamgeview,
			final String url_avatar) {
		// Clearing the tag first means a row with no URL also stops a pending callback for an
		// earlier URL from drawing into it.
		iamgeview.setTag(null);
		if (url_avatar != null && !url_avatar.equals("")) {
			iamgeview.setTag(url_avatar);
			final AvatarLoader.ImageDownloadedCallBack callBack = new AvatarLoader.ImageDownloadedCallBack() {

				@Override
				public void onImageDownloaded(ImageView imageView,
						Bitmap bitmap) {
					// This compares references, so it matches only while the tag is still the same
					// String object set above, that is, until a later bind re-tags this view.
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}
				}
			};

			if (url_avatar != null && !url_avatar.equals("")) {
				Bitmap bitmap = avatarLoader.loadImage(iamgeview, url_avatar,
						callBack);
				// A non-null return is shown at once; otherwise the callback above supplies the
				// image when it arrives.
				if (bitmap != null) {
					iamgeview.setImageBitmap(bitmap);
				}
			}
		}
	}
}
