/*
 * Shows the current user's cards as a paged list fetched from the server on worker threads, and
 * offers a dialog that submits a new card URL. Each fetch thread builds one page request from
 * pageindex and posts the result to the main-thread handler: what 1 replaces the list and builds
 * the adapter, what 2 appends to it, and what 3 (a successful add) resets to page zero and
 * reloads. pageindex, isAll and the loadThread/handler checks in getTopicsFromServer keep at most
 * one page request in flight. A pull-down refresh needs two steps: the touch listener flags a long
 * downward drag, and the scroll listener acts on that flag once the list rests at its top.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.CardAdapter;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 注释  ：我的卡片列表
 */
public class MyCardsActivity extends Activity {
	//当前页码
	private Integer pageindex;
	//每页数量
	private final int pagesize=20;
	/**
	 * Holds every loaded card in order; it is replaced on the first page, extended for later
	 * pages, and the same list is handed to the adapter.
	 */
	private List<UserCardBean> userCardList;
	//是否已加所有话题
	private boolean isAll=false;
	private Context context;
	private Thread loadThread;
	private CardAdapter cardAdapter;
	private ListView lv_topic_card_list;
	private AlertDialog dlg;
	private ImageView iv_add;
	private String username;
	/**
	 * Set on ACTION_DOWN and reset to -1 on ACTION_UP, so a release without a fresh press inside
	 * the list never counts as a drag.
	 */
	private float startY=0;
	/**
	 * Raised by the touch listener and cleared by the scroll listener after it starts the refresh.
	 */
	private boolean isMoveUp=false;
	/**
	 * Both flags come from the launching intent and are only passed through to CardAdapter.
	 */
	private boolean isShowContent;
	private boolean isChat;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShowContent = getIntent().getBooleanExtra("isShowContent", false);
		isChat = getIntent().getBooleanExtra("isChat", false);
		this.setContentView(R.layout.activity_my_card);
		// An unstarted thread is not alive, so it never blocks the first load in
		// getTopicsFromServer.
		this.loadThread=new Thread();
		initView();
	}
	
	private void initView() {
		username = SystemInit.getCurrentUsername();
		lv_topic_card_list=(ListView) this.findViewById(R.id.lv_topic_card_list);
		lv_topic_card_list.setOnScrollListener(new ListScrollListener());
		lv_topic_card_list.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action=event.getAction();
				switch (action) {
				case android.view.MotionEvent.ACTION_DOWN:
					startY = event.getY();
					System.out.println(startY);
					break;
				case android.view.MotionEvent.ACTION_UP:
					System.out.println(event.getY()+" : "+startY);
					if(startY >0){//如果初始值在滚动窗内
						// Y grows downward, so this is a downward drag; for example, a press at
						// 200 and a release at 550 gives 350 > 300 and flags a refresh.
						if((event.getY()-startY) >300 ){
							isMoveUp=true;
						}
					}
					startY = -1;
					break;
				default:
					break;
				}
				
				// Returning false leaves the event unconsumed, so the ListView still scrolls
				// normally.
				return false;
			}
		});
		iv_add = (ImageView) this.findViewById(R.id.iv_add);
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog();
			}
		});
		// pageindex is zero-based; the request sends pageindex + 1.
		pageindex=0;//默认为第0页
		isAll=false;//默认非所有话题
		getTopicsFromServer();		
	}
	
	protected void alertDialog() {
		// The dialog is shown first, and then its window content is replaced by the custom input
		// layout.
		dlg = new AlertDialog.Builder(MyCardsActivity.this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		// 设置窗口的内容页面,alert_add_group_dialog.xml文件中定义view内容
		window.setContentView(R.layout.alert_add_group_dialog);
		// 设置输入法显示模式
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Clearing this flag lets the EditText inside the custom layout bring up the soft
		// keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		final EditText et_group_name = (EditText) window.findViewById(R.id.et_group_name);
		Button bt_confirm_add_group = (Button) window.findViewById(R.id.bt_confirm_add_group);
		Button bt_cancle_add_group = (Button) window.findViewById(R.id.bt_cancle_add_group);
		TextView title=(TextView)window.findViewById(R.id.title);
		title.setText("添加卡片URL");
		// 取消按钮
		bt_cancle_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();// 关闭dialog
			}
		});
		
		
		bt_confirm_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();// 关闭dialog
				// An empty or whitespace-only URL closes the dialog without sending anything.
				final String cardURL = et_group_name.getText().toString().trim();
				if(StringUtils.isEmpty(cardURL)){
					dlg.cancel();
					return;
				}
				
				new Thread() {
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						// Only a result of "1" posts what 3 to trigger a reload; any other result
						// posts nothing.
						jsonObject.put("transcode", 3016);
						jsonObject.put("cardURL", cardURL);
						jsonObject.put("username", username);
						JSONObject rejsonObject = RetrofitTools.dataTrans(jsonObject.toJSONString());
						Message msg=new Message(); 
						if(StringUtils.isEmpty(rejsonObject.toJSONString())){
							
						}else {
							String resultStr = rejsonObject.getString("result");
							if ("1".equals(resultStr)) {
								msg.what=3;
								handler.sendMessage(msg);
							}
						}
					}
				}.start();
				
				
			}
		});
	}

	/**
	 * Returns a new Thread on each call because a finished Thread cannot be started again.
	 */
	private Thread getThread() {
		return new Thread(){
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("transcode", 3003);
				jsonObject.put("userName", username);
				// With pageindex 0 this requests pageNo 1; the literal 20 matches pagesize.
				jsonObject.put("pageNo", pageindex+1);
				jsonObject.put("pageSize", 20);
				JSONObject rejsonObject = RetrofitTools.dataTrans(jsonObject.toJSONString());
					Log.i("AddTopicCardActivity", "MyCardsActivity Result:" + rejsonObject);
				if (rejsonObject.getInteger("result") == 1) {
					Message msg2=new Message(); 
					JSONArray jsonArray = rejsonObject.getJSONArray("dataList");
					if (jsonArray == null) {
						isAll = true;
						return;
					}
					List<UserCardBean> mycards = new ArrayList<UserCardBean>();
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						// createTime arrives as an object holding epoch milliseconds in "time"; it
						// is removed before bean mapping and then set as a Date.
						Long time = jsonObject2.getJSONObject("createTime").getLong("time");
						jsonObject2.remove("createTime");
						UserCardBean userCard = JSON.toJavaObject(jsonObject2, UserCardBean.class);
						userCard.setCreateTime(new Date(time));
						mycards.add(userCard);
					}
					if(mycards.isEmpty()){
						isAll = true;
						return ;
					}
					
					// A short page, such as 12 cards when 20 were requested, marks the end of the
					// data but is still delivered.
					if(mycards.size()<pagesize){
						isAll=true;
					}
					
					// On the first page the list field is assigned here on the worker thread,
					// before what 1 is posted.
					if(pageindex==0 &&!mycards.isEmpty()){
						userCardList = mycards;
						msg2.what=1;
						handler.sendMessage(msg2);
					}else if(!mycards.isEmpty()){
						msg2.obj = mycards;
						msg2.what=2;
						handler.sendMessage(msg2);
					}
				}
				
			}
		};
	}

	/*
	 * 滚动事件监听
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				//到底部加载更多
				if (lv_topic_card_list.getLastVisiblePosition() == lv_topic_card_list.getCount() - 1) {
					getTopicsFromServer();
				}
				//到顶部 加载话题
				if(lv_topic_card_list.getFirstVisiblePosition()==0){
					// This only fires for a drag that the touch listener flagged; the list
					// restarts from page zero.
					if(isMoveUp){
						//下拉刷新
						//加载前20个
						isAll=false;
						pageindex=0;
						getTopicsFromServer();	
						isMoveUp=false;
					}
				}
			}
			
		}

	}

	/**
	 * Created during construction on the main thread, so the handler uses that thread's looper and
	 * may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			//添加卡片后重新加载列表
			case 3:
				isAll=false;
				pageindex=0;
				isAll=false;//默认非所有话题
				getTopicsFromServer();	
				break;
			//第一页加载完成
			case 1:
				pageindex++;
				cardAdapter = new CardAdapter(MyCardsActivity.this,userCardList,isShowContent,isChat);
				lv_topic_card_list.setAdapter(cardAdapter);
				//添加滚动事件监听
				lv_topic_card_list.setOnScrollListener(new ListScrollListener());
				break;
			case 2:
				pageindex++;
				// Appends the page from msg.obj and pushes the grown list back to the adapter.
				userCardList.addAll((List<UserCardBean>) msg.obj);
				cardAdapter.setUtList(userCardList);
				break;
			case -1:
				// Shows msg.obj as a long toast.
				Toast.makeText(getApplicationContext(), msg.obj+"", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	

	/*
	 * 加载话题
	 */
	private void getTopicsFromServer() {
		if (isAll) {
			return;
		}
		// A queued what 1 or 2 message means pageindex has not advanced yet, so starting now would
		// fetch the same page again.
		if(loadThread!=null && loadThread.isAlive() || handler.hasMessages(1) || handler.hasMessages(2)){
			return;
		}
		Log.i("getTopicsFromServer", "pageIndex： "+pageindex);
		loadThread = this.getThread();
		loadThread.start();
		
	}
	
	
	/**
	 * Closes the screen; the View parameter matches the click-handler signature.
	 */
	public void back(View view){
		this.finish();
	}
}
