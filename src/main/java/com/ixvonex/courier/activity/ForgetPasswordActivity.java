/*
 * Resets a forgotten password in two server round trips, each sent through MyPostThread with a
 * JSON body and answered on a Handler. "Get code" checks the mobile number, disables its own
 * button and sends the mobile with this screen's smsToken. A reply with flag "ok" starts a
 * 30-second countdown before the button works again; any failure re-enables it at once. Submit
 * checks the code, password and mobile, then posts them with the password passed through
 * formatMD5, and closes the screen on "ok".
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ForgetPasswordActivity.java
 * @Description:获取验证码，重新设置密码
 * 
 */
public class ForgetPasswordActivity extends Activity{
	private ImageButton iv_back;// 返回按钮

	private EditText et_mobile;// 手机号
	private EditText et_verrifycode;// 验证码
	private TextView tv_get_verrifycode;// 获取验证码
	private EditText et_password;// 输入密码
	private Button btn_resubmit;// 提交重置密码
	
	private String userMobile = "";// 用户输入的手机号
	private String userPassword = "";// 用户输入的密码
	private String userVerriyCode = "";// 用户输入的验证码
	/**
	 * Set once in onCreate, so every code request from this screen sends the same token. It is not
	 * part of the reset request.
	 */
	private String smsToken = "";

	

	// **********************************************************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgetpassword);
		// 生成sms_token
		smsToken = UUID.randomUUID().toString().trim().replaceAll("-", "");

		getelement();
		listener();
	}

	// **********************************************************************//
	private void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_forgetpassword);
		et_mobile = (EditText) findViewById(R.id.et_mobile_forgetpassword);
		et_verrifycode = (EditText) findViewById(R.id.et_verrifycode_forgetpassword);
		tv_get_verrifycode = (TextView) findViewById(R.id.tv_get_verrifycode_forgetpassword);
		et_password = (EditText) findViewById(R.id.et_password_forgetpassword);
		btn_resubmit = (Button) findViewById(R.id.btn_resubmit_forgetpassword);
	}

	// **********************************************************************//
	private void listener() {
		// 返回
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPasswordActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		});
		// 提交重置密码
		btn_resubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMobile = et_mobile.getText().toString();
				userVerriyCode = et_verrifycode.getText().toString();
				userPassword = et_password.getText().toString();
				// 判断输入数据格式是否正确
				if (userVerriyCode.length() != 6) {
					StaticString
							.show(ForgetPasswordActivity.this,
									StaticString.Str_lengthVerifyCode_registOne);
				} else if (userPassword.isEmpty()) {
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_emptyPassword_registOne);
				} else if (userPassword.length() < 6) {
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_shortPassword_registOne);
				} else if (!PhoneUtils.isMobilePhone(userMobile)) {
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_notAMobile_registerOne);
				} else {
					// 上传重置密码请求到服务器
					Submit();
				}
			}
		});
		// 获取验证码操作
		tv_get_verrifycode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userMobile = et_mobile.getText().toString().trim();// 获取输入手机号
				if (!PhoneUtils.isMobilePhone(userMobile)) {
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_notAMobile_registerOne);
				} else {
					// 设置短信验证码按钮UI
					tv_get_verrifycode.setEnabled(false);
					tv_get_verrifycode.setText("发送中..");
					tv_get_verrifycode
							.setBackgroundResource(android.R.color.darker_gray);
					try {
						// 发送短信验证码
						JSONObject jsonSend = new JSONObject();
						jsonSend.put("mobile", userMobile);
						jsonSend.put("sms_token", smsToken);
						new MyPostThread(
								StaticString.URL_resetPswGetSMS, jsonSend,
								verifyMobileHandlers).start();
					} catch (Exception e) {
						// If building the JSON or starting the thread throws, no reply will
						// arrive, so the button is restored here.
						verifyEnable();
					}
				}
			}
		});
	}

	// **********************************************************************//
	/**
	 * 获取验证码返回操作
	 */
	Handler verifyMobileHandlers = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the Bundle the post thread delivers: when STATUS is true, RES is parsed as
			// JSON; otherwise the ERRORMSG text is shown.
			if (msg.getData().getBoolean("STATUS")) {
				try {
					JSONObject jsonResult = new JSONObject(msg.getData().getString(
							"RES"));
					if (jsonResult.getString("flag").equals("ok")) {
						StaticString.show(ForgetPasswordActivity.this,
								StaticString.Str_SMSSendOK_registOne);
						// The button stays disabled; the countdown runnable takes over the label.
						verifyTimeOutHandler.post(verifyTimeOutThread);
					} else {
						// A non-ok reply must carry an int "code". If it is missing, getInt throws
						// and the catch below shows the unknown-error message.
						int err_code = jsonResult.getInt("code");
						StaticString.show(ForgetPasswordActivity.this, err_code);
						verifyEnable();
					}
				} catch (JSONException err) {
					verifyEnable();
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_UnknowError);
				}
			} else {
				verifyEnable();
				StaticString.show(ForgetPasswordActivity.this, msg.getData()
						.getString("ERRORMSG"));
			}
		}
	};
	Handler verifyTimeOutHandler = new Handler();
	private int verifyMobileTimeOut = 30;
	/**
	 * Counts down from verifyMobileTimeOut and is set back to it at zero, so each new request gets
	 * the full 30 seconds.
	 */
	private int timeOutIndex = verifyMobileTimeOut;
	private Runnable verifyTimeOutThread = new Runnable() {
		@Override
		public void run() {
			// Trace: the first run shows 30 and stores 29, then reposts every 1000 ms. The run
			// showing 1 stores 0, and the next run, about 30 s after the first, takes the else
			// branch.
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

	// **********************************************************************//
	/**
	 * 获取验证码运行间隔的时间，使获取验证码按钮再次可用的函数
	 */
	private void verifyEnable() {
		// Restores the enabled state, the background colour and the original label.
		tv_get_verrifycode.setEnabled(true);
		tv_get_verrifycode.setBackgroundResource(R.color.my_title);
		tv_get_verrifycode.setText("获取验证码");
	}

	// **********************************************************************//
	/**
	 * 提交重置密码请求
	 */
	private void Submit() {

		try {
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("mobile", userMobile);
			jsonSend.put("code", userVerriyCode);
			// Mobile and code are sent as read from the fields; the password goes through
			// FormatDataUtils.formatMD5 first.
			jsonSend.put("password",FormatDataUtils.formatMD5(userPassword));
			new MyPostThread(StaticString.URL_resetPsw,
					jsonSend, resetPassHandler).start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 重置密码
	 */
	private Handler resetPassHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("STATUS")) {
				try {
					JSONObject jsonResult = new JSONObject(msg.getData()
							.getString("RES"));
					// Only an "ok" flag closes the screen; any other reply leaves the user on it
					// to correct the input.
					if ("ok".equals(jsonResult.getString("flag"))) {
						StaticString.show(ForgetPasswordActivity.this,
								StaticString.Str_successReset_resetPass);
						ForgetPasswordActivity.this.finish();
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_right_out);// 页面跳转
					} else {
						// As with the code request, a missing "code" field ends up in the
						// unknown-error branch.
						int err_code = jsonResult.getInt("code");
						StaticString
								.show(ForgetPasswordActivity.this, err_code);
					}
				} catch (JSONException err) {
					// 可能是code出错
					StaticString.show(ForgetPasswordActivity.this,
							StaticString.Str_UnknowError);
				}
			} else {
				StaticString.show(ForgetPasswordActivity.this, msg.getData()
						.getString("ERRORMSG"));
			}
		}
	};

	// **********************************************************************//
	/**
	 * 功能描述：捕获按下返回键动作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves with the same slide animation as the title-bar back button and sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ForgetPasswordActivity.this.finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	// **********************************************************************//

	@Override
	public void onResume() {
		super.onResume();
		// This page name must match the onPageEnd call in onPause.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this);
	}

	// **********************************************************************//
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);
	}
}
