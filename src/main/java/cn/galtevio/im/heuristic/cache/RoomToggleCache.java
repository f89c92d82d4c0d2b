/*
 * Builds and caches the list of pinned conversations. update starts a background thread that loads
 * the current user's local conversations sorted newest first. It sends their from and to ids to
 * the server with transcode 1212, and keeps those whose returned RoomToggle has stick status 1.
 * The result is stored under the single key "conList", which getConversationCache reads. Until an
 * update succeeds that read returns null, and a rejected request leaves the previous list in
 * place.
 */
package cn.galtevio.im.heuristic.cache;

import android.content.Context;
import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.RoomToggle;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话缓存
 */

public class RoomToggleCache {
    /**
     * Only the key "conList" is ever used, so the cap bounds the toString size of that one list.
     */
    private LruCache<String, List<Conversation>> conversationCache;

    public RoomToggleCache() {
        int maxMemory = ((int)Runtime.getRuntime().maxMemory())/32;
        conversationCache = new LruCache<String, List<Conversation>>(maxMemory) {
            @Override
            protected int sizeOf(String key, List<Conversation> roomToggles) {
                return roomToggles.toString().getBytes().length;
            }
        };
    }


    public List<Conversation> getConversationCache(){
        return  conversationCache.get("conList");
    }

    /**
     * Returns at once and fills the cache later on a worker thread. A read made right after the
     * call may still see the old list or null.
     */
    public void update(Context context){
        new Thread(){
            @Override
            public void run() {
                // A fresh list each run means a successful run replaces the cached list instead of
                // extending it.
                List<Conversation> conList = new ArrayList<>();
                StringBuffer fromNames = new StringBuffer();
                StringBuffer toNames = new StringBuffer();
                List<Conversation> conversations = getSortedNativeConversations( context);
                if (conversations!=null&&conversations.size()>0){
                    for (Conversation con : conversations){
                        // Each id is followed by a semicolon, so ids a and b give "a;b;". With no
                        // conversations both strings stay empty.
                        fromNames.append(con.getFromId()+";");
                        toNames.append(con.getToId()+";");
                    }

                }

                JSONObject json = new JSONObject();
                json.put("transcode",1212);
                json.put("fromNames",fromNames);
                json.put("toNames",toNames);
                JSONObject jsonResult = RetrofitTools.dataTrans(json.toJSONString());

                // The presence check keeps getInteger from unboxing a missing result. Any value
                // other than 1 leaves the cache as it was.
                if (jsonResult.get("result")!=null&&jsonResult.getInteger("result")==1){
                    JSONArray jsonArray = jsonResult.getJSONArray("dataList");
                    List<RoomToggle> roomToggles = new ArrayList<>(jsonArray.size());
                    for(int i=0;i<jsonArray.size();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        RoomToggle roomToggle = JSON.toJavaObject(jsonObject, RoomToggle.class);
                        roomToggles.add(roomToggle);

                    }
                    // keep only the conversations marked as sticky, matched by position
                    for (int i=0;i<roomToggles.size();i++){
                        // String.valueOf makes the test pass whether the stick status is held as
                        // the number 1 or the text "1".
                        if ("1".equals(String.valueOf(roomToggles.get(i).getStickStatus()))){
                            conList.add(conversations.get(i));
                        }
                    }
                    conversationCache.put("conList",conList);
                }
            }
        }.start();
    }


    private static RoomToggleCache roomToggleCache;
    /**
     * Returns one lazily created instance, so every caller shares the same conversation list.
     */
    public static RoomToggleCache getInstance(){
        if (roomToggleCache==null){
            roomToggleCache = new RoomToggleCache();
        }
        return roomToggleCache;
    }

    /**
     * Returns a new list of the current user's stored conversations, ordered by the time of each
     * one's last talk. The list is empty when context is null.
     */
    public static List<Conversation> getSortedNativeConversations(Context context) {
        List<Conversation> conversationList = new ArrayList<Conversation>();
        if(context==null){return conversationList;}

        String username;
        final UserTalkDao talkDao = new UserTalkDao(context);
        final ConversationDao conversationDao = new ConversationDao(context);
        username = SystemInit.getCurrentUsername();
        conversationList.addAll(conversationDao.getUserConversations(username));

        Collections.sort(conversationList, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation conversation0, Conversation conversation1) {
                // Both last talks are looked up on every comparison, so a sort costs two lookups
                // per pair compared.
                UserTalk conv0Talk = talkDao.getLastUserTalk(username, conversation0);
                UserTalk conv1TAlk = talkDao.getLastUserTalk(username, conversation1);
                // A conversation without a last talk sorts after every conversation that has one.
                if (conv0Talk != null && conv1TAlk != null) {
                    // The operands are reversed to give newest first: times 20 and 10 put the
                    // time-20 conversation ahead.
                    return conv1TAlk.getTime().compareTo(conv0Talk.getTime());
                }
                if (conv0Talk != null) {
                    return -1;
                }
                if (conv1TAlk != null) {
                    return 1;
                }
                return 0;
            }
        });


        return conversationList;
    }

}
