/*
 * Registers a courier account from a phone number, an SMS code and a password. Tapping the code
 * label checks the number, disables the label and posts the number with a per-screen SMS token. On
 * success, a 30-second countdown keeps the label locked. Submitting checks the fields, shows a
 * blocking dialog and posts the registration. SignupHandler stores the returned server token and
 * user id in shared preferences before moving on to RegisterInfoActivity. All network replies come
 * back through Handlers that read the STATUS, RES and ERRORMSG entries of the message bundle.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.FormatDataUtils;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.PhoneUtils;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private ImageButton iv_back;
	private EditText et_mobile, et_verrifycode, et_password;
	private TextView tv_get_verrifycode;
	private Button btn_resubmit;
	/**
	 * Last values read from the input fields; the click handlers fill them and Submit sends them.
	 */
	private String userMobile = "", userPassword = "", userVerriyCode = "";
	private String userId = "", serveToken = "", smsToken = "";
	private ProgressDialog proDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// Generated once per activity instance as a UUID with its hyphens removed (32 hex
		// characters), so every code request from this screen carries the same token.
		smsToken = UUID.randomUUID().toString().trim().replaceAll("-", "");
		getelement();
		listener();
	}

	private void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_registerone);
		et_mobile = (EditText) findViewById(R.id.et_mobile_registerone);
		tv_get_verrifycode = (TextView) findViewById(R.id.tv_get_verrifycode_registerone);
		et_verrifycode = (EditText) findViewById(R.id.et_verrifycode_registerone);
		et_password = (EditText) findViewById(R.id.et_password_registerone);
		btn_resubmit = (Button) findViewById(R.id.btn_resubmit_registerone);
	}

	private void listener() {
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		btn_resubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the mobile number is trimmed; a typed code with a trailing space has length
				// 7 and fails the first check.
				userMobile = et_mobile.getText().toString().trim();
				userVerriyCode = et_verrifycode.getText().toString();
				userPassword = et_password.getText().toString();
				// Checks run in this order and stop at the first failure. The dialog is opened
				// only when all of them pass, with cancelable false, so it stays until
				// SignupHandler dismisses it.
				if (userVerriyCode.length() != 6) {
					StaticString.show(RegisterActivity.this, StaticString.Str_lengthVerifyCode_registOne);
				} else if (TextUtils.isEmpty(userPassword)) {
					StaticString.show(RegisterActivity.this, StaticString.Str_emptyPassword_registOne);
				} else if (userPassword.length() < 6) {
					StaticString.show(RegisterActivity.this, StaticString.Str_shortPassword_registOne);
				} else if (!(PhoneUtils.isMobilePhone(userMobile))) {
					StaticString.show(RegisterActivity.this, StaticString.Str_notAMobile_registerOne);
				} else {
					proDialog = ProgressDialog.show(RegisterActivity.this, StaticString.dialog_waitting, StaticString.dialog_registing, true, false);
					Submit();
				}
			}

		});
		tv_get_verrifycode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userMobile = et_mobile.getText().toString().trim();
				if (!(PhoneUtils.isMobilePhone(userMobile))) {
					StaticString.show(RegisterActivity.this, StaticString.Str_notAMobile_registerOne);
					return;
				} else {
					// The label is locked before the request is sent so that repeated taps cannot
					// start more requests; every failure path calls verifyEnable to undo this.
					tv_get_verrifycode.setEnabled(false);
					tv_get_verrifycode.setText("发送中...");
					tv_get_verrifycode.setBackgroundResource(android.R.color.darker_gray);
					JSONObject jsonSend = new JSONObject();
					try {
						jsonSend.put("mobile", userMobile);
						jsonSend.put("sms_token", smsToken);
						MyPostThread postThread = new MyPostThread(StaticString.URL_getSignupSMS, jsonSend, verifyMobileHandlers);
						postThread.start();
					} catch (Exception e) {
						verifyEnable();
					}
				}
			}

		});
	}

	/**
	 * On a reply with flag "ok", the label stays disabled and the countdown takes over unlocking
	 * it. A server refusal shows the numeric "code" through StaticString.show and unlocks at once.
	 */
	Handler verifyMobileHandlers = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("STATUS")) {
				try {
					JSONObject jsonResult = new JSONObject(msg.getData().getString("RES"));
					if (jsonResult.getString("flag").equals("ok")) {
						StaticString.show(RegisterActivity.this, StaticString.Str_SMSSendOK_registOne);
						verifyTimeOutHandler.post(verifyTimeOutThread);
					} else {
						StaticString.show(RegisterActivity.this, jsonResult.getInt("code"));
						verifyEnable();
					}
				} catch (JSONException e) {
					verifyEnable();
					StaticString.show(RegisterActivity.this, StaticString.Str_UnknowError);
				}
			} else {
				verifyEnable();
				StaticString.show(RegisterActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};

	Handler verifyTimeOutHandler = new Handler();

	/**
	 * timeOutIndex takes its start value from verifyMobileTimeOut, which is declared first, so it
	 * starts at 30.
	 */
	private int verifyMobileTimeOut = 30, timeOutIndex = verifyMobileTimeOut;

	/**
	 * Counts down once per second. The first run shows 30 and leaves 29; the run that shows 1
	 * leaves 0. One second later, the index is reset to 30 for the next request and the label is
	 * unlocked, about 30 seconds after the SMS succeeded.
	 */
	private Runnable verifyTimeOutThread = new Runnable() {

		@Override
		public void run() {
			if (timeOutIndex > 0) {
				tv_get_verrifycode.setText(timeOutIndex + "秒后重试");
				timeOutIndex--;
				verifyTimeOutHandler.postDelayed(this, 1000);
			} else {
				timeOutIndex = verifyMobileTimeOut;
				verifyEnable();
			}
		}
	};

	/**
	 * The only place that unlocks the label; it restores the enabled state, the normal background
	 * and the prompt text together.
	 */
	private void verifyEnable() {
		tv_get_verrifycode.setEnabled(true);
		tv_get_verrifycode.setBackgroundResource(R.drawable.btn_main);
		tv_get_verrifycode.setText("获取验证码");
	}

	/**
	 * A user_token is read from preferences, defaulting to "" when none is saved. The password
	 * goes out as FormatDataUtils.formatMD5 of the typed text, not as the raw field.
	 */
	private void Submit() {
		try {
			String userToken = SharedPreferencesUtils.getString(this, StaticString.config_userToken, "");
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("mobile", userMobile);
			jsonSend.put("code", userVerriyCode);
			jsonSend.put("password", FormatDataUtils.formatMD5(userPassword));
			jsonSend.put("user_token", userToken);
			MyPostThread postThread = new MyPostThread(StaticString.URL_Register, jsonSend, SignupHandler);
			postThread.start();
		} catch (Exception e) {

		}
	}

	private Handler SignupHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is closed first, so it goes away on success, refusal and transport error
			// alike.
			proDialog.dismiss();

			if (msg.getData().getBoolean("STATUS")) {

				try {
					JSONObject jsonResult = new JSONObject(msg.getData().getString("RES"));
					if ("ok".equals(jsonResult.getString("flag"))) {
						// Both values come from the reply's "data" object. They are saved before
						// the next screen starts because RegisterChooseSchoolActivity reads
						// config_userId and config_serverToken from preferences.
						serveToken = jsonResult.getJSONObject("data").getString("server_token");
						userId = jsonResult.getJSONObject("data").getString("_id");

						SharedPreferencesUtils.saveString(RegisterActivity.this, StaticString.config_serverToken, serveToken);
						SharedPreferencesUtils.saveString(RegisterActivity.this, StaticString.config_userId, userId);

						Intent intent = new Intent(RegisterActivity.this, RegisterInfoActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					} else {
						StaticString.show(RegisterActivity.this, jsonResult.getInt("code"));
					}
				} catch (JSONException e) {
					StaticString.show(RegisterActivity.this, StaticString.Str_UnknowError);
				}
			} else {
				StaticString.show(RegisterActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};

	/**
	 * 手机物理返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide animation as the title back button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 数据统计 友盟
	 */
	public void onResume() {
		super.onResume();
		// The same page name is passed to onPageStart and onPageEnd so the analytics pair each
		// visit.
		MobclickAgent.onPageStart("RegisterActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (proDialog != null) {
			proDialog.dismiss();
		}
		// 倒计时随界面结束
		verifyTimeOutHandler.removeCallbacks(verifyTimeOutThread);
	}

}
