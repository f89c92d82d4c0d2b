/*
 * Lists the current user's organizations in two ListViews, managed ones (isMyOrg == 1) and
 * followed ones, loaded with transcode 1770 on a worker thread. The worker posts the parsed list
 * as what 1 to a main-thread handler, which splits it and sets both adapters. A search box
 * rebuilds both adapters from the split lists on every edit, keeping entries whose nickname
 * contains the keyword. Loading runs in onCreate and again in every onResume. The static instance
 * field points at the live activity and is cleared on destroy.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.adapter.MyOrgListAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 我的机构列表
 */
public class MyDepartmentActivity extends Activity {
	/**
	 * Each list gets a header row inflated from the same layout, labelled followed and managed
	 * respectively.
	 */
	private ListView lv_myOrgListView, lv_allOrgListView;
	/**
	 * Both lists are null until the first load is handled, and the filter does nothing before
	 * then.
	 */
	private List<UserInfoBean> myOrgList;
	private List<UserInfoBean> myFollowOrgList;

	private ImageView tv_search_x;
	private EditText et_fans_search;
	TextView tv_total,taketv_total,takel_grouphead,l_grouphead;
	/**
	 * Static reference to the running screen; onDestroy clears it only if it still points at this
	 * instance.
	 */
	public static MyDepartmentActivity instance = null;
	
	private String username;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department);
		instance=this;
		lv_myOrgListView = (ListView) findViewById(R.id.lv_myOrgListView);
		lv_allOrgListView = (ListView) findViewById(R.id.lv_allOrgListView);
		//我关注的机构
		View v = LayoutInflater.from(this).inflate(
				R.layout.item_mychatroom_header, null);
		l_grouphead= (TextView) v.findViewById(R.id.l_grouphead);
		l_grouphead.setText("我关注的机构");
		lv_allOrgListView.addHeaderView(v);
		//我管理的机构
		View v1 = LayoutInflater.from(this).inflate(
				R.layout.item_mychatroom_header, null);
		takel_grouphead= (TextView) v1.findViewById(R.id.l_grouphead);
		takel_grouphead.setText("我管理的机构");
		lv_myOrgListView.addHeaderView(v1);
		username = SystemInit.getCurrentUsername();
		
		ImageView iv_add = (ImageView) this.findViewById(R.id.iv_add);
		iv_add.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {			
				startActivity(new Intent(MyDepartmentActivity.this, SearchActivity.class));
			}

		});
		// onResume also calls loadview, so a first start sends two requests, and each reply
		// rebuilds both lists.
		loadview();

		et_fans_search = (EditText) findViewById(R.id.et_fans_search);
		et_fans_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String fansHintCharSequence=s.toString();
				// Every edit re-filters, and clearing the text restores the full lists.
				reloadFans(fansHintCharSequence);
				
			}

			/**
			 * 按关键字过滤机构列表
			 */
			private void reloadFans(String fansHintCharSequence) {
				// An empty keyword copies every entry; otherwise matching is a case-sensitive
				// substring test, and entries with an empty nickname drop out. For example, "科技"
				// keeps "北京科技" and drops "学院".
				List<UserInfoBean> list_myOrg = new ArrayList<UserInfoBean>();;
				List<UserInfoBean> list_myFollowOrg = new ArrayList<UserInfoBean>();;
				
				if(null==myOrgList || null==myFollowOrgList){
					return;
				}
				for (UserInfoBean useMyOrg : myOrgList) {
					if(StringUtils.isEmpty(fansHintCharSequence)){
						list_myOrg.add(useMyOrg);
					}else if(StringUtils.isNotEmpty(useMyOrg.getNickname())){
						if (useMyOrg.getNickname().contains(fansHintCharSequence)) {
							list_myOrg.add(useMyOrg);
						}
					}
				}
				for (UserInfoBean useMyFollowOrg : myFollowOrgList) {
					if(StringUtils.isEmpty(fansHintCharSequence)){
						list_myFollowOrg.add(useMyFollowOrg);
					}else if(StringUtils.isNotEmpty(useMyFollowOrg.getNickname())){
						if (useMyFollowOrg.getNickname().contains(fansHintCharSequence)) {
							list_myFollowOrg.add(useMyFollowOrg);
						}
					}
				}
				// New adapters are built for each keystroke; the header views stay because they
				// belong to the ListViews.
				lv_myOrgListView.setAdapter(new MyOrgListAdapter(MyDepartmentActivity.this,list_myOrg));
				lv_allOrgListView.setAdapter(new MyOrgListAdapter(MyDepartmentActivity.this,list_myFollowOrg));
			
			}
		});
		//清空关键字
		tv_search_x = (ImageView) findViewById(R.id.tv_search_x);
		tv_search_x.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which reloads both unfiltered lists.
				et_fans_search.setText("");	
			}
		});
		
	}
	
	private void loadview() {
		new Thread(){
			public void run() {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("username", username);
				jsonObject.put("transcode", 1770);
				JSONObject rejsonObject = RetrofitTools.dataTrans(jsonObject.toJSONString());
				// Only result 1 with a present myOrgList array posts a message; otherwise the
				// screen keeps its current lists.
				if(rejsonObject.getInteger("result")==1){
					Message msg=new Message();
					JSONArray jsonArray = rejsonObject.getJSONArray("myOrgList");
					if(jsonArray ==null){
						return;
					}
					List<UserInfoBean> list = new ArrayList<UserInfoBean>();
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						UserInfoBean org = JSON.toJavaObject(jsonObject2,UserInfoBean.class);
						list.add(org);
					}
					msg.obj = list;
					msg.what = 1;
					handler.sendMessage(msg);
				}
			};

		}.start();
	}

	/**
	 * Captured during construction, which runs on the main thread, so the handler below delivers
	 * there.
	 */
	Looper looper = Looper.myLooper();

	Handler handler = new Handler(looper) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			default:
				break;
			case 1:
				List<UserInfoBean> ulist = (List<UserInfoBean>) msg.obj;
				// Fresh lists on each reply, so repeated loads replace entries instead of
				// duplicating them.
				myOrgList = new ArrayList<UserInfoBean>();
				myFollowOrgList = new ArrayList<UserInfoBean>();
				for (UserInfoBean useOrginfo : ulist) {
					// Any isMyOrg value other than 1 puts the entry among followed organizations.
					if (1 == useOrginfo.getIsMyOrg()) {
						myOrgList.add(useOrginfo);
					}else{
						myFollowOrgList.add(useOrginfo);
					}
				}
				//我管理的机构
				lv_myOrgListView.setAdapter(new MyOrgListAdapter(MyDepartmentActivity.this,myOrgList));
				//我关注的机构
				lv_allOrgListView.setAdapter(new MyOrgListAdapter(MyDepartmentActivity.this,myFollowOrgList));
				break;
			}
		};
	};
	
	@Override
	protected void onResume() {
		loadview();
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static reference, so only its own entry
		// is cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void back(View view) {
		this.finish();
	}

}
