/*
 * Shows a chat room's members and lets the user ask to join. roomName comes from the Intent. Two
 * background threads fetch data. loadRoomData runs on every resume, fills room and memberList,
 * then posts message 1 to fill the grid and show the join row. initRoomToggle runs once and posts
 * message 2, which can reveal the topic entry. The worker threads write the shared fields, and the
 * UI thread reads them only after the matching message arrives.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.RoomMemberAdapter;
import cn.galtevio.im.heuristic.bean.ExUserInfoBean;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.RoomSettingToggle;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.RoomSettingPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApplyJoinRoomActivity extends Activity {
	
	/**
	 * The key for both background loads, and it is passed on to the topic screen.
	 */
	private String roomName;
	private TextView tv_room_member_count;
	private GridView gv_room_members;
	/**
	 * Null until the first load finishes, and replaced as a whole on each reload.
	 */
	private List<ExUserInfoBean> memberList;
	private RelativeLayout re_room_add;
	private RelativeLayout re_room_theme; // 话题
	/**
	 * Stays null until loadRoomData finishes. The QR screen receives whatever value it holds at
	 * click time.
	 */
	private OfMucRoom room;
	
	private RelativeLayout re_room_QRCode; //群二维码

	/**
	 * Messages: 1 means members are loaded, 2 carries a RoomSettingToggle under "roomSetting", and
	 * -1 carries a "reason" string to show.
	 */
	Handler handler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				initMemberDataToView();
				break;
			case 2:
				RoomSettingToggle roomSetting = (RoomSettingToggle) data
						.getSerializable("roomSetting");
				// The topic row is made visible only when the flag is 1. Nothing here hides it
				// again.
				if (1 == roomSetting.getNomemberSeeShared().shortValue()) {
					re_room_theme.setVisibility(View.VISIBLE);
				}
				break;
			case -1:
				Toast.makeText(getApplicationContext(),
						data.getString("reason"), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_join_room);
		
		// Looked up before initViewObject, because that method attaches a listener to this row.
		re_room_theme = (RelativeLayout) findViewById(R.id.re_room_theme); //话题
		
		// 群房间名
		Intent intent= getIntent();
		roomName=intent.getStringExtra("roomName");
		
		initViewObject();
		
		// The setting is fetched once per creation, unlike room data, which reloads on every
		// resume.
		initRoomToggle(roomName);
	}

	/**
	 * 将群成员数据设置到界面上
	 */
	private void initMemberDataToView() {
		// The join row appears only after members are loaded, because its click uses
		// memberList.get(0) and room.
		re_room_add.setVisibility(View.VISIBLE);
		
		re_room_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					// The join request goes as a chat message to the first member in the server's
					// list, prefixed with "#REQUESTJOINROOM#" and followed by the room name.
					ChatFactory.getChat(memberList.get(0).getUsername())
							.sendMessage("#REQUESTJOINROOM#"+ room.getName());
					// The toast appears as soon as sendMessage returns, before the server request
					// below runs.
					Toast.makeText(getApplicationContext(), "入群请求发送成功，请等待验证", Toast.LENGTH_LONG).show();
					
					new Thread() {
						public void run() {
							// Transcode 1700 names that first member and the current user. Its
							// result is not checked.
							JSONObject requestJson = new JSONObject();
							requestJson.put("username", memberList.get(0).getUsername());
							requestJson.put("myname", SystemInit.getCurrentUsername());
							requestJson.put("transcode", 1700);
							RetrofitTools.dataTrans(requestJson.toJSONString());
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed chat send is reported through the handler as message -1.
					Message msg=handler.obtainMessage();
					
					Bundle data = new Bundle();
					msg.what = -1;
					data.putString("reason", "发送请求失败");  
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		});
		
		// Shows 0 when memberList is still null.
		tv_room_member_count.setText("群成员("+(memberList != null ? memberList.size() : 0)+")");
		gv_room_members.setAdapter(new RoomMemberAdapter(ApplyJoinRoomActivity.this, memberList,roomName,false,false,""));
	}
	
	/**
	 * 获取页面元素对象
	 */
	private void initViewObject() {
		tv_room_member_count = (TextView) findViewById(R.id.tv_room_member_count);
		gv_room_members = (GridView) findViewById(R.id.gv_room_members);
		re_room_QRCode =(RelativeLayout) findViewById(R.id.re_room_QRCode); // 二维码
		re_room_add = (RelativeLayout) findViewById(R.id.re_room_add); // 申请加入按钮
		
		
		//话题
		re_room_theme.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ApplyJoinRoomActivity.this,RoomTopicActivity.class);
				intent.putExtra("roomName", roomName);
				startActivity(intent);
			}
		});
		
		// 群二维码
		re_room_QRCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ApplyJoinRoomActivity.this,RoomQrCodeActivity.class);

				Bundle b = new Bundle();
				b.putSerializable("room", room);
				intent.putExtras(b);
				startActivity(intent);
				
			}
		});
	}
	
	public void loadRoomData() {
		new Thread(){
			public void run() {
				// No request is made without a room name, and nothing is posted.
				if(StringUtils.isEmpty(roomName)){
					return;
				}
				JSONObject json = RoomPage.getRoomAndMembersByRoomId(roomName);
				if(json!=null){
					// Only an explicit result of 0 stops the load. A reply without a result field
					// is still parsed.
					if(json.getInteger("result")!=null && json.getInteger("result")==0){
						return;
					}
					room = JSON.toJavaObject(json.getJSONObject("room"), OfMucRoom.class);

					JSONArray userList = json.getJSONArray("userList");
					// Each load fills a fresh local list and publishes it whole before message 1
					// is sent.
					List<ExUserInfoBean> list = new ArrayList<ExUserInfoBean>();
					for(int i =0;i<userList.size();i++){
						ExUserInfoBean temp= JSON.toJavaObject(userList.getJSONObject(i), ExUserInfoBean.class);
						list.add(temp);
					}
					memberList = list;
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	};

	@Override
	protected void onResume() {
		// Reloading on every resume refreshes members after returning from other screens. The
		// first call follows onCreate.
		loadRoomData();
		super.onResume();
	}

	public void back(View v) {
		finish();
	}

	private void initRoomToggle(final String roomname) {
		new Thread() {
			@SuppressWarnings("static-access")
			public void run() {
				try {
					RoomSettingToggle roomSetting = RoomSettingPage
							.getRoomSettingStatus(roomname);
					Message msg = handler.obtainMessage();

					msg.what = 2;
					Bundle data = new Bundle();
					data.putSerializable("roomSetting", roomSetting);
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = -1;
					// The exception message becomes the toast text, and it may be null.
					data.putString("reason", e.getMessage());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
}
