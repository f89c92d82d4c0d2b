/*
 * Shows an invitation to join a chat room and lets the user accept or decline it. onCreate reads
 * the inviter's username and the room name from the intent, then a worker thread fetches the
 * inviter's profile and the room and posts message 1 to the shared handler. On message 1 the
 * handler fills the views through loadUserData and cancels a notification. Each button sends a
 * marked chat message to the inviter and updates the stored request, then posts 0 to close the
 * screen, or -1 with a reason to show a toast. userInfo and roomNaturalName are written by the
 * worker thread and read by loadUserData once message 1 arrives.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.NotificationManager;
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

import org.apache.commons.lang.StringUtils;

//受邀请入房
public class BeInvitedRoomActivity extends Activity {
	private Button btn_agree;
	private Button btn_disagree;
	private ImageView iv_new_friend_avatar;
	private ImageView iv_new_friend_sex;
	private TextView tv_new_friend_name;
	private TextView tv_new_friend_region;
	private TextView tv_new_friend_account;
	private TextView tv_room_name;
	
	private AvatarLoader avatarLoader;
	/**
	 * Set by the background lookup; loadUserData reads it without a null check, which is safe only
	 * because message 1 is posted after a non-null result.
	 */
	private UserInfoBean userInfo;
	/**
	 * Display name of the room, taken from the looked-up room rather than the raw room name in the
	 * intent.
	 */
	private String roomNaturalName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_room_chat);
		avatarLoader = new AvatarLoader(this);
		btn_agree = (Button) findViewById(R.id.btn_agree);
		btn_disagree = (Button) findViewById(R.id.btn_disagree);
		iv_new_friend_avatar = (ImageView) findViewById(R.id.iv_new_friend_avatar);
		iv_new_friend_sex = (ImageView) findViewById(R.id.iv_new_friend_sex);
		tv_new_friend_name = (TextView) findViewById(R.id.tv_new_friend_name);
		tv_new_friend_region = (TextView) findViewById(R.id.tv_new_friend_region);
		tv_new_friend_account = (TextView) findViewById(R.id.tv_new_friend_account);
		tv_room_name = (TextView) findViewById(R.id.tv_room_name);

		// Captured as final locals so the worker thread and both click listeners can use them.
		final String fromUsername = getIntent().getStringExtra("username");
		final String roomName = getIntent().getStringExtra("roomName");
	    
	    new Thread() {

			public void run() {
				userInfo = UserPage.getUserInfoByUsername(fromUsername);
				OfMucRoom room = RoomPage.getRoomByRoomName(roomName);
				// Message 1 is posted only when both lookups succeed; otherwise the layout keeps
				// its defaults and no error is shown.
				if (userInfo != null && room != null) {
					roomNaturalName = room.getNaturalname();
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

			};

		}.start();
		
		
		btn_agree.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// The reply is the marker followed by the room name, e.g. room "r1" gives
					// "#INVITEDJOINROOMARGEE#r1".
					ChatFactory.getChat(fromUsername).sendMessage("#INVITEDJOINROOMARGEE#"
							+ roomName);
					FriendService friendService = new FriendService();
					// The request key joins inviter, marker and room, e.g.
					// "alice#BEINVITEDJOINROOM#r1"; this button passes 1 where the decline button
					// passes 2.
					friendService.updateFriendRequest(fromUsername + "#BEINVITEDJOINROOM#"
							+ roomName,
							SystemInit.getCurrentUsername(), handler, 1);
				} catch (Exception e) {
					// If sending or updating throws, -1 with a reason is posted and the early
					// return keeps the screen open.
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("reason", "操作失败");
					msg.setData(data);
					msg.what = -1;
					handler.sendMessage(msg);
					return;
				}
				// Reached only when both calls returned normally; message 0 closes the activity.
				handler.sendEmptyMessage(0);
			}
		});

		btn_disagree.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Mirrors the accept path with a different marker, so the inviter can tell the
					// two replies apart by prefix.
					ChatFactory.getChat(fromUsername).sendMessage("#INVITEDJOINROOMAREJECT#"
							+ roomName);

					FriendService friendService = new FriendService();
					friendService.updateFriendRequest(fromUsername + "#BEINVITEDJOINROOM#"
							+ roomName,
							SystemInit.getCurrentUsername(), handler, 2);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("reason", "操作失败");
					msg.setData(data);
					msg.what = -1;
					handler.sendMessage(msg);
					return;
				}
				handler.sendEmptyMessage(0);

			}
		});
	}

	/**
	 * Runs on the UI thread from handler case 1. A sex of 1 shows the man icon, 2 the woman icon,
	 * and any other value or null hides the icon.
	 */
	private void loadUserData() {
		Integer sex = userInfo.getSex();
		if (sex != null && sex == 1) {
			iv_new_friend_sex
					.setImageResource(R.drawable.man);
		} else if (sex != null && sex == 2) {
			iv_new_friend_sex.setImageResource(R.drawable.woman);
		} else {
			iv_new_friend_sex.setVisibility(View.GONE);
		}

		tv_room_name.setText(roomNaturalName);

		// Joins country, province and area, skipping nulls and leaving a trailing space, e.g. "A B
		// C "; if all three are null the text is empty.
		String region = "";
		if (userInfo.getCountry() != null) {
			region += userInfo.getCountry() + " ";
		}
		if (userInfo.getProvince() != null) {
			region += userInfo.getProvince() + " ";
		}
		if (userInfo.getArea() != null) {
			region += userInfo.getArea() + " ";
		}
		tv_new_friend_region.setText(region);
		if (userInfo.getAccount() != null) {
			tv_new_friend_account.setText(userInfo.getAccount());
		} else {
			tv_new_friend_account.setText("无");
		}
		if (StringUtils.isNotEmpty(userInfo.getNickname())) {
			tv_new_friend_name.setText(userInfo.getNickname());
		}
		if (StringUtils.isNotEmpty(userInfo.getHttpico())) {
			showUserAvatar(iv_new_friend_avatar, userInfo.getHttpico());
		}
	}

	/**
	 * 加载用户头像
	 * 
	 */
	private void showUserAvatar(ImageView iamgeView, final String url_avatar) {

		// The URL is stored as the tag first, so a late download callback applies its bitmap only
		// if the view still carries this exact String object. A bitmap returned at once is shown
		// immediately.
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
					new AvatarLoader.ImageDownloadedCallBack() {

						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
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
	
	/**
	 * Created on the main thread, so handleMessage runs there: -1 shows the reason, 0 closes the
	 * screen, and 1 fills the views.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case -1:
				String reason = data.getString("reason");
				Toast.makeText(BeInvitedRoomActivity.this, reason, Toast.LENGTH_LONG).show();
				break;
			case 0:
				BeInvitedRoomActivity.this.finish();
				break;
			case 1:
				loadUserData();
				
				
				//清除对应通知栏
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
			    notificationManager.cancel(201);
				break;
			}

		};
	};
	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void back(View view) {
		finish();
	}
}
