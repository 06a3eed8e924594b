/*
 * Returns the MD5 digest of a string or byte array as 32 lowercase hex characters, or null if the
 * MD5 algorithm is unavailable.
 */
package com.dorberex.plugin.api.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
	private static String md5Hex(String s) {
		String str = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on devices with different defaults.
			md.update(s.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			// 将每个字节转换成16进制的字符
			for (int i = 0; i < digest.length; i++) {
				int intTmp = digest[i];
				// 获取字节的低八位有效值
				if (intTmp < 0)
					intTmp = intTmp + 256;
				// 小于0F的数需要在前面补0
				if (intTmp < 16)
					sb.append("0");
				sb.append(Integer.toHexString(intTmp));
			}
			str = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Works like the String overload but hashes the bytes exactly as given, with no charset
	 * conversion.
	 */
	private static String md5Hex(byte[] bytes) {
		String str = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			// 将每个字节转换成16进制的字符
			for (int i = 0; i < digest.length; i++) {
				int intTmp = digest[i];
				// 获取字节的低八位有效值
				if (intTmp < 0)
					intTmp = intTmp + 256;
				// 小于0F的数需要在前面补0
				if (intTmp < 16)
					sb.append("0");
				sb.append(Integer.toHexString(intTmp));
			}
			str = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * The public entry points only delegate to the private md5Hex overload with the matching
	 * argument type.
	 */
	public static String md5(String s) {
		return md5Hex(s);
	}

	public static String md5(byte[] bytes) {
		return md5Hex(bytes);
	}

}
