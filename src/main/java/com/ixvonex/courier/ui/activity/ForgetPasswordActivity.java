/*
 * Resets a forgotten password using a mobile number, a verification code and a new password. Three
 * listener classes receive this activity, for the back button, the code request and submission.
 * Through the package-private fields they can reach the countdown handler and runnable,
 * resetCodeButton and submitPasswordReset. submitPasswordReset posts the reset request, and the
 * reply is routed to ResetPasswordResultHandler.
 */
package com.ixvonex.courier.ui.activity;

import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.PasswordHasher;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
	private ImageButton backButton;
	EditText mobileEdit, codeEdit;
	TextView codeButton;
	EditText passwordEdit;
	private Button submitButton;

	/**
	 * submitPasswordReset reads these fields, not the edit texts, so they must be filled in before
	 * it is called.
	 */
	String mobile = "";
	String password = "";
	String code = "";
	String nonce = "";

	Handler handler = new VerifyCodeResultHandler(this);

	/**
	 * Created on the activity's thread, so runnables posted to it, such as countdownTask, run on
	 * the UI thread and may touch views.
	 */
	Handler timerHandler = new Handler();
	int countdownSeconds = 30;
	/**
	 * Takes its starting value from countdownSeconds when the activity is constructed, so it
	 * begins at 30.
	 */
	int remainingSeconds = countdownSeconds;

	Runnable countdownTask = new CountdownRunnable(this);

	@Override
	protected int getLayoutId() {
		return R.layout.activity_forgetpassword;
	}

	@Override
	protected void initOthers() {
		// A random UUID with its four hyphens removed leaves 32 hex characters; trim does not
		// change it.
		nonce = UUID.randomUUID().toString().trim().replaceAll("-", "");
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_forgetpassword);
		mobileEdit = (EditText) findViewById(R.id.et_mobile_forgetpassword);
		codeEdit = (EditText) findViewById(R.id.et_verrifycode_forgetpassword);
		codeButton = (TextView) findViewById(R.id.tv_get_verrifycode_forgetpassword);
		passwordEdit = (EditText) findViewById(R.id.et_password_forgetpassword);
		submitButton = (Button) findViewById(R.id.btn_resubmit_forgetpassword);
	}

	@Override
	protected void bindListeners() {
		backButton.setOnClickListener(new ForgetPasswordBackClickListener(this));

		submitButton.setOnClickListener(new ResetSubmitClickListener(this));

		codeButton.setOnClickListener(new VerifyCodeClickListener(this));
	}

	@Override
	protected void initData() {

	}

	/**
	 * Restores the enabled state, background and label of the code button.
	 */
	final void resetCodeButton() {
		codeButton.setEnabled(true);
		codeButton.setBackgroundResource(R.color.my_title);
		codeButton.setText("获取验证码");
	}

	private Handler resultHandler = new ResetPasswordResultHandler(this);

	final void submitPasswordReset() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("mobile", mobile);
			jo.put("code", code);
			// Only the PasswordHasher result of the new password goes into the request, not the
			// typed text.
			jo.put("password", PasswordHasher.hash(password));
			ApiRequestTask task = new ApiRequestTask(AppConstants.RESET_PASSWORD_URL, jo,
					resultHandler);
			task.start();
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Called right after finish so that the slide animation applies to this screen's exit.
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);
	}

}
