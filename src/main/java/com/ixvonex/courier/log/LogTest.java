/*
 * Writes each given string to the Android verbose log under one fixed tag.
 */
package com.ixvonex.courier.log;

import android.util.Log;

public class LogTest {
	private static  String logname="logtest";
	public static void logprint(String logString){
		Log.v(logname, logString);
	}
}
