/*
 * Shows another user's request to join a chat room and lets the current user accept or reject it.
 * A background thread fetches the requester's profile and the room's display name, then posts
 * message 1. The main-thread handler then fills in the views and cancels notification 201.
 * Accepting runs on a new thread: it bans and then grants membership to the requester's JID, sends
 * an accept marker and updates the stored request with 1. Rejecting sends a reject marker and
 * updates the request with 2 on the main thread. Either path posts 0 to close the screen, or -1
 * with a reason for a toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.service.FriendService;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 申请加入聊天室的审核界面
 */
public class RequestJoinRoomActivity extends Activity {
	private Button btn_agree;
	private Button btn_disagree;

	private ImageView iv_new_friend_avatar;

	private ImageView iv_new_friend_sex;

	private TextView tv_new_friend_name;

	private TextView tv_new_friend_region;
	private TextView tv_new_friend_account;
	private TextView tv_room_name;
	/**
	 * Written by the loader thread and read in case 1.
	 */
	private String roomNaturalName;
	/**
	 * When the profile is null, message 1 is never posted and the views keep their layout
	 * defaults.
	 */
	private UserInfoBean userInfo;
	private AvatarLoader avatarLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_join_room);
		avatarLoader = new AvatarLoader(this);

		btn_agree = (Button) findViewById(R.id.btn_agree);
		btn_disagree = (Button) findViewById(R.id.btn_disagree);
		iv_new_friend_avatar = (ImageView) findViewById(R.id.iv_new_friend_avatar);
		iv_new_friend_sex = (ImageView) findViewById(R.id.iv_new_friend_sex);
		tv_new_friend_name = (TextView) findViewById(R.id.tv_new_friend_name);
		tv_new_friend_region = (TextView) findViewById(R.id.tv_new_friend_region);
		tv_new_friend_account = (TextView) findViewById(R.id.tv_new_friend_account);
		tv_room_name = (TextView) findViewById(R.id.tv_room_name);

		// username is the requester. roomName is used for the room lookup, the chat calls and the
		// request key.
		final String fromUsername = getIntent().getStringExtra("username");
		final String roomName = getIntent().getStringExtra("roomName");

		new Thread() {
			public void run() {
				userInfo = UserPage.getUserInfoByUsername(fromUsername);
				OfMucRoom room = RoomPage.getRoomByRoomName(roomName);
				roomNaturalName = room.getNaturalname();
				// Both loads finish before the message is posted, so both fields are set when case
				// 1 runs.
				if (userInfo != null) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();

		btn_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Used only as a check. A throw posts -1 with a reason, and execution still goes
				// on to start the thread below.
				try {
					SystemInit.getCurrentInstance();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("reason", "操作失败");
					msg.setData(data);
					handler.sendMessage(msg);
				}
				new Thread() {
					@Override
					public void run() {
						try {
							MultiUserChat muc = ChatFactory.getMultiUserChat(roomName);
							muc.banUser(fromUsername + "@" + ConfigParam.domain, "");
							muc.grantMembership(fromUsername + "@" + ConfigParam.domain);
							// For example, the room "r1" gives "#REQUESTJOINROOMARGEE#r1".
							ChatFactory.getChat(fromUsername).sendMessage("#REQUESTJOINROOMARGEE#" + roomName);
							FriendService friendSer = new FriendService();
							// The request key is the requester, the marker and the room name. The
							// last argument is 1 here and 2 on the reject path.
							friendSer.updateFriendRequest(fromUsername + "#REQUESTJOINROOM#" + roomName,
									SystemInit.getCurrentUsername(), handler, 1);
							// Posted only when every step above succeeds; an exception posts -1
							// instead and leaves the screen open.
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = handler.obtainMessage();
							msg.what = -1;
							Bundle data = new Bundle();
							data.putString("reason", "操作失败");
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
				}.start();
			}
		});

		btn_disagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					SystemInit.getCurrentInstance();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("reason", "操作失败");
					msg.setData(data);
					handler.sendMessage(msg);
				}
				try {
					// Unlike the accept path, this runs on the main thread.
					ChatFactory.getChat(fromUsername).sendMessage("#REQUESTJOINROOMREJECT#" + roomName);

					FriendService friendSer = new FriendService();
					friendSer.updateFriendRequest(fromUsername + "#REQUESTJOINROOM#" + roomName,
							SystemInit.getCurrentUsername(), handler, 2);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = -1;
					data.putString("reason", "发送加群回复失败");
					msg.setData(data);
					handler.sendMessage(msg);
				}

			}
		});

	}

	/**
	 * -1 shows the reason from the data as a toast, 0 closes the screen, and 1 shows the loaded
	 * profile.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case -1:
				// Every -1 posted in this class puts a "reason" string in the data.
				String reson = bundle.getString("reason");
				Toast.makeText(RequestJoinRoomActivity.this, reson, Toast.LENGTH_LONG).show();
				break;
			case 0:
				finish();
				break;
			case 1:
				loadUserData();
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels any notification this app shows under id 201.
				manager.cancel(201);
				break;
			}
		}
	};

	private void loadUserData() {
		tv_new_friend_name.setText(userInfo.getNickname());
		Integer usernameSex = userInfo.getSex();
		// A null sex hides the icon. 1 shows the man icon, 2 the woman icon, and any other
		// value hides the icon.
		if (usernameSex != null && usernameSex == 1) {
			iv_new_friend_sex.setImageResource(R.drawable.man);
		} else if (usernameSex != null && usernameSex == 2) {
			iv_new_friend_sex.setImageResource(R.drawable.woman);
		} else {
			iv_new_friend_sex.setVisibility(View.GONE);
		}
		tv_room_name.setText(roomNaturalName);
		// Joins the parts that are present, each followed by a space. For example, country "A",
		// province null and area "C" give "A C ".
		String areaStr = "";
		String areaNation = userInfo.getCountry();
		String areaProvince = userInfo.getProvince();
		String areaCity = userInfo.getArea();

		if (userInfo.getCountry() != null) {
			areaStr = areaNation + " ";
		}
		if (userInfo.getProvince() != null) {
			areaStr = areaStr + areaProvince + " ";
		}
		if (userInfo.getArea() != null) {
			areaStr = areaStr + areaCity + " ";
		}
		tv_new_friend_region.setText(areaStr);

		if (userInfo.getAccount() != null) {
			tv_new_friend_account.setText(userInfo.getAccount());
		} else {
			// A fixed placeholder is shown when the account is null.
			tv_new_friend_account.setText("无");
		}

		// The name was already set above, even when empty; this sets it again only when it is
		// non-empty.
		if (StringUtils.isNotEmpty(userInfo.getNickname())) {
			tv_new_friend_name.setText(userInfo.getNickname());
		}

		// With no URL, the avatar keeps its layout default.
		if (StringUtils.isNotEmpty(userInfo.getHttpico())) {
			final String avatarUrl = userInfo.getHttpico();
			showUserAvatar(iv_new_friend_avatar, avatarUrl);
		}
	}

	private void showUserAvatar(final ImageView iamgeView, final String avatarUrl) {
		// 给imageview设置一个tag，保证异步加载图片时不会乱序
		iamgeView.setTag(avatarUrl);
		if (avatarUrl != null && !avatarUrl.equals("")) {
			Bitmap avatar = avatarLoader.loadImage(iamgeView, avatarUrl, new AvatarLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					// Sets the bitmap only if the view still carries the URL it was loaded for.
					if (imageView.getTag() == avatarUrl) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			if (avatar != null) {
				iamgeView.setImageBitmap(avatar);
			}
		}
	}

	public void back(View view) {
		finish();
	}
}
