/*
 * Drives the app under Robolectric against the servers whose data sits in servers.store, covering
 * saved sessions, login and logout, password reset and change, boot start, privacy switches,
 * update offers, message storage, notifications, reconnects and friend removal. Each test seeds
 * accounts, friendships or held messages straight into servers.store, walks the screens with
 * clicks and follow(), and polls with waitUntil() where the result arrives later. Plain Smack
 * clients made by peer() act as the other party and are disconnected by closePeers() after every
 * test. restartApp() reruns setUpApp() to model the process ending while preferences and the
 * database stay.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.service.UserBinderSerivce;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Session and account jobs J01, J04-J11 (J02 and J03 are in SessionTest). */
public class AccountJobsTest extends AppTest {

	/**
	 * Every peer connection opened by the current test. The list is an instance field, and JUnit 4
	 * makes a new instance for each test method, so it starts empty each time.
	 */
	private final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

	/**
	 * Runs after each test, passed or failed, so no peer session stays logged in when the next
	 * test starts.
	 */
	@After
	public void closePeers() {
		for (XMPPTCPConnection c : peers) {
			c.disconnect();
		}
	}

	/** The other party of a chat: a plain XMPP client logged in as user. */
	private XMPPTCPConnection peer(String user, String password, String resource) throws Exception {
		// Uses the same host, port and service name as the app (ConfigParam) with security
		// disabled. The resource names the session: the tests pass "peer", except the conflict
		// test, which passes "Smack" for a second session of the app's own account.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost(ConfigParam.XMPP_HOST).setPort(ConfigParam.XMPP_PORT).setServiceName(ConfigParam.domain)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource(resource).build());
		// Added before connect() so that a connection whose connect or login throws is still
		// disconnected in closePeers.
		peers.add(c);
		c.connect();
		c.login(user, password);
		return c;
	}

	/**
	 * Opens a one-to-one chat to the bare JID to@domain and sends one body. The listener is null
	 * because replies are not read here.
	 */
	private static void say(XMPPTCPConnection from, String to, String body) throws Exception {
		ChatManager.getInstanceFor(from).createChat(to + "@" + ConfigParam.domain, null).sendMessage(body);
	}

	/** The process ends and starts again: statics are gone, preferences and the database stay. */
	private void restartApp() throws Exception {
		// Only reruns AppTest's setup. Per the method comment, statics are reset while preferences
		// and the database survive, so the next launch() sees whatever session the earlier steps
		// saved.
		setUpApp();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * True once SystemInit's current connection exists, is authenticated and its full JID starts
	 * with "user@". The trailing @ keeps a different account whose name merely begins with the
	 * same digits from matching.
	 */
	private static Callable<Boolean> loggedInAs(final String user) {
		return new Callable<Boolean>() {
			public Boolean call() {
				XMPPTCPConnection c = SystemInit.getCurrentInstance();
				return c != null && c.isAuthenticated() && c.getUser().startsWith(user + "@");
			}
		};
	}

	/**
	 * Compares only the latest toast, and exactly. An earlier toast with the same text still
	 * matches if nothing was shown after it.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** The top task as the device reports it (MsgListener asks for it). */
	private static void topActivity(Class<?> cls) {
		// The ActivityManager shadow then reports this one task, with cls on top, to any code that
		// asks for running tasks. Each call replaces the whole list.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), cls);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Home -> 我 -> 设置, once the settings are loaded. */
	private static SettingActivity openSettings(final Mainpager home) throws Exception {
		// The settings row appears and gets its click listener only after the 我 tab has loaded, so
		// the click waits for both. Clicking earlier would do nothing.
		home.findViewById(R.id.tab_me).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				View v = home.findViewById(R.id.re_setting);
				return v != null && v.isShown() && v.hasOnClickListeners();
			}
		});
		home.findViewById(R.id.re_setting).performClick();
		final SettingActivity settings = follow(home, SettingActivity.class);
		// The password row gets its listener once the settings screen has loaded. Callers click
		// that row or its neighbours next, so they need this wait.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return settings.findViewById(R.id.re_setting_passwd).hasOnClickListeners();
			}
		});
		return settings;
	}

	/** Friends on the server (as a granted friend request leaves them). */
	private static void befriend(String a, String b) {
		// Locks the store because server threads use the same maps. Both directions are written so
		// each user lists the other, and a repeated call adds nothing because the values are sets.
		synchronized (servers.store) {
			servers.store.friends.computeIfAbsent(a, k -> new java.util.LinkedHashSet<String>()).add(b);
			servers.store.friends.computeIfAbsent(b, k -> new java.util.LinkedHashSet<String>()).add(a);
		}
	}

	/**
	 * Reads the newest stored message between me and other through the app's own DAO. toType 1 is
	 * the same value the chat intents in these tests carry as chatType for a one-to-one chat.
	 * Returns null until a row exists, which is why callers poll.
	 */
	private static UserTalk lastTalk(String me, String other) {
		Conversation con = new Conversation();
		con.setToId(other);
		con.setToType(1);
		return new UserTalkDao(app()).getLastUserTalk(me, con);
	}

	@Test
	public void j01SavedSessionOpensHomeWithConversations() throws Exception {
		final String ann = createUser("Ann", "pw");
		String ben = createUser("Ben", "pw");
		befriend(ann, ben);
		login(ann, "pw");
		// Login saved the session. After the restart, nothing in memory holds it, so the launch
		// below must work from saved data.
		restartApp();
		say(peer(ben, "pw", "peer"), ann, "在吗");
		// sent while the app is closed: the server keeps it for Ann
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ContactsTest.offline(ann).contains("在吗");
			}
		});
		// With a saved session, the launcher must lead straight to home, not to LoginActivity, and
		// the app must be logged in as Ann without any typing.
		Mainpager home = follow(launch(), Mainpager.class);
		assertTrue(loggedInAs(ann).call());
		home.findViewById(R.id.tab_message).performClick();
		final ListView list = view(home, R.id.lv_conversation);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one conversation: Ben's, built from the offline message fetched after
				// the automatic login.
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals(List.of("Ben", "[未读] 在吗"), texts(list.getChildAt(0)));
		// The click only records the start Intent. getNextStartedActivity reads its extras without
		// opening the chat screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ben, chat.getStringExtra("username"));
		assertEquals(1, chat.getIntExtra("chatType", 0));
	}

	@Test
	public void heldRoomMessageLeavesTheNextHeldOnePrivate() throws Exception {
		final String ann = createUser("Ann", "pw");
		final String ben = createUser("Ben", "pw");
		befriend(ann, ben);
		String room = GroupTest.room(ben, "Club", ann);
		// Puts two held messages into Ann's offline queue: first one from a room, then one with an
		// empty room. Ids are taken from the queue length, e.g. ann-0 and ann-1 when the queue
		// starts empty.
		synchronized (servers.store) {
			List<lim.stub.Store.Offline> held = servers.store.offline.computeIfAbsent(ann, k -> new ArrayList<>());
			for (String[] m : new String[][] { { room, "大家好" }, { "", "在吗" } }) {
				lim.stub.Store.Offline o = new lim.stub.Store.Offline();
				o.id = ann + "-" + held.size();
				o.from = ben;
				o.room = m[0];
				o.body = m[1];
				o.time = System.currentTimeMillis();
				held.add(o);
			}
		}
		login(ann, "pw");
		// After login both are delivered. The last one-to-one talk with Ben must be the plain
		// message, so handling the room message first must not leave it treated as a room message.
		waitUntil(() -> lastTalk(ann, ben) != null);
		assertEquals("在吗", lastTalk(ann, ben).getMsgcontent());
	}

	@Test
	public void j04ForgottenPasswordResetLogsIn() throws Exception {
		final String phone = createUser("Cat", "old");
		LoginActivity login = follow(launch(), LoginActivity.class);
		login.findViewById(R.id.tv_forgetPwd).performClick();
		ForgetPasswdActivity forget = follow(login, ForgetPasswdActivity.class);
		((EditText) forget.findViewById(R.id.et_usertel)).setText(phone);
		forget.findViewById(R.id.btn_verCode).performClick();
		// The code is read from the server's smsCodes map rather than an SMS, once the request has
		// reached the server.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return servers.store.smsCodes.containsKey(phone);
			}
		});
		((EditText) forget.findViewById(R.id.et_verCode)).setText(servers.store.smsCodes.get(phone).getString("verCode"));
		((EditText) forget.findViewById(R.id.et_password)).setText("new1");
		((EditText) forget.findViewById(R.id.et_rePassword)).setText("new1");
		forget.findViewById(R.id.btn_change_passwd).performClick();
		// The success toast is read after follow() has returned to LoginActivity, so it must still
		// be the latest toast at that point.
		LoginActivity again = follow(forget, LoginActivity.class);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		((EditText) again.findViewById(R.id.et_usertel)).setText(phone);
		((EditText) again.findViewById(R.id.et_password)).setText("new1");
		again.findViewById(R.id.btn_login).performClick();
		follow(again, Mainpager.class);
		assertTrue(loggedInAs(phone).call());
	}

	@Test
	public void j05AutoLoginRegistersAndLogsInAsTheHostUser() throws Exception {
		final String phone = newPhone();
		final String avatar = ConfigParam.SERVER_HOST + "files/host.png";
		// The phone has no account yet. autoLogin must register it and log in as it, with the
		// given nickname and avatar.
		SystemInit.autoLogin(app(), phone, "宿主用户", avatar);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Everything is checked in one locked poll so the nickname and avatar are read
				// together with the login state.
				synchronized (servers.store) {
					com.alibaba.fastjson.JSONObject p = servers.store.users.get(phone);
					return loggedInAs(phone).call() && p != null && "宿主用户".equals(p.getString("nickname"))
							&& avatar.equals(p.getString("httpico"));
				}
			}
		});
		assertEquals(phone, SystemInit.getCurrentUsername());
		// the host hands over another user, then the first one again
		String other = newPhone();
		// Switching to another user and back must each end in a session for the newly handed-over
		// account.
		SystemInit.autoLogin(app(), other, "另一用户", avatar);
		waitUntil(loggedInAs(other));
		SystemInit.autoLogin(app(), phone, "宿主用户", avatar);
		waitUntil(loggedInAs(phone));
	}

	@Test
	public void j06BootStartsServiceThatLogsIn() throws Exception {
		String dan = createUser("Dan", "pw");
		login(dan, "pw");
		restartApp();
		// Robolectric delivers the broadcast to receivers registered for BOOT_COMPLETED. The
		// settle gives the receiver time to run.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle(100);
		// Robolectric records the service start instead of creating the service, so the test
		// builds and starts UserBinderSerivce itself from the recorded Intent, with flags 0 and
		// start id 1.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UserBinderSerivce.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(UserBinderSerivce.class, service).create().startCommand(0, 1);
		waitUntil(loggedInAs(dan));
	}

	@Test
	public void j07MessageIsStoredAndNotified() throws Exception {
		final String eve = createUser("Eve", "pw");
		final String fay = createUser("Fay", "pw");
		befriend(eve, fay);
		Mainpager home = login(eve, "pw");
		// The message handling asks for the top task. Reporting home here makes the message count
		// as arriving while the home screen shows.
		topActivity(Mainpager.class);
		home.findViewById(R.id.tab_message).performClick();
		say(peer(fay, "pw", "peer"), eve, "晚上好");
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The test reads the notification posted under id 200. Its text joins the sender's
				// nickname and the body, and tapping it would open the one-to-one chat with Fay.
				return shadowOf(nm).getNotification(200) != null;
			}
		});
		Notification n = shadowOf(nm).getNotification(200);
		assertEquals("Fay说:晚上好", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(fay, open.getStringExtra("username"));
		assertEquals(1, open.getIntExtra("chatType", 0));
		UserTalk talk = lastTalk(eve, fay);
		assertEquals("晚上好", talk.getMsgcontent());
		// takestate 1 is stored for a message that has not been read, matching the [未读] mark on
		// the conversation row checked below.
		assertEquals(Integer.valueOf(1), talk.getTakestate());
		final ListView list = view(home, R.id.lv_conversation);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1 && texts(list.getChildAt(0)).equals(List.of("Fay", "[未读] 晚上好"));
			}
		});
	}

	@Test
	public void j08LogOutReturnsToLogin() throws Exception {
		String gus = createUser("Gus", "pw");
		LoginActivity login = logOut(gus);
		// After logout, SystemInit still holds a connection, but it is disconnected, and the
		// is_auto_login flag is off. That flag is why the restarted launch must stop at
		// LoginActivity.
		assertFalse(SystemInit.getCurrentInstance().isConnected());
		assertFalse(SystemInit.getService().getBooleanValue("is_auto_login"));
		// The account's phone number stays filled in on the login screen.
		assertEquals(gus, ((EditText) login.findViewById(R.id.et_usertel)).getText().toString());
		restartApp();
		follow(launch(), LoginActivity.class);
	}

	/** Logs in, then out from the settings screen, and confirms: the app opens the login screen. */
	private static LoginActivity logOut(String user) throws Exception {
		SettingActivity settings = openSettings(login(user, "pw"));
		settings.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return follow(settings, LoginActivity.class);
	}

	/** Back on the login screen, the typed password is checked again. */
	@Test
	public void j08LogInAgainAfterLogOut() throws Exception {
		String gus = createUser("Gus", "pw");
		LoginActivity login = logOut(gus);
		waitForRolePanel(login);
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password must fail with this toast before the right one is tried on the same
		// screen.
		waitUntil(toast("登录失败，帐号或密码错误"));
		((EditText) login.findViewById(R.id.et_password)).setText("pw");
		login.findViewById(R.id.btn_login).performClick();
		follow(login, Mainpager.class);
		assertTrue(loggedInAs(gus).call());
	}

	@Test
	public void j09ChangePasswordOverXmpp() throws Exception {
		String hal = createUser("Hal", "pw");
		String ivy = createUser("Ivy", "pw");
		SettingActivity settings = openSettings(login(hal, "pw"));
		settings.findViewById(R.id.re_setting_passwd).performClick();
		UpdatePasswdActivity update = follow(settings, UpdatePasswdActivity.class);
		((EditText) update.findViewById(R.id.et_passwd)).setText("pw");
		((EditText) update.findViewById(R.id.et_new_passwd)).setText("pw2");
		((EditText) update.findViewById(R.id.et_new_passwd_com)).setText("pw2");
		update.findViewById(R.id.tv_save_passwd).performClick();
		waitUntil(toast("密码更新成功"));
		// The new password must be on the server and in SystemInit, while the existing session
		// stays authenticated.
		assertEquals("pw2", servers.store.passwords.get(hal));
		assertEquals("pw2", SystemInit.getCurrentPassword());
		assertTrue(loggedInAs(hal).call());
		// the session goes on: messages still arrive
		topActivity(Mainpager.class);
		say(peer(ivy, "pw", "peer"), hal, "改好了吗");
		final String me = hal;
		final String other = ivy;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				UserTalk t = lastTalk(me, other);
				return t != null && "改好了吗".equals(t.getMsgcontent());
			}
		});
	}

	@Test
	public void j10PrivacySwitchesAreSaved() throws Exception {
		final String jon = createUser("Jon", "pw");
		Mainpager home = login(jon, "pw");
		SettingActivity settings = openSettings(home);
		assertTrue(((ToggleButton) settings.findViewById(R.id.tb_setting_add_friend)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.tb_setting_team_chat)).isChecked());
		settings.findViewById(R.id.tb_setting_team_chat).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (servers.store) {
					return servers.store.users.get(jon).getIntValue("isneedagreeTeamchat") == 1;
				}
			}
		});
		assertEquals(1, servers.store.users.get(jon).getIntValue("isneedagreeFriend"));
		assertEquals(0, servers.store.users.get(jon).getIntValue("isneedagreeTempchat"));
	}

	@Test
	public void j11NewerVersionOffersUpdate() throws Exception {
		String kim = createUser("Kim", "pw");
		String apk = ConfigParam.SERVER_HOST + "files/lim-2.apk";
		// The release entry says version 2 while the app reports 1.0, so the version screen must
		// offer an update.
		synchronized (servers.store) {
			servers.store.release.put("versionCode", 2);
			servers.store.release.put("url", apk);
		}
		// servers is static, so the finally block puts versionCode 1 and an empty url back even
		// when an assertion fails. Otherwise later tests would see the update.
		try {
			SettingActivity settings = openSettings(login(kim, "pw"));
			settings.findViewById(R.id.re_version).performClick();
			final VersionActivity version = follow(settings, VersionActivity.class);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return version.findViewById(R.id.btn_checkVersion).isShown();
				}
			});
			assertEquals("版本：1.0  可更新", ((TextView) version.findViewById(R.id.tv_version_code)).getText().toString());
			version.findViewById(R.id.btn_checkVersion).performClick();
			// The update button hands the apk url to a VIEW Intent.
			Intent view = shadowOf(version).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(apk, view.getDataString());
		} finally {
			synchronized (servers.store) {
				servers.store.release.put("versionCode", 1);
				servers.store.release.put("url", "");
			}
		}
	}

	@Test
	public void droppedStreamReconnectsAndConflictOpensLogin() throws Exception {
		final String lee = createUser("Lee", "pw");
		final String max = createUser("Max", "pw");
		befriend(lee, max);
		final Mainpager home = login(lee, "pw");
		topActivity(Mainpager.class);
		final XMPPTCPConnection before = SystemInit.getCurrentInstance();
		// Reaches Smack's private socket field by reflection and closes the socket. The connection
		// then sees a broken stream instead of an orderly disconnect.
		java.lang.reflect.Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((java.net.Socket) socket.get(before)).close();
		// The error bar must first become visible, then go away again once SystemInit is
		// authenticated as Lee once more.
		final View bar = view(home, R.id.tv_server_error);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.VISIBLE;
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return loggedInAs(lee).call() && bar.getVisibility() == View.GONE;
			}
		});
		// the session goes on once: one stored message per message sent
		XMPPTCPConnection other = peer(max, "pw", "peer");
		say(other, lee, "一");
		say(other, lee, "二");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				UserTalk t = lastTalk(lee, max);
				return t != null && "二".equals(t.getMsgcontent());
			}
		});
		// The settle leaves time for a second copy of either message to be stored. The count of
		// exactly 2 then shows each message was stored once after the reconnect.
		settle(300);
		assertEquals(2, new UserTalkDao(app()).searchMessageList(lee, lee, max, "").size());
		// the same account logs in elsewhere
		peer(lee, "pw", "Smack");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the Intent in place. getNextStartedActivity then
				// takes it for the checks.
				Intent next = shadowOf(app()).peekNextStartedActivity();
				return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
			}
		});
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("otherPhoneLogin"));
		// Starting LoginActivity with the recorded Intent, which carries otherPhoneLogin "1",
		// makes it show the other-device toast.
		start(LoginActivity.class, next);
		assertEquals("帐号已在另一个设备登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstRunGuideAndFailedAutoLogin() throws Exception {
		SplashActivity guide = start(SplashActivity.class, null);
		// The guide's start button must write isFirstIn false into the firstlogin preferences. The
		// default of true in the check means a missing key fails the test.
		guide.findViewById(R.id.btn_start).performClick();
		follow(guide, Mainsplash.class);
		assertFalse(app().getSharedPreferences("firstlogin", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
		// the saved password no longer holds (changed on another device)
		String ned = createUser("Ned", "pw");
		login(ned, "pw");
		restartApp();
		synchronized (servers.store) {
			// The password changes on the server after the restart, so the saved one fails when
			// the app tries it on launch.
			servers.store.passwords.put(ned, "elsewhere");
		}
		follow(launch(), LoginActivity.class);
		assertEquals("自动登录失败，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordChecks() throws Exception {
		final String phone = newPhone();
		LoginActivity login = follow(launch(), LoginActivity.class);
		login.findViewById(R.id.tv_forgetPwd).performClick();
		ForgetPasswdActivity forget = follow(login, ForgetPasswdActivity.class);
		((EditText) forget.findViewById(R.id.et_usertel)).setText(phone);
		forget.findViewById(R.id.btn_verCode).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return servers.store.smsCodes.containsKey(phone);
			}
		});
		// Builds a wrong code that differs only in its first character: a leading 0 becomes 1, any
		// other first character becomes 0. For example, 4821 gives 0821 and 0821 gives 1821.
		String code = servers.store.smsCodes.get(phone).getString("verCode");
		((EditText) forget.findViewById(R.id.et_verCode)).setText(code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1));
		((EditText) forget.findViewById(R.id.et_password)).setText("abc");
		((EditText) forget.findViewById(R.id.et_rePassword)).setText("abd");
		// The passwords also differ here, but the code error is the toast shown, so the code is
		// checked first.
		forget.findViewById(R.id.btn_change_passwd).performClick();
		assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		((EditText) forget.findViewById(R.id.et_verCode)).setText(code);
		forget.findViewById(R.id.btn_change_passwd).performClick();
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		// the phone has no account
		((EditText) forget.findViewById(R.id.et_rePassword)).setText("abc");
		// With the code and passwords correct, the server refuses because the phone has no
		// account, and no password entry is created.
		forget.findViewById(R.id.btn_change_passwd).performClick();
		waitUntil(toast("修改失败，该用户未注册"));
		assertFalse(servers.store.passwords.containsKey(phone));
	}

	@Test
	public void passwordChangeChecks() throws Exception {
		String ola = createUser("Ola", "pw");
		SettingActivity settings = openSettings(login(ola, "pw"));
		settings.findViewById(R.id.re_setting_passwd).performClick();
		UpdatePasswdActivity update = follow(settings, UpdatePasswdActivity.class);
		TextView msg = view(update, R.id.tv_update_msg);
		// Each row holds the old password, the new one, the repeat and the expected message.
		String[][] cases = { { "pq", "x", "x", "更新失败: 密码输入错误" }, { "pw", "", "", "更新失败: 请输入新密码" },
				{ "pw", "x", "y", "更新失败: 两次输入的新密码不同" } };
		for (String[] c : cases) {
			((EditText) update.findViewById(R.id.et_passwd)).setText(c[0]);
			((EditText) update.findViewById(R.id.et_new_passwd)).setText(c[1]);
			((EditText) update.findViewById(R.id.et_new_passwd_com)).setText(c[2]);
			update.findViewById(R.id.tv_save_passwd).performClick();
			// The message is asserted right after the click, with no wait, so these checks must
			// set it within the click handler itself.
			assertEquals(c[3], msg.getText().toString());
		}
		// After a pause, the server password is still the original, so none of the failed attempts
		// changed it.
		settle(200);
		assertEquals("pw", servers.store.passwords.get(ola));
	}

	@Test
	public void ignoredSenderIsDroppedAndOpenChatIsRead() throws Exception {
		final String pat = createUser("Pat", "pw");
		final String quin = createUser("Quin", "pw");
		String rob = createUser("Rob", "pw");
		synchronized (servers.store) {
			// The entry under key pat|rob with isReceiveIm "0" is the receive setting that makes
			// Rob's messages to Pat be dropped.
			servers.store.receiveSettings.put(pat + "|" + rob, com.alibaba.fastjson.JSONObject.parseObject("{\"isReceiveIm\":\"0\"}"));
		}
		login(pat, "pw");
		// the chat with Quin is open on the screen
		ChatActivity.chatCode = quin;
		topActivity(ChatActivity.class);
		say(peer(rob, "pw", "peer"), pat, "广告");
		say(peer(quin, "pw", "peer"), pat, "看到了");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastTalk(pat, quin) != null;
			}
		});
		// A message arriving in the open chat is stored with takestate 3, not the 1 that an unread
		// message gets.
		assertEquals(Integer.valueOf(3), lastTalk(pat, quin).getTakestate());
		// Rob wrote before Quin, so after this extra pause a missing row and a missing
		// notification mean his message was dropped rather than delayed.
		settle(300);
		assertEquals(null, lastTalk(pat, rob));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(null, shadowOf(nm).getNotification(200));
	}

	@Test
	public void unsubscribeRemovesFriendWithNotice() throws Exception {
		final String sam = createUser("Sam", "pw");
		final String tom = createUser("Tom", "pw");
		befriend(sam, tom);
		login(sam, "pw");
		// Logging in filled the app's local friend table with Tom.
		assertTrue(new FriendDao(app()).getFriendByName(tom) != null);
		// Tom drops Sam on the server, and his client tells Sam's
		synchronized (servers.store) {
			servers.store.friends.get(sam).remove(tom);
			servers.store.friends.get(tom).remove(sam);
		}
		Presence bye = new Presence(Presence.Type.unsubscribe);
		bye.setTo(sam + "@" + ConfigParam.domain);
		// Tom's client sends the unsubscribe presence to Sam's bare JID, after the server already
		// forgot the friendship.
		peer(tom, "pw", "peer").sendStanza(bye);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the notification under id 1000 and Tom's removal from the local
				// friend table. Tapping the notification must open the home screen.
				return shadowOf(nm).getNotification(1000) != null && new FriendDao(app()).getFriendByName(tom) == null;
			}
		});
		Notification n = shadowOf(nm).getNotification(1000);
		assertEquals("Tom将你从好友列表移除！", shadowOf(n).getContentText().toString());
		assertEquals(Mainpager.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
