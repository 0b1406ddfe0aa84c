/*
 * Login screen. It fills the fields with the stored mobile and password, then sends the mobile,
 * the hashed password and a user token to the login API. The token is regenerated on every resume,
 * so it always exists before a login can be sent. login sends the mobile and password fields, not
 * the EditText contents. The reply handler passes a status string to handleLoginResult, which
 * chooses the next screen.
 */
package com.ixvonex.courier.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.ui.view.LoadingDialog;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.PasswordHasher;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.UUID;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private Button loginButton;
	private Button registerButton;
	EditText mobileEdit;
	EditText passwordEdit;
	private TextView forgetPasswordView;
	LoadingDialog loadingDialog;

	/**
	 * These are the values login sends; loadSavedCredentials first fills them from storage.
	 */
	String mobile;
	String password;
	String userToken;
	String serverToken;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}
	
	//登陆时检查更新
	@Override
	protected void initExtras() {
		UmengUpdateAgent.update(this);
	}
	
	@Override
	protected void initViews() {
		mobileEdit = (EditText) findViewById(R.id.et_mobile_login);
		passwordEdit = (EditText) findViewById(R.id.et_password_login);
		forgetPasswordView = (TextView) findViewById(R.id.tv_forget_password);

		loginButton = (Button) findViewById(R.id.btn_login_login);
		registerButton = (Button) findViewById(R.id.btn_register_login);
	}

	public void loadSavedCredentials() {
		mobile = AuthInfo.getMobile(this);
		password = AuthInfo.getPassword(this);
		mobileEdit.setText(mobile);
		passwordEdit.setText(password);
	}

	@Override
	protected void initData() {
		loadSavedCredentials();
	}

	@Override
	protected void initListeners() {
		loginButton.setOnClickListener(new LoginClickListener(this));

		forgetPasswordView.setOnClickListener(new ForgetPasswordClickListener(this));

		registerButton.setOnClickListener(new RegisterClickListener(this));
	}

	public void login() {
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("mobile", mobile);
			// Only the hashed password goes into the request; the plain text is never sent.
			requestJson.put("password", PasswordHasher.hash(password));
			requestJson.put("user_token", AuthInfo.getUserToken(this));
			// The dialog is created just before the task starts, so the catch dismisses it only if
			// it has already been shown.
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			new ApiRequestTask(AppConstants.API_LOGIN, requestJson, handler).start();
		} catch (Exception e) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			AppConstants.showToast(this, AppConstants.MSG_REQUEST_FAILED);
		}
	}
	
	Handler handler = new LoginHandler(this);

	/**
	 * Routes by status. firstlogin and verified open HomeActivity and finish this screen, and
	 * firstlogin also sets FIRSTLOGIN so the work-plan dialog appears. unsubmitted and failed open
	 * RegisterInfoActivity but keep this screen behind it. verifying and locked only show a toast,
	 * and any other value counts as a failed login.
	 */
	final void handleLoginResult(String result) {
		if (result.equals("firstlogin")) {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_LOGIN_SUCCESS);
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class); // 把title传过去，区分是否为第一次登录
			intent.putExtra("FIRSTLOGIN", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			finish();
		} else if (result.equals("verified")) {
			AppConstants.showToast(this, AppConstants.MSG_LOGIN_SUCCESS);
			startActivity(new Intent(LoginActivity.this, HomeActivity.class));
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			finish();
		} else if (result.equals("unsubmitted")) {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_UNSUBMITTED);
			startActivity(new Intent(LoginActivity.this, RegisterInfoActivity.class));
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
		} else if (result.equals("verifying")) {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_VERIFYING);
		} else if (result.equals("failed")) {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_VERIFY_FAILED);
			startActivity(new Intent(LoginActivity.this,RegisterInfoActivity.class));
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
		} else if (result.equals("locked")) {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_ACCOUNT_LOCKED);
		} else {
			AppConstants.showToast(LoginActivity.this, AppConstants.MSG_LOGIN_FAILED);
		}
	}

	final void saveCredentials() {
		AuthInfo.setServerToken(this, serverToken);
		AuthInfo.setCid(this, userToken);
		AuthInfo.setMobile(this, mobile);
		// 密码不存明文, 只清掉以前存下的
		AuthInfo.setPassword(this, "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes this screen without a custom animation, unlike the other screens.
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume stores a new user token: a random UUID with its dashes removed, leaving 32
		// hex characters, which login then sends as user_token.
		AuthInfo.setUserToken(this, UUID.randomUUID().toString().trim().replaceAll("-", ""));
		// The page name given to onPageStart here matches the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}
}
