/*
 * Reads and writes strings in the private preferences file named by CONFIG_NAME, which every call
 * opens by that name.
 */
package com.ixvonex.courier.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置的读写，所有值存在同一个SharedPreferences文件中
 */
public class SharedPreferencesUtils {
	private static final String CONFIG_NAME = "config";

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// commit writes before it returns, so a read right after sees the value.
		sp.edit().putString(key, value).commit();
	}
}
