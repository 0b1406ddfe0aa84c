/*
 * Gives PullToRefreshBase a StickyListHeadersListView, which is a wrapper, so the top and bottom
 * checks look at the list it wraps, from getWrappedList.
 */
package com.ixvonex.courier.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 可上下拉刷新、带悬停日期头的列表
 */
public class PullToRefreshStickyListView extends PullToRefreshBase<StickyListHeadersListView> {

	public PullToRefreshStickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context) {
		return new StickyListHeadersListView(context);
	}

	@Override
	protected AbsListView getScrollingList() {
		return getRefreshableView().getWrappedList();
	}
}
