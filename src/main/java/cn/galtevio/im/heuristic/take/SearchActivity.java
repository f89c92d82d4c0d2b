/*
 * Network searches run on new threads and the results come back through handler: message 2 fills
 * the list with combined results, message 1 calls loadview for a category search, and message -1
 * shows an error toast. Each keystroke that leaves non-blank text starts a combined request, while
 * the category rows read the current text on click. A category search replaces list, cardList and
 * roomList before its thread fills them, and loadview then binds the list matching searchType. Row
 * clicks open a profile only while the people/institution adapter is shown, because only that
 * adapter is backed by list.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.CardAdapter;
import cn.galtevio.im.heuristic.adapter.SearchGroupAdapter;
import cn.galtevio.im.heuristic.adapter.SearchInfoAdapter;
import cn.galtevio.im.heuristic.adapter.UserAdapter;
import cn.galtevio.im.heuristic.bean.Room;
import cn.galtevio.im.heuristic.bean.SearchInfoBean;
import cn.galtevio.im.heuristic.bean.UserCardBean;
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
 * Search screen. Typing runs a combined search (transcode 2022) listed as users, roles and cards.
 * The four category rows run search 2009 for contacts (1), institutions (2), cards (3) or groups (4).
 */
public class SearchActivity extends Activity {
	private EditText et_friend_search_edit;
	private RelativeLayout rl_friend_contact,rl_friend_institution,rl_friend_card,rl_friend_group;
	private UserAdapter adapter;
	private CardAdapter cardAdapter;
	private SearchGroupAdapter groupAdapter;
	private SearchInfoAdapter searchInfoAdapter;
	/**
	 * People or institutions from the last category search; onItemClick indexes it by row
	 * position, so it must be the data behind adapter.
	 */
	private List<UserInfoBean> list;
	private List<UserCardBean> cardList;
	private List<Room> roomList;
	private List<SearchInfoBean> searchList;
	private ListView listView;
	private ImageView tv_friend_x;
	/**
	 * The trimmed query captured when a category row is clicked.
	 */
	private String searchInfo;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// getData never returns null, so the reason is simply null for message 2, which
			// carries no Bundle.
			Bundle data = msg.getData();
			String reason = data.getString("reason");
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
				// Reads back the category put into the Bundle by searchByCategory.
				Integer searchType = data.getInt("searchType");
				loadview(searchType);
				break;
			case 2:
				// Takes over the list the worker built; the worker creates a new list for each
				// request.
				searchList = (List<SearchInfoBean>) msg.obj;
				searchInfoAdapter = new SearchInfoAdapter(SearchActivity.this,searchList);
				listView.setAdapter(searchInfoAdapter);
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		tv_friend_x = (ImageView) findViewById(R.id.tv_friend_x);
		et_friend_search_edit = (EditText) findViewById(R.id.et_friend_search_edit);
		rl_friend_contact = (RelativeLayout) findViewById(R.id.rl_friend_contact);
		rl_friend_institution = (RelativeLayout) findViewById(R.id.rl_friend_institution);
		rl_friend_card = (RelativeLayout) findViewById(R.id.rl_friend_card);
		rl_friend_group = (RelativeLayout) findViewById(R.id.rl_friend_group);
		listView = (ListView) findViewById(R.id.lv_catList);

		et_friend_search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Whitespace-only input clears the combined results instead of sending a request.
				if (s == null || s.toString().trim().length() < 1) {
					// 输入框为空时重置搜索结果
					if (searchInfoAdapter != null) {
						searchInfoAdapter.updateSearchAdapter(null);
					}
					return;
				}
				appSearch(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Every category row follows the same pattern and differs only in the searchType passed.
		rl_friend_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//查找联系人
				searchInfo=et_friend_search_edit.getText().toString().trim();
				if(StringUtils.isEmpty(searchInfo)){
					return;
				}
				searchByCategory(searchInfo,1);
			}
		});
		rl_friend_institution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//查找机构
				searchInfo=et_friend_search_edit.getText().toString().trim();
				if(StringUtils.isEmpty(searchInfo)){
					return;
				}
				searchByCategory(searchInfo,2);
			}
		});
		rl_friend_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//查找名片
				searchInfo=et_friend_search_edit.getText().toString().trim();
				if(StringUtils.isEmpty(searchInfo)){
					return;
				}
				searchByCategory(searchInfo,3);

			}
		});
		rl_friend_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//查找群
				searchInfo=et_friend_search_edit.getText().toString().trim();
				if(StringUtils.isEmpty(searchInfo)){
					return;
				}
				searchByCategory(searchInfo,4);
			}
		});
		tv_friend_x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with empty input, which resets the
				// results.
				et_friend_search_edit.setText("");
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only rows from the contact and institution adapter are backed by list.
					if(parent.getAdapter()!=adapter){
						return;
					}
					UserInfoBean userInfoBean = list.get(position);
					Intent intent ;
					// An entry whose isDepartment flag is 1 opens the department screen; every
					// other entry opens the user screen. Both receive the username.
					if(userInfoBean!=null&&1==userInfoBean.getIsDepartment()){
						 intent = new Intent(SearchActivity.this,DepartmentInfoActivity.class);
					}else{
						 intent = new Intent(SearchActivity.this,UserInfoActivity.class);
					}
					intent.putExtra("username",userInfoBean.getUsername());
					startActivity(intent);
			}
		});
	}
	private void appSearch(final CharSequence s) {
		// Each request fills its own list, which the handler takes over as searchList.
		final List<SearchInfoBean> results = new ArrayList<SearchInfoBean>();
		new Thread(){
			public void run() {
				JSONObject json=new JSONObject();
				json.put("transcode", 2022);
				json.put("searchInfo", s.toString().trim()+"");
				//调用接口
				JSONObject dataTrans  = RetrofitTools.dataTrans(json.toJSONString());
				//判断返回数据是否正常
				if(dataTrans!=null&&dataTrans.get("result")!=null&&dataTrans.getInteger("result")==1){
					//消息传值对象
					Message msg = handler.obtainMessage();
					// The message holds a reference to results, and all three groups are appended
					// before it is sent.
					msg.what=2;
					msg.obj=results;
					//将用户信息保存入bean中，并添加到集合中
					JSONArray userArray = dataTrans.getJSONArray("userList");
					for (int i = 0; i < userArray.size(); i++) {
						UserInfoBean  userInfos= JSON.toJavaObject(userArray.getJSONObject(i),UserInfoBean.class);
						SearchInfoBean  searchInfoBean = new SearchInfoBean();
						searchInfoBean.setUsername(userInfos.getUsername());
						searchInfoBean.setNickname(userInfos.getNickname());
						searchInfoBean.setHttpico(userInfos.getHttpico());
						searchInfoBean.setIsDepartment(userInfos.getIsDepartment());
						searchInfoBean.setIsIA(userInfos.getIsIA());
						searchInfoBean.setIsKol(userInfos.getIsKol());
						searchInfoBean.setIsUser(true);
						searchInfoBean.setIsCard(false);
						searchInfoBean.setIsRole(false);
						// Only the first entry of each group gets that group's head flag; later
						// entries keep the default.
						if(i==0){
							searchInfoBean.setIsUserHead(true);
						}
						results.add(searchInfoBean);
					}
					//将角色信息保存入bean中，并添加到集合中
					JSONArray roleArray = dataTrans.getJSONArray("roleList");
					for (int i = 0; i < roleArray.size(); i++) {
						UserInfoBean  userInfos= JSON.toJavaObject(roleArray.getJSONObject(i),UserInfoBean.class);
						SearchInfoBean  searchInfoBean = new SearchInfoBean();
						searchInfoBean.setUsername(userInfos.getUsername());
						searchInfoBean.setNickname(userInfos.getNickname());
						searchInfoBean.setHttpico(userInfos.getHttpico());
						searchInfoBean.setIsDepartment(userInfos.getIsDepartment());
						searchInfoBean.setIsIA(userInfos.getIsIA());
						searchInfoBean.setIsKol(userInfos.getIsKol());
						searchInfoBean.setIsUser(false);
						searchInfoBean.setIsCard(false);
						searchInfoBean.setIsRole(true);
						if(i==0){
							searchInfoBean.setIsRoleHead(true);
						}
						results.add(searchInfoBean);
					}
					//将名片信息保存入bean中，并添加到集合中
					JSONArray cardArray = dataTrans.getJSONArray("cardList");
					for (int i = 0; i < cardArray.size(); i++) {
						UserCardBean  userInfos= JSON.toJavaObject(cardArray.getJSONObject(i),UserCardBean.class);
						SearchInfoBean  searchInfoBean = new SearchInfoBean();
						// cardImg may hold several images separated by semicolons, and only the
						// first is used as the icon. For example, "a.png;b.png" gives "a.png".
						searchInfoBean.setHttpico(userInfos.getCardImg().split(";")[0]);
						searchInfoBean.setNickname(userInfos.getCardTitle());
						searchInfoBean.setUploadtime(userInfos.getCreateTime());
						searchInfoBean.setDepartmentName(userInfos.getSmallText());
						// A card has no username, so its cardId is stored there as text.
						searchInfoBean.setUsername(userInfos.getCardId()+"");
						searchInfoBean.setIsUser(false);
						searchInfoBean.setIsCard(true);
						searchInfoBean.setIsRole(false);
						if(i==0){
							searchInfoBean.setIsCardHead(true);
						}
						results.add(searchInfoBean);
					}
					// If result is not 1, no message is sent and the previous results stay on
					// screen.
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * 返回
	 */
	public void back(View v){
		this.finish();
	}
	/**
	 * 搜索
	 */
	private void searchByCategory(final String searchInfo,final Integer searchType) {
		//弹出进度条
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("正在查找...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		// New lists are created before the thread starts; the worker fills them and loadview reads
		// them after message 1.
		list = new ArrayList<UserInfoBean>();
		cardList = new ArrayList<UserCardBean>();
		roomList= new ArrayList<Room>();
		new Thread(){
			public void run() {
				// searchType: 1人，2机构，3名片，4群
				JSONObject json=new JSONObject();
				json.put("transcode", 2009);
				json.put("searchInfo", searchInfo);
				json.put("searchType", searchType);
				//调用接口
				JSONObject dataTrans  = RetrofitTools.dataTrans(json.toJSONString());
				//判断返回数据是否正常
				if(dataTrans!=null&&dataTrans.get("result")!=null&&dataTrans.getInteger("result")==1){
					//取消进度条
					dialog.dismiss();
					Message msg = handler.obtainMessage();
					msg.what=1;
					Bundle data = new Bundle();
					// A response carries dataList (people or institutions), cardList or roomList.
					// With none of them, the lists stay empty and the server reason is not copied.
					if(dataTrans.containsKey("dataList")){
						//将用户信息保存入bean中，并添加到集合中
						JSONArray jsonArray = dataTrans.getJSONArray("dataList");
						for (int i = 0; i < jsonArray.size(); i++) {
							UserInfoBean  userInfos= JSON.toJavaObject(jsonArray.getJSONObject(i),UserInfoBean.class);
							list.add(userInfos);
						}
						// An empty list replaces the server reason with a fixed message.
						if(list.size()>0){
							data.putString("reason",dataTrans.getString("reason"));
						}else{
							data.putString("reason","无数据");
						}
					}else if(dataTrans.containsKey("cardList")){
						//将名片信息保存入bean中，并添加到集合中
						JSONArray jsonArray = dataTrans.getJSONArray("cardList");
						for (int i = 0; i < jsonArray.size(); i++) {
							UserCardBean  userInfos= JSON.toJavaObject(jsonArray.getJSONObject(i),UserCardBean.class);
							cardList.add(userInfos);
						}
						if(cardList.size()>0){
							data.putString("reason",dataTrans.getString("reason"));
						}else{
							data.putString("reason","无数据");
						}
					}else if(dataTrans.containsKey("roomList")){
						//将群信息保存入bean中，并添加到集合中
						JSONArray jsonArray = dataTrans.getJSONArray("roomList");
						for (int i = 0; i < jsonArray.size(); i++) {
							Room room= JSON.toJavaObject(jsonArray.getJSONObject(i),Room.class);
							roomList.add(room);
						}
						if(roomList.size()>0){
							data.putString("reason",dataTrans.getString("reason"));
						}else{
							data.putString("reason","无数据");
						}
					}
					// searchType goes back to the handler so loadview knows which list to bind.
					data.putInt("searchType", searchType);
					msg.setData(data);
					handler.sendMessage(msg);
				}else{
					//取消进度条
					dialog.dismiss();
					// 请求失败时 显示错误信息
					Message msg = handler.obtainMessage();
					msg.what=-1;
					Bundle data = new Bundle();
					// The failure toast appends the server reason, or nothing when there was no
					// response.
					data.putString("reason","服务器访问失败:"+(dataTrans==null?"":dataTrans.getString("reason")));
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * 刷新view
	 */
	public void loadview(Integer searchType){
		//查找 机构 联系人
		if(1==searchType||2==searchType){
			adapter = new UserAdapter(this,R.layout.item_contact_list,list);
			listView.setAdapter(adapter);
		}
		//查找 名片
		if(3==searchType){
			cardAdapter = new CardAdapter(this, cardList,true,false);
			listView.setAdapter(cardAdapter);
		}
		//查找 群
		if(4==searchType){
			// The current user's name is passed to the group adapter along with the rooms.
			String username = SystemInit.getCurrentUsername();
			groupAdapter= new SearchGroupAdapter(this,roomList,username);
			listView.setAdapter(groupAdapter);
		}
	}
}
