/*
 * Main screen of the app: a left sliding menu whose items swap fragments into R.id.content,
 * opening on GrabOrderFragment. onCreate asks for no title bar before super.onCreate, then builds
 * the menu. Building the menu also starts LocationService, runs the update check and uploads the
 * push client id with the stored tokens. Fragments are created on first use and kept for reuse. A
 * new intent sends the user back to the grab-order page on the next resume, and Back must be
 * pressed twice within two seconds to exit.
 */
package com.ixvonex.courier.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.igexin.sdk.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.app.HomeApplication;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.sys.service.LocationService;
import com.ixvonex.courier.ui.fragment.AboutFragment;
import com.ixvonex.courier.ui.fragment.GrabOrderFragment;
import com.ixvonex.courier.ui.fragment.InviteUserFragment;
import com.ixvonex.courier.ui.fragment.MyBankFragment;
import com.ixvonex.courier.ui.fragment.MyBuildingFragment;
import com.ixvonex.courier.ui.fragment.MyOrderFragment;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.mechat.mechatlibrary.a_2;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *APP主界面
 */

public class HomeActivity extends SlidingFragmentActivity {	
	/**
	 * Static so that hideSlidingMenu can reach it without an instance. It is null before
	 * initSlidingMenu runs and after this instance's onDestroy.
	 */
	public static SlidingMenu slidingMenu;
	
	//个推参数设置
	private String clientId ;
	
	private GrabOrderFragment homeFragment;
	MyOrderFragment orderFragment;
	private MyBuildingFragment buildingFragment;
	private MyBankFragment bankFragment;
	private AboutFragment aboutFragment;
	private InviteUserFragment inviteFragment;
	/**
	 * openCustomerService reads this to choose between the first setup call and opening a chat
	 * session directly.
	 */
	boolean chatReady = false;

	/**
	 * Set by onNewIntent and read in onResume, which switches to the grab-order fragment and then
	 * clears it so the switch happens once.
	 */
	private Intent pendingIntent;
	
	/**
	 * Time of the last Back press that showed the exit toast. Its starting value of 0 means the
	 * first press always shows the toast.
	 */
	private long lastBackTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(getContentViewId());
		initSlidingMenu();
		initFragments();
		
	}
	
	protected int getContentViewId() {
		return R.layout.sliding_home_framelayout;
	}
	
	//初始化滑动菜单布局，定义菜单的宽度，设置背景阴影，控制菜单是全屏幕还是皮肤
	protected void initSlidingMenu() {
		// The behind view is set before getSlidingMenu is used to configure width, shadow and
		// touch mode.
		setBehindContentView(R.layout.sliding_menu_framelayout);
		slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
		
		//打开GPS service
		startLocationService();
		
		//check application update
		UmengUpdateAgent.update(this);
		
		//上传Device token
		uploadDeviceToken();
	}

	protected void initFragments() {
		
		if(homeFragment == null){
			homeFragment = new GrabOrderFragment();
		}
		// The home fragment is shown first, and the first-login dialog then opens over it when
		// LoginActivity passed FIRSTLOGIN as true.
		switchFragment(homeFragment);
		
		// 登录
		boolean afterLogined = getIntent().getBooleanExtra("FIRSTLOGIN", false);
		if (afterLogined) {
			showFirstLoginDialog();
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is only stored here and not passed to setIntent, so getIntent still
		// returns the launching intent.
		pendingIntent = intent;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if (pendingIntent != null) {
			if(homeFragment == null){
				homeFragment = new GrabOrderFragment();
			}
			switchFragment(homeFragment);
			pendingIntent = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 放开本实例的菜单, 不留住已结束的界面
		if (slidingMenu == getSlidingMenu()) {
			slidingMenu = null;
		}
	}
	
	public void sliding_menu_click(View view) {
		switch (view.getId()) {
		case R.id.rl_graborder:
			if (homeFragment == null) {
				homeFragment = new GrabOrderFragment();
			}
			switchFragment(homeFragment);
			break;
			
		case R.id.rl_myorder:
			if (orderFragment == null) {
				orderFragment = new MyOrderFragment();
			}
			switchFragment(orderFragment);
			break;
			
		case R.id.rl_mybuilding:
			if(buildingFragment == null) {
				buildingFragment = new MyBuildingFragment();
			}
			switchFragment(buildingFragment);
			break;
			
		case R.id.rl_invite_user:
			if(inviteFragment == null) {
				inviteFragment = new InviteUserFragment();
			}
			switchFragment(inviteFragment);
			break;
			
		case R.id.rl_mybank:
			if(bankFragment == null) {
				bankFragment = new MyBankFragment();
			}
			switchFragment(bankFragment);
			break;

		case R.id.rl_customer_service:
			// Customer service is not a fragment switch, so the menu is closed here before the
			// chat opens.
			hideSlidingMenu();
			openCustomerService();
			break;

		case R.id.rl_about:
			if (aboutFragment == null) {
				aboutFragment = new AboutFragment();
			}
			switchFragment(aboutFragment);
			break;

		case R.id.rl_exit:
			showExitDialog();
			break;
		}
	}

	private void openCustomerService() {
		// When chatReady is false the call goes through a_2.a with a ChatInitCallback; otherwise
		// startChatSession runs at once.
		if (!chatReady) {
			a_2.a(this, "561b61874eae35d531000010", new ChatInitCallback(this));
		} else {
			startChatSession();
		}
	}
	
	//启动客服会话
	final void startChatSession() {
		com.mechat.mechatlibrary.s info = new com.mechat.mechatlibrary.s();
		info.a("kky.user");
		// The chat user is identified by the stored mobile number as the name and the stored cid
		// as the id.
		Map<String, String> userInformation = new HashMap<String, String>();
		userInformation.put("appUserName", AuthInfo.getMobile(this));	// 用户昵称
		userInformation.put("appUserId", AuthInfo.getCid(this));		// 用户ID
		new com.mechat.mechatlibrary.t().a(this, userInformation, null,null);
		a_2.a().a(info);
	}
	
	public static void hideSlidingMenu() {
		slidingMenu.showContent();
		
	}
	
	public void switchFragment(Fragment fragment) {
		// A fragment that is already added is left alone, so tapping the current page's item
		// neither reloads it nor closes the menu.
		if (!fragment.isAdded()) {
			hideSlidingMenu();
			// replace swaps out whatever fragment is in R.id.content. No back-stack entry is
			// added, so Back does not return to the previous page.
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		}
	}
	
	private void uploadDeviceToken(){
		
		 // The push client id is read through the application instance and sent below as
		 // device_token.
		 clientId = PushManager.getInstance().getClientid(HomeApplication.getInstance());
		
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("cid", AuthInfo.getCid(this));
			jsonRequest.put("user_token", AuthInfo.getUserToken(this));
			jsonRequest.put("server_token", AuthInfo.getServerToken(this));
			jsonRequest.put("device_token", this.clientId);
			// No handler is passed, so the reply is not processed here, and the empty catch
			// ignores any failure while building the request.
			new ApiRequestTask(AppConstants.API_UPLOAD_DEVICE_TOKEN, jsonRequest, null).start();
		} catch (Exception e) {
			
		}
	}

	//Exit Dialog
	public void showExitDialog() {
		AlertDialog.Builder maessage = new AlertDialog.Builder(this).setMessage("确认退出吗？").setTitle("提示")
				.setPositiveButton("确定", new ExitConfirmClickListener(this))
				.setNegativeButton("取消", new ExitCancelClickListener(this));
		AlertDialog dialog = maessage.create();
		dialog.show();
	}
	
	//First Login
	public void showFirstLoginDialog() {
		AlertDialog.Builder maessage = new AlertDialog.Builder(this).setMessage("您注册审核时填写过工作计划,快去看看自己具体的工作计划吧" + " ,"
						+ "如需更改工作计划,可前往修改哦。").setTitle("提示")
				.setPositiveButton("确定", new FirstLoginConfirmClickListener(this));
		AlertDialog dialog = maessage.create();
		dialog.show();
	}

	//断开连接使得AppUser重新登录
	final void clearUserInfo() {
		AuthInfo.setServerToken(this,"");
		AuthInfo.setCid(this, "");
		AuthInfo.setUserToken(this, "");
	}
	
	//再按一次退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A press more than 2000 ms after the last toast only shows the toast again. A press
			// within 2000 ms finishes the activity and ends the process. For example, presses at
			// 10000 and 11500 ms are 1500 ms apart, so the second one exits.
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				//判断2秒内是否再次按返回键，如有则退出程序
				AppConstants.showToast(this, AppConstants.MSG_PRESS_AGAIN_TO_EXIT);
				lastBackTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void startLocationService() {
		// Every call sends another start request to LocationService, and stopLocationService is
		// the matching stop.
		startService(new Intent(HomeActivity.this,LocationService.class));
	}
	
	public void stopLocationService(){
		stopService(new Intent(HomeActivity.this,LocationService.class));
	}
}
