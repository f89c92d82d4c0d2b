/*
 * Bitmap helpers: each decode first reads only the image bounds, picks a sample size from them,
 * and then decodes the reduced image.
 */
package cn.galtevio.im.heuristic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：缩略图、压缩图、保存
 */
public class ImageUtils {

	/**
	 * 生成指定宽高的缩略图（按比例采样后居中裁剪）
	 */
	public Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		// The smaller of the two ratios keeps both sides at least as large as the target:
		// 4000x3000 into 200x200 gives min(20, 15) = 15, which the decoder rounds down to a power
		// of two, 8, giving 500x375 before the centre crop.
		int beWidth = options.outWidth / width;
		int beHeight = options.outHeight / height;
		int be = Math.min(beWidth, beHeight);
		// A target larger than the image gives 0; a sample size of 1 decodes at full size.
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 按比例采样压缩图片，使宽高不超过 width x height
	 */
	public Bitmap getimage(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		int be = 1;
		// Doubles until both sides fit: 4000x3000 into 800x800 goes 1, 2, 4, 8 and ends at
		// 500x375.
		while (options.outWidth / be > width || options.outHeight / be > height) {
			be *= 2;
		}
		options.inSampleSize = be;
		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * 保存为jpg文件 dir/fileName
	 */
	public void saveFile(Bitmap bitmap, String dir, String fileName) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(new File(dirFile, fileName)));
			// Quality 100 keeps the most detail and makes the largest file; an existing file with
			// that name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取本地图片
	 * 
	 * @param path 文件路径
	 * @return 文件不存在或读取失败返回null
	 */
	public static Bitmap getLoacalBitmap(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			// decodeStream returns null for data that is not an image; a missing file returns null
			// through FileNotFoundException.
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
