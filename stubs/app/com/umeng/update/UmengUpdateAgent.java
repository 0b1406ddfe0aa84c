/*
 * Stand-in for Umeng's update service, which is not rebuilt here: there is no update server, so no
 * check finds an update and no push message ever announces one.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/**
	 * Empty; Umeng's agent asks its server and may prompt.
	 */
	public static void update(Context context) {
	}

	public static boolean getUpdateFromPushMessage() {
		return false;
	}

	public static void forceUpdate(Context context) {
	}
}
