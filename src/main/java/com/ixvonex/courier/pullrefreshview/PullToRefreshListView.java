/*
 * Gives PullToRefreshBase a plain ListView, which is both the view shown and the list whose scroll
 * position decides whether a pull may start.
 */
package com.ixvonex.courier.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可上下拉刷新的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected AbsListView getScrollingList() {
		return getRefreshableView();
	}
}
