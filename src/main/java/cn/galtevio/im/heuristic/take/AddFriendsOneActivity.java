/*
 * Lists the friend requests for the current user, with a swipe action to delete one. Each onResume
 * reloads the list on a worker thread using transcode 4002 and posts the parsed requests as what
 * 1. The handler refills frList and builds a new adapter and swipe menu around it. The delete
 * action hands that same handler to FriendService, where what 0 starts another reload and -1 shows
 * the reason text from the message bundle.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.FriendOrRoomRequestAdapter;
import cn.galtevio.im.heuristic.bean.FriendRequest;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.FriendService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddFriendsOneActivity extends Activity {

	private SwipeMenuListView lv_new_friend_list;
	private FriendOrRoomRequestAdapter frAdapter;
	private List<FriendRequest> frList;
	private FriendService fService;
	Handler handler = new Handler() {

		// 接收子线程
		@Override
		public void handleMessage(Message msg) {
			// 获取数据
			Bundle data = msg.getData();
			// Case -1 reads "reason" from the bundle, and a missing or empty reason shows nothing.
			switch (msg.what) {
			case -1:
				// 此处提示界面出错
				String reason = data.getString("reason");
				if (StringUtils.isNotEmpty(reason)) {
					Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				}
				break;
			// 刷新列表
			case 0:
				refreshFriendRequestList();
				break;
			case 1:
				// The adapter and swipe menu are rebuilt on every load and bound to frList,
				// which is refilled here from the list the worker loaded.
				frList.clear();
				// msg.obj is the list built by the worker in refreshFriendRequestList.
				frList.addAll((List<FriendRequest>) msg.obj);
				frAdapter = new FriendOrRoomRequestAdapter(AddFriendsOneActivity.this, frList);
				lv_new_friend_list.setAdapter(frAdapter);
				SwipeMenuCreator creator = new SwipeMenuCreator() {

					@Override
					public void create(SwipeMenu menu) {
						SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
						deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
						deleteItem.setWidth(dp2px(90));
						deleteItem.setIcon(R.drawable.ic_delete);
						menu.addMenuItem(deleteItem);

					}
				};
				// 设置滑动菜单
				lv_new_friend_list.setMenuCreator(creator);
				lv_new_friend_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
						// The position lines up with frList because the adapter was just built
						// from that list.
						FriendRequest fr = frList.get(position);
						switch (index) {
						// Index 0 is the only item, the delete button added by the creator above.
						case 0:
							fService.removeFriendRequest(fr.getFromId(), fr.getToId(), handler);
							break;
						default:
							break;
						}
						return false;
					}
				});
				lv_new_friend_list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

					@Override
					public void onSwipeStart(int position) {
					}

					@Override
					public void onSwipeEnd(int position) {

					}
				});
				break;
			}
		}
	};

	/**
	 * Converts using the screen density, e.g. 90dp becomes 180 px at density 2.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		// Created here because onCreate runs before the first onResume reload needs the list.
		frList = new ArrayList<FriendRequest>();
		fService = new FriendService();
		lv_new_friend_list = (SwipeMenuListView) findViewById(R.id.lv_new_friend_list);
	}

	private void refreshFriendRequestList() {
		new Thread() {
			@Override
			public void run() {
				// Results are collected into a new list and handed to the main thread. If the
				// result is not "1", no message is posted and the old adapter keeps showing the
				// previous list.
				final List<FriendRequest> loaded = new ArrayList<FriendRequest>();
				JSONObject param = new JSONObject();
				param.put("transcode", 4002);
				param.put("username", SystemInit.getCurrentUsername());
				JSONObject ret = RetrofitTools.dataTrans(param.toJSONString());
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				boolean success = "1".equals(ret.getString("result"));
				if (success) {
					JSONArray dl = ret.getJSONArray("dataList");
					for (int i = 0; i < dl.size(); ++i) {
						JSONObject obj = (JSONObject) dl.get(i);
						FriendRequest fr = JSON.toJavaObject(obj, FriendRequest.class);
						// createTime arrives as an object holding epoch milliseconds under "time",
						// and it replaces whatever toJavaObject set.
						fr.setCreateTime(new Date(obj.getJSONObject("createTime").getLong("time")));
						loaded.add(fr);
					}
					msg.what = 1;
					msg.obj = loaded;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_friends_one, menu);
		return true;
	}

	@Override
	protected void onResume() {
		// Reloads on the first show and again each time the user returns to this screen.
		refreshFriendRequestList();
		super.onResume();
	}

	/**
	 * Closes the screen.
	 */
	public void back(View v) {
        finish();
    }
}
