/*
 * Hosts the withdrawal screen as a two-page pager, with AlipayCashPage at index 0 and
 * BankCardCashPage at index 1, switched by two tab buttons through index. The BaseActivity hooks
 * find the pager and buttons before initData builds the pages. The active tab is white with green
 * text and cannot be clicked; the other is green with white text and can be. Successful activity
 * results are passed on to the bank-card page, and Back closes the screen with a slide-out
 * animation.
 */
package com.ixvonex.courier.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BasePage;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.page.AlipayCashPage;
import com.ixvonex.courier.page.BankCardCashPage;
import com.ixvonex.courier.ui.view.MyViewPager;
import com.ixvonex.courier.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*
 * 提现
 */

public class GetCashActivity extends BaseActivity{

	private ImageButton backButton;
	private MyViewPager viewPager;
	private Button alipayButton;
	private Button bankcardButton;
	/**
	 * The activity and its adapter share this list. Index 0 is the Alipay page and index 1 the
	 * bank-card page, and index and onActivityResult both depend on that order.
	 */
	private List<BasePage> pages = new ArrayList<BasePage>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_getcash;
	}

	@Override
	protected void initExtras() {
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_GetCash);
		
		viewPager = (MyViewPager) findViewById(R.id.view_pager_getcash);
		alipayButton = (Button) findViewById(R.id.btn_alipay_getCash);
		bankcardButton = (Button) findViewById(R.id.btn_bankcard_getCash);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new GetCashBackClickListener(this));
	}

	@Override
	protected void initData() {
		initPagerTabs();
	}
	
	private void initPagerTabs() {
		// Cleared first so that a repeated call does not append a second pair of pages.
		pages.clear();
		pages.add(new AlipayCashPage(this));
		pages.add(new BankCardCashPage(this));
		TabPagerAdapter adapter = new TabPagerAdapter(pages);
		viewPager.setAdapter(adapter);
		// The pager starts on page 0, so the Alipay tab is styled as selected and made
		// unclickable, and only the bank-card tab can be tapped.
		alipayButton.setFocusable(false);
		alipayButton.setClickable(false);
		alipayButton.setBackgroundColor(getResources().getColor(R.color.my_white));
		alipayButton.setTextColor(getResources().getColor(R.color.main_green));
		bankcardButton.setFocusable(true);
		bankcardButton.setClickable(true);
		bankcardButton.setBackgroundColor(getResources().getColor(R.color.main_green));
		bankcardButton.setTextColor(getResources().getColor(R.color.my_white));
	}
	
	/*
	 * 提现方式界面切换
	 */
	public void index(View v) {
		switch(v.getId()) {
		case R.id.btn_alipay_getCash:
			viewPager.setCurrentItem(0, true);
			alipayButton.setFocusable(false);
			alipayButton.setClickable(false);
			alipayButton.setBackgroundColor(getResources().getColor(R.color.my_white));
			alipayButton.setTextColor(getResources().getColor(R.color.main_green));
			bankcardButton.setFocusable(true);
			bankcardButton.setClickable(true);
			bankcardButton.setBackgroundColor(getResources().getColor(R.color.main_green));
			bankcardButton.setTextColor(getResources().getColor(R.color.my_white));
			break;																				
		
		// On API level 10 (GINGERBREAD_MR1) or lower the bank-card page is never shown: only a
		// toast appears, and the pager and both tabs keep their current state.
		case R.id.btn_bankcard_getCash:
			//判断SDK版本
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				AppConstants.showToastRes(this, R.string.unable_withdraw);
			} else {
				viewPager.setCurrentItem(1, true);
				bankcardButton.setFocusable(false);
				bankcardButton.setClickable(false);
				bankcardButton.setBackgroundColor(getResources().getColor(R.color.my_white));
				bankcardButton.setTextColor(getResources().getColor(R.color.main_green));
				
				alipayButton.setFocusable(true);
				alipayButton.setClickable(true);
				alipayButton.setBackgroundColor(getResources().getColor(R.color.main_green));
				alipayButton.setTextColor(getResources().getColor(R.color.my_white));
			}
			break;
		}
	}
	
	/**
	 * Static helper that only finishes the given activity and touches none of this class's fields.
	 */
	public static void finishActivity(Activity activity) {
		activity.finish();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are forwarded, and always to pages.get(1), the bank-card page,
		// whatever the requestCode is.
		if (resultCode == RESULT_OK) { 
			LogUtil.log("onActivityResult is running!!!!  In getCashActivity...");
			
			pages.get(1).handleActivityResult(requestCode, data);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed here: the activity finishes with the slide-left-in and slide-right-out
		// animation, and only other keys reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The name passed to onPageStart matches the one given to onPageEnd in onPause, so the two
		// calls pair up as one page visit.
		MobclickAgent.onPageStart("GetCashActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GetCashActivity");
		MobclickAgent.onPause(this);
	}
	
	/*
	 * viewPager适配器
	 */
	private class TabPagerAdapter extends PagerAdapter {

		/**
		 * Holds the same list instance as the activity's pages field, so filling or clearing that
		 * list changes what the adapter serves.
		 */
		public List<BasePage> pages;
		
		public TabPagerAdapter(List<BasePage> pages) {
			super();
			this.pages = pages;
		}
		
		@Override
		public int getCount() {
			// Fixed at two, which matches the two pages that initPagerTabs adds.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's content view itself as the key, so an identity
			// comparison is enough here.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes only the view that instantiateItem added. The page objects stay in the list,
			// so the same views are added again when the position is re-created.
			container.removeView(pages.get(position).getContentView());
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view goes in at child index 0, and the same content view object is then returned
			// as the item key.
			container.addView(pages.get(position).getContentView(), 0);
			
			return pages.get(position).getContentView();
		}
	}
	
}
