/*
 * Lists the current user's chat rooms, with admin rooms first, so that a user card passed in the
 * launching Intent can be reposted to one of them. onCreate builds a UserCardBean from the
 * "cardId" and "cardTitle" extras and reads "myInfo". It then loads the rooms on a worker thread,
 * and the handler passes the rooms, the card, myInfo and the count of admin rooms to
 * RepostRoomAdapter. The search and add icons of the shared layout are hidden.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.galtevio.im.heuristic.adapter.RepostRoomAdapter;
import cn.galtevio.im.heuristic.bean.Room;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChooseRepostRoomActivity extends Activity {

	private ListView groupListView;
	private RepostRoomAdapter groupAdapter;
	private UserCardBean userCardBean=new UserCardBean();
	private UserInfoBean myInfo=new UserInfoBean();

	private String username;
	public static ChooseRepostRoomActivity instance;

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
		String cardId = getIntent().getStringExtra("cardId");
		String cardTitle = getIntent().getStringExtra("cardTitle");
		// Replaces the empty bean created at field initialization with the caller's object, and
		// the cast needs "myInfo" to hold a UserInfoBean.
		myInfo=(UserInfoBean) getIntent().getSerializableExtra("myInfo");
		// cardId must be a decimal long string: a missing extra or non-numeric text throws
		// NumberFormatException and stops onCreate.
		userCardBean.setCardId(new Long(cardId));
		userCardBean.setCardTitle(cardTitle);
		groupListView = (ListView) findViewById(R.id.groupListView);
		ImageView searchView = (ImageView) findViewById(R.id.iv_search);
		searchView.setVisibility(View.GONE);
		ImageView addView = (ImageView) findViewById(R.id.iv_add);
		addView.setVisibility(View.GONE);
		username = SystemInit.getCurrentUsername();
		loadview();
	}
	private void loadview() {
		new Thread(){
			@Override
			public void run() {
				JSONArray jsonlist=RoomPage.getMyAllRoom(username);
				List<Room> roomlist=new ArrayList<>();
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
	 * For rooms A(0), B(1), C(1) the list becomes B, C, A, and the adapter is told that the first
	 * 2 rows are admin rooms.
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
		groupAdapter = new RepostRoomAdapter(ChooseRepostRoomActivity.this, allList,userCardBean,myInfo,adminlist.size());
		groupListView.setAdapter(groupAdapter);
	}
	@Override
	protected void onResume() {
		// Reloads on each resume, so the list is rebuilt whenever the screen returns; on first
		// launch this repeats the load started in onCreate.
		loadview();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points at this activity.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void back(View v) {
		finish();
	}
}
