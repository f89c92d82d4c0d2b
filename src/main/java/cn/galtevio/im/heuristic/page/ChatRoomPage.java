/*
 * Fetches one user's toggle settings for a chat room. getChatRoomStatus delegates to
 * getChatRoomInfo, which posts the request through RetrofitTools.dataTrans and maps the reply's
 * data object onto RoomToggle; a reply whose result is absent or not 1 raises a RuntimeException
 * instead of returning null.
 */
package cn.galtevio.im.heuristic.page;

import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ChatRoomPage {
    /**
     * The arguments are handed over as (username, roomName) to match getChatRoomInfo's parameter
     * order; null comes back only when the data object maps to null.
     */
    public static RoomToggle getChatRoomStatus(String roomName,String username) throws Exception {
        RoomToggle roomStatus = getChatRoomInfo(username,roomName);
        if(roomStatus == null){
            return null;
        }else{
            return roomStatus;
        }
    }

    public static void updateChatRoomStatus(String username,RoomToggle roomToggle){

    }

    private static RoomToggle getChatRoomInfo(String username,String roomName) throws Exception {

        JSONObject paramvalue=new JSONObject();
        paramvalue.put("transcode",1209);
        paramvalue.put("username",username);
        paramvalue.put("roomname",roomName);
        RoomToggle user = null;
        JSONObject retjson=RetrofitTools.dataTrans(paramvalue.toJSONString());
        // result is checked for presence first because getInteger on a missing key gives null, and
        // comparing that with 1 would unbox it.
        if(retjson.get("result")!=null && retjson.getInteger("result")==1){
            JSONObject jsonData = retjson.getJSONObject("data");
            user = JSON.toJavaObject(jsonData, RoomToggle.class);
        }else{
            throw new RuntimeException("数据查询失败");
        }
        return user;
    }
}
