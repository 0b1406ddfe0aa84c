/*
 * Shows the splash screen for three seconds while it starts push, checks the stored login with the
 * server and copies a bundled database out of the assets. It then opens the home screen or the
 * login screen. checkLogin's reply sets isLogin on the main thread, and gotoClass reads it when
 * the delay ends, so a reply that fails or arrives after three seconds leads to the login screen.
 * Page and session timing go to analytics from onResume and onPause.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.igexin.sdk.PushManager;
import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.ixvonex.courier.utils.UmengDeviceID;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Read once from preferences in initData; each is an empty string when nothing is stored.
	 */
	private String userId, serverToken, userToken;
	/**
	 * Set to true only by checkLoginHandler.
	 */
	private boolean isLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题.
		setContentView(R.layout.activity_splash);

		PushManager.getInstance().initialize(this);
		
		initData();
		checkLogin();
		copyDB("bankInfo.db");
		// postDelayed calls run() on the main thread; the Thread object serves only as a Runnable
		// and is never started.
		new Handler().postDelayed(new Thread() {
			@Override
			public void run() {
				gotoClass();
			}
		}, 3 * 1000);
	
		
		LogTest.logprint(UmengDeviceID.getDeviceInfo(this));
	}
	
	private void initData() {
		isLogin = false;
		userId = SharedPreferencesUtils.getString(SplashActivity.this,
				StaticString.config_userId, "");
		serverToken = SharedPreferencesUtils.getString(SplashActivity.this,
				StaticString.config_serverToken, "");
		userToken = SharedPreferencesUtils.getString(SplashActivity.this,
				StaticString.config_userToken, "");

	}

	
	/**
	 * Any failure building the request is dropped, so isLogin stays false and the splash goes to
	 * login.
	 */
	private void checkLogin() {
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("user_token", userToken);
			jsonSend.put("server_token", serverToken);
			jsonSend.put("cid", userId);
			new MyPostThread(
					StaticString.URL_checkLogin, jsonSend, checkLoginHandler).start();
		} catch (Exception e) {

		}

	}

	Handler checkLoginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("STATUS")) {

				try {
					JSONObject jsonResult = new JSONObject(msg.getData().getString("RES"));
					LogTest.logprint(msg.getData().getString("RES"));
					
					if (jsonResult.getString("flag").equals("ok")) {

						// Needs both flag "ok" and data.status "verified". A reply missing either
						// key throws JSONException and leaves isLogin false.
						if (jsonResult.getJSONObject("data").getString("status").equals("verified")) {
							isLogin = true;
						}

					}

				} catch (JSONException e) {
				} 

			}

		}

	};

	/**
	 * Copies the asset once into internal storage; a file that already exists with nonzero length
	 * is kept as is. The copy is written beside it and takes the name only when complete, so a
	 * copy that fails partway is made again at the next start.
	 */
	private void copyDB(String dBStr){
		InputStream is = null;
		FileOutputStream fos = null;
        try {
            // 要拷贝到的位置
        	File file = new File(this.getFilesDir(), dBStr);
            // 文件不存在或尺寸为0时才拷贝
            if (file.exists() && file.length() > 0) {
                LogTest.logprint("数据库已经存在不需要拷贝了。。。");
            } else {
    			// 返回字节输入流，可以读到当前项目的assets下面的文件
    			is = this.getAssets().open(dBStr);
    			File part = new File(this.getFilesDir(), dBStr + ".part");
    			fos = new FileOutputStream(part);
    			// Copies in 1 KB chunks until read returns -1 at the end of the asset.
    			byte[] buffer = new byte[1024];
    			int len;
    			// 循环读取并写入文件
    			while ((len = is.read(buffer)) != -1) {
    				fos.write(buffer, 0, len);
    			}
    			fos.flush();
    			// Closed before the rename so all data is written first; the finally block closes
    			// it again.
    			fos.close();
    			part.renameTo(file);
            }
		} catch (Exception e) {
			// Errors are only printed, so the splash goes on either way.
			e.printStackTrace();
		} finally {
			// 出错时也关闭两个流
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	private void gotoClass() {
		Intent mainIntent;
		// 闪屏已被返回键关掉时不再打开下一个界面
		if (isFinishing()) {
			return;
		}

		// Reads isLogin as it stands when the delay ends.
		if (isLogin) {
			mainIntent = new Intent(SplashActivity.this, HomeActivity.class);

		} else {
			mainIntent = new Intent(SplashActivity.this, LoginActivity.class);

		}
		startActivity(mainIntent);
		// Finishing the splash means Back from the next screen doesn't return to it.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same name so the page's time is paired.
		MobclickAgent.onPageStart("SplashActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashActivity");
		MobclickAgent.onPause(this);
	}
}
