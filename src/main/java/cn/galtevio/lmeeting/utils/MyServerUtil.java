package cn.galtevio.lmeeting.utils;

import android.util.Log;

import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The meeting module's calls to the app's own server: like the rest of the app they POST
 * paramvalues (JSON with a transcode) and digest to requestData.do. Each returns the whole reply
 * as an org.json object when its result is 1, and null on any failure. Blocking: call them off
 * the main thread.
 */
public class MyServerUtil {

	private static final String TAG = "MyServerUtil";

	/** {orgId, userPhone} -> {name, zoomToken} */
	public static final int MEETING_USER_INFO = 16001;
	/** {roomId} -> {id, roomId, sourceId, sourceToken, number, userToken, title, startTime, duration, status} */
	public static final int MEETING_INFO = 16002;
	/** {type} -> {res: {key, secret, domain}} */
	public static final int MEETING_ZOOM_SOURCE = 16003;
	/** {meetingId, status} -> the updated meeting */
	public static final int MEETING_UPDATE_STATUS = 16004;

	public static JSONObject getUserInfo(String orgId, String userPhone) throws Exception {
		com.alibaba.fastjson.JSONObject p = request(MEETING_USER_INFO);
		p.put("orgId", orgId);
		p.put("userPhone", userPhone);
		return post(p);
	}

	public static JSONObject getMeetingInfo(String roomId) throws Exception {
		com.alibaba.fastjson.JSONObject p = request(MEETING_INFO);
		p.put("roomId", roomId);
		return post(p);
	}

	public static JSONObject initZoomSDK(int type) throws Exception {
		com.alibaba.fastjson.JSONObject p = request(MEETING_ZOOM_SOURCE);
		p.put("type", type);
		return post(p);
	}

	public static JSONObject updateMeetingStatus(String meetingId, int status) throws Exception {
		com.alibaba.fastjson.JSONObject p = request(MEETING_UPDATE_STATUS);
		p.put("meetingId", meetingId);
		p.put("status", status);
		return post(p);
	}

	private static com.alibaba.fastjson.JSONObject request(int transcode) {
		com.alibaba.fastjson.JSONObject p = new com.alibaba.fastjson.JSONObject();
		p.put("transcode", transcode);
		return p;
	}

	private static JSONObject post(com.alibaba.fastjson.JSONObject param) throws Exception {
		String paramvalues = param.toJSONString();
		RequestParams rp = new RequestParams();
		rp.put("paramvalues", paramvalues);
		rp.put("digest", ParamTools.getdigest(paramvalues));
		com.alibaba.fastjson.JSONObject ret = HttpUtils.synchttp(ConfigParam.DATA_URL, rp);
		Log.i(TAG, param.getIntValue("transcode") + " -> " + (ret == null ? null : ret.getString("result")));
		if (ret == null || !"1".equals(ret.getString("result"))) {
			return null;
		}
		return new JSONObject(ret.toJSONString());
	}
}
