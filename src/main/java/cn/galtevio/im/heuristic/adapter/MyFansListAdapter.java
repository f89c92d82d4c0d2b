/*
 * Shows users with avatar, nickname and two badge icons, in one of two modes fixed at
 * construction. In follow mode each row has a button whose click starts follow on a new thread,
 * which calls RetrofitTools.dataTrans, updates the row's holder and bean, and posts the outcome to
 * handler to redraw the button or show a toast. Otherwise eligible rows have a checkbox that adds
 * or removes the username in addAdviserMap, whose keys getAddAdviserInfo returns.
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
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MyFansListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<UserInfoBean> dataList;
	private Context context;
	private String nickName;
	private boolean isFollowPattern;
	private AvatarLoader avatarLoader;
	/**
	 * Works as a set of checked usernames; each username is both key and value.
	 */
	private Map<String, String> addAdviserMap = new HashMap<String, String>();

	/**
	 * Built with no Looper argument, so messages are handled on the thread that created the
	 * adapter. For what -1 it shows the bundle's "reason" as a toast; for what 4 it redraws the
	 * button of the holder in msg.obj from isFans, which follow sets before sending.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			ViewHolder holder = (ViewHolder) msg.obj;
			switch (msg.what) {
			case -1:
				Toast.makeText(context, b.getString("reason"), 2000).show();
				break;
			case 4:
				if (holder.isFans) {
					holder.button.setBackgroundResource(R.drawable.fans);
				} else {
					holder.button.setBackgroundResource(R.drawable.focus_add);
				}
				break;
			}
		}
	};

	public MyFansListAdapter(Context context, List<UserInfoBean> data,
			String nickName, boolean isFollowPattern) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.dataList = data;
		this.nickName = nickName;
		this.isFollowPattern = isFollowPattern;
		avatarLoader = new AvatarLoader(context);
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		// getItem and getItemId both return the position itself, not the user.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_myfans_list, null);
			holder = new ViewHolder();
			initHolder(convertView, holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row still carries the listener for its previous user; it is cleared here
			// so setting the checked state below does not change that user's entry in the map.
			holder.cb_add.setOnCheckedChangeListener(null);
		}

		final UserInfoBean user = dataList.get(position);
		if (user == null)
			return convertView;
		String nickname = user.getNickname();
		String url_avatar = user.getHttpico();
		// The default picture is set first so a recycled row does not keep the previous user's
		// avatar while the new one loads.
		holder.img.setImageResource(R.drawable.default_useravatar);
		showUserAvatar(holder.img, url_avatar);
		final ViewHolder newHolder = holder;
		holder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = null;
				// An isDepartment value of 1 opens DepartmentInfoActivity and any other value
				// opens UserInfoActivity; both receive the row's username under "username".
				if (user != null && 1 == user.getIsDepartment()) {
					intent = new Intent(mInflater.getContext(),
							DepartmentInfoActivity.class);
				} else {
					intent = new Intent(mInflater.getContext(),
							UserInfoActivity.class);
				}
				intent.putExtra("username", user.getUsername());
				mInflater.getContext().startActivity(intent);
			}
		});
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
		holder.title.setText(nickname);
		if (isFollowPattern) {
			holder.cb_add.setVisibility(View.GONE);
			holder.button.setVisibility(View.VISIBLE);
			// "1" marks the user as already followed (fans background); any other non-empty value
			// shows focus_add. isFans later decides which transcode follow sends.
			if (StringUtils.isNotEmpty(user.getFolloweach())) {
				if ("1".equals(user.getFolloweach())) {
					holder.isFans = true;
					holder.button.setBackgroundResource(R.drawable.fans);
				} else {
					holder.isFans = false;
					holder.button.setBackgroundResource(R.drawable.focus_add);
				}
			}
		} else {
			holder.button.setVisibility(View.GONE);
			// No checkbox is shown for departments, IA users, or users whose departmentId equals
			// nickName; nickName must be non-null in this mode because equals is called on it.
			if (user.getIsDepartment() == 1) {
				holder.cb_add.setVisibility(View.GONE);
			} else if (1 == user.getIsIA()) {
				holder.cb_add.setVisibility(View.GONE);
			} else if (nickName.equals(user.getDepartmentId())) {
				holder.cb_add.setVisibility(View.GONE);
			} else {
				holder.cb_add.setVisibility(View.VISIBLE);
				// The checked state is restored from the map while no listener is attached, so it
				// does not write back to the map.
				if (addAdviserMap.get(user.getUsername()) != null) {
					holder.cb_add.setChecked(true);
				} else {
					holder.cb_add.setChecked(false);
				}
			}
		}

		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String myname = SystemInit.getCurrentUsername();
				follow(user, myname, newHolder);
			}
		});
		// This is attached only after the state is restored, so only user clicks add or remove the
		// username.
		holder.cb_add.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					addAdviserMap.put(user.getUsername(), user.getUsername());
				} else {
					addAdviserMap.remove(user.getUsername());
				}

			}
		});
		return convertView;
	}

	private void initHolder(View view, final ViewHolder holder) {
		holder.img = (ImageView) view.findViewById(R.id.iv_headImg);
		holder.iv_k = (ImageView) view.findViewById(R.id.iv_k);
		holder.iv_ia = (ImageView) view.findViewById(R.id.iv_ia);
		holder.title = (TextView) view.findViewById(R.id.tv_name);

		holder.button = (Button) view.findViewById(R.id.btn_follow);

		holder.cb_add = (CheckBox) view.findViewById(R.id.cb_add);
	}

	static class ViewHolder {
		public ImageView img;
		public ImageView iv_k;
		public ImageView iv_ia;
		public TextView info;
		public TextView title;
		public Button button;
		public boolean isFans;
		public CheckBox cb_add;
	}

	/**
	 * Runs the user lookup and the request on a new thread and sends every outcome to handler, so
	 * view changes happen on the handler's thread.
	 */
	public void follow(UserInfoBean userInfo, String myname, ViewHolder holder) {
		final String myname2 = myname;
		final UserInfoBean userInfo2 = userInfo;
		final ViewHolder holder2 = holder;
		Thread thread = new Thread() {
			public void run() {
				JSONObject sendJson = new JSONObject();
				sendJson.put("username", userInfo2.getUsername());
				// If the current user's info cannot be loaded, a failure toast is posted and no
				// request is sent.
				UserInfoBean myinfo = UserPage.getUserInfoByUsername(myname2);
				if (myinfo == null) {
					Message msg = new Message();
					msg.what = -1;
					Bundle b = new Bundle();
					b.putString("reason", "操作失败，用户数据获取失败");
					msg.setData(b);
					handler.sendMessage(msg);
					return;
				}
				sendJson.put("myname", myinfo.getUsername());
				// 1701 unfollows, 1700 follows
				if (holder2.isFans) {
					sendJson.put("transcode", 1701);
				} else {
					sendJson.put("transcode", 1700);
				}
				JSONObject resultJson = RetrofitTools.dataTrans(sendJson
						.toJSONString());
				// A result of 1 means now followed and 2 means no longer followed; any other value
				// posts a toast with the server's "reason". The bean's followeach is updated as
				// well, so a later getView for this user draws the same state.
				if (resultJson.getInteger("result") == 1) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = holder2;
					Bundle b = new Bundle();
					// isFans is set before sendMessage, so the handler reads the new value when it
					// picks the background.
					holder2.isFans = true;
					userInfo2.setFolloweach("1");
					msg.setData(b);
					handler.sendMessage(msg);
				} else if (resultJson.getInteger("result") == 2) {
					userInfo2.setFolloweach("0");
					Message msg = new Message();
					msg.what = 4;
					msg.obj = holder2;
					Bundle b = new Bundle();
					holder2.isFans = false;
					msg.setData(b);
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = -1;
					Bundle b = new Bundle();
					b.putString("reason", "操作失败，" + resultJson.getString("reason"));
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		};
		thread.start();

	}

	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		// The tag is set before the empty check, so even a row with no URL replaces the old tag,
		// and a pending download for the old URL no longer matches in the callback.
		iamgeView.setTag(url_avatar);
		if (url_avatar == null || url_avatar.equals(""))
			return;
		if (url_avatar == null || url_avatar.equals(""))
			return;
		Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
				new AvatarLoader.ImageDownloadedCallBack() {
					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						// This compares references, so the bitmap is applied only while this exact
						// URL string is still the view's tag.
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			iamgeView.setImageBitmap(bitmap);
		}

	}

	public List<String> getAddAdviserInfo() {
		// A new list is built on each call, so later checkbox changes do not alter a list already
		// handed out.
		return new ArrayList<String>(addAdviserMap.keySet());
	}
};
