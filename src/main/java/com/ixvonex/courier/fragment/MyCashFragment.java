/*
 * Shows the user's balance and opens the withdrawal, income, account and withdrawal-history
 * screens. onCreateView finds the views, starts the balance request and then wires the clicks.
 * getBalance posts the stored id and tokens as JSON on a MyPostThread, and the reply comes back
 * through getBalanceHandler as a message bundle with STATUS, RES and ERRORMSG. A reply with flag
 * ok hides the progress bar and shows the formatted balance. Coming back from any
 * started-for-result screen with RESULT_OK requests the balance again.
 */
package com.ixvonex.courier.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.GetCashActivity;
import com.ixvonex.courier.activity.GetCashListActivity;
import com.ixvonex.courier.activity.MyAccountListActivity;
import com.ixvonex.courier.activity.MyCashInComingActivity;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.FormatDataUtils;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyCashFragment extends Fragment {

	private View view;
	private TextView tv_mycash;
	private Button btn_getcash;
	private ImageButton menu;
	private RelativeLayout ll_incoming_record, ll_account_record,
			ll_getcash_record;
	/**
	 * Captured in onCreateView; the listeners and the handler use it for intents, preferences,
	 * transitions and messages.
	 */
	private Activity mActivity;
	/**
	 * Hidden once a reply has flag ok or fails to parse; it stays visible after a network failure
	 * or a reply whose flag is not ok.
	 */
	private ProgressBar pb_loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mycash, null);
		// Must be set before initData, because getBalance reads preferences through it.
		mActivity = getActivity();
		getelement();
		// Only starts the request; the balance text is filled in later, when getBalanceHandler
		// receives the reply.
		initData();
		listener();
		return view;
	}

	private void getelement() {
		menu = (ImageButton) view.findViewById(R.id.ib_menu_title_mycash);
		tv_mycash = (TextView) view.findViewById(R.id.tv_mycash_mycash);
		btn_getcash = (Button) view.findViewById(R.id.btn_getcash_mycash);
		pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading_myCash);
		ll_incoming_record = (RelativeLayout) view
				.findViewById(R.id.rl_incoming_record_mycash);
		ll_account_record = (RelativeLayout) view
				.findViewById(R.id.rl_account_record_mycash);
		ll_getcash_record = (RelativeLayout) view
				.findViewById(R.id.rl_getcash_record_mycash);
	}

	private void initData() {
		getBalance();
	}

	private void listener() {
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.mytoggle();
			}
		});
		btn_getcash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, GetCashActivity.class);
				// This is the only launch here made for a result, so it is the screen whose
				// RESULT_OK return brings onActivityResult to fetch the balance again.
				startActivityForResult(intent,
						StaticString.code_getCash_updateData);
				// The same slide-in and slide-out pair is applied after each of the four screen
				// launches.
				mActivity.overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});
		ll_incoming_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MyCashInComingActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});
		ll_account_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MyAccountListActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});
		ll_getcash_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, GetCashListActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});
	}

	/**
	 * 获取余额
	 */
	private void getBalance() {
		// Each value falls back to the given default when it is not stored in the preferences.
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put(
					"cid",
					SharedPreferencesUtils.getString(mActivity,
							StaticString.config_userId, ""));
			jsonSend.put(
					"user_token",
					SharedPreferencesUtils.getString(mActivity,
							StaticString.config_userToken, ""));
			jsonSend.put(
					"server_token",
					SharedPreferencesUtils.getString(mActivity,
							StaticString.config_serverToken, ""));
			// The post runs on its own thread and hands the outcome to getBalanceHandler; nothing
			// is returned here.
			MyPostThread postThread = new MyPostThread(
					StaticString.URL_getBalance, jsonSend, getBalanceHandler);
			postThread.start();
		} catch (Exception e) {
			// Only errors while building the JSON or starting the thread come here; network
			// failures arrive in the handler with STATUS false.
			LogTest.logprint("网络访问失败");
		}
	}

	/**
	 * Reads the bundle the post thread sends: STATUS is the network outcome, RES holds the reply
	 * text, and ERRORMSG holds the message for a failed request.
	 */
	Handler getBalanceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle getBalanceDataBundle = msg.getData();
			if (getBalanceDataBundle.getBoolean("STATUS")) {
				// 网络访问成功
				JSONObject jsonResult;
				// A reply without flag, data or balance, or no JSON at all, stops the progress bar
				// and says the data could not be had.
				try {
					jsonResult = new JSONObject(getBalanceDataBundle
							.getString("RES"));
					if (jsonResult.getString("flag").equals("ok")) {
						pb_loading.setVisibility(View.GONE);
						tv_mycash.setVisibility(View.VISIBLE);
						JSONObject jsondata = jsonResult
								.getJSONObject("data");
						// 显示余额
						int balance = jsondata.getInt("balance");
						// getInt also accepts a numeric string and truncates a fractional number,
						// so a balance of 12.9 becomes 12 before it is formatted.
						tv_mycash.setText("¥ " + FormatDataUtils
								.formatMoneyToShow(balance));
					} else {
						// A reply whose flag is not ok only shows the failure message; the
						// progress bar and the balance text keep their current visibility.
						StaticString.show(mActivity,
								StaticString.Str_myCash_getDataFailed);
					}
				} catch (Exception e) {
					pb_loading.setVisibility(View.GONE);
					StaticString.show(mActivity,
							StaticString.Str_myCash_getDataFailed);
				}
			} else {
				// The post thread's own error text is shown as it is when the request itself
				// failed.
				StaticString.show(mActivity, getBalanceDataBundle
						.getString("ERRORMSG"));
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, not requestCode, so a RESULT_OK from any result launch
		// triggers a new request.
		if (resultCode == Activity.RESULT_OK) {
			getBalance();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The name matches the one in onPause, so analytics can pair the start and end of each
		// visit to this page.
		MobclickAgent.onPageStart("MyCashFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyCashFragment");
	}

}
