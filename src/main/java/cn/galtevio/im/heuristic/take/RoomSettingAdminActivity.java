/*
 * Lets the room owner choose which room members are admins. initData loads the room's user list
 * from the server and the chat room's admin and member affiliations on a background thread. It
 * matches each affiliation to a user by the part of the address before "@", then posts message 1,
 * which builds the list adapter. setAdmin reads the choices from that adapter and applies them to
 * the chat room. Message 2 confirms the change and closes the screen, while -1 shows a failure
 * toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.RoomAdminsListAdapter;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.UserInfo;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomSettingAdminActivity extends Activity {

	/**
	 * Assigned only when handler message 1 runs, and setAdmin reads its add and remove lists.
	 */
	private RoomAdminsListAdapter adapter;
	private ListView lv_admins_list;
	private OfMucRoom room;
	/**
	 * Maps usernames to the user records returned by the server and is used to turn affiliation
	 * addresses into UserInfo objects.
	 */
	private Map<String, UserInfo> map;
	private Button btn_setting_admin;
	private List<UserInfo> adminUsers;
	private List<UserInfo> memberUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_setting_admin);
		lv_admins_list = (ListView) findViewById(R.id.lv_admins_list);
		room = (OfMucRoom) getIntent().getSerializableExtra("room");
		// Runs before the button is wired up, but the adapter it leads to only exists once its
		// background load posts message 1.
		initData();
		btn_setting_admin = (Button) findViewById(R.id.btn_setting_admin);
		btn_setting_admin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setAdmin();
			}
		});
	}

	protected void setAdmin() {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> addAdminList = adapter.getAddAdminList();
					List<String> removeAdminList = adapter.getRemoveAdminList();
					MultiUserChat multiUserChat = ChatFactory
							.getMultiUserChat(room.getName());
					List<String> list1 = new ArrayList<String>();
					List<String> list2 = new ArrayList<String>();
					// The adapter's lists hold bare usernames, so each gets "@" plus the
					// configured domain to form a full address, for example "bob" becomes "bob@"
					// followed by that domain.
					for (String str : addAdminList) {
						list1.add(str + "@" + ConfigParam.domain);
					}
					for (String str : removeAdminList) {
						list2.add(str + "@" + ConfigParam.domain);
					}
					if (list1.size() > 0) {
						multiUserChat.grantAdmin(list1);
					}
					if (list2.size() > 0) {
						// Users removed from the admin list are granted plain membership, which
						// replaces their admin affiliation.
						multiUserChat.grantMembership(list2);
					}
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("reason", "管理员设置成功");
					msg.what = 2;
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("reason", "管理员设置失败");
					msg.what = -1;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	public void initData() {
		if (room == null) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("reason", "群数据获取失败");
			msg.what = -1;
			msg.setData(data);
			handler.sendMessage(msg);
			return;
		}
		new Thread() {

			@SuppressWarnings("all")
			public void run() {
				try {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					// These early returns send no message, so the list stays empty and no toast
					// appears.
					if (StringUtils.isEmpty(room.getName())) {
						return;
					}
					JSONObject roomAndMembers = RoomPage
							.getRoomAndMembersByRoomId(room.getName());
					// A missing response or a "result" of 0 counts as no data, while a missing
					// "result" field lets the load go on.
					if (roomAndMembers == null
							|| (roomAndMembers.getInteger("result") != null && roomAndMembers
									.getInteger("result").intValue() == 0)) {
						return;

					}
					JSONArray array = roomAndMembers.getJSONArray("userList");
					map = new HashMap<String, UserInfo>();
					for (int i = 0; i < array.size(); i++) {
						UserInfo info = JSON.toJavaObject(
								array.getJSONObject(i), UserInfo.class);
						// If two entries share a username, the later one replaces the earlier.
						map.put(info.getUsername(), info);
					}
					MultiUserChat multiUserChat = ChatFactory
							.getMultiUserChat(room.getName());
					List<Affiliate> findAdmins = multiUserChat.getAdmins();
					List<Affiliate> members = multiUserChat.getMembers();
					if (map == null || map.size() == 0) {
						msg.what = -1;
						data.putString("reason", "群数据获取失败");
						msg.setData(data);
						handler.sendMessage(msg);
						return;
					}
					adminUsers = new ArrayList<UserInfo>();
					memberUsers = new ArrayList<UserInfo>();
					for (Affiliate admin : findAdmins) {
						// Only the part before "@" is used as the key; for example "alice@host"
						// gives "alice". Affiliates with no matching user are skipped.
						if (map.get(admin.getJid().split("@")[0]) != null) {
							adminUsers.add(map.get(admin.getJid().split("@")[0]));
						}
					}
					for (Affiliate member : members) {
						if (map.get(member.getJid().split("@")[0]) != null) {
							memberUsers.add(map.get(member.getJid().split("@")[0]));
						}
					}
					// The two lists are built on this thread and handed over through message 1,
					// where the handler reads them on the main thread.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("reason", "获取群成员信息失败");
					msg.what = -1;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	public void back(View view) {
		finish();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				adapter = new RoomAdminsListAdapter(
						RoomSettingAdminActivity.this, adminUsers,memberUsers);
				lv_admins_list.setAdapter(adapter);
				break;
			case 2:
				Toast.makeText(RoomSettingAdminActivity.this,
						data.getString("reason"), Toast.LENGTH_SHORT).show();
				// Closes the screen only after a save has succeeded. A failure shows its toast
				// through case -1 and leaves the screen open.
				finish();
				break;
			case -1:
				Toast.makeText(getApplicationContext(),
						data.getString("reason"), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

}
