/*
 * Stacks the header, the refreshable view and the footer vertically, with both loading layouts at
 * height 0, and turns vertical drags into changes of their height. A drag is claimed once it
 * passes the touch slop at the matching end of the list. pull then sizes the header or footer and
 * sets its state. On release, a layout in RELEASE_TO_REFRESH starts refreshing and calls the
 * listener, which must later call onPullDownRefreshComplete or onPullUpRefreshComplete to collapse
 * it. While either layout is refreshing, no new drag starts.
 */
package com.ixvonex.courier.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.ixvonex.courier.pullrefreshview.ILoadingLayout.State;

/**
 * 上下拉刷新的容器：头部布局、可刷新的视图、尾部布局自上而下排列。
 * 在列表顶部下拉出头部，拉过头部高度松开即刷新；允许加载时，在列表底部上拉出尾部，拉过尾部高度松开即加载更多。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		/**
		 * 下拉松手后刷新
		 */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/**
		 * 上拉松手后加载更多
		 */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 手指移动的距离是拉出距离的这么多倍 */
	private static final float OFFSET_RADIO = 2.0f;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled = false;
	private int mTouchSlop;
	/**
	 * This is the Y of the last ACTION_DOWN; every drag distance is measured from it, not from the
	 * previous move.
	 */
	private float mDownY;
	private boolean mIsBeingDragged = false;
	private boolean mIsPullingDown;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		mRefreshableView = createRefreshableView(context);
		// The header and footer start at height 0 and the list takes the rest through weight 1, so
		// a pull only grows a loading layout while the list shrinks to fit.
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * 判断是否到顶、到底所用的列表
	 */
	protected abstract AbsListView getScrollingList();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void onPullDownRefreshComplete() {
		reset(mHeaderLayout);
	}

	public void onPullUpRefreshComplete() {
		reset(mFooterLayout);
	}

	/**
	 * 不用手势，直接开始下拉刷新
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		// After delayMillis on the main thread, this opens the header at full height and calls
		// onPullDownToRefresh, just as a release would.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing(true);
			}
		}, delayMillis);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mIsBeingDragged = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			checkDrag(ev.getY() - mDownY);
		}
		// Once a drag starts, returning true takes the rest of the gesture away from the list, and
		// it then arrives in onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Returning true for the down event is what makes the later moves of the gesture reach
			// this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			checkDrag(ev.getY() - mDownY);
			if (mIsBeingDragged) {
				// The distance is halved: a finger 240 px below the down point opens the layout
				// 120 px. With a 100 px content height that is past the content, so the state
				// becomes RELEASE_TO_REFRESH.
				pull((ev.getY() - mDownY) / OFFSET_RADIO);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				LoadingLayout layout = mIsPullingDown ? mHeaderLayout : mFooterLayout;
				// Released past the content height, the layout refreshes; released short of it,
				// the layout collapses to 0.
				if (layout.getState() == State.RELEASE_TO_REFRESH) {
					startRefreshing(mIsPullingDown);
				} else {
					reset(layout);
				}
			}
			return true;
		}
		return false;
	}

	private void checkDrag(float deltaY) {
		// No new drag starts while one is under way, while the move is within the slop, or while
		// either layout is refreshing, so one refresh cannot be pulled twice.
		if (mIsBeingDragged || Math.abs(deltaY) <= mTouchSlop
				|| mHeaderLayout.getState() == State.REFRESHING || mFooterLayout.getState() == State.REFRESHING) {
			return;
		}
		if (deltaY > 0 && isReadyForPullDown()) {
			mIsBeingDragged = true;
			mIsPullingDown = true;
		} else if (deltaY < 0 && mPullLoadEnabled && isReadyForPullUp()) {
			mIsBeingDragged = true;
			mIsPullingDown = false;
			mFooterLayout.setVisibility(View.VISIBLE);
		}
	}

	private void pull(float offset) {
		LoadingLayout layout = mIsPullingDown ? mHeaderLayout : mFooterLayout;
		// Pulling back past the down point clamps the height to 0 instead of going negative.
		int height = (int) Math.max(0, mIsPullingDown ? offset : -offset);
		setLayoutHeight(layout, height);
		layout.onPull(height / (float) layout.getContentSize());
		// The test is strictly greater, so a pull to exactly the content height is still
		// PULL_TO_REFRESH.
		layout.setState(height > layout.getContentSize() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
	}

	private void startRefreshing(boolean pullDown) {
		LoadingLayout layout = pullDown ? mHeaderLayout : mFooterLayout;
		layout.setVisibility(View.VISIBLE);
		layout.setState(State.REFRESHING);
		layout.onPull(1f);
		// The layout is held open at its content height while refreshing, until a complete method
		// brings it back to 0.
		setLayoutHeight(layout, layout.getContentSize());
		if (mRefreshListener != null) {
			if (pullDown) {
				mRefreshListener.onPullDownToRefresh(this);
			} else {
				mRefreshListener.onPullUpToRefresh(this);
			}
		}
	}

	private void reset(LoadingLayout layout) {
		layout.setState(State.RESET);
		setLayoutHeight(layout, 0);
	}

	private void setLayoutHeight(View view, int height) {
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	private boolean isReadyForPullDown() {
		AbsListView list = getScrollingList();
		// An empty list counts as being at the top, and also at the bottom, so both pulls are
		// allowed.
		if (list.getCount() == 0) {
			return true;
		}
		// The list is at the top only when the first item is shown and its top is not above the
		// list's top padding.
		return list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isReadyForPullUp() {
		AbsListView list = getScrollingList();
		int count = list.getCount();
		if (count == 0) {
			return true;
		}
		int last = list.getLastVisiblePosition();
		// The last item's child index is its position minus the first visible position: with
		// positions 10 to 15 shown, position 15 is child 5.
		return last == count - 1
				&& list.getChildAt(last - list.getFirstVisiblePosition()).getBottom() <= list.getHeight();
	}
}
