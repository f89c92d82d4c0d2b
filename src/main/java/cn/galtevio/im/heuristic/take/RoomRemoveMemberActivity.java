/*
 * Lets a room owner or admin pick members and remove them by banning them. onCreate first checks
 * on a worker thread whether the current user is an owner, or failing that an admin, by comparing
 * the part before "@" of each affiliate JID. Only after that check succeeds does it call initData,
 * so both role flags are settled before the list is built. initData loads user profiles for the
 * room, matches them to the XMPP admin and member affiliations and posts message 1. The handler
 * then shows owners every member plus the admins, and admins only the plain members. removeMember
 * bans the users ticked in the adapter and closes the screen.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.RoomRemoveMemberAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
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

/**
 * 删除群成员界面
 */
public class RoomRemoveMemberActivity extends Activity{

	private String myUsername;
	private String roomName;
	private TextView tv_title;
	private Button btn_remove_member;
	private ListView lv_members_list;

	private boolean isOwner;
	private boolean isAdmin;
	private List<UserInfoBean> adminUsers;
	private List<UserInfoBean> memberUsers;
	private RoomRemoveMemberAdapter adapter;
	/**
	 * Maps a username to its profile and is rebuilt on every initData run; a duplicate username
	 * keeps the later entry.
	 */
	private Map<String,UserInfoBean> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_setting_admin);
		myUsername = SystemInit.getCurrentUsername();
		lv_members_list = (ListView) findViewById(R.id.lv_admins_list);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("删除群成员");
		roomName = getIntent().getStringExtra("roomName");
		new Thread() {
			@Override
			public void run() {
				try {
					MultiUserChat muc = ChatFactory.getMultiUserChat(roomName);
					List<Affiliate> roomOwners = muc.getOwners();
					for(Affiliate a : roomOwners) {
						// Compares only the local part, e.g. "alice@host" gives "alice".
						if (myUsername.equals(a.getJid().split("@")[0])) {
							isOwner = true;
							break;
						}
					}
					// The admin lookup runs only for non-owners, so at most one of the two flags
					// ends up true.
					if(!isOwner) {
						List<Affiliate> admins = muc.getAdmins();
						for(Affiliate a : admins) {
							if(myUsername.equals(a.getJid().split("@")[0])) {
								isAdmin = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle b = new Bundle();
					b.putString("reason", "网络不可用");
					msg.setData(b);
					handler.sendMessage(msg);
					return;
				}
				initData();
			}
		}.start();
		btn_remove_member = (Button) findViewById(R.id.btn_setting_admin);
		btn_remove_member.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeMember();
			}
		});
	}

	protected void removeMember() {
		new Thread(){
			@Override
			public void run() {
				try {
					List<String> rml = adapter.getRemoveMemberList();
					MultiUserChat muc = ChatFactory.getMultiUserChat(roomName);
					List<String> memberList = new ArrayList<>();
					// Turns each selected username into a bare JID using the configured domain.
					for(String username : rml) {
						memberList.add(username + "@" + ConfigParam.domain);
					}
					// An empty selection skips the server call but still reports success and
					// closes the screen.
					if(memberList.size() > 0) {
						muc.banUsers(memberList);
					}
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("reason", "删除群成员成功");
					msg.what = 2;
					msg.setData(b);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("reason", "删除群成员失败");
					msg.what = -1;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * 初始化数据
	 */
	public void initData() {
		// With no room name nothing is loaded and no message is posted, so the list stays empty.
		if (StringUtils.isEmpty(roomName)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					JSONObject members = RoomPage.getRoomAndMembersByRoomId(roomName);
					// A null response or a result of 0 ends the load silently, with no toast.
					if (members == null) {
						return;
					}
					// 处理请求结果
					if (members.getInteger("result") != null
							&& members.getInteger("result") == 0) {
						return;
					}
					// 解析成员
					JSONArray user = members.getJSONArray("userList");
					map = new HashMap<>();
					for(int i = 0;i < user.size(); i ++) {
						UserInfoBean bean = JSON.toJavaObject(user.getJSONObject(i),
								UserInfoBean.class);
						map.put(bean.getUsername(), bean);
					}
					MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(roomName);
					// 获取管理员列表和其他成员列表
					List<Affiliate> admins = multiUserChat.getAdmins();
					List<Affiliate> membersList = multiUserChat.getMembers();
					// The map was just created, so in practice this only tests whether userList
					// was empty.
					if (map != null && map.size() != 0) {
						// 将管理员和其他成员放到各自的集合中
						adminUsers = new ArrayList<>();
						memberUsers = new ArrayList<>();
				
						// Affiliates with no matching profile are dropped, so each list holds only
						// users that appear in userList.
						for (Affiliate affiliate : admins) {
							if(map.get(affiliate.getJid().split("@")[0]) != null) {
								adminUsers.add(map.get(affiliate.getJid().split("@")[0]));
							}
						}
						for(Affiliate a : membersList) {
							if(map.get(a.getJid().split("@")[0]) != null) {
								memberUsers.add(map.get(a.getJid().split("@")[0]));
							}
						}
						// Message 1 runs on the handler's thread, where the adapter is built from
						// the lists filled above.
						handler.sendEmptyMessage(1);
					} else {
						msg.what = -1;
						b.putString("reason", "群用户信息获取失败");
						msg.setData(b);
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("reason", "获取群成员信息失败");
					msg.what = -1;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 消息处理器
	 */
	private Handler handler = new  Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// -1 and 2 show the reason from the bundle and close the activity; 1 fills the list.
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), b.getString("reason"), Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				Toast.makeText(RoomRemoveMemberActivity.this, b.getString("reason"), 2000).show();
				finish();
				break;
			case 1:
				// 将两个集合中的数据显示到listview中
				if(isOwner) {
					if(memberUsers == null || memberUsers.size() == 0) {
						adapter = new RoomRemoveMemberAdapter(RoomRemoveMemberActivity.this, adminUsers);
						lv_members_list.setAdapter(adapter);
						break;
					}
					// For an owner, admins are appended after the plain members, so the same
					// adapter can remove either kind. With no plain members, the admin list is
					// shown on its own.
					memberUsers.addAll(adminUsers);
					adapter = new RoomRemoveMemberAdapter(RoomRemoveMemberActivity.this, memberUsers);
					lv_members_list.setAdapter(adapter);
				} else if(isAdmin) {
					adapter = new RoomRemoveMemberAdapter(RoomRemoveMemberActivity.this, memberUsers);
					lv_members_list.setAdapter(adapter);
				}
				break;
			}
		}
	};

	public void back(View v) {
		finish();
	}
}
