// Stand-in for ShareSDK's WeChat WXAppExtendObject (SDK not available from a registry).
package cn.sharesdk.wechat.utils;

/** App-extend payload: extInfo is the app-defined text. */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
}
