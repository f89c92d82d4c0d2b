/*
 * Shows the members of one friend group, lets the user filter them by nickname, open a screen to
 * add members, or delete the group. The group id arrives as an intent extra; each onResume starts
 * a worker thread that fetches the members through RetrofitTools.dataTrans, stores them in
 * userList and posts what=1 so the handler binds a new adapter on the main thread. Deletion goes
 * through a confirmation dialog and a second worker thread whose success (what=2) toasts and
 * finishes the activity, while a failure (what=-1) toasts the server's reason. The search box
 * rebuilds the adapter from userList on every edit without contacting the server.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.GroupDetailListAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FriendGroupDetailActivity extends Activity{
	private RelativeLayout rl_add_member;//添加新成员
	private ListView lv_group_friend;//组内所有的好友
	private Button btn_remove_friend;//删除分组
	private String groupId;
	/**
	 * Written by the loading thread and read on the main thread by the handler, the search filter
	 * and the add-member button; it stays null until the first successful load.
	 */
	List<UserInfoBean> userList;
	private EditText et_fans_search;						//搜索框
	private ImageView tv_search_x;
	
	/**
	 * Runs on the main thread and is the only place the worker threads' results touch views: -1
	 * toasts msg.obj, 1 binds userList, 2 reports the deletion and closes the screen.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				Toast.makeText(FriendGroupDetailActivity.this.getApplicationContext(),""+msg.obj,Toast.LENGTH_LONG).show();
				break;
			case 1:
				if(userList == null){
					return;
				}
				// Binding the full list here replaces any filtered adapter, so text already in the
				// search box is not reapplied after a reload.
				GroupDetailListAdapter groupDetailListAdapter = new GroupDetailListAdapter(FriendGroupDetailActivity.this,userList,groupId);
				lv_group_friend.setAdapter(groupDetailListAdapter);
				break;
			case 2:
				Toast.makeText(FriendGroupDetailActivity.this.getApplicationContext(),"删除分组成功",Toast.LENGTH_LONG).show();
				// The activity closes only after the server answered with a success result.
				finish();
				break;
				
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail_list);
		
		rl_add_member = (RelativeLayout)findViewById(R.id.rl_add_member);
		lv_group_friend = (ListView)findViewById(R.id.lv_group_friend);
		btn_remove_friend = (Button)findViewById(R.id.btn_remove_friend);
		
		rl_add_member.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendGroupDetailActivity.this,AddGroupMemberActivity.class);
				// The current members' usernames are sent along with the group id; before any load
				// has finished an empty list is sent.
				ArrayList<String> userNames = new ArrayList<String>();
				if(userList != null){
					for(UserInfoBean bean:userList){
						userNames.add(bean.getUsername());
					}
				}
				intent.putStringArrayListExtra("usernames", userNames);
				intent.putExtra("groupId", groupId);
				startActivity(intent);
			}
		});
		// The click listeners read the groupId field when clicked, not now, so assigning it after
		// creating them still gives them the value; onResume also depends on it being set here.
		groupId = getIntent().getStringExtra("groupId");
		btn_remove_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FriendGroupDetailActivity.this).setTitle("删除分组")
			    .setMessage("确定删除该分组吗？")
			    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	// The network call runs off the main thread; its outcome reaches the UI
			        	// only through handler messages.
			        	new Thread(){
							public void run() {
								JSONObject reqParams = new JSONObject();
								reqParams.put("transcode", 7040);
								reqParams.put("groupId", groupId);
								JSONObject jo = RetrofitTools.dataTrans(reqParams.toJSONString());
								Message retMessage = new Message();
								// A response that serializes to an empty string ends the thread
								// without any message, so the user gets no feedback.
								if(StringUtils.isEmpty(jo.toJSONString())){
									return;
								}else if("1".equals(jo.getString("result"))){
									retMessage.what = 2;
									handler.sendMessage(retMessage);
								}else {
									retMessage.what = -1;
									retMessage.obj = jo.getString("reason");
									handler.sendMessage(retMessage);
								}
							};
						}.start();
			        } 
			     })
			     .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			           dialog.dismiss();
			        }
			     }).create().show();
			}
		});
		
		//搜索分组用户
		et_fans_search = (EditText)findViewById(R.id.et_fans_search);
		et_fans_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String fansTxt = s.toString();
				// Every edit, including clearing the box, refilters from the full userList.
				reloadFans(fansTxt);
			}
			private void reloadFans(String fansTxt){
				// A fresh list is built so userList itself is never narrowed, which is what lets
				// clearing the text restore all members.
				List<UserInfoBean> userInfoList = new ArrayList<UserInfoBean>();
				if(userList == null || userList == null){
					return;
				}else{
					for(UserInfoBean userInfoBean:userList){
						// Matching is a case-sensitive substring test. Members with an empty
						// nickname are dropped while filter text is present; empty text keeps
						// every member.
						if(StringUtils.isEmpty(fansTxt) || (StringUtils.isNotEmpty(userInfoBean.getNickname()) && userInfoBean.getNickname().contains(fansTxt))){
							userInfoList.add(userInfoBean);
						}
					}
				}
				// Example: with nicknames "Anna", "anne" and an empty one, typing "nn" shows
				// "Anna" and "anne", while typing "An" shows only "Anna" because contains is
				// case-sensitive.
				GroupDetailListAdapter groupDetailListAdapter = new GroupDetailListAdapter(FriendGroupDetailActivity.this,userInfoList,groupId);
				lv_group_friend.setAdapter(groupDetailListAdapter);
			}
		});
		
		tv_search_x = (ImageView)findViewById(R.id.tv_search_x);
		tv_search_x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which rebinds every member.
				et_fans_search.setText("");
			}
		});
		
	}
	
	
	/**
	 * The parameter shadows the field; onResume passes the field's own value.
	 */
	private void initGroupFriendsInfo(final String groupId){
		
		new Thread(){
			public void run() {
				String curUser = SystemInit.getCurrentUsername();
				JSONObject reqParams = new JSONObject();
				reqParams.put("transcode", 7012);
				reqParams.put("groupId", groupId);
				JSONObject jo = RetrofitTools.dataTrans(reqParams.toJSONString());
				
				Message retMessage = new Message();
				if(StringUtils.isEmpty(jo.toJSONString())){
					return;
				}else if("1".equals(jo.getString("result"))){
					 List<UserInfoBean> loadedList = new ArrayList<UserInfoBean>();
					 //用户列表数据转化
					 JSONArray userArray = JSON.parseArray(jo.getString("userList"));
						for(int i = 0;i < userArray.size();i++){
							UserInfoBean userInfoBean = JSON.toJavaObject(userArray.getJSONObject(i), UserInfoBean.class);
							loadedList.add(userInfoBean);
						}
					// The list is fully built before being assigned, so the main thread sees
					// either the old list or the complete new one.
					userList = loadedList;
					retMessage.what = 1;
					handler.sendMessage(retMessage);
				}
			};
		}.start();
		
	}

	public void back(View v) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means members added on AddGroupMemberActivity appear when the
		// user comes back.
		if(StringUtils.isNotEmpty(groupId)){
			initGroupFriendsInfo(groupId);
		}
	}
	
}
