/*
 * Keeps a static reference to the running Application and, once per process, passes it to
 * ApiRequestTask.init; getInstance returns null until onCreate has run.
 */
package com.ixvonex.courier.app;

import android.app.Application;

import com.ixvonex.courier.util.ApiRequestTask;

public class HomeApplication extends Application {
	
	private static HomeApplication instance;
	private static Boolean needsInit = true;
	
	public static HomeApplication getInstance(){
        return instance;
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        if(needsInit){
        	instance = this;
        	ApiRequestTask.init(this);
        	needsInit = false;
        }
    }
}
