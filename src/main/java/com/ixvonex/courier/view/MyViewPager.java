/*
 * Turns off all touch handling of ViewPager: neither method ever claims an event, so pages change
 * only through code such as setCurrentItem.
 */
package com.ixvonex.courier.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 提现页面的ViewPager：页面只由上方的支付宝/银行卡按钮切换，滑动不翻页，按钮状态始终与页面一致
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
