/*
 * Registers an account from a mobile number, an SMS verification code and a password. The code
 * button checks the number, then calls getVerifyCode with handler and countdownTask. handler stops
 * the countdown and restores the button when that request fails or errs. Submit checks the number,
 * the code and the password in that order, then sends them through ApiRequestTask to
 * resultHandler, with the password hashed by PasswordHasher. A successful reply closes this screen
 * and opens HomeActivity.
 */
package com.ixvonex.courier.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.PasswordHasher;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	private ImageButton backButton;
	EditText phoneEdit;
	TextView getCodeText;
	EditText codeEdit;
	EditText passwordEdit;
	private Button submitButton;
	String mobile = "";
	String password = "";
	String verifyCode = "";
	String inviteCode = "";
	String referrer = "";
	String deviceUuid = "";
	ProgressDialog progressDialog = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	protected void initData() {
		deviceUuid = UUID.randomUUID().toString().trim().replaceAll("-", "");
	}

	@Override
	protected void afterViews() {
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_registerone);
		phoneEdit = (EditText) findViewById(R.id.et_mobile_registerone);
		getCodeText = (TextView) findViewById(R.id.tv_get_verrifycode_registerone);
		codeEdit = (EditText) findViewById(R.id.et_verrifycode_registerone);
		passwordEdit = (EditText) findViewById(R.id.et_password_registerone);
		submitButton = (Button) findViewById(R.id.btn_resubmit_registerone);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		});

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are read and trimmed when submit is tapped, so leading and trailing
				// spaces never reach the checks or the request.
				mobile = phoneEdit.getText().toString().trim();
				password = passwordEdit.getText().toString().trim();
				verifyCode = codeEdit.getText().toString().trim();
				// Checks stop at the first failure: the number first, then a non-empty code, then
				// the password.
				if (!AppConstants.isEffectiveMobile(RegisterActivity.this,
						mobile)) {
					return;
				}
				if (verifyCode.equals("")) {
					AppConstants.showMessage(RegisterActivity.this,
							AppConstants.NO_VCODE_MSG);
					return;
				}
				if (!AppConstants.isEffectivePassword(RegisterActivity.this,
						password)) {
					return;
				}
				submitRegister();
			}
		});

		getCodeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is checked again here, because a code can be asked for before
				// submitting.
				mobile = phoneEdit.getText().toString().trim();
				if (!AppConstants.isEffectiveMobile(RegisterActivity.this,
						mobile)) {
					return;
				}
				getVerifyCode(RegisterActivity.this, mobile, getCodeText,
						handler, countdownTask);
			}
		});
	}


	// countdown
	Handler countdownHandler = new Handler();
	/**
	 * Countdown length in seconds; remainingSeconds starts again from it after each finished or
	 * cancelled countdown.
	 */
	int countdownSeconds = 30;
	int remainingSeconds = countdownSeconds;
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Starting from 30, runs 1 to 29 show 29 down to 1 and each post the next run a second
			// later. Run 30 reaches 0, restores 30 and the button, and posts nothing more.
			remainingSeconds--;
			if (remainingSeconds == 0) {
				remainingSeconds = countdownSeconds;
				resetGetCodeButton();
			} else {
				// Below 10 a leading zero is added, so 9 shows as (09s) and 15 as (15s).
				if (remainingSeconds < 10) {
					getCodeText.setText(AppConstants.REGET_VCODE + "(0"
							+ remainingSeconds + "s)");
				} else {
					getCodeText.setText(AppConstants.REGET_VCODE + "("
							+ remainingSeconds + "s)");
				}
				countdownHandler.postDelayed(countdownTask, 1000);
			}
		}
	};

	// get verify code
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VERIFICATION_REQUEST_FAILED:
				// Failure and error both cancel the pending tick and restore the counter and the
				// button, so a code can be asked for again at once.
				countdownHandler.removeCallbacks(countdownTask);
				remainingSeconds = countdownSeconds;
				resetGetCodeButton();
				break;
			case VERIFICATION_REQUEST_ERROR:
				countdownHandler.removeCallbacks(countdownTask);
				remainingSeconds = countdownSeconds;
				resetGetCodeButton();
				break;
			// On success the countdown keeps running to its end.
			case VERIFICATION_REQUEST_SUCCESSED:
				break;
			}
		}

	};

	final void resetGetCodeButton() {
		getCodeText.setEnabled(true);
		getCodeText.setBackgroundResource(R.drawable.btn_main);
		// The button's first label is restored, replacing the countdown text.
		getCodeText.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
	}

	// register
	final void submitRegister() {
		JSONObject json = new JSONObject();
		try {
			json.put("mobile", mobile);
			json.put("code", verifyCode);
			// Only the hash from PasswordHasher is sent, never the typed password.
			json.put("password", PasswordHasher.hash(password));
			json.put("user_token", AuthInfo.getUserToken(this));
			new ApiRequestTask(AppConstants.REGISTER_URL, json, resultHandler)
					.start();
		} catch (Exception e) {
		}
	}

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int status = msg.getData().getInt("STATUS", 0);
				try {
					newToken(status);
					if (status == 0) {
						JSONObject content = new JSONObject(msg.getData()
								.getString("CONTENT"));
						// Server status 1 means registered; any other status shows the server's
						// error text.
						if (content.getInt("status") == 1) {
							AppConstants.showMessage(RegisterActivity.this, AppConstants.USER_REGISTER_DONE_MSG);
							// finish runs before HomeActivity starts, so going back from there
							// won't return to this screen.
							finish();
							Intent intent = new Intent(RegisterActivity.this,	HomeActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_left_in,	R.anim.slide_right_out);
						} else {
							AppConstants.showMessage(RegisterActivity.this,	content.getString("error"));

						}
					} else {
						AppConstants.showMessage(RegisterActivity.this,	AppConstants.REQUEST_FAILED_MSG);
					}
				} catch (Exception e) {
					AppConstants.showMessage(RegisterActivity.this,	AppConstants.REQUEST_FAILED_MSG);
				}
				break;
			}
		}
	};

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the slide animation and returns true, which skips the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_left_in,	R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 倒计时随界面结束
		countdownHandler.removeCallbacks(countdownTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisterActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterActivity");
		MobclickAgent.onPause(this);
	}
}
