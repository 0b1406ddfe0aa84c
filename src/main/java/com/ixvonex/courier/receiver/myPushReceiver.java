/*
 * Logs each broadcast it receives and passes this receiver to the application singleton's
 * getCallBackRefresh.
 */
package com.ixvonex.courier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvonex.courier.application.HomeApplication;
import com.ixvonex.courier.log.LogTest;

public class myPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogTest.logprint("监听到了推送服务！！！");
		HomeApplication.getInstance().getCallBackRefresh(this);

	}

}
