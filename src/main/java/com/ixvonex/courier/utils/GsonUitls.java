package com.ixvonex.courier.utils;

import com.google.gson.Gson;

/**
 * json转换为javabean
 */
public class GsonUitls {
	public static <T> T json2Bean(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}
}
