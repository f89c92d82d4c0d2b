package cn.galtevio.im.heuristic.page;

import cn.galtevio.im.heuristic.bean.RoomSettingToggle;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RoomSettingPage {
    public static RoomSettingToggle getRoomSettingStatus(String roomName) throws Exception {
        // Returns what getRoomSettingInfo produced; null only when the reply's data object maps to
        // null.
        RoomSettingToggle roomStatus = getRoomSettingInfo(roomName);
        if(roomStatus == null){
            return null;
        }else{
            return roomStatus;
        }
    }

    public static void updateRoomSettingStatus(String room_name,RoomSettingToggle roomSettingToggle){

    }

    private static RoomSettingToggle getRoomSettingInfo(String roomName) throws Exception {

        // Fetches a room's setting toggles by room name. getRoomSettingStatus delegates to
        // getRoomSettingInfo, which posts through RetrofitTools.dataTrans and maps the data object
        // onto RoomSettingToggle; any reply without result 1 throws a RuntimeException.
        JSONObject paramvalue=new JSONObject();
        paramvalue.put("transcode",1211);
        paramvalue.put("roomname",roomName);
        RoomSettingToggle user = null;
        JSONObject retjson=RetrofitTools.dataTrans(paramvalue.toJSONString());
        // The presence check comes first because getInteger on a missing key gives null, and
        // comparing that with 1 would unbox it.
        if(retjson.get("result")!=null && retjson.getInteger("result")==1){
            JSONObject jsonData = retjson.getJSONObject("data");
            user = JSON.toJavaObject(jsonData, RoomSettingToggle.class);
        }else{
            throw new RuntimeException("数据查询失败");
        }
        return user;
    }
}
