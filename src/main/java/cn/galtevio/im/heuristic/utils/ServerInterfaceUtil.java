/*
 * Sends profile updates for the current user to the data server and only logs the replies.
 * Nickname changes go as a signed form through HttpUtils, while avatar changes go through
 * RetrofitTools.dataTrans.
 */
package cn.galtevio.im.heuristic.utils;

import android.util.Log;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

/**
 * 更新当前用户在服务端的资料，须在子线程调用
 */
public class ServerInterfaceUtil {
	private static final String TAG = ServerInterfaceUtil.class.getSimpleName();

	/**
	 * 更新昵称（transcode 2001）
	 */
	public static void updateNickname(String newNickName) {
		String userName = SystemInit.getCurrentUsername();
		JSONObject json = new JSONObject();
		json.put("transcode", 2001);
		json.put("newNickName", newNickName);
		json.put("userName", userName);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		// The digest covers exactly jsonStr, so that same string must be sent as paramvalues.
		RequestParams params = new RequestParams();
		params.put("paramvalues", jsonStr);
		params.put("digest", sign);
		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i(TAG, "updateNickname Result:" + result);
	}

	/**
	 * 更新头像url（transcode 2006）
	 */
	public static void updateUserImg(String imgUrl) {
		String userName = SystemInit.getCurrentUsername();
		JSONObject paramObj = new JSONObject();
		paramObj.put("transcode", 2006);
		paramObj.put("imgUrl", imgUrl);
		paramObj.put("userName", userName);
		// No digest is added here; dataTrans receives the raw JSON.
		JSONObject result = RetrofitTools.dataTrans(paramObj.toJSONString());
		Log.i(TAG, "updateUserImg Result:" + result);
	}
}
