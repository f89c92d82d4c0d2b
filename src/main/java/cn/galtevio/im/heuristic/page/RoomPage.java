/*
 * Queries group-room data from the server. Most methods build a JSON request with a transcode,
 * send it through RetrofitTools.dataTrans, and return the data, resvalue or dataList payload when
 * result is 1, or null otherwise. getMyroomuserInfo instead signs the request itself with
 * ParamTools.getdigest and posts it synchronously to dataurl through HttpUtils. getRoomByRoomName
 * maps the data object onto OfMucRoom without looking at result.
 */
package cn.galtevio.im.heuristic.page;

import android.util.Log;

import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.apache.commons.lang.StringUtils;

/**
 * 群组管理
 */
public class RoomPage {
    /**
     * Copied once when the class loads, so this field keeps the value ConfigParam.DATA_URL had at
     * that moment.
     */
    private static String dataurl= ConfigParam.DATA_URL;


    /**
     * Returns the reply's data object as is, or null for any result other than 1.
     */
    public static JSONObject getRoomAndMembersByRoomId(String roomId){
        Log.i("method:","getRoomByJid");
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1204);
        sendJson.put("roomId",roomId);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        // A missing "result" reads as 0. dataTrans sets it on its own failure paths, where the
        // string "0" converts to 0.
        int result=receiveJson.getIntValue("result");
        if(result==1){
            JSONObject data = receiveJson.getJSONObject("data");
            return data;
        }else{
            return null;
        }

    }

    public static JSONArray getMyAllRoom(String username){
        // A null or empty username returns null before any request is made.
        if(StringUtils.isEmpty(username)){
            return null;
        }
        Log.i("method:","getMyAllRoom");
        Log.i("username:",username);
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1220);
        // A full jid is built by appending @ and ConfigParam.domain, e.g. u1 becomes u1@ followed
        // by the domain.
        sendJson.put("jid",username+"@"+ ConfigParam.domain);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        int result=receiveJson.getIntValue("result");
        if(result==1) {
            // The list arrives as a JSON string inside resvalue and is parsed a second time into
            // an array.
            String dataList = receiveJson.getString("resvalue");
            JSONArray jsonArray = JSON.parseArray(dataList);
            return jsonArray;
        }else{
            return null;
        }
    }

    public static JSONArray getMyRoomList(String username){
        Log.i("method:","getMyRoomList");
        Log.i("username:",username);
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1203);
        // Unlike getMyAllRoom, the username is sent as the jid unchanged and is not checked for
        // emptiness.
        sendJson.put("jid",username);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        int result=receiveJson.getIntValue("result");
        if(result==1) {
            // This reply carries its list under dataList rather than resvalue.
            String dataList = receiveJson.getString("dataList");
            JSONArray jsonArray = JSON.parseArray(dataList);
            return jsonArray;
        }else{
            return null;
        }
    }

    public static JSONArray getMyroomuserInfo(String roomId,String roomName,int affiliation ,int total){
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1206);
        sendJson.put("roomid",roomId);
        sendJson.put("roomname",roomName);
        sendJson.put("affiliation",affiliation);
        sendJson.put("total",total);
        String paramvalues=sendJson.toJSONString();
        // The digest is computed over the exact serialized string that is sent, so paramvalues
        // must not be re-serialized between these steps.
        String digest= ParamTools.getdigest(paramvalues);
        RequestParams params = new RequestParams();
        params.put("paramvalues",paramvalues);
        params.put("digest",digest);
        // The request goes through HttpUtils rather than RetrofitTools, so none of dataTrans's
        // retry, shared error flag or broadcast handling applies here.
        JSONObject retJson= HttpUtils.synchttp(dataurl,params);
        int result=retJson.getInteger("result");
        if(result==1){
            // As in getMyAllRoom, the list is a JSON string under resvalue and needs a second
            // parse.
            String resvalue=retJson.getString("resvalue");
            JSONArray jsonArray = JSON.parseArray(resvalue);
            return  jsonArray;
        }else{
            return null;
        }

    }


    public static OfMucRoom getRoomByRoomName(String roomName){
        Log.i("method:","getRoomByRoomName");
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1205);
        sendJson.put("roomName",roomName);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        JSONObject data = receiveJson.getJSONObject("data");
        OfMucRoom bean = JSON.toJavaObject(data, OfMucRoom.class);
        return bean;
    }
}
