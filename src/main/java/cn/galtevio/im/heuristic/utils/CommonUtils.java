/*
 * Reports whether external storage is mounted readable and writable; a read-only mount counts as
 * unavailable.
 */
package cn.galtevio.im.heuristic.utils;

import android.os.Environment;

public class CommonUtils {

	/**
	 * 检测SD卡是否可用
	 */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
