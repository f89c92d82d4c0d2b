/*
 * Computes a file's MD5 by streaming it through Commons Codec and closes the stream in every case.
 */
package cn.galtevio.im.heuristic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 大文件MD5，分块读取，不把整个文件读入内存
 */
public class BigFileMD5 {

	/**
	 * @return 32位小写十六进制MD5，读取失败返回null
	 */
	public static String getMD5(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// md5Hex reads the stream in chunks, so memory use does not grow with file size; a
			// missing file throws FileNotFoundException and yields null.
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
