/*
 * Robolectric tests drive the app's institution screens against the test servers inherited from
 * AppTest. Each test seeds servers.store under its lock, logs in through the UI, then waits on
 * views, toasts or store state before asserting. The institution helper turns a plain user into an
 * institution in the store. openInvitation walks the whole invitation route: an HTTP 1800 request,
 * a chat message sent as the institution over a separate Smack connection, then a tap on the
 * conversation row this produces. Both invitation tests start from the
 * NewInvestmentAdviserActivity that helper returns, and store seeding is done before login.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.utils.ConfigParam;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J36 my institutions and an institution's page, J37 the adviser invitation, J41 an institution's description. */
public class InstitutionTest extends AppTest {

	/** Contacts -> 我的机构: managed and followed institutions; a row opens the institution's page. */
	@Test
	public void myInstitutionsAndAnInstitutionsPage() throws Exception {
		String bob = createUser("Bob", "pw");
		String acme = institution("Acme Securities");
		String beta = institution("Beta Fund");
		String carol = createUser("Carol", "pw");
		// The store is shared with the server threads, so seeding holds its monitor. Bob manages
		// Acme and follows Beta, and the follow entry gets a fresh id. Carol becomes Acme's
		// adviser, so the page's adviser grid later has exactly one cell.
		synchronized (servers.store) {
			servers.store.orgManagers.computeIfAbsent(acme, k -> new LinkedHashSet<>()).add(bob);
			servers.store.follows.computeIfAbsent(bob, k -> new LinkedHashMap<>()).put(beta, servers.store.newId());
			servers.store.users.get(carol).put("isIA", 1);
			servers.store.users.get(carol).put("departmentId", acme);
			servers.store.orgDescs.put(acme, "Serving investors since 1990");
		}
		// A 3001 request posts a topic as the institution with two image URLs, each followed by
		// ';'. The page's thumbnail strip is later expected to hold exactly two children, one per
		// URL.
		JSONObject topic = new JSONObject();
		topic.put("text", "开业");
		topic.put("imgUrls", servers.http.fileUrl("a.jpg") + ";" + servers.http.fileUrl("b.jpg") + ";");
		JSONObject ut = new JSONObject();
		ut.put("username", acme);
		ut.put("topic", topic);
		JSONObject publish = new JSONObject();
		publish.put("transcode", 3001);
		publish.put("userTopic", ut);
		publish.put("friendType", "allUser");
		String params = publish.toJSONString();
		// The request goes straight to the HTTP test server with the digest ParamTools computes
		// over the same JSON string, so params must not change between digesting and sending.
		servers.http.requestData(params, cn.galtevio.im.heuristic.utils.ParamTools.getdigest(params));
		Mainpager home = login(bob, "pw");
		waitUntil(() -> home.findViewById(R.id.tab_contact) != null);
		home.findViewById(R.id.tab_contact).performClick();
		waitUntil(() -> home.findViewById(R.id.re_myorg) != null);
		home.findViewById(R.id.re_myorg).performClick();
		MyDepartmentActivity orgs = follow(home, MyDepartmentActivity.class);
		ListView managed = view(orgs, R.id.lv_myOrgListView);
		ListView followed = view(orgs, R.id.lv_allOrgListView);
		// Each list holds a header row plus one institution row, hence two children. The follower
		// counts show Acme with none and Beta with Bob's single follow.
		waitUntil(() -> managed.getChildCount() == 2 && followed.getChildCount() == 2);
		assertEquals(Arrays.asList("我管理的机构", "Acme Securities", "粉丝    0"), texts(managed));
		assertEquals(Arrays.asList("我关注的机构", "Beta Fund", "粉丝    1"), texts(followed));
		((EditText) view(orgs, R.id.et_fans_search)).setText("Beta");
		waitUntil(() -> managed.getChildCount() == 1);
		((EditText) view(orgs, R.id.et_fans_search)).setText("");
		waitUntil(() -> managed.getChildCount() == 2);

		// Child 0 is the header, so child 1 is the managed institution's row.
		managed.getChildAt(1).findViewById(R.id.rl_my_org).performClick();
		DepartmentInfoActivity page = follow(orgs, DepartmentInfoActivity.class);
		LinearLayout thumbs = view(page, R.id.ll_my_theme_list);
		GridView advisers = view(page, R.id.gv_ias);
		// The description, the two thumbnails and the adviser adapter arrive separately, so all
		// three are awaited in one condition.
		waitUntil(() -> texts(page.getWindow().getDecorView()).contains("Serving investors since 1990")
				&& thumbs.getChildCount() == 2 && advisers.getAdapter() != null);
		List<String> shown = texts(page.getWindow().getDecorView());
		// The follow button reads "+ 关注" because Bob follows Beta, not Acme.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Acme Securities", "+ 关注")));
		assertEquals(1, advisers.getAdapter().getCount());
		assertTrue(texts(advisers.getAdapter().getView(0, null, advisers)).contains("Carol"));
		// customer service: a single chat with the institution
		page.findViewById(R.id.rl_customer_service).performClick();
		// Robolectric records the started intent instead of launching it, so the test reads the
		// target class and the username extra from that intent.
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(acme, chat.getStringExtra("username"));
	}

	/** The institution invites me by chat; its conversation row opens the invitation; I agree. */
	@Test
	public void acceptBecomingAnInstitutionsAdviser() throws Exception {
		String bob = createUser("Bob", "pw");
		String acme = institution("Acme Securities");
		Mainpager home = login(bob, "pw");
		// The notification manager is fetched first so its shadow can be checked for the
		// invitation's notification and later for its removal.
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		NewInvestmentAdviserActivity invite = openInvitation(home, acme, bob);
		// Receiving the invitation posted a notification under id 390 whose text carries the
		// institution's display name.
		assertEquals("Acme Securities邀请您成为客户经理",
				shadowOf(shadowOf(nm).getNotification(390)).getContentText().toString());
		waitUntil(() -> "Acme Securities".equals(((TextView) view(invite, R.id.tv_department_name)).getText().toString()));
		invite.findViewById(R.id.btn_agree).performClick();
		// Agreeing shows this toast, finishes the screen and cancels the notification.
		waitUntil(() -> "关联成功，重新登录可以选择客户经理角色".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(invite.isFinishing());
		assertNull(shadowOf(nm).getNotification(390));
		synchronized (servers.store) {
			// Agreeing creates a separate role account keyed as the user's name and the
			// institution's name joined by '-'. That account is marked as an adviser of the
			// institution.
			JSONObject role = servers.store.users.get(bob + "-" + acme);
			assertEquals(1, role.getIntValue("isIA"));
			assertEquals(acme, role.getString("departmentId"));
		}
		// 1006 found no chat account for the role: the app registered it, and it logs in
		ContactsTest.peer(bob + "-" + acme, servers.store.passwords.get(bob + "-" + acme)).disconnect();
		// After agreeing, the conversation with the institution is gone from the local database.
		assertFalse(new ConversationDao(home).isExistConversation(bob, acme));
	}

	/** Declining answers the institution (2201) and drops its conversation. */
	@Test
	public void declineAnAdviserInvitation() throws Exception {
		String bob = createUser("Bob", "pw");
		String acme = institution("Acme Securities");
		Mainpager home = login(bob, "pw");
		NewInvestmentAdviserActivity invite = openInvitation(home, acme, bob);
		invite.findViewById(R.id.btn_disagree).performClick();
		waitUntil(() -> "已拒绝该邀请".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (servers.store) {
			// After the 2201 answer the institution's pending invite list is empty, and Bob's own
			// record is still not an adviser.
			assertTrue(servers.store.adviserInvites.get(acme).isEmpty());
			assertEquals(0, servers.store.users.get(bob).getIntValue("isIA"));
		}
		assertFalse(new ConversationDao(home).isExistConversation(bob, acme));
	}

	/** An institution's Me tab: advisers and description; 简介 edits the description (11002); the header and QR rows. */
	@Test
	public void institutionEditsItsDescription() throws Exception {
		String acme = institution("Acme Securities");
		String carol = createUser("Carol", "pw");
		synchronized (servers.store) {
			servers.store.users.get(carol).put("isIA", 1);
			servers.store.users.get(carol).put("departmentId", acme);
		}
		Mainpager home = login(acme, "pw");
		// Logging in as the institution gives the institution variant of the Me tab. Waiting for
		// re_department_desc ensures that variant is inflated before the tab is tapped.
		waitUntil(() -> home.findViewById(R.id.re_department_desc) != null);
		home.findViewById(R.id.tab_me).performClick();
		GridView advisers = view(home, R.id.gv_ias);
		// The grid lists Carol, the only user seeded as this institution's adviser.
		waitUntil(() -> advisers.getAdapter() != null && advisers.getAdapter().getCount() == 1);
		home.findViewById(R.id.re_department_desc).performClick();
		UpdateDepartmentDescActivity edit = follow(home, UpdateDepartmentDescActivity.class);
		((EditText) view(edit, R.id.et_update_depart_desc)).setText("Brokerage and research");
		edit.findViewById(R.id.tv_save_depart_desc).performClick();
		waitUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(edit.isFinishing());
		// The server has stored the new text by the time the success toast shows.
		assertEquals("Brokerage and research", servers.store.orgDescs.get(acme));
		// Switching to the home tab and back to Me is what makes the Me tab show the saved
		// description.
		home.findViewById(R.id.tab_home).performClick();
		home.findViewById(R.id.tab_me).performClick();
		waitUntil(() -> "Brokerage and research".equals(((TextView) home.findViewById(R.id.tv_desc_content)).getText().toString()));
		// the next edit starts from the current text
		home.findViewById(R.id.re_department_desc).performClick();
		assertEquals("Brokerage and research", ((EditText) view(follow(home, UpdateDepartmentDescActivity.class), R.id.et_update_depart_desc)).getText().toString());
		// the header opens my info, the QR row my QR card
		home.findViewById(R.id.re_department_myinfo).performClick();
		assertEquals(MyUserInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.re_department_qrcode).performClick();
		assertEquals(QrCodeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	/** An institution account as the role link (1006) leaves it, with a chat password. */
	static String institution(String name) {
		// createUser makes an ordinary account with password "pw". These fields mark it as an
		// institution that is its own department, with its display name as departmentName.
		String org = createUser(name, "pw");
		synchronized (servers.store) {
			JSONObject p = servers.store.users.get(org);
			p.put("isDepartment", 1);
			p.put("departmentId", org);
			p.put("departmentName", name);
		}
		return org;
	}

	/** The institution invites (1800) and tells me by chat, as its fans page does; I open its conversation row. */
	static NewInvestmentAdviserActivity openInvitation(Mainpager home, String org, String me) throws Exception {
		JSONObject req = new JSONObject();
		// The 1800 request adds the user to the institution's adviser invites. A result of 1 is
		// required before any chat is sent.
		req.put("transcode", 1800);
		req.put("username", org);
		req.put("addAdviserList", Arrays.asList(me));
		String params = req.toJSONString();
		assertEquals(1, servers.http.requestData(params, cn.galtevio.im.heuristic.utils.ParamTools.getdigest(params))
				.getIntValue("result"));
		// the device's task list: the home screen is on top
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		// The shadow's task list is replaced by a single task whose top activity is Mainpager.
		top.topActivity = new ComponentName(home, Mainpager.class);
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		// A second Smack connection logs in as the institution to the test XMPP server over plain
		// TCP. It uses the password createUser set.
		XMPPTCPConnection x = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost(ConfigParam.XMPP_HOST).setPort(ConfigParam.XMPP_PORT).setServiceName(ConfigParam.domain)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setUsernameAndPassword(org, "pw").build());
		x.connect();
		x.login();
		// The marker text followed by the invitee's username is the message the app turns into a
		// conversation row. The null listener means no replies are read.
		ChatManager.getInstanceFor(x).createChat(me + "@" + ConfigParam.domain, null)
				.sendMessage("#REQUESTADDINVESTMENTADVISER#" + me);
		// The institution's connection is closed only after the app has stored the conversation
		// locally.
		waitUntil(() -> new ConversationDao(home).isExistConversation(me, org));
		x.disconnect();
		home.findViewById(R.id.tab_message).performClick();
		ListView rows = view(home, R.id.lv_conversation);
		// Exactly one conversation row, the institution's, is expected. Tapping position 0 opens
		// the invitation screen rather than a chat.
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return follow(home, NewInvestmentAdviserActivity.class);
	}
}
