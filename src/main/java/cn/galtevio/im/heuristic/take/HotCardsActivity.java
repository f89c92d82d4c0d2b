/*
 * Shows hot cards page by page and fetches more when the user scrolls to the bottom. Each fetch
 * runs on a fresh thread from getThread, which requests page pageindex+1 of size 20 and hands the
 * first page over by assigning homeCardList (what=1) and later pages through msg.obj (what=2); the
 * handler increments pageindex on the main thread in both cases. isAll stops further fetches once
 * the server returns no list, an empty list or a short page. getHotCardsFromServer refuses to
 * start while a load thread is alive or a page message is still queued, so each request reads a
 * pageindex that already counts the previous page.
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

import cn.galtevio.im.heuristic.adapter.HotCardAdapter;
import cn.galtevio.im.heuristic.bean.PublisherCardBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HotCardsActivity extends Activity{
	private ListView lv_hot_card_list;
	private List<PublisherCardBean> homeCardList;
	private HotCardAdapter hotCardAdapter;
	private String username;
	private Thread loadThread;
	/**
	 * Used both as the requested page size and as the threshold that marks a short, final page.
	 */
	private final int pagesize = 20;
	private boolean isAll = false;//save server is all data.
	/**
	 * Number of pages already applied on the main thread; 0 means none, and the server numbers
	 * pages from 1.
	 */
	private Integer pageindex = 0;
	/**
	 * Set while onScroll is running its checks and cleared on every way out of them.
	 */
	private boolean isScroll;
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case -1:
				Toast.makeText(HotCardsActivity.this.getApplicationContext(),""+msg.obj,Toast.LENGTH_LONG).show();
				break;
			case 1:
				pageindex += 1;
				hotCardAdapter = new HotCardAdapter(HotCardsActivity.this, homeCardList);
				lv_hot_card_list.setAdapter(hotCardAdapter);
				// The scroll listener is attached only once the first page is bound, so scrolling
				// cannot request page 2 before page 1 exists.
				lv_hot_card_list.setOnScrollListener(new ListScrollListener());
				break;
			case 2:
				pageindex += 1;
				// The worker thread passes the new page in msg.obj. It is appended to homeCardList
				// here, and the adapter is handed that same list.
				homeCardList.addAll((List<PublisherCardBean>) msg.obj);
				hotCardAdapter.setUtList(homeCardList);
				break;
			}
		};
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_card);
		username = SystemInit.getCurrentUsername();
		initView();
	}

	/**
	 * init view, and data.
	 */
	private void initView(){
		lv_hot_card_list = (ListView)findViewById(R.id.lv_hot_card_list);
		// An unstarted Thread reports isAlive as false, so the first call to getHotCardsFromServer
		// passes its busy check.
		loadThread = new Thread();
		getHotCardsFromServer();
	}
	
	/**
	 * A new Thread is built for every load because a Java Thread cannot be started twice.
	 */
	private Thread getThread(){
		return new Thread(){
			@Override
			public void run() {
				JSONObject reqParams = new JSONObject();
				reqParams.put("transcode", 10001);
				reqParams.put("username", username);
				reqParams.put("pageNo",pageindex + 1);//1 is server start page.
				reqParams.put("pageSize", pagesize);
				JSONObject jo = RetrofitTools.dataTrans(reqParams.toJSONString());
				Log.i("HotCardsActivity", "HotCardsActivity Result:" + jo);
				// Any result other than 1 ends the thread with no message and leaves isAll
				// unchanged.
				if(jo.getInteger("result") == 1){
					Message msg = new Message();
					if(jo.getJSONArray("dataList") == null){
						isAll = true;
						return;
					}
					List<PublisherCardBean> temp = new ArrayList<PublisherCardBean>();
					//Import data source
					JSONArray array = jo.getJSONArray("dataList");
					for(int i = 0;i < array.size();i++){
						PublisherCardBean info = JSON.toJavaObject(array.getJSONObject(i), PublisherCardBean.class);
						temp.add(info);
					}
					if(temp.isEmpty()){
						isAll = true;
						return;
					}
					//if only exists data less 20,this is all.
					if(temp.size() < pagesize){
						isAll = true;
					}
					// pageindex is 0 only until the first page is applied, so that page replaces
					// homeCardList and creates the adapter, while later pages are appended by the
					// handler.
					if(pageindex == 0 && !temp.isEmpty()){
						homeCardList = temp;
						msg.what = 1;
						handler.sendMessage(msg);
					}else if(!temp.isEmpty()){
						msg.obj = temp;
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}
			}
		};
	}
	
	/**
	 * Loads the next page of hot cards unless everything is loaded or a load is running.
	 */
	private void getHotCardsFromServer(){
		if(isAll){
			return;
		}
		// Example: if the user reaches the bottom while page 2 is loading, the alive thread blocks
		// a second request; if the thread has ended but what=2 is still queued, hasMessages blocks
		// it.
		if(loadThread != null && loadThread.isAlive() || handler.hasMessages(1) || handler.hasMessages(2)){
			return;
		}
		Log.i("getTopicsFromServer", "pageIndex： "+pageindex);
		loadThread = getThread();
		loadThread.start();
	}

	public void back(View v){
		this.finish();
	}
	
	/** ListView滑动监听 */
	private class ListScrollListener implements AbsListView.OnScrollListener {

		private long lastScrollTime = 0L;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {	
			if(isScroll){
				return;
			}
			isScroll = true;
			if (firstVisibleItem == 0) {
				Log.i("onScroll", "滑到顶部");
			} 
			// Example: with 20 items, first visible 10 and 8 visible, 18 < 20 so nothing loads;
			// with first visible 12, 20 is not below 20 and loading proceeds.
			if(firstVisibleItem + visibleItemCount < totalItemCount){
				isScroll = false;
				Log.i("tag","1");
				return;
			}else{
				Log.e("onScroll", "滑到底部");
			}
			// Once more than 5 pages are applied scrolling stops loading, so at most 6 pages, 120
			// cards, are shown.
			if(pageindex > 5){
				isScroll = false;
				Log.i("tag","2");
				return;
			}
			
			// A zero time means the bottom has not been reached before, so the first bottom hit
			// loads at once and records the time.
			if(lastScrollTime == 0){
				lastScrollTime = System.currentTimeMillis();
				Log.i("tag","3");
				getHotCardsFromServer();
				
			}else{
				long scrollSpaceTime = System.currentTimeMillis() - lastScrollTime;
				Log.i("tag","4");
				// Bottom hits within 100 ms of the last recorded one do not call
				// getHotCardsFromServer; they post a what=7 message instead.
				if(scrollSpaceTime > 100){
					Log.i("tag","5");
					lastScrollTime = System.currentTimeMillis();
					getHotCardsFromServer();
				}else{
					Message msg = new Message();
					msg.what = 7;
					handler.sendMessage(msg);
				}
			}
			// Cleared so the next onScroll event is evaluated again.
			isScroll = false;
				
		}

	}
}
