package cn.galtevio.lmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.take.MainActivity;
import cn.galtevio.im.heuristic.take.wxapi.WXEntryActivity;
import cn.galtevio.lmeeting.activity.ClassRoomDetailActivity;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** The two entries other apps start: the WeChat callback and the class meeting. */
public class EntryPointsTest extends AppTest {

	@Test
	public void weChatCallbackShowsExtInfoOrRelaunchesApp() {
		WXAppExtendObject extend = new WXAppExtendObject();
		extend.extInfo = "来自微信的分享";
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = extend;
		Intent show = new Intent().putExtra(WechatHandlerActivity.EXTRA_REQUEST, WechatHandlerActivity.REQUEST_SHOW)
				.putExtra(WechatHandlerActivity.EXTRA_MESSAGE, message);
		start(WXEntryActivity.class, show);
		assertEquals("来自微信的分享", ShadowToast.getTextOfLatestToast());

		Intent get = new Intent().putExtra(WechatHandlerActivity.EXTRA_REQUEST, WechatHandlerActivity.REQUEST_GET);
		WXEntryActivity entry = start(WXEntryActivity.class, get);
		assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void classMeetingIsStartedByHostAndJoinedByOthers() throws Exception {
		String host = createUser("王老师", "pw");
		String pupil = createUser("小明", "pw");
		JSONObject source = JSONObject.parseObject("{\"key\":\"k\",\"secret\":\"s\",\"domain\":\"zoom.local\"}");
		JSONObject meeting = JSONObject.parseObject("{\"id\":\"7\",\"title\":\"期权入门\",\"startTime\":\"2024-05-01 20:00\","
				+ "\"duration\":60,\"number\":\"800000007\",\"sourceId\":\"api\",\"sourceToken\":\"st\",\"userToken\":\"host-token\",\"status\":0}");
		synchronized (servers.store) {
			servers.store.zoomSources.put(2, source);
			servers.store.zoomTokens.put(host, "host-token");
			servers.store.meetings.put("r1", meeting);
		}

		assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, join(pupil, "r1", "期权入门"));
		assertEquals(0, meeting.getIntValue("status")); // a pupil's join leaves the class as it was
		assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, join(host, "r1", "期权入门"));
		waitUntil(() -> meeting.getIntValue("status") == 1); // the host's start marks it started
	}

	private MeetingStatus join(String phone, String roomId, String title) throws Exception {
		Intent intent = new Intent().putExtra("roomId", roomId).putExtra("orgId", "org").putExtra("userPhone", phone);
		ActivityController<ClassRoomDetailActivity> controller = Robolectric.buildActivity(ClassRoomDetailActivity.class, intent).setup();
		final ClassRoomDetailActivity detail = controller.get();
		waitUntil(() -> detail.findViewById(R.id.bt_joinRoom).getVisibility() == View.VISIBLE
				&& ((EditText) detail.findViewById(R.id.et_classroom_nickname)).length() > 0);
		assertTrue(texts(detail.getWindow().getDecorView()).contains(title));
		detail.findViewById(R.id.bt_joinRoom).performClick();
		settle(200);
		MeetingStatus status = ZoomSDK.getInstance().getMeetingService().getMeetingStatus();
		controller.destroy();
		return status;
	}
}
