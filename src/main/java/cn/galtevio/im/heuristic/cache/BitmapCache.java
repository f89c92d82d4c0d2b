/*
 * Keeps decoded Bitmaps in memory under string keys, in an LRU cache whose cap is one eighth of
 * the heap limit and whose entries are weighed by their pixel byte count. Once the total passes
 * the cap, the least recently used images are dropped. getInstance hands out one lazily created
 * shared instance.
 */
package cn.galtevio.im.heuristic.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private LruCache<String,Bitmap> mCache;

    public BitmapCache(){

        /**
         * 1.创建并初始化LruCache
         * 2.实现sizeOf接口。
         * 返回每一个条目的大小，默认1；
         */
        int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
        mCache = new LruCache<String,Bitmap>(maxMemory){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighing by getByteCount keeps the cap in the same unit as maxMemory, namely
                // bytes.
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String key){
        return mCache.get(key);
    }

    public void putBitmap(String key,Bitmap bitmap){
        // Null keys or bitmaps are skipped because LruCache rejects null keys and values.
        if (key!=null&&bitmap!=null){
            mCache.put(key,bitmap);
        }
    }

    public void remove(String key){
        if (key!=null){
            mCache.remove(key);
        }
    }

    private static BitmapCache bitmapCache;
    public static BitmapCache getInstance(){
        if (bitmapCache==null){
            bitmapCache =  new BitmapCache();
        }
        return bitmapCache;
    }

}
