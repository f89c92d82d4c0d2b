/*
 * Exercises the home tab, cards, topics, collections and images by driving activities against the
 * servers object, whose store maps are seeded before login and checked afterwards. These maps
 * include users, cards, topics, friends, rooms, files and offline. Seeding goes either through
 * direct edits of the store under its lock or through call(), which signs a JSON request as the
 * app does. The static helpers at the end build those records and locate rows and views. Screens
 * are reached by following started intents, results are handed back with returnResult, and
 * asynchronous updates are awaited with waitUntil before each assertion.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.utils.ParamTools;
import lim.stub.Store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs J12-J21: home tab, cards, topics, collections, images. */
public class TopicCardTest extends AppTest {

	// ------------------------------------------------------------------ J12, J13

	@Test
	public void homeTabShowsCardsAndArticleIsReadAndCollected() throws Exception {
		String ia = createUser("Adviser", "pw");
		String me = createUser("Reader", "pw");
		synchronized (servers.store) {
			servers.store.cards.clear(); // the home page shows the server's most read cards
			// Marks the publisher with isIA set to 1 and records the reader as following it; the
			// value of the follow entry is just a fresh store id.
			servers.store.users.get(ia).put("isIA", 1);
			servers.store.follows.computeIfAbsent(me, k -> new java.util.LinkedHashMap<>()).put(ia, servers.store.newId());
		}
		long hot = card(ia, "Hot article", png(), "<p>body text</p>");
		card(ia, "Quiet article", "", "<p>other</p>");
		synchronized (servers.store) {
			// One reader is enough to rank the hot card above the quiet one, so it fills the first
			// hot-card panel that is clicked below.
			servers.store.cards.get(hot).getJSONArray("readers").add(ia);
		}
		Mainpager home = login(me, "pw");
		// Both the card title and the publisher's name must have rendered before the panel text is
		// checked.
		waitUntil(() -> texts(home.getWindow().getDecorView()).contains("Hot article")
				&& texts(home.getWindow().getDecorView()).contains("Adviser"));
		assertTrue(texts(view(home, R.id.ll_hot_card_panel)).contains("来自 Adviser"));

		view(home, R.id.iv_more_hot_card).performClick();
		HotCardsActivity more = follow(home, HotCardsActivity.class);
		ListView list = view(more, R.id.lv_hot_card_list);
		// Exactly the two seeded cards are listed, because the store was cleared before they were
		// made.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		view(home, R.id.rl_hot_card_panel1).performClick();
		// The panel's click starts an activity carrying the card id as a string extra, so the long
		// id is compared as text.
		assertEquals("" + hot, shadowOf(home).getNextStartedActivity().getStringExtra("cardId"));

		// J13: a tap on the carousel (the one card with a home image) opens the article, which counts me as a reader
		View carousel = view(home, R.id.iv_home_card1);
		// A down and an up at the same point, one millisecond apart, deliver the tap as raw touch
		// events rather than through performClick.
		carousel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
		carousel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
		ShowCardTextActivity article = follow(home, ShowCardTextActivity.class);
		waitUntil(() -> texts(article.getWindow().getDecorView()).contains("Hot article"));
		assertTrue(texts(view(article, R.id.tv_card_from)).contains("Adviser"));
		// Opening the article is what adds me to the readers on the server, so the store is polled
		// rather than read once.
		waitUntil(() -> readers(hot).contains(me));

		view(article, R.id.iv_more_menu).performClick();
		// The collect option sits in a popup window, reached through the latest popup on the
		// application's shadow.
		PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.re_collect).performClick();
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(servers.store.cards.get(hot).getJSONArray("collectors").contains(me));
		// Tapping the source line opens the publisher's profile, which is identified by the
		// username extra.
		view(article, R.id.tv_card_from).performClick();
		android.content.Intent publisher = shadowOf(article).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), publisher.getComponent().getClassName());
		assertEquals(ia, publisher.getStringExtra("username"));
	}

	// ------------------------------------------------------------------ J14

	@Test
	public void cardIsForwardedToAFriend() throws Exception {
		String friend = createUser("Friend", "pw");
		String me = createUser("Sharer", "pw");
		befriend(me, friend);
		// publish() attaches the card by its id, so the first feed row carries a card panel that
		// opens the article.
		long id = card(friend, "Shared article", png(), "<p>x</p>");
		publish(friend, "read this", "onlyFriends", "" + id);
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		feed.getAdapter().getView(0, null, feed).findViewById(R.id.topic_rl_card_panel).performClick();
		ShowCardTextActivity article = follow(home, ShowCardTextActivity.class);
		view(article, R.id.iv_more_menu).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_repost).performClick();
		RepostCardActivity repost = follow(article, RepostCardActivity.class);
		ListView friends = view(repost, R.id.lv_friend_list);
		// Only the one friend is listed.
		waitUntil(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
		View row = friends.getAdapter().getView(0, null, friends);
		// Selects the friend by calling the list's item listener with a freshly built row for
		// position 0.
		friends.getOnItemClickListener().onItemClick(friends, row, 0, 0);
		settle(500); // my own profile (1002) arrives on its own thread
		view(repost, R.id.tv_finish).performClick();
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		// The forward arrives as an offline message to the friend whose body is the card marker
		// followed by the id. getOrDefault keeps the check from throwing before any message is
		// queued.
		waitUntil(() -> {
			synchronized (servers.store) {
				return servers.store.offline.getOrDefault(friend, new java.util.ArrayList<>()).stream()
						.anyMatch(m -> m.body.equals("<card_YY>|$|" + id));
			}
		});
	}

	// ------------------------------------------------------------------ J15

	@Test
	public void feedTopicIsLikedCommentedCollectedAndOwnDeleted() throws Exception {
		String friend = createUser("Poster", "pw");
		String me = createUser("Viewer", "pw");
		befriend(me, friend);
		String theirs = publish(friend, "hello from poster", "onlyFriends", "");
		String mine = publish(me, "my own words", "onlyMe", "");
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		View row = row(feed, theirs);
		// Each reaction updates the row's counter, so the test waits for the text to read 1 before
		// the next click.
		row.findViewById(R.id.topic_iv_heart_panel).performClick();
		waitUntil(() -> "1".equals(text(row, R.id.topic_iv_heart_count)));
		row.findViewById(R.id.topic_iv_collect_panel).performClick();
		waitUntil(() -> "1".equals(text(row, R.id.topic_iv_collect_count)));
		row.findViewById(R.id.topic_iv_comment_panel).performClick();
		((android.widget.EditText) row.findViewById(R.id.et_topic_comment)).setText("nice");
		settle(100);
		row.findViewById(R.id.iv_comment_send).performClick();
		waitUntil(() -> "1".equals(text(row, R.id.topic_iv_comment_count)));
		// The server's copy of the topic must hold the like, the collection and the comment text.
		JSONObject t = topic(theirs);
		assertTrue(t.getJSONArray("likes").contains(me));
		assertTrue(t.getJSONArray("collectors").contains(me));
		assertEquals("nice", t.getJSONArray("comments").getJSONObject(0).getString("content"));

		assertEquals(View.GONE, row.findViewById(R.id.bt_delete_topic).getVisibility());
		row(feed, mine).findViewById(R.id.bt_delete_topic).performClick();
		confirm();
		// The two rows become one once my own topic is removed, and topic() then returns null
		// because the store no longer holds it.
		waitUntil(() -> feed.getAdapter().getCount() == 1);
		assertEquals(null, topic(mine));
	}

	// ------------------------------------------------------------------ J14 (to a group), J18 (a group's topics)

	@Test
	public void cardForwardedToMyGroupBecomesAGroupTopic() throws Exception {
		String friend = createUser("Member", "pw");
		String me = createUser("Owner", "pw");
		befriend(me, friend);
		String roomId = me + "_20240101120000";
		synchronized (servers.store) { // a room as the XMPP stand-in keeps one made by CreatChatRoomActivity
			Store.Room room = new Store.Room();
			room.name = roomId;
			room.naturalName = "Readers";
			room.owners.add(me);
			room.members.add(friend);
			servers.store.rooms.put(roomId, room);
		}
		long id = card(friend, "Group card", "", "<p>g</p>");
		publish(friend, "for the group", "onlyFriends", "" + id);
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		feed.getAdapter().getView(0, null, feed).findViewById(R.id.topic_rl_card_panel).performClick();
		ShowCardTextActivity article = follow(home, ShowCardTextActivity.class);
		view(article, R.id.iv_more_menu).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_repost).performClick();
		RepostCardActivity repost = follow(article, RepostCardActivity.class);
		settle(500); // my own profile (1002) arrives on its own thread
		view(repost, R.id.rl_choose_from_room).performClick();
		ChooseRepostRoomActivity rooms = follow(repost, ChooseRepostRoomActivity.class);
		ListView list = view(rooms, R.id.groupListView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(texts(row).contains("Readers"));
		row.findViewById(R.id.re_item).performClick();
		confirm();
		// The chooser finishes once the forward has been sent.
		waitUntil(rooms::isFinishing);
		// The group topic is stored with the room id as its owner and me as its publisher.
		JSONObject t = newest(roomId);
		assertEquals("" + id, t.getString("cardId"));
		assertEquals(me, t.getString("publisher"));
		synchronized (servers.store) {
			// The friend receives the same card marker that a direct forward sends.
			assertEquals("<card_YY>|$|" + id, servers.store.offline.get(friend).get(0).body);
			// A like added straight into the store shows up as a heart count of 1 on the group's
			// topic page.
			t.getJSONArray("likes").add(friend);
		}

		// the group's page lists it: messages tab, the group's chat, its page, its topics
		view(home, R.id.tab_message).performClick();
		ListView chats = view(home, R.id.lv_conversation);
		// One conversation is listed, and it is opened through performItemClick with a row built
		// for position 0.
		waitUntil(() -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
		ChatActivity chat = follow(home, ChatActivity.class);
		waitUntil(() -> chat.findViewById(R.id.iv_setting_group).getVisibility() == View.VISIBLE); // wired once my profile is loaded
		view(chat, R.id.iv_setting_group).performClick();
		RoomPageActivity page = follow(chat, RoomPageActivity.class);
		view(page, R.id.re_room_theme).performClick();
		RoomTopicActivity topics = follow(page, RoomTopicActivity.class);
		ListView roomList = view(topics, R.id.lv_room_topic_list);
		// Waits for both the adapter and the room's natural name in the header before counting
		// rows.
		waitUntil(() -> roomList.getAdapter() != null && "Readers".equals(text(topics.getWindow().getDecorView(), R.id.tv_nature_name)));
		assertEquals(1, roomList.getAdapter().getCount());
		View roomRow = roomList.getAdapter().getView(0, null, roomList);
		assertTrue(texts(roomRow).contains("Group card"));
		assertEquals("1", text(roomRow, R.id.topic_iv_heart_count));

		// J16: a new topic offers my group conversations as its audience
		view(home, R.id.tab_topic).performClick();
		view(home, R.id.iv_add).performClick();
		AddTopicActivity add = follow(home, AddTopicActivity.class);
		// The first room slot becomes visible once my group conversations have loaded.
		waitUntil(() -> view(add, R.id.rl_room_panel1).getVisibility() == View.VISIBLE);
		assertEquals("Readers", text(add.getWindow().getDecorView(), R.id.tv_room1_name));
		view(add, R.id.rl_room_panel1).performClick();
		((android.widget.EditText) view(add, R.id.et_add_theme_text)).setText("for my group");
		view(add, R.id.tv_publish).performClick();
		waitUntil(add::isFinishing);
		// Choosing the room publishes with friendType whoCanSee. The share users are the owner and
		// then the member, joined by ';' with no trailing separator.
		assertEquals("whoCanSee", newest(me).getString("friendType"));
		assertEquals(me + ";" + friend, newest(me).getString("shareUsers"));
	}

	// ------------------------------------------------------------------ J16

	@Test
	public void topicWithPhotoCardAndChosenAudienceIsPublished() throws Exception {
		String friend = createUser("Buddy", "pw");
		String fan = createUser("Admirer", "pw");
		String cousin = createUser("Cousin", "pw");
		String me = createUser("Author", "pw");
		befriend(me, friend);
		synchronized (servers.store) {
			// The fan follows me without being a friend, and a friend group named Family holds the
			// cousin; both are picked below as extra audience.
			servers.store.follows.computeIfAbsent(fan, k -> new java.util.LinkedHashMap<>()).put(me, servers.store.newId());
			servers.store.friendGroups.put("g" + me, JSONObject.parseObject("{id:'g" + me + "', owner:'" + me
					+ "', groupName:'Family', members:['" + cousin + "']}"));
		}
		long cardId = card(me, "My card", "", "<p>c</p>");
		Mainpager home = login(me, "pw");
		openFeed(home);
		view(home, R.id.iv_add).performClick();
		AddTopicActivity add = follow(home, AddTopicActivity.class);
		((android.widget.EditText) view(add, R.id.et_add_theme_text)).setText("photo and card");

		// the camera writes the picture where the app asked for it
		org.robolectric.Robolectric.setupContentProvider(MediaScanner.class, android.provider.MediaStore.AUTHORITY);
		view(add, R.id.iv_camera).performClick();
		android.content.Intent camera = shadowOf(add).getNextStartedActivity();
		// The app chose the output file. The test writes a 40x30 JPEG there, then reports success
		// with no data intent.
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writeJpeg(new java.io.File(out.getPath()));
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);

		view(add, R.id.iv_cards).performClick();
		MyCardsActivity cards = follow(add, MyCardsActivity.class);
		ListView cardList = view(cards, R.id.lv_topic_card_list);
		waitUntil(() -> cardList.getAdapter() != null);
		// The first of my cards is picked, and my only card is the one made above.
		cardList.getAdapter().getView(0, null, cardList).findViewById(R.id.card_rl_card_panel).performClick();
		returnResult(add, cards);
		assertEquals(View.VISIBLE, view(add, R.id.rl_card_panel).getVisibility());

		// audience: my friend ticked in the list, and a fan picked from my fans
		click(add, "更多...");
		WhoCanSeeActivity who = follow(add, WhoCanSeeActivity.class);
		view(who, R.id.rl_sameoneCanSee).performClick();
		TopicMoreseeActivity moresee = follow(who, TopicMoreseeActivity.class);
		ListView friends = view(moresee, R.id.friend_morelist);
		waitUntil(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3); // header, friend, footer
		((android.widget.CheckBox) friends.getAdapter().getView(1, null, friends).findViewById(R.id.rb_select_friend))
				.setChecked(true);
		view(moresee, R.id.rl_choose_fans).performClick();
		ChooseFromFansActivity fans = follow(moresee, ChooseFromFansActivity.class);
		ListView fanList = view(fans, R.id.lv_admins_list);
		waitUntil(() -> fanList.getAdapter() != null);
		((android.widget.CheckBox) fanList.getAdapter().getView(0, null, fanList).findViewById(R.id.cb_set_admin))
				.setChecked(true);
		// Confirming the fan choice finishes the picker, and returnResult then hands its result to
		// the audience screen.
		view(fans, R.id.btn_setting_admin).performClick();
		returnResult(moresee, fans);
		view(moresee, R.id.rl_choose_group).performClick();
		ChooseFromGroupActivity groups = follow(moresee, ChooseFromGroupActivity.class);
		ListView groupList = view(groups, R.id.lv_group_list);
		waitUntil(() -> groupList.getAdapter() != null);
		((android.widget.CheckBox) groupList.getAdapter().getView(0, null, groupList).findViewById(R.id.cb_choose_group))
				.setChecked(true);
		view(groups, R.id.tv_finish).performClick();
		// The test waits for the picker to finish before handing back its result, since
		// returnResult asserts that the activity is finishing.
		waitUntil(groups::isFinishing);
		returnResult(moresee, groups);
		click(moresee, "完成");
		returnResult(who, moresee);
		click(who, "完成");
		returnResult(add, who);

		view(add, R.id.tv_publish).performClick();
		waitUntil(add::isFinishing);
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		JSONObject t = newest(me);
		assertEquals("photo and card", t.getString("text"));
		assertEquals("" + cardId, t.getString("cardId"));
		assertEquals("whoCanSee", t.getString("friendType"));
		// Friend, fan and cousin each end with ';'. They are the ticked friend, the picked fan and
		// the member of the picked group, in that order.
		assertEquals(friend + ";" + fan + ";" + cousin + ";", t.getString("shareUsers"));
		// The last path segment of the first image URL is the key under which the upload is held
		// in the files map.
		String img = t.getString("imgUrls").split(";")[0];
		synchronized (servers.store) {
			assertEquals("2", servers.store.files.get(img.substring(img.lastIndexOf('/') + 1)).getString("ishead"));
		}
		// the feed reloads with the new topic on top
		returnResult(home, add);
		ListView feed = view(home, R.id.lv_topic_list);
		// The feed was empty before this, since none of the four users had published.
		waitUntil(() -> feed.getAdapter().getCount() == 1);
		assertTrue(texts(feed.getAdapter().getView(0, null, feed)).contains("photo and card"));
	}

	// ------------------------------------------------------------------ J17, J18

	@Test
	public void topicIsRelayedWithACommentAndAuthorsTimelineOpens() throws Exception {
		String friend = createUser("Poster", "pw");
		String me = createUser("Relayer", "pw");
		befriend(me, friend);
		long id = card(friend, "Relayed card", "", "<p>r</p>");
		publish(friend, "just for me", "onlyMe", "");
		String theirs = publish(friend, "see this card", "onlyFriends", "" + id);
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		row(feed, theirs).findViewById(R.id.topic_iv_download_panel).performClick();
		ReplyTopicActivity relay = follow(home, ReplyTopicActivity.class);
		// The relay screen shows the title of the card attached to the relayed topic.
		waitUntil(() -> "Relayed card".equals(text(relay.getWindow().getDecorView(), R.id.relay_topi_title)));
		((android.widget.EditText) view(relay, R.id.relay_topic_reason)).setText("worth reading");
		((android.widget.CheckBox) view(relay, R.id.cb_friend)).setChecked(true);
		view(relay, R.id.relay_topic_publish).performClick();
		waitUntil(relay::isFinishing);
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		JSONObject mine = newest(me);
		assertEquals("worth reading", mine.getString("text"));
		// The relay points back to the original topic and carries its card. Ticking the friend box
		// makes it shareFriend, with the poster as the one share user.
		assertEquals(theirs, mine.getString("relayOf"));
		assertEquals("" + id, mine.getString("cardId"));
		assertEquals("shareFriend", mine.getString("friendType"));
		assertEquals(friend + ";", mine.getString("shareUsers"));
		// The original's relay counter goes from 0 to 1.
		assertEquals(1, topic(theirs).getIntValue("relayCount"));
		// The feed now holds 2 rows: the poster's visible topic and my relay.
		waitUntil(() -> feed.getAdapter().getCount() == 2);

		// J18: the author's avatar opens their timeline, as far as I may see it
		row(feed, theirs).findViewById(R.id.topic_iv_avatar).performClick();
		MyThemeActivity timeline = follow(home, MyThemeActivity.class);
		ListView list = view(timeline, R.id.lv_my_topic_list);
		waitUntil(() -> list.getAdapter() != null && "Poster".equals(text(timeline.getWindow().getDecorView(), R.id.tv_my_name)));
		// Only one row is listed, because the poster's onlyMe topic is not shown to me.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("see this card"));
	}

	/** A relay to chosen friends (WhoCanSee flag 2) is shared with them, whatever the last relay chose. */
	@Test
	public void topicRelayedToChosenFriendsIsSharedWithThem() throws Exception {
		String friend = createUser("Poster", "pw");
		String me = createUser("Relayer", "pw");
		befriend(me, friend);
		String theirs = publish(friend, "see this", "onlyFriends", "");
		ReplyTopicActivity.FRIEND_TYPE = "onlyMe"; // as an earlier relay for my eyes only leaves it
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		row(feed, theirs).findViewById(R.id.topic_iv_download_panel).performClick();
		ReplyTopicActivity relay = follow(home, ReplyTopicActivity.class);
		// Calls the audience handler directly with a null view, then answers the activity it
		// started with moreFlag 2 and the friend list.
		relay.moreWhoCanSee(null);
		shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivity(), Activity.RESULT_OK,
				new android.content.Intent().putExtra("moreFlag", 2).putExtra("friend_list", friend + ";"));
		view(relay, R.id.relay_topic_publish).performClick();
		waitUntil(relay::isFinishing);
		// The chosen-friends result wins over the onlyMe left in the static FRIEND_TYPE.
		assertEquals("shareFriend", newest(me).getString("friendType"));
		assertEquals(friend + ";", newest(me).getString("shareUsers"));
		ReplyTopicActivity.isSelectMore = false; // the choice outlives the screen; later relays here start from the checkboxes
	}

	// ------------------------------------------------------------------ J19

	@Test
	public void collectionsAreListedAndUncollected() throws Exception {
		String friend = createUser("Writer", "pw");
		String me = createUser("Collector", "pw");
		befriend(me, friend);
		long id = card(friend, "Kept card", "", "<p>k</p>");
		String theirs = publish(friend, "", "onlyFriends", "" + id); // a card passed on without a word
		// Two direct backend calls are made as me before login, with the card id and the topic's
		// utId; the collections screen then lists both.
		call(JSONObject.parseObject("{transcode:3099, userName:'" + me + "', cardId:" + id + "}"));
		call(JSONObject.parseObject("{transcode:3009, userName:'" + me + "', utId:'" + theirs + "'}"));
		Mainpager home = login(me, "pw");
		// The Me tab's views exist only once the pager has built them, so the test waits before
		// switching tabs.
		waitUntil(() -> home.findViewById(R.id.re_collect) != null);
		view(home, R.id.tab_me).performClick();
		view(home, R.id.re_collect).performClick();
		TopicCollectActivity collects = follow(home, TopicCollectActivity.class);
		ListView list = view(collects, R.id.lv_topic_collectList);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// newest first: the topic, then the card
		assertTrue(texts(list.getAdapter().getView(0, null, list)).containsAll(java.util.List.of("Writer", "Kept card summary")));
		// Row 1 is the card. A long press offers to uncollect it, and the dialog confirms.
		list.getAdapter().getView(1, null, list).findViewById(R.id.card_rl_card_panel).performLongClick();
		confirm();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		list.getAdapter().getView(0, null, list).findViewById(R.id.topic_rl_panel).performLongClick();
		confirm();
		waitUntil(() -> list.getAdapter().getCount() == 0);
		// Both uncollects reached the server, so the collectors of the card and of the topic are
		// empty.
		assertTrue(servers.store.cards.get(id).getJSONArray("collectors").isEmpty());
		assertTrue(topic(theirs).getJSONArray("collectors").isEmpty());
	}

	// ------------------------------------------------------------------ J20

	@Test
	public void myCardsAreAddedByUrlOpenedAndDeleted() throws Exception {
		String me = createUser("Carder", "pw");
		Mainpager home = login(me, "pw");
		waitUntil(() -> home.findViewById(R.id.re_my_cards) != null);
		view(home, R.id.tab_me).performClick();
		view(home, R.id.re_my_cards).performClick();
		MyCardsActivity cards = follow(home, MyCardsActivity.class);
		view(cards, R.id.iv_add).performClick();
		// The add dialog reuses the ids of the group-name input and its confirm button.
		android.view.Window dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow();
		((android.widget.EditText) dialog.findViewById(R.id.et_group_name)).setText("http://127.0.0.1/page.html");
		dialog.findViewById(R.id.bt_confirm_add_group).performClick();
		ListView list = view(cards, R.id.lv_topic_card_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(texts(row).contains("http://127.0.0.1/pag......"));
		JSONObject card = servers.store.cards.values().stream().filter(c -> me.equals(c.getString("owner"))).findFirst().get();
		// The card is found by owner in the store, and its text wraps the URL in urlCard tags.
		assertEquals("<urlCard>http://127.0.0.1/page.html</urlCard>", card.getString("cardText"));

		row.findViewById(R.id.card_rl_card_panel).performClick();
		ShowCardTextActivity article = follow(cards, ShowCardTextActivity.class);
		android.webkit.WebView web = view(article, R.id.wv_cardText);
		// A URL card loads the address itself into the WebView.
		waitUntil(() -> "http://127.0.0.1/page.html".equals(shadowOf(web).getLastLoadedUrl()));

		// The same row view is reused for the long press after coming back from the article.
		row.findViewById(R.id.card_rl_card_panel).performLongClick();
		confirm();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 0);
		// Deleting removes the card from the store.
		assertTrue(servers.store.cards.get(card.getLong("cardId")) == null);
	}

	// ------------------------------------------------------------------ J21

	@Test
	public void topicImageIsShownLargeAndChatFileIsDownloaded() throws Exception {
		String friend = createUser("Photographer", "pw");
		String me = createUser("Looker", "pw");
		befriend(me, friend);
		String pic = png();
		// The topic is built by hand rather than through publish(), so that imgUrls can carry the
		// picture URL, terminated by ';'.
		JSONObject req = JSONObject.parseObject("{transcode:3001, utid:'', friendType:'onlyFriends', userName:'" + friend + "'}");
		req.put("userTopic", JSONObject.parseObject("{username:'" + friend + "', shareUsers:'', topic:{text:'a picture', cid:'', imgUrls:'"
				+ pic + ";'}}"));
		call(req);
		String file = serve("notes.txt", "hello".getBytes());
		synchronized (servers.store) {
			Store.Offline m = new Store.Offline();
			m.id = "f1";
			m.from = friend;
			// The last field, 5, is the byte length of hello, which the download wait below
			// checks.
			m.body = "<file_YY>|$|notes.txt|$|" + file + "|$|5";
			m.time = System.currentTimeMillis();
			// Queued as an offline message from the friend, so my conversation list holds one chat
			// after login.
			servers.store.offline.computeIfAbsent(me, k -> new java.util.ArrayList<>()).add(m);
		}
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		android.widget.LinearLayout images = feed.getAdapter().getView(0, null, feed).findViewById(R.id.topic_ll_img);
		((android.view.ViewGroup) images.getChildAt(0)).getChildAt(0).performClick();
		ShowBigImageActivity big = follow(home, ShowBigImageActivity.class);
		android.widget.ImageView image = view(big, R.id.image);
		waitUntil(() -> big.findViewById(R.id.pb_load_local).getVisibility() == android.view.View.GONE); // downloaded; default_image shows till then
		// A width of 4 shows that the 4x4 PNG from png() was decoded.
		assertEquals(4, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the device's SD card
		view(big, R.id.iv_menu).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_pop_save_image).performClick();
		// The save path is /sdcard/LIM/img/ plus the last segment of the picture URL.
		assertEquals("图片已保存到/sdcard/LIM/img/" + pic.substring(pic.lastIndexOf('/') + 1), ShadowToast.getTextOfLatestToast());

		view(home, R.id.tab_message).performClick();
		ListView chats = view(home, R.id.lv_conversation);
		waitUntil(() -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
		ChatActivity chat = follow(home, ChatActivity.class);
		ListView talk = view(chat, R.id.list);
		waitUntil(() -> talk.getAdapter() != null && talk.getAdapter().getCount() == 1);
		talk.getAdapter().getView(0, null, talk).findViewById(R.id.ll_file_container).performClick();
		ShowNormalFileActivity download = follow(chat, ShowNormalFileActivity.class);
		// The download goes to /sdcard/LIM/file/ under the last segment of the served URL.
		java.io.File saved = new java.io.File("/sdcard/LIM/file/", file.substring(file.lastIndexOf('/') + 1));
		waitUntil(() -> saved.length() == 5);
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
		// Removing the saved file stops a later run from passing on a file left behind.
		saved.delete();
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void reactionsToggleBackAndARepliesNamesItsTarget() throws Exception {
		String friend = createUser("Poster", "pw");
		String me = createUser("Replier", "pw");
		befriend(me, friend);
		String theirs = publish(friend, "talk to me", "onlyFriends", "");
		// The poster comments to no one, so the feed row holds one comment to reply to.
		call(JSONObject.parseObject("{transcode:3011, fromUser:'" + friend + "', toUser:'', utid:'" + theirs + "', comment:'first'}"));
		Mainpager home = login(me, "pw");
		View row = row(openFeed(home), theirs);
		// The loop makes two passes: the first click sets each count to 1, and the second takes it
		// back to 0.
		for (String count : new String[] { "1", "0" }) {
			row.findViewById(R.id.topic_iv_heart_panel).performClick();
			waitUntil(() -> count.equals(text(row, R.id.topic_iv_heart_count)));
			row.findViewById(R.id.topic_iv_collect_panel).performClick();
			waitUntil(() -> count.equals(text(row, R.id.topic_iv_collect_count)));
		}
		// The last toast comes from the second collect click, which uncollects.
		assertEquals("取消收藏成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(topic(theirs).getJSONArray("likes").isEmpty() && topic(theirs).getJSONArray("collectors").isEmpty());

		ListView comments = row.findViewById(R.id.lv_topic_commentList);
		// Tapping the poster's comment sets up the input as a reply to its author, which the hint
		// shows.
		comments.performItemClick(comments.getAdapter().getView(0, null, comments), 0, 0);
		android.widget.EditText input = row.findViewById(R.id.et_topic_comment);
		assertEquals("回复Poster:", input.getHint().toString());
		input.setText("thanks");
		settle(100);
		row.findViewById(R.id.iv_comment_send).performClick();
		waitUntil(() -> "2".equals(text(row, R.id.topic_iv_comment_count)));
		// The reply is stored second, with toUser set to the poster. It is rendered as replier,
		// reply word, target and text.
		assertEquals(friend, topic(theirs).getJSONArray("comments").getJSONObject(1).getString("toUser"));
		assertEquals("Replier 回复 Poster：thanks", text(comments.getAdapter().getView(1, null, comments), R.id.tv_comment));
	}

	@Test
	public void emptyPostsAndEmptyForwardsAreRefused() throws Exception {
		String friend = createUser("Lender", "pw");
		String me = createUser("Borrower", "pw");
		befriend(me, friend);
		long id = card(friend, "Lent card", "", "<p>l</p>");
		publish(friend, "a card", "onlyFriends", "" + id);
		Mainpager home = login(me, "pw");
		ListView feed = openFeed(home);
		view(home, R.id.iv_add).performClick();
		AddTopicActivity add = follow(home, AddTopicActivity.class);
		// Publishing with an empty text field is refused with a toast, and the screen stays open.
		view(add, R.id.tv_publish).performClick();
		assertEquals("请输入主题内容", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());

		feed.getAdapter().getView(0, null, feed).findViewById(R.id.topic_rl_card_panel).performClick();
		ShowCardTextActivity article = follow(home, ShowCardTextActivity.class);
		view(article, R.id.iv_more_menu).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_repost).performClick();
		RepostCardActivity repost = follow(article, RepostCardActivity.class);
		// Finishing the forward with no friend chosen is refused in the same way.
		view(repost, R.id.tv_finish).performClick();
		assertEquals("请选择至少一个好友！", ShadowToast.getTextOfLatestToast());
		assertTrue(!repost.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	static void confirm() {
		// Presses the positive button of the most recent alert dialog; each caller first opens
		// one, such as a delete or uncollect prompt.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The device's media provider, as far as starting the camera with a file URI (target SDK 22) asks it to scan. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Query, type, insert, delete and update answer null or 0; only call gives a real answer.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			// The answer maps the path in arg to a file URI, stored under EXTRA_STREAM.
			out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
			return out;
		}
	}

	/** Hands the result of a finished activity back to the one that started it. */
	static void returnResult(Activity caller, Activity done) {
		// The finished activity's own intent identifies the request. Asserting that done is
		// finishing catches handing back a result before the screen has closed.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Clicks the shown view with this text (views wired by android:onClick have no id). */
	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue(text, v != null);
		v.performClick();
	}

	private static View find(View v, String text) {
		// The search is depth-first in child order, and the first TextView whose text equals the
		// given string wins; it returns null if none matches.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	static void writeJpeg(java.io.File f) throws Exception {
		// Creates the parent folders first, because the camera output path may not exist yet.
		f.getParentFile().mkdirs();
		// A blank 40x30 bitmap, saved as JPEG at quality 90.
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
			bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The newest topic of a user. */
	static JSONObject newest(String user) {
		// Scans all topics under the store lock and keeps the last one owned by user, in the order
		// that values() yields. It returns null when the user owns none, and a room id works as
		// the user.
		synchronized (servers.store) {
			JSONObject last = null;
			for (JSONObject t : servers.store.topics.values()) {
				if (user.equals(t.getString("owner"))) last = t;
			}
			return last;
		}
	}

	static void befriend(String a, String b) {
		synchronized (servers.store) {
			// Links both ways, and the sets ignore a repeated pair.
			servers.store.friends.computeIfAbsent(a, k -> new java.util.LinkedHashSet<>()).add(b);
			servers.store.friends.computeIfAbsent(b, k -> new java.util.LinkedHashSet<>()).add(a);
		}
	}

	/** A topic published as AddTopicActivity sends it; returns its utId. */
	static String publish(String user, String text, String friendType, String cardId) {
		// Builds the topic (text, card id as cid, no images, publisher) and nests it inside
		// userTopic, then sends it as transcode 3001 with an empty utid.
		JSONObject topic = new JSONObject();
		topic.put("text", text);
		topic.put("cid", cardId);
		topic.put("imgUrls", "");
		topic.put("publisher", user);
		JSONObject ut = new JSONObject();
		ut.put("username", user);
		ut.put("shareTime", System.currentTimeMillis());
		ut.put("shareUsers", "");
		ut.put("topic", topic);
		JSONObject req = new JSONObject();
		req.put("transcode", 3001);
		req.put("userTopic", ut);
		req.put("utid", "");
		req.put("userName", user);
		req.put("friendType", friendType);
		// The server's answer carries the new topic's utId.
		return call(req).getString("utId");
	}

	static JSONObject topic(String utId) {
		synchronized (servers.store) {
			// utId must be a decimal number, since Long.valueOf throws otherwise; a deleted topic
			// yields null.
			return servers.store.topics.get(Long.valueOf(utId));
		}
	}

	/** The topic tab's list, once loaded. */
	static ListView openFeed(Mainpager home) throws Exception {
		// The topic tab's list is looked up only after the pager has inflated it.
		waitUntil(() -> home.findViewById(R.id.lv_topic_list) != null);
		view(home, R.id.tab_topic).performClick();
		ListView feed = view(home, R.id.lv_topic_list);
		// A non-null adapter marks the first load as done, though it may still have zero rows.
		waitUntil(() -> feed.getAdapter() != null);
		return feed;
	}

	/** The row of a topic (TopicAdapter keeps one view per topic). */
	static View row(ListView list, String utId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by utId on the adapter's items and returns that item's view; a missing topic
			// fails the test.
			if (utId.equals(((cn.galtevio.im.heuristic.bean.UserTopicBean) list.getAdapter().getItem(i)).getUtId())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row for topic " + utId);
	}

	static String text(View row, int id) {
		// Casts the view with that id to TextView, so the view must exist in row.
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	private static JSONArray readers(long cardId) {
		synchronized (servers.store) {
			// Reads under the store lock; the card must exist, or this throws.
			return servers.store.cards.get(cardId).getJSONArray("readers");
		}
	}

	/** A card as an institution publishes it (no client screen makes these). */
	static long card(String owner, String title, String img, String html) {
		synchronized (servers.store) {
			// newId() supplies the card id, the same source the follows and file names here use.
			long id = servers.store.newId();
			JSONObject c = new JSONObject();
			c.put("cardId", id);
			c.put("owner", owner);
			c.put("title", title);
			// homeImg and headImg share img, so an empty string gives a card with no home image.
			c.put("homeImg", img);
			c.put("headImg", img);
			// smallText is the title plus " summary", for example Kept card summary, which the
			// collections test looks for.
			c.put("smallText", title + " summary");
			c.put("cardText", html);
			c.put("createTime", System.currentTimeMillis());
			c.put("readers", new JSONArray());
			c.put("collectors", new JSONArray());
			servers.store.cards.put(id, c);
			return id;
		}
	}

	/** URL of a small PNG held by the file server. */
	static String png() throws Exception {
		// A 4x4 PNG, whose width is checked after the big image loads.
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return serve("pic.png", out.toByteArray());
	}

	/** URL of a file held by the file server, as upload.do keeps it. */
	static String serve(String fileName, byte[] data) throws Exception {
		// The bytes go to a temp file. The record, keyed by id_fileName, holds the original name
		// and that path.
		Path p = Files.createTempFile("file", fileName);
		Files.write(p, data);
		String name = servers.store.newId() + "_" + fileName;
		JSONObject rec = new JSONObject();
		rec.put("name", fileName);
		rec.put("path", p.toString());
		synchronized (servers.store) {
			servers.store.files.put(name, rec);
		}
		// The HTTP server builds the URL from the same key.
		return servers.http.fileUrl(name);
	}

	/** Sends a transcode to the backend as the app does. */
	static JSONObject call(JSONObject req) {
		// The digest is computed over the exact JSON text that is sent, so the same string must go
		// to both arguments.
		String params = req.toJSONString();
		return servers.http.requestData(params, ParamTools.getdigest(params));
	}
}
