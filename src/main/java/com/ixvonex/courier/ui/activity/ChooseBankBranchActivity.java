/*
 * Lists the branches of one bank in one city, fetched from the server. readIntent, called from
 * initData, takes the bank and city ids from the launching intent and sends the request at once
 * while a progress dialog shows. The reply goes to BranchListHandler, which is built with this
 * activity. BranchListAdapter draws rows from branchBankList, which this class never assigns
 * itself, so its count stays zero until that field is set. onDestroy closes any dialog still open.
 */
package com.ixvonex.courier.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.domain.BranchBankList;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class ChooseBankBranchActivity extends BaseActivity {
	private ImageButton backButton;
	private Intent intent;
	private Bundle extras;
	ListView branchListView;

	BranchBankList branchBankList;

	private String bankId = "";
	private String cityId = "";

	ProgressDialog progressDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_choosebankbranch;
	}

	@Override
	protected void initOthers() {

	}

	@Override
	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_choosebankbranch);
		branchListView = (ListView) findViewById(R.id.lv_branchbanklist_choosebankbranch);
	}

	@Override
	protected void initData() {
		readIntent();
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new ChooseBankBranchBackClickListener(this));

		branchListView.setOnItemClickListener(new BranchItemClickListener(this));
	}

	public void readIntent() {
		intent = getIntent();
		extras = intent.getExtras();
		// The launching intent must carry extras. A missing key gives a null id, and
		// JSONObject.put with a null value leaves that key out of the request.
		bankId = extras.getString("bank_id");
		cityId = extras.getString("city_id");
		requestBranches();
	}

	/**
	 * Created when the activity is constructed, before readIntent can run, so the request has a
	 * handler to report to.
	 */
	Handler handler = new BranchListHandler(this);

	private void requestBranches() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", AuthInfo.getUserToken(this));
			jo.put("server_token", AuthInfo.getServerToken(this));
			jo.put("cid", AuthInfo.getClientId(this));
			jo.put("bank_id", bankId);
			jo.put("city_id", cityId);

			// The last two arguments make the dialog indeterminate and cancelable, so the user can
			// close it with back while the request runs.
			progressDialog = ProgressDialog.show(this, "请稍后...", "加载中...",
					true, true);

			ApiRequestTask task = new ApiRequestTask(AppConstants.BRANCH_BANKS_URL, jo,
					handler);
			task.start();
		} catch (Exception e) {
			// If building or starting the request throws, the dialog is closed and the failure is
			// only logged; the request is not retried.
			progressDialog.dismiss();
			LogUtil.log("网络访问失败");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed and closes the screen; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	class BranchListAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			// Reads the nested data.branches list directly, so once branchBankList is set, its
			// data and branches must be non-null.
			return (branchBankList == null) ? 0 : branchBankList.data.branches
					.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BranchItemHolder mBranchItemHolder = null;
			if ((convertView != null)
					&& (convertView instanceof RelativeLayout)) {
				mBranchItemHolder = (BranchItemHolder) convertView.getTag();
			} else {
				convertView = View.inflate(ChooseBankBranchActivity.this,
						R.layout.listview_item_choosebank_branchbanklist, null);
				mBranchItemHolder = new BranchItemHolder();
				mBranchItemHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_item_banchbankname_choosebankbanch);
				convertView.setTag(mBranchItemHolder);
			}
			// Only the branch name is shown; the row keeps no id.
			String name = branchBankList.data.branches.get(position).name;
			mBranchItemHolder.nameText.setText(name);
			return convertView;
		}

	}

	class BranchItemHolder {
		TextView nameText;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("ChooseBankBranchActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseBankBranchActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
