/*
 * Caches lists of PublisherCardBean keyed by a tel string in an LRU cache capped at one
 * thirty-second of the heap limit. Each list is weighed by the byte length of its toString text.
 * Callers reach one lazily created instance through getInstance, store lists with putHomeCard, and
 * read them with getHomeCard. A read returns null for a tel never stored or already evicted.
 */
package cn.galtevio.im.heuristic.cache;

import android.support.v4.util.LruCache;

import cn.galtevio.im.heuristic.bean.PublisherCardBean;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 名片信
 */

public class HomeCardBeanCache {

    private LruCache<String, List<PublisherCardBean>> homeCardCache;


    public HomeCardBeanCache() {
        //内存：(maxMemory)/32
        int maxMemory = ((int) Runtime.getRuntime().maxMemory())/32;
        homeCardCache = new LruCache<String, List<PublisherCardBean>>(maxMemory) {
            @Override
            protected int sizeOf(String key, List<PublisherCardBean> homeCardBeans) {
                return homeCardBeans.toString().getBytes().length;
            }
        };

    }

    public List<PublisherCardBean> getHomeCard(String tel){
        return homeCardCache.get(tel);

    }

    public void putHomeCard(String tel,List<PublisherCardBean> datas){
        // A null or empty tel is ignored, so nothing is cached without a key.
        if (homeCardCache!=null&&StringUtils.isNotEmpty(tel)){
            homeCardCache.put(tel,datas);
        }
    }


    public void remove(String key){
        if (StringUtils.isNotEmpty(key)){
            homeCardCache.remove(key);
        }
    }

        private static HomeCardBeanCache homeCardBeanCache;
        public static HomeCardBeanCache getInstance(){
            if (homeCardBeanCache==null){
                homeCardBeanCache = new HomeCardBeanCache();
            }
            return homeCardBeanCache;
        }

}
