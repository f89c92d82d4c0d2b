/*
 * Shows the signed-in user's friend list from the local FriendDao, sorted by header letter, with a
 * header row of navigation entries, a footer with the contact count, and follower and following
 * counts. Server calls run on background threads through RetrofitTools.dataTrans and post message
 * codes to the handler, which changes views on the thread that created the fragment. refresh, run
 * on resume and whenever the fragment is shown again, checks for pending friend requests, reloads
 * the list and reloads the counts. When the local list is empty, loadData starts a remote download
 * that ends by posting message 1, which calls loadData again, up to five attempts.
 */
package cn.galtevio.im.heuristic.take;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.adapter.ContactAdapter;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.widget.Sidebar;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.FriendRequest;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.window.ConversationPopWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FragmentContact extends Fragment{
	private ListView listView;
	private Sidebar sidebar;
	private List<Friend> contactList;
	private FriendDao userDao;
	private ImageView iv_contact_search;
	
	private ImageView iv_menu;
	private LayoutInflater infalter;
	private View headView;
	private TextView tv_total;
	private TextView tv_fans_num;//我的粉丝数量
	private TextView tv_follow_num;
	/**
	 * Counts finished download attempts; it is raised on the worker thread after message 1 is
	 * posted, and loadData starts downloads only while it is below 5.
	 */
	private int loadDataCount = 0;
	/**
	 * Rebuilt from scratch on each getPhoneNumberFromMobile call.
	 */
	private List<String> phoneContacts;
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("ComputerFragment--->onCreate");
		super.onCreate(savedInstanceState);
	}
	/**
	 * Only inflates the layout; the views are looked up in onActivityCreated, once getView()
	 * returns this layout.
	 */
	@Override	
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		Log.i("fragment_b", "fragment_b加载");
		return inflater.inflate(R.layout.fragment_contact, container, false); 
     } 
	@Override
	public void onStop() {
		System.out.println("ConputerFragment--->onStop");
		super.onStop();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView = (ListView)getView().findViewById(R.id.list);
		tv_fans_num = (TextView) getView().findViewById(R.id.tv_fans_num);
		tv_follow_num = (TextView) getView().findViewById(R.id.tv_follow_num);
		
		iv_menu = (ImageView) getView().findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConversationPopWindow mPopWindow = new ConversationPopWindow(
						getActivity());
				mPopWindow.showPopupWindow(iv_menu);
			}
		});
		iv_contact_search = (ImageView) getView().findViewById(R.id.iv_contact_search);
		iv_contact_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),SearchActivity.class));
			}
		});
		infalter=LayoutInflater.from(getActivity());
		// Inflated once and kept in a field because the handler later finds iv_new_request inside
		// it.
		headView=infalter.inflate(R.layout.item_contact_list_header, null);
		RelativeLayout re_newfriends=(RelativeLayout) headView.findViewById (R.id.re_newfriends);
		re_newfriends.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 进入申请与通知页面
				startActivity(new Intent(getActivity(), AddFriendsOneActivity.class));
			}
		});
		// As a header, it sits at list position 0, so every contact's position is one more than
		// its index in contactList.
		listView.addHeaderView(headView);
		
		
		View view=infalter.inflate(R.layout.item_contact_list_footer, null);
		// The footer comes after all contacts, at position contactList.size() + 1.
		listView.addFooterView(view);
		tv_total=(TextView)view.findViewById(R.id.tv_total);
		
		sidebar = (Sidebar)getView().findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		contactList = new ArrayList<Friend>();
		userDao = new FriendDao(getActivity());//初始化
		// Must follow the setup of listView, tv_total and userDao, since loadData uses all three.
		loadData();
		loadFans();//设置粉丝数量
		// re_newfriend is the same view as re_newfriends above; this setOnClickListener replaces
		// the earlier listener, which opened the same activity.
		RelativeLayout re_newfriend=(RelativeLayout) headView.findViewById(R.id.re_newfriends);
		RelativeLayout re_chatroom=(RelativeLayout) headView.findViewById(R.id.re_chatroom);
		RelativeLayout re_myorg=(RelativeLayout) headView.findViewById(R.id.re_myorg);
		RelativeLayout re_phone_list1=(RelativeLayout) headView.findViewById(R.id.re_phone_list);
		RelativeLayout re_divide_team=(RelativeLayout) headView.findViewById(R.id.re_divide_team);
		re_divide_team.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 进入好友分组管理页面
				Intent intent = new Intent(getActivity(), FriendGroupManageActivity.class);
				startActivity(intent);
			}
		});
		re_phone_list1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PhoneListActivity.class);
				
				startActivity(intent);
			}
		});
		
		re_newfriend.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 进入申请与通知页面
				startActivity(new Intent(getActivity(), AddFriendsOneActivity.class));
			}
		});
		re_chatroom.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 进入群聊列表页面
				startActivity(new Intent(getActivity(), ChatRoomActivity.class));
			}
		});
		re_myorg.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 进入我的组织列表页面
				startActivity(new Intent(getActivity(), MyDepartmentActivity.class));
			}
		});
		/**
		 * 跳转到我的关注和我的粉丝
		 */
		RelativeLayout rl_fans = (RelativeLayout) getActivity().findViewById(
				R.id.rl_fans);
		// These two rows are looked up in the host activity's view tree, not in this fragment's
		// layout or header.
		RelativeLayout rl_follow = (RelativeLayout) getActivity().findViewById(
				R.id.rl_follow);
		rl_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyFollowActivity.class);
				startActivity(intent);
			}
		});
		rl_fans.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyFansActivity.class);
				startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Message codes: 1 reloads the list and counts, 2 and 3 show or hide the new-request marker, 4
	 * fills the counts from the bundle, and -1, 0 and 5 change nothing.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Looked up on every message, so headView must already exist; it is set in
			// onActivityCreated.
			ImageView iv_new_request = (ImageView) headView.findViewById(R.id.iv_new_request);
			switch (msg.what) {
			case -1:
				
				break;
			case 1:
				loadData();
				loadFans();
				break;
				
			case 2:
				iv_new_request.setVisibility(View.VISIBLE);
				break;
			case 3:
				iv_new_request.setVisibility(View.GONE);
				break;
			case 4://加载粉丝和关注人数
				tv_fans_num.setText(data.getString("fansNum"));
				tv_follow_num.setText(data.getString("followNum"));
				break;
			// Falls through to default, so the failure text in msg.obj is never shown.
			case 5://加载粉丝和关注人数失败
				
			default:
				break;
			}
		};
	};
	/**
	 * 获取新的申请列表
	 */
	private void getNewRequest() {
		new Thread() {
			public void run() {
				JSONObject dataJson = new JSONObject();
				// Transcode 4002 asks the server for this user's friend requests.
				dataJson.put("transcode", 4002);
				dataJson.put("username", SystemInit.getCurrentUsername());
				
				JSONObject result = RetrofitTools.dataTrans(dataJson.toJSONString());
				
				// Obtained before the result check: if result is not "1", what stays 0 and the
				// message is still sent, which the handler ignores.
				Message msg = handler.obtainMessage();
				
				// An empty serialized reply returns without posting anything, so the marker keeps
				// its last state.
				if(StringUtils.isEmpty(result.toJSONString())){
					return;
				}
				
				if("1".equals(result.getString("result"))){
					JSONArray dataList = result.getJSONArray("dataList");
					boolean hasnew = false;
					for (int i = 0; i < dataList.size(); i++) {
						FriendRequest request = JSON.toJavaObject(dataList.getJSONObject(i), FriendRequest.class);
						// A null or 0 status marks a request as new, and the loop stops at the
						// first one; with statuses [1, 0, 2] it stops at index 1 and posts 2.
						if(request.getStatus() == null || request.getStatus() == 0){
							hasnew = true;
							break;
						}
					}
					
					if(hasnew){
						msg.what = 2;
					}else{
						msg.what = 3;
					}
				}
				
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Each step only starts work or reads the DAO; the catch covers exceptions raised here, not
	 * those inside the worker threads.
	 */
	public void refresh() {
		try {
			getNewRequest();
			loadData();
			loadFans();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 数据加载
	 */
	public void loadData() {
		// Replaces contactList with a fresh read from the database on every call.
		contactList = userDao.getFriendList();
		// Example: an empty list with loadDataCount 0 starts a download; its message 1 calls
		// loadData again, and if the list is still empty another attempt starts, until the count
		// reaches 5.
		if(contactList.isEmpty() && loadDataCount < 5){
			new Thread() {
				public void run() {
					//下载通讯录
					SystemInit.initMyFriend();
					
					handler.sendEmptyMessage(1);
					
					loadDataCount++;
				};
			}.start();
		}
		
		// Sorts in place; the trailing braces only make an anonymous subclass with no changes.
		Collections.sort(contactList, new PinyinComparator() {
		});
		ContactAdapter adapter = new ContactAdapter(getActivity(),R.layout.item_contact_list,contactList);
		listView.setAdapter(adapter);
		// The count shows contacts only, since the header and footer are not in contactList.
		tv_total.setText(String.valueOf(contactList.size())+"位联系人");
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// Skips the header and footer; with 3 contacts, positions 1 to 3 map to indices 0
				// to 2 and position 4 is the footer.
				if (position != 0&&position!=contactList.size()+1) {
					Friend user=contactList.get(position - 1);
					String username = user.getUsername();
					startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("username", username).putExtra("nickname", user.getNick()).putExtra("avatar", user.getAvatar()).putExtra("sex", user.getSex()));
				}
			}
		});
	}
	/**
	 * 加载粉丝和关注人数
	 */
	public void loadFans() {
		// Declared final so the anonymous thread can fill it.
		final JSONObject paramsJson = new JSONObject();
		new Thread() {
			@Override
			public void run() {
				//paramsJson 包含交易码（transcode）、用户名（username）
				String username = SystemInit.getCurrentUsername();//获取当前的用户名
				// Transcode 1755 asks for the follower and following counts.
				paramsJson.put("transcode", 1755);
				paramsJson.put("username", username);
				JSONObject resultJson = RetrofitTools.dataTrans(paramsJson.toJSONString());
				
				Log.i("FragmentContact", "loadFans Result:"+resultJson);
				
				//处理结果
				if(resultJson.getInteger("result")==1){
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("followNum", resultJson.getString("followNum"));
					data.putString("fansNum", resultJson.getString("fansNum"));
					message.setData(data);
					message.what =4;
					handler.sendMessage(message);
				}else{
					Message message = new Message();
					message.obj = "服务器访问失败，"+resultJson.getString("reason");
					message.what = 5;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			refresh();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	/**
	 * Orders friends by the first character of their header, upper-cased, with empty or blank
	 * headers first.
	 */
	public class PinyinComparator implements Comparator<Friend> {
		
		@Override
		public int compare(Friend arg0, Friend arg1) {
			String py = "";
			String py2 = "";
			String header1 = arg0.getHeader();
			String header2 = arg1.getHeader();
			//都为空的时候，视为相等
			if (isEmpty(header1) && isEmpty(header2)) {
				return 0;
			}
			//一个为空的时候，排在最前
			if (isEmpty(header1)) {
				return -1;
			}
			if (isEmpty(header2)) {
				return 1;
			}
			//正常情况
			try {
				// Only one character is compared, so headers "Bob" and "Bill" compare equal;
				// Collections.sort is stable, so such ties keep the order the DAO returned.
				py=arg0.getHeader().toUpperCase().substring(0, 1);
				py2=arg1.getHeader().toUpperCase().substring(0, 1);
			}catch (Exception e) {
				System.out.println("某个str为\" \" 空");
			}
			return py.compareTo(py2);
		}
		
		private boolean isEmpty(String str) {
			return "".equals(str.trim());
		}
	}
	
	
	
	
	//获取通讯录
	public void getPhoneNumberFromMobile(Context context) {
	       // Collects phone numbers from the device contacts, using the platform's READ_CONTACTS
	       // permission.
	       phoneContacts=new ArrayList<String>();
	//这个uri里面放的是联系人的信息，比如id，比如联系人的号码，
	       Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	//通过上面那个地址，来进行查询，由于我们需要得到的就是一些号码等信息，所以projection可以等于null
	       Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
	       String phone;
	       while (cursor.moveToNext()){
	               //拿到联系人号码
	               phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	               // The length is checked on the raw string, before stripping; "138-0000-0000"
	               // has 13 characters, passes, and becomes "13800000000".
	               if (phone.length() < 11||phone.length()>14) {
	                   continue;
	               }
	               if (phone.contains("+86")) {
	                   // replace removes each literal "+86", wherever it appears in the number.
	                   phone=phone.replace("+86","");
	               }
	               if (phone.contains("-")) {
	                   // replaceAll takes a regex, but "-" and " " match only themselves here.
	                   phone=phone.replaceAll("-","");
	               }
	               if (phone.contains(" ")) {
	                   phone=phone.replaceAll(" ","");
	               }
	               phoneContacts.add(phone);
	       }
	       // Closed only after the loop has read every row.
	       cursor.close();
	   }
	 
}
