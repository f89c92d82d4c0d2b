/*
 * Returns avatar bitmaps from three layers in order: the shared memory cache, a file saved under
 * the avatar directory, then a download on a fixed pool of five threads. A downloaded bitmap is
 * stored in both caches and passed to the caller's callback through a Handler created on the
 * thread that called loadImage. removeImgCache clears both layers for one URL, so the next load
 * downloads again.
 */
package cn.galtevio.im.heuristic.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.galtevio.im.heuristic.cache.BitmapCache;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.HTTPService;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * 头像加载器。内存缓存为所有实例共用的 BitmapCache.getInstance()（登录时预先填充），文件缓存在
 * /sdcard/LIM/avatar/
 */
public class AvatarLoader extends ImageLoader {
    private static final String AVATAR_PATH = "/sdcard/LIM/avatar/";
    /**
     * Static, so all loaders share these five worker threads, and extra downloads wait in the
     * pool's queue.
     */
    private static final ExecutorService threadPools = Executors.newFixedThreadPool(5);
    private FileUtil avatarFileUtil;

    public AvatarLoader(Context context) {
        super(context);
        avatarFileUtil = new FileUtil(context, AVATAR_PATH);
    }

    /**
     * 头像内存缓存
     */
    public BitmapCache getInstance() {
        return BitmapCache.getInstance();
    }

    /**
     * 加载头像
     * @return 不为空则表示加载完成，若为空说明还在下载，下载完成后回调
     */
    public Bitmap loadImage(final ImageView imageView, final String imageUrl, final ImageDownloadedCallBack imageDownloadedCallBack) {
        // The two caches use different keys: memory uses the full URL, files use the name from
        // getFileName.
        final String imagename = getFileName(imageUrl);
        Bitmap bitmap = getInstance().getBitmap(imageUrl);
        if (bitmap != null) {
            return bitmap;
        }
        if (avatarFileUtil.isBitmapExists(imagename)) {
            // A file hit is also put into memory, so the next call returns at the first check.
            bitmap = BitmapFactory.decodeFile(avatarFileUtil.getAbsolutePath() + imagename);
            getInstance().putBitmap(imageUrl, bitmap);
            return bitmap;
        }
        // new Handler() binds to the calling thread's Looper, so loadImage must be called on a
        // thread that has one, such as the main thread. handleMessage then runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (imageDownloadedCallBack != null) {
                    imageDownloadedCallBack.onImageDownloaded(imageView, (Bitmap) msg.obj);
                }
            }
        };
        threadPools.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = HTTPService.getInstance().getStream(imageUrl);
                    Bitmap b = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // When decoding yields null, nothing is cached and the callback is not called.
                    if (b != null) {
                        getInstance().putBitmap(imageUrl, b);
                        avatarFileUtil.saveBitmap(imagename, b);
                        handler.sendMessage(handler.obtainMessage(1, b));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // null means a download was queued and the bitmap will arrive through the callback.
        return null;
    }

    /**
     * 清除头像的内存和文件缓存，下次加载时重新下载；头像尚未取得（null 或空）时什么也不做
     */
    public void removeImgCache(String imageUrl) {
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        getInstance().remove(imageUrl);
        // File.delete returns false without throwing when the file does not exist.
        new File(avatarFileUtil.getAbsolutePath(), getFileName(imageUrl)).delete();
    }

    // 文件名为url最后一个/之后的部分，去掉末尾的;
    private static String getFileName(String imageUrl) {
        // Example: ".../avatar/u1.jpg;" gives "u1.jpg". A URL without "/" keeps the whole string,
        // because lastIndexOf returns -1 and substring then starts at 0.
        String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        if (fileName.endsWith(";")) {
            fileName = fileName.substring(0, fileName.lastIndexOf(";"));
        }
        return fileName;
    }
}
