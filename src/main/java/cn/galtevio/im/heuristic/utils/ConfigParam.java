/*
 * Holds server, upload, XMPP and key settings. All of them are read once, when the class is first
 * loaded, from two properties files on the class path through Config.getConfig.
 */
package cn.galtevio.im.heuristic.utils;

/**
 * 
 * 公共业务参数获取类
 *
 */
public class ConfigParam {
	public static String SERVER_HOST = Config.getConfig("assets/config/sysconfig.properties", "URL_HOST");

	public static String VERSION_UPDATE_URL = Config.getConfig("assets/config/sysconfig.properties", "URL_VERSION_UPDATE");

	public static String KEY = Config.getConfig("assets/config/sysconfig.properties", "KEY");

	/**
	 * This works only because static fields are set from top to bottom, so SERVER_HOST already
	 * holds its value here. If the host is missing, the string "null" becomes the prefix.
	 */
	public static String UPLOAD_URL = SERVER_HOST + "/upload.do";

	public static String DATA_URL = SERVER_HOST + "/requestData.do";
	
	public static String XMPP_HOST = Config.getConfig("assets/config/smack.properties", "XMPP_HOST");
	
	public static String domain = Config.getConfig("assets/config/smack.properties", "domain");
	
	/**
	 * If the port entry is missing or is not a number, parseInt throws while the class is loading,
	 * and every setting here becomes unusable.
	 */
	public static int XMPP_PORT = Integer.parseInt(Config.getConfig("assets/config/smack.properties", "XMPP_PORT"));

}
