/*
 * Parses JSON into a bean with Gson; when parsing throws JsonParseException or yields null, it
 * returns a bean parsed from an empty object instead, so callers never get null.
 */
package com.ixvonex.courier.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * json转换为javabean; 不是JSON的回复(如服务器错误页)得到一个空的bean, 其flag为null, 调用方按失败处理
 */
public class GsonUitls {
	public static <T> T json2Bean(String json, Class<T> clazz) {
		T bean = null;
		try {
			bean = new Gson().fromJson(json, clazz);
		} catch (JsonParseException e) {
		}
		return bean != null ? bean : new Gson().fromJson("{}", clazz);
	}
}
