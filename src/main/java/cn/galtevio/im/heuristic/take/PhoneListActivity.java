/*
 * Reads the phone numbers in the device's contacts, asks UserPage which app users match them, and
 * lists those users alphabetically with a count in a footer. A background thread in initUserList
 * fills phoneContacts, looks up the users, turns each into a Friend with a one-character index
 * header, and appends it to contactList. It then posts message 0, and the handler sorts and binds
 * the list on the main thread. The handler runs only after loadData has created contactList, and
 * it reads that list only after the worker has finished filling it. Tapping a contact row opens
 * UserInfoActivity with that contact's username.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.ContactAdapter;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.widget.PhoneListSidebar;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.page.UserPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneListActivity extends Activity {

	private ListView topic_moresee_friend;
	private List<String> phoneContacts = new ArrayList<String>();
	private List<UserInfoBean> userInfoList = new ArrayList<UserInfoBean>();
	private List<Friend> contactList;
	private ContactAdapter adapter;
	private PhoneListSidebar sidebar;
	private TextView tv_total;
	public static final int MORE_USER_LIST = 5;
	public static boolean isDepartment = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_list);
		topic_moresee_friend = (ListView) findViewById(R.id.friend_morelist);
		// The footer is added after all adapter rows, so any click position at or past
		// contactList.size() lands on the footer and is ignored below.
		View phoneListFooter = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.item_contact_list_footer, null);
		topic_moresee_friend.addFooterView(phoneListFooter);
		tv_total = (TextView) phoneListFooter.findViewById(R.id.tv_total);
		
		sidebar = (PhoneListSidebar) findViewById(R.id.moresee_sidebar);
		sidebar.setListView(topic_moresee_friend);

		loadData();
		topic_moresee_friend
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the footer view follows the last contact
						if (position >= contactList.size()) {

						} else {
							String username = contactList.get(position)
									.getUsername();
							startActivity(new Intent(
									PhoneListActivity.this,
									UserInfoActivity.class).putExtra(
									"username", username));
						}
					}
				});
	}

	public void loadData() {
		// Each call starts from an empty list, so a reload through message 1 does not append
		// duplicates of the previous contacts.
		contactList = new ArrayList<Friend>();
		initUserList();
	}

	public void back(View v) {
		finish();
	}

	private void initUserList() {
		new Thread() {
			public void run() {
				// This must finish first, because its result is the list of numbers passed to the
				// user lookup on the next line.
				getPhoneNumberFromMobile(PhoneListActivity.this);
				userInfoList = UserPage
						.getUserInfoByUsernameList(phoneContacts);
				for (UserInfoBean item : userInfoList) {
					Friend fr = new Friend();
					fr.setNick(item.getNickname());
					fr.setUsername(item.getUsername());
					fr.setAvatar(item.getHttpico());
					fr.setIsIA(item.getIsIA());
					fr.setIsKol(item.getIsKol());
					String name = item.getNickname();
					// An empty nickname or one starting with a digit gets the "#" header;
					// otherwise the header is the first character of the uppercased string that
					// FriendDao.getPinYinHeadChar returns, so a result of "AB" becomes "A".
					if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
						fr.setHeader("#");
					} else {
						String headStr = FriendDao.getPinYinHeadChar(name)
								.toUpperCase();
						if (headStr.length() > 1) {
							headStr = headStr.substring(0, 1);
						}
						fr.setHeader(headStr);
						// Any header that is not a letter a to z after lowercasing, such as a
						// symbol, falls back to "#".
						char header = fr.getHeader().toLowerCase().charAt(0);
						if (header < 'a' || header > 'z') {
							fr.setHeader("#");
						}
					}
					contactList.add(fr);
				}
				// Message 0 moves the sort and binding onto the main thread; the handler does not
				// read obj in this branch.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = "1";
				handler.sendMessage(msg);
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == -1) {// 加载数据错误
				Toast.makeText(getApplicationContext(), "" + msg.obj,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 0) {
				// Sorting happens here, after the worker has stopped writing. Because '#' (0x23)
				// is below 'A' (0x41), the "#" group sorts ahead of all letters.
				Collections.sort(contactList, new PinyinComparator() {
				});
				adapter = new ContactAdapter(PhoneListActivity.this,
						R.layout.item_phone_friend, contactList);
				topic_moresee_friend.setAdapter(adapter);
				tv_total.setText(String.valueOf(contactList.size())+"位通讯录好友");
			} else if (msg.what == 1) {// 加载完数据
				// Message 1 starts a fresh fetch with a new, empty contact list.
				loadData();
			}
		};
	};

	/**
	 * 获取手机通讯录联系人手机号
	 */
	public void getPhoneNumberFromMobile(Context mContext) {
		// The list is replaced, not cleared, so earlier results are dropped on each call.
		phoneContacts = new ArrayList<String>();
		Cursor phone = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);
		while (phone.moveToNext()) {
			String phoneNum = phone.getString(phone
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// Example: "+86 138-0000-0000" becomes " 138-0000-0000" and then " 13800000000", and
			// after spaces are removed it is "13800000000". That has length 11, so it is kept.
			if (phoneNum.contains("+86")) {
				phoneNum = phoneNum.replace("+86", "");
			}

			if (phoneNum.contains("-")) {
				phoneNum = phoneNum.replaceAll("-", "");
			}

			if (phoneNum.contains(" ")) {
				phoneNum = phoneNum.replaceAll(" ", "");
			}
			// Only cleaned numbers of 11 to 14 characters are kept; shorter ones, such as landline
			// extensions, and longer strings are dropped.
			if (phoneNum.length() >= 11 && phoneNum.length() <= 14) {
				phoneContacts.add(phoneNum);
			}
		}
		phone.close();
	}

	/**
	 * Blank headers sort first. Otherwise only the first uppercased character is compared, so
	 * friends with the same letter compare as equal and keep the order the lookup returned, since
	 * Collections.sort is stable.
	 */
	public class PinyinComparator implements Comparator<Friend> {
		@Override
		public int compare(Friend p1, Friend p2) {
			// 按照名字首字母排序
			String catalog = "";
			String catalog_2 = "";

			String p1Str = p1.getHeader();
			String p2Str = p2.getHeader();
			// 如果有为空的情况
			if (isEmpty(p1Str) && isEmpty(p2Str)) {
				return 0;
			}
			if (isEmpty(p1Str)) {
				return -1;
			}
			if (isEmpty(p2Str)) {
				return 1;
			}
			try {
				catalog = p1.getHeader().toUpperCase().substring(0, 1);
				catalog_2 = p2.getHeader().toUpperCase().substring(0, 1);
			} catch (Exception e) {
				System.out.println("某个str为\" \" 空");
			}
			return catalog.compareTo(catalog_2);
		}

		private boolean isEmpty(String str) {
			// The string is trimmed first, so a header of only spaces counts as empty.
			return "".equals(str.trim());
		}
	}

}
