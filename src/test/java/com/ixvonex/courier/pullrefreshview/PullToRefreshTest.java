/*
 * Exercises the pull-to-refresh ListView under Robolectric without any network. Each test gets a
 * fresh three-row list inside a bare activity, with a listener that counts pull-down callbacks in
 * downs and pull-up callbacks in ups. The tests drag the view by distances scaled from the header
 * or footer layout's content size, or start a refresh from code. They then check the counters, the
 * header state and height, and the footer visibility.
 */
package com.ixvonex.courier.pullrefreshview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvonex.courier.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	private PullToRefreshListView pull;
	/**
	 * JUnit builds a new test instance per test method, so both counters start at 0 in every test.
	 */
	private int downs, ups;

	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Built from code with no AttributeSet, so the view runs on its defaults, which leave
		// pull-up loading off until the second test turns it on.
		pull = new PullToRefreshListView(activity, null);
		pull.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				downs++;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ups++;
			}
		});
		activity.setContentView(pull);
		// Idling the main looper here runs work posted during setup, so the tests start from a
		// settled view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Child 0 is read as the header LoadingLayout, and its content size is the unit every
	 * pull-down drag here is measured in.
	 */
	private int header() {
		return ((LoadingLayout) pull.getChildAt(0)).getContentSize();
	}

	@Test
	public void pullDownPastTheHeaderRefreshesAndCompleteHidesIt() {
		// A drag of exactly the content size must not refresh, while twice that plus 40 must; for
		// a 60-pixel header those are drags of 60 and 160.
		Host.drag(pull, header());
		assertEquals(0, downs);
		Host.drag(pull, 2 * header() + 40);
		assertEquals(1, downs);
		assertEquals(ILoadingLayout.State.REFRESHING, ((LoadingLayout) pull.getChildAt(0)).getState());
		pull.onPullDownRefreshComplete();
		// The header must collapse to height 0 synchronously on completion, with no looper idle in
		// between.
		assertEquals(0, pull.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void pullUpLoadsOnlyWhenLoadingIsEnabled() {
		int footer = pull.getFooterLoadingLayout().getContentSize();
		// A negative distance pulls up; with loading still off by default, this drag must leave
		// ups at 0.
		Host.drag(pull, -2 * footer - 40);
		assertEquals(0, ups);
		pull.setPullLoadEnabled(true);
		Host.drag(pull, -2 * footer - 40);
		assertEquals(1, ups);
		assertEquals(View.VISIBLE, pull.getFooterLoadingLayout().getVisibility());
		// A pull-up must never be counted as a pull-down.
		assertEquals(0, downs);
	}

	@Test
	public void doPullRefreshingStartsTheRefreshFromCode() {
		pull.doPullRefreshing(true, 0);
		// The count is read only after idling the main looper, so work the call posts there has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, downs);
	}
}
