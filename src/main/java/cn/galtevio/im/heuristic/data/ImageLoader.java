/*
 * Returns bitmaps for image URLs, trying a memory cache, then a file in the image directory named
 * after the URL's last path segment, and otherwise queuing a download and returning null. A
 * download decodes avatars at full size and conversation images scaled down. It stores the result
 * in both caches and hands it to the callback through a Handler bound to the thread that called
 * loadImage. Callers must treat null as "pending" and update the view from the callback.
 */
package cn.galtevio.im.heuristic.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.galtevio.im.heuristic.cache.BitmapCache;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.HTTPService;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器，带内存和文件缓存
 */

public class ImageLoader {
    /**
     * Caps concurrent downloads at five; further requests wait in the pool's queue.
     */
    private static final int MAX_THREAD_NUM = 5;
    private ExecutorService threadPools = null;
    private BitmapCache bitmapCache = new BitmapCache();
    private FileUtil fileUtil;

    public ImageLoader(Context context) {
        fileUtil = new FileUtil(context, "/sdcard/LIM/img/");
        threadPools = Executors.newFixedThreadPool(MAX_THREAD_NUM);
    }

    /**
     * 加载图片
     * @param imageUrl 图片url
     * @param imgType 图片类型
     *  0:头像
     *  1:会话图片
     * @param imageDownloadedCallBack 加载完成之后回调
     * @return 不为空则表示加载完成，若为空说明还在下载
     */
    public Bitmap loadImage(final ImageView imageView,final String imageUrl,final int imgType, final ImageDownloadedCallBack imageDownloadedCallBack) {
        Log.i("LoadUserAvatar", "imageUrl: "+imageUrl);
        if (imageUrl == null) {
            return null;
        }
        final String imagename = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
        final String filepath = fileUtil.getAbsolutePath()+imagename;
        Log.i("LoadUserAvatar", "filepath: "+filepath);
        Bitmap bitmap = bitmapCache.getBitmap(imageUrl);
        if (bitmap != null) {
            /**
             * 在内存缓存中，则返回Bitmap对象
             */
            Log.i("LoadUserAvatar", "image exists in memory");
            return bitmap;
        } else {
            // A file hit is decoded on the calling thread and promoted into the memory cache so
            // the next call skips the disk.
            if (fileUtil.isBitmapExists(imagename)) {
                /**
                 * 在文件中则返回Bitmap对象
                 */
                Log.i("LoadUserAvatar", "image exists in file:"+imagename);
                bitmap = BitmapFactory.decodeFile(filepath);
                bitmapCache.putBitmap(imageUrl, bitmap);
                return bitmap;
            } else {
                // Reached only after both caches miss; an empty URL returns null without starting
                // a download.
                if (imageUrl == null || imageUrl.equals("")) {
                    return null;
                }
                /**
                 * 在内存和文件中都不存在该Bitmap对象，则开启一个线程去下载该图片，再返回空
                 */
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message code 1 is sent only after a successful decode; failed downloads
                        // never reach the callback.
                        if (msg.what == 1) {
                            if (imageDownloadedCallBack != null) {
                                Bitmap bitmap = (Bitmap) msg.obj;
                                /**
                                 * 回调
                                 */
                                imageDownloadedCallBack.onImageDownloaded(imageView, bitmap);
                            }
                        }
                    }

                };
                // The pool runs this object only as a Runnable; no separate thread is started.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Log.i("TopicImageLoader", Thread.currentThread().getName() + " is running");
                        // Bounds are 256x128 unless imgType is 1 (800x600); they matter only for
                        // types other than 0.
                        int imgWidth = 256;
                        int imgHeight = 128;
                        if (imgType == 1){
                            imgWidth = 800;
                            imgHeight = 600;
                        }
                        InputStream inputStream = null;
                        try {
                            inputStream = HTTPService.getInstance().getStream(imageUrl);

                            Bitmap b = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Avatars (type 0) skip the size probe and decode at full size.
                            if (imgType == 0){
                                options.inSampleSize = 1;
                            }else {
                                // 如果只是要获取图片大小，可以把BitmapFactory.Options的inJustDecodeBounds设置为true
                                options.inJustDecodeBounds = true;
                                // The bounds-only pass consumes the stream, so it is closed and
                                // the URL fetched again, which means two HTTP requests per scaled
                                // image.
                                BitmapFactory.decodeStream(inputStream, null, options);
                                // 计算图片的缩放值
                                options.inSampleSize = computeInitialSampleSize(options, imgWidth, imgHeight);
                                inputStream.close();
                                options.inJustDecodeBounds = false;
                                inputStream = HTTPService.getInstance().getStream(imageUrl);
                            }

                            b = BitmapFactory.decodeStream(inputStream, null, options);

                            // A null decode caches nothing and sends no message.
                            if (b!= null){
                                bitmapCache.putBitmap(imageUrl, b);
                                fileUtil.saveBitmap(imagename, b);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = b;
                                handler.sendMessage(msg);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                threadPools.execute(t);
            }
        }
        return null;
    }


    /*
 * 计算缩放倍数
 */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the factor while both scaled sides still exceed the bounds: 3200x2400 against
        // 800x600 goes 1, 2, 4 and stops at 4 because 800 is not above 800. If only one side is
        // too large, such as 1000x500, the loop stops at once and returns 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算实际的缩放比例，宽高都超出时继续缩小
            while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
                inSampleSize = inSampleSize * 2;
            }
        }
        Log.i("inSampleSize", ""+inSampleSize);
        return inSampleSize;
    }




    /**
     * 回调接口
     */
    public interface ImageDownloadedCallBack {
        public void onImageDownloaded(ImageView imageView, Bitmap bitmap);
    }
}
