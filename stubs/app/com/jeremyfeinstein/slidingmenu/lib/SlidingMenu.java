/*
 * Stand-in for the SlidingMenu UI library, which no registry serves. Only the members the app
 * calls: the behind view is the menu, drawn over the left edge of the content with its shadow,
 * toggle() shows or hides it and showContent() hides it. It follows no gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mAbove;
	private final LinearLayout mBehind;
	private final FrameLayout mMenu;
	private final View mShadow;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind = new LinearLayout(context);
		mMenu = new FrameLayout(context);
		mShadow = new View(context);
		mBehind.addView(mMenu, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mBehind.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** The content, under the menu. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** The behind view: the menu. */
	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	/** Only LEFT is used: the menu always sits at the left edge. */
	public void setMode(int mode) {
	}

	/** Touch modes need gestures, which this stand-in does not follow. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
		setWidth(mShadow, getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidthRes(int resId) {
		setWidth(mMenu, getResources().getDimensionPixelSize(resId));
	}

	public void toggle() {
		mBehind.setVisibility(mBehind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** Hides the menu, showing the content. */
	public void showContent() {
		mBehind.setVisibility(View.GONE);
	}

	private static void setWidth(View view, int width) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
}
