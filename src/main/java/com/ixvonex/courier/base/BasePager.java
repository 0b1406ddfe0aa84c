package com.ixvonex.courier.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Base for pages that build their root view and load their data as soon as they are constructed,
 * and that receive activity results through AcceptResult.
 */
public abstract class BasePager {
	public View view;
	public Context ct;
	/**
	 * initView and initData run inside this constructor, before any subclass field initializers,
	 * so those fields are not yet set when the two methods execute.
	 */
	public BasePager(Context ct)
	{
		this.ct = ct;
		view =initView();
		initData();
		
	}
	public View getRootView()
	{
		return view;
	}
	public abstract View initView() ;
	public abstract void initData() ;
	public abstract void  AcceptResult(int requestCode, Intent data);
}
