/*
 * Encrypts strings with DES and wraps the result in Base64 text, and reverses both steps.
 * Endes_64Code and Dedes_64Code are the string entry points, and Encrytor and Decryptor do the
 * cipher work. All calls share one Cipher object that is created when the class loads. Each call
 * re-initialises it with the given key before use.
 */
package cn.galtevio.im.heuristic.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class DES_BASE64_Encoder {
	
	/**
	 * There is one Cipher for the whole class. A failure in the static block leaves it null, and
	 * every later call then throws.
	 */
	private static Cipher cipher = null;

	static {
		try {

			cipher = Cipher.getInstance("DES");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加密的方法
	 * 
	 * @param message
	 * @param key
	 * @return
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] Encrytor(String message, String key)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		// DES needs at least 8 key bytes, so a shorter key makes init throw InvalidKeyException.
		// The key is turned into bytes with the platform default charset.
		SecretKeySpec sK = new SecretKeySpec(key.getBytes(), "DES");
		cipher.init(Cipher.ENCRYPT_MODE, sK);
		byte[] data = null;

		try {
			// The plaintext is encoded as UTF-8 before encryption. If that encoding fails, data
			// stays null and null is returned.
			data = cipher.doFinal(message.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * 解密的方法
	 * 
	 * @param message
	 * @param key
	 * @return
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String Decryptor(byte[] message, String key)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "DES");

		cipher.init(Cipher.DECRYPT_MODE, sk);

		// The decrypted bytes are decoded with the platform default charset.
		String reuslt = new String(cipher.doFinal(message));

		return reuslt;
	}

	/**
	 * 先进行加密，然后进行base64编码
	 * 
	 * @param message
	 * @param key
	 * @return
	 */
	public static String Endes_64Code(String message, String key) {

		String rs = null;

		// A null or empty message skips encryption and returns null. Any cipher or key error is
		// printed, and the result is also null.
		if (StringUtils.isNotEmpty(message)) {
			try {
				byte[] enc = Base64.encodeBase64(Encrytor(message, key));
				rs = new String(enc, "utf-8");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return rs;
	}

	/**
	 * 先进行base64解码，然后进行解密；解密失败时返回原文
	 * 
	 * @param message
	 * @param key
	 * @return
	 */
	public static String Dedes_64Code(String message, String key) {

		String re = null;

		if (StringUtils.isNotEmpty(message)) {
			// The input is kept as the result first, so a failed Base64 decode or decryption hands
			// back the original message rather than null.
			re = message;
			try {
				byte[] b = message.getBytes("utf-8");
				byte[] dec = Base64.decodeBase64(b);
				re = Decryptor(dec, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return re;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) throws Exception {

		// This demo does a round trip, encrypting and then decrypting a mixed Chinese and ASCII
		// string with an 8-character key.
		String word = "卧桑吃123,dog!@#";

		String key = "32122121";

		String enc = Endes_64Code(word, key);

		String dec = Dedes_64Code(enc, key);

		System.out.println("加密后:" + enc);

		System.out.println("解密后:" + dec);
	}

}
