/*
 * Makes a blocking HTTP POST and returns the response body parsed as a fastjson JSONObject. If the
 * call fails, it returns an object with result "0" and a reason.
 */
package cn.galtevio.im.heuristic.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class HttpUtils {

	public static JSONObject synchttp(String api_url, RequestParams params) {
		JSONObject result = new JSONObject();
		// SyncHttpClient runs the handler before post returns. That is why map holds the outcome
		// by the time it is read below. The map must be final so the anonymous handler can write
		// to it.
		SyncHttpClient synchttp = new SyncHttpClient();
		final Map<String, Object> map = new HashMap<String, Object>();
		// Both the connect and response timeouts are in milliseconds, so each is 10 seconds.
		synchttp.setTimeout(10000);// 设置链接超时
		synchttp.setResponseTimeout(10000);// 设置请求超时
		synchttp.post(api_url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, String response) {
				map.put("result", 1);// 判断数据是否完成请求
				map.put("reason", "成功");
				map.put("resultvalue", response);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String response,
					Throwable arg3) {
				map.put("result", 0);// 判断数据是否完成请求
				map.put("reason", "远程调用失败");
			}
		});
		if ((Integer) map.get("result") == 1) {
			Log.i("交互顺序", "有执行");
			result = JSON.parseObject(map.get("resultvalue").toString());
		} else {
			// On failure, "result" is the string "0", unlike the integer used in the map.
			result.put("result", "0");
			result.put("reason", "调用服务端失败");
		}
		return result;
	}

	
}
