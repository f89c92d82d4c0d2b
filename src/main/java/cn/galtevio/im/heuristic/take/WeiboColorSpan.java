/*
 * A foreground colour span that also carries a string, returned unchanged by both keyWords and
 * toCode.
 */
package cn.galtevio.im.heuristic.take;

import android.text.style.ForegroundColorSpan;

public class WeiboColorSpan extends ForegroundColorSpan {
	protected String mKeyWords = null;

	protected WeiboColorSpan(int color, String code) {
		super(color);
		mKeyWords = code;
	}

	protected String keyWords() {
		return mKeyWords;
	}

	protected String toCode() {
		return mKeyWords;
	}
}
