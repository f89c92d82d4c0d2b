/*
 * Lists users as rows of the item_room_member layout, each showing an avatar, an IA badge and the
 * nickname, and opens UserInfoActivity with the user's username when a row is tapped. Avatars go
 * through showUserAvatar. It tags the view with the URL and sets a bitmap the AvatarLoader returns
 * at once. Otherwise it applies the bitmap passed to the callback, but only while the tag still
 * matches.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class InvestmentAdviserAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<UserInfoBean> list;

    private AvatarLoader avatarLoader;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unused")
            int what = msg.what;
        }
    };

    public InvestmentAdviserAdapter(Context context, List<UserInfoBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        avatarLoader = new AvatarLoader(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never reached for it.
        return list == null ? 0 : list.size();
    }

    @Override
    public UserInfoBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem = null;
        ViewHolder holder = new ViewHolder();
        final UserInfoBean user = getItem(position);

        viewItem = inflater.inflate(R.layout.item_room_member, null, false);
        holder.iv_member_avatar = (ImageView) viewItem.findViewById(R.id.iv_member_avatar);// 头像
        // A user with no avatar URL keeps whatever image the layout defines.
        if (StringUtils.isNotEmpty(user.getHttpico())) {
            showUserAvatar(holder.iv_member_avatar, user.getHttpico());
        }

        holder.iv_k = (ImageView) viewItem.findViewById(R.id.iv_k);
        holder.iv_ia = (ImageView) viewItem.findViewById(R.id.iv_ia);// IA
        // The badge is shown only when getIsIA() returns exactly 1; any other value leaves its
        // visibility as the layout sets it.
        if (1 == user.getIsIA()) {
            holder.iv_ia.setVisibility(View.VISIBLE);
        }
        holder.tv_member_name = (TextView) viewItem.findViewById(R.id.tv_member_name);// 名称
        if (StringUtils.isNotEmpty(user.getNickname())) {
            holder.tv_member_name.setText(user.getNickname());
        }

        holder.rl_member_panel = (RelativeLayout) viewItem.findViewById(R.id.rl_member_panel);// 面板
        holder.rl_member_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped user's username is passed under the key "username", and the activity
                // is started from the context the adapter was built with.
                Intent intent = new Intent(inflater.getContext(), UserInfoActivity.class);
                intent.putExtra("username", user.getUsername());
                inflater.getContext().startActivity(intent);
            }
        });
        holder.rl_member_panel.setLongClickable(true);

        return viewItem;
    }

    private void showUserAvatar(ImageView iv_avatar, final String url_avatar) {
        iv_avatar.setTag(url_avatar);
        // FIT_CENTER is set before loading, so both an immediately returned bitmap and one from
        // the callback use it.
        iv_avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if ((url_avatar != null) && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader.loadImage(iv_avatar, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap image) {
                    // only apply if the view still belongs to this url
                    if (imageView.getTag() == url_avatar) {
                        // The tag test compares references and matches only while the view still
                        // holds this very String object from setTag.
                        imageView.setImageBitmap(image);
                    }
                }
            });
            if (bitmap != null) {
                iv_avatar.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Holds the views found for one row; a new one is made on every getView call, and it is not
     * stored on the view.
     */
    private static class ViewHolder {
        ImageView iv_member_avatar;
        ImageView iv_k;
        ImageView iv_ia;
        TextView tv_member_name;
        RelativeLayout rl_member_panel;

    }

}
