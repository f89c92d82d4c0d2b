/*
 * Caches lists of HomeUserBean keyed by a phone-number string in an LRU cache capped at one
 * thirty-second of the heap limit. Each list is weighed by its toString byte length. When the
 * total exceeds the cap, the least recently read or written lists are evicted first. getInstance
 * returns one lazily created shared instance.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.bean.HomeUserBean;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 手机号等相关缓存管理
 */

public class HomeUserBeanCache {

    private LruCache<String, List<HomeUserBean>> homeUserCache;


    public HomeUserBeanCache() {
        //内存：(maxMemory)/32
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/32;
        homeUserCache = new LruCache<String, List<HomeUserBean>>(maxMemory) {
            @Override
            protected int sizeOf(String key, List<HomeUserBean> homeUserBeans) {
                return homeUserBeans.toString().getBytes().length;
            }
        };

    }

    public List<HomeUserBean> getHomeUser(String tel){
        return homeUserCache.get(tel);

    }

    public void putHomeUser(String tel,List<HomeUserBean> datas){
        // Empty or null tel values are dropped silently instead of being cached.
        if (homeUserCache!=null&&StringUtils.isNotEmpty(tel)){
            homeUserCache.put(tel,datas);
        }
    }
    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            homeUserCache.remove(key);
        }
    }

    private static HomeUserBeanCache homeUserBeanCache;
    public static HomeUserBeanCache getInstance(){
        if (homeUserBeanCache==null){
            homeUserBeanCache = new HomeUserBeanCache();
        }
        return homeUserBeanCache;
    }


}
