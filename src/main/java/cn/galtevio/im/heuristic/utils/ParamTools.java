package cn.galtevio.im.heuristic.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 请求参数签名工具
 */
public class ParamTools {

	/**
	 * 签名: 发送的参数串与 KEY 拼接后的 MD5 (十六进制小写), 服务端以同样方式校验
	 * @param paramValues 原样发送的参数串
	 */
	public static String getdigest(String paramValues) {
		return DigestUtils.md5Hex(paramValues + ConfigParam.KEY);
	}
}
