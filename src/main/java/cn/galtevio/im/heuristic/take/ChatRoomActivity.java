/*
 * Shows the current user's chat rooms in a list, with the rooms they administer placed first. A
 * worker thread fetches the room array through RoomPage.getMyAllRoom and turns each entry into a
 * Room. It posts the list to handler, which calls loaddata on the main thread to build the
 * adapter. The load runs from onCreate and again from each onResume, and the static instance
 * points at the live activity until it is destroyed.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.adapter.ChatRoomAdapter;
import cn.galtevio.im.heuristic.bean.Room;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomActivity extends Activity {

	private ListView groupListView;
	private ChatRoomAdapter groupAdapter;
	TextView l_grouphead,takel_grouphead;

	private String username;
	public static ChatRoomActivity instance;

	/**
	 * This is the looper of the thread that builds the activity, the main thread, so handleMessage
	 * and the ListView update run there and not on the worker.
	 */
	Looper looper=Looper.myLooper();
	Handler handler=new Handler(looper){
		@Override
		public void handleMessage(final  Message msg) {
			if(msg.what==1) {
				List<Room> roomlist = (List<Room>) msg.obj;
				loaddata(roomlist);
			}
		}
	};
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_chat_room);
		instance = this;
		groupListView = (ListView) findViewById(R.id.groupListView);
		ImageView searchView = (ImageView) findViewById(R.id.iv_search);
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatRoomActivity.this, SearchActivity.class);
				startActivity(intent);
			}}
		);
		ImageView addView = (ImageView) findViewById(R.id.iv_add);
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(ChatRoomActivity.this, CreatChatRoomActivity.class);
				startActivity(intent);
			}}
		);
		username = SystemInit.getCurrentUsername();
		loadview();
	}
	private void loadview() {
		new Thread(){
			@Override
			public void run() {
				JSONArray jsonlist=RoomPage.getMyAllRoom(username);
				List<Room> roomlist=new ArrayList<>();
				// A null array from the lookup still posts an empty list, which clears the rooms
				// on screen.
				if (jsonlist!=null){
					for (int i=0;i<jsonlist.size();i++){
						JSONObject obj=jsonlist.getJSONObject(i);
						Room room=new Room();
						room.setRoomid(obj.getString("roomid"));
						room.setRoomname(obj.getString("naturalname"));
						room.setName(obj.getString("name"));
						room.setAvatar(obj.getString("userIco"));
						room.setIsAdmin(obj.getInteger("isAdmin"));
						roomlist.add(room);
					}
				}
				Message message=handler.obtainMessage();
				message.obj=roomlist;
				message.what=1;
				handler.sendMessage(message);
			}
		}.start();
	}
	/**
	 * Splits the rooms into those with isAdmin == 1 and the rest, keeping the original order
	 * inside each part, then joins them with admin rooms first. For rooms A(0), B(1), C(0), D(1)
	 * the list becomes B, D, A, C, and the adapter is told that 2 leading rows are admin rooms.
	 */
	private void loaddata(List<Room> roomlist) {
		List<Room> adminlist=new ArrayList<>();
		List<Room> roomlist1=new ArrayList<>();
		for (Room room:roomlist){
			if (1==room.getIsAdmin()){
				adminlist.add(room);
			}else{
				roomlist1.add(room);
			}
		}
		List<Room> allList=new ArrayList<>();
		allList.addAll(adminlist);
		allList.addAll(roomlist1);
		groupAdapter = new ChatRoomAdapter(ChatRoomActivity.this, allList,adminlist.size());
		groupListView.setAdapter(groupAdapter);

	}
	@Override
	protected void onResume() {
		// On first launch this starts a second load right after the one in onCreate, and whichever
		// result arrives last sets the adapter.
		loadview();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points here, so a newer instance that
		// has already replaced it is kept.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void back(View v) {
		finish();
	}
}
