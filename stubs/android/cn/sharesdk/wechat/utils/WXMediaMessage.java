// Stand-in for ShareSDK's WeChat WXMediaMessage (SDK not available from a registry).
package cn.sharesdk.wechat.utils;

import java.io.Serializable;

/** A message from WeChat; Serializable so that a test can put it into an Intent extra. */
public class WXMediaMessage implements Serializable {

	/** Payload kinds a message can carry. */
	public interface IMediaObject extends Serializable {
	}

	public IMediaObject mediaObject;
}
