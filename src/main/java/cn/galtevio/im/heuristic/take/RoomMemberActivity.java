/*
 * Lists the members of the room named in the "roomName" extra, leaving out the current user, so
 * some can be chosen for a notice. Members load on a worker thread into dataList. Message 1 then
 * installs the adapter and wires the confirm button, which returns the chosen usernames and
 * nicknames with result code 4. Failures post -1, and the handler toasts the reason.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.RoomMemberListAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RoomMemberActivity extends Activity {
	private RoomMemberListAdapter memberListAdapter;
	private ListView lv_room_member_list;
	private String roomName; 
	/**
	 * Filled by the loader thread before message 1; the adapter is given this same list.
	 */
	private List<UserInfoBean> dataList ;
	private String username;
	private Button iv_add_notice_user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_member);
		// Used to leave the current user out of the member list.
		username=SystemInit.getCurrentUsername();
		roomName = getIntent().getStringExtra("roomName");
		lv_room_member_list = (ListView) findViewById(R.id.lv_room_member_list);
		iv_add_notice_user=(Button)findViewById(R.id.iv_add_notice_user);
		loadMembers();
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				memberListAdapter = new RoomMemberListAdapter(RoomMemberActivity.this, dataList);
				lv_room_member_list.setAdapter(memberListAdapter);
				// The confirm button is wired only after loading, so a click always finds a
				// non-null adapter.
				iv_add_notice_user.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						 // Reuses the launching intent as the result, so the caller gets back its
						 // own extras along with the chosen users.
						 Intent intent=getIntent();
						 intent.putExtra("noticeUsers", memberListAdapter.getChoosedUsernames());
						 intent.putExtra("noticeUserNicks", memberListAdapter.getChoosedUserNicks());
						
						 RoomMemberActivity.this.setResult(4 , intent);
						 RoomMemberActivity.this.finish();
						
					}
				});
				break;
			case -1:
				Bundle b = msg.getData();
				String reason = b.getString("reason");
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				break;

			}
		};
	};

	public void loadMembers() {
		dataList = new ArrayList<UserInfoBean>();
		Thread thread = new Thread() {
			public void run() {
				// Obtained up front but sent only on the error paths; success sends a separate
				// empty message 1.
				Message msg = handler.obtainMessage();
				Bundle bundle =new Bundle();
				if (StringUtils.isEmpty(roomName)) {
					msg.what = -1;
					bundle.putString("reason", "群数据传输失败");
					msg.setData(bundle);
					handler.sendMessage(msg);
					return ;
				}
				//成员查询直接依靠房间名称
				JSONObject resultJson = RoomPage.getRoomAndMembersByRoomId(roomName);
				// A missing "result" counts as success and only 0 counts as failure; a null reply
				// also fails.
				if (resultJson != null
						&& (resultJson.getInteger("result") == null || resultJson
								.getInteger("result").intValue() != 0)) {

					JSONArray userList = resultJson.getJSONArray("userList");
					for (int i = 0; i < userList.size(); i++) {
						UserInfoBean userInfo = JSON.toJavaObject(userList.getJSONObject(i), UserInfoBean.class);
						// Members whose username equals the current user's are skipped.
						if (!username.equals(userInfo.getUsername())) {		
							dataList.add(userInfo);
						} 
					}

					handler.sendEmptyMessage(1);
				} else {
					msg.what = -1;
					bundle.putString("reason", "群成员查询失败");
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			};
		};
		thread.start();
	}

	public void back(View v) {
		finish();
	}
}
