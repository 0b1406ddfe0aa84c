/*
 * One view class serves as both the pull header and the load footer. The constructor flag chooses
 * the layout, the hint texts and whether there is a time label. PullToRefreshBase drives it
 * through setState, onPull and getContentSize and reads the state back to decide whether to
 * refresh or reset.
 */
package com.ixvonex.courier.pullrefreshview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvonex.courier.R;

/**
 * 下拉刷新的头部布局和上拉加载的尾部布局，按状态显示提示文字和进度条
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {
	private boolean mIsHeader;
	private View mContent;
	private TextView mHintView;
	private TextView mTimeView;
	private ProgressBar mProgressBar;
	private State mState = State.NONE;

	public LoadingLayout(Context context, boolean isHeader) {
		super(context);
		mIsHeader = isHeader;
		if (isHeader) {
			View.inflate(context, R.layout.pull_to_refresh_header, this);
			mContent = findViewById(R.id.pull_to_refresh_header_content);
			mHintView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
			mTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
			mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		} else {
			View.inflate(context, R.layout.pull_to_load_footer, this);
			mContent = findViewById(R.id.pull_to_load_footer_content);
			mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
			mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		}
		// It starts in RESET, which shows the idle hint and hides the progress bar.
		setState(State.RESET);
	}

	/**
	 * 头部显示的最后更新时间
	 */
	public void setLastUpdatedLabel(CharSequence label) {
		// Only the header has a time label; for the footer this does nothing.
		if (mTimeView != null) {
			mTimeView.setText(label);
		}
	}

	@Override
	public void setState(State state) {
		mState = state;
		mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			mHintView.setText(mIsHeader ? R.string.pull_to_refresh_header_hint_ready
					: R.string.pull_to_refresh_footer_hint_ready);
			break;
		case REFRESHING:
			mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		case NO_MORE_DATA:
			mHintView.setText(R.string.pull_to_refresh_no_more_data);
			break;
		default:
			// Every other state, RESET and PULL_TO_REFRESH among them, shows the idle hint.
			mHintView.setText(mIsHeader ? R.string.pull_to_refresh_header_hint_normal
					: R.string.pull_to_refresh_header_hint_normal2);
		}
	}

	/**
	 * scaleOfLayout is the pulled height over the content height, so 50 px of a 100 px content
	 * gives alpha 0.5, and anything pulled past full height stays at 1.
	 */
	@Override
	public void onPull(float scaleOfLayout) {
		// 拉出的部分越多，内容越清楚
		mContent.setAlpha(Math.min(1f, scaleOfLayout));
	}

	@Override
	public State getState() {
		return mState;
	}

	/**
	 * 内容的高度在布局文件中固定
	 */
	@Override
	public int getContentSize() {
		// This reads the layout param, not a measured size, so it is known even while the wrapper
		// is collapsed to 0.
		return mContent.getLayoutParams().height;
	}
}
