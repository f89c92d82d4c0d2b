/*
 * Reads one value from a properties file found on the class path and returns it re-decoded as
 * GB2312 text. Any failure is printed and turned into a null return.
 */
package cn.galtevio.im.heuristic.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取配置文件类
 *
 */
public class Config {
	/**
	 * 读取配置文件
	 * @param path 配置文件的路径
	 * @param key  配置项的key
	 * @return 获取到的value
	 */
	public static String getConfig(String path,String key){
		InputStream in = null;
		try{
			Properties properties=new Properties();
			in = Config.class.getClassLoader().getResourceAsStream(path);
			// Properties.load(InputStream) reads the bytes as ISO 8859-1. Turning the value back
			// into those raw bytes and decoding them as GB2312 recovers Chinese text stored in
			// that encoding.
			properties.load(in);
			// A missing key leaves content null. The next line then throws, and the catch returns
			// null.
			String content= (String) properties.get(key);
			return new String(content.getBytes("ISO8859-1"),"gb2312");
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
