/*
 * Supplies spinner rows for a list of users, each with an avatar and a nickname. getView recycles
 * rows through a ViewHolder kept in the row's tag. showUserAvatar loads the avatar through
 * AvatarLoader and tags the ImageView with its URL, so a late download only lands on a row still
 * showing that URL.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

public class SpinerAdapter extends BaseAdapter {
    private Context context;
    private List<UserInfoBean> mObjects;
    private LayoutInflater mInflater;
    private AvatarLoader avatarLoader;

    public SpinerAdapter(Context context, List<UserInfoBean> objects) {
        mObjects = objects;
        this.context = context;
        avatarLoader = new AvatarLoader(context);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Callback shape for reporting a chosen position; this adapter holds no listener of this type
     * itself.
     */
    public interface IOnItemSelectListener {
        public void onItemClick(int pos);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public UserInfoBean getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public ImageView iv_role_avatar;
        public TextView tv_role_name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final UserInfoBean ua = getItem(position);
        // A row is inflated only when nothing is recycled; its looked-up views go into the tag so
        // reuse skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_roleuser_list, parent,
                    false);
            holder = new ViewHolder();
            holder.iv_role_avatar = (ImageView) convertView
                    .findViewById(R.id.iv_role_avatar);
            holder.tv_role_name = (TextView) convertView
                    .findViewById(R.id.tv_role_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row is reset to the default avatar and a blank name first, so the
            // previous user's picture is not left showing while the new one loads or when the new
            // URL is empty.
            holder.iv_role_avatar.setImageResource(R.drawable.default_useravatar);
            holder.tv_role_name.setText("");
        }
        showUserAvatar(holder.iv_role_avatar, ua.getHttpico());
        holder.tv_role_name.setText(ua.getNickname());
        return convertView;
    }

    private void showUserAvatar(ImageView iamgeview, final String url_avatar) {
        // Tagging before the empty check means an empty URL still replaces the old tag, so a
        // pending download for the row's previous user fails the reference check below.
        iamgeview.setTag(url_avatar);
        if (null == url_avatar || url_avatar.equals("")) {
            return;
        }
        Bitmap b = avatarLoader.loadImage(iamgeview, url_avatar,
                new AvatarLoader.ImageDownloadedCallBack() {

                    @Override
                    public void onImageDownloaded(ImageView imageView,
                                                  Bitmap bitmap) {
                        if (imageView.getTag() == url_avatar) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        // A bitmap available at once is shown directly; otherwise the callback sets it later.
        if (b != null) {
            iamgeview.setImageBitmap(b);
        }
    }

}
