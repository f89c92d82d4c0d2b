/*
 * Shows the user's contacts so one or more can be picked to receive a recommendation of the user
 * named by the "recommendedName" intent extra. onCreate binds the views and calls initUserList,
 * which loads the candidates on a worker thread and posts message 1 to handler; handler then runs
 * initAdapter on the main thread to sort, show and wire up the list. Checking a row calls
 * showCheckImage, which adds the bean to addList and an avatar chip to menuLinerLayout; unchecking
 * calls deleteImage, which removes both. The counter total hides the search icon while any chip is
 * shown. save sends one chat message to each bean in addList.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;

/**
 * 推荐好友：选择要接收推荐的好友
 */
public class RecommendFriendActivity extends Activity{
	/**
	 * Raised by showCheckImage only when a bean is newly added and lowered by each deleteImage
	 * call; iv_search is hidden while it is above zero.
	 */
	int total=0;//已选好友人数
	private ImageView iv_search;//搜索按钮
	private LinearLayout menuLinerLayout;//已选好友头像的容器
	private EditText et_search;//搜索框
	private ListView listView;
	private TextView tv_confirm_add;//确定按钮
	private TextView tv_title;//标题
	/**
	 * Replaced on the worker thread in initUserList and read by initAdapter only after message 1
	 * arrives.
	 */
	private List<UserInfoBean> userList;//所有联系人
	private PickContactAdapter contactAdapter;
	/**
	 * Holds the same bean objects that showCheckImage sets as chip tags, so deleteImage can find a
	 * chip with findViewWithTag.
	 */
	private List<UserInfoBean> addList = new ArrayList<UserInfoBean>();//要发送推荐的好友列表
	private String username;//当前登录用户
	/**
	 * Appended after the fixed prefix of each message sent in save.
	 */
	private String recommendedName;
	private UserInfoBean myInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_member);
        username = SystemInit.getCurrentUsername();
        recommendedName=getIntent().getStringExtra("recommendedName");
        RelativeLayout rl_choose_from_fans = (RelativeLayout) this.findViewById(R.id.rl_choose_from_fans);
        
        // The shared layout has a row for picking from fans, which this screen hides.
        rl_choose_from_fans.setVisibility(View.GONE);
        
        tv_confirm_add = (TextView) this.findViewById(R.id.tv_confirm_add);
        tv_title = (TextView) this.findViewById(R.id.tv_title);
        tv_title.setText("选择好友");
        listView = (ListView) this.findViewById(R.id.list);
        menuLinerLayout = (LinearLayout) this.findViewById(R.id.linearLayoutMenu);
        et_search = (EditText) this.findViewById(R.id.et_search);
        iv_search = (ImageView) this.findViewById(R.id.iv_search);
        initUserList();
    }
	
	/**
	 * Network and database work runs off the main thread, and results reach the UI only through
	 * handler message 1. If myInfo comes back null, no message is posted and no adapter is ever
	 * set.
	 */
	private void initUserList(){
		userList=new ArrayList<>();
		// 获取你与好友的关系列表
		new Thread(){
			public void run() {
				myInfo=UserPage.getUserInfoByUsername(username);
				if(null!=myInfo) {
					// Department accounts pick from the fans list fetched with their department
					// id. All other accounts pick from the local friend table.
					if(1==myInfo.getIsDepartment()){
						//获取我的粉丝列表
						JSONObject reqJson=new JSONObject();
						reqJson.put("transcode",1751);
						reqJson.put("username",myInfo.getDepartmentId());
						JSONObject jobj = RetrofitTools.dataTrans(reqJson.toJSONString());
						// Only result 1 with a non-null fansList posts message 1. Any other
						// outcome leaves the list unshown.
						if(jobj.getInteger("result")==1) {
							if(null==jobj.getJSONArray("fansList"))
								return;
							JSONArray data=jobj.getJSONArray("fansList");
							for (int i=0;i<data.size();i++) {
								JSONObject js = data.getJSONObject(i);
								UserInfoBean bean = JSON.toJavaObject(js,UserInfoBean.class);
								// Drops the current user's own entry from the candidates.
								if(!username.equals(bean.getUsername()))
									userList.add(bean);
							}
							handler.sendEmptyMessage(1);
						}
					}else{
						FriendDao friendDao = new FriendDao(RecommendFriendActivity.this);
						List<Friend> friendList = friendDao.getFriendList();
						List<String> usernameList=new ArrayList<>();
						for (Friend f: friendList) {
							usernameList.add(f.getUsername());
						}
						userList= UserPage.getUserInfoByUsernameList(usernameList);
						handler.sendEmptyMessage(1);
					}
				}
			};
		}.start();
		
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * It can touch views safely: 1 builds the list, 2 closes the screen, and -1 toasts the
	 * "reason" string from the message data.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			switch (msg.what) {
				case 1:
					initAdapter();
					break;
				case 2:
					RecommendFriendActivity.this.finish();
					break;
				case -1:
					Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
					break;

				default:
					break;
			}
		};
	};
	
	private void initAdapter(){
		// Orders by the first pinyin initial only. Collections.sort is stable, so names sharing an
		// initial keep their loaded order.
		Collections.sort(userList, new PinyinComparator() {
		});

		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the rows whose nickname contains the trimmed text, case-sensitive; for
				// example, "张" keeps every nickname containing 张. Clearing the box restores the
				// full userList. Each new adapter restores checks from addList in getView, so
				// selections survive filtering.
				if (s.length() > 0) {//有内容的时候
					String name = et_search.getText().toString().trim();
					List<UserInfoBean> list = new ArrayList<UserInfoBean>();
					for (UserInfoBean user:userList) {
						String username = user.getNickname();
							if (username.contains(name)) {
								list.add(user);
							}
						contactAdapter = new PickContactAdapter(RecommendFriendActivity.this, R.layout.item_contactlist_listview_checkbox, list);
						listView.setAdapter(contactAdapter);
					}
				}else{//当什么都没有的时候
					contactAdapter = new PickContactAdapter(RecommendFriendActivity.this, R.layout.item_contactlist_listview_checkbox, userList);
					listView.setAdapter(contactAdapter);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		contactAdapter = new PickContactAdapter(this, R.layout.item_contactlist_listview_checkbox, userList);		
		listView.setAdapter(contactAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Toggling the checkbox fires the listener set in getView, which adds or removes
				// the chip.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_member);
				checkBox.toggle();
			}
		});
		
		tv_confirm_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	
	/**
	 * 获取字符串中每个字的拼音首字母，非汉字保持原样
	 * @param str
	 * @return
	 */
	private String getPinYinHeadChar(String str) {
		// Pinyin4j returns the readings of a Chinese character, lowercase with a tone digit, and
		// null for other characters. Only the first letter of the first reading is kept, so "张A1"
		// becomes "zA1".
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
	
	//返回
	public void back(View view){
		finish();
	}
	
	/**
	 * 删除图片
	 * @param userInfoBean
	 */
	private void deleteImage(UserInfoBean userInfoBean){
		// Finds the chip by the bean tag that showCheckImage set on it.
		View view = menuLinerLayout.findViewWithTag(userInfoBean);
		menuLinerLayout.removeView(view);
		total--;
		addList.remove(userInfoBean);//移除已选好友
		// The search icon returns once no chips remain.
		if(total<1&&iv_search.getVisibility()==View.GONE){
			iv_search.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 向已选好友发送推荐消息
	 */
	public void save(){
		List<String> newUserList = new ArrayList<String>();
		for(UserInfoBean user:addList){
			// Each selected friend gets a separate chat message carrying recommendedName after the
			// fixed prefix. A failed send is printed and shown in a toast and the loop goes on; with no selection
			// nothing is sent and the screen stays open.
			try {
				ChatFactory.getChat(user.getUsername()).sendMessage("#REQUESTRECOMMENDFRIEND#" + recommendedName);
				Toast.makeText(getApplicationContext(), "推荐成功", Toast.LENGTH_LONG).show();
				// finish() only schedules the close, so the loop still goes on to send to the
				// remaining selected friends.
				finish();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "推荐失败", Toast.LENGTH_LONG).show();
			}catch (Exception e){
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "推荐失败", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * Inflates a fresh row for each position and keeps each loaded avatar bitmap, indexed by
	 * position.
	 */
	private class PickContactAdapter extends BaseAdapter{

	    private List<UserInfoBean> list = new ArrayList<UserInfoBean>();
		private int res;
		private AvatarLoader avatarLoader;
		private LayoutInflater layoutInflater;
		private Bitmap[] bitmaps;

		public PickContactAdapter(Context context, int resource,
				  List<UserInfoBean> userList){
			this.layoutInflater = LayoutInflater.from(context);
			this.avatarLoader = new AvatarLoader(context);
			this.res = resource;
			this.list = userList;
			// The bitmap array is sized to the list passed in, so positions must stay within that
			// list.
			this.bitmaps = new Bitmap[list.size()];
		}
		public Bitmap getBitmap(int position){
			return this.bitmaps[position];
		}


		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the section letter rather than the bean; getView compares it with the previous
		 * row. A negative position yields "".
		 */
		public String getItem(int position) {
			if (position < 0)
				return "";
			UserInfoBean user = list.get(position);		
			return StringUtils.left(getPinYinHeadChar(user.getNickname()), 1);
		}

		public long getItemId(int position) {
			return position;
		}
		
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is never reused, so each row starts unchecked and gets only the state
			// restored below.
			convertView = layoutInflater.inflate(res, null);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			ImageView kolIcon = (ImageView) convertView.findViewById(R.id.iv_kol);
			ImageView iaIcon = (ImageView) convertView.findViewById(R.id.iv_ia);
			TextView nameTextview = (TextView) convertView.findViewById(R.id.tv_name);
			TextView headerTextview = (TextView) convertView.findViewById(R.id.header);
			UserInfoBean userInfoBean = list.get(position);
			// When both flags are 1, the IA icon wins because the KOL icon is hidden again.
			if(1==userInfoBean.getIsKol()){
				kolIcon.setVisibility(View.VISIBLE);
			}
			if(1==userInfoBean.getIsIA()){
				iaIcon.setVisibility(View.VISIBLE);
				kolIcon.setVisibility(View.GONE);
			}
			final String avater = userInfoBean.getHttpico();
			final String nickname = userInfoBean.getNickname();
			/** 获取昵称的拼音头字母 */
			String headerStr=StringUtils.left(getPinYinHeadChar(nickname), 1);
			final String username = userInfoBean.getUsername();
			nameTextview.setText(nickname);
			avatar.setImageResource(R.drawable.default_useravatar);
			avatar.setTag(avater);
			if (StringUtils.isNotEmpty(avater)) {
				Bitmap bitmap = avatarLoader.loadImage(avatar, avater,
						new AvatarLoader.ImageDownloadedCallBack() {
							@Override
							public void onImageDownloaded(ImageView imageView,
									Bitmap bitmap) {
								// The bitmap is applied only if the view's tag is still the same
								// URL string object, compared by reference.
								if (imageView.getTag() == avater) {
									imageView.setImageBitmap(bitmap);
									
								}
							}
						});
				if (bitmap != null)
					avatar.setImageBitmap(bitmap);
				bitmaps[position] = bitmap;
			}
			// The header shows on row 0, or when the initial differs from the previous row's,
			// ignoring case. For "Anna", "Alex", "Bob" this gives "A" on row 0, nothing on row 1
			// and "B" on row 2.
			int section = position;
			if (section != 0
					&& (headerStr== null || headerStr.equalsIgnoreCase(getItem(position - 1)))) {
				headerTextview.setVisibility(View.GONE);
			} else {
				// An empty nickname gives an empty initial, and then no header is shown.
				if ("".equals(headerStr)) {
					headerTextview.setVisibility(View.GONE);
				} else {
					headerTextview.setVisibility(View.VISIBLE);
					headerTextview.setText(headerStr);
				}
			}
			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
			if(checkBox != null){
				// 已选中的好友恢复勾选状态
				boolean selected = false;
				// Matching is by username, so beans shown by a rebuilt adapter after filtering
				// stay checked.
				if(addList != null){
					for(UserInfoBean added : addList){
						if(added.getUsername().equals(userInfoBean.getUsername())){
							selected = true;
							break;
						}
					}
				}
				if(selected){
					// The listener is cleared so that restoring the check runs no callback.
					checkBox.setOnCheckedChangeListener(null);
					checkBox.setChecked(true);
				}
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The bean is taken from this adapter's list, which after filtering is the
						// filtered list and not userList.
						if(isChecked){
							showCheckImage(list.get(position));
						}else{
							deleteImage(list.get(position));
						}
						
					}
				});
			}
			return convertView;
		}
		
		/**
		 * 头像子线程下载
		 * @param imageView
		 * @param url_avatar
		 */
		private void showUserAvatar(final ImageView imageView,final String url_avatar) {
			imageView.setTag(url_avatar);
			if (url_avatar != null && !url_avatar.equals("")) {
				Bitmap bitmap = avatarLoader.loadImage(imageView, url_avatar,
						new AvatarLoader.ImageDownloadedCallBack() {
							@Override
							public void onImageDownloaded(ImageView imageView,
									Bitmap bitmap) {
								if (imageView.getTag() == url_avatar) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);

			}
		}

		/**
		 * 显示成员头像
		 * @param userInfoBean
		 */
		private void showCheckImage(UserInfoBean userInfoBean){
			// A duplicate, judged by equals, returns before total or the chips change.
			if(addList.contains(userInfoBean)){
				return ;
			}
			total++;
			// Each chip is 108×108 pixels with 6-pixel margins and weight 1 in the row.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(108, 108, 1);
			View view = LayoutInflater.from(RecommendFriendActivity.this).inflate(R.layout.item_chatroom_header_item, null);
			ImageView iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
			layoutParams.setMargins(6, 6, 6, 6);
			showUserAvatar(iv_avatar,userInfoBean.getHttpico());
			view.setTag(userInfoBean);
			menuLinerLayout.addView(view, layoutParams);
			// The search icon is hidden as soon as the first chip appears.
			if(total>0&&iv_search.getVisibility()==View.VISIBLE){
				iv_search.setVisibility(View.GONE);
			}
			addList.add(userInfoBean);//记录已选好友
		}

	}
	/**
	 * Compares only the first letter of the upper-cased initials: "bob" against "张三" compares "B"
	 * with "Z" and sorts first. Blank nicknames sort before all others.
	 */
	public class PinyinComparator implements Comparator<UserInfoBean> {

		public int compare(UserInfoBean o1, UserInfoBean o2) {
			String str1 = getPinYinHeadChar(o1.getNickname()).toUpperCase();
			String str2 = getPinYinHeadChar(o2.getNickname()).toUpperCase();
			
			if(isEmpty(str1) && isEmpty(str2)) {
		          return 0;
		      } else if(isEmpty(str1)) {
		        return -1;
		      } else if(isEmpty(str2)) {
		        return 1;
		      }
			String l1 = "";
			String l2 = "";
			try {
				l1 = str1.substring(0, 1);
				l2 = str2.substring(0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return l1.compareTo(l2);
		}

		private boolean isEmpty(String str) {
			  // Treats a string of only whitespace as empty, as well as "".
			  return "".equals(str.trim());
		  }

	}
}
