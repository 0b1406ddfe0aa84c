/*
 * Reacts to broadcasts by reading an int "action" extra and, for one action code, starting
 * HomeActivity; every other code is ignored.
 */
package com.ixvonex.courier.sys.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvonex.courier.ui.activity.HomeActivity;

public class MyPushReceiver extends BroadcastReceiver{
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Bundle extras = intent.getExtras();
		switch (extras.getInt("action")) {

		// a push message arrived: bring the home screen up
		case 10001: {
			Intent homeIntent = new Intent();
			homeIntent.setClass(context, HomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and closes the activities
			// above it instead of stacking a new one.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is needed because a receiver's context is not an Activity.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(homeIntent);

			break;
		}

		default:
			break;
		}
	}

}
