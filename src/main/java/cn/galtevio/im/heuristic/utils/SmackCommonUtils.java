/*
 * Converts voice files to single-line Base64 text and writes decoded Base64 back to .amr files
 * under a fixed voice folder.
 */
package cn.galtevio.im.heuristic.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 语音消息的文件与Base64文本互转（消息体 <voice_YY>|$|Base64|$|文件名|$|时长）
 */
public class SmackCommonUtils {
	private static final String VOICE_PATH = "/sdcard/LIM/voice/";

	/**
	 * 文件内容转为Base64文本
	 * 
	 * @param filePath 文件路径
	 * @return 读取失败返回null
	 */
	public static String GetImageStr(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			// available() is used as the file size; the loop reads until the array is full or the
			// stream ends.
			byte[] data = new byte[in.available()];
			int offset = 0;
			int len;
			while (offset < data.length && (len = in.read(data, offset, data.length - offset)) != -1) {
				offset += len;
			}
			// Encodes only the bytes actually read, and NO_WRAP keeps the text on one line with no
			// newline.
			return Base64.encodeToString(data, 0, offset, Base64.NO_WRAP);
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

	/**
	 * Base64文本还原为语音文件 /sdcard/LIM/voice/文件名.amr
	 * 
	 * @param strBase64 Base64文本
	 * @param fileName 文件名（不含扩展名）
	 * @return 文件路径，写入失败返回null
	 */
	public static String GenerateVoic(String strBase64, String fileName) {
		File dir = new File(VOICE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The same name gives the same path, so an existing file is overwritten.
		String path = VOICE_PATH + fileName + ".amr";
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(Base64.decode(strBase64, Base64.DEFAULT));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Deletes a partly written file so a failed write leaves nothing behind.
			new File(path).delete();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}
}
