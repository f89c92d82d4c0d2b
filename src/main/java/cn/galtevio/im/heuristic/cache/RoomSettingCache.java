/*
 * Holds RoomSettingToggle objects keyed by a room uuid in an LRU cache with half the budget of the
 * other caches, one sixty-fourth of the heap limit. Entries are weighed by their toString byte
 * length. No shared instance is kept here.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.bean.RoomSettingToggle;

import org.apache.commons.lang.StringUtils;

//聊天室设置管理
public class RoomSettingCache {

    private LruCache<String, RoomSettingToggle> roomSettingCache;


    public RoomSettingCache() {
        //内存：(maxMemory)/64
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/64;
        roomSettingCache = new LruCache<String, RoomSettingToggle>(maxMemory) {
            @Override
            protected int sizeOf(String key, RoomSettingToggle value) {
                return value.toString().getBytes().length;
            }
        };

    }

    public RoomSettingToggle getRoomSetting(String uuid){
        return roomSettingCache.get(uuid);

    }

    public void putRoomSetting(String uuid,RoomSettingToggle datas){
        // A null or empty uuid is ignored.
        if (roomSettingCache!=null&& StringUtils.isNotEmpty(uuid)){
            roomSettingCache.put(uuid,datas);
        }
    }
    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            roomSettingCache.remove(key);
        }
    }



}
