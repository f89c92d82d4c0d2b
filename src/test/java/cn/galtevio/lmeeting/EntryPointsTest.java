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
import cn.galtevio.im.heuristic.utils.ParamTools;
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
		send("{\"transcode\":16006,\"type\":2,\"key\":\"k\",\"secret\":\"s\",\"domain\":\"zoom.local\"}");
		JSONObject create = new JSONObject();
		create.put("transcode", 16005);
		create.put("host", host);
		create.put("title", "期权入门");
		create.put("roomId", "r-" + host);
		send(create.toJSONString());

		assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, join(host, "r-" + host, "期权入门"));
		assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, join(pupil, "r-" + host, "期权入门"));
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

	private static void send(String params) {
		servers.http.requestData(params, ParamTools.getdigest(params));
	}
}
