/*
 * Returns a JSON string holding the device's ANDROID_ID; if putting it fails, the object stays
 * empty and "{}" is returned.
 */
package com.ixvonex.courier.utils;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * 设备信息，用于统计时识别设备
 */
public class UmengDeviceID {
	public static String getDeviceInfo(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
		}
		return json.toString();
	}
}
