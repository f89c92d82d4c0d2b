/*
 * Main screen with five tabs. Four tabs are fragments that are added once and then shown or
 * hidden; the message tab is a conversation list view inside the activity. onCreate wires the tabs
 * and a broadcast receiver, then checks on a worker thread whether the user is a department
 * account, and the handler builds the fragments from that answer and opens tab 0. Conversation
 * lists are built on worker threads and handed back through the same handler, tagged with a load
 * number so that only the newest load reaches the adapter. Tab clicks made before the fragments
 * exist are ignored.
 */
package cn.galtevio.im.heuristic.take;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.ConversationVO;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomPage;
import cn.galtevio.im.heuristic.page.UserPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页: 首页, 消息, 话题, 联系人, 我 五个标签
 */
public class Mainpager extends BaseActivity {

	/**
	 * Index of the tab whose content is the conversation list rather than a fragment; fragments[1]
	 * stays null.
	 */
	private static final int TAB_MESSAGE = 1;
	/** 最后消息为图片(2), 声音(3), 文件(5), 卡片(6) 时显示的字, 与通知栏相同 */
	private static final String[] MSG_TYPE_WORDS = { null, null, "图片", "声音", null, "文件", "卡片" };
	/** 标签下标 0 首页 2 话题 3 联系人 4 我 的碎片, 消息页为会话列表 */
	private Fragment[] fragments = new Fragment[5];
	private TextView[] tabs;
	private int currentTab = -1;
	private TextView tv_server_error;
	private ListView lv_conversation;
	private ConversationAdapter conversationAdapter;
	private MainReceiver receiver;
	/** 最近一次加载会话的序号, 只显示最新一次的结果 */
	private int loadSeq = 0;

	/**
	 * Runs on the main thread: what 1 carries the department flag for initFragments, and what 2
	 * carries a conversation list with its load number in arg1.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initFragments((Boolean) msg.obj);
				break;
			case 2:
				// Drops results from older loads: if loads 3 and 4 were started, loadSeq is 4, and
				// the list from load 3 is discarded whichever finishes first.
				if (msg.arg1 == loadSeq) {
					conversationAdapter.setItems((List<ConversationVO>) msg.obj);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainpager);
		tv_server_error = (TextView) findViewById(R.id.tv_server_error);
		lv_conversation = (ListView) findViewById(R.id.lv_conversation);
		conversationAdapter = new ConversationAdapter();
		lv_conversation.setAdapter(conversationAdapter);
		lv_conversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the adapter's items directly because getItem returns only the
				// Conversation, while openConversation needs the whole row.
				openConversation(conversationAdapter.items.get(position));
			}
		});
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_message),
				(TextView) findViewById(R.id.tab_topic), (TextView) findViewById(R.id.tab_contact),
				(TextView) findViewById(R.id.tab_me) };
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}

		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CommonConstant.BROADCAST_SERVER_ERROR);
		filter.addAction(CommonConstant.BROADCAST_FRIEND_CHANGED);
		filter.addAction(CommonConstant.BROADCAST_NEW_MESSAGE);
		registerReceiver(receiver, filter);
		showServerError();

		// 机构账号的"我"为机构页
		new Thread() {
			public void run() {
				UserInfoBean me = UserPage.getUserInfoByUsername(SystemInit.getCurrentUsername());
				// A null user or a null flag counts as not a department account; only the value 1
				// selects the department page.
				handler.obtainMessage(1, me != null && me.getIsDepartment() != null && 1 == me.getIsDepartment())
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * 碎片只添加一次, 之后以显示/隐藏切换
	 */
	private void initFragments(boolean isDepartment) {
		fragments[0] = new FragmentQiShi();
		fragments[2] = new FragmentTopic();
		fragments[3] = new FragmentContact();
		fragments[4] = isDepartment ? new FragmentDepartment() : new FragmentProfile();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// Fragments with the same tag may already have been restored by the fragment manager
			// after recreation; they are removed so that each tag holds only the new instance.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (restored != null) {
				ft.remove(restored);
			}
			if (fragments[i] != null) {
				ft.add(R.id.fragment_container, fragments[i], "tab" + i);
				// Every fragment starts hidden, and showTab then shows one.
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
		// Runs the transaction now so the fragments are added before showTab's own transaction
		// hides and shows them.
		getSupportFragmentManager().executePendingTransactions();
		showTab(0);
	}

	private void showTab(int index) {
		// Ignores a repeat click on the current tab and any click before initFragments has run,
		// since fragments[0] is set only there.
		if (index == currentTab || fragments[0] == null) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// currentTab is -1 on the first call, and the message tab has no fragment; either case
		// skips the hide.
		if (currentTab >= 0 && fragments[currentTab] != null) {
			ft.hide(fragments[currentTab]);
		}
		if (fragments[index] != null) {
			ft.show(fragments[index]);
		}
		ft.commit();
		// The conversation list is visible only on the message tab, and entering that tab always
		// reloads it.
		lv_conversation.setVisibility(index == TAB_MESSAGE ? View.VISIBLE : View.GONE);
		if (index == TAB_MESSAGE) {
			loadConversations();
		}
		for (int i = 0; i < tabs.length; i++) {
			// The selected tab is drawn in blue and the rest in grey.
			tabs[i].setTextColor(i == index ? 0xFF2B7BD6 : 0xFF666666);
		}
		currentTab = index;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on return so the message tab shows current data after the activity was paused.
		if (currentTab == TAB_MESSAGE) {
			loadConversations();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 置顶会话在前, 其余按最后一条消息时间排序; 每行为会话与其用户或群, 最后一条消息, 是否置顶
	 */
	private void loadConversations() {
		// Each load takes a new number; the handler keeps only the result whose number still
		// matches loadSeq.
		final int seq = ++loadSeq;
		new Thread() {
			public void run() {
				String username = SystemInit.getCurrentUsername();
				UserTalkDao talkDao = new UserTalkDao(Mainpager.this);
				List<Conversation> sorted = RoomToggleCache.getSortedNativeConversations(Mainpager.this);
				List<Conversation> sticky = RoomToggleCache.getInstance().getConversationCache();
				List<Conversation> ordered = new ArrayList<Conversation>();
				List<String> stickyCids = new ArrayList<String>();
				// A null sticky cache means no pinned conversations.
				if (sticky != null) {
					for (Conversation con : sticky) {
						stickyCids.add(con.getCid());
					}
				}
				// Two passes over the time-sorted list keep both groups in that order: sorted [A,
				// B, C] with C pinned gives [C, A, B].
				for (Conversation con : sorted) {
					if (stickyCids.contains(con.getCid())) {
						ordered.add(con);
					}
				}
				for (Conversation con : sorted) {
					if (!stickyCids.contains(con.getCid())) {
						ordered.add(con);
					}
				}
				List<ConversationVO> items = new ArrayList<ConversationVO>();
				for (Conversation con : ordered) {
					ConversationVO vo = new ConversationVO();
					vo.setConversation(con);
					// toType 2 rows are group rooms and get the room; every other type gets the
					// user record.
					if (con.getToType() == 2) {
						vo.setMucRoom(RoomPage.getRoomByRoomName(con.getToId()));
					} else {
						vo.setBaseUser(UserPage.getBaseUserByUsername(con.getToId()));
					}
					vo.setStick(stickyCids.contains(con.getCid()));
					vo.setLastTalk(talkDao.getLastUserTalk(username, con));
					items.add(vo);
				}
				// Posts the rows with this load's number in arg1 for the stale check in the
				// handler.
				handler.obtainMessage(2, seq, 0, items).sendToTarget();
			}
		}.start();
	}

	/**
	 * 会话的名称: 群名或对方昵称, 没有时为对方 id
	 */
	private static String nameOf(ConversationVO vo) {
		// The room name wins when a room is attached, otherwise the nickname; a room or user
		// without a name falls back to the peer id.
		String name = vo.getMucRoom() != null ? vo.getMucRoom().getNaturalname()
				: vo.getBaseUser() != null ? vo.getBaseUser().getNickName() : null;
		return name == null ? vo.getConversation().getToId() : name;
	}

	/**
	 * 打开会话, 与通知栏的入口相同
	 */
	private void openConversation(ConversationVO item) {
		Conversation con = item.getConversation();
		Intent intent;
		// toType 3 opens the organisation screen, 2 opens a group chat titled through nameOf, and
		// any other type opens a one-to-one chat.
		if (con.getToType() == 3) {
			intent = new Intent(this, NewInvestmentAdviserActivity.class);
			intent.putExtra("orgUsername", con.getToId());
		} else if (con.getToType() == 2) {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("roomId", con.getToId());
			intent.putExtra("roomName", nameOf(item));
			intent.putExtra("chatType", 2);
		} else {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("username", con.getToId());
			intent.putExtra("chatType", 1);
		}
		startActivity(intent);
	}

	private void showServerError() {
		// Either server flag being true shows the banner; the banner is hidden only when both are
		// false.
		boolean error = SystemInit.getService().getBooleanValue(CommonConstant.OPENFIRE_ERROR)
				|| SystemInit.getService().getBooleanValue(CommonConstant.DATA_SERVER_ERROR);
		tv_server_error.setVisibility(error ? View.VISIBLE : View.GONE);
	}

	class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CommonConstant.BROADCAST_SERVER_ERROR.equals(action)) {
				showServerError();
			} else if (CommonConstant.BROADCAST_FRIEND_CHANGED.equals(action)) {
				// Refreshes the contact fragment only once it exists and is attached.
				if (fragments[3] != null && fragments[3].isAdded()) {
					((FragmentContact) fragments[3]).refresh();
				}
			} else if (currentTab == TAB_MESSAGE) {
				// Any other action the receiver listens for, which here is the new-message one,
				// reloads the list only while the message tab is open.
				loadConversations();
			}
		}
	}

	class ConversationAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount works before the first load; setItems replaces this reference
		 * with the posted list.
		 */
		private List<ConversationVO> items = new ArrayList<ConversationVO>();

		public void setItems(List<ConversationVO> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the Conversation, not the row object.
			return items.get(position).getConversation();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses recycled rows; the built-in two-line layout gives text1 for the name and
				// text2 for the preview.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			ConversationVO item = items.get(position);
			UserTalk last = item.getLastTalk();
			// A missing last message or missing content shows an empty preview.
			String content = last == null || last.getMsgcontent() == null ? "" : last.getMsgcontent();
			// Types that have a word in MSG_TYPE_WORDS replace the text with that word: msgtype 3
			// shows the word at index 3, while types 0, 1 and 4 keep the message text.
			if (last != null && last.getMsgtype() < MSG_TYPE_WORDS.length && MSG_TYPE_WORDS[last.getMsgtype()] != null) {
				content = MSG_TYPE_WORDS[last.getMsgtype()];
			}
			// Unread needs a last message whose username differs from its fromusername and whose
			// takestate is 1; equals on Integer.valueOf(1) treats a null takestate as read.
			boolean unread = last != null && !last.getUsername().equals(last.getFromusername())
					&& Integer.valueOf(1).equals(last.getTakestate());
			((TextView) convertView.findViewById(android.R.id.text1))
					.setText((item.isStick() ? "[置顶] " : "") + nameOf(item));
			((TextView) convertView.findViewById(android.R.id.text2)).setText((unread ? "[未读] " : "") + content);
			return convertView;
		}
	}
}
