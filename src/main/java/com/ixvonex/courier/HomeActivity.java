/*
 * Main screen after login: a sliding-menu activity that swaps four content pages into
 * R.id.content, starts the location service, registers itself as the application's refresh
 * callback and uploads the push client id when it has changed. Menu clicks, onCreate and
 * callBackRefresh all go through switchFragment, which depends on the static sm set in onCreate.
 * onResume and onPause flip isInHomeActivity, so callBackRefresh forces the task page only while
 * this screen is in the foreground. Back pressed twice within 2000 ms ends the process, while the
 * menu's exit item clears the saved tokens and returns to LoginActivity.
 */
package com.ixvonex.courier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.igexin.sdk.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixvonex.courier.activity.LoginActivity;
import com.ixvonex.courier.application.HomeApplication;
import com.ixvonex.courier.fragment.AboutFragment;
import com.ixvonex.courier.fragment.MyCashFragment;
import com.ixvonex.courier.fragment.MyPlanFragment;
import com.ixvonex.courier.fragment.MyTaskFragment;
import com.ixvonex.courier.inter.ICallBackRefresh;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.service.LocationService;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends SlidingFragmentActivity implements
		ICallBackRefresh {

	// 我的计划
	private MyPlanFragment myPlanFragment;
	// 侧边菜单
	public static SlidingMenu sm;
	// 关于
	private AboutFragment aboutFragment;
	// 我的收入
	private MyCashFragment myCashFragment;
	// 我的任务
	private MyTaskFragment myTaskFragment;
	// 当前Activity就是主界面吗？
	private static boolean isInHomeActivity = false;
	// 上次按返回键的时间，判断是否再按一次退出
	private long exitTime = 0;
	// 客户端id
	private String clientId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this call stays
		// ahead of setBehindContentView and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置侧边菜单的布局
		setBehindContentView(R.layout.sliding_menu_framelayout);
		// 设置主界面布局
		setContentView(R.layout.sliding_home_framelayout);
		// 开启定位服务
		openLocationService();
		// sm is static so mytoggle can be called without an activity reference. It holds the menu
		// of the most recently created instance, and is let go when that instance is destroyed.
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		// Full-screen touch mode lets a swipe that opens the menu start anywhere over the content,
		// not only at the screen edge.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(R.drawable.sliding_menu_shadow);
		sm.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		sm.setBehindWidthRes(R.dimen.sliding_menu_width);
		if (myTaskFragment == null) {
			myTaskFragment = new MyTaskFragment();
		}
		// sm has to be assigned above before this call, because switchFragment calls
		// sm.showContent first; the task page is the first page each time the activity is created.
		switchFragment(myTaskFragment);
		// 将Activity注入到application中的call back中
		HomeApplication.getInstance().setCallBack(this);
		UmengUpdateAgent.update(this);
		// 更新一下，ClientId
		updateClientid();
		//如果进入主页面就出现个提示，说某一个计划是存在的
		boolean isFirstLogin=getIntent().getBooleanExtra("FIRSTLOGIN", false);
		// The extra defaults to false, so only a launch that explicitly puts FIRSTLOGIN true shows
		// the plan hint.
		if(isFirstLogin){
			showFirstLoginDialog();
		}
		
	}

	/**
	 * 当在侧面菜单点击时，改变内容
	 * 
	 * @param v
	 */
	public void sliding_menu_click(View v) {
		// Each page is created on first use and its instance is kept in a field, so switching back
		// reuses it; rl_exit changes no page and only asks for confirmation, and any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.rl_graborder: {
			if (myTaskFragment == null) {
				myTaskFragment = new MyTaskFragment();
			}
			switchFragment(myTaskFragment);
		}
			break;
		case R.id.rl_myorder: {
			if (myPlanFragment == null) {
				myPlanFragment = new MyPlanFragment();
			}
			switchFragment(myPlanFragment);
		}
			break;
		case R.id.rl_mybank: {
			if (myCashFragment == null) {
				myCashFragment = new MyCashFragment();
			}
			switchFragment(myCashFragment);
		}
			break;
		case R.id.rl_about: {
			if (aboutFragment == null) {
				aboutFragment = new AboutFragment();
			}
			switchFragment(aboutFragment);
		}
			break;
		case R.id.rl_exit: {
			showExitDialog();
		}
			break;
		}
	}

	/**
	 * Toggles the menu of the newest HomeActivity through the static sm; call it only while such
	 * an instance is alive, because sm is null before the first onCreate and after that instance's
	 * onDestroy.
	 */
	public static void mytoggle() {
		sm.toggle();
	}

	// 切换Fragment
	public void switchFragment(Fragment fragment) {
		// The menu closes over the new page; a call from onCreate or callBackRefresh with the menu
		// closed leaves it closed.
		sm.showContent();
		// Replacing a fragment with itself would take its view away for good, so the page already
		// shown stays as it is.
		if (!fragment.isAdded()) {
			// commit() schedules the replace on the main thread instead of running it at once, so
			// the new fragment is not yet attached when this method returns.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, fragment).commit();
		}
	}

	// 更新ClientId，变化时上传到服务器
	private void updateClientid() {
		// Uploads only when the push client id is assigned and differs from the stored one. The
		// id is stored once the server has taken it, so a failed upload is tried again at the next
		// start.
		clientId = PushManager.getInstance().getClientid(this);
		// The stored id defaults to empty, so on a first start any assigned id counts as changed
		// and gets uploaded.
		String savedClientId = SharedPreferencesUtils.getString(
				HomeActivity.this, StaticString.config_clientId, "");
		LogTest.logprint("clientId:" + savedClientId);
		// A null id means the push SDK has not assigned one yet; nothing is sent and the check
		// repeats on the next onCreate.
		if (clientId != null && !(savedClientId.equals(clientId))) {
			//新的
			JSONObject jsonSend = new JSONObject();
			try {
				// The server gets the user id under cid together with both tokens saved at login;
				// values that were never saved go out as empty strings.
				jsonSend.put("cid", SharedPreferencesUtils.getString(
						HomeActivity.this, StaticString.config_userId, ""));
				jsonSend.put("user_token", SharedPreferencesUtils.getString(
						HomeActivity.this, StaticString.config_userToken, ""));
				jsonSend.put("server_token", SharedPreferencesUtils.getString(
						HomeActivity.this, StaticString.config_serverToken, ""));
				jsonSend.put("device_token", clientId);
				MyPostThread postThread = new MyPostThread(
						StaticString.URL_updateDevicesToken, jsonSend, updateClientidHandler);
				// The post runs on its own thread and reports back through updateClientidHandler,
				// which was built with this activity and so handles the reply on the main thread.
				postThread.start();
			} catch (Exception e) {
				// If building or starting the request throws, the user sees a request-failure
				// message and no id is stored, so the upload is tried again at the next start.
				StaticString.show(HomeActivity.this,
						StaticString.Error_requestFail);
			}
		}
	}

	// 服务器收下ClientId后才记录
	Handler updateClientidHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// && stops before RES is parsed when STATUS is false; a RES that is not a JSON
				// object or lacks flag throws JSONException, is only logged, and leaves the stored
				// id unchanged.
				if (msg.getData().getBoolean("STATUS")
						&& new JSONObject(msg.getData().getString("RES")).getString("flag").equals("ok")) {
					SharedPreferencesUtils.saveString(HomeActivity.this,
							StaticString.config_clientId, clientId);
				}
			} catch (JSONException e) {
				LogTest.logprint(msg.getData().getString("RES"));
			}
		}
	};

	// 点击退出，提示是否退出
	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this)
				.setMessage("确认退出吗？").setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tokens are wiped before LoginActivity starts so it finds no saved
						// session; the stored push client id is kept, so after re-login it is
						// uploaded again only if it changed.
						clearToken();
						dialog.dismiss();
						Intent intent = new Intent(HomeActivity.this,
								LoginActivity.class);
						startActivity(intent);
						HomeActivity.this.finish();
						HomeActivity.this.overridePendingTransition(
								R.anim.slide_left_in, R.anim.slide_right_out);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	//首次登陆要显示一下提示
	public void showFirstLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this)
				.setMessage("您注册审核时填写过工作计划,快去看看自己具体的工作计划吧 ,如需更改工作计划,可前往修改哦。").setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The plan page goes in directly here rather than through switchFragment,
						// so the menu is not asked to close and the isAdded check does not apply.
						if (myPlanFragment == null) {
							myPlanFragment = new MyPlanFragment();
						}
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.content, myPlanFragment).commit();						
					}
				});
		builder.create().show();
	}

	// 清除Token信息，便于登陆。
	private void clearToken() {
		SharedPreferencesUtils.saveString(HomeActivity.this,
				StaticString.config_serverToken, "");
		SharedPreferencesUtils.saveString(HomeActivity.this,
				StaticString.config_userId, "");
		SharedPreferencesUtils.saveString(HomeActivity.this,
				StaticString.config_userToken, "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// exitTime starts at 0, so the first press always shows the hint. A press at t then
			// another at t+1500 exits; at t+2500 the hint shows again and the timer restarts.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StaticString.show(HomeActivity.this,
						StaticString.Str_exit_homeActivity);
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit(0) after finish() ends the whole process, not just this activity.
				System.exit(0);
			}
			// Returning true consumes the back key, so the default handling never finishes the
			// activity on the first press.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// isInHomeActivity is static and read by callBackRefresh; it is true only between onResume
		// and onPause.
		isInHomeActivity = true;
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		isInHomeActivity = false;
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 放开本实例的菜单
		if (sm == getSlidingMenu()) {
			sm = null;
		}
	}

	// 开启定位服务
	public void openLocationService() {
		Intent locationService = new Intent();
		locationService.setClass(this, LocationService.class);
		// startService on a service that is already running creates no second copy and only
		// delivers another start request, so every onCreate may call this.
		startService(locationService);
	}

	@Override
	public void callBackRefresh(Object obj) {
		LogTest.logprint("Activity中的回调执行了");
		// The application may call back at any time; the switch happens only while this screen is
		// in the foreground, and obj is ignored.
		if (isInHomeActivity) {
			LogTest.logprint("switch to MyTaskFragment");
			if (myTaskFragment == null) {
				myTaskFragment = new MyTaskFragment();
			}
			switchFragment(myTaskFragment);
		}
	}

}
