// Stand-in for ShareSDK's WechatHandlerActivity (SDK not available from a registry); no WeChat involved.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Plain Activity that hands a WeChat request to its subclass. Start it with an Intent carrying
 * {@link #EXTRA_REQUEST} = {@link #REQUEST_GET} or {@link #REQUEST_SHOW} and, optionally, a
 * {@link WXMediaMessage} (Serializable) in {@link #EXTRA_MESSAGE}; onCreate calls
 * onGetMessageFromWXReq or onShowMessageFromWXReq with it, then finishes.
 */
public class WechatHandlerActivity extends Activity {

	public static final String EXTRA_REQUEST = "wx_request";
	public static final String EXTRA_MESSAGE = "wx_message";
	public static final String REQUEST_GET = "get";
	public static final String REQUEST_SHOW = "show";

	public WechatHandlerActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String request = intent == null ? null : intent.getStringExtra(EXTRA_REQUEST);
		WXMediaMessage msg = intent == null ? null
				: (WXMediaMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
		if (REQUEST_GET.equals(request)) {
			onGetMessageFromWXReq(msg);
		} else if (REQUEST_SHOW.equals(request)) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
