/*
 * Lets the user tick friends in a list and forward a card, identified by the cardId extra, to each
 * of them as a single-chat message. Two background threads start together: one loads the current
 * user's profile into myInfo, and the other loads the friends' profiles into userList. The friend
 * thread then posts message 1, and the main-thread handler sorts the list by pinyin initial and
 * attaches the checkbox adapter. Row checkboxes fill addList, and the finish button removes
 * duplicate usernames through addSet before calling sendCardMessage for each recipient. Each send
 * that succeeds posts message 2, so the handler marks the saved row as taken and creates a
 * conversation if none exists.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;

public class RepostCardActivity extends Activity {
	private ListView lv_friend_list;
	private TextView tv_finish;
	private RelativeLayout rl_choose_from_room;
	private PickContactAdapter contactAdapter;
	/**
	 * Written by the initMyInfo thread and read on the main thread, hence volatile. It stays null
	 * until that thread finishes, and the finish button refuses to send while it is null.
	 */
	private volatile UserInfoBean myInfo;
	private String username;
	private UserTalkDao userTalkDao;
	private UserCardBean userCardBean = new UserCardBean();
	/**
	 * Filled and emptied only by the row checkbox listeners in getView.
	 */
	private List<UserInfoBean> addList = new ArrayList<UserInfoBean>();
	/**
	 * Orders recipients by username alone, so two beans with equal usernames count as one
	 * recipient.
	 */
	private Set<UserInfoBean> addSet = new TreeSet<UserInfoBean>(new Comparator<UserInfoBean>() {
		@Override
		public int compare(UserInfoBean lhs, UserInfoBean rhs) {
			return lhs.getUsername().compareTo(rhs.getUsername());
		}
	});

	/**
	 * Replaced as a whole by the loader thread and read by initAdapter only after message 1
	 * arrives.
	 */
	private List<UserInfoBean> userList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repost_article);
		username = SystemInit.getCurrentUsername();
		userTalkDao = new UserTalkDao(RepostCardActivity.this);

		String cardId = getIntent().getStringExtra("cardId");
		String cardTitle = getIntent().getStringExtra("cardTitle");
		// new Long parses the extra as a decimal number, so a missing or non-numeric cardId throws
		// NumberFormatException here.
		userCardBean.setCardId(new Long(cardId));
		userCardBean.setCardTitle(cardTitle);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		lv_friend_list = (ListView) findViewById(R.id.lv_friend_list);
		rl_choose_from_room = (RelativeLayout) findViewById(R.id.rl_choose_from_room);
		// Both loads run on their own threads, and nothing orders one before the other.
		initUserList();
		initMyInfo();
		rl_choose_from_room.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RepostCardActivity.this, ChooseRepostRoomActivity.class);
				intent.putExtra("cardTitle", userCardBean.getCardTitle());
				intent.putExtra("cardId", "" + userCardBean.getCardId());
				// myInfo is passed as it stands, so it can still be null if the profile thread has
				// not finished.
				intent.putExtra("myInfo", myInfo);
				startActivity(intent);
			}
		});

		tv_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addList != null && addList.size() != 0) {
					if (myInfo == null) {
						Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
						return;
					}
					// Sending from the username-ordered set drops repeated recipients and sends in
					// username order.
					addSet.addAll(addList);
					List<UserInfoBean> list = new ArrayList<UserInfoBean>(addSet);
					for (UserInfoBean userInfo : list) {
						// Each call saves and sends on the main thread. Failures are reported
						// through handler message -1, separately from the toast below.
						sendCardMessage(myInfo, userInfo, userCardBean);
					}
					Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "请选择至少一个好友！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void initMyInfo() {
		new Thread() {
			public void run() {
				myInfo = UserPage.getUserInfoByUsername(username);
			}
		}.start();
	}

	/**
	 * 从服务端获取联系人列表
	 */
	private void initUserList() {
		// Set to an empty list first, so the field is not null before the thread replaces it.
		userList = new ArrayList<UserInfoBean>();
		new Thread() {
			@Override
			public void run() {
				FriendDao friendDao = new FriendDao(RepostCardActivity.this);
				List<Friend> myFriendList = friendDao.getFriendList();
				List<String> listStr = new ArrayList<String>();
				for (Friend friend : myFriendList) {
					listStr.add(friend.getUsername());
				}
				userList = UserPage.getUserInfoByUsernameList(listStr);
				// Hands control to the main thread, where case 1 sorts and binds userList.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. Code 1 means
	 * the friend list has loaded, -1 means a send failed, and 2 means a card was sent, with
	 * messageid and toUsername in the data.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 1:
				initAdapter();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
				break;
			case 2:
				int messageid = bundle.getInt("messageid");
				String toUsername = bundle.getString("toUsername");
				// Marks the locally saved row as taken, then makes sure a conversation exists.
				// myInfo is non-null here because sends only start once it is set.
				updateMessage(messageid, 1);
				addOrUpdateConversation(toUsername);
				break;
			}
		}
	};

	/**
	 * 初始化联系人列表
	 */
	private void initAdapter() {
		// Sorting brings rows with the same initial together, so getView shows one header per
		// group. Collections.sort is stable, so ties keep their loaded order.
		Collections.sort(userList, new PinyinComparator() {
		});
		contactAdapter = new PickContactAdapter(this, R.layout.item_contactlist_listview_checkbox, userList);
		lv_friend_list.setAdapter(contactAdapter);
		// Tapping anywhere on the row toggles the checkbox, and its listener then updates addList.
		lv_friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				CheckBox cb_member = (CheckBox) itemView.findViewById(R.id.cb_member);
				cb_member.toggle();
			}
		});
	}

	/**
	 * 选人列表的适配器
	 */
	private class PickContactAdapter extends BaseAdapter {

		private List<UserInfoBean> list = new ArrayList<UserInfoBean>();
		private LayoutInflater layoutInflater;
		private AvatarLoader avatarLoader;
		private int res;
		/**
		 * One slot per user, holding whatever bitmap loadImage returned for that position. The
		 * array is sized at construction, so the list must not grow afterwards.
		 */
		private Bitmap[] bitmaps;

		public PickContactAdapter(Context context, int resource, List<UserInfoBean> objects) {

			layoutInflater = LayoutInflater.from(context);
			avatarLoader = new AvatarLoader(context);
			res = resource;
			list = objects;
			bitmaps = new Bitmap[list.size()];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call, so the icons, the header and the checkbox start
			// from the layout defaults each time.
			View view = layoutInflater.inflate(res, null);
			ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);

			ImageView kol_img = (ImageView) view.findViewById(R.id.iv_kol);
			ImageView ia_img = (ImageView) view.findViewById(R.id.iv_ia);

			TextView name = (TextView) view.findViewById(R.id.tv_name);

			TextView header = (TextView) view.findViewById(R.id.header);

			final UserInfoBean user = list.get(position);
			if (1 == user.getIsKol()) {
				kol_img.setVisibility(View.VISIBLE);
			}
			// The IA flag wins: when both flags are 1, only the IA icon is shown.
			if (1 == user.getIsIA()) {
				ia_img.setVisibility(View.VISIBLE);
				kol_img.setVisibility(View.GONE);
			}
			final String avater = user.getHttpico();
			String currentStr = "";
			if (!StringUtils.isEmpty(user.getNickname())) {
				// Takes the first character of the initials string. For example, a nickname
				// starting with a Latin "b" gives "b".
				currentStr = getPinYinHeadChar(user.getNickname()).substring(0, 1);
			}

			final String nickname = user.getNickname();
			name.setText(nickname);
			avatar.setImageResource(R.drawable.default_useravatar);
			// The tag records which URL this view expects, and the download callback checks it.
			avatar.setTag(avater);
			if (StringUtils.isNotEmpty(avater)) {
				// Returns a bitmap when one is ready now; otherwise the callback sets it later if
				// the tag still matches.
				Bitmap bitmap = avatarLoader.loadImage(avatar, avater, new AvatarLoader.ImageDownloadedCallBack() {
					public void onImageDownloaded(ImageView imageView, Bitmap imageBitmap) {
						if (imageView.getTag() == avater) {
							imageView.setImageBitmap(imageBitmap);
						}
					}
				});
				if (bitmap != null) {
					avatar.setImageBitmap(bitmap);
				}
				bitmaps[position] = bitmap;
			}

			// A header is shown on the first row and wherever the initial differs, ignoring case,
			// from the previous row's, since getItem returns that initial. For example, two nicknames that
			// both start with a character read "z..." give a "z" header on the first row only.
			if (position != 0 && (currentStr == null || currentStr.equalsIgnoreCase(getItem(position - 1)))) {
				header.setVisibility(View.GONE);
			} else {
				if ("".equals(currentStr)) {
					header.setVisibility(View.GONE);
				} else {
					header.setVisibility(View.VISIBLE);
					header.setText(currentStr);
				}
			}
			CheckBox cb_member = (CheckBox) view.findViewById(R.id.cb_member);

			// Restores the tick for users already chosen. This runs before the listener is
			// attached, so setChecked does not add the user a second time.
			if (addList != null && addList.contains(user)) {
				cb_member.setChecked(true);
			}
			if (cb_member != null) {
				// The listener captures this row's user, and add and remove match users through
				// UserInfoBean equality.
				cb_member.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							addList.add(user);
						} else {
							addList.remove(user);
						}
					}
				});
			}
			return view;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			if (position < 0)
				return "";
			return StringUtils.isEmpty(list.get(position).getNickname()) ? ""
					: (getPinYinHeadChar(list.get(position).getNickname()).substring(0, 1));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Orders users only by the upper-cased first initial of their nickname. Blank initials sort
	 * first, and users with the same initial compare as equal.
	 */
	public class PinyinComparator implements Comparator<UserInfoBean> {

		@Override
		public int compare(UserInfoBean o1, UserInfoBean o2) {
			String before = "";
			String after = "";
			// Upper-casing puts "a" and "A" in the same group. A null nickname counts as empty.
			String pinxinBefore = getPinYinHeadChar(StringUtils.defaultString(o1.getNickname())).toUpperCase();
			String pinxinAfter = getPinYinHeadChar(StringUtils.defaultString(o2.getNickname())).toUpperCase();

			// For example, the nicknames "" and "bob" give "" and "B", so the user with the empty
			// nickname sorts first.
			if (isEmpty(pinxinBefore) && isEmpty(pinxinAfter)) {
				return 0;
			} else if (isEmpty(pinxinBefore)) {
				return -1;
			} else if (isEmpty(pinxinAfter)) {
				return 1;
			}
			try {
				// Neither string is empty once the checks above pass, so substring has a character
				// to take.
				before = pinxinBefore.substring(0, 1);
				after = pinxinAfter.substring(0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Compares by UTF-16 code value. For example, "Alice" against "bob" compares "A" with
			// "B" and returns a negative number.
			return before.compareTo(after);
		}

		private boolean isEmpty(String str) {
			return (("").equals(str.trim()));
		}
	}

	/**
	 * Builds one character per input character: the first letter of pinyin4j's first Hanyu Pinyin
	 * reading, or the character itself when pinyin4j returns null. For example, "ab1" stays "ab1",
	 * and empty input gives "".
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

	/**
	 * 发送名片消息
	 * 
	 * @param myInfo
	 * @param toUserInfo
	 * @param userCardBean
	 */
	private void sendCardMessage(UserInfoBean myInfo, UserInfoBean toUserInfo, UserCardBean userCardBean) {
		if (userCardBean == null) {
			return;
		}
		UserTalk message = new UserTalk();
		String msgid = UUID.randomUUID().toString();
		message.setMsgid(msgid);
		message.setUsername(myInfo.getUsername());

		message.setFromusername(myInfo.getUsername());
		message.setFromnickname(myInfo.getNickname());
		message.setFromavatar(myInfo.getHttpico());

		message.setTousername(toUserInfo.getUsername());
		message.setTonickname(toUserInfo.getNickname());
		message.setToavatar(toUserInfo.getHttpico());

		message.setMsgcontent(userCardBean.getCardId() + "");
		message.setTime(new Date().getTime());
		// The row is saved with type 6 and takestate 0. takestate becomes 1 only when handler
		// message 2 follows a successful send.
		message.setMsgtype(6);
		message.setTakestate(0);
		message.setRoomname("single_talk");
		// The message is saved before it is sent, so the local row exists even if sending throws.
		// Its id is used for the later update.
		int id = userTalkDao.saveMessage(message);
		message.setId(id);
		try {
			// The sent text is the card marker, the separator and the card id. For example, card
			// id 42 gives "<card_YY>|$|42".
			String content = "<card_YY>|$|" + message.getMsgcontent();
			ChatFactory.getChat(toUserInfo.getUsername()).sendMessage(content);
			// The bundle carries the row id and the recipient that case 2 reads.
			Message mes = handler.obtainMessage();
			mes.what = 2;
			Bundle bundle = new Bundle();
			bundle.putInt("messageid", id);
			bundle.putString("toUsername", toUserInfo.getUsername());
			mes.setData(bundle);
			handler.sendMessage(mes);
		} catch (Exception e) {
			Message mes = new Message();
			mes.what = -1;
			// Case -1 does not read obj; it shows its own toast.
			mes.obj = "发送失败";
			handler.sendMessage(mes);
			e.printStackTrace();
		}
	}

	/**
	 * 更新消息已取状态
	 * 
	 * @param messageid
	 * @param state
	 */
	private void updateMessage(int messageid, int state) {
		Log.i("有执行", "好的");
		// Only state 1 changes anything.
		if (state == 1) {
			ContentValues values = new ContentValues();
			values.put("takestate", 1);
			userTalkDao.updateMessage(messageid, values);
		}
	}

	private void addOrUpdateConversation(String toUsername) {
		ConversationDao conversationDao = new ConversationDao(getApplicationContext());
		// Looks up the conversation by my username and the recipient, and saves a new one only
		// when none exists. Repeated forwards to the same friend therefore reuse one conversation.
		boolean isExist = conversationDao.isExistConversation(myInfo.getUsername(), toUsername);
		if (!isExist) {
			Conversation conversation = new Conversation();
			String cid = UUID.randomUUID().toString();
			conversation.setCid(cid);
			conversation.setFromId(myInfo.getUsername());
			conversation.setToId(toUsername);
			conversation.setToType(1);
			conversationDao.save(conversation);
			// The cache is refreshed only after a new conversation row is saved.
			RoomToggleCache.getInstance().update(getApplicationContext());
		}
	}

	/**
	 * The method has the signature that XML android:onClick requires. It closes the screen without
	 * sending anything.
	 */
	public void back(View view) {
		finish();
	}
}
