package com.gallatro.mis.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具
 */
public class StringUtil {

	/***
	 * MD5 digest of the UTF-8 bytes, as 32 lower-case hex digits
	 * **/
	public static String getMD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Pads each byte to two digits (10 becomes "0a") and prints negative bytes unsigned
			// (-1 becomes "ff").
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
