/*
 * Shows a paged list of topics for the current user, loading 10 topics per request on a worker
 * thread. The first page replaces the list and creates a new adapter. Later pages are appended
 * when the list is scrolled to the end. A downward drag followed by an idle stop at the top
 * reloads from page 1, as do un-hiding the fragment and returning from the add-topic screen with
 * isAdded set. loadThread holds the current request. A worker that finds it has been replaced
 * drops its result. Messages 8 and 7 show and hide the progress bar around each request.
 */
package cn.galtevio.im.heuristic.take;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.TopicAdapter;
import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentTopic extends Fragment {
	/**
	 * These static fields are shared by every instance and overwritten by each onActivityCreated.
	 */
	private static ListView lv_topic_list;
	protected static final int REQUEST_ADD_TOPIC = 0;
	private TopicAdapter topicAdapter;
	private List<UserTopicBean> userTopicList;
	private final int pageSize = 10;
	// 是否加载完成，无更多数据
	private boolean isAll = false;
	/**
	 * Counts the pages already applied to the list. The handler increments it for each page it
	 * adds, and resetting it to 0 means the next load replaces the whole list.
	 */
	private Integer pageindex = 0;
	private static Context context;
	private static String username;
	private volatile Thread loadThread;
	private ProgressBar progressBar;
	/**
	 * Y of the last ACTION_DOWN. It is set to -1 after each ACTION_UP, so the drag check needs a
	 * fresh touch-down.
	 */
	private float startY = 0;
	private MyActivityResult activityResultListener;
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// After the first page, pageindex becomes 1. The scroll listener is attached only
				// here, so end-of-list paging cannot start before a first page has arrived.
				pageindex++;
				topicAdapter = new TopicAdapter(context,
						userTopicList);
				lv_topic_list.setAdapter(topicAdapter);
				lv_topic_list
						.setOnScrollListener(new ListScrollListener());
				break;
			case 2:
				pageindex++;
				// Appends the new page to the shared list and passes that list back to the
				// existing adapter.
				userTopicList.addAll((List<UserTopicBean>) msg.obj);
				topicAdapter
						.setUtList(userTopicList);
				break;
			case 8:
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				break;
			case 7:
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				break;
			case -1:
				Toast.makeText(getActivity().getApplicationContext(),
						msg.obj + "", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	/**
	 * Set when a touch ends more than 300 px below where it started. It is consumed by the next
	 * idle scroll state at the top of the list.
	 */
	private boolean isMoveUp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ComputerFragmentTopic--->onCreate",
				"ComputerFragmentTopic--->onCreate");
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("ConputerFragmentTopic--->onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_topic, container,
				false);
		return rootView;
	}

	@Override
	public void onStop() {
		System.out.println("ConputerFragmentTopic--->onStop");
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		username = SystemInit.getCurrentUsername();
		progressBar = (ProgressBar) getActivity().findViewById(
				R.id.pb_load_topic);
		lv_topic_list = (ListView) getActivity().findViewById(R.id.lv_topic_list);
		lv_topic_list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startY = event.getY();
					System.out.println(startY);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					System.out.println(event.getY() + " : " + startY);
					// For example, a touch-down at y=200 and a touch-up at y=550 gives 350 > 300,
					// which marks a reload. Returning false lets the list still scroll normally.
					if (startY > 0 && event.getY() - startY > 300) {
						isMoveUp = true;
					}
					startY = -1;
					break;
				default:
					break;
				}
				return false;
			}
		});
		ImageView iv_add = (ImageView) getView().findViewById(R.id.iv_add);
		iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddTopicActivity.class);
				startActivityForResult(intent, REQUEST_ADD_TOPIC);
			}
		});
		// An unstarted thread reports isAlive() as false, so the first getTopicsFromServer call
		// passes the running-load check.
		loadThread = new Thread();
		
	}

	private Thread getThread() {
		// The page index is captured when the thread is built, and pageNo is one-based: pageindex
		// 2 requests pageNo 3.
		final int page = pageindex;
		return new Thread() {
			@Override
			public void run() {
				JSONObject paramvalues = new JSONObject();
				paramvalues.put("transcode", 3002);
				paramvalues.put("userName", username);
				paramvalues.put("pageNo", (page + 1));
				paramvalues.put("pageSize", pageSize);
				// 发命令
				JSONObject jObject = RetrofitTools.dataTrans(paramvalues
						.toJSONString());
				Log.i("FragmentTopic", "getTopicsFromServer Result:"
						+ jObject);
				// A newer request has replaced this one, for example after a reload, so this
				// response is discarded without touching the list.
				if (loadThread != this) {
					return;
				}
				// 解析成功
				if (jObject != null && Integer.valueOf(1).equals(jObject.getInteger("result"))) {
					// 发送信息通知UI
					Message msg = new Message();
					// A missing dataList marks the list as complete and only hides the progress
					// bar.
					if (jObject.getJSONArray("dataList") == null) {
						isAll = true;
						handler.sendEmptyMessage(7);
						return;
					}
					List<UserTopicBean> list = new ArrayList<UserTopicBean>();
					JSONArray jsonArray = jObject.getJSONArray("dataList");
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject jtBean = jsonArray.getJSONObject(i);
						// The nested shareTime object is read as epoch milliseconds and removed
						// before mapping to the bean, and the Date is then set on the bean
						// separately.
						Long time = jtBean.getJSONObject("shareTime")
								.getLong("time");
						jtBean.remove("shareTime");
						UserTopicBean topicBean = JSON
								.toJavaObject(jtBean, UserTopicBean.class);
						topicBean.setShareTime(new Date(time));
						list.add(topicBean);
					}
					if (list.isEmpty()) {
						isAll = true;
					}
					// A page of fewer than 10 items is treated as the last one. For example, 7
					// items sets isAll, so scrolling to the end makes no further request.
					if (list.size() < 10) {
						isAll = true;
					}
					// Page 0 replaces userTopicList on this worker thread before posting message
					// 1. Later pages are handed to the handler and appended there, and empty pages
					// are not posted.
					if (page == 0) {
						userTopicList = list;
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						if (!list.isEmpty()) {
							msg.obj = list;
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
					handler.sendEmptyMessage(7);
				} else {
					// A failed or missing result only hides the progress bar and leaves isAll
					// unchanged, so a later scroll can try again.
					handler.sendEmptyMessage(7);
				}
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the add-topic request is handled. Its result goes to a freshly built listener that
		// reloads from page 1 when the returned intent carries isAdded=true.
		if (requestCode == REQUEST_ADD_TOPIC) {
			activityResultListener = getActivityResult(activityResultListener);
			activityResultListener.onActivityResult(
					REQUEST_ADD_TOPIC, resultCode, data);
		}
	}

	private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// 当前页面中最后一个item的position值
				int lastPosition = lv_topic_list.getLastVisiblePosition();
				int firstPosition = lv_topic_list.getFirstVisiblePosition();
				if (lastPosition == lv_topic_list.getCount() - 1) {
					getTopicsFromServer();
				}
				if (firstPosition == 0 && isMoveUp) {
					isAll = false;
					pageindex = 0;
					getTopicsFromServer();
					isMoveUp = false;
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}

	private void getTopicsFromServer() {
		// No request is made once everything is loaded or while a next-page load is running. A
		// reload from page 1 replaces a running load, whose result is then dropped.
		if (isAll) {
			return;
		}
		if (loadThread != null) {
			if (loadThread.isAlive() && pageindex != 0) {
				return;
			}
		}
		Log.i("getTopicsFromServer", "pageIndex： " + pageindex);
		loadThread = getThread();
		// The show message is queued before the thread starts, so the worker's hide message (7) is
		// always handled after it.
		handler.sendEmptyMessage(8);
		loadThread.start();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			// State is reset before the request, so becoming visible always reloads from page 1
			// even after everything was loaded.
			pageindex = 0;
			isAll = false;
			getTopicsFromServer();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	public MyActivityResult getActivityResult(MyActivityResult resultListener) {
		// Each call returns a new listener, and the argument passed in is not used.
		resultListener = new MyActivityResult() {

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				if (data != null) {
					boolean isAdded = false;
					if (data.hasExtra("isAdded")) {
						isAdded = data.getBooleanExtra("isAdded", false);
						if (isAdded) {
							pageindex = 0;
							isAll = false;
							getTopicsFromServer();
						}
					}
				}
			}
		};
		return resultListener;
	}
}
