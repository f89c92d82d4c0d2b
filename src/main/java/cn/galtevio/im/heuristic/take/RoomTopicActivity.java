/*
 * Shows one chat room's name, a grid of up to nine member avatars and a paged list of its topics.
 * onCreate reads roomName from the intent and starts two background threads, one for the room and
 * its members and one for the first topic page. Both post Messages to handler, which updates the
 * views on the main thread: 1 means members loaded, 2 means the first page arrived, 3 means a
 * later page arrived, and -1 means an error toast. After the first page, the scroll listener
 * requests further pages when the last row is visible, until isAll is set or the page limit is
 * reached.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.RoomAvatarAdapter;
import cn.galtevio.im.heuristic.adapter.RoomTopicAdapter;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.UserInfo;
import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RoomTopicActivity extends Activity {

	private TextView tv_nature_name;
	private GridView gv_room_avatar;
	private ListView lv_room_topic_list;
	private RoomTopicAdapter roomTopicAdapter;
	private String roomName;
	private OfMucRoom room;
	private List<UserInfo> memberList;
	private List<UserTopicBean> utList;

	private final int pagesize = 20;
	/**
	 * Set when a page is empty, missing or shorter than pagesize; after that
	 * getRoomTopicFromServer returns early.
	 */
	private boolean isAll = false; 
	/**
	 * Counts pages already handed to the list and changes only in the handler, so a request sends
	 * pageindex + 1; after the first page it is 1 and the next request asks for pageNo 2.
	 */
	private Integer pageindex = 0;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1){
				loadRoomBaseData();
			}
			if (msg.what==2) {
				// The adapter and the scroll listener are attached only once the first page
				// exists, so scroll-driven loads cannot start before utList is set.
				pageindex ++ ;
				roomTopicAdapter = new RoomTopicAdapter(RoomTopicActivity.this, utList);
				lv_room_topic_list.setAdapter(roomTopicAdapter);
				lv_room_topic_list.setOnScrollListener(new ListScrollListener());
			}
			if (msg.what==3) {
				pageindex ++ ;
				// Appends to the list that message 2 installed, so message 2 must have been
				// handled first.
				utList.addAll((List<UserTopicBean>) msg.obj);
				roomTopicAdapter.setUtList(utList);
			}
			if(msg.what==-1){
				Bundle data = msg.getData();
				Toast.makeText(getApplicationContext(), data.getString("reason"), Toast.LENGTH_LONG).show();
			}
		}
	};
	private Thread loadThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_topic);
		initView();
		Intent intent = getIntent();
		this.roomName = intent.getStringExtra("roomName");
		getRoomMembersFromServer();
		// An unstarted Thread is never alive, so the first request passes the in-flight check
		// while loadThread is not null.
		loadThread = new Thread();
		getRoomTopicFromServer();
	}


	protected void loadRoomBaseData() {
		if (room!=null) {
			tv_nature_name.setText(""+room.getNaturalname());
		}

		if (memberList != null&&!memberList.isEmpty()) {
			int size = memberList.size();
			// The avatar cell size is a fraction of the grid width. For example, a width of 300
			// with four members gives 2 columns and cells of 150.
			int gvWidth = gv_room_avatar.getMeasuredWidth();
			int column = 1;
			int gvhmax = 0;
			if(size==1){
				gvhmax = gvWidth;
				column=1;
				gv_room_avatar.setNumColumns(column);
			}
			if(size>=2&&size<=4){
				gvhmax = gvWidth / 2;
				column=2;
				gv_room_avatar.setNumColumns(column);
			}
			if(size>=5){
				gvhmax = gvWidth / 3;
				column=3;
				gv_room_avatar.setNumColumns(column);
			}
			List<UserInfo> cmlist=new ArrayList<UserInfo>();
			// At most nine avatars are shown, which fills the three-column layout as three rows.
			if (memberList.size()>9) {
				cmlist = memberList.subList(0, 9);
			}else{
				cmlist.addAll(memberList);
			}
			RoomAvatarAdapter rooMemberAdapter = new RoomAvatarAdapter(this,cmlist, gvhmax);
			gv_room_avatar.setAdapter(rooMemberAdapter);
		}
	}
	private void initView() {
		this.gv_room_avatar =  (GridView) findViewById(R.id.gv_room_avatar);
		this.tv_nature_name = (TextView) findViewById(R.id.tv_nature_name);
		this.lv_room_topic_list = (ListView) findViewById(R.id.lv_room_topic_list);
	}

	private void getRoomMembersFromServer() {
		if (StringUtils.isEmpty(roomName)) {
			return;
		}
		new Thread(){
			@Override
			public void run() {
				JSONObject obj= RoomPage.getRoomAndMembersByRoomId(roomName);
				Message message = handler.obtainMessage();
				// With no response, no message is sent and the header stays empty.
				if (obj==null) {
					return;
				}
				room = JSON.toJavaObject(obj.getJSONObject("room"), OfMucRoom.class);
				JSONArray cardList = obj.getJSONArray("userList");
				memberList = new ArrayList<UserInfo>();
				for (int i = 0; i < cardList.size(); i++) {
					UserInfo member = JSON.toJavaObject(cardList.getJSONObject(i), UserInfo.class);
					memberList.add(member);
				}
				message.what=1;
				handler.sendMessage(message);
			}
		}.start();
	}


	private boolean isScroll;
	private void getRoomTopicFromServer() {
		if (StringUtils.isEmpty(roomName)) {
			return;
		}
		if(isAll){
			return;
		}
		// Skips the request while one is running, or while a page is queued but not yet applied.
		// Until it is applied, pageindex has not advanced and the same page would be fetched
		// again.
		if(loadThread!=null&&loadThread.isAlive()||handler.hasMessages(2)||handler.hasMessages(3)){
			return;
		}
		Log.i("getTopicsFromServer", "pageIndex： "+pageindex);
		loadThread = getThread();
		loadThread.start();
	}
	private Thread getThread() {
		return new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				json.put("transcode", 3005);
				json.put("userName", roomName);
				json.put("isRoom", 1);
				json.put("pageNo", pageindex + 1);
				json.put("pageSize", pagesize);

				JSONObject dataTrans = RetrofitTools.dataTrans(json.toJSONString());
				Message message = handler.obtainMessage();
				// A missing response or result 0 shows a fixed failure toast and sends no page.
				if (dataTrans==null||dataTrans.getInteger("result")==0) {
					message.what=-1;
					Bundle data = new Bundle();
					data.putString("reason","群主题加载失败");
					message.setData(data);
					handler.sendMessage(message);
					return;
				}
				if (dataTrans.getInteger("result")==1) {
					Message msg = new Message();
					// A response without dataList ends paging and sends no message.
					if (dataTrans.getJSONArray("dataList") == null) {
						isAll  = true;
						return;
					}
					JSONArray topics = dataTrans.getJSONArray("dataList");

					List<UserTopicBean> utList= new ArrayList<UserTopicBean>();
					for (int i = 0; i < topics.size(); i++) {
						JSONObject usertopic = topics.getJSONObject(i);
						// shareTime arrives as an object whose time field holds epoch
						// milliseconds. It is removed before mapping and set on the bean as a
						// Date.
						JSONObject shareTime = usertopic.getJSONObject("shareTime");
						Long time = shareTime.getLong("time");
						
						usertopic.remove("shareTime");
						UserTopicBean bean = JSON.toJavaObject(usertopic, UserTopicBean.class);
						bean.setShareTime(new Date(time));
						utList.add(bean);
					}
					if(utList.isEmpty()){
						isAll  = true;
						return;
					}
					// A short page, for example 13 of 20, is still shown but marks the end.
					if (utList.size()<pagesize) {
						isAll  = true;
					}
					// The first page is passed through the activity field and later pages through
					// msg.obj.
					if(pageindex==0&&!utList.isEmpty()){
						RoomTopicActivity.this.utList = utList;
						msg.what=2;
						handler.sendMessage(msg);
					}else{
						if(!utList.isEmpty()){
							msg.obj = utList;
							msg.what=3;
							handler.sendMessage(msg);
						}
					}
				}
			}
		};
	}

	private class ListScrollListener implements AbsListView.OnScrollListener{
		private long lastScrollTime = 0L;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// isScroll is a reentrancy guard that every return path resets.
			if(isScroll){
				return;
			}
			isScroll=true;
			if (firstVisibleItem == 0) {
				Log.e("onScroll", "滑到顶部");
			}
			// Not at the bottom yet. For example, first 0, visible 8 and total 20 gives 8 < 20, so
			// it returns.
			if (firstVisibleItem + visibleItemCount < totalItemCount ) {
				isScroll=false;
				return;
			}
			Log.e("onScroll", "滑到底部");

			// Loads stop once pageindex passes 5, so at most six pages of 20, or 120 topics, are
			// fetched.
			if(pageindex>5){
				isScroll=false;
				return;
			}
			// Requests closer than 100 ms after the previous one are ignored.
			if (lastScrollTime == 0) {
				lastScrollTime = System.currentTimeMillis();
				getRoomTopicFromServer();
			} else if (System.currentTimeMillis() - lastScrollTime > 100) {
				lastScrollTime = System.currentTimeMillis();
				getRoomTopicFromServer();
			}

			isScroll=false;
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it closes the screen.
	 */
	public void back(View v){
		this.finish();
	}
}
