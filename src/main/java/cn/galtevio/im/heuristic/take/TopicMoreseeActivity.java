/*
 * Lets the user pick extra contacts and returns them to the caller as semicolon-separated username
 * strings. On creation it starts two background loads. One fetches fans into fansList. The other,
 * through loadFriendData and initUserList, fills contactList from the local friend store for
 * non-department users, or from the same fan request otherwise. It then posts message 0 so the
 * handler can sort, bind and count the list on the UI thread. Picks from the fan and group screens
 * build up in onActivityResult. completeUser merges everything into the "usernames" and "allUsers"
 * extras.
 */
package cn.galtevio.im.heuristic.take;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.MoreseeAdapter;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.widget.MySidebar;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TopicMoreseeActivity extends Activity {

	private ListView topic_moresee_friend;
	private MySidebar sidebar;

	private String username;
	private FriendDao userDao;
	private List<Friend> contactList;
	private MoreseeAdapter adapter;
	private LayoutInflater infalter;
	/**
	 * Result code that both back and completeUser hand to setResult, so the caller can recognise
	 * this screen's answer.
	 */
	public static final int MORE_USER_LIST = 5;
	private TextView tv_total;
	
	private TextView myFriendFans;

	// 从粉丝、群聊中选择
	private RelativeLayout rl_choose_fans, rl_choose_group;
	/**
	 * These builders only grow: each picker result appends usernames, each followed by ';', so
	 * picking the same user twice leaves it in twice.
	 */
	private StringBuilder chooseFansSB = new StringBuilder();
	private StringBuilder chooseGroupMemberSB = new StringBuilder();
	/**
	 * Static, so it is shared by every instance and survives across openings; initUserList sets it
	 * to false for non-department users and nothing in this class sets it back to true.
	 */
	public static boolean isDepartment = true;

	/**
	 * volatile because loadFansData's thread writes it and completeUser reads it on the UI thread;
	 * it stays null until that request succeeds.
	 */
	private volatile List<UserInfoBean> fansList;
	
	/**
	 * Background loaders reach the views only through this main-thread handler: -1 toasts msg.obj,
	 * 0 binds contactList, 1 reloads the friend data.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1: // failed
				Toast.makeText(getApplicationContext(), msg.obj + "",
						Toast.LENGTH_LONG).show();
				break;
			case 0: // success

				// msg.obj tells which source filled contactList: "0" for the local friend list,
				// "1" for the fan list from the server; the header text is chosen to match.
				if("0".equals(msg.obj)) {
					myFriendFans.setText("\u6211\u7684\u597d\u53cb");
				} else {
					myFriendFans.setText("\u6211\u7684\u7c89\u4e1d");
				}

				// Sorting waits until the worker has filled contactList, so the adapter receives
				// the list in header order; the anonymous subclass adds nothing to
				// PinyinComparator.
				Collections.sort(contactList,
						new PinyinComparator() {
						});

				adapter = new MoreseeAdapter(TopicMoreseeActivity.this,
						R.layout.item_friend_moresee, contactList);
				topic_moresee_friend.setAdapter(adapter);
				// The count covers every entry in contactList; for example, 12 contacts show "12"
				// followed by a fixed label.
				tv_total.setText(String.valueOf(contactList.size()
						+ "\u4f4d\u8054\u7cfb\u4eba"));
				break;
			case 1:
				loadFriendData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_moresee);

		this.infalter = LayoutInflater.from(this);
		this.username = SystemInit.getCurrentUsername();

		rl_choose_fans = (RelativeLayout) findViewById(R.id.rl_choose_fans);
		rl_choose_group = (RelativeLayout) findViewById(R.id.rl_choose_group);
		topic_moresee_friend = (ListView) findViewById(R.id.friend_morelist);

		// Header and footer are added before the handler's later setAdapter call; the header
		// TextView shows which source is listed and the footer holds tv_total.
		View moresee_header = infalter.inflate(
				R.layout.moresee_header, null);
		myFriendFans = (TextView) moresee_header.findViewById(R.id.header);
		topic_moresee_friend.addHeaderView(moresee_header);

		// footer
		View footer = infalter.inflate(
				R.layout.item_contact_list_footer, null);
		topic_moresee_friend.addFooterView(footer);

		userDao = new FriendDao(TopicMoreseeActivity.this);

		tv_total = (TextView) footer.findViewById(R.id.tv_total);
		sidebar = (MySidebar) findViewById(R.id.moresee_sidebar);
		sidebar.setListView(topic_moresee_friend);

		initClick();

		// Both loads run on their own threads and may finish in either order; nothing waits for
		// them, so completeUser can run before fansList is set.
		loadFansData();
		loadFriendData();
	}

	// 加载粉丝的数据
	public void loadFansData() {
		// Fills fansList from transcode 1751 but sends no message. The list is read only later, in
		// completeUser. On a non-1 result or a missing fansList it is left unset.
		new Thread(){
			public void run(){
				List<UserInfoBean> loaded = new ArrayList<UserInfoBean>();
				String loginUsername = username;
				JSONObject paramvalues = new JSONObject();
				paramvalues.put("transcode", 1751);
				paramvalues.put("username", loginUsername);
				
				JSONObject result = RetrofitTools.dataTrans(paramvalues
						.toJSONString());
				if (result.get("result") != null && result.getInteger("result") == 1) {
					if (result.getJSONArray("fansList") == null)
						return;
					JSONArray array = result.getJSONArray("fansList");
					for (int i = 0; i < array.size(); i++) {
						JSONObject object = array.getJSONObject(i);
						UserInfoBean loginInfo = JSON.toJavaObject(
								object, UserInfoBean.class);
						loaded.add(loginInfo);
					}
					fansList = loaded;
				}
				
			}
		}.start();

	}
	
	// 单击事件
	private void initClick() {
		rl_choose_fans.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent chooseFansIntent = new Intent(
						TopicMoreseeActivity.this,
						ChooseFromFansActivity.class);
				// Request codes 101 and 102 choose the branch in onActivityResult that reads the
				// picker's list.
				startActivityForResult(chooseFansIntent, 101);
			}
		});


		rl_choose_group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent chooseGroupIntent = new Intent(
						TopicMoreseeActivity.this,
						ChooseFromGroupActivity.class);
				startActivityForResult(chooseGroupIntent, 102);
			}
		});
	}

	// 处理选择结果
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; any returned Intent that carries the expected extra is used.
		switch (requestCode) {
		
		case 101:
			if (data != null && data.hasExtra("fansList")) {
				
				// Unchecked cast of the serialized extra; each username is appended with a
				// trailing ';', so picks a and b add "a;b;".
				ArrayList<UserInfoBean> userList = (ArrayList<UserInfoBean>) data
						.getSerializableExtra("fansList");
				for (UserInfoBean loginInfo : userList) {
					chooseFansSB.append(loginInfo.getUsername()).append(";");
				}
			}
			break;

		case 102:
			if (data != null && data.hasExtra("userList")) {
				
				ArrayList<UserInfoBean> userList = (ArrayList<UserInfoBean>) data
						.getSerializableExtra("userList");
				for (UserInfoBean loginInfo : userList) {
					chooseGroupMemberSB.append(loginInfo.getUsername()).append(";");
				}
			}
			break;
			
		default:
			break;
		}
	}

	// 加载好友列表
	public void loadFriendData() {
		// A fresh list replaces the old one each time, so a reload through message 1 does not
		// duplicate entries.
		contactList = new ArrayList<Friend>();
		initUserList();
	}

	/**
	 * Cancels by returning an empty moreUser extra on the launching Intent, under the same result
	 * code that completeUser uses.
	 */
	public void back(View v) {
		Intent it = getIntent();
		it.putExtra("moreUser", "");
		setResult(MORE_USER_LIST, it);
		finish();
	}

	public void completeUser(View v) {

		// The launching Intent is reused as the result, so the caller's moreUser value is read
		// here and put back unchanged beside the new extras.
		Intent it = getIntent();
		String moreUser = it.getStringExtra("moreUser"); // 传过来的数据
		// usernames holds the adapter's selection, then fan picks, then group picks, with no
		// de-duplication between them.
		StringBuffer sb = new StringBuffer();
		if (adapter != null) {
			sb.append(adapter.getUsernames());
		}
		sb.append(chooseFansSB);
		sb.append(chooseGroupMemberSB);

		it.putExtra("usernames", sb.toString());// 选中的用户名

		// 拼接所有的数据
		StringBuffer allAppendUsers = new StringBuffer();
		if (contactList != null && contactList.size() > 0) {
			for (Friend contact : contactList) {
				
				String friendUsername = contact.getUsername();
				// The leading ';' lets every stored name, the first included, match as ";name;",
				// so "bo" is never found inside "abo": with "abo;" stored, ";abo;" is searched for
				// ";bo;" and nothing matches.
				if ((";" + allAppendUsers).indexOf(";" + friendUsername + ";") == -1) {
					allAppendUsers.append(friendUsername + ";");
				}
			}
		}
		// fansList is null if loadFansData has not finished or failed; allUsers then holds only
		// contactList.
		if (fansList != null && fansList.size() > 0) {
			for (UserInfoBean loginInfo : fansList) {
				String friendUsername = loginInfo.getUsername();
				if ((";" + allAppendUsers).indexOf(";" + friendUsername + ";") == -1) {
					allAppendUsers.append(friendUsername + ";");
				}
			}
		}
		it.putExtra("allUsers", allAppendUsers.toString());
		it.putExtra("moreUser", moreUser);

		setResult(MORE_USER_LIST, it);
		finish();
	}

	/**
	 * 加载联系人：非部门用户取本地好友，否则取粉丝列表
	 */
	private void initUserList() {
		// Runs on a worker thread because both the profile lookup and the fan request block; the
		// result reaches the UI only through message 0.
		new Thread() {
			public void run() {
				// 判断当前用户是不是部门
				UserInfoBean loginInfo = UserPage.getUserInfoByUsername(username);
				// A null profile is treated like a department account and falls through to the
				// server fan list.
				if(loginInfo != null 
						&& 1 != (loginInfo.getIsDepartment())) {
					// 不是部门则加载本地好友列表
					isDepartment = false;
					// The DAO's list replaces the empty one created in loadFriendData.
					contactList = userDao.getFriendList();
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = "0";
					handler.sendMessage(message);
					return;
				}
				
				String loginUsername = username;
				JSONObject paramvalues = new JSONObject();
				paramvalues.put("transcode", 1751);
				paramvalues.put("username", loginUsername);
				JSONObject result = RetrofitTools.dataTrans(paramvalues
						.toJSONString());
				
				// On a result other than 1, or when fansList is missing, no message is sent, so
				// the list is never bound and no count is shown.
				if (result.get("result") != null
						&& result.getInteger("result") == 1) {
					if (result.getJSONArray("fansList") == null)
						return;
					JSONArray array = result.getJSONArray("fansList");
					for (int i = 0; i < array.size(); i++) {
						JSONObject object = array.getJSONObject(i);
						UserInfoBean fansInfo = JSON.toJavaObject(
								object, UserInfoBean.class);
						// Each fan becomes a Friend: the nickname fills both nick fields and the
						// avatar comes from getHttpico.
						Friend contact = new Friend();
						contact.setNick(fansInfo.getNickname());
						contact.setUsernick(fansInfo.getNickname());
						contact.setUsername(fansInfo.getUsername());
						contact.setAvatar(fansInfo.getHttpico());

						String nickname = fansInfo.getNickname();
						// Nicknames that are missing, empty or start with a digit go under "#".
						if (nickname == null || nickname.length() == 0
								|| Character.isDigit(nickname.charAt(0))) {
							contact.setHeader("#");
						} else {
							// Keeps only the first character of the string getPinYinHeadChar
							// returns, upper-cased; a result of "zs" becomes "Z".
							String nickNamePinYin = FriendDao
									.getPinYinHeadChar((nickname));
							nickNamePinYin = nickNamePinYin.toUpperCase();
							if(nickNamePinYin.length() > 1) {
								nickNamePinYin = nickNamePinYin.substring(0, 1);
							}
							contact.setHeader((nickNamePinYin));
							
							// The header is lower-cased before the range check; "Z" gives 'z' and
							// is kept, while any character outside a–z is replaced by "#".
							char header = contact.getHeader().toLowerCase().charAt(0);
							if (header < 'a' || header > 'z') {
								contact.setHeader("#");
							}
						}
						contactList.add(contact);

					}
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = "1";
					handler.sendMessage(message);

				}

			}
		}.start();

	}

	/**
	 * Orders contacts by the first character of their header alone, with blank headers first;
	 * contacts whose headers compare equal keep their existing order, because Collections.sort is
	 * stable.
	 */
	public class PinyinComparator implements Comparator<Friend> {

		@Override
		public int compare(Friend user1, Friend user2) {
			
			String catalog_1 = user1.getHeader();
			String catalog_2 = user2.getHeader();
			
			if (isEmpty(catalog_1) && isEmpty(catalog_2)) {
				return 0;
			}
			if (isEmpty(catalog_1)) {
				return -1;
			}
			if (isEmpty(catalog_2)) {
				return 1;
			}
			
			String param1 = "";
			String param2 = "";
			
			try {
				param1 = user1.getHeader().toUpperCase().substring(0, 1);
				
				param2 = user2.getHeader().toUpperCase().substring(0, 1);
			} catch (Exception e) {
				System.out.println("\u67d0\u4e2astr\u4e3a\" \" \u7a7a");
			}

			// Compares single upper-case characters, so "#" sorts before letters: "#" < "A" < "Z".
			return param1.compareTo(param2);

		}

		/**
		 * Whitespace-only headers count as empty; the header must be non-null because trim is
		 * called on it directly.
		 */
		private boolean isEmpty(String str) {
			return "".equals(str.trim());
		}

	}
}
