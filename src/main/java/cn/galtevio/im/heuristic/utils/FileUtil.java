/*
 * Handles image files under one directory on external storage, and also deletes directories and
 * formats file sizes. Instances are tied to a directory path. saveBitmap writes bitmaps there, and
 * the existence checks create the directory when needed. putImgCache links the in-memory
 * BitmapCache, the disk copy and HTTPService: it fills the cache from disk when the file exists
 * and otherwise downloads the image, then caches and saves it.
 */
package cn.galtevio.im.heuristic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.galtevio.im.heuristic.cache.BitmapCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * 文件操作类
 * 
 */
public class FileUtil {
	private static final String TAG = FileUtil.class.getSimpleName();
	/**
	 * This is the directory where bitmaps are read and written. putImgCache appends file names to
	 * it with no separator, so it should end with one.
	 */
	private String local_image_path;

	public FileUtil(Context context, String filepath) {
		super();
		this.local_image_path = filepath;
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Nothing is written unless external storage is mounted and a bitmap is given. I/O errors are
	 * only logged.
	 */
	public void saveBitmap(String fileName, Bitmap bm) {
		if (!isExternalStorageWritable()) {
			Log.i(TAG, "SD卡不可用，保存失败");
			return;
		}
		if (bm == null) {
			return;
		}

		FileOutputStream out;
		try {
			File file = new File(local_image_path, fileName);
			out = new FileOutputStream(file);
			// The format depends on the name containing "png" or "PNG" anywhere, not only at the
			// end. For example, "a.png.jpg" is saved as PNG. Quality 100 is the highest JPEG
			// setting.
			if (fileName.indexOf("png") != -1 || fileName.indexOf("PNG") != -1) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG, e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * The directory is created if it is missing, so callers can build file paths from the result
	 * right away.
	 */
	public String getAbsolutePath() {
		File f = new File(local_image_path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return local_image_path;
	}

	public boolean isBitmapExists(String fileName) {
		File f = new File(local_image_path);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(f, fileName);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 删除文件夹及其内文件
	 * 
	 * @param dir
	 * @return
	 */
	public static boolean deleteDirectory(String dir) {
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		// If the path does not exist or is a plain file, the method returns false without deleting
		// anything.
		File dirFile = new File(dir);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Files and subdirectories are deleted depth first. The first failure stops the loop,
		// which leaves the entries already removed gone and the rest in place.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = files[i].delete();
				if (!flag)
					break;
			}
			// 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;

		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	// 头像缓存
	public static void putImgCache(String imgUrl, BitmapCache mBitmapCache,
			FileUtil mFileUtil, String path) {
		// Work starts only for a URL that is not yet cached and has a '/' in it, because the file
		// name is taken from after the last '/'.
		if (mBitmapCache.getBitmap(imgUrl) == null
				&& StringUtils.isNotEmpty(imgUrl) && imgUrl.contains("/")) {
			String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);

			if (fileName.endsWith(";")) {
				fileName = fileName.substring(0, fileName.lastIndexOf(";"));
			}

			String file_absolute_name = mFileUtil.getAbsolutePath() + fileName;

			// The existence check uses path, while the decode reads from mFileUtil's directory, so
			// both must name the same folder.
			if (isBitmapExists(fileName, path)) {
				Bitmap filebitmap = BitmapFactory.decodeFile(file_absolute_name);
				mBitmapCache.putBitmap(imgUrl, filebitmap);
			} else {

				try {
					InputStream bm = HTTPService.getInstance().getStream(imgUrl);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(bm, null, options);

					options.inSampleSize = 1;

					// The bounds-only decode uses up the stream, so a fresh stream is opened for
					// the real decode.
					bm.close();

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					bm = HTTPService.getInstance().getStream(imgUrl);
					Bitmap bitmap = BitmapFactory.decodeStream(bm, null,
							options);
					bm.close();
					// A bitmap is cached and written to disk only when decoding succeeds. Any
					// network or decode error is printed and leaves the cache unchanged.
					if (bitmap != null) {
						mBitmapCache.putBitmap(imgUrl, bitmap);
						mFileUtil.saveBitmap(fileName, bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * This works like the instance check but takes the directory as an argument. It creates that
	 * directory if it is missing.
	 */
	public static boolean isBitmapExists(String fileName, String _path) {
		File f = new File(_path);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(f, fileName);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = 1;

		int height = options.outHeight;
		int width = options.outWidth;

		if (height > maxNumOfPixels || width > minSideLength) {
			while (height / initialSize > maxNumOfPixels
					&& width / initialSize > minSideLength) {
				initialSize *= 2;
			}
		}
		Log.i("inSampleSize", initialSize + "");
		return initialSize;
	}

	/**
	 * 文件大小转换为可读文字，如 2048 -> "2.0 KB"
	 * 
	 * @param size 字节数
	 * @return
	 */
	public static String convertFileSize(long size) {
		// The thresholds are binary: 1536 gives "1.5 KB", and 1023 gives "1023 B". String.format
		// uses the default locale, so the decimal mark can differ between devices.
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		if (size >= gb) {
			return String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			return String.format("%.1f MB", (float) size / mb);
		} else if (size >= kb) {
			return String.format("%.1f KB", (float) size / kb);
		} else {
			return size + " B";
		}
	}
}
