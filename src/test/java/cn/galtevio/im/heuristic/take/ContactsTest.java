/*
 * Robolectric tests drive the app's contacts features end to end against stub servers. Each test
 * creates users and seeds their relations by sending transcodes straight to the servers' HTTP
 * handler through call. It then logs in and clicks through screens, while waitUntil polls for
 * results that arrive asynchronously. Other users act through real Smack XMPP connections built by
 * peer; what they receive is gathered by inbox, or read from the store by offline when they are
 * not connected. Screen and login helpers such as login, follow, view, texts and settle are
 * inherited from AppTest, and every store read made by a helper holds the store's lock.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Contacts, friends, follows and friend groups (jobs J22-J33). */
public class ContactsTest extends AppTest {

	/** A transcode sent to the servers directly, to set up what other users did. */
	static JSONObject call(int transcode, Object... kv) {
		// kv holds alternating keys and values: kv[0] is cast to a String key and kv[1] is its
		// value, and so on. An odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException, and
		// a non-String key throws ClassCastException.
		JSONObject req = new JSONObject();
		req.put("transcode", transcode);
		for (int i = 0; i < kv.length; i += 2) {
			req.put((String) kv[i], kv[i + 1]);
		}
		// The digest is computed over exactly the string that is sent, so the two must come from
		// this single serialization.
		String params = req.toJSONString();
		return servers.http.requestData(params, ParamTools.getdigest(params));
	}

	/** Texts of every row of a list, laid out or not. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Rows are taken from the adapter by position instead of from child views, so rows that
		// are scrolled away or not yet laid out still count. A null adapter yields an empty list,
		// and passing null as convertView builds each row fresh.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A row's texts are joined with "|"; an index letter and a name give "B|Bob", the form
			// every assertion compares against.
			out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	/** A touch on a letter of an index bar (Sidebar, PhoneListSidebar). */
	static void touch(View sidebar, String letter) {
		// The bar is split into 28 equal slots for ↑, A to Z and #, and the touch lands mid-slot.
		// For "B" (index 2) on a 560-pixel bar, y = 2.5 * 560 / 28 = 50. A letter not in the
		// string gives index -1 and y = -0.5 slots, which is above the bar.
		float y = ("↑ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) * sidebar.getHeight() / 28;
		// A down and then an up at the same point make a tap near the bar's left edge.
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	/** The contacts tab of the home screen. */
	static View contacts(Mainpager home) throws Exception {
		// The fans row existing is the sign that the home screen has inflated, and only then is
		// the contacts tab switched to.
		waitUntil(() -> home.findViewById(R.id.rl_fans) != null);
		home.findViewById(R.id.tab_contact).performClick();
		settle(300);
		return home.findViewById(R.id.list);
	}

	/**
	 * The relations are in place on the servers before login, so the first load of the contacts
	 * tab already shows them.
	 */
	@Test
	public void j22BrowseContacts() throws Exception {
		String me = createUser("Mia", "pw");
		String bob = createUser("Bob", "pw");
		String zhang = createUser("张三", "pw");
		String fan = createUser("Fan", "pw");
		call(4102, "username", me, "friendname", bob);
		call(4102, "username", me, "friendname", zhang);
		call(1700, "username", me, "myname", fan);
		call(1700, "username", bob, "myname", me);
		call(4001, "fromId", fan, "toId", me, "message", "hi");
		Mainpager home = login(me, "pw");
		ListView list = (ListView) contacts(home);
		// The contact count row and the fans counter are filled by separate asynchronous loads, so
		// the wait is on both together.
		waitUntil(() -> rows(list).contains("2位联系人") && "1".equals(texts(home.findViewById(R.id.tv_fans_num)).get(0)));
		// Row 0 is the header, so rows 1 and 2 are the two contacts in letter order, with 张三 under
		// Z.
		assertEquals("[B|Bob, Z|张三]", rows(list).subList(1, 3).toString());
		assertEquals("1", texts(home.findViewById(R.id.tv_follow_num)).get(0));
		waitUntil(() -> list.findViewById(R.id.iv_new_request) != null // in the header, once the list has laid out
				&& list.findViewById(R.id.iv_new_request).getVisibility() == View.VISIBLE);
		// the index bar jumps to a letter's first row
		View sidebar = home.findViewById(R.id.sidebar);
		touch(sidebar, "B");
		// Selected positions count the header as 0, like the indices that rows uses.
		assertEquals(1, list.getSelectedItemPosition());
		touch(sidebar, "Z");
		assertEquals(2, list.getSelectedItemPosition());
		// the "+" menu
		home.findViewById(R.id.iv_menu).performClick();
		// Robolectric records the latest popup the application showed, and the "+" menu is
		// expected to be that popup.
		PopupWindow menu = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.re_pop_add_friend).performClick();
		follow(home, SearchActivity.class);
		// a row opens the profile
		list.performItemClick(list, 2, 0);
		UserInfoActivity info = follow(home, UserInfoActivity.class);
		assertEquals(zhang, info.getIntent().getStringExtra("username"));
	}

	@Test
	public void j23Search() throws Exception {
		String me = createUser("Mia", "pw");
		// Every search below matches on q, so users left behind by earlier runs do not turn up in
		// the results.
		String q = "Zed" + me.substring(6); // unique to this run: the servers keep every test's users
		String zed = createUser(q + " Lee", "pw");
		String org = createUser(q + " Bank", "pw");
		// The store is changed directly under its lock to mark org as an institution and to add a
		// card whose title contains q.
		synchronized (servers.store) {
			servers.store.users.get(org).put("isDepartment", 1);
			JSONObject card = new JSONObject();
			long id = servers.store.newId();
			card.put("cardId", id);
			card.put("title", q + " weekly");
			card.put("headImg", "");
			card.put("smallText", "markets");
			card.put("createTime", 1700000000000L);
			servers.store.cards.put(id, card);
		}
		Mainpager home = login(me, "pw");
		contacts(home);
		home.findViewById(R.id.iv_contact_search).performClick();
		SearchActivity search = follow(home, SearchActivity.class);
		ListView list = view(search, R.id.lv_catList);
		((EditText) view(search, R.id.et_friend_search_edit)).setText(q);
		// The mixed search shows three rows, one per category in the order contact, institution,
		// card.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("[联系人|" + q + " Lee, 机构|" + q + " Bank]", rows(list).subList(0, 2).toString());
		// Only the leading part of the card's time text is pinned by the pattern; the rest of that
		// text is left free.
		assertTrue(rows(list).get(2).matches("卡片\\|" + q + " weekly\\|2023-11-1.*\\|markets"));
		// The click goes to a view inside a freshly built row, not to the list item.
		list.getAdapter().getView(0, null, list).findViewById(R.id.rl_user_info).performClick();
		assertEquals(zed, follow(search, UserInfoActivity.class).getIntent().getStringExtra("username"));
		list.getAdapter().getView(1, null, list).findViewById(R.id.rl_user_info).performClick();
		assertEquals(org, follow(search, DepartmentInfoActivity.class).getIntent().getStringExtra("username"));
		list.getAdapter().getView(2, null, list).findViewById(R.id.card_rl_card_panel).performClick();
		follow(search, ShowCardTextActivity.class);
		// by category: people, institutions, cards
		view(search, R.id.rl_friend_contact).performClick();
		// Waiting on the adapter's class shows that the category view has replaced the mixed
		// results.
		waitUntil(() -> list.getAdapter() instanceof cn.galtevio.im.heuristic.adapter.UserAdapter);
		assertEquals("[" + q + " Lee]", rows(list).toString());
		view(search, R.id.rl_friend_institution).performClick();
		waitUntil(() -> rows(list).toString().equals("[" + q + " Bank]"));
		list.performItemClick(list, 0, 0);
		assertEquals(org, follow(search, DepartmentInfoActivity.class).getIntent().getStringExtra("username"));
		view(search, R.id.rl_friend_card).performClick();
		waitUntil(() -> list.getAdapter() instanceof cn.galtevio.im.heuristic.adapter.CardAdapter);
		assertTrue(rows(list).get(0).contains(q + " weekly"));
		((EditText) view(search, R.id.et_friend_search_edit)).setText(q + "-none");
		view(search, R.id.rl_friend_contact).performClick();
		waitUntil(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().isEmpty());
	}

	/** Home -> contacts -> the row of the friend with this nickname -> profile. */
	static UserInfoActivity profileFromContacts(Mainpager home, String nickname) throws Exception {
		ListView list = (ListView) contacts(home);
		// A row matches when it is the nickname alone or ends with "|nickname". So "K|Kim" matches
		// "Kim" but "K|Kimberly" does not.
		waitUntil(() -> rows(list).contains(nickname) || rows(list).stream().anyMatch(r -> r.endsWith("|" + nickname)));
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// Every matching row is clicked, not only the first.
			if (rows.get(i).equals(nickname) || rows.get(i).endsWith("|" + nickname)) list.performItemClick(list, i, 0);
		}
		UserInfoActivity info = follow(home, UserInfoActivity.class);
		// The profile fills its fields asynchronously, so the caller gets it only once the name is
		// shown.
		waitUntil(() -> texts(view(info, R.id.tv_name)).contains(nickname));
		return info;
	}

	@Test
	public void j24Profile() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		call(4102, "username", me, "friendname", kim);
		call(2004, "userName", kim, "newRegion", "浙江省 杭州市 西湖区");
		call(2005, "userName", kim, "newAutograph", "hello world");
		call(2003, "userName", kim, "newSex", "女");
		// Kim is flagged directly in the store; the visible iv_k checked below depends on this
		// flag.
		synchronized (servers.store) {
			servers.store.users.get(kim).put("isKol", 1);
		}
		UserInfoActivity info = profileFromContacts(login(me, "pw"), "Kim");
		// The account text is the user name prefixed with "qishi".
		assertEquals("qishi" + kim, texts(view(info, R.id.accounttext)).get(0));
		assertEquals("浙江省 杭州市 西湖区", texts(view(info, R.id.tv_region)).get(0));
		assertEquals("hello world", texts(view(info, R.id.tv_autograph)).get(0));
		assertEquals(View.VISIBLE, view(info, R.id.iv_k).getVisibility());
		// Robolectric records the resource a drawable was created from, which tells the woman icon
		// apart from the others.
		assertEquals(R.drawable.woman, shadowOf(((ImageView) view(info, R.id.iv_sex)).getDrawable()).getCreatedFromResId());
		assertEquals("+ 关注", texts(view(info, R.id.btn_user_follow)).get(0));
		assertEquals("发消息", texts(view(info, R.id.btn_sendmsg)).get(0));
		assertEquals(View.VISIBLE, view(info, R.id.btn_remove_friend).getVisibility());
		view(info, R.id.re_theme).performClick();
		assertEquals(kim, follow(info, MyThemeActivity.class).getIntent().getStringExtra("username"));
		view(info, R.id.btn_sendmsg).performClick();
		assertEquals(kim, follow(info, ChatActivity.class).getIntent().getStringExtra("username"));
		// Opening the chat also finishes the profile.
		assertTrue(info.isFinishing());
	}

	/** Bodies of the chat messages the servers hold for a user who is not connected. */
	static List<String> offline(String user) {
		List<String> out = new ArrayList<String>();
		synchronized (servers.store) {
			// A user with no entry gives an empty list rather than null. The bodies are copied out
			// under the lock, so callers compare them without holding it.
			for (lim.stub.Store.Offline o : servers.store.offline.getOrDefault(user, new ArrayList<>())) out.add(o.body);
		}
		return out;
	}

	@Test
	public void j25AddFriend() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		// Ola is set to need no agreement, while Kim keeps the defaults, which the test expects to
		// require agreement.
		call(2007, "userName", ola, "isneedagreeFriend", 0, "isneedagreeTeamchat", 0, "isneedagreeTempchat", 0);
		Mainpager home = login(me, "pw");
		contacts(home);
		for (String name : new String[] { kim, ola }) {
			home.findViewById(R.id.iv_contact_search).performClick();
			SearchActivity search = follow(home, SearchActivity.class);
			ListView list = view(search, R.id.lv_catList);
			((EditText) view(search, R.id.et_friend_search_edit)).setText(name); // found by phone number
			waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
			list.getAdapter().getView(0, null, list).findViewById(R.id.rl_user_info).performClick();
			UserInfoActivity info = follow(search, UserInfoActivity.class);
			// The button only becomes visible after the profile learns the relation, and until
			// then its text cannot be checked.
			waitUntil(() -> view(info, R.id.btn_sendmsg).getVisibility() == View.VISIBLE);
			assertEquals("加为好友", texts(view(info, R.id.btn_sendmsg)).get(0));
			view(info, R.id.btn_sendmsg).performClick();
			AddFriendsFinalActivity add = follow(info, AddFriendsFinalActivity.class);
			((EditText) view(add, R.id.et_reason)).setText("I am Mia");
			view(add, R.id.tv_send).performClick();
			// Sending closes the screen once the request completes, and only then does the next
			// user's loop start.
			waitUntil(() -> add.isFinishing());
		}
		// Kim must agree: a request and its chat notice; Ola needs no agreement: friends at once
		assertTrue(ShadowToast.showedToast("发送好友请求成功,等待对方验证") && ShadowToast.showedToast("添加好友成功"));
		// Kim's pending requests are read back from the servers; the first must be from Mia and
		// carry her reason.
		JSONObject reqs = call(4002, "username", kim);
		assertEquals(me, reqs.getJSONArray("dataList").getJSONObject(0).getString("fromId"));
		assertEquals("I am Mia", reqs.getJSONArray("dataList").getJSONObject(0).getString("message"));
		// Kim, who is not connected, holds the request marker followed by the reason. Ola holds
		// only the become-friend marker.
		waitUntil(() -> offline(kim).equals(List.of("#REQUESTFRIEND#I am Mia")) && offline(ola).equals(List.of("#BECOMEFRIEND#")));
		assertTrue(servers.store.friends.get(me).contains(ola) && !servers.store.friends.get(me).contains(kim));
		// The local friend table must know Ola as well as the servers do.
		assertTrue(new FriendDao(home).isFriend(ola));
	}

	/** Another user's own chat client (a plain Smack connection). */
	static XMPPTCPConnection peer(String user, String password) throws Exception {
		// Host, port and service name come from ConfigParam, so the peer reaches the same server
		// as the app, with security off.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost(ConfigParam.XMPP_HOST).setPort(ConfigParam.XMPP_PORT).setServiceName(ConfigParam.domain)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setUsernameAndPassword(user, password).build());
		// connect() hands back the connection, so login() is chained on the same object; both
		// block and throw on failure.
		c.connect().login();
		return c;
	}

	static void presence(XMPPTCPConnection from, Presence.Type type, String to) throws Exception {
		// The address is the user name joined to ConfigParam.domain with "@", as for every stanza
		// this class sends.
		Presence p = new Presence(type);
		p.setTo(to + "@" + ConfigParam.domain);
		from.sendStanza(p);
	}

	/** The XMPP subscription: a contact's subscribe is accepted, subscribed adds and unsubscribe removes the friend. */
	@Test
	public void j25XmppSubscription() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		Mainpager home = login(me, "pw");
		ListView list = (ListView) contacts(home);
		XMPPTCPConnection kimApp = peer(kim, "pw");
		try {
			// The app is expected to accept Kim's subscribe, which shows in Kim's server roster as
			// subscription "to" for Mia's address.
			presence(kimApp, Presence.Type.subscribe, me);
			waitUntil(() -> {
				synchronized (servers.store) {
					// Roster entries are keyed by the full address, not the bare user name.
					lim.stub.Store.RosterItem it = servers.store.rosters.getOrDefault(kim, new java.util.HashMap<>()).get(me + "@" + ConfigParam.domain);
					return it != null && it.subscription.equals("to");
				}
			});
			// The contact count reaches one only after Kim's subscribed arrives.
			presence(kimApp, Presence.Type.subscribed, me);
			waitUntil(() -> rows(list).contains("1位联系人"));
			assertEquals(kim, new FriendDao(home).getFriendByName(kim).getUsername());
			// The notification posted with id 1000 must open Mainpager.
			Notification n = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
			assertEquals(Mainpager.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			presence(kimApp, Presence.Type.unsubscribe, me);
			waitUntil(() -> rows(list).contains("0位联系人"));
		} finally {
			// The peer is disconnected in finally, so a failed wait does not leave its connection
			// open.
			kimApp.disconnect();
		}
	}

	/** The shown row of a list whose texts contain the given text. */
	static View shownRow(ListView list, String text) {
		// Only laid-out children are searched, unlike rows. A returned view is therefore the one
		// on screen, and clicks on it reach the live list; null means no shown row matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (String.join("|", texts(list.getChildAt(i))).contains(text)) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void j26AnswerRequests() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		String pat = createUser("Pat", "pw");
		// Three requests to Mia are stored before login, giving the red dot and three rows to
		// answer.
		for (String u : new String[] { pat, ola, kim }) {
			call(4001, "fromId", u, "toId", me, "message", "hi from " + u);
		}
		Mainpager home = login(me, "pw");
		ListView contacts = (ListView) contacts(home);
		waitUntil(() -> contacts.findViewById(R.id.iv_new_request) != null // in the header, once the list has laid out
				&& contacts.findViewById(R.id.iv_new_request).getVisibility() == View.VISIBLE);
		contacts.findViewById(R.id.re_newfriends).performClick();
		AddFriendsOneActivity requests = follow(home, AddFriendsOneActivity.class);
		ListView list = view(requests, R.id.lv_new_friend_list);
		waitUntil(() -> shownRow(list, "Kim") != null && shownRow(list, "Ola") != null && shownRow(list, "Pat") != null);
		assertTrue(texts(shownRow(list, "Kim")).contains("好友请求：hi from " + kim));
		shownRow(list, "Kim").findViewById(R.id.btn_friend_request_agree).performClick();
		// The row's status text switches once the answer is done.
		waitUntil(() -> texts(shownRow(list, "Kim")).contains("已同意"));
		shownRow(list, "Ola").findViewById(R.id.btn_friend_request_reject).performClick();
		waitUntil(() -> texts(shownRow(list, "Ola")).contains("已拒绝"));
		// Kim gets two bodies and Ola one; the equality checks below rely on these counts being
		// reached first.
		waitUntil(() -> offline(kim).size() == 2 && offline(ola).size() == 1);
		assertEquals("[#BECOMEFRIEND#, #AGREEFRIEND#]", offline(kim).toString());
		assertEquals("[#REJECTFRIEND#]", offline(ola).toString());
		assertTrue(servers.store.friends.get(me).contains(kim) && !servers.store.friends.get(me).contains(ola));
		assertTrue(new FriendDao(home).isFriend(kim));
		// swipe a row left and tap its delete
		View row = shownRow(list, "Pat");
		// The touch height is the middle of Pat's row, in list coordinates.
		float y = row.getTop() + row.getHeight() / 2f;
		// A drag from 10 pixels inside the right edge to x = 10, over 20 ms, is the left swipe
		// that reveals the row's hidden controls.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y, 0));
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		// Pat's row is removed, leaving 2 of the 3 rows.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		waitUntil(() -> {
			java.util.Map<String, Integer> left = new java.util.HashMap<>();
			// The servers' remaining requests are mapped from fromId to status. Pat's entry must
			// be gone, and Kim's and Ola's must carry the values the map expects.
			for (Object o : call(4002, "username", me).getJSONArray("dataList")) {
				left.put(((JSONObject) o).getString("fromId"), ((JSONObject) o).getInteger("status"));
			}
			return left.equals(java.util.Map.of(kim, 1, ola, 2));
		});
		back(home); // nothing pending: no red dot
		waitUntil(() -> contacts.findViewById(R.id.iv_new_request).getVisibility() == View.GONE);
	}

	/** Chat bodies a peer's client receives. */
	static List<String> inbox(XMPPTCPConnection c) {
		// The list is synchronized because the listener adds bodies on the connection's thread
		// while the test reads them. It must be installed before anything is sent, or earlier
		// messages are missed.
		List<String> got = java.util.Collections.synchronizedList(new ArrayList<String>());
		c.addSyncStanzaListener(p -> got.add(((Message) p).getBody()), new StanzaTypeFilter(Message.class));
		return got;
	}

	/** What the device reports as the running task: the home screen on top (read for every message). */
	static void onTop(Activity a) {
		// The shadow ActivityManager then reports this single task, with a as its top activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = a.getComponentName();
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	static void say(XMPPTCPConnection from, String to, String body) throws Exception {
		// Each call creates a new chat with no listener, addressed to the user's full address, and
		// sends the body.
		ChatManager.getInstanceFor(from).createChat(to + "@" + ConfigParam.domain, null).sendMessage(body);
	}

	static Intent notified(Activity a, int id) {
		// Returns null when nothing was posted under that id; otherwise it returns the Intent held
		// by the notification's PendingIntent.
		Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Requests arriving by chat: notification 100 to NewFriendActivity; the requester's side of agree / reject. */
	@Test
	public void j26RequestByChat() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		Mainpager home = login(me, "pw");
		// The running task is set before any message arrives, because the app reads it for every
		// message.
		onTop(home);
		XMPPTCPConnection kimApp = peer(kim, "pw");
		XMPPTCPConnection olaApp = peer(ola, "pw");
		try {
			// The listener is attached before Mia can answer, so both replies are caught.
			List<String> kimGot = inbox(kimApp);
			// The request is stored on the servers and its chat body sent, as a requester's client
			// would do both.
			call(4001, "fromId", kim, "toId", me, "message", "hello");
			say(kimApp, me, "#REQUESTFRIEND#hello");
			waitUntil(() -> notified(home, 100) != null);
			// The activity starts with the notification's saved intent, as a tap on the
			// notification would.
			NewFriendActivity req = start(NewFriendActivity.class, notified(home, 100));
			waitUntil(() -> texts(view(req, R.id.tv_friend_request_msg)).contains("他/她说：hello"));
			assertEquals("Kim", texts(view(req, R.id.tv_new_friend_name)).get(0));
			view(req, R.id.btn_agree).performClick();
			// Agreeing finishes the screen and sends Kim two bodies.
			waitUntil(() -> req.isFinishing() && kimGot.size() == 2);
			assertEquals("[#BECOMEFRIEND#, #AGREEFRIEND#]", kimGot.toString());
			waitUntil(() -> call(4002, "username", me).getJSONArray("dataList").getJSONObject(0).getIntValue("status") == 1);
			assertTrue(new FriendDao(home).isFriend(kim));
			// I asked Ola: her answers arrive by chat
			say(olaApp, me, "#REJECTFRIEND#");
			waitUntil(() -> notified(home, 102) != null);
			say(olaApp, me, "#AGREEFRIEND#");
			waitUntil(() -> notified(home, 101) != null);
			assertEquals(Mainpager.class.getName(), notified(home, 101).getComponent().getClassName());
			assertEquals(ola, new FriendDao(home).getFriendByName(ola).getUsername());
		} finally {
			kimApp.disconnect();
			olaApp.disconnect();
		}
	}

	@Test
	public void j27DeleteFriend() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		call(4102, "username", me, "friendname", kim);
		Mainpager home = login(me, "pw");
		UserInfoActivity info = profileFromContacts(home, "Kim");
		// A conversation with Kim is saved locally, so the test can check that deleting the friend
		// removes it too.
		Conversation talk = new Conversation();
		talk.setCid("c-kim");
		talk.setFromId(me);
		talk.setToId(kim);
		talk.setToType(1);
		talk.setLastTime(1L);
		new ConversationDao(home).save(talk);
		assertEquals(1, new ConversationDao(home).getUserConversations(me).size());
		view(info, R.id.btn_remove_friend).performClick();
		// The confirm dialog is the latest one shown, and its positive button performs the delete.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> view(info, R.id.btn_remove_friend).getVisibility() == View.GONE);
		assertEquals("加为好友", texts(view(info, R.id.btn_sendmsg)).get(0));
		assertEquals("好友已删除", ShadowToast.getTextOfLatestToast());
		// Kim is offline, so the delete marker waits in the store. The servers, the local
		// conversations and the local friend table must all be empty of the relation.
		waitUntil(() -> offline(kim).equals(List.of("#DELETEFRIEND#")));
		assertTrue(servers.store.friends.get(kim).isEmpty());
		assertTrue(new ConversationDao(home).getUserConversations(me).isEmpty());
		assertTrue(new FriendDao(home).getFriendList().isEmpty());
	}

	static boolean follows(String who, String whom) {
		synchronized (servers.store) {
			// A user who follows no one gives an empty map, so the answer is false.
			return servers.store.follows.getOrDefault(who, java.util.Map.of()).containsKey(whom);
		}
	}

	static int drawable(View v) {
		// The background's source resource is what the follow buttons switch between.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void j28FollowAndUnfollow() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		call(4102, "username", me, "friendname", kim);
		UserInfoActivity info = profileFromContacts(login(me, "pw"), "Kim");
		View follow = view(info, R.id.btn_user_follow);
		assertEquals("+ 关注", texts(follow).get(0));
		// The same button toggles following: the first click follows Kim, and the second click
		// unfollows.
		follow.performClick();
		waitUntil(() -> texts(follow).contains("已关注"));
		assertTrue(follows(me, kim));
		follow.performClick();
		waitUntil(() -> texts(follow).contains("+ 关注"));
		assertTrue(!follows(me, kim));
	}

	@Test
	public void j29MyFollowsAndReceiveSettings() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String org = createUser("Orion Bank", "pw");
		call(4102, "username", me, "friendname", kim);
		call(1700, "username", kim, "myname", me);
		call(1700, "username", org, "myname", me);
		Mainpager home = login(me, "pw");
		onTop(home);
		contacts(home);
		home.findViewById(R.id.rl_follow).performClick();
		MyFollowActivity mine = follow(home, MyFollowActivity.class);
		ListView list = view(mine, R.id.lv_myfollow_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Both followed accounts are listed, each row a name and its button text.
		assertEquals("[Kim|关注, Orion Bank|关注]", rows(list).toString());
		// Kim also follows Mia, and her button shows the fans drawable.
		assertEquals(R.drawable.fans, drawable(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_follow)));
		((EditText) view(mine, R.id.et_fans_search)).setText("Ori");
		assertEquals("[Orion Bank|关注]", rows(list).toString());
		view(mine, R.id.tv_search_x).performClick();
		assertEquals(2, list.getAdapter().getCount());
		// unfollow from the list, then open Kim's profile with the receive settings
		View orgRow = list.getAdapter().getView(1, null, list);
		orgRow.findViewById(R.id.btn_follow).performClick();
		// Unfollowing Orion Bank switches its button to the focus_add drawable.
		waitUntil(() -> !follows(me, org) && drawable(orgRow.findViewById(R.id.btn_follow)) == R.drawable.focus_add);
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_headImg).performClick();
		UserInfoActivity info = follow(mine, UserInfoActivity.class);
		// The profile opened from this list is told through isFollow that Mia follows Kim.
		assertTrue(info.getIntent().getBooleanExtra("isFollow", false));
		ToggleButton im = view(info, R.id.tb_setting_im);
		// The receive toggle starts off: Kim's messages are received.
		waitUntil(() -> im.isShown() && !im.isChecked());
		// IM from Kim is received, and dropped once 屏蔽即时消息 is switched on
		XMPPTCPConnection kimApp = peer(kim, "pw");
		try {
			say(kimApp, me, "first");
			UserTalkDao talks = new UserTalkDao(home);
			// Waits until exactly one stored message between Mia and Kim is found.
			waitUntil(() -> talks.searchMessageList(me, me, kim, "").size() == 1);
			im.performClick();
			// The toggle changes isReceiveIm to "0" on the servers, while isReceiveTopic stays
			// "1".
			waitUntil(() -> "0".equals(call(2011, "myName", me, "username", kim).getString("isReceiveIm")));
			assertEquals("1", call(2011, "myName", me, "username", kim).getString("isReceiveTopic"));
			say(kimApp, me, "second");
			// A dropped message raises no event to wait for, so a fixed pause of 1500 ms comes
			// before the check that only one message is still stored.
			settle(1500);
			assertEquals(1, talks.searchMessageList(me, me, kim, "").size());
		} finally {
			kimApp.disconnect();
		}
	}

	@Test
	public void j30MyFans() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		call(1700, "username", me, "myname", kim);
		call(1700, "username", me, "myname", ola);
		// Kim and Ola are Mia's fans, and only Kim is followed back by Mia.
		call(1700, "username", kim, "myname", me);
		Mainpager home = login(me, "pw");
		contacts(home);
		home.findViewById(R.id.rl_fans).performClick();
		MyFansActivity fans = follow(home, MyFansActivity.class);
		ListView list = view(fans, R.id.lv_myfans_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("[Kim|关注, Ola|关注]", rows(list).toString());
		View kimRow = list.getAdapter().getView(0, null, list);
		View olaRow = list.getAdapter().getView(1, null, list);
		// The followed-back fan shows fans and the other shows focus_add. Clicking Ola's button
		// follows her and switches her drawable.
		assertEquals(R.drawable.fans, drawable(kimRow.findViewById(R.id.btn_follow)));
		assertEquals(R.drawable.focus_add, drawable(olaRow.findViewById(R.id.btn_follow)));
		olaRow.findViewById(R.id.btn_follow).performClick();
		waitUntil(() -> follows(me, ola) && drawable(olaRow.findViewById(R.id.btn_follow)) == R.drawable.fans);
		((EditText) view(fans, R.id.et_fans_search)).setText("Ol");
		assertEquals("[Ola|关注]", rows(list).toString());
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_headImg).performClick();
		assertEquals(ola, follow(fans, UserInfoActivity.class).getIntent().getStringExtra("username"));
	}

	@Test
	public void j31PhoneContacts() throws Exception {
		String me = createUser("Mia", "pw");
		String yan = createUser("燕子", "pw");
		String bob = createUser("Bob", "pw");
		String ann = createUser("Ann", "pw");
		// The fake phone book has one number column. It holds yan with "+86", bob split by dashes,
		// ann with "+86" and spaces, and two other numbers the list must not show.
		RoboCursor book = new RoboCursor();
		book.setColumnNames(List.of(ContactsContract.CommonDataKinds.Phone.NUMBER));
		book.setResults(new Object[][] { { "+86" + yan }, { bob.substring(0, 3) + "-" + bob.substring(3, 7) + "-" + bob.substring(7) },
				{ "+86 " + ann.substring(0, 3) + " " + ann.substring(3) }, { "10086" }, { "13000000000" } });
		Mainpager home = login(me, "pw");
		// Queries on the phone URI now return the fake book.
		shadowOf(home.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, book);
		contacts(home).findViewById(R.id.re_phone_list).performClick();
		PhoneListActivity phones = follow(home, PhoneListActivity.class);
		ListView list = view(phones, R.id.friend_morelist);
		waitUntil(() -> rows(list).contains("3位通讯录好友"));
		// All three written forms are found and listed by letter, with the count row last.
		assertEquals("[A|Ann, B|Bob, Y|燕子, 3位通讯录好友]", rows(list).toString());
		touch(view(phones, R.id.moresee_sidebar), "Y");
		// No row sits before "A|Ann" here, so "Y" selects position 2.
		assertEquals(2, list.getSelectedItemPosition());
		list.performItemClick(list, 2, 2);
		assertEquals(yan, follow(phones, UserInfoActivity.class).getIntent().getStringExtra("username"));
	}

	/** Back on a screen after the one above it has closed. */
	static void back(Activity a) {
		// Pause and then resume runs the work a screen does on coming back, without a real
		// activity having covered it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
	}

	static void addGroup(FriendGroupManageActivity manage, String name) throws Exception {
		view(manage, R.id.rl_add_group).performClick();
		// The name field and the confirm button live in the dialog's window, not in the activity.
		android.view.Window w = ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow();
		((EditText) w.findViewById(R.id.et_group_name)).setText(name);
		w.findViewById(R.id.bt_confirm_add_group).performClick();
		// The group counts as added once its name appears among the list's rows.
		waitUntil(() -> rows(view(manage, R.id.lv_group_friend)).contains(name));
	}

	@Test
	public void j32FriendGroups() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		call(4102, "username", me, "friendname", kim);
		call(4102, "username", me, "friendname", ola);
		Mainpager home = login(me, "pw");
		ListView contacts = (ListView) contacts(home);
		waitUntil(() -> rows(contacts).contains("2位联系人"));
		contacts.findViewById(R.id.re_divide_team).performClick();
		FriendGroupManageActivity manage = follow(home, FriendGroupManageActivity.class);
		addGroup(manage, "Work");
		addGroup(manage, "Home");
		ListView groups = view(manage, R.id.lv_group_friend);
		// Row 0 is the first group added, Work.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.rl_group).performClick();
		FriendGroupDetailActivity work = follow(manage, FriendGroupDetailActivity.class);
		// add both friends to Work
		view(work, R.id.rl_add_member).performClick();
		AddGroupMemberActivity add = follow(work, AddGroupMemberActivity.class);
		ListView pick = view(add, R.id.list);
		waitUntil(() -> pick.getAdapter() != null && pick.getAdapter().getCount() == 2);
		// Each row is clicked with its own freshly built view, so both friends are selected.
		for (int i = 0; i < 2; i++) pick.performItemClick(pick.getAdapter().getView(i, null, pick), i, i);
		view(add, R.id.tv_confirm_add).performClick();
		waitUntil(() -> add.isFinishing());
		// Resuming the Work screen reloads its members after the picker closed.
		back(work);
		ListView members = view(work, R.id.lv_group_friend);
		waitUntil(() -> rows(members).size() == 2);
		assertEquals("[Kim|移动分组, Ola|移动分组]", rows(members).toString());
		((EditText) view(work, R.id.et_fans_search)).setText("Ol");
		assertEquals("[Ola|移动分组]", rows(members).toString());
		view(work, R.id.tv_search_x).performClick();
		// move Kim from Work to Home
		members.getAdapter().getView(0, null, members).findViewById(R.id.tv_move_group).performClick();
		android.view.Window w = ShadowDialog.getLatestDialog().getWindow();
		ListView targets = w.findViewById(R.id.lv_all_group);
		waitUntil(() -> targets.getAdapter() != null);
		// The move dialog lists every group in creation order; "|" separators are stripped so each
		// row compares as its group name.
		assertEquals("[Work, Home]", rows(targets).toString().replace("|", ""));
		((android.widget.CheckBox) targets.getAdapter().getView(1, null, targets).findViewById(R.id.cb_member)).setChecked(true);
		w.findViewById(R.id.btn_confirm_move).performClick();
		waitUntil(() -> rows(members).size() == 1);
		assertEquals("[Ola|移动分组]", rows(members).toString());
		// The servers list Work first with only Ola and Home with Kim; each members value is user
		// names, each followed by ";".
		JSONArray now = call(7010, "username", me).getJSONArray("friendGroups");
		assertEquals(ola + ";", now.getJSONObject(0).getString("members"));
		assertEquals(kim + ";", now.getJSONObject(1).getString("members"));
		members.getAdapter().getView(0, null, members).findViewById(R.id.rl_friend_item).performClick();
		assertEquals(ola, follow(work, UserInfoActivity.class).getIntent().getStringExtra("username"));
		// delete the Work group
		view(work, R.id.btn_remove_friend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the group closes its screen, and after resuming, the manage list must hold only
		// Home.
		waitUntil(() -> work.isFinishing());
		assertEquals("删除分组成功", ShadowToast.getTextOfLatestToast());
		back(manage);
		waitUntil(() -> rows(groups).toString().equals("[Home]"));
	}

	@Test
	public void j33Recommend() throws Exception {
		String me = createUser("Mia", "pw");
		String kim = createUser("Kim", "pw");
		String ola = createUser("Ola", "pw");
		String org = createUser("Orion Bank", "pw");
		// Orion Bank becomes an institution with a department name; this matters for the second
		// recommendation below.
		synchronized (servers.store) {
			servers.store.users.get(org).put("isDepartment", 1);
			servers.store.users.get(org).put("departmentName", "Orion");
		}
		call(4102, "username", me, "friendname", kim);
		call(4102, "username", me, "friendname", ola);
		Mainpager home = login(me, "pw");
		onTop(home);
		UserInfoActivity info = profileFromContacts(home, "Kim");
		view(info, R.id.rl_recommend_friend).performClick();
		RecommendFriendActivity rec = follow(info, RecommendFriendActivity.class);
		assertEquals("选择好友", texts(view(rec, R.id.tv_title)).get(0));
		ListView pick = view(rec, R.id.list);
		// The picker lists both of Mia's friends, Kim first.
		waitUntil(() -> rows(pick).size() == 2);
		assertEquals("K|Kim", rows(pick).get(0));
		// Index 1 is Ola, who receives the recommendation of Kim.
		pick.performItemClick(pick.getAdapter().getView(1, null, pick), 1, 1);
		view(rec, R.id.tv_confirm_add).performClick();
		// The screen finishes and the toast shows at once, with no wait.
		assertTrue(rec.isFinishing());
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		// Ola is not connected, so the recommendation waits in the store as the marker followed by
		// Kim's user name.
		waitUntil(() -> offline(ola).equals(List.of("#REQUESTRECOMMENDFRIEND#" + kim)));
		// recommendations to me: a user opens the profile, an institution its page
		XMPPTCPConnection olaApp = peer(ola, "pw");
		try {
			say(olaApp, me, "#REQUESTRECOMMENDFRIEND#" + kim);
			// A recommended user gets notification 390, which opens UserInfoActivity.
			waitUntil(() -> notified(home, 390) != null);
			Intent open = notified(home, 390);
			assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
			UserInfoActivity shown = start(UserInfoActivity.class, open);
			waitUntil(() -> texts(view(shown, R.id.tv_name)).contains("Kim"));
			say(olaApp, me, "#REQUESTRECOMMENDFRIEND#" + org);
			// The same id 390 is reused for the institution, so the wait is on its target class
			// changing to DepartmentInfoActivity.
			waitUntil(() -> notified(home, 390).getComponent().getClassName().equals(DepartmentInfoActivity.class.getName()));
			assertEquals(org, notified(home, 390).getStringExtra("username"));
		} finally {
			olaApp.disconnect();
		}
	}
}
