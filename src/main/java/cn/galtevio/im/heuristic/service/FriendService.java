/*
 * Runs friend-request operations against the backend off the calling thread and reports each
 * outcome to a caller-supplied Handler. Each working method starts a new thread, sends a JSON
 * request through RetrofitTools.dataTrans, and posts one message. That message's what is 0 on
 * success or -1 on failure, and on failure the server's reason goes under the bundle key "reason".
 */
package cn.galtevio.im.heuristic.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

public class FriendService {

    /**
     * 请求添加好友
     *
     * @param id
     */
    public void requestBeFriend(String id) {
    }

    public void removeFriendRequest(String fromId, String toId, Handler handler) {

        new Thread() {

            public void run() {

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("transcode", 4003);
                jsonParams.put("fromId", fromId);
                jsonParams.put("toId", toId);
                JSONObject jsonResult = RetrofitTools.dataTrans(jsonParams.toJSONString());

                // Obtaining the message from handler sets it as the target, and sendMessage
                // delivers it on the handler's own looper thread, where the caller may update the
                // UI.
                Message msg = handler.obtainMessage();

                Bundle bundle = new Bundle();
                String result = jsonResult.getString("result");
                // A missing result or any value other than "1" falls into the failure branch;
                // reason is then whatever the reply holds, possibly null.
                if ("1".equals(result)) {
                    msg.what = 0;
                } else {
                    msg.what = -1;
                    bundle.putString("reason", jsonResult.getString("reason"));
                }
                msg.setData(bundle);

                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Same flow as removeFriendRequest, with transcode 4004 and the extra status value in the
     * request.
     */
    public void updateFriendRequest(String fromId, String toId, Handler handler, Integer status) {

        new Thread() {

            public void run() {

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("transcode", 4004);
                jsonParams.put("fromId", fromId);
                jsonParams.put("toId", toId);
                jsonParams.put("status", status);
                JSONObject jsonResult = RetrofitTools.dataTrans(jsonParams.toJSONString());

                Message msg = handler.obtainMessage();

                Bundle bundle = new Bundle();
                String result = jsonResult.getString("result");
                if ("1".equals(result)) {
                    msg.what = 0;
                } else {
                    msg.what = -1;
                    bundle.putString("reason", jsonResult.getString("reason"));
                }
                msg.setData(bundle);

                handler.sendMessage(msg);
            }
        }.start();

    }

}
