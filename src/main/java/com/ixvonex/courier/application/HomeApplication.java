/*
 * Android application object that stores itself in a static field for global access and passes
 * itself to MyPostThread.initHTTPS at start-up. It also holds one refresh listener and forwards
 * objects to it through getCallBackRefresh.
 */
package com.ixvonex.courier.application;

import android.app.Application;

import com.ixvonex.courier.inter.ICallBackRefresh;
import com.ixvonex.courier.inter.IGetCallBackRefresh;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.utils.MyPostThread;

public class HomeApplication extends Application implements IGetCallBackRefresh {
	private	static HomeApplication instance;
	private ICallBackRefresh callBackRefresh;
	/**
	 * Returns the stored instance; a new object is constructed here only when nothing has been
	 * stored yet, and onCreate overwrites the field with the running application.
	 */
	public static HomeApplication getInstance()
	{
		if(instance == null)
		{
			instance = new HomeApplication();
		}
		return instance;
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		instance = this;
		MyPostThread.initHTTPS(this);
	}
	
	/**
	 * Only one listener is held, so each call replaces the previous one; passing null stops
	 * forwarding.
	 */
	public void setCallBack(ICallBackRefresh call)
	{
		this.callBackRefresh = call;
	}

	@Override
	public Object getCallBackRefresh(Object obj) {
		LogTest.logprint("Application中的回调执行了");
		if(callBackRefresh != null)
		{
			callBackRefresh.callBackRefresh(obj);
		}
		
		return obj;
	}

}
