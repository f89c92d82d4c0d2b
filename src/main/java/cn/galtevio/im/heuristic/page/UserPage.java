/*
 * Looks up and registers users. Lookups by name go through a static UserInfoCache:
 * getUserInfoByUsername checks it first and, on a miss, fetches with getUserInfoFromServer and
 * stores the bean, while updateUserInfo writes to it directly and removeUserCache evicts. The
 * remaining methods each send one request through RetrofitTools.dataTrans and either parse
 * resvalue, dataList or userList into UserInfoBean objects or hand back the raw reply.
 */
package cn.galtevio.im.heuristic.page;

import android.util.Log;

import cn.galtevio.im.heuristic.bean.BaseUser;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.cache.UserInfoCache;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserPage {

    /**
     * Shared by every caller in the process. The fetch and update paths recreate it if it is null,
     * while the read-only getter and the remover simply return.
     */
    private static UserInfoCache userInfoCache = new UserInfoCache();

    /**
     * Reads the cache only and never contacts the server, so a miss returns null.
     */
    public static UserInfoBean getUserCache(String username){
        if(userInfoCache==null){
            return null;
        }
        UserInfoBean bean=userInfoCache.getUserInfo(username);
        return bean;
    }

    public static void removeUserCache(String username){
        if(userInfoCache==null){
            return ;
        }
        userInfoCache.remove(username);
    }

    /**
     * Goes through the cached lookup, so it may trigger a server fetch; a BaseUser is built only
     * when a bean was found.
     */
    public static BaseUser getBaseUserByUsername(String username){
        UserInfoBean userInfoBean=getUserInfoByUsername(username);
        if(userInfoBean!=null){
            return BaseUser.getEntityByUserInfo(userInfoBean);
        }
        return null;
    }

    public static UserInfoBean getUserInfoByUsername(String username){
        if(userInfoCache==null){
            userInfoCache = new UserInfoCache();
        }
        UserInfoBean bean=userInfoCache.getUserInfo(username);
        // Failed fetches are not cached, so the next call for the same name asks the server again.
        if(bean==null){
            UserInfoBean userInfoBean=getUserInfoFromServer(username);
            if(userInfoBean==null){
                return null;
            }
            userInfoCache.putUserInfo(username,userInfoBean);
            bean=userInfoBean;
        }
        return bean;
    }

    /**
     * Overwrites any cached entry for username; nothing is sent to the server.
     */
    public static void updateUserInfo(String username,UserInfoBean bean){
        if(userInfoCache==null){
         userInfoCache = new UserInfoCache();
         }
        userInfoCache.putUserInfo(username,bean);
    }
    /**
     * Bypasses the cache. The profile arrives as a JSON string in resvalue and is parsed twice,
     * first to an object and then to the bean.
     */
    public static UserInfoBean getUserInfoFromServer(String username){
        Log.i("method:","getUserInfoByUsername");
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1002);
        sendJson.put("username",username);
        sendJson.put("myname","!@#$%^&U*()_");
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        // Presence is checked before getInteger so that a missing result is not unboxed from null.
        if(receiveJson.get("result")==null || receiveJson.getInteger("result")!=1){
            return null;
        }
        String userinfostring = receiveJson.getString("resvalue");
        JSONObject userinfoJson = JSON.parseObject(userinfostring);
        UserInfoBean bean = JSON.toJavaObject(userinfoJson, UserInfoBean.class);
        return bean;
    }
    /**
     * Each element of dataList becomes one UserInfoBean, kept in the server's order.
     */
    public static List<UserInfoBean> getFriendsFromServer(String username){
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",4101);
        sendJson.put("username",username);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        List<UserInfoBean> users=new ArrayList<>();
        // A failure returns null, so it is not mistaken for an empty friend list.
        if(receiveJson.get("result")==null || receiveJson.getInteger("result")!=1){
            return null;
        }
        String userinfostring = receiveJson.getString("dataList");
        JSONArray userinfoJsonArray= JSON.parseArray(userinfostring);
        for (int i = 0; i < userinfoJsonArray.size(); i++) {
            JSONObject userinfoJson=userinfoJsonArray.getJSONObject(i);
            UserInfoBean bean = JSON.toJavaObject(userinfoJson, UserInfoBean.class);
            users.add(bean);
        }
        return users;
    }

    /**
     * Uses the same transcode as getUserInfoFromServer but with a caller-supplied myname, and the
     * result is not cached.
     */
    public static UserInfoBean getUserInfoByUsernames(String username,String myname){
        Log.i("method:","getUserInfobyusername");
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1002);
        sendJson.put("username",username);
        sendJson.put("myname",myname);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        // Unlike getUserInfoFromServer, a missing result is read as 0 rather than checked first.
        int result=receiveJson.getIntValue("result");
        if(result==1){
            String userinfostring = receiveJson.getString("resvalue");
            JSONObject userinfoJson = JSON.parseObject(userinfostring);
            UserInfoBean bean = JSON.toJavaObject(userinfoJson, UserInfoBean.class);
            return bean;
        }else {
            return null;
        }
    }

    /**
     * Fetches several users in one request. Unlike getFriendsFromServer, a failed reply yields an
     * empty list rather than null.
     */
    public static List<UserInfoBean> getUserInfoByUsernameList(List<String> usernamelist){
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1003);
        // The names are embedded as a JSON array under usernameList.
        sendJson.put("usernameList",usernamelist);
        JSONObject receiveJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        List<UserInfoBean> users=new ArrayList<>();
        int result=receiveJson.getIntValue("result");
        if(result==1){
            String dataList = receiveJson.getString("userList");
            JSONArray jsonArray = JSON.parseArray(dataList);

            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                UserInfoBean userInfoBean = JSON.toJavaObject(jsonObject, UserInfoBean.class);
                users.add(userInfoBean);
            }
        }
        return users;
    }



    /**
     * Registers a user and returns dataTrans's reply unchanged, including its result field; the
     * cache is not updated.
     */
    public static JSONObject addExUserInfo(UserInfoBean userInfoBean){
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1001);
        sendJson.put("username",userInfoBean.getUsername());
        sendJson.put("nickname",userInfoBean.getNickname());
        // Null icon fields are sent as empty strings, so these keys are not dropped when the
        // request is serialized.
        sendJson.put("httpico",userInfoBean.getHttpico()==null?"":userInfoBean.getHttpico());
        sendJson.put("ico",userInfoBean.getIco()!=null?userInfoBean.getIco():"");
        // A fresh account string is generated on each call.
        sendJson.put("account",getNewAccount());
        JSONObject returnJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        return returnJson;
    }


    /**
     * Sends the role assignment and returns the raw reply unchanged.
     */
    public static JSONObject addRoleUserInfo(String userName,String departmentId,int roleType){
        JSONObject sendJson=new JSONObject();
        sendJson.put("transcode",1006);
        sendJson.put("username",userName);
        sendJson.put("departmentId",departmentId);
        sendJson.put("roleType",roleType);
        JSONObject returnJson=RetrofitTools.dataTrans(sendJson.toJSONString());
        return returnJson;
    }


    /**
     * Appends the current time in milliseconds to a fixed prefix, e.g. a clock reading of 123
     * gives qishi123; two calls in the same millisecond produce the same account.
     */
    private static String getNewAccount(){
        String account="qishi"+System.currentTimeMillis();
        return account;
    }
}
