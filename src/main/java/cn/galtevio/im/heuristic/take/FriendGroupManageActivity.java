/*
 * Lists the current user's friend groups and lets the user create a new group through a custom
 * dialog. onResume, and each successful creation, starts a worker thread that requests the groups
 * for the current username and posts them in msg.obj with what=1, and the handler builds a
 * FriendGroupManageAdapter from them. Creating a group sends the trimmed name and username on
 * another thread; what=2 closes the dialog and reloads, what=-1 toasts the server's reason. The
 * dlg field holds the latest dialog so both its buttons and the handler can close it.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.FriendGroupManageAdapter;
import cn.galtevio.im.heuristic.bean.FriendGroup;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FriendGroupManageActivity extends Activity {
    
	
	
	private RelativeLayout rl_add_group;//添加分组
	private ListView lv_group_friend;//组内所有的好友
	
	/**
	 * Replaced each time alertDialog runs; the handler and the buttons cancel whichever dialog is
	 * current.
	 */
	private AlertDialog dlg;
	
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				Toast.makeText(FriendGroupManageActivity.this.getApplicationContext(),""+msg.obj,Toast.LENGTH_LONG).show();
				break;
			case 1:
				// For what=1 the obj is always the List<FriendGroup> built in initGroupInfo, which
				// makes this unchecked cast hold.
				List<FriendGroup> groupList = (List<FriendGroup>)msg.obj;
				if(groupList == null){
					return;
				}
				FriendGroupManageAdapter friendGroupListAdapter = new FriendGroupManageAdapter(FriendGroupManageActivity.this,groupList);
				
				lv_group_friend.setAdapter(friendGroupListAdapter);
				break;
			case 2:
				if(dlg != null){
					dlg.cancel();
				}
				// The list is reloaded from the server rather than updated locally, so it shows
				// the group exactly as the server stored it.
				initGroupInfo();
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_group_list);
		rl_add_group = (RelativeLayout)findViewById(R.id.rl_add_group);
		lv_group_friend = (ListView)findViewById(R.id.lv_group_friend);
		
		rl_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog();
			}
		});
		
	}
	
	
	protected void alertDialog() {
		dlg = new AlertDialog.Builder(FriendGroupManageActivity.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的内容,编辑框、按键等,显示dialog之后，内容可以自由设置
		window.setContentView(R.layout.alert_add_group_dialog);
		// ADJUST_RESIZE shrinks the dialog window to make room for the soft keyboard.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own content has no text input; clearing
		// it lets the EditText in the custom layout bring up the keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText et_group_name = (EditText) window
				.findViewById(R.id.et_group_name);

		Button bt_confirm_add_group = (Button) window
				.findViewById(R.id.bt_confirm_add_group);
		Button bt_cancle_add_group = (Button) window
				.findViewById(R.id.bt_cancle_add_group);

		bt_cancle_add_group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

		bt_confirm_add_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so a blank or whitespace-only entry just closes the dialog
				// without sending a request.
				final String groupName = et_group_name.getText().toString().trim();
				if(StringUtils.isEmpty(groupName)){
					dlg.cancel();
					return;
				}
				new Thread(){
					public void run() {
						JSONObject reqParams = new JSONObject();
						String curUser = SystemInit.getCurrentUsername();
						reqParams.put("transcode", 7020);
						reqParams.put("groupName", groupName);
						reqParams.put("username", curUser);
						JSONObject jo = RetrofitTools.dataTrans(reqParams.toJSONString());
						Message retMessage = new Message();
						// An empty response ends the thread silently and leaves the dialog open.
						if(StringUtils.isEmpty(jo.toJSONString())){
							return;
						}else if("1".equals(jo.getString("result"))){
							retMessage.what = 2;
							handler.sendMessage(retMessage);
						}else{
							retMessage.what = -1;
							retMessage.obj = jo.getString("reason");
							handler.sendMessage(retMessage);
						}
					};
				}.start();
			}
		});
	}
	
	private void initGroupInfo(){
		new Thread(){
			public void run() {
				String curUser = SystemInit.getCurrentUsername();
				JSONObject reqParams = new JSONObject();
				reqParams.put("transcode", 7010);
				reqParams.put("username", curUser);
				JSONObject jo = RetrofitTools.dataTrans(reqParams.toJSONString());
				
				Message retMessage = new Message();
				if(StringUtils.isEmpty(jo.toJSONString())){
					return;
				}else if("1".equals(jo.getString("result"))){
					// A missing friendGroups array yields an empty list that is still posted, so
					// the view then shows no groups.
					JSONArray array = jo.getJSONArray("friendGroups");
					List<FriendGroup> groupList = new ArrayList<FriendGroup>();
					for(int i = 0;array != null && i < array.size();i++){
						FriendGroup group = JSON.toJavaObject(array.getJSONObject(i), FriendGroup.class);
						groupList.add(group);
					}
					retMessage.what = 1;
					retMessage.obj = groupList;
					handler.sendMessage(retMessage);
				}
			};
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list also refreshes after returning from another screen.
		initGroupInfo();
	}


	public void back(View v) {
		this.finish();
	}
}
