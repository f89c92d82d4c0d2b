/*
 * Keeps Smack MultiUserChat room objects keyed by a uuid in an LRU cache capped at one
 * thirty-second of the heap limit. Each room is weighed by the bytes of its toString text. Single
 * rooms are dropped with remove, and the whole set at once with removeAll.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MultiUserChatCache {

    private LruCache<String, MultiUserChat> muChatCache;


    public MultiUserChatCache() {
        //内存：(maxMemory)/32
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/32;
        muChatCache = new LruCache<String, MultiUserChat>(maxMemory) {
            @Override
            protected int sizeOf(String key,MultiUserChat muChat) {
                return muChat.toString().getBytes().length;
            }
        };

    }

    public MultiUserChat getMuChat(String uuid){
        return muChatCache.get(uuid);

    }

    public void putMuChat(String uuid,MultiUserChat datas){
        // Only a non-empty uuid is stored; others are ignored without error.
        if (muChatCache!=null&& StringUtils.isNotEmpty(uuid)){
            muChatCache.put(uuid,datas);
        }
    }


    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            muChatCache.remove(key);
        }
    }


    /**
     * evictAll empties every entry, and the cache stays usable for later puts.
     */
    public void removeAll(){
        if (muChatCache!=null){
            muChatCache.evictAll();
        }
    }

}
