/*
 * Caches UserInfoBean objects by uuid in an LRU cache capped at one thirty-second of the heap
 * limit, each weighed by its toString bytes. The constructor also starts a timer that empties the
 * whole cache every minute. A stored entry therefore lasts at most about one minute before callers
 * must fetch it again.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.bean.UserInfoBean;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * 用户信息缓存
 */

public class UserInfoCache {
    private LruCache<String, UserInfoBean> userCache;

    public UserInfoCache() {
        //内存：(maxMemory)/32
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/32;
        userCache = new LruCache<String, UserInfoBean>(maxMemory) {
            @Override
            protected int sizeOf(String key, UserInfoBean value) {
                return value.toString().getBytes().length;
            }
        };
        // The timer field is static, so building a new instance cancels the clearing task of any
        // earlier instance before scheduling its own.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        timer = new Timer();
        // 1*60*1000 is 60000 ms, used both as the first delay and as the repeat period.
        timer.schedule(new ClearUserInfoTask(),1*60*1000,1*60*1000);
    }

    public UserInfoBean getUserInfo(String uuid){
        return userCache.get(uuid);
    }

    public void putUserInfo(String uuid,UserInfoBean userInfoBean){
        if (userCache!=null&& StringUtils.isNotEmpty(uuid)){
            userCache.put(uuid,userInfoBean);
        }
    }

    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            userCache.remove(key);
        }
    }


    private static Timer timer;
    /**
     * As an inner class, the task clears the cache of the instance whose constructor scheduled it.
     */
    class ClearUserInfoTask extends TimerTask {
        @Override
        public void run() {
            userCache.evictAll();

        }
    }
}
