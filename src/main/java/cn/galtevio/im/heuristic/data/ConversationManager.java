/*
 * Records a conversation between a talk's recipient and its sender, or its room, the first time
 * that pair is seen. It stores a row with a random id and the current time, then refreshes
 * RoomToggleCache; an existing pair is left as it is.
 */
package cn.galtevio.im.heuristic.data;

import android.content.Context;

import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;

import java.util.Date;
import java.util.UUID;

/**
 * 会话管理器
 */

public class ConversationManager {
    /**
     * 添加或更新一条会话
     * @param talk
     * @param context
     */
    public static void addOrUpdateConversation(UserTalk talk, Context context){
        Conversation conversation = new Conversation();
        String cid = talk.getTousername();
        String tid = talk.getFromusername();
        String rn = talk.getRoomname();
        // Only "single_talk" marks a one-to-one talk (type 1); any other room name is type 2, and
        // the target becomes the room name instead of the sender.
        if ("single_talk".equals(rn)){
            conversation.setToType(1);
        }else{
            conversation.setToType(2);
            tid = talk.getRoomname();
        }
        ConversationDao covdao = new ConversationDao(context);
        // The lookup keys on (recipient, sender or room); when a row exists nothing is saved and
        // the cache is not refreshed.
        boolean is =  covdao.isExistConversation(cid,tid);
        if (!is){
            conversation.setCid(UUID.randomUUID().toString());
            conversation.setFromId(cid);
            conversation.setToId(tid);
            conversation.setLastTime(new Date().getTime());
            covdao.save(conversation);
            // The cache is refreshed only after a new row is saved.
            RoomToggleCache.getInstance().update(context);
        }
    }
}
