/*
 * Holds RoomToggle objects keyed by a room uuid in an LRU cache capped at one thirty-second of the
 * heap limit. Each entry is weighed by the byte length of its toString text, so the cap counts
 * those bytes rather than the object's real footprint. No shared instance is kept, so each
 * instance owns a separate cache.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.bean.RoomToggle;

import org.apache.commons.lang.StringUtils;

/**
 * 聊天室管理
 */

public class ChatRoomCache {

    private LruCache<String, RoomToggle> chatRoomCache;


    public ChatRoomCache() {
        //内存：(maxMemory)/32
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/32;
        chatRoomCache = new LruCache<String, RoomToggle>(maxMemory) {
            @Override
            protected int sizeOf(String key, RoomToggle value) {
                return value.toString().getBytes().length;
            }
        };

    }

    public RoomToggle getChatRoom(String uuid){
        return chatRoomCache.get(uuid);

    }

    public void putChatRoom(String uuid,RoomToggle datas){
        // A null or empty uuid is ignored, and nothing is stored.
        if (chatRoomCache!=null&& StringUtils.isNotEmpty(uuid)){
            chatRoomCache.put(uuid,datas);
        }
    }
    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            chatRoomCache.remove(key);
        }
    }



}
