/*
 * Lists the members of one friend group, opening a user or department profile on tap, and lets
 * each member be moved to other groups through a dialog. Opening the dialog starts a background
 * request for all of the current user's groups; confirming sends the chosen group ids, the current
 * groupId and the member's username in a second background request. Both threads report to the
 * Handler: message 1 fills the dialog's list, 2 closes the dialog and may drop the row, -1 shows
 * the server's reason. dlg, lv_all_group and adapter are shared fields that each new dialog
 * overwrites.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.FriendGroup;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 组详情列表adapter
 */
public class GroupDetailListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;

	private List<UserInfoBean> data;
	private Context context;
	private String groupId;
	private AvatarLoader avatarLoader;

	public GroupDetailListAdapter(Context context, List<UserInfoBean> data, String groupId) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
		this.groupId = groupId;
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the UserInfoBean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so badges start in the layout's default state and are only
		// switched on below.
		ViewHolder holder = new ViewHolder();
		final UserInfoBean user = data.get(position);
		String name = user.getNickname();
		String ico = user.getHttpico();
		View itemView = mInflater.inflate(R.layout.item_group_friend, null);
		holder.rl_friend_item = (RelativeLayout) itemView.findViewById(R.id.rl_friend_item);
		holder.tv_move_group = (TextView) itemView.findViewById(R.id.tv_move_group);
		holder.tv_name = (TextView) itemView.findViewById(R.id.tv_name);
		holder.iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
		showUserAvatar(holder.iv_avatar, ico);
		holder.rl_friend_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// An entry flagged as a department opens the department screen; both screens
				// receive the username.
				if (null!=user && 1 == user.getIsDepartment()) {
					intent = new Intent(mInflater.getContext(), DepartmentInfoActivity.class);
				} else {
					intent = new Intent(mInflater.getContext(), UserInfoActivity.class);
				}
				intent.putExtra("username", user.getUsername());
				mInflater.getContext().startActivity(intent);
			}
		});
		holder.iv_k = (ImageView) itemView.findViewById(R.id.iv_k);
		holder.iv_ia = (ImageView) itemView.findViewById(R.id.iv_ia);
		if(1 == user.getIsKol()){
			holder.iv_k.setVisibility(View.VISIBLE);
		}
		// IA wins over Kol: with both flags set, the k badge is hidden again.
		if(1 == user.getIsIA()){
			holder.iv_k.setVisibility(View.GONE);
			holder.iv_ia.setVisibility(View.VISIBLE);
		}
		holder.tv_name.setText(name);
		holder.tv_move_group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog(user.getUsername(), user);
			}
		});

		return itemView;
	}

	private static class ViewHolder {
		public ImageView iv_avatar,iv_k,iv_ia;
		public TextView tv_name, tv_move_group;
		public RelativeLayout rl_friend_item;
	}

	private AlertDialog dlg;
	private ListView lv_all_group;
	private MoveGroupAdapter adapter;

	/**
	 * 显示组信息
	 * 
	 * @param friendUsername
	 * @param user
	 */
	protected void alertDialog(final String friendUsername, final UserInfoBean user) {
		// show() runs first so that the custom layout set on the window next replaces the dialog's
		// own content.
		dlg = new AlertDialog.Builder(context).create();
		dlg.show();

		Window window = dlg.getWindow();
		// 设置窗口里的内容，编辑框、按钮等
		window.setContentView(R.layout.popupwindow_move_group);
		lv_all_group = (ListView) window.findViewById(R.id.lv_all_group);
		Button btn_confirm_move = (Button) window.findViewById(R.id.btn_confirm_move);
		Button btn_cancel_move = (Button) window.findViewById(R.id.btn_cancel_move);
		// Loads the group list in the background; the list view fills only when message 1 arrives.
		initGroupInfo();
		btn_confirm_move.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// adapter stays null until the first group list arrives through message 1, so
				// confirming before that does nothing.
				if (null == adapter) {
					return;
				}
				List<String> list = adapter.getMoveGroupList();
				// An empty selection sends nothing and leaves the dialog open.
				if (null != list && 0 != list.size()) {
					moveGroup(list);
				}

			}

			// The request runs off the UI thread; outcomes return through the Handler because
			// views may only be touched on the UI thread.
			private void moveGroup(final List<String> moveList) {
				new Thread() {
					public void run() {
						JSONObject param = new JSONObject();
						param.put("transcode", 7033);
						param.put("moveList", moveList);
						param.put("nowGroupId", groupId);
						param.put("friendUsername", friendUsername);
						JSONObject object = RetrofitTools.dataTrans(param.toJSONString());
						// If the reply serializes to an empty string the thread ends with no
						// message, leaving the dialog open.
						if (StringUtils.isEmpty(object.toJSONString())) {
							return;
						}
						// A result of "1" means success; any other value is handled as failure and
						// its "reason" is shown.
						if ("1".equals(object.getString("result"))) {
							boolean flag = false;
							// flag marks that the selection includes the current group, so the
							// member stays here. Example: groupId "5" with moveList ["3","5"]
							// keeps the row; ["3"] alone removes it.
							if (null != moveList && !moveList.isEmpty()) {
								for (String id : moveList) {
									if (groupId.equals(id)) {
										flag = true;
										break;
									}
								}
							}
							Message msg = new Message();
							msg.what = 2;
							if (!flag) {
								// The row is removed on the UI thread when message 2 arrives,
								// before notifyDataSetChanged.
								msg.obj = user;
							}
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = -1;
							Bundle data = new Bundle();
							data.putString("reason", object.getString("reason"));
							msg.setData(data);
							handler.sendMessage(msg);
						}
					};
				}.start();
			}
		});
		btn_cancel_move.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	private void initGroupInfo() {
		new Thread() {
			public void run() {
				String username = SystemInit.getCurrentUsername();
				JSONObject param = new JSONObject();
				param.put("transcode", 7010);
				param.put("username", username);
				JSONObject object = RetrofitTools.dataTrans(param.toJSONString());
				Message msg = new Message();
				// An empty reply or a result other than "1" sends no message, so the dialog's list
				// stays empty.
				if (StringUtils.isEmpty(object.toJSONString())) {
					return;
				}
				if ("1".equals(object.getString("result"))) {
					JSONArray array = object.getJSONArray("friendGroups");
					List<FriendGroup> data = new ArrayList<FriendGroup>();
					// A missing friendGroups array gives an empty list, which message 1 then
					// ignores.
					for (int i = 0; array != null && i < array.size(); i++) {
						data.add(JSON.toJavaObject(array.getJSONObject(i), FriendGroup.class));
					}
					msg.what = 1;
					msg.obj = data;
					handler.sendMessage(msg);

				}
			};
		}.start();
	}

	/**
	 * Built without a Looper argument, so it binds to the thread creating the adapter, which must
	 * have a Looper.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case -1:
				String reason = data.getString("reason");
				// Failures also close the dialog.
				Toast.makeText(context, reason, 2000).show();
				if (null != dlg) {
					dlg.cancel();
				}
				break;
			case 1:
				@SuppressWarnings("unchecked")
				List<FriendGroup> groups = (List<FriendGroup>) msg.obj;
				if (null == groups || 0 == groups.size()) {
					return;
				}
				// A new MoveGroupAdapter is built for each loaded list; the confirm button reads
				// its selection.
				adapter = new MoveGroupAdapter(context, groups);
				lv_all_group.setAdapter(adapter);
				break;
			case 2:
				dlg.dismiss();
				if (null != msg.obj) {
					// The qualifier is needed because the local Bundle named data hides the field;
					// remove finds the member by equals.
					GroupDetailListAdapter.this.data.remove(msg.obj);
				}
				notifyDataSetChanged();
				break;
			}
		}
	};

	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		// The tag is set only for a real url; the callback draws the download only while the tag
		// is still this url object.
		if (url_avatar != null && !url_avatar.equals("")) {
			iamgeView.setTag(url_avatar);
			if (url_avatar != null && !url_avatar.equals("")) {
				final Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
					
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
			
		}
	}

}
