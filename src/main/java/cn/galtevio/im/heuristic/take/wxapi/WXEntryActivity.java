/*
 * Handles messages from WeChat through ShareSDK's handler activity: a get-message request brings
 * this app to the front through its launch intent, and a show-message request toasts the extra
 * info of an app-extend payload.
 */
package cn.galtevio.im.heuristic.take.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		startActivity(iLaunchMyself);
	}
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// Ignores a null message, an empty payload, or any media type other than an app-extend
		// object.
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}

}
