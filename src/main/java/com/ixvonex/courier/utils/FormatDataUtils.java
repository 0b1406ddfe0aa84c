/*
 * Two formatters: an MD5 hex digest of a string's UTF-8 bytes, and cents shown as yuan.
 */
package com.ixvonex.courier.utils;

import java.security.MessageDigest;

/**
 * 数据格式化
 */
public class FormatDataUtils {
	/**
	 * 密码的MD5，32位小写十六进制，服务器保存的就是这种形式
	 */
	public static String formatMD5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The mask turns the signed byte into 0..255, and %02x pads it to two digits, so the
			// bytes -1 and 10 print as ff and 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 金额以分为单位，显示为元，例如1500显示为"15.0"
	 */
	public static String formatMoneyToShow(int money) {
		return String.valueOf(money / 100f);
	}
}
