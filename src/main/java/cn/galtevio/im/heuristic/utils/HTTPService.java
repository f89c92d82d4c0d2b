/*
 * A lazily created single instance that opens a GET connection and returns the body stream only
 * for HTTP 200.
 */
package cn.galtevio.im.heuristic.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以GET方式下载文件（图片等）
 */
public class HTTPService {
	private static final String TAG = HTTPService.class.getSimpleName();
	private static HTTPService instance;

	public static HTTPService getInstance() {
		if (instance == null) {
			instance = new HTTPService();
		}
		return instance;
	}

	/**
	 * @return 响应内容的输入流，由调用者关闭；下载失败返回null
	 */
	public InputStream getStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any other status is logged and the connection closed; an IOException, including a
			// timeout after 10 seconds, also yields null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			Log.i(TAG, "getStream " + url + " : " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
