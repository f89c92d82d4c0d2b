/*
 * Tests chats between the app's logged-in user and other accounts played by plain Smack clients:
 * one-to-one messages of each kind, rooms with mentions and mute rules, per-chat settings, history
 * and shared files, temporary chats, sending to many, and notices. peer() connects a client whose
 * incoming messages that have a body are queued. next(), chatMessage() and groupMessageFrom()
 * drain that queue while waitUntil keeps the app's main looper running. What the app stored is
 * read straight from its user_talk table through talks() and contents(), and server state is
 * seeded or checked in servers.store. onTop() is called whenever the screen in front changes,
 * because the app's message handling asks the ActivityManager for the top task.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.app.NotificationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.app.db.DbOpenHelper;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.imageio.ImageIO;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import lim.stub.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Chat jobs J42-J48: the app's user talks with a second party on a plain XMPP connection. */
public class ChatTest extends AppTest {

	/**
	 * The connections made by this test. JUnit 4 makes a new instance per test, so the list starts
	 * empty each time.
	 */
	private final List<XMPPTCPConnection> peers = new ArrayList<>();

	@After
	public void closePeers() {
		// Disconnects every peer after each test, pass or fail, so no session stays online for the
		// next test.
		for (XMPPTCPConnection c : peers) c.disconnect();
	}

	/** The other party: a plain XMPP client; what reaches it is queued. */
	private XMPPTCPConnection peer(String user, String password, final BlockingQueue<Message> inbox) throws Exception {
		// No resource is set, unlike the account tests' peer, so Smack picks its own.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost(ConfigParam.XMPP_HOST).setPort(ConfigParam.XMPP_PORT).setServiceName(ConfigParam.domain)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		peers.add(c);
		c.connect();
		c.login(user, password);
		// Only Message stanzas with a non-null body are queued. The listener runs on Smack's
		// threads, hence the blocking queue.
		c.addAsyncStanzaListener((Stanza s) -> {
			if (((Message) s).getBody() != null) inbox.add((Message) s);
		}, new StanzaTypeFilter(Message.class));
		return c;
	}

	/** What the device reports as the activity on top (MsgListener asks for the running task). */
	private static void onTop(Activity a) {
		// Builds one running task whose top activity is a's class and hands it to the
		// ActivityManager shadow. That replaces any earlier list.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(a, a.getClass());
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(t));
	}

	private void befriend(String a, String b) {
		// Writes both directions under the store's lock. The values are sets, so repeating a pair
		// changes nothing.
		synchronized (servers.store) {
			servers.store.friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
			servers.store.friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
		}
	}

	/** The next message the peer gets (the app's main looper runs meanwhile). */
	private static Message next(final BlockingQueue<Message> inbox) throws Exception {
		// waitUntil runs the app's looper until something arrives. Each queue has one reader, the
		// test thread, so poll() cannot return null here.
		waitUntil(() -> !inbox.isEmpty());
		return inbox.poll();
	}

	/** Home's page of a tab (home itself for the message tab), once the tabs are there. */
	private static android.view.View tab(Mainpager home, int tabId) throws Exception {
		// The fragments are added after home starts, so the click waits until the container has at
		// least one child. Then the looper is idled so the switch takes effect, and the first
		// visible child is returned. If none is visible, the window's root view is returned.
		final android.view.ViewGroup pages = home.findViewById(R.id.fragment_container);
		waitUntil(() -> pages.getChildCount() > 0);
		home.findViewById(tabId).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getVisibility() == android.view.View.VISIBLE) return pages.getChildAt(i);
		}
		return home.getWindow().getDecorView();
	}

	/** From home through the contact list and the friend's profile into the chat. */
	private ChatActivity chatWithFriend(Mainpager home) throws Exception {
		// Waits for more than two rows, then opens row 1. The callers expect that row to be Bob,
		// as their checks on the chat name and the username extra show.
		final ListView list = tab(home, R.id.tab_contact).findViewById(R.id.list);
		waitUntil(() -> list.getCount() > 2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		UserInfoActivity profile = follow(home, UserInfoActivity.class);
		profile.findViewById(R.id.btn_sendmsg).performClick();
		return follow(profile, ChatActivity.class);
	}

	@Test
	public void oneToOneChat() throws Exception {
		String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		befriend(alice, bob);
		BlockingQueue<Message> bobGets = new LinkedBlockingQueue<>();
		XMPPTCPConnection bobApp = peer(bob, "pw", bobGets);
		Mainpager home = login(alice, "pw");
		onTop(home);
		// Bob's app sends a voice clip and a file while Alice is on the home screen
		String voiceName = "v" + System.nanoTime();
		// Every media source reports a 2000 ms length to ShadowMediaPlayer, so the clips can be
		// prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		byte[] clip = "#!AMR\nclip".getBytes("UTF-8");
		// The voice body is four |$|-separated fields: the <voice_YY> tag, the Base64 of the clip,
		// a file name made unique with nanoTime, and "2".
		sendTo(bobApp, alice, "<voice_YY>|$|" + Base64.getEncoder().encodeToString(clip) + "|$|" + voiceName + "|$|2");
		// Bob uploads a 2048-byte file, and the message carries its name, URL and size.
		String docUrl = upload(bob, "report.pdf", new byte[2048]);
		sendTo(bobApp, alice, "<file_YY>|$|report.pdf|$|" + docUrl + "|$|2048");
		// Waits for the later-sent file message (msgtype 5) to be stored before the chat is
		// opened.
		waitUntil(() -> talks(alice, "msgtype=5").size() == 1);

		final ChatActivity chat = chatWithFriend(home);
		onTop(chat);
		final ListView rows = chat.findViewById(R.id.list);
		// Waits until the chat shows Bob's name and both received messages.
		waitUntil(() -> "Bob".equals(((TextView) chat.findViewById(R.id.name)).getText().toString()) && rows.getCount() == 2);
		// the unheard clip keeps its unread mark until played
		assertEquals(Arrays.asList("1", "3"), talks(alice, "msgtype in (3,5) order by msgtype"));
		// row() builds a fresh view from the adapter. Clicking its voice view plays the clip, and
		// the voice row's takestate goes from 1 to 3.
		row(rows, 0).findViewById(R.id.iv_voice).performClick();
		assertEquals(Collections.singletonList("3"), talks(alice, "msgtype=3"));
		row(rows, 1).findViewById(R.id.ll_file_container).performClick();
		// The file row opens an activity with the file's URL as its fileurl extra.
		assertEquals(docUrl, shadowOf(chat).getNextStartedActivity().getStringExtra("fileurl"));

		// text with an emoji
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
		chat.findViewById(R.id.iv_emoticons_normal).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView faces = chat.findViewById(R.id.gridview);
		// Position 0 of the face grid appends the code [):] to the typed text, so Bob receives
		// 你好[):].
		faces.performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("你好[):]", next(bobGets).getBody());

		// voice: hold, the microphone records into the file the app names, release
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		chat.findViewById(R.id.btn_set_mode_voice).performClick();
		View speak = chat.findViewById(R.id.btn_press_to_speak);
		// ACTION_DOWN starts recording into the file named by the private mFileName field. Since
		// no microphone writes under Robolectric, the test writes the clip bytes there itself,
		// waits, then sends ACTION_UP with event time 900.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Files.write(Paths.get((String) field(chat, "mFileName")), clip);
		settle(800);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 5, 5, 0));
		// Bob gets the same four-field form, holding the recorded bytes in Base64 and "1" as the
		// fourth field.
		String[] voice = next(bobGets).getBody().split("\\|\\$\\|");
		assertEquals("<voice_YY>", voice[0]);
		assertArrayEquals(clip, Base64.getDecoder().decode(voice[1]));
		assertEquals("1", voice[3]);

		// picture from the camera: the device writes the photo where the app asked
		chat.findViewById(R.id.btn_take_picture).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The picture button opens a dialog. tv_content1 in it starts the camera Intent, whose
		// EXTRA_OUTPUT Uri names the target file.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.tv_content1).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		// Writes a 1600×1200 JPEG where the app expects the photo, under /sdcard/LIM/img with the
		// Uri's last segment as the name, before the result comes back.
		ImageIO.write(img, "jpg", new File("/sdcard/LIM/img/" + photo.getLastPathSegment()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		// The picture body carries two URLs, and the second ends in _b.jpg.
		String[] picture = next(bobGets).getBody().split("\\|\\$\\|");
		assertEquals("<picture_YY>", picture[0]);
		assertTrue(picture[2].endsWith("_b.jpg"));
		for (String url : new String[] { picture[1], picture[2] }) {
			// The store key is the URL-decoded part after "/files/", which is 7 characters long.
			// For example, .../files/a%20b.jpg gives "a b.jpg". Both files must be owned by Alice.
			JSONObject f = servers.store.files.get(URLDecoder.decode(url.substring(url.lastIndexOf("/files/") + 7), "UTF-8"));
			assertEquals(alice, f.getString("owner"));
		}

		// a card picked from my cards, while a draft waits in the box
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("草稿");
		chat.findViewById(R.id.btn_take_card).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent cards = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MyCardsActivity.class.getName(), cards.getComponent().getClassName());
		// The cards picker returns result code 1 with a JSON extra. Only the cardId reaches Bob,
		// and the draft in the box is left untouched.
		shadowOf(chat).receiveResult(cards, 1, new Intent().putExtra("result", "{\"cardId\":77,\"cardTitle\":\"T\"}"));
		assertEquals("<card_YY>|$|77", next(bobGets).getBody());

		// a file picked on the device: uploaded, then its link sent
		chat.findViewById(R.id.btn_take_file).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		File doc = new File(Files.createTempDirectory("pick").toFile(), "plan.txt");
		Files.write(doc.toPath(), new byte[300]);
		// Returns a file Uri for a 300-byte plan.txt. The app uploads it and sends name, URL and
		// size, with the URL as the third field.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		String[] file = next(bobGets).getBody().split("\\|\\$\\|");
		assertEquals(Arrays.asList("<file_YY>", "plan.txt", "300"), Arrays.asList(file[0], file[1], file[3]));
		assertEquals(alice, servers.store.files.get(URLDecoder.decode(file[2].substring(file[2].lastIndexOf("/files/") + 7), "UTF-8")).getString("owner"));

		// Five messages sent by Alice are stored with takestate 1: the text, the voice, the
		// picture, the card and the file. Together with Bob's two, the list shows 7 rows, and the
		// draft is still in the box.
		waitUntil(() -> talks(alice, "fromusername='" + alice + "' and takestate=1").size() == 5);
		assertEquals(7, rows.getCount());
		assertEquals("草稿", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
	}

	@Test
	public void groupChat() throws Exception {
		String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		String carol = createUser("Carol", "pw");
		befriend(alice, bob);
		befriend(alice, carol);
		BlockingQueue<Message> bobGets = new LinkedBlockingQueue<>();
		XMPPTCPConnection bobApp = peer(bob, "pw", bobGets);
		peer(carol, "pw", new LinkedBlockingQueue<>());
		Mainpager home = login(alice, "pw");
		onTop(home);
		// contacts menu -> start a group chat with both friends
		tab(home, R.id.tab_contact).findViewById(R.id.iv_menu).performClick();
		// The contacts menu is a popup. Robolectric's application shadow hands back the latest
		// one, so its row can be clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_pop_create_room).performClick();
		CreatChatRoomActivity create = follow(home, CreatChatRoomActivity.class);
		final ListView friends = create.findViewById(R.id.list);
		waitUntil(() -> friends.getCount() == 3);
		// Checks rows 1 and 2, which the member set asserted below shows to be Bob and Carol.
		for (int i = 1; i < 3; i++) friends.performItemClick(friends.getChildAt(i), i, i);
		create.findViewById(R.id.tv_checked).performClick();
		final ChatActivity chat = follow(create, ChatActivity.class);
		onTop(chat);
		String room = chat.getIntent().getStringExtra("roomId");
		// The new chat's title joins the members' nicknames with 、.
		assertEquals("Bob、Carol", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		Store.Room r = servers.store.rooms.get(room);
		assertEquals(Collections.singleton(alice), r.owners);
		assertEquals(new HashSet<>(Arrays.asList(bob, carol)), r.members);
		// Creating the room sends each member a one-to-one #JOINROOMNOTICE# with the room id,
		// which Bob's queue gets first.
		assertEquals("#JOINROOMNOTICE#" + room, next(bobGets).getBody());

		// Bob's app joins as told and mentions Alice; her open chat shows it without the mention list
		MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bobApp).getMultiUserChat(room + "@conference." + ConfigParam.domain);
		// Bob joins with his bare JID as room nick. groupMessageFrom relies on that form to find a
		// sender.
		bobRoom.join(bob + "@" + ConfigParam.domain);
		JSONObject nick = new JSONObject();
		nick.put("transcode", 1210);
		nick.put("username", bob);
		nick.put("roomname", room);
		nick.put("flag", "老鲍");
		nick.put("flagType", "change_nickname");
		// Sets Bob's room nickname to 老鲍 by posting the change_nickname request straight to the
		// HTTP server with its digest. A result of 1 confirms the change.
		assertEquals(1, servers.http.requestData(nick.toJSONString(), ParamTools.getdigest(nick.toJSONString())).getIntValue("result"));
		// The part before ;<&%] lists the mentioned user. The open chat shows only the text after
		// it, under Bob's room nickname.
		bobRoom.sendMessage(alice + ";<&%]@Alice 开会了");
		final ListView rows = chat.findViewById(R.id.list);
		waitUntil(() -> rows.getCount() == 1);
		assertEquals("@Alice 开会了", ((TextView) row(rows, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
		assertEquals("老鲍", ((TextView) row(rows, 0).findViewById(R.id.tv_userid)).getText().toString());

		// a long press on Bob's avatar mentions him by his name in the room
		row(rows, 0).findViewById(R.id.iv_userhead).performLongClick();
		((EditText) chat.findViewById(R.id.et_sendmessage)).append(" 收到");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(bob + ";<&%]@老鲍 收到", groupMessageFrom(bobGets, alice).getBody());
		// Both room messages are stored under the room name in time order, each with the mention
		// list stripped.
		assertEquals(Arrays.asList("@Alice 开会了", "@老鲍 收到"), contents(alice, "roomname='" + room + "' order by time"));
	}

	@Test
	public void groupMuteRules() throws Exception {
		String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		BlockingQueue<Message> bobGets = new LinkedBlockingQueue<>();
		XMPPTCPConnection bobApp = peer(bob, "pw", bobGets);
		Mainpager home = login(alice, "pw");
		onTop(home);
		// Bob's room, Alice a member, the whole room muted
		MultiUserChat bobRoom = roomOf(bobApp, bob, alice);
		final String room = bobRoom.getRoom().split("@")[0];
		// Sets noTalk 1 for the room. The same object stays in roomSettings, so the later put of 0
		// on it turns the room mute off without another store call.
		JSONObject set = new JSONObject();
		set.put("noTalk", 1);
		servers.store.roomSettings.put(room, set);
		bobRoom.sendMessage("大家好");
		waitUntil(() -> contents(alice, "roomname='" + room + "'").size() == 1);

		ChatActivity chat = openGroup(home);
		final ListView rows = chat.findViewById(R.id.list);
		// say() returns the toast, so a refused send shows as the mute text.
		assertEquals("本群已禁言", say(chat, "在吗"));
		// another app's "new message" broadcast neither shows nor lifts the mute
		android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		cn.galtevio.im.heuristic.bean.UserTalk fake = new cn.galtevio.im.heuristic.bean.UserTalk();
		fake.setRoomname(room);
		fake.setFromusername(bob);
		fake.setMsgtype(0);
		fake.setTakestate(1);
		fake.setTime(System.currentTimeMillis());
		fake.setMsgcontent("!<ROOM!TALK#关闭禁言");
		RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0)
				.sendBroadcast(new Intent("broadcast_new_message").putExtra("newTalk", fake));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		assertEquals("本群已禁言", say(chat, "在吗"));
		// the owner lifts the mute in the room
		bobRoom.sendMessage("!<ROOM!TALK#关闭禁言");
		waitUntil(() -> rows.getCount() == 2);
		say(chat, "在吗");
		assertEquals("在吗", groupMessageFrom(bobGets, alice).getBody());
		// Alice herself is silenced
		servers.store.roomSilences.put(room, new HashSet<>(Collections.singleton(alice)));
		bobRoom.sendMessage("!<ROOM!USER!NO!TALK#Alice被禁言");
		waitUntil(() -> rows.getCount() == 4);
		assertEquals("你已被禁言", say(chat, "为什么"));
		chat.finish();
		// still silenced when the chat is opened again, after the user cache's minute has run out
		set.put("noTalk", 0);
		// Clears the app's cached user data for Alice, so the reopened chat asks the server again.
		// It still finds her silenced even though noTalk is now 0.
		cn.galtevio.im.heuristic.page.UserPage.removeUserCache(alice);
		chat = openGroup(home);
		assertEquals("你已被禁言", say(chat, "我回来了"));
		chat.finish();

		// admins are above the room mute
		servers.store.roomSilences.clear();
		// With the silence list cleared, Bob's client makes Alice a room admin through MUC before
		// the chat is opened again.
		bobRoom.grantAdmin(alice + "@" + ConfigParam.domain);
		chat = openGroup(home);
		say(chat, "我是管理员");
		assertEquals("我是管理员", groupMessageFrom(bobGets, alice).getBody());
	}

	@Test
	public void singleChatSettings() throws Exception {
		final String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		String carol = createUser("Carol", "pw");
		befriend(alice, bob);
		befriend(alice, carol);
		XMPPTCPConnection bobApp = peer(bob, "pw", new LinkedBlockingQueue<>());
		XMPPTCPConnection carolApp = peer(carol, "pw", new LinkedBlockingQueue<>());
		Mainpager home = login(alice, "pw");
		onTop(home);
		sendTo(bobApp, alice, "早");
		waitUntil(() -> talks(alice, "1").size() == 1);
		// The short sleep gives Carol's message a later time than Bob's, so the two rows have a
		// defined order before the pin changes it.
		Thread.sleep(5);
		sendTo(carolApp, alice, "午");
		waitUntil(() -> talks(alice, "1").size() == 2);

		final ChatActivity chat = chatWithFriend(home);
		waitUntil(() -> chat.findViewById(R.id.iv_setting_single).getVisibility() == View.VISIBLE);
		chat.findViewById(R.id.iv_setting_single).performClick();
		final ChatInfoActivity info = follow(chat, ChatInfoActivity.class);
		final ToggleButton stick = info.findViewById(R.id.tb_info_stick_chat);
		final ToggleButton quiet = info.findViewById(R.id.tb_info_no_disturb);
		final Button follow = info.findViewById(R.id.btn_user_follow);
		waitUntil(() -> "Bob".equals(((TextView) info.findViewById(R.id.tv_name)).getText().toString()));
		assertFalse(stick.isChecked() || quiet.isChecked());
		stick.performClick();
		// Each switch must reach the server, read back through toggle() under the key alice|bob.
		waitUntil(() -> Integer.valueOf(1).equals(toggle(alice, bob).get("stickStatus")));
		quiet.performClick();
		waitUntil(() -> Integer.valueOf(1).equals(toggle(alice, bob).get("disturbedStatus")));
		follow.performClick();
		waitUntil(() -> "已关注".equals(follow.getText().toString()));
		assertTrue(servers.store.follows.get(alice).containsKey(bob));
		assertTrue(stick.isChecked() && quiet.isChecked());
		info.finish();
		chat.finish();

		// back home: Bob is pinned and silent, Carol still rings
		onTop(home);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears earlier notifications so the counts below start from zero.
		nm.cancelAll();
		final ShadowNotificationManager notes = shadowOf(nm);
		sendTo(bobApp, alice, "晚");
		waitUntil(() -> talks(alice, "1").size() == 3);
		settle(500);
		// Bob's message is stored, and after the pause there is still no notification, because
		// no-disturb is on for him.
		assertEquals(0, notes.size());
		sendTo(carolApp, alice, "夜");
		waitUntil(() -> notes.size() == 1);
		tab(home, R.id.tab_message);
		final ListView convs = home.findViewById(R.id.lv_conversation);
		// Bob's row comes first with the [置顶] prefix even though Carol wrote later.
		waitUntil(() -> convs.getCount() == 2 && texts(convs.getChildAt(0)).get(0).equals("[置顶] Bob"));
		assertEquals("Carol", texts(convs.getChildAt(1)).get(0));
		// a card and then a picture from Bob show as words, not their stored content
		sendTo(bobApp, alice, "<card_YY>|$|4");
		waitUntil(() -> texts(convs.getChildAt(0)).equals(Arrays.asList("[置顶] Bob", "[未读] 卡片")));
		sendTo(bobApp, alice, "<picture_YY>|$|s.jpg|$|s_b.jpg");
		waitUntil(() -> texts(convs.getChildAt(0)).equals(Arrays.asList("[置顶] Bob", "[未读] 图片")));
	}

	@Test
	public void chatHistory() throws Exception {
		final String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		befriend(alice, bob);
		XMPPTCPConnection bobApp = peer(bob, "pw", new LinkedBlockingQueue<>());
		long cardId;
		synchronized (servers.store) {
			// A card with a fresh id is put in the store so the card message can be shown by its
			// title in the shared files.
			cardId = servers.store.newId();
			JSONObject card = new JSONObject();
			card.put("cardId", cardId);
			card.put("title", "秋季策略");
			card.put("headImg", "");
			card.put("smallText", "摘要");
			card.put("createTime", System.currentTimeMillis());
			servers.store.cards.put(cardId, card);
		}
		String thumb = upload(bob, "s.jpg", new byte[10]);
		String big = upload(bob, "s_b.jpg", new byte[10]);
		Mainpager home = login(alice, "pw");
		onTop(home);
		sendTo(bobApp, alice, "周末去爬山");
		sendTo(bobApp, alice, "<picture_YY>|$|" + thumb + "|$|" + big);
		sendTo(bobApp, alice, "<card_YY>|$|" + cardId);
		sendTo(bobApp, alice, "带上相机");
		// All four messages from Bob are stored before the chat is opened.
		waitUntil(() -> talks(alice, "1").size() == 4);

		ChatActivity chat = chatWithFriend(home);
		waitUntil(() -> chat.findViewById(R.id.iv_setting_single).getVisibility() == View.VISIBLE);
		chat.findViewById(R.id.iv_setting_single).performClick();
		ChatInfoActivity info = follow(chat, ChatInfoActivity.class);
		info.findViewById(R.id.re_msg_record).performClick();
		final ChatRecordActivity record = follow(info, ChatRecordActivity.class);
		final ListView rows = record.findViewById(R.id.lv_message_list);
		waitUntil(() -> rows.getAdapter() != null);
		assertEquals(4, rows.getCount());
		EditText search = record.findViewById(R.id.et_friend_search_edit);
		search.setText("爬山");
		// The search runs on the IME search action, and only the row containing 爬山 is left.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, rows.getCount());
		assertEquals("周末去爬山", ((TextView) row(rows, 0).findViewById(R.id.tv_chatcontent)).getText().toString());

		// shared files: the picture and the card of this month
		info.findViewById(R.id.re_msg_file).performClick();
		ChatFileActivity files = follow(info, ChatFileActivity.class);
		final ListView months = files.findViewById(R.id.lv_chat_file_list);
		waitUntil(() -> months.getAdapter() != null);
		// One month group holds everything sent in this test, with its card list and its image
		// grid.
		assertEquals(1, months.getCount());
		View month = row(months, 0);
		ListView cards = month.findViewById(R.id.lv_cf_card_list);
		assertTrue(texts(cards.getAdapter().getView(0, null, cards)).contains("秋季策略"));
		GridView images = month.findViewById(R.id.gv_cf_img_list);
		assertEquals(1, images.getAdapter().getCount());
		images.performItemClick(null, 0, 0);
		// Tapping the image opens the large picture URL.
		assertEquals(big, shadowOf(files).getNextStartedActivity().getStringExtra("imgUrl"));

		// delete the whole record
		record.findViewById(R.id.rl_remove_record).performClick();
		// Confirms the delete dialog. The list and every user_talk row of Alice are then gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("记录删除成功"));
		assertEquals(0, rows.getCount());
		assertEquals(0, talks(alice, "1").size());
	}

	private static Map<String, Object> toggle(String user, String peer) {
		// Copies the toggles under the store's lock. A missing entry gives an empty map, so get()
		// returns null instead of failing.
		synchronized (servers.store) {
			JSONObject t = servers.store.roomToggles.get(user + "|" + peer);
			return t == null ? new HashMap<>() : new HashMap<>(t);
		}
	}

	/** A room the other party's app makes with the app's user as member, who joins when told (#JOINROOMNOTICE#). */
	private static MultiUserChat roomOf(XMPPTCPConnection owner, String ownerName, final String member) throws Exception {
		// The nanoTime suffix keeps room names from clashing between calls.
		final String room = ownerName + "_" + System.nanoTime();
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(owner).getMultiUserChat(room + "@conference." + ConfigParam.domain);
		muc.create(ownerName + "@" + ConfigParam.domain);
		// Submits the default configuration form unchanged, so the newly created room is usable.
		muc.sendConfigurationForm(muc.getConfigurationForm().createAnswerForm());
		muc.grantMembership(member + "@" + ConfigParam.domain);
		sendTo(owner, member, "#JOINROOMNOTICE#" + room);
		// The member's app joins on the #JOINROOMNOTICE# message. The wait ends once SystemInit's
		// room cache has the room.
		waitUntil(() -> SystemInit.muChatCache.getMuChat(room) != null);
		return muc;
	}

	@Test
	public void tempChat() throws Exception {
		final String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		String carol = createUser("Carol", "pw");
		// Carol must agree to temporary chats, while Bob keeps the default.
		servers.store.users.get(carol).put("isneedagreeTempchat", 1);
		BlockingQueue<Message> carolGets = new LinkedBlockingQueue<>();
		BlockingQueue<Message> bobGets = new LinkedBlockingQueue<>();
		XMPPTCPConnection bobApp = peer(bob, "pw", bobGets);
		XMPPTCPConnection carolApp = peer(carol, "pw", carolGets);
		Mainpager home = login(alice, "pw");
		onTop(home);
		MultiUserChat bobRoom = roomOf(bobApp, bob, alice);
		bobRoom.grantMembership(carol + "@" + ConfigParam.domain);
		MultiUserChat carolRoom = MultiUserChatManager.getInstanceFor(carolApp).getMultiUserChat(bobRoom.getRoom());
		carolRoom.join(carol + "@" + ConfigParam.domain);
		bobRoom.sendMessage("我是Bob");
		waitUntil(() -> contents(alice, "msgtype=0").size() == 1);
		carolRoom.sendMessage("我是Carol");
		waitUntil(() -> contents(alice, "msgtype=0").size() == 2);

		// a member who needs no approval: the chat opens at once
		ChatActivity group = openGroup(home);
		final ListView rows = group.findViewById(R.id.list);
		// Row 0 is Bob's message and row 1 is Carol's, in the order they were sent.
		UserInfoActivity bobInfo = memberProfile(group, rows, 0);
		bobInfo.findViewById(R.id.btn_sendTempMsg).performClick();
		assertEquals(bob, follow(bobInfo, ChatActivity.class).getIntent().getStringExtra("username"));
		// one who must agree gets a request
		UserInfoActivity carolInfo = memberProfile(group, rows, 1);
		carolInfo.findViewById(R.id.btn_sendTempMsg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("临时聊天请求发送成功，请等待对方同意", ShadowToast.getTextOfLatestToast());
		assertEquals("#REQUESTTEMPCHAT#", chatMessage(carolGets).getBody());
		// with temp chats of this group turned off for Alice, even Bob is asked first
		JSONObject off = new JSONObject();
		off.put("tempchatStatus", 0);
		// A tempchatStatus of 0 under alice|roomId turns this group's temporary chats off for
		// Alice, so even Bob is sent a request.
		servers.store.roomToggles.put(alice + "|" + group.getIntent().getStringExtra("roomId"), off);
		bobInfo = memberProfile(group, rows, 0);
		bobInfo.findViewById(R.id.btn_sendTempMsg).performClick();
		assertEquals("#REQUESTTEMPCHAT#", chatMessage(bobGets).getBody());

		// Bob asks Alice: the notice opens his request page and is cleared; from there she chats
		onTop(home);
		sendTo(bobApp, alice, "#REQUESTTEMPCHAT#");
		final ShadowNotificationManager notes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// Bob's request posts the notification under id 202. Opening the page from its saved
		// Intent clears it, and the request text is never stored as a message.
		waitUntil(() -> notes.getNotification(202) != null);
		assertEquals("临时聊天通知", shadowOf(notes.getNotification(202)).getContentTitle().toString());
		Intent tap = shadowOf(notes.getNotification(202).contentIntent).getSavedIntent();
		final RequestTempChatActivity request = start(RequestTempChatActivity.class, tap);
		waitUntil(() -> "Bob".equals(((TextView) request.findViewById(R.id.tv_name)).getText().toString()));
		assertNull(notes.getNotification(202));
		request.findViewById(R.id.btn_sendmsg).performClick();
		assertEquals(bob, follow(request, ChatActivity.class).getIntent().getStringExtra("username"));
		assertEquals(0, talks(alice, "msgcontent like '%#REQUESTTEMPCHAT#%'").size());
	}

	@Test
	public void sendToMany() throws Exception {
		final String alice = createUser("Alice", "pw");
		List<BlockingQueue<Message>> inboxes = new ArrayList<>();
		for (String nick : new String[] { "Bob", "Carol", "Dave" }) {
			String friend = createUser(nick, "pw");
			befriend(alice, friend);
			inboxes.add(new LinkedBlockingQueue<>());
			peer(friend, "pw", inboxes.get(inboxes.size() - 1));
		}
		Mainpager home = login(alice, "pw");
		onTop(home);
		tab(home, R.id.tab_contact).findViewById(R.id.iv_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_pop_group_send).performClick();
		MessageGroupSendActivity pick = follow(home, MessageGroupSendActivity.class);
		final ListView friends = pick.findViewById(R.id.list);
		waitUntil(() -> friends.getCount() == 3);
		// everyone but Dave
		pick.findViewById(R.id.tv_checked_all).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		friends.performItemClick(row(friends, 2), 2, 2);
		assertEquals(2, ((android.view.ViewGroup) pick.findViewById(R.id.linearLayoutMenu)).getChildCount());
		pick.findViewById(R.id.re_next).performClick();
		SendGroupMessageActivity send = follow(pick, SendGroupMessageActivity.class);
		assertEquals(2, ((android.view.ViewGroup) send.findViewById(R.id.linearLayoutMenu)).getChildCount());
		((EditText) send.findViewById(R.id.et_send_message)).setText("节日快乐");
		send.findViewById(R.id.tv_send).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After sending, the app goes back to the home screen. Only Bob and Carol receive the
		// text, and nothing is stored in user_talk.
		Intent back = shadowOf(send).getNextStartedActivity();
		assertEquals(Mainpager.class.getName(), back.getComponent().getClassName());
		assertEquals("群发消息成功", ShadowToast.getTextOfLatestToast());
		assertEquals("节日快乐", next(inboxes.get(0)).getBody());
		assertEquals("节日快乐", next(inboxes.get(1)).getBody());
		settle(300);
		assertTrue(inboxes.get(2).isEmpty());
		assertEquals(0, talks(alice, "1").size());
	}

	@Test
	public void systemNotices() throws Exception {
		String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		JSONObject system, fromBob;
		synchronized (servers.store) {
			// Three notices are added: one from QISHI to Alice, one from Bob to Alice already
			// marked read and timed one millisecond later, and one to Bob that Alice must not see.
			servers.http.notice("QISHI", alice, "系统维护");
			system = servers.store.notices.get(servers.store.notices.size() - 1);
			servers.http.notice(bob, alice, "Bob的公告");
			fromBob = servers.store.notices.get(servers.store.notices.size() - 1);
			fromBob.put("createTime", system.getLongValue("createTime") + 1);
			fromBob.put("alreadyRead", alice + ";");
			servers.http.notice("QISHI", bob, "给Bob的");
		}
		Mainpager home = login(alice, "pw");
		tab(home, R.id.tab_contact).findViewById(R.id.iv_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_pop_server_message).performClick();
		ServerMessageActivity notices = follow(home, ServerMessageActivity.class);
		final ListView rows = notices.findViewById(R.id.lv_message_list);
		waitUntil(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getCount());
		// The newer, already-read notice comes first and has no confirm button.
		View read = row(rows, 0);
		assertTrue(texts(read).containsAll(Arrays.asList("Bob", "Bob的公告")));
		assertEquals(View.GONE, read.findViewById(R.id.btn_confirm_message).getVisibility());
		final View unread = row(rows, 1);
		assertEquals("智联信", ((TextView) unread.findViewById(R.id.tv_from_name)).getText().toString());
		assertEquals("系统维护", ((TextView) unread.findViewById(R.id.tv_message)).getText().toString());
		// Confirming the unread notice must hide its button and record Alice in that notice's
		// alreadyRead.
		unread.findViewById(R.id.btn_confirm_message).performClick();
		waitUntil(() -> unread.findViewById(R.id.btn_confirm_message).getVisibility() == View.GONE);
		assertEquals(alice + ";", system.getString("alreadyRead"));
		assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
	}

	private static Message chatMessage(BlockingQueue<Message> inbox) throws Exception {
		Message m;
		// Skips queued messages of other types, such as room messages, until a one-to-one chat
		// message arrives.
		do m = next(inbox); while (m.getType() != Message.Type.chat);
		return m;
	}

	/** A tap on a member's avatar in the group chat opens the profile (with the room). */
	private static UserInfoActivity memberProfile(ChatActivity group, ListView rows, int i) throws Exception {
		// Waits a second for the profile to load, then requires the temporary-chat button to be
		// visible, since callers click it.
		row(rows, i).findViewById(R.id.iv_userhead).performClick();
		final UserInfoActivity info = follow(group, UserInfoActivity.class);
		assertEquals(group.getIntent().getStringExtra("roomId"), info.getIntent().getStringExtra("roomName"));
		settle(1000);
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_sendTempMsg).getVisibility());
		return info;
	}

	/** The group's row of the message tab opens its chat. */
	private ChatActivity openGroup(Mainpager home) throws Exception {
		// Waits for exactly one conversation, so it only suits tests where the group is the only
		// chat. The chat is then reported on top before use.
		onTop(home);
		tab(home, R.id.tab_message);
		final ListView convs = home.findViewById(R.id.lv_conversation);
		waitUntil(() -> convs.getCount() == 1);
		convs.performItemClick(convs.getChildAt(0), 0, 0);
		ChatActivity chat = follow(home, ChatActivity.class);
		onTop(chat);
		settle(1000);
		return chat;
	}

	/** Types and sends a text; the toast shown, if any. */
	private static String say(ChatActivity chat, String text) {
		// Clears earlier toasts so the returned text is null when the send shows none.
		ShadowToast.reset();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static Message groupMessageFrom(BlockingQueue<Message> inbox, String user) throws Exception {
		Message got;
		// Room messages come back from room@conference/nick, and the nick is the member's bare
		// JID. Matching the ending after / picks the given sender's room message and skips the
		// rest.
		do got = next(inbox); while (!"groupchat".equals(got.getType().toString()) || !got.getFrom().endsWith("/" + user + "@" + ConfigParam.domain));
		return got;
	}

	/** msgcontent of my user_talk rows matching a condition. */
	private static List<String> contents(String me, String where) {
		List<String> l = new ArrayList<>();
		// The where text is appended to the SQL as is, so callers pass a full condition, e.g. "1"
		// for every row of the user.
		android.database.Cursor c = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select msgcontent from user_talk where username=? and " + where, new String[] { me });
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l;
	}

	private static void sendTo(XMPPTCPConnection from, String to, String body) throws Exception {
		ChatManager.getInstanceFor(from).createChat(to + "@" + ConfigParam.domain, null).sendMessage(body);
	}

	/** A file put on the server as the other party's app uploads it (upload.do, ishead 0). */
	private static String upload(String owner, String name, byte[] data) throws Exception {
		File f = new File(Files.createTempDirectory("up").toFile(), name);
		Files.write(f.toPath(), data);
		Map<String, Object> params = new HashMap<>();
		params.put("username", owner);
		params.put("ishead", "0");
		// The digest is computed from owner$0, the username and the ishead value. The URL of the
		// first uploaded entry is returned, and the temporary file and folder are deleted.
		params.put("digest", ParamTools.getdigest(owner + "$0"));
		String url = RetrofitTools.fileBatchUpload(params, Collections.singletonList(f)).getJSONArray("list").getJSONObject(0)
				.getString("httpico");
		f.delete();
		f.getParentFile().delete();
		return url;
	}

	/** takestate of my user_talk rows matching a condition. */
	private static List<String> talks(String me, String where) {
		List<String> l = new ArrayList<>();
		// Returns takestate as strings, so callers compare against "1" or "3" and count rows with
		// size().
		android.database.Cursor c = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select takestate from user_talk where username=? and " + where, new String[] { me });
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l;
	}

	private static View row(ListView list, int i) {
		// Builds a new view for position i from the adapter instead of reading the on-screen
		// child, so rows not yet laid out can be used too.
		return list.getAdapter().getView(i, null, list);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only looks at the object's own class, not its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
