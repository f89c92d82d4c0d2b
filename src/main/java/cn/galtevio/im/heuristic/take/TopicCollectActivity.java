/*
 * Lists the user's collected topics in pages of 20. getCollectsFromServer starts a worker from
 * getThread, which requests page pageindex + 1, converts each entry, and posts either the first
 * page (what 1) or a further page (what 2) to the handler. The handler then raises pageindex, so
 * the next request asks for the following page. The scroll listener, attached only after the first
 * page arrives, calls getCollectsFromServer at the list bottom with a time throttle and a page
 * cap, and isAll stops further requests once a missing, empty or short page arrives.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.TopicCollectAdapter;
import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopicCollectActivity extends Activity {

	private ListView lv_topic_collectList;
	private TopicCollectAdapter adapter;
	private List<UserTopicBean> userTopicList;
	private String username;
	/**
	 * Page size sent to the server; it is also the threshold for detecting the last page.
	 */
	private final int pagesize = 20;
	private boolean isAll = false;
	/**
	 * Counts pages already delivered to the list; it rises only on the UI thread, in the handler.
	 */
	private Integer pageindex = 0;// 已加载的页数
	private Thread loadThread;
	/**
	 * Shared re-entry flag for onScroll; it is set while one call is being processed.
	 */
	private boolean isScroll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_collect);
		
		lv_topic_collectList = (ListView) findViewById(R.id.lv_topic_collectList);
		username = SystemInit.getCurrentUsername();
		pageindex = 0;
		isAll = false;
		// A thread that was never started reports isAlive false, so the first
		// getCollectsFromServer call passes its guard.
		loadThread = new Thread();
		getCollectsFromServer();
	}
	
	private Thread getThread() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				JSONObject object = new JSONObject();
				object.put("transcode", Integer.valueOf(3012));
				object.put("userName", username);
				// pageindex 0 requests page 1; after two delivered pages, it requests page 3.
				object.put("pageNo", (pageindex + 1));
				object.put("pageSize", pagesize);
				JSONObject result = RetrofitTools.dataTrans(object.toJSONString());
				Log.i("FragmentTopic", "getTopicsFromServer Result:" + result);
				if (result.getInteger("result").intValue() == 1) {
					Message msg = new Message();
					if (result.getJSONArray("dataList") == null) {
						isAll = true;
						return;
					}
					List<UserTopicBean> userTopicListTmp = new ArrayList<UserTopicBean>();
					JSONArray ja = result.getJSONArray("dataList");
					for (int i = 0; i < ja.size(); i++) {
						JSONObject jo = ja.getJSONObject(i);

						// 处理收藏时间 
						JSONObject collectTime = jo.getJSONObject("collectTime");
						// Each entry's collectTime is a nested object with epoch milliseconds in
						// time; it is removed before conversion and set back afterwards as a Date.
						Long time = collectTime.getLong("time");
						jo.remove("collectTime");
						UserTopicBean utBean = JSON.toJavaObject(jo, UserTopicBean.class);
						utBean.setCollectTime(new Date(time));
						
						
						userTopicListTmp.add(utBean);
					}
					// 判断是否是最后一页
					if (userTopicListTmp.isEmpty()) {
						isAll = true;
						return;
					}
					// A page shorter than 20 is the last one: 7 entries set isAll, yet they are
					// still shown.
					if (userTopicListTmp.size() < pagesize) {
						isAll = true;
					}
					// The first page is assigned to the list field on this worker thread before
					// the handler reads it; later pages travel in msg.obj.
					if (pageindex == 0 && !userTopicListTmp.isEmpty()) {
						// 初次刷新
						userTopicList = userTopicListTmp;
						// 告诉Handler刷新操作
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						// 再次刷新
						if (!userTopicListTmp.isEmpty()) {
							msg.obj = userTopicListTmp;
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}

				}
			}
		};
		return thread;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The adapter and scroll listener are created only here, so loading on scroll begins
			// once the first page is shown.
			case 1:
				// 第一次加载数据
				pageindex++;
				adapter = new TopicCollectAdapter(TopicCollectActivity.this, userTopicList);
				// 绑定到ListView上
				lv_topic_collectList.setAdapter(adapter);
				// 添加监听
				lv_topic_collectList.setOnScrollListener(new TopicCollectActivity.ListScrollListener());
				
				break;
			case 2:
				pageindex++;
				userTopicList.addAll((List<UserTopicBean>) msg.obj);
				// Appends to the list the adapter already holds, then hands the list back so the
				// adapter refreshes.
				adapter.setUtList(userTopicList);
				break;
			case -1:
				Toast.makeText(getApplicationContext(), "" + msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 到服务器获取数据
	 */
	private void getCollectsFromServer() {
		if (isAll) {
			return;
		}
		// Skips while a worker is running or its page message is still queued. pageindex rises
		// only when the handler processes that message, so starting earlier would request the same
		// page again.
		if((loadThread != null && loadThread.isAlive()) || handler.hasMessages(1) || handler.hasMessages(2)){
			return;
		}
		// 加载网络数据
		Log.i("getTopicsFromServer", "pageIndex： " + pageindex);
		loadThread = getThread();
		loadThread.start();
	}
	
	/**
	 * 监听当前listView是否滑动到底部自动加载更多数据
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {
		private long lastScrollTime = 0;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if (isScroll) {
				return;
			}
			isScroll = true;
			if(firstVisibleItem == 0){
				Log.i("onScroll", "滑到顶部");
			}
			// Bottom means the last visible item is the last item: first 12 plus 8 visible against
			// 20 total counts as the bottom.
			if (firstVisibleItem + visibleItemCount < totalItemCount) {
				isScroll = false;
				// 没滑到底部
				Log.i("tag", "1");
				return;
			} else {
				// 滑到底部
				Log.e("onScroll", "滑到底部");
				// 已加载超过5页时不再加载
				if (pageindex > 5) {
					isScroll = false;
					Log.i("tag", "2");
					return;
				}
				// The first bottom hit loads at once. Later hits load only if more than 100 ms
				// have passed since the last load attempt; otherwise a what 7 message is posted
				// instead.
				if (lastScrollTime == 0){
					lastScrollTime = System.currentTimeMillis();
					Log.i("tag", "3");
					getCollectsFromServer();
				}else{
					long illegalScrollTime = System.currentTimeMillis() - lastScrollTime;
					Log.i("tag", "4");
					if (illegalScrollTime > 100) {
						Log.i("tag", "5");
						lastScrollTime = System.currentTimeMillis();
						getCollectsFromServer();
					} else {
						Message msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				}
			}
			isScroll = false;

			
		}
	}
	
	public void back(View view) {
		finish();
	}
}
