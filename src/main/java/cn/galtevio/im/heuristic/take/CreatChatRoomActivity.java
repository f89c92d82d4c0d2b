/*
 * Lets the user pick contacts and then either creates a multi-user chat room or adds the picked
 * users to the existing room named by the "roomName" extra. A background thread loads the
 * candidates and posts message 1 to the handler. Candidates are fans from a server request, or
 * local friends resolved through UserPage. The handler sorts them by first pinyin letter and
 * builds the list. Ticking rows, or users returned by the fans and group pickers, goes through
 * showCheckImage and deleteImage, which keep total, exitingMembers, addList and the avatar strip
 * in step. save() then opens a one-to-one chat or starts createNewRoom or addRoomMembers on a
 * worker thread, which reports back through the handler with codes -1, 2 and 3.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.service.RoomChatService;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class CreatChatRoomActivity extends Activity{

	private ListView listView;
	/**
	 * Replaced by a new adapter on every search text change, so deleteImage notifies whichever
	 * adapter is currently set.
	 */
	private PickContactAdapter contactAdapter;

	private TextView tv_checked;
	/**
	 * Current user's name, read once in onCreate; used as the room creator, the join nickname
	 * prefix and the inviter prefix in invitation messages.
	 */
	private String username;
	/**
	 * Non-empty only when the screen was opened for an existing room; it decides isCreatingNewRoom
	 * and is the room addRoomMembers targets.
	 */
	private String currentRoomName;
 	/**
 	 * Filled by the loader thread and read by the adapter only after message 1 arrives; the friend
 	 * branch replaces the list object entirely.
 	 */
 	private List<UserInfoBean> userList;				// 用户集合
	private boolean isIACreateRoom;						//是否顾问建群  true：顾问  false：其他用户
	private AvatarLoader avatarLoader;
	/**
	 * Set on a worker thread by getDepartmentUserName; createNewRoom adds it as a room member when
	 * the creator is IA.
	 */
	private String departmentName;
	
	/**
	 * Inflated once and added as the list header in initAdapter; it holds the room, fans, group
	 * and IA-room entry rows.
	 */
	private View headerView;
	private RelativeLayout rl_choose_room,rl_choose_from_fans,rl_choose_from_group,rl_create_ia_room;
	private ImageView iv_search;

	/**
	 * Strip of avatar chips for the selected users; each chip is tagged with its UserInfoBean so
	 * deleteImage can find it again.
	 */
	private LinearLayout menuLinerLayout;
	private EditText et_search;
	/**
	 * Keyed by username; getView reads it to restore checkbox state and showCheckImage uses it to
	 * ignore a user already picked.
	 */
	private Set<String> exitingMembers = new HashSet<String>();		// 已选中的成员
	private ProgressDialog progressDialog;							// 创建群聊的加载框
	/**
	 * Shown on the confirm button; raised only by showCheckImage after its duplicate checks,
	 * lowered by each deleteImage call.
	 */
	int total = 0;													// 选中的个数

	/**
	 * The comparator makes the set order and match users by username alone, so two different beans
	 * with username "a" count as one entry for contains and remove.
	 */
	private Set<UserInfoBean> addList = new TreeSet<UserInfoBean>(new Comparator<UserInfoBean>() {
		@Override
		public int compare(UserInfoBean u1, UserInfoBean u2) {
			return u1.getUsername().compareTo(u2.getUsername());
		}
	});		// 选中的用户

	private UserInfoBean myInfo;									// 本人Bean

	/**
	 * Filled from addList only inside save(), giving the worker threads a separate copy of the
	 * selection.
	 */
	private Set<UserInfoBean> addSet = new TreeSet<UserInfoBean>(new Comparator<UserInfoBean>() {
		@Override
		public int compare(UserInfoBean u1, UserInfoBean u2) {
			return u1.getUsername().compareTo(u2.getUsername());
		}
	});		// 提交入群的用户

	/**
	 * True when no room name was passed in; save() uses it to choose between creating a room and
	 * adding members.
	 */
	protected boolean isCreatingNewRoom;

	@Override
	protected void onCreate(Bundle arg0){
	    super.onCreate(arg0);
		avatarLoader = new AvatarLoader(this);
	    // An empty or missing value means a new room; for example "room1" switches the screen into
	    // add-members mode.
	    currentRoomName = getIntent().getStringExtra("roomName");
		isIACreateRoom = getIntent().getBooleanExtra("isIACreateRoom",false);
	    setContentView(R.layout.activity_creat_chat_room);
	    username = SystemInit.getCurrentUsername();
	    progressDialog = new ProgressDialog(this);
		tv_checked = (TextView) findViewById(R.id.tv_checked);
	    listView = (ListView) findViewById(R.id.list);

	    if(StringUtils.isNotEmpty(currentRoomName)){
	        isCreatingNewRoom = false;
        }else{
	        isCreatingNewRoom = true;
        }

		// Inflated without a parent; it is attached to the ListView later by addHeaderView.
		headerView = LayoutInflater.from(this).inflate(R.layout.item_chatroom_header, null);
        rl_choose_room = (RelativeLayout) headerView.findViewById(R.id.rl_choose_room);
        rl_choose_room.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(CreatChatRoomActivity.this, ChatRoomActivity.class));
			}
		});
        rl_create_ia_room = (RelativeLayout) headerView.findViewById(R.id.rl_create_ia_room);
        rl_choose_from_fans = (RelativeLayout) headerView.findViewById(R.id.rl_choose_from_fans);
        rl_choose_from_fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent(CreatChatRoomActivity.this,ChooseFromFansActivity.class);
				// Request code 101 is matched in onActivityResult, which feeds the returned fans
				// into the selection.
				startActivityForResult(intent,101);
            }
        });

		rl_choose_from_group = (RelativeLayout) headerView.findViewById(R.id.rl_choose_from_group);
		rl_choose_from_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CreatChatRoomActivity.this,ChooseFromGroupActivity.class);
				// Request code 102 is matched in onActivityResult, which feeds the returned users
				// into the selection.
				startActivityForResult(intent,102);
			}
		});

        menuLinerLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu);
        et_search = (EditText) findViewById(R.id.et_search);
        iv_search = (ImageView) findViewById(R.id.iv_search);
	    // Called last so that every view the handler's message 1 path touches is already assigned.
	    initUserList();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("requestCode:",requestCode+"");
		switch (requestCode){
			case 101:
				//从粉丝列表跳转过来的
				if(null!=data && data.hasExtra("fansList")){
					ArrayList<UserInfoBean> fansList = (ArrayList<UserInfoBean>) data.getSerializableExtra("fansList");
                    for(UserInfoBean myfan:fansList){
                        showCheckImage(myfan);
                    }
				}
				break;
			case 102:
				//从群列表跳转过来的
				if(null!=data && data.hasExtra("userList")){
					ArrayList<UserInfoBean> users = (ArrayList<UserInfoBean>) data.getSerializableExtra("userList");
                    for(UserInfoBean user:users){
                        showCheckImage(user);
                    }
				}
				break;
		}
	}

	@SuppressWarnings("serial")
	private void initUserList() {
	    userList = new ArrayList<UserInfoBean>();
		new Thread(){
			@Override
			public void run() {
				myInfo = UserPage.getUserInfoByUsername(username);
				if(myInfo!=null){
					// 部门用户或顾问建群时取粉丝列表
					if(1 ==  myInfo.getIsDepartment() || (myInfo.getIsIA() == 1 && isIACreateRoom)) {
						//IA
						JSONObject mineJSON = new JSONObject();
						mineJSON.put("transcode", 1751);
						mineJSON.put("username",myInfo.getUsername());
						// The isIA flag is sent only in IA room-creation mode.
						if(isIACreateRoom){
							mineJSON.put("isIA",1);
						}
						JSONObject fansJSON = RetrofitTools.dataTrans(mineJSON.toJSONString());
						if(fansJSON.getInteger("result")==1){
							if(fansJSON.getJSONArray("fansList")==null){
								return;
							}
							JSONArray myfans = fansJSON.getJSONArray("fansList");
							for(int i=0;i<myfans.size();i++){
								JSONObject fanJSON = myfans.getJSONObject(i);
								UserInfoBean fan = JSON.toJavaObject(fanJSON,UserInfoBean.class);
								//这里也需要排除自己的数据(自己创建群的情况)
								if(isIACreateRoom && username.equals(fan.getUsername())){
									continue;
								}
								userList.add(fan);
							}
							handler.sendEmptyMessage(1);
						}
					} else {
						//普通用户取好友
						FriendDao dao = new FriendDao(CreatChatRoomActivity.this);
						List<Friend> friends = dao.getFriendList();
						List<String> usernames = new ArrayList<>();
						for(Friend f: friends){
							usernames.add(f.getUsername());
						}
						// Replaces userList with the user infos looked up for the friends'
						// usernames.
						userList = UserPage.getUserInfoByUsernameList(usernames);
						handler.sendEmptyMessage(1);
					}
				}
			}
		}.start();
	}

	// 获取用户所属部门的名字
	private void getDepartmentUserName(final String username) {
		new Thread(){
			@Override
			public void run() {
				JSONObject mineJSON = new JSONObject();
				mineJSON.put("transcode", 1450);
				mineJSON.put("username",username);
				JSONObject json = RetrofitTools.dataTrans(mineJSON.toJSONString());
				if("1".equals(json.getString("result")) || "".equals(json.toString())) {
					// The field is assigned even when empty, but message 4 is sent only for a
					// non-empty name.
					departmentName = json.getString("departmentName");
					if(StringUtils.isNotEmpty(departmentName)) {
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("departmentName", departmentName);
						msg.what = 4;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	private void initAdapter() {
		// PinyinComparator orders by the first pinyin letter only, so users sharing a letter keep
		// their load order.
		Collections.sort(userList, new PinyinComparator());// 根据a-z进行排序源数据
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty query keeps users whose nickname contains the trimmed text, e.g.
				// "an" keeps "Anna" but not "Bob"; clearing the text shows the full list again.
				if(s.length() > 0) {
					String searchstring = et_search.getText().toString().trim();
					List<UserInfoBean> userLists = new ArrayList<>();
					for(UserInfoBean userInfo : userList){
						if(userInfo.getNickname().contains(searchstring)){
							userLists.add(userInfo);
						}
						contactAdapter = new PickContactAdapter(CreatChatRoomActivity.this, R.layout.item_contactlist_listview_checkbox, userLists);
						listView.setAdapter(contactAdapter);
					}
				} else {
					contactAdapter = new PickContactAdapter(CreatChatRoomActivity.this, R.layout.item_contactlist_listview_checkbox, userList);
					listView.setAdapter(contactAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Added once before the first setAdapter; the header stays when the search watcher later
		// sets new adapters.
		listView.addHeaderView(headerView);
		contactAdapter = new PickContactAdapter(this, R.layout.item_contactlist_listview_checkbox, userList);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击条目时切换复选框
				((CheckBox) view.findViewById(R.id.cb_member)).toggle();
			}
		});
		tv_checked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Builds each row fresh with its own checkbox listener; getItem returns the first pinyin
	 * letter rather than the bean, and getView uses it to decide whether to show a section letter.
	 */
	private class PickContactAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private List<UserInfoBean> list = new ArrayList<UserInfoBean>();
		private AvatarLoader avatarLoader;
		private int res;

		@SuppressWarnings("unchecked")

		public PickContactAdapter(Context context, int resource, List<UserInfoBean> users) {
			this.layoutInflater = LayoutInflater.from(context);
			this.avatarLoader = new AvatarLoader(context);
			res = resource;
			// Keeps the caller's list reference, which is either userList itself or a filtered
			// copy from the search watcher.
			list = users;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {

			// convertView is ignored, so every row is newly inflated and gets a checkbox with no
			// earlier listener.
			View item = layoutInflater.inflate(res, null);
			ImageView imageView = (ImageView) item.findViewById(R.id.iv_avatar);  // 头像
			ImageView imageViewKol = (ImageView) item.findViewById(R.id.iv_kol);  // 达人标识
			ImageView imageViewIa = (ImageView) item.findViewById(R.id.iv_ia);    // 顾问标识
			TextView textView = (TextView) item.findViewById(R.id.tv_name);		 // 名字
			TextView header = (TextView) item.findViewById(R.id.header);		 // 拼音第一个字母
			UserInfoBean bean = list.get(position);
			if(1 == bean.getIsKol()){
				imageViewKol.setVisibility(View.VISIBLE);
			}
			// IA wins over the iv_kol marker: a bean with both flags shows only the IA marker.
			if(1 == bean.getIsIA()){
				imageViewIa.setVisibility(View.VISIBLE);
				imageViewKol.setVisibility(View.GONE);
			}
			final String avater = bean.getHttpico();
			String nick = bean.getNickname();
			String pinyin = "";
			if(!StringUtils.isEmpty(nick)){
				// Guarded because getPinYinHeadChar returns an empty string for an empty nickname
				// and substring(0, 1) would throw on it; "Tom" gives "T".
				pinyin = getPinYinHeadChar(nick).substring(0, 1);
			}
			final String username = bean.getUsername();
			textView.setText(nick);				 // 姓名
			imageView.setImageResource(R.drawable.default_useravatar); // 一开始加载默认头像
			// Tagging with the URL lets the download callback skip a row that now shows a
			// different URL; the check compares references against this same avater object.
			imageView.setTag(avater);

			if(avater != null && !avater.equals("")){
				Bitmap bitmap = avatarLoader.loadImage(imageView, avater,new AvatarLoader.ImageDownloadedCallBack() {
					public void onImageDownloaded(ImageView imageView, Bitmap image) {
						if (imageView.getTag() == avater) {
							imageView.setImageBitmap(image);
						}
					}
				});

				if (bitmap != null){
					imageView.setImageBitmap(bitmap);
				}
			}

			 // Hides the letter when the previous row starts with the same letter,
			 // case-insensitively; with "Anna" followed by "alex" only the first row shows "A".
			 if (position != 0 && (pinyin == null || pinyin.equalsIgnoreCase(getItem(position-1)))) {
				 header.setVisibility(View.GONE);
			 }else {
			 	if("".equals(pinyin)){
					header.setVisibility(View.GONE);
				}else{
					header.setVisibility(View.VISIBLE);
					header.setText(pinyin);
				}
			}
			CheckBox checkBox = (CheckBox) item.findViewById(R.id.cb_member);
			// State is set before the listener is attached, so restoring a checked row does not
			// call showCheckImage or deleteImage again.
			if(exitingMembers != null &&
					exitingMembers.contains(username)) {
				checkBox.setChecked(true);
			}else {
				checkBox.setChecked(false);
			}

			if (checkBox != null) {
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,boolean arg1) {
						if (arg1) {
							// Uses this adapter's list, so in a filtered view position refers to
							// the filtered entries.
							showCheckImage(list.get(position));
						}else {
							deleteImage(list.get(position));
						}
					}
				});
			}
			return item;
		}

		@Override
		public String getItem(int position) {
			if(position < 0){
				return "";
			}
			return  !StringUtils.isEmpty(list.get(position).getNickname())?
					getPinYinHeadChar(list.get(position).getNickname()).substring(0, 1)
					:"";
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Maps each Han character to the first letter of its first pinyin reading and keeps other
	 * characters as they are, so the result has the input's length; "Tom" stays "Tom" and an empty
	 * string gives "".
	 */
	private String getPinYinHeadChar(String str) {
		String convert = "";
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
    		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
    		if (pinyinArray != null) {
        			convert += pinyinArray[0].charAt(0);
    		} else {
        			convert += word;
    		}
		}
		return convert;
	}
	
	public void back(View view) {
		finish();
	}
	/**
	 * Compares only the first letter of the uppercased pinyin string; blank names sort before all
	 * others, e.g. "" against "Bob" gives -1, and equal first letters give 0.
	 */
	public class PinyinComparator implements Comparator<UserInfoBean> {

		@Override
		public int compare(UserInfoBean lhs, UserInfoBean rhs) {
			String sortStr1 , sortStr2 ;
			sortStr1 = "";
			sortStr2 = "";

			String pinyin1 = getPinYinHeadChar(StringUtils.defaultString(lhs.getNickname())).toUpperCase();
			String pinyin2 = getPinYinHeadChar(StringUtils.defaultString(rhs.getNickname())).toUpperCase();
			if(isEmpty(pinyin1) || isEmpty(pinyin2)){
				if((isEmpty(pinyin1) && isEmpty(pinyin2))){
					return  0;
				}
				if(isEmpty(pinyin1)){
					return -1;
				}
				if(isEmpty(pinyin2)){
					return 1;
				}
			}else{
				try{
					sortStr1 = pinyin1.substring(0, 1);
					sortStr2 = pinyin2.substring(0, 1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return sortStr1.compareTo(sortStr2);
		}
	}
	/**
	 * Expects non-null input; the comparator passes values built from defaultString, so a nickname
	 * of " " counts as empty.
	 */
	private boolean isEmpty(String s){
		return "".equals(s.trim());
	}

	/**
	 * Both checks return before total changes, so adding the same user twice from a picker and a
	 * checkbox counts once.
	 */
	private void showCheckImage(final UserInfoBean user){
		if(exitingMembers.contains(user.getUsername())) return;
		if(addList.contains(user)) return;
        total += 1;
		// Chip size and margins are in pixels, with layout weight 1 inside the strip.
		LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(108,108,1);
		layoutParams.setMargins(6,6,6,6);
		View item = LayoutInflater.from(this).inflate(R.layout.item_chatroom_header_item, null);
		ImageView imageView = (ImageView) item.findViewById(R.id.iv_avatar);
		// The bean is the tag that deleteImage passes to findViewWithTag.
		item.setTag(user);
		showUserAvatar(imageView, user.getHttpico());
		menuLinerLayout.addView(item,layoutParams);
		item.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteImage(user);
			}
		});
		tv_checked.setText("确定("+ total+")");
		// The search icon is hidden as soon as at least one chip is shown.
		if(total > 0 && iv_search.getVisibility() == View.VISIBLE) {
			iv_search.setVisibility(View.GONE);
		}
        // Recorded after the chip is built so later duplicate checks and getView see the user as
        // selected.
        exitingMembers.add(user.getUsername());
		addList.add(user);
	}

	/**
	 * Same URL-tag check as the adapter rows: a finished download is applied only if the view
	 * still carries this URL object.
	 */
	private void showUserAvatar(final ImageView iamgeView, final String url_str) {
		final String url = url_str;
		iamgeView.setTag(url);
		iamgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (url != null && !url.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url,
					new AvatarLoader.ImageDownloadedCallBack() {
						public void onImageDownloaded(ImageView imageView,
													  Bitmap image) {
							if (imageView.getTag() == url) {
								imageView.setImageBitmap(image);
							}
						}
					});
			if (bitmap != null)
				iamgeView.setImageBitmap(bitmap);
		}
	}

	//删除已经选择的数据
	private void deleteImage(UserInfoBean bean){
		View view = menuLinerLayout.findViewWithTag(bean);
		menuLinerLayout.removeView(view);
        total -= 1;
		tv_checked.setText("确定("+ total+")");
        exitingMembers.remove(bean.getUsername());
		addList.remove(bean);
		// The search icon comes back once the count drops below one.
		if(total < 1 && iv_search.getVisibility() == View.GONE){
			iv_search.setVisibility(View.VISIBLE);
		}
		// Rebuilding rows makes a user removed through its chip show unchecked, since getView
		// reads exitingMembers.
		contactAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings({ "unchecked", "unused" })
	public void save() {
		//将选中的数据拷贝到addSet中再进行入群逻辑操作
		addSet.clear();
		addSet.addAll(addList);
		// The worker threads get this list, so later changes to addList do not reach them.
		List<UserInfoBean> list = new ArrayList(addSet);
		if(list.size() == 0){
			Toast.makeText(getApplicationContext(), "请选择用户", Toast.LENGTH_SHORT).show();
		}else if(list.size() == 1 && isCreatingNewRoom){
			//一个
			UserInfoBean user = list.get(0);
			if(null !=user){
				this.startActivity(new Intent(CreatChatRoomActivity.this ,ChatActivity.class)
						.putExtra("username", user.getUsername())
						.putExtra("nickname", user.getNickname())
						.putExtra("avatar", user.getHttpico())
						.putExtra("sex", user.getSex())
				);
				finish();
			}
		}else{
			if(isCreatingNewRoom){
				//创建群
				progressDialog.setMessage("正在创建群聊...");
				createNewRoom(list);
			}else {
				//加人
				progressDialog.setMessage("正在加人...");
				addRoomMembers(list);
			}
			// The dialog is dismissed by message -1, 2 or 3.
			progressDialog.show();
		}

	}

	/** 把新成员加入群聊 */
	private void addRoomMembers(final List<UserInfoBean> addList) {
		new Thread(){
			public void run() {
				StringBuffer toId = new StringBuffer();
				List<String> insiders = new ArrayList<>();
				try {
					for(UserInfoBean user : addList){
						if(0 == user.getIsneedagreeTeamchat()){
							String username =user.getUsername() + "@"+ConfigParam.domain;
							insiders.add(username);
						}else{
							toId.append(user.getUsername());
							toId.append(";");
						}

					}
					// The room object is looked up by the name passed to this screen.
					MultiUserChat multiUserChat = ChatFactory.getMultiUserChat(currentRoomName);
					if(!insiders.isEmpty()) {
						multiUserChat.banUsers(insiders);
						multiUserChat.grantMembership(insiders);
					}

					Message msg = handler.obtainMessage();
					JSONObject dateJSON = new JSONObject();
					dateJSON.put("transcode", 4001);
					dateJSON.put("fromId", username+"#BEINVITEDJOINROOM#"+currentRoomName);
					dateJSON.put("toId", toId.toString());
					JSONObject json = RetrofitTools.dataTrans(dateJSON.toJSONString());
					// A failed request counts only when someone needed an invitation; with an
					// empty toId the outcome is message 3 whatever the result.
					if(!"1".equals(json.getString("result")) && !"".equals(toId.toString())){
						msg.what = -1;
						Bundle b = new Bundle();
						b.putString("reason", "发送邀请失败，请重新发送");
						msg.setData(b);
					}else{
						msg.what = 3;
					}

					//发送入群通知给新成员
					for(UserInfoBean user : addList){
						if(0 == user.getIsneedagreeTeamchat()){
							ChatFactory.getChat(user.getUsername()).sendMessage("#JOINROOMNOTICE#" + currentRoomName);
						}else{
							ChatFactory.getChat(user.getUsername()).sendMessage(username + "#BEINVITEDJOINROOM#" + currentRoomName);
						}
					}

					// The activity is finished before the result is posted; the handler still
					// shows the toast and dismisses the dialog.
					finish();
					handler.sendMessage(msg);
				} catch (Exception e1) {
					e1.printStackTrace();
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle b = new Bundle();
					b.putString("reason", "网络连接失败");
					msg.setData(b);
					handler.sendMessage(msg);
					return;
				}
			};
		}.start();
	}

	/** 创建新群聊方法 */
	private void createNewRoom(final List<UserInfoBean> addList) {
		new Thread(){
			String roomName = "";
			String roomId = "";
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				// 生成房间id
				roomId = username + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				StringBuffer toId = new StringBuffer();
				List<String> insiders = new ArrayList<>();
				for(UserInfoBean user : addList){
					//自己加入群成员名字中不拼接
					if(username!=null && username.equals(user.getUsername())){
						continue;
					}
					if(0 == user.getIsneedagreeTeamchat()){
						String userJID = user.getUsername() + "@"+ConfigParam.domain;
						insiders.add(userJID);
					}else{
						toId.append(user.getUsername());
						toId.append(";");
					}

					// Nicknames are appended with a "、" separator while the name is shorter than
					// 12 characters; "Ann" and "Bob" give "、Ann、Bob", and after the leading
					// separator is stripped, "Ann、Bob".
					if(roomName.length()<12){
						roomName += "、" +user.getNickname();
					}
				}
				// For two 5-character nicknames the text reaches 12, so "..." is appended, giving
				// "aaaaa、bbbbb..." after the strip.
				if(roomName.length() >= 12) roomName += "...";
				roomName = roomName.substring(1);
				RoomChatService roomChatService=new RoomChatService(getApplicationContext());
				XMPPTCPConnection connection = SystemInit.getCurrentInstance();
				// Without a connection no room is attempted and the failure is reported as message
				// -1.
				if(connection==null){
					Message msg1 = handler.obtainMessage();
					msg1.what = -1;
					Bundle b1 = new Bundle();
					b1.putString("reason", "网络连接失败");
					msg1.setData(b1);
					handler.sendMessage(msg1);
					return;
				}
				MultiUserChat multiUserChat = null;
				try {
					//1.创建房间
					multiUserChat=roomChatService.createChatRoom(connection, roomId, roomName, "", "参加群聊");
				} catch (Exception e) {
					e.printStackTrace();
					Message msg1 = handler.obtainMessage();
					msg1.what = -1;
					Bundle b1 = new Bundle();
					b1.putString("reason", "创建群失败");
					msg1.setData(b1);
					handler.sendMessage(msg1);
					return;
				}
				try {
					//2初始化房间的历史会话，当前创建者加入房间
					DiscussionHistory history = new DiscussionHistory();
					// Zero seconds of history means the creator joins without receiving earlier
					// room messages; the join uses user@domain as nickname, an empty password and
					// a 1000 ms timeout.
					history.setSeconds(0);
					multiUserChat.join(username + "@"+ConfigParam.domain, "", history, 1000);
					//3缓存房间
					SystemInit.muChatCache.putMuChat(roomId,multiUserChat);
					//邀请好友加入群聊，注意：先房主加入，在邀请
					//4授予成员身份
					if(myInfo.getIsIA() == 1 && StringUtils.isNotEmpty(departmentName)) {
						String insid = departmentName + "@"+ConfigParam.domain;
						insiders.add(insid);
					}
					if(!insiders.isEmpty()) {
						multiUserChat.grantMembership(insiders);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg1 = handler.obtainMessage();
					msg1.what = -1;
					Bundle b1 = new Bundle();
					b1.putString("reason", "创建群成功,但是加入群成员失败");
					msg1.setData(b1);
					handler.sendMessage(msg1);
					return;
				}
				//3.邀请成员加入房间
                JSONObject dateJSON = new JSONObject();
			    dateJSON.put("transcode", 4001);
			    dateJSON.put("fromId", username+"#BEINVITEDJOINROOM#"+roomId);
			    dateJSON.put("toId", toId.toString());
                JSONObject json = RetrofitTools.dataTrans(dateJSON.toJSONString());
                // As in addRoomMembers, the request result matters only when toId is non-empty;
                // either way message 2 follows, with a different reason text.
                if(!"1".equals(json.getString("result")) && !"".equals(toId.toString())){
                    b.putString("reason", "创建群成功,但是邀请成员入群失败，请重新邀请");
                }else{
                    b.putString("reason", "创建群成功");
                }
				b.putString("roomName", roomName);
				b.putString("roomId", roomId);
				msg.setData(b);
				msg.what = 2;
				// Posted before the join notices go out, so the handler may open the room and
				// finish while notices are still being sent; a notice failure then shows a
				// separate toast.
				handler.sendMessage(msg);
				//4.发送入群通知给新成员
				try {
					for(UserInfoBean user : addList){
						if(0 == user.getIsneedagreeTeamchat()){
							ChatFactory.getChat(user.getUsername()).sendMessage("#JOINROOMNOTICE#" + roomId);
						}else{
							ChatFactory.getChat(user.getUsername()).sendMessage(username + "#BEINVITEDJOINROOM#" + roomId);
						}
					}
				}catch (Exception e ){
					e.printStackTrace();
					Message msg1 = handler.obtainMessage();
					msg1.what = -1;
					Bundle b1 = new Bundle();
					b1.putString("reason", "入群邀请发送失败");
					msg1.setData(b1);
					handler.sendMessage(msg1);
					return;
				}
			};
		}.start();
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, where
	 * all view changes from the worker threads happen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            Bundle b = msg.getData();
			// Messages 1 and 4 carry no reason, so this is null for them.
			String reason = b.getString("reason");
			switch (msg.what) {
			case -1://失败
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				break;

			case 1://用户列表加载完成
				// IA users outside IA room-creation mode also fetch their department name, which
				// can reveal the IA-room entry through message 4.
				if(myInfo != null && myInfo.getIsIA().intValue()==1 && !isIACreateRoom){
					getDepartmentUserName(myInfo.getUsername());
				}
				// 顾问建群时隐藏选择群聊入口
				if(isIACreateRoom){
					rl_choose_room.setVisibility(View.GONE);
				}
				// The adapter, search watcher and confirm button are wired only here, after the
				// list has loaded.
				initAdapter();
				break;
			case 2://创建群聊成功
                Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				final String roomId = b.getString("roomId");
                final String roomName = b.getString("roomName");
			    // chatType 2 together with roomId and roomName opens the new room in ChatActivity.
			    startActivity(new Intent(CreatChatRoomActivity.this, ChatActivity.class)
		    	    .putExtra("roomId", roomId).putExtra("roomName", roomName)
		    	    .putExtra("chatType", 2)
    		    );
			    finish();
				break;
			case 3://发送邀请成功
				Toast.makeText(getApplicationContext(), "邀请成功", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				finish();
				break;
			case 4://显示顾问建群按钮
				Bundle data = msg.getData();
				data.getString("reason");
				rl_create_ia_room.setVisibility(View.VISIBLE);
				// Opens the fans picker in IA mode with the department name as departmentId; its
				// result comes back as request 101 and joins the selection.
				rl_create_ia_room.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(CreatChatRoomActivity.this,ChooseFromFansActivity.class);
						intent.putExtra("isIA",true);
						intent.putExtra("departmentId",data.getString("departmentName"));
						startActivityForResult(intent,101);
					}
				});
				break;
		}
	}
};
}
