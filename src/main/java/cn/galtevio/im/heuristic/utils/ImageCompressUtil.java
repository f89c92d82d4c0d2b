/*
 * Shrinks an image file so that its longer side is at most 1280 pixels. It saves the result as a
 * JPEG file under /sdcard/LIM/temp/ and returns that file, or null if writing fails.
 */
package cn.galtevio.im.heuristic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 压缩图片
 * 
 */
public class ImageCompressUtil {

	/**
	 * 压缩原图，使长边不超过1280，并保存为jpg
	 * 
	 * @param imagePath
	 * @return
	 */
	public static File getSmallImageFile(String imagePath, String fileName) {
		// The first decode reads only the dimensions, so no pixel memory is used before the sample
		// size is chosen.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options); // 此时返回bm为空
		options.inJustDecodeBounds = false;

		int width = options.outWidth;
		int height = options.outHeight;
		int w = 1280;
		int h = 1280;

		double realW = width;
		double realH = height;
		int scale = 1;
		// Example: for 3000x2000, scale is 3000/1280 = 2 with integer division, realH is
		// 2000/3000*1280 ≈ 853, and realW is 1280. A 500x400 image fails both tests and keeps
		// scale 1 and its own size.
		if (width > height && width > w) {
			scale = width / w;
			realH = realH / realW * h;
			realW = w;
		} else if (width <= height && height > w) {
			scale = height / h;
			realW = realW / realH * w;
			realH = h;
		}

		options.inSampleSize = scale;

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		// The sampled decode is about 1500x1000, and extractThumbnail scales it to 1280x853.
		// OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
		Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) realW,
				(int) realH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		File smallImageDir = new File("/sdcard/LIM/temp/");
		if (!smallImageDir.exists()) {
			smallImageDir.mkdirs();
		}
		try {
			// The name is always fileName plus ".jpg", so a second call with the same name
			// overwrites the earlier file.
			File file = new File("/sdcard/LIM/temp/" + fileName + "." + "jpg");
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();

			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
