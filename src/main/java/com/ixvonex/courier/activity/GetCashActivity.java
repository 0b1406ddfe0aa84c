/*
 * Shows a two-page pager for withdrawing cash, with the Alipay page at position 0 and the bank
 * card page at position 1, and a pair of buttons that act as tabs. On creation it posts the user's
 * id and tokens to the cash-info URL on a worker thread. The reply comes back through
 * getCash_InfoHandler, which parses it and passes it to saveGetCashInfo to store the account
 * details in shared preferences. The button for the page being shown is disabled and drawn white
 * with green text, while the other is enabled and drawn green. OK results from started activities
 * are forwarded to the bank page.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BasePager;
import com.ixvonex.courier.domain.GetCashInfo;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.page.GetCashAlipayPage;
import com.ixvonex.courier.page.GetCashBankPage;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.ixvonex.courier.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetCashActivity extends Activity{
	private ImageButton iv_back;
	private MyViewPager view_pager;
	private Button btn_alipay,btn_bankcard;
	
	private GetCashInfo getCashInfo;
	
	/**
	 * Pages of the pager, filled in getData; index 0 is Alipay and 1 is the bank page, and
	 * onActivityResult relies on that order.
	 */
	private List<BasePager> mLists = new ArrayList<BasePager>();
	
	/**
	 * Account details default to empty strings, so a reply that lists no entry of a type saves
	 * empty values for that type.
	 */
	private String alipay_account = "";
	private String alipay_name = "";
	
	private String bank_account = "";
	private String bank_name = "";
	private String bank_bankname = "";
	private String bank_city = "";
	private String bank_branch = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_getcash);
		// Views must be looked up before getData, which sets the adapter and styles the buttons.
		getelement();
		getData();
		listener();
	}
	/**
	 * 获取控件实例
	 */
	private void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_GetCash);
		view_pager = (MyViewPager) findViewById(R.id.view_pager_getcash);
		btn_alipay = (Button) findViewById(R.id.btn_alipay_getCash);
		btn_bankcard = (Button) findViewById(R.id.btn_bankcard_getCash);
	}
	/**
	 * 初始化数据
	 */
	private void getData() {
		// The request is sent first, but its reply arrives later through the handler, so the pages
		// below are built before any account info is saved.
		getCash_Info();
		
		// Cleared so the two pages are not appended twice if getData runs again.
		mLists.clear();
		mLists.add(new GetCashAlipayPage(GetCashActivity.this));
		mLists.add(new GetCashBankPage(GetCashActivity.this));
		ViewPagerAdapter mAdapter = new ViewPagerAdapter(mLists);
		view_pager.setAdapter(mAdapter);
		// The pager starts on the Alipay page, so its tab is disabled and drawn as selected.
		btn_alipay.setFocusable(false);
		btn_alipay.setClickable(false);
		btn_alipay.setBackgroundColor(getResources().getColor(R.color.my_white));
		btn_alipay.setTextColor(getResources().getColor(R.color.main_green));
		
		btn_bankcard.setFocusable(true);
		btn_bankcard.setClickable(true);
		btn_bankcard.setBackgroundColor(getResources().getColor(R.color.main_green));
		btn_bankcard.setTextColor(getResources().getColor(R.color.my_white));
	}
	/**
	 * ViewPager适配器
	 */
	private class ViewPagerAdapter extends PagerAdapter{
		//数据源
		public List<BasePager> mPages;
		public ViewPagerAdapter(List<BasePager> mLists) {
			mPages = mLists;
		}
		@Override
		public int getCount() {
			// Fixed at two, matching the two pages added in getData; a third page in mLists would
			// not be shown unless this changes.
			return 2;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's root view itself, so the key object and the view
			// are the same.
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 每一个条目表示一个页面的根视图
			container.addView(mPages.get(position).getRootView(), 0);// 加入到容器
			return mPages.get(position).getRootView();// 把当前创建的对象返回给框架
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 将条目从容器中移除
			container.removeView(mPages.get(position).getRootView());
		}
	}
	/**
	 * 切换支付宝/银行卡提现通道
	 * @param v
	 */
	public void index(View v){
		// Each case moves the pager and swaps the tab styles, so the tab for the shown page cannot
		// be clicked again.
		switch (v.getId()) {
			case R.id.btn_alipay_getCash:
				view_pager.setCurrentItem(0,true);
				btn_alipay.setFocusable(false);
				btn_alipay.setClickable(false);
				btn_alipay.setBackgroundColor(getResources().getColor(R.color.my_white));
				btn_alipay.setTextColor(getResources().getColor(R.color.main_green));
				
				btn_bankcard.setFocusable(true);
				btn_bankcard.setClickable(true);
				btn_bankcard.setBackgroundColor(getResources().getColor(R.color.main_green));
				btn_bankcard.setTextColor(getResources().getColor(R.color.my_white));
				break;
			case R.id.btn_bankcard_getCash:
				// On API level 10 or lower the bank page is refused with a message and the pager
				// stays where it is.
				if(SDKVersionTooMin())
				{
					StaticString.show(GetCashActivity.this, "你的系统版本过低，不支持银行卡提现");
				}
				else
				{
					view_pager.setCurrentItem(1,true);
					btn_bankcard.setFocusable(false);
					btn_bankcard.setClickable(false);
					btn_bankcard.setBackgroundColor(getResources().getColor(R.color.my_white));
					btn_bankcard.setTextColor(getResources().getColor(R.color.main_green));
					
					btn_alipay.setFocusable(true);
					btn_alipay.setClickable(true);
					btn_alipay.setBackgroundColor(getResources().getColor(R.color.main_green));
					btn_alipay.setTextColor(getResources().getColor(R.color.my_white));
				}
				break;
			default:
				break;
		}
	}
	/**
	 * 绑定监听器
	 */
	private void listener() {
		iv_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				GetCashActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
	}
	/**
	 * 获取提现信息
	 */
	private void getCash_Info() {
		JSONObject jsonSend = new JSONObject();
		try
		{
			// Empty strings are sent when the user id or tokens have not been stored.
			jsonSend.put("cid", SharedPreferencesUtils.getString(this, StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(this, StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(this, StaticString.config_serverToken, ""));
			// The post runs on its own thread and reports back through getCash_InfoHandler, whose
			// Bundle carries STATUS, RES and ERRORMSG.
			MyPostThread postThread = new MyPostThread(StaticString.URL_getCashInfo,jsonSend,getCash_InfoHandler);
			postThread.start();
		}
		catch(Exception e)
		{
			LogTest.logprint("网络访问失败");
		}
	}
	
	/**
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread, where views may be touched.
	 */
	Handler getCash_InfoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			boolean isSuccess = msg.getData().getBoolean("STATUS");
			if(isSuccess)
			{
				getCashInfo = GsonUitls.json2Bean(msg.getData().getString("RES"), GetCashInfo.class);
				LogTest.logprint("ChooseGetCashWayActivity:"+msg.getData().getString("RES"));
				
				// Only a flag of "ok" saves the details; any other flag is only logged, and a
				// failed request shows the error text from the reply.
				if("ok".equals(getCashInfo.flag))
				{
					saveGetCashInfo(getCashInfo);
				}
				else
				{
					LogTest.logprint("数据解析失败！");
				}
			} 
			else 
			{
				StaticString.show(GetCashActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};
	
	public void saveGetCashInfo(GetCashInfo getCashInfo)
	{
		// With no withdrawals listed, the loop is skipped and the current field values, empty by
		// default, are saved.
		if(getCashInfo.data.withdraws != null && getCashInfo.data.withdraws.size() != 0)
		{
			for (int i = 0; i < getCashInfo.data.withdraws.size(); i++)
			{
				// Entries are matched by type, and a later entry of the same type overwrites an
				// earlier one. For example, an Alipay entry followed by a bank entry fills both
				// groups of fields, but a third entry of any other type returns before anything is
				// written, so the two found are discarded.
				if(getCashInfo.data.withdraws.get(i).type.equals(StaticString.NET_arguments_getcashWay_alipay))
				{
					alipay_account = getCashInfo.data.withdraws.get(i).account_id;
					alipay_name = getCashInfo.data.withdraws.get(i).account_name;
				}	
				else if(getCashInfo.data.withdraws.get(i).type.equals(StaticString.NET_arguments_getcashWay_bank))
				{
					bank_account = getCashInfo.data.withdraws.get(i).account_id;
					bank_name = getCashInfo.data.withdraws.get(i).account_name;
					bank_bankname = getCashInfo.data.withdraws.get(i).bank_name;
					bank_city = getCashInfo.data.withdraws.get(i).bank_province_city;
					bank_branch = getCashInfo.data.withdraws.get(i).bank_branch;
				}
				else
				{
					// 未知的提现方式：不保存任何信息
					return;
				}	
			}
		}
		// All seven values are written each time, replacing whatever was stored under these keys
		// with the current field values.
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_alipay_account, alipay_account);
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_alipay_name, alipay_name);
		
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_bank_account, bank_account);
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_bank_name, bank_name);
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_bank_bankname, bank_bankname);
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_bank_city, bank_city);
		SharedPreferencesUtils.saveString(GetCashActivity.this, StaticString.config_bank_branch, bank_branch);
	}
	
	/**
	 * Finishes the given activity; being static, it needs no GetCashActivity instance.
	 */
	public static void mfinished(Activity activity)
	{
		activity.finish();
	}
	//页面返回的消息获取
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Every OK result, whatever its request code, goes to the bank page at position 1.
        if(resultCode == RESULT_OK){
        	LogTest.logprint("onActivityResult is running!!!!  In getCashActivity...");
        	mLists.get(1).AcceptResult(requestCode, data);
        }
    }  
    
	//SDK版本检测
	public boolean SDKVersionTooMin()
	{
		int NowSDK = 0;
		try
		{ 
			NowSDK = Build.VERSION.SDK_INT; 
		} 
		catch (NumberFormatException e) 
		{ 
		   
		}
		LogTest.logprint("SDK"+NowSDK);
		// GINGERBREAD_MR1 is API level 10, so levels 10 and below count as too old, and only newer
		// ones get the bank page.
		if(NowSDK <= Build.VERSION_CODES.GINGERBREAD_MR1)
			return true;
		else
			return false;
	}
	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the same slide animation as the back button;
		// returning true stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	GetCashActivity.this.finish();
        	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        	return true;
        }
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume are reported to Umeng analytics on each resume, paired with the
		// end and pause calls in onPause.
		MobclickAgent.onPageStart("GetCashActivity");    
		MobclickAgent.onResume(this);    
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GetCashActivity");  
		MobclickAgent.onPause(this);
	}
}
