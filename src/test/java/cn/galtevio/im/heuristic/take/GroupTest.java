/*
 * Runs the app's group-chat screens under Robolectric against in-process test servers, whose
 * shared Store holds rooms, friendships, friend requests, offline messages and per-room settings
 * and toggles. Static helpers seed that Store directly and read it back, each inside
 * synchronized(servers.store) so they hold the same lock as any other code that synchronizes on
 * the Store. Other helpers walk the UI from the home screen to the group list, a group's chat and
 * its group page, or open a separate Smack session that plays another user's phone. Each test
 * seeds users and rooms, clicks through the screens, then polls the Store, toasts, notifications
 * or received messages until the expected state appears, and asserts on it.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import java.util.List;
import java.util.Set;

import lim.stub.Store;

import org.junit.Test;
import org.robolectric.Shadows;

/** Groups (J49-J58): rooms live in the XMPP stand-in's Store.rooms. */
public class GroupTest extends AppTest {

	/**
	 * Static, so it keeps rising across every test in the same JVM and no two rooms made by room()
	 * share a name, even when owner ids repeat.
	 */
	private static long roomSeq = 20240101000000L;

	/** A room as MUC leaves it after creation: owner, display name, members. */
	static String room(String owner, String natural, String... members) {
		// The lock is held for the whole build so the room appears in the Store complete, never
		// half-filled. The owner goes only into owners, not members, so with no member arguments
		// the room has exactly one affiliated user. The returned name is what the tests use as the
		// room id.
		synchronized (servers.store) {
			Store.Room r = new Store.Room();
			// Pre-increment, so the first room ever made gets a suffix one above the field's start
			// value, and each later room one more than the last.
			r.name = owner + "_" + (++roomSeq);
			r.naturalName = natural;
			r.owners.add(owner);
			for (String m : members) r.members.add(m);
			// Keyed by the same name that is returned, so rooms.get(id) in the tests finds this
			// object and sees later changes made through it.
			servers.store.rooms.put(r.name, r);
			return r.name;
		}
	}

	/** Contacts tab of the home screen, then the "群聊" row: my groups. */
	static ChatRoomActivity myGroups(Mainpager home) throws Exception {
		// The contacts row may not exist right after login, so the helper waits for it before
		// clicking. The contact tab is clicked first so the row belongs to the visible tab.
		waitUntil(() -> home.findViewById(R.id.re_chatroom) != null);
		home.findViewById(R.id.tab_contact).performClick();
		home.findViewById(R.id.re_chatroom).performClick();
		return follow(home, ChatRoomActivity.class);
	}

	/** The Intent the activity started last, once it has started one. */
	static Intent started(android.app.Activity from) throws Exception {
		// A one-element array because the lambda can only capture effectively final locals, yet it
		// must hand back what it polled. getNextStartedActivity takes the intent off the shadow's
		// queue, so two calls in a row return successive starts, not the same one.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Friendship is stored in both directions. computeIfAbsent creates a user's set on first use,
	 * and LinkedHashSet keeps insertion order and ignores a repeated friend.
	 */
	static void befriend(String a, String... others) {
		synchronized (servers.store) {
			for (String o : others) {
				servers.store.friends.computeIfAbsent(a, k -> new java.util.LinkedHashSet<>()).add(o);
				servers.store.friends.computeIfAbsent(o, k -> new java.util.LinkedHashSet<>()).add(a);
			}
		}
	}

	/** Bodies of the chat messages waiting for a user who is not online. */
	static List<String> offline(String user) {
		// A user with no queued messages gets an empty list rather than null. The bodies are
		// copied into a new list so the caller can read them after the lock is released.
		synchronized (servers.store) {
			List<String> bodies = new java.util.ArrayList<>();
			for (Store.Offline o : servers.store.offline.getOrDefault(user, List.of())) bodies.add(o.body);
			return bodies;
		}
	}

	/** My groups, the group's row, its chat, then the chat's group button: the group page. */
	static RoomPageActivity roomPage(Mainpager home, int row) throws Exception {
		return roomPage(myGroups(home), row);
	}

	/**
	 * row indexes laid-out children, so the wait needs childCount > row, not just an adapter. The
	 * group button in the chat starts hidden and is clicked only once it is visible. The page is
	 * returned only after its member grid has an adapter, so callers can read the grid at once.
	 */
	static RoomPageActivity roomPage(ChatRoomActivity list, int row) throws Exception {
		ListView lv = view(list, R.id.groupListView);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() > row);
		lv.getChildAt(row).findViewById(R.id.re_item).performClick();
		ChatActivity chat = follow(list, ChatActivity.class);
		waitUntil(() -> chat.findViewById(R.id.iv_setting_group).getVisibility() == android.view.View.VISIBLE);
		chat.findViewById(R.id.iv_setting_group).performClick();
		RoomPageActivity page = follow(chat, RoomPageActivity.class);
		android.widget.GridView grid = view(page, R.id.gv_room_members);
		waitUntil(() -> grid.getAdapter() != null);
		return page;
	}

	/** Presses the positive button of the dialog shown last. */
	static void confirm() {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A request (4001) as the other user's device files it. */
	static void request(String fromId, String toId) {
		// Files a friend request exactly as the app does, with transcode 4001 and the params'
		// digest, through the HTTP server's requestData. Tests read the result back with status():
		// 0 right after filing (see addsMembersToGroup), 1 once agreed, 2 once rejected.
		com.alibaba.fastjson.JSONObject req = new com.alibaba.fastjson.JSONObject();
		req.put("transcode", 4001);
		req.put("fromId", fromId);
		req.put("toId", toId);
		String params = req.toJSONString();
		servers.http.requestData(params, cn.galtevio.im.heuristic.utils.ParamTools.getdigest(params));
	}

	/**
	 * Returns the status of the first request with this exact fromId and toId. Optional.get()
	 * throws NoSuchElementException when no such request exists, so the caller must have filed one
	 * first.
	 */
	static int status(String fromId, String toId) {
		synchronized (servers.store) {
			return servers.store.friendRequests.stream().filter(fr -> fr.getString("fromId").equals(fromId)
					&& fr.getString("toId").equals(toId)).findFirst().get().getIntValue("status");
		}
	}

	/** The other user's phone: a plain XMPP session of its own, and the chat bodies it receives. */
	static org.jivesoftware.smack.tcp.XMPPTCPConnection phone(String user, String pw, List<String> inbox) throws Exception {
		// Uses the same host, port and domain as the app but the resource "phone" and no TLS, so
		// it is a second, independent session for the given user.
		org.jivesoftware.smack.tcp.XMPPTCPConnection c = new org.jivesoftware.smack.tcp.XMPPTCPConnection(
				org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration.builder().setHost(ConfigParam.XMPP_HOST)
						.setPort(ConfigParam.XMPP_PORT).setServiceName(ConfigParam.domain).setResource("phone")
						.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled)
						.setUsernameAndPassword(user, pw).build());
		// The listener is added before connect and login so no message that arrives right after
		// login is missed. It runs on a Smack thread while the test polls the list, which is why
		// callers pass a CopyOnWriteArrayList. The filter passes only messages with a body, so the
		// cast to Message holds.
		c.addAsyncStanzaListener(st -> inbox.add(((org.jivesoftware.smack.packet.Message) st).getBody()),
				org.jivesoftware.smack.filter.MessageWithBodiesFilter.INSTANCE);
		c.connect();
		c.login();
		return c;
	}

	/** What the device reports as the task on top (MsgListener asks for it with every message). */
	static void onTop(Class<?> activity) {
		// Replaces the shadow ActivityManager's task list with a single task whose top activity is
		// the given class, so anything that reads running tasks sees that screen on top.
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), activity);
		Shadows.shadowOf((android.app.ActivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
	}

	/**
	 * Returns null until a notification with that id has been posted, so tests poll it with
	 * waitUntil.
	 */
	static android.app.Notification notification(int id) {
		return Shadows.shadowOf((android.app.NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void j49ListsMyGroupsAdminFirst() throws Exception {
		// b owns "Beta" with a as member; a owns "Alpha" with b as member. So a manages one group
		// and has joined one.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String joined = room(b, "Beta", a);
		room(a, "Alpha", b);
		ChatRoomActivity list = myGroups(login(a, "pw"));
		ListView lv = view(list, R.id.groupListView);
		// Count 2 with four texts shows that each row carries its own section header plus the
		// group name, not separate header rows: the managed group comes first, then the joined
		// one.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		List<String> shown = texts(lv);
		assertEquals(List.of("我管理的群", "Alpha", "我加入的群", "Beta"), shown);
		// Child 1 is the joined group, so the chat intent must carry Beta's id and name and
		// chatType 2.
		lv.getChildAt(1).findViewById(R.id.re_item).performClick();
		Intent chat = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(joined, chat.getStringExtra("roomId"));
		assertEquals("Beta", chat.getStringExtra("roomName"));
		assertEquals(2, chat.getIntExtra("chatType", 0));
	}

	@Test
	public void j50CreatesGroupAndInvites() throws Exception {
		// c must agree to group invites (isneedagreeTeamchat 1) and b need not, so one creation
		// covers both paths.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		befriend(a, b, c);
		servers.store.users.get(c).put("isneedagreeTeamchat", 1);
		ChatRoomActivity list = myGroups(login(a, "pw"));
		list.findViewById(R.id.iv_add).performClick();
		CreatChatRoomActivity create = follow(list, CreatChatRoomActivity.class);
		ListView lv = view(create, R.id.list);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() == 3);
		lv.getChildAt(1).findViewById(R.id.cb_member).performClick();
		lv.getChildAt(2).findViewById(R.id.cb_member).performClick();
		android.widget.TextView ok = view(create, R.id.tv_checked);
		// The button label counts the two checked rows.
		assertEquals("确定(2)", ok.getText().toString());
		ok.performClick();
		Intent chat = started(create);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("创建群成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		String id = chat.getStringExtra("roomId");
		assertEquals("Ben、Cat", chat.getStringExtra("roomName"));
		// The created room's id follows the same owner-plus-underscore pattern that room() uses.
		assertTrue(id.startsWith(a + "_"));
		synchronized (servers.store) {
			Store.Room r = servers.store.rooms.get(id);
			assertEquals("Ben、Cat", r.naturalName);
			assertEquals(Set.of(a), r.owners);
			assertEquals(Set.of(b), r.members);
			// The MUC config is stored as a list of values, so persistence shows as ["1"].
			assertEquals(List.of("1"), r.config.get("muc#roomconfig_persistentroom"));
			// c is not added to the room but gets a request whose fromId packs inviter, marker and
			// room id. b is made a member at once and only gets a join notice.
			assertTrue(servers.store.friendRequests.stream().anyMatch(fr -> fr.getString("fromId")
					.equals(a + "#BEINVITEDJOINROOM#" + id) && fr.getString("toId").equals(c)));
		}
		// Both b and c are offline (only a logged in), so their messages land in the offline
		// queue.
		waitUntil(() -> offline(c).contains(a + "#BEINVITEDJOINROOM#" + id));
		assertTrue(offline(b).contains("#JOINROOMNOTICE#" + id));
	}

	@Test
	public void j51ShowsGroupInfoSettingsAndQr() throws Exception {
		// a is a plain member of b's room, and the subject is set straight in the Store so the
		// page has something to show.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(b, "Beta", a);
		servers.store.rooms.get(id).subject = "Welcome";
		ChatRoomActivity list = myGroups(login(a, "pw"));
		ListView lv = view(list, R.id.groupListView);
		waitUntil(() -> lv.getChildCount() == 1);
		assertEquals(List.of("我加入的群", "Beta"), texts(lv));
		RoomPageActivity page = roomPage(list, 0);
		List<String> shown = texts(page.getWindow().getDecorView());
		// The member count of 2 covers the owner and the one member, and both names are in the
		// grid.
		assertTrue(shown.toString(), shown.containsAll(List.of("Welcome", "群成员(2)", "Ben", "Ann", "发送信息")));
		// The settings row stays hidden for a user who is neither owner nor admin.
		assertEquals(android.view.View.GONE, page.findViewById(R.id.re_room_setting).getVisibility());
		page.findViewById(R.id.tb_setting_message_no_notice).performClick();
		// Per-user room toggles are keyed as "user|roomId"; do-not-disturb turns on as
		// disturbedStatus 1.
		waitUntil(() -> servers.store.roomToggles.containsKey(a + "|" + id)
				&& servers.store.roomToggles.get(a + "|" + id).getIntValue("disturbedStatus") == 1);
		page.findViewById(R.id.re_room_QRCode).performClick();
		RoomQrCodeActivity qr = follow(page, RoomQrCodeActivity.class);
		assertEquals("Beta", ((android.widget.TextView) view(qr, R.id.qr_room_naturalName)).getText().toString());
		android.graphics.Bitmap img = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view(qr,
				R.id.qr_room_image)).getDrawable()).getBitmap();
		// The QR image is read back pixel by pixel and decoded with ZXing, then decrypted with
		// DES_BASE64_Encoder and ConfigParam.KEY. It must yield JSON with the room id under
		// roomName and code 1200, the same payload j56 encrypts to simulate a scan.
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getPixels(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
				new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(img.getWidth(),
						img.getHeight(), px)))).getText();
		com.alibaba.fastjson.JSONObject code = com.alibaba.fastjson.JSON.parseObject(
				cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder.Dedes_64Code(text, cn.galtevio.im.heuristic.utils.ConfigParam.KEY));
		assertEquals(id, code.getString("roomName"));
		assertEquals(1200, code.getIntValue("code"));
	}

	/** A failed role check (here the chat link is down) still leaves the group nickname to change. */
	@Test
	public void groupNicknameChangesWhenRoleCheckFails() throws Exception {
		// The app's XMPP session is dropped after login, so any check that needs the chat link
		// fails, while the nickname still goes through the HTTP side.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(b, "Beta", a);
		login(a, "pw");
		cn.galtevio.im.heuristic.jaxmpp.SystemInit.getCurrentInstance().disconnect();
		// The page is opened directly with only a roomName extra instead of walking the UI, which
		// would need the link.
		RoomPageActivity page = start(RoomPageActivity.class, new Intent().putExtra("roomName", id));
		page.findViewById(R.id.re_room_changeNickname).performClick();
		android.view.View pop = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		((android.widget.EditText) pop.findViewById(R.id.et_edit_Nickname)).setText("Annie");
		pop.findViewById(R.id.bt_ensure_changeNickname).performClick();
		// The new nickname is stored under the same "user|roomId" key as the other per-room
		// toggles.
		waitUntil(() -> servers.store.roomToggles.containsKey(a + "|" + id)
				&& "Annie".equals(servers.store.roomToggles.get(a + "|" + id).getString("nickname")));
	}

	/** The settings screen reports a missing group, and a switch works before its settings have loaded. */
	@Test
	public void groupSettingsWithoutGroupOrLoadedSettings() throws Exception {
		String a = createUser("Ann", "pw");
		String id = room(a, "Alpha");
		login(a, "pw");
		// Started without a room extra, so clicking a switch must produce the load-failure toast
		// rather than a crash.
		RoomSettingActivity none = start(RoomSettingActivity.class, new Intent());
		none.findViewById(R.id.tb_setting_join_checked).performClick();
		waitUntil(() -> "群数据获取失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// The group object is fetched while the room is still in the Store; only after that is the
		// room taken out.
		cn.galtevio.im.heuristic.bean.OfMucRoom group = cn.galtevio.im.heuristic.page.RoomPage.getRoomByRoomName(id);
		Store.Room room;
		synchronized (servers.store) { // the settings load (1211) fails while the group is out of the store
			room = servers.store.rooms.remove(id);
		}
		// The default uncaught-exception handler is swapped to capture a crash on any thread,
		// including callbacks after the toast, and is restored in finally so later tests keep the
		// old handler.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			RoomSettingActivity set = start(RoomSettingActivity.class, new Intent().putExtra("room", group));
			waitUntil(() -> "数据查询失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
			synchronized (servers.store) {
				// The room is put back before the switch is clicked, so the saving request can
				// succeed even though the earlier load failed.
				servers.store.rooms.put(id, room);
			}
			set.findViewById(R.id.tb_setting_join_checked).performClick();
			waitUntil(() -> servers.store.roomSettings.containsKey(id)
					&& servers.store.roomSettings.get(id).getIntValue("joinChecked") == 1);
			// Gives late callbacks time to run, so a crash from them would still be recorded
			// before the check.
			settle(500);
			assertEquals(null, crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void j52LeavesGroup() throws Exception {
		// a is a plain member, so quitting only removes a and leaves owner b in the room.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(b, "Beta", a);
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		page.findViewById(R.id.re_quit_room).performClick();
		confirm();
		Intent back = started(page);
		assertEquals(ChatRoomActivity.class.getName(), back.getComponent().getClassName());
		// The list is reopened with FLAG_ACTIVITY_CLEAR_TOP, so the group page and chat above it
		// are cleared.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		waitUntil(() -> !servers.store.rooms.get(id).affiliated().contains(a));
		assertEquals(Set.of(b), servers.store.rooms.get(id).affiliated());
	}

	@Test
	public void j53EditsNameNoticeAndSwitches() throws Exception {
		// a owns the room, so the admin row of the settings screen is visible.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(a, "Alpha", b);
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		page.findViewById(R.id.re_room_setting).performClick();
		RoomSettingActivity set = follow(page, RoomSettingActivity.class);
		assertEquals(android.view.View.VISIBLE, set.findViewById(R.id.rl_setting_admin).getVisibility());
		// Gives the settings load time to finish before the switches are clicked.
		settle(1000);
		set.findViewById(R.id.tb_setting_join_checked).performClick();
		set.findViewById(R.id.tb_setting_no_talk).performClick();
		waitUntil(() -> servers.store.roomSettings.containsKey(id) // each toggle sends its own request
				&& servers.store.roomSettings.get(id).getIntValue("noTalk") == 1
				&& servers.store.roomSettings.get(id).getIntValue("joinChecked") == 1);
		// The third switch was never clicked and must stay 0, so each click touches only its own
		// field.
		assertEquals(0, servers.store.roomSettings.get(id).getIntValue("nogaAddMember"));
		((android.widget.EditText) view(set, R.id.et_room_name)).setText("Alpha Team");
		((android.widget.EditText) view(set, R.id.et_room_subject)).setText("Meet at 9");
		// Name and subject are saved on back press, not as they are typed.
		set.onBackPressed();
		waitUntil(() -> "Meet at 9".equals(servers.store.rooms.get(id).subject));
		assertEquals("Alpha Team", servers.store.rooms.get(id).naturalName);
		// b is offline and gets one notice with the new subject and one for the no-talk switch.
		waitUntil(() -> offline(b).contains("!<ROOM!NEW!NOTICE#群公告更新：Meet at 9"));
		assertTrue(offline(b).contains("!<ROOM!NO!TALK#开启禁言"));
	}

	@Test
	public void j54AppointsAndRemovesAdmins() throws Exception {
		// c is made an admin straight in the Store, so the owner sees one admin and one member.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		String id = room(a, "Alpha", b);
		servers.store.rooms.get(id).admins.add(c);
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		page.findViewById(R.id.re_room_setting).performClick();
		RoomSettingActivity set = follow(page, RoomSettingActivity.class);
		set.findViewById(R.id.rl_setting_admin).performClick();
		RoomSettingAdminActivity admins = follow(set, RoomSettingAdminActivity.class);
		ListView lv = view(admins, R.id.lv_admins_list);
		waitUntil(() -> lv.getChildCount() == 2);
		// The list shows the admin c before the member b.
		assertEquals(List.of("Cat", "Ben"), List.of(texts(lv.getChildAt(0)).get(0), texts(lv.getChildAt(1)).get(0)));
		// Checking both rows flips each one's role: c loses admin and becomes a member, b becomes
		// admin, as the two final asserts show.
		lv.getChildAt(0).findViewById(R.id.cb_set_admin).performClick();
		lv.getChildAt(1).findViewById(R.id.cb_set_admin).performClick();
		admins.findViewById(R.id.btn_setting_admin).performClick();
		waitUntil(() -> "管理员设置成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertTrue(admins.isFinishing());
		assertEquals(Set.of(b), servers.store.rooms.get(id).admins);
		assertEquals(Set.of(c), servers.store.rooms.get(id).members);
	}

	@Test
	public void j55RemovesAndMutesMembers() throws Exception {
		// With three people the grid has five cells, the three members plus two action cells after
		// them; cell 4 opens removal, just as cell 5 does with four people in
		// adminRemovesMembersOnly and cell 1 opens adding with one person in addsMembersToGroup.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		String id = room(a, "Alpha", b, c);
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		android.widget.GridView grid = view(page, R.id.gv_room_members);
		waitUntil(() -> grid.getChildCount() == 5);
		assertEquals(List.of("Ann", "Ben", "Cat"), texts(grid).subList(0, 3));
		// A long press on c's cell opens the member popup, whose label offers muting because c is
		// not muted yet.
		grid.getChildAt(2).findViewById(R.id.rl_member_panel).performLongClick();
		android.widget.PopupWindow pop = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow();
		android.widget.TextView label = pop.getContentView().findViewById(R.id.tv_silence);
		waitUntil(() -> "禁止发言".equals(label.getText().toString()));
		pop.getContentView().findViewById(R.id.re_silence).performClick();
		confirm();
		waitUntil(() -> "禁言成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Muting puts c into the room's silence set, shows the mute icon on c's cell and sends c
		// an offline notice.
		assertEquals(Set.of(c), servers.store.roomSilences.get(id));
		assertEquals(android.view.View.VISIBLE, grid.getChildAt(2).findViewById(R.id.iv_silence).getVisibility());
		waitUntil(() -> offline(c).contains("!<ROOM!USER!NO!TALK#Cat被禁言"));
		grid.getChildAt(4).findViewById(R.id.rl_member_panel).performClick();
		RoomRemoveMemberActivity remove = follow(page, RoomRemoveMemberActivity.class);
		// The removal list has two rows, the members other than the owner; checking the first
		// removes b.
		ListView lv = view(remove, R.id.lv_admins_list);
		waitUntil(() -> lv.getChildCount() == 2);
		lv.getChildAt(0).findViewById(R.id.cb_set_admin).performClick();
		remove.findViewById(R.id.btn_setting_admin).performClick();
		waitUntil(() -> "删除群成员成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Removal bans: b ends up in outcasts, and only a and c stay affiliated.
		assertEquals(Set.of(b), servers.store.rooms.get(id).outcasts);
		assertEquals(Set.of(a, c), servers.store.rooms.get(id).affiliated());
	}

	@Test
	public void j56AsksToJoinByQrCode() throws Exception {
		// b is not in a's room, so the page reached by scanning shows the non-member layout.
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(a, "Alpha");
		login(b, "pw");
		// the camera decodes a group QR code (as RoomQrCodeActivity draws it) for the scan screen; phone on silent
		((android.media.AudioManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.AUDIO_SERVICE)).setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
		CaptureActivity scan = start(CaptureActivity.class, null);
		// Builds the same payload the QR image holds (roomName and code 1200), encrypts it the way
		// j51 decrypts it, and hands it to the scan screen as if the camera had decoded it.
		com.alibaba.fastjson.JSONObject code = new com.alibaba.fastjson.JSONObject();
		code.put("roomName", id);
		code.put("code", 1200);
		scan.handleDecode(new com.google.zxing.Result(cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder.Endes_64Code(
				code.toString(), cn.galtevio.im.heuristic.utils.ConfigParam.KEY), null, null, null), null);
		RoomPageActivity page = follow(scan, RoomPageActivity.class);
		android.widget.GridView grid = view(page, R.id.gv_room_members);
		waitUntil(() -> grid.getAdapter() != null);
		// A non-member has no quit row, and the action row offers applying to join.
		assertEquals(android.view.View.GONE, page.findViewById(R.id.re_quit_room).getVisibility());
		assertEquals(List.of("申请加入"), texts(page.findViewById(R.id.re_room_add_or_chat)));
		page.findViewById(R.id.re_room_add_or_chat).performClick();
		waitUntil(() -> "扫码入群请求发送成功，请等待验证".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Applying sends the owner an offline message and files a request from b's marked id to a,
		// but does not add b to the room.
		assertTrue(offline(a).contains("#REQUESTJOINROOM#" + id));
		synchronized (servers.store) {
			assertTrue(servers.store.friendRequests.stream().anyMatch(fr -> fr.getString("fromId")
					.equals(b + "#REQUESTJOINROOM#" + id) && fr.getString("toId").equals(a)));
			assertEquals(Set.of(a), servers.store.rooms.get(id).affiliated());
		}
	}

	/** J56 from the search screen: the group found by name, its page, 申请加入; the owner gets the request. */
	@Test
	public void j56AsksToJoinFoundBySearch() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		// The room name includes the owner's id, so the search text matches only this test's room.
		String id = room(a, "Club " + a);
		Mainpager home = login(b, "pw");
		ContactsTest.contacts(home);
		home.findViewById(R.id.iv_contact_search).performClick();
		SearchActivity search = follow(home, SearchActivity.class);
		ListView lv = view(search, R.id.lv_catList);
		((android.widget.EditText) view(search, R.id.et_friend_search_edit)).setText("Club " + a);
		waitUntil(() -> lv.getAdapter() != null);
		search.findViewById(R.id.rl_friend_group).performClick();
		// The list is ready only once the group tab has switched it to the group adapter and the
		// one hit is laid out.
		waitUntil(() -> lv.getAdapter() instanceof cn.galtevio.im.heuristic.adapter.SearchGroupAdapter && lv.getChildCount() == 1);
		assertEquals(List.of("Club " + a), texts(lv));
		lv.getChildAt(0).findViewById(R.id.re_item).performClick();
		ApplyJoinRoomActivity apply = follow(search, ApplyJoinRoomActivity.class);
		waitUntil(() -> apply.findViewById(R.id.re_room_add).getVisibility() == android.view.View.VISIBLE);
		apply.findViewById(R.id.re_room_add).performClick();
		// Applying from the search result reaches the owner the same way as applying by QR code.
		waitUntil(() -> offline(a).contains("#REQUESTJOINROOM#" + id));
	}

	@Test
	public void j57ApprovesJoinRequest() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(a, "Alpha");
		// The request is filed before a logs in, so it already waits in a's new-friends list.
		request(b + "#REQUESTJOINROOM#" + id, a);
		Mainpager home = login(a, "pw");
		waitUntil(() -> home.findViewById(R.id.re_newfriends) != null);
		home.findViewById(R.id.tab_contact).performClick();
		home.findViewById(R.id.re_newfriends).performClick();
		AddFriendsOneActivity requests = follow(home, AddFriendsOneActivity.class);
		ListView lv = view(requests, R.id.lv_new_friend_list);
		// The request row shows the room name and a join-request label rather than a person.
		waitUntil(() -> lv.getChildCount() == 1 && texts(lv).containsAll(List.of("Alpha", "申请入群")));
		lv.getChildAt(0).findViewById(R.id.btn_friend_request_agree).performClick();
		// Agreeing sets status 1, makes b a member without any ban, sends b an offline notice and
		// relabels the row.
		waitUntil(() -> status(b + "#REQUESTJOINROOM#" + id, a) == 1);
		assertEquals(Set.of(b), servers.store.rooms.get(id).members);
		assertTrue(servers.store.rooms.get(id).outcasts.isEmpty());
		assertTrue(offline(b).contains("#REQUESTJOINROOMARGEE#" + id));
		assertTrue(texts(lv).contains("已同意"));
	}

	@Test
	public void j58AcceptsInvitation() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		String id = room(b, "Beta");
		login(a, "pw");
		// Ann's app believes the home screen is on top, which decides how the incoming invitation
		// is shown.
		onTop(Mainpager.class);
		List<String> inbox = new java.util.concurrent.CopyOnWriteArrayList<>();
		org.jivesoftware.smack.tcp.XMPPTCPConnection ben = phone(b, "pw", inbox);
		// Ben's phone invites Ann as CreatChatRoomActivity does for a user who must agree
		request(b + "#BEINVITEDJOINROOM#" + id, a + ";");
		org.jivesoftware.smack.chat.ChatManager.getInstanceFor(ben).createChat(a + "@" + ConfigParam.domain, null)
				.sendMessage(b + "#BEINVITEDJOINROOM#" + id);
		// The invitation surfaces as notification 201, whose text names the inviter.
		waitUntil(() -> notification(201) != null);
		android.app.Notification n = notification(201);
		assertEquals("Ben邀请您加入群聊", Shadows.shadowOf(n).getContentText().toString());
		// The invitation screen is opened with the notification's own saved intent, so it gets
		// exactly the extras the notification carries.
		BeInvitedRoomActivity invited = start(BeInvitedRoomActivity.class,
				Shadows.shadowOf(n.contentIntent).getSavedIntent());
		waitUntil(() -> texts(invited.getWindow().getDecorView()).containsAll(List.of("Beta", "Ben")));
		invited.findViewById(R.id.btn_agree).performClick();
		// Agreeing sends the agreement back to b's phone, sets the request to status 1 and closes
		// the screen.
		waitUntil(() -> inbox.contains("#INVITEDJOINROOMARGEE#" + id));
		waitUntil(() -> status(b + "#BEINVITEDJOINROOM#" + id, a) == 1);
		assertTrue(invited.isFinishing());
		// Ben's phone lets Ann in (MsgListener on #INVITEDJOINROOMARGEE#) and tells her so
		org.jivesoftware.smackx.muc.MultiUserChat muc = org.jivesoftware.smackx.muc.MultiUserChatManager
				.getInstanceFor(ben).getMultiUserChat(id + "@conference." + ConfigParam.domain);
		// The owner side bans and then grants membership; the final assert shows a ends up
		// affiliated, so the grant outweighs the ban.
		muc.banUser(a + "@" + ConfigParam.domain, "");
		muc.grantMembership(a + "@" + ConfigParam.domain);
		org.jivesoftware.smack.chat.ChatManager.getInstanceFor(ben).createChat(a + "@" + ConfigParam.domain, null)
				.sendMessage("#INVITEDJOINROOMARGEERETURN#" + id);
		// The app must have joined the room itself once told it was let in, as shown by the joined
		// chat in its cache.
		waitUntil(() -> cn.galtevio.im.heuristic.jaxmpp.SystemInit.muChatCache.getMuChat(id) != null
				&& cn.galtevio.im.heuristic.jaxmpp.SystemInit.muChatCache.getMuChat(id).isJoined());
		assertEquals(Set.of(b, a), servers.store.rooms.get(id).affiliated());
		ben.disconnect();
	}

	/** The owner's phone lets in only a user whom it invited (MsgListener on #INVITEDJOINROOMARGEE#). */
	@Test
	public void acceptedInvitationLetsInOnlyTheInvited() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		// Only invitedTo gets a filed invitation for b; notInvitedTo has none.
		String invitedTo = room(a, "Alpha"), notInvitedTo = room(a, "Beta");
		request(a + "#BEINVITEDJOINROOM#" + invitedTo, b + ";");
		login(a, "pw");
		onTop(Mainpager.class);
		List<String> bens = new java.util.concurrent.CopyOnWriteArrayList<>();
		org.jivesoftware.smack.tcp.XMPPTCPConnection ben = phone(b, "pw", bens);
		org.jivesoftware.smack.chat.Chat toAnn = org.jivesoftware.smack.chat.ChatManager.getInstanceFor(ben)
				.createChat(a + "@" + ConfigParam.domain, null);
		// b sends an agreement for both rooms; a's app, as owner, must let b into only the room b
		// was invited to.
		toAnn.sendMessage("#INVITEDJOINROOMARGEE#" + notInvitedTo);
		toAnn.sendMessage("#INVITEDJOINROOMARGEE#" + invitedTo);
		// The checks run once the reply for the invited room has arrived; the other room must
		// still hold only a and b must get no reply for it.
		waitUntil(() -> bens.contains("#INVITEDJOINROOMARGEERETURN#" + invitedTo));
		assertEquals(Set.of(a, b), servers.store.rooms.get(invitedTo).affiliated());
		assertEquals(Set.of(a), servers.store.rooms.get(notInvitedTo).affiliated());
		assertTrue(!bens.contains("#INVITEDJOINROOMARGEERETURN#" + notInvitedTo));
		ben.disconnect();
	}

	/** A join request is let in by the owner's phone unless the group checks joins (1211 joinChecked). */
	@Test
	public void joinRequestsApprovedUnlessChecked() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		// No roomSettings entry exists yet, so the first request is handled as unchecked.
		String id = room(a, "Alpha");
		login(a, "pw");
		onTop(Mainpager.class);
		List<String> bens = new java.util.concurrent.CopyOnWriteArrayList<>(), cats = new java.util.concurrent.CopyOnWriteArrayList<>();
		org.jivesoftware.smack.tcp.XMPPTCPConnection ben = phone(b, "pw", bens), cat = phone(c, "pw", cats);
		org.jivesoftware.smack.chat.ChatManager.getInstanceFor(ben).createChat(a + "@" + ConfigParam.domain, null)
				.sendMessage("#REQUESTJOINROOM#" + id);
		// b is let in and answered at once, with no notification shown to the owner.
		waitUntil(() -> bens.contains("#REQUESTJOINROOMARGEE#" + id));
		assertEquals(Set.of(a, b), servers.store.rooms.get(id).affiliated());
		assertEquals(null, notification(201));
		// Turning joinChecked on straight in the Store makes the next request wait for the owner.
		synchronized (servers.store) {
			com.alibaba.fastjson.JSONObject checked = new com.alibaba.fastjson.JSONObject();
			checked.put("joinChecked", 1);
			servers.store.roomSettings.put(id, checked);
		}
		// c's request is filed first so the rejection has a record whose status can change.
		request(c + "#REQUESTJOINROOM#" + id, a);
		org.jivesoftware.smack.chat.ChatManager.getInstanceFor(cat).createChat(a + "@" + ConfigParam.domain, null)
				.sendMessage("#REQUESTJOINROOM#" + id);
		waitUntil(() -> notification(201) != null);
		assertEquals("Cat请求加入您的群聊", Shadows.shadowOf(notification(201)).getContentText().toString());
		RequestJoinRoomActivity ask = start(RequestJoinRoomActivity.class,
				Shadows.shadowOf(notification(201).contentIntent).getSavedIntent());
		waitUntil(() -> texts(ask.getWindow().getDecorView()).containsAll(List.of("Alpha", "Cat")));
		ask.findViewById(R.id.btn_disagree).performClick();
		// Refusing answers c with a reject message and sets the request to status 2; the room
		// still holds only a and b.
		waitUntil(() -> cats.contains("#REQUESTJOINROOMREJECT#" + id) && status(c + "#REQUESTJOINROOM#" + id, a) == 2);
		assertEquals(Set.of(a, b), servers.store.rooms.get(id).affiliated());
		ben.disconnect();
		cat.disconnect();
	}

	/** Only the member removed from a group is told so (MyListener), not the others who see him go. */
	@Test
	public void removalNoticeReachesOnlyTheRemoved() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		// a and c are both members of b's room, and c joins it live so there is an occupant to
		// remove.
		String id = room(b, "Beta", a, c);
		login(a, "pw");
		List<String> inbox = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Both phones share one inbox; its contents are not checked here.
		org.jivesoftware.smack.tcp.XMPPTCPConnection ben = phone(b, "pw", inbox), cat = phone(c, "pw", inbox);
		String jid = id + "@conference." + ConfigParam.domain;
		org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(cat).getMultiUserChat(jid).join(c + "@" + ConfigParam.domain);
		org.jivesoftware.smackx.muc.MultiUserChat muc = org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(ben)
				.getMultiUserChat(jid);
		muc.banUser(c + "@" + ConfigParam.domain, "");
		// After c's removal, a's app gets time to react, and it must post no removal notification
		// (id 1000).
		settle(1500);
		assertEquals(null, notification(1000));
		// Removing a itself must post notification 1000, naming the group.
		muc.banUser(a + "@" + ConfigParam.domain, "");
		waitUntil(() -> notification(1000) != null);
		assertEquals("您已被移出群聊-Beta", Shadows.shadowOf(notification(1000)).getContentText().toString());
		ben.disconnect();
		cat.disconnect();
	}

	/** The owner quitting dissolves the group (MUC destroy); it leaves my group list. */
	@Test
	public void ownerQuittingDissolvesGroup() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw");
		// a is the owner, so quitting warns that the group will be dissolved.
		String id = room(a, "Alpha", b);
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		page.findViewById(R.id.re_quit_room).performClick();
		assertEquals("您是群主，退出该群将使该群解散，确定退出该群吗？", Shadows.shadowOf(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		ChatRoomActivity list = follow(page, ChatRoomActivity.class);
		// Confirming destroys the room: it leaves the Store and a's group list comes back empty.
		assertTrue(!servers.store.rooms.containsKey(id));
		ListView lv = view(list, R.id.groupListView);
		waitUntil(() -> lv.getAdapter() != null);
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** An admin edits the group but appoints no admins, and removes plain members only. */
	@Test
	public void adminRemovesMembersOnly() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		String d = createUser("Dan", "pw");
		// a and d are admins of b's room and c is a plain member, so a can edit but not appoint
		// admins.
		String id = room(b, "Beta", c);
		servers.store.rooms.get(id).admins.addAll(List.of(a, d));
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		page.findViewById(R.id.re_room_setting).performClick();
		RoomSettingActivity set = follow(page, RoomSettingActivity.class);
		assertEquals(android.view.View.GONE, set.findViewById(R.id.rl_setting_admin).getVisibility());
		android.widget.GridView grid = view(page, R.id.gv_room_members);
		waitUntil(() -> grid.getChildCount() == 6);
		// The grid lists the owner, then the admins, then the member; its six cells are the four
		// people plus the two action cells.
		assertEquals(List.of("Ben", "Dan", "Ann", "Cat"), texts(grid));
		grid.getChildAt(5).findViewById(R.id.rl_member_panel).performClick();
		RoomRemoveMemberActivity remove = follow(page, RoomRemoveMemberActivity.class);
		ListView lv = view(remove, R.id.lv_admins_list);
		waitUntil(() -> lv.getAdapter() != null);
		// The removal list offers only the plain member c, not the owner or the other admin.
		assertEquals(List.of("Cat"), texts(lv));
	}

	/** Adding to a group: who needs no approval becomes a member at once, the others are invited. */
	@Test
	public void addsMembersToGroup() throws Exception {
		// c needs no approval and d does, so one add covers both outcomes.
		String a = createUser("Ann", "pw"), c = createUser("Cat", "pw"), d = createUser("Dan", "pw");
		befriend(a, c, d);
		servers.store.users.get(d).put("isneedagreeTeamchat", 1);
		String id = room(a, "Alpha");
		RoomPageActivity page = roomPage(login(a, "pw"), 0);
		android.widget.GridView grid = view(page, R.id.gv_room_members);
		// A room with only its owner has three cells: the owner, then add (cell 1), then remove.
		waitUntil(() -> grid.getChildCount() == 3);
		grid.getChildAt(1).findViewById(R.id.rl_member_panel).performClick();
		CreatChatRoomActivity add = follow(page, CreatChatRoomActivity.class);
		ListView lv = view(add, R.id.list);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() == 3);
		lv.getChildAt(1).findViewById(R.id.cb_member).performClick();
		lv.getChildAt(2).findViewById(R.id.cb_member).performClick();
		add.findViewById(R.id.tv_checked).performClick();
		waitUntil(() -> "邀请成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// c becomes a member at once and is not banned; d only gets an invitation at status 0 and
		// an offline invite, while c gets a join notice.
		assertEquals(Set.of(c), servers.store.rooms.get(id).members);
		assertTrue(servers.store.rooms.get(id).outcasts.isEmpty());
		assertEquals(0, status(a + "#BEINVITEDJOINROOM#" + id, d));
		waitUntil(() -> offline(d).contains(a + "#BEINVITEDJOINROOM#" + id));
		assertTrue(offline(c).contains("#JOINROOMNOTICE#" + id));
	}

	/** An adviser's new group also takes in the adviser's institution (1450). */
	@Test
	public void adviserGroupIncludesInstitution() throws Exception {
		String a = createUser("Ann", "pw"), b = createUser("Ben", "pw"), c = createUser("Cat", "pw");
		String org = createUser("Org", "pw");
		// a is marked with isIA and a departmentId naming the user org, which the create screen
		// uses for the extra step.
		servers.store.users.get(a).put("isIA", 1);
		servers.store.users.get(a).put("departmentId", org);
		befriend(a, b, c);
		ChatRoomActivity list = myGroups(login(a, "pw"));
		list.findViewById(R.id.iv_add).performClick();
		CreatChatRoomActivity create = follow(list, CreatChatRoomActivity.class);
		ListView lv = view(create, R.id.list);
		// the button is in the list's header, which the list holds once it has laid out
		waitUntil(() -> create.findViewById(R.id.rl_create_ia_room) != null
				&& create.findViewById(R.id.rl_create_ia_room).getVisibility() == android.view.View.VISIBLE);
		create.findViewById(R.id.rl_create_ia_room).performClick();
		// The institution button starts ChooseFromFansActivity with that departmentId; started()
		// takes this intent off the queue, so the later started() call returns the chat intent.
		Intent fans = started(create);
		assertEquals(ChooseFromFansActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals(org, fans.getStringExtra("departmentId"));
		waitUntil(() -> lv.getChildCount() == 3);
		lv.getChildAt(1).findViewById(R.id.cb_member).performClick();
		lv.getChildAt(2).findViewById(R.id.cb_member).performClick();
		create.findViewById(R.id.tv_checked).performClick();
		String id = started(create).getStringExtra("roomId");
		// The new room's members are the two picked friends plus the institution; the creator is
		// owner, not member.
		assertEquals(Set.of(b, c, org), servers.store.rooms.get(id).members);
	}
}
