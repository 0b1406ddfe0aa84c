/*
 * Checks a mobile number against one pattern; null gives false.
 */
package com.ixvonex.courier.utils;

/**
 * 手机号校验
 */
public class PhoneUtils {
	/**
	 * 11位，以1开头，第二位为3到9
	 */
	public static boolean isMobilePhone(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}
}
