/*
 * Shows the form for cashing out to the alipay account, checks it when the button is tapped, and
 * sends the request through postGetCash. initView builds the views and wires the clear icons and
 * the button, and initData then fills in the account and the name from the preferences. toCents,
 * clearOnClick and postGetCash are package-level statics that GetCashBankPage also calls, so both
 * ways of cashing out share the amount conversion, the password hashing, the session fields and
 * the button lock.
 */
package com.ixvonex.courier.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.GetCashActivity;
import com.ixvonex.courier.base.BasePager;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.FormatDataUtils;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现到支付宝
 */
public class GetCashAlipayPage extends BasePager {
	// BasePager的构造方法中就调用了initView和initData，所以这里的字段都不能带初始值
	private EditText et_user, et_username, et_num, et_password;
	private Button btn_getcash;

	public GetCashAlipayPage(Context ct) {
		super(ct);
	}

	@Override
	public View initView() {
		View root = View.inflate(ct, R.layout.page_getcash_to_alipay, null);
		et_user = (EditText) root.findViewById(R.id.et_user_alipay);
		et_username = (EditText) root.findViewById(R.id.et_username_alipay);
		et_num = (EditText) root.findViewById(R.id.et_num_alipay);
		et_password = (EditText) root.findViewById(R.id.et_password_alipay);
		btn_getcash = (Button) root.findViewById(R.id.btn_getcash_alipay);
		clearOnClick(root.findViewById(R.id.iv_deleteaccount_alipay), et_user);
		clearOnClick(root.findViewById(R.id.iv_deletename_alipay), et_username);
		clearOnClick(root.findViewById(R.id.iv_deletenum_alipay), et_num);
		clearOnClick(root.findViewById(R.id.iv_deletepassword_alipay), et_password);
		btn_getcash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCash();
			}
		});
		return root;
	}

	/**
	 * 填入上次提现用过的支付宝账户
	 */
	@Override
	public void initData() {
		et_user.setText(SharedPreferencesUtils.getString(ct, StaticString.config_alipay_account, ""));
		et_username.setText(SharedPreferencesUtils.getString(ct, StaticString.config_alipay_name, ""));
	}

	/**
	 * No screen is opened from this page, so any result passed on to it is ignored.
	 */
	@Override
	public void AcceptResult(int requestCode, Intent data) {
	}

	/**
	 * The four fields are trimmed, so an entry of spaces counts as empty; the request goes out
	 * only when every check passes.
	 */
	private void getCash() {
		String account = et_user.getText().toString().trim();
		String name = et_username.getText().toString().trim();
		String num = et_num.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		// 按界面顺序检查，只提示第一个问题
		if (TextUtils.isEmpty(account)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_userIsEmpty);
		} else if (TextUtils.isEmpty(name)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_usernameIsEmpty);
		} else if (TextUtils.isEmpty(num)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_numIsEmpty);
		} else if (toCents(num) < 100 * 100) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_numIsWrong1);
		} else if (TextUtils.isEmpty(password)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_passwordIsEmpty);
		} else {
			// Only the fields for this way of cashing out are put here; postGetCash adds the
			// amount, the password hash and the session.
			JSONObject jsonSend = new JSONObject();
			try {
				jsonSend.put("type", StaticString.NET_arguments_getcashWay_alipay);
				jsonSend.put("account_id", account);
				jsonSend.put("account_name", name);
				postGetCash(ct, btn_getcash, jsonSend, num, password);
			} catch (Exception e) {
				StaticString.show(ct, StaticString.Error_requestFail);
			}
		}
	}

	/**
	 * 点击删除按钮清空对应的输入框
	 */
	static void clearOnClick(View delete, final TextView field) {
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setText("");
			}
		});
	}

	/**
	 * 输入的元转换为分，不是数字时为-1
	 */
	static long toCents(String num) {
		try {
			// This rounds instead of casting because decimal amounts are not exact in binary:
			// "0.29" times 100 is 28.999999999999996, which a cast would cut to 28, while
			// Math.round gives 29.
			return Math.round(Double.parseDouble(num) * 100);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * 两种提现共用的请求：加上金额(分)、密码的MD5和登录信息，成功后关闭提现页面并返回RESULT_OK
	 */
	static void postGetCash(final Context ct, final Button btn, JSONObject jsonSend, String num, String password)
			throws Exception {
		// num is converted again here, so callers must already have checked that it is a number.
		jsonSend.put("money", toCents(num));
		jsonSend.put("password", FormatDataUtils.formatMD5(password));
		// The session values are the ones the login stored in the preferences.
		jsonSend.put("cid", SharedPreferencesUtils.getString(ct, StaticString.config_userId, ""));
		jsonSend.put("user_token", SharedPreferencesUtils.getString(ct, StaticString.config_userToken, ""));
		jsonSend.put("server_token", SharedPreferencesUtils.getString(ct, StaticString.config_serverToken, ""));
		// The button stays disabled until the answer arrives, so a second tap cannot send a second
		// request; every path through the handler enables it again.
		btn.setEnabled(false);
		// No Looper is given, so the Handler binds to the calling thread's Looper; postGetCash
		// must therefore run on the main thread, as it does from the click listeners, for the
		// answer to be handled there.
		Handler getCashHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				btn.setEnabled(true);
				if (!msg.getData().getBoolean("STATUS")) {
					StaticString.show(ct, msg.getData().getString("ERRORMSG"));
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject(msg.getData().getString("RES"));
					// Any flag other than "ok" is a refusal, and its code is shown.
					if ("ok".equals(jsonResult.getString("flag"))) {
						StaticString.show(ct, StaticString.Str_getCash_getCashSuccess);
						((Activity) ct).setResult(Activity.RESULT_OK);
						GetCashActivity.mfinished((Activity) ct);
					} else {
						StaticString.show(ct, jsonResult.getInt("code"));
					}
				} catch (JSONException e) {
					// This is reached when RES is not JSON or lacks flag or code.
					StaticString.show(ct, StaticString.Str_UnknowError);
				}
			}
		};
		new MyPostThread(StaticString.URL_getCash, jsonSend, getCashHandler).start();
	}
}
