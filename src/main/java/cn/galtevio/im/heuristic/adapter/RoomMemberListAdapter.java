/*
 * Shows a list of users with checkboxes so the screen can collect which ones were picked. getView
 * recycles rows through a ViewHolder stored in the view tag and binds the avatar, badges and
 * nickname. Each checkbox is mirrored into two lists held by the adapter, one of usernames and one
 * of nicknames, which the caller reads through getChoosedUsernames and getChoosedUserNicks as
 * arrays. Tapping an avatar opens a department or user profile for that entry.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<UserInfoBean> dataList;
    private Context context;
    private AvatarLoader avatarLoader;

    /**
     * Selected usernames and nicknames, appended together on check and each removed by value on
     * uncheck; a row's checked state is rebuilt from choosedUserList only.
     */
    private List<String> choosedUserList = new ArrayList<String>();
    private List<String> choosedUserNickList = new ArrayList<String>();

	static class ViewHolder {
		public ImageView img;
        public ImageView iv_k, iv_ia;
		public TextView title;
		public TextView info;
		public Button button;
		public CheckBox cb_add;
		public boolean isFans;
	}

	public RoomMemberListAdapter(Context context, List<UserInfoBean> datas) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
		dataList = datas;
        avatarLoader = new AvatarLoader(context);
	}

    @Override
    public int getCount() {
        // dataList must be non-null, because its size is read without a check.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position itself, not the UserInfoBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_myfans_list, null);
			holder = new ViewHolder();
			initHolder(convertView, holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Detaches the old row's listener before setChecked runs below, so rebinding a
			// recycled checkbox does not add or remove the previously shown user.
			holder.cb_add.setOnCheckedChangeListener(null);
		}
		final UserInfoBean user = dataList.get(position);
		// A null entry returns the row without rebinding it, so a recycled view keeps the previous
		// user's content.
		if (user == null) {
			return convertView;
		}
		String title = user.getNickname();
		String httpico = user.getHttpico();
        //判断有没有url存在，存在就显示，否则else
        if (httpico != null && !httpico.equals("")) {
            showUserAvatar(holder.img, httpico);
        } else {
            // Clearing the tag makes any pending download for this recycled view fail the
            // reference check in the callback, so the default avatar is not overwritten.
            holder.img.setTag(null);
            holder.img.setImageResource(R.drawable.default_useravatar);
        }

        // 注册头像点击事件
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (null != user && 1 == user.getIsDepartment()) {//企业
                        intent = new Intent(mInflater.getContext(), DepartmentInfoActivity.class);

                } else {//个人
                    intent = new Intent(mInflater.getContext(), UserInfoActivity.class);
                }
                intent.putExtra("username", user.getUsername());
                mInflater.getContext().startActivity(intent);
            }
        });



        // Both badges are set either way, because a recycled row may carry the previous user's
        // visibility.
        if (1 == user.getIsKol()) {
            holder.iv_k.setVisibility(View.VISIBLE);
        } else {
            holder.iv_k.setVisibility(View.GONE);
        }
        if (1 == user.getIsIA()) {
            holder.iv_ia.setVisibility(View.VISIBLE);
        } else {
            holder.iv_ia.setVisibility(View.GONE);
        }
        holder.title.setText(title);

		// Every row hides the follow button and shows the checkbox, so rows offer selection rather
		// than following.
		holder.button.setVisibility(View.GONE);
		holder.cb_add.setVisibility(View.VISIBLE);
		// Checked state comes from choosedUserList, so a selection survives scrolling and view
		// reuse.
		if (choosedUserList.contains(user.getUsername())) {
			holder.cb_add.setChecked(true);
        } else {
			holder.cb_add.setChecked(false);
		}
        holder.cb_add.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					choosedUserList.add(user.getUsername());
					choosedUserNickList.add(user.getNickname());
                } else {
                    // remove(Object) drops the first equal entry from each list.
                    choosedUserList.remove(user.getUsername());
					choosedUserNickList.remove(user.getNickname());
				}
			}
		});



        return convertView;
    }


    private void initHolder(View v, ViewHolder holder) {
		holder.img = (ImageView) v.findViewById(R.id.iv_headImg);
        holder.iv_k = (ImageView) v.findViewById(R.id.iv_k);
        holder.iv_ia = (ImageView) v.findViewById(R.id.iv_ia);
		holder.title = (TextView) v.findViewById(R.id.tv_name);
		holder.button = (Button) v.findViewById(R.id.btn_follow);
		holder.cb_add = (CheckBox) v.findViewById(R.id.cb_add);
	}

    /**
     * Tags the view with the URL so the callback applies the bitmap only while that exact String
     * is still the tag; a non-null result returned by loadImage right away is set at once.
     */
    private void showUserAvatar(ImageView iamgeView, String url_avatar) {
        if (url_avatar == null || url_avatar.equals("")) {
            return;
        }

        iamgeView.setTag(url_avatar);
        if (url_avatar == null || url_avatar.equals("")) {
            return;
        }

        Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
            @Override
            public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                if (imageView.getTag() == url_avatar) {
                    imageView.setImageBitmap(bitmap);
                }
            }

        });
        if (bitmap != null) {
            iamgeView.setImageBitmap(bitmap);
        }
    }

    /**
     * Copies the selection into a new array, so later checkbox changes do not alter the returned
     * array.
     */
    public String[] getChoosedUsernames() {
        String[] sss = new String[choosedUserList.size()];
        return choosedUserList.toArray(sss);

    }

    public String[] getChoosedUserNicks() {
        String[] sss = new String[choosedUserNickList.size()];
        return choosedUserNickList.toArray(sss);

    }

    /**
     * Expects msg.obj to be a ViewHolder: code 4 sets the follow button background from
     * holder.isFans, and -1 shows the Bundle's reason in a long toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            ViewHolder holder = (ViewHolder) msg.obj;
            switch (msg.what) {
                case 4:
                    if (holder.isFans) {
                        holder.button.setBackgroundResource(R.drawable.fans);
                    } else {
                        holder.button.setBackgroundResource(R.drawable.focus_add);
                    }
                    break;
                case -1:
                    Toast.makeText(context, bundle.getString("reason"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

}
