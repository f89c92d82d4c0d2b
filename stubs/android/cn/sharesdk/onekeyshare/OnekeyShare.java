// Stand-in for ShareSDK's OnekeyShare share sheet (SDK not available from a registry); shares nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/** Collects what would be shared; show() logs it and shows it in a Toast instead of a share sheet. */
public class OnekeyShare {

	private static final String TAG = "OnekeyShare";

	private String title, text, imageUrl, url;
	private boolean ssoDisabled;

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void show(Context context) {
		String what = "Would share: " + title + " - " + text + " (" + url + ", image " + imageUrl + ")";
		Log.i(TAG, what + (ssoDisabled ? " [SSO disabled]" : ""));
		Toast.makeText(context, what, Toast.LENGTH_LONG).show();
	}
}
