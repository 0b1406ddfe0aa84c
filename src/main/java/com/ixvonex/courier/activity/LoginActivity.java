/*
 * Runs the courier login screen: it prefills the saved mobile number, checks the typed number and
 * password, and posts them with a per-visit user token to the login URL on a background
 * MyPostThread. The reply comes back on loginHandler. A good reply stores the server token, user
 * id and user token in shared preferences, and initLogin then routes by account status. onResume
 * must run before a login so that userToken is set. The register and forgot-password links also
 * save the current token fields before leaving.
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
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.FormatDataUtils;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.PhoneUtils;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
	/**
	 * 手机号码
	 */
	private EditText et_mobile;

	/**
	 * 密码
	 */
	private EditText et_password;

	/**
	 * 登录
	 */
	private Button btn_login;

	/**
	 * 注册
	 */
	private Button btn_register;
	/**
	 * 忘记密码
	 */
	private TextView tv_forget_password;

	/**
	 * 获取到的手机号码
	 */
	private String mobile;
	/**
	 * 服务器返回的token
	 */
	private String servertoken;
	/**
	 * 获取到的所输入的密码
	 */
	private String password;
	/**
	 * 表示用户的id
	 */
	private String userId;
	/**
	 * Sent with the login request and saved with the other tokens; onResume sets it to a random
	 * UUID with its hyphens removed, which is 32 hex characters.
	 */
	private String userToken;
	/**
	 * 登录中对话框
	 */
	private ProgressDialog proDialog;


	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views; it reads the keys
	 * STATUS, RES and ERRORMSG from the bundle that MyPostThread sends.
	 */
	Handler loginHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// http_login shows the dialog before the thread starts, so every reply, good or bad,
			// closes it first.
			proDialog.dismiss();
			if (msg.getData().getBoolean("STATUS"))
			{
				try
				{
					JSONObject jsonResult = new JSONObject(msg.getData().getString("RES"));
					// 响应中含有server_token，只记录结果标志
					LogTest.logprint("login flag: " + jsonResult.optString("flag"));
					// getString throws if flag is absent, which lands in the catch and shows the
					// login-info error; the optString above only logs.
					if (jsonResult.getString("flag").equals("ok"))
					{
						// Both values must be set before saveToken, which writes the fields as
						// they stand; a missing data object or key throws into the catch.
						servertoken = jsonResult.getJSONObject("data").getString("server_token");
						userId = jsonResult.getJSONObject("data").getString("_id");
						saveToken();
						initLogin(jsonResult.getJSONObject("data").getString("status"));
					} else
					{
						int err_code = jsonResult.getInt("code");
						StaticString.show(LoginActivity.this, err_code);
					}
				} catch (JSONException e)
				{
					StaticString.show(LoginActivity.this, StaticString.Str_InfoError_login);
				}
			} else
			{
				StaticString.show(LoginActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		UmengUpdateAgent.update(this);
		// Views must be found before initData fills them and listener wires them.
		getelement();
		initData();
		listener();
	}

	public void getelement()
	{
		et_mobile = (EditText) findViewById(R.id.et_mobile_login);
		et_password = (EditText) findViewById(R.id.et_password_login);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		btn_login = (Button) findViewById(R.id.btn_login_login);
		btn_register = (Button) findViewById(R.id.btn_register_login);
	}

	public void initData()
	{
		// Empty strings are the defaults when nothing was saved; saveUserInfo always stores an
		// empty password, so the password box normally starts blank.
		mobile = SharedPreferencesUtils.getString(this, StaticString.config_mobile, "");
		password = SharedPreferencesUtils.getString(this, StaticString.config_password, "");
		et_mobile.setText(mobile);
		et_password.setText(password);
	}

	public void listener()
	{
		btn_login.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both inputs are trimmed, so a password of spaces counts as empty and " 12345 "
				// has length 5.
				mobile = et_mobile.getText().toString().trim();
				password = et_password.getText().toString().trim();
				// Runs before validation, so even a rejected number is remembered for the next
				// visit.
				saveUserInfo();
				// Checks stop at the first failure, so only one message appears; a six-character
				// password such as 123456 is the shortest that reaches http_login.
				if (TextUtils.isEmpty(mobile))
				{
					StaticString.show(LoginActivity.this, StaticString.Str_emtpyMobile_login);
				} else if (!PhoneUtils.isMobilePhone(mobile))
				{
					StaticString.show(LoginActivity.this, StaticString.Str_notAMobile_login);
				} else if (TextUtils.isEmpty(password))
				{
					StaticString.show(LoginActivity.this, StaticString.Str_emptyPassword_login);
				} else if (password.length() < 6)
				{
					StaticString.show(LoginActivity.this, StaticString.Str_shortPassword_login);
				} else
				{
					http_login();
				}
			}
		});

		tv_forget_password.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Writes the token fields as held now, which stay null unless a login succeeded
				// during this activity's life.
				saveToken();
				Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);
				// 动画效果
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});

		btn_register.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveToken();
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
	}

	/**
	 * 登录请求
	 */
	public void http_login()
	{
		JSONObject jsonSend = new JSONObject();
		try
		{
			jsonSend.put("mobile", mobile);
			// The password goes out only after FormatDataUtils.formatMD5, never as typed.
			jsonSend.put("password", FormatDataUtils.formatMD5(password));
			jsonSend.put("user_token", userToken);
			// Not cancelable, so a second request cannot start while one is pending; loginHandler
			// or onDestroy closes it.
			proDialog = ProgressDialog.show(LoginActivity.this, StaticString.dialog_waitting, StaticString.dialog_logining, true, false);

			new MyPostThread(StaticString.URL_login, jsonSend, loginHandler).start();
		} catch (Exception e)
		{
			proDialog.dismiss();
			StaticString.show(LoginActivity.this, StaticString.Error_requestFail);
		}
	}

	private void initLogin(String status)
	{
		// firstlogin and verified open HomeActivity and finish this screen, with firstlogin adding
		// FIRSTLOGIN=true. unsubmitted and failed open RegisterInfoActivity but keep login on the
		// back stack. verifying and locked only show a message, and any other value shows the
		// login-failed text.
		if (status.equals("firstlogin"))
		{
			StaticString.show(this, StaticString.Str_loginSuccess_login);
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
			intent.putExtra("FIRSTLOGIN", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			finish();
		} else if (status.equals("verified"))
		{//跳转到主页面
			StaticString.show(this, StaticString.Str_loginSuccess_login);
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			finish();
		} else if (status.equals("unsubmitted"))
		{//信息未提交，提交信息
			StaticString.show(this, StaticString.Str_UnsubmitInfo_login);
			Intent intent = new Intent(LoginActivity.this, RegisterInfoActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} else if (status.equals("verifying"))
		{
			StaticString.show(this, StaticString.Str_InfoVerifying_login);
		} else if (status.equals("failed"))
		{
			StaticString.show(this, StaticString.Str_VerifyingFail_login);
			Intent intent = new Intent(LoginActivity.this, RegisterInfoActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} else if (status.equals("locked"))
		{
			StaticString.show(this, StaticString.Str_Locked_login);
		} else
		{
			StaticString.show(this, StaticString.Str_loginFail_login);
		}
	}

	//token保存到SharedPreferences中
	private void saveToken()
	{
		// The bill list screen reads these same three keys to sign its requests.
		SharedPreferencesUtils.saveString(this, StaticString.config_serverToken, servertoken);
		SharedPreferencesUtils.saveString(this, StaticString.config_userId, userId);
		SharedPreferencesUtils.saveString(this, StaticString.config_userToken, userToken);
	}


	//userinfo保存到SharedPreferences中; 密码不存明文, 只清掉以前存下的
	public void saveUserInfo(){
		SharedPreferencesUtils.saveString(this, StaticString.config_mobile,mobile);
		// The password key is always overwritten with an empty string, clearing any value stored
		// earlier.
		SharedPreferencesUtils.saveString(this, StaticString.config_password,"");
		SharedPreferencesUtils.saveString(this, StaticString.config_userToken,userToken);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		// Only ACTION_DOWN of back finishes, and true is returned so the default back handling is
		// skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finish();
		} else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onResume() {
		super.onResume();
		// Regenerated on every resume, so a login after returning from another screen sends a new
		// token; the 36-character UUID text loses its four hyphens and becomes 32.
		userToken = UUID.randomUUID().toString().trim().replaceAll("-", "");
		MobclickAgent.onPageStart("LoginActivity"); //统计页面，"LoginActivity"为页面名称，可自定义
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}
}
