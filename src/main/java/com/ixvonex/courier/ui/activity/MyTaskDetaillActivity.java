/*
 * Shows one task, chosen by the TASKID extra, with its times, shop contact and one row per
 * sub-item, and lets the user start it. loadTaskDetail sends the task id with the stored tokens,
 * and loadHandler fills the shared ContainerTaskDetail and redraws through refreshView. Starting a
 * task goes through a confirm dialog, then startTask and startHandler, which loads the detail
 * again on success. Each row opens MyTaskSubDetaillActivity with request code 100. A positive
 * result marks that row finished and lowers pendingSubtaskCount, and reaching zero reloads the
 * task. progressDialog holds the most recently shown dialog, which onDestroy dismisses.
 */
package com.ixvonex.courier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.domain.ContainerTaskDetail;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyTaskDetaillActivity extends BaseActivity {

	private ImageButton backButton;
	TextView statusText;
	private LinearLayout readyTimeLayout;
	private TextView readyTimeText;
	private LinearLayout startTimeLayout;
	private TextView startTimeText;
	private LinearLayout doneTimeLayout;
	private TextView doneTimeText;
	private TextView shopNameText;
	TextView shopMobileText;
	private ImageView callButton;
	private ImageView smsButton;
	private TextView shopAddrText;
	private LinearLayout stsLayout;
	private TextView taskIdText;

	RelativeLayout startLayout;
	ImageButton startButton;

	/**
	 * Filled by fromJSON on each successful load; the call, SMS and row handlers all read from it.
	 */
	ContainerTaskDetail taskDetail;

	private String taskId;

	/**
	 * Rows whose status is neither 10 nor 5; refreshView resets and recounts it, and
	 * onActivityResult lowers it.
	 */
	private int pendingSubtaskCount;

	ProgressDialog progressDialog;

	/**
	 * The row last tapped, set just before the sub-detail screen is launched, so the result can
	 * change that row's icon.
	 */
	StsItemHolder selectedItem;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_task_detail;
	}

	@Override
	protected void initData() {
		// The task id from the launching intent; every load and start request sends it as tid.
		taskId = getIntent().getStringExtra("TASKID");
		taskDetail = ContainerTaskDetail.getInstance();
	}

	@Override
	protected void afterViews() {
		loadTaskDetail();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 matches the startActivityForResult call in addStsItem. With 2 pending rows, two
		// SUBTASKUPDATE results take the count from 2 to 1 to 0, and the second one reloads the
		// task.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			if (data.getBooleanExtra("SUBTASKUPDATE", false)) {
				selectedItem.statusImage
						.setImageResource(R.drawable.list_finish);
				pendingSubtaskCount--;
				if (pendingSubtaskCount == 0) {
					AppConstants.showMessage(MyTaskDetaillActivity.this,
							AppConstants.TASK_COMPLETE_MSG);
					taskDetail = ContainerTaskDetail.getInstance();
					loadTaskDetail();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The task id from the new intent replaces the old one, and the task is loaded again.
		taskId = intent.getStringExtra("TASKID");
		taskDetail = ContainerTaskDetail.getInstance();
		loadTaskDetail();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyTaskDetaillActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyTaskDetaillActivity");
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

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_taskDetail);
		statusText = (TextView) findViewById(R.id.tv_status_taskDetail);
		readyTimeLayout = (LinearLayout) findViewById(R.id.ll_ready_time_taskDetail);
		readyTimeText = (TextView) findViewById(R.id.tv_ready_time_taskDetail);
		startTimeLayout = (LinearLayout) findViewById(R.id.ll_start_time_taskDetail);
		startTimeText = (TextView) findViewById(R.id.tv_start_time_taskDetail);
		doneTimeLayout = (LinearLayout) findViewById(R.id.ll_done_time_taskDetail);
		doneTimeText = (TextView) findViewById(R.id.tv_done_time_taskDetail);
		shopNameText = (TextView) findViewById(R.id.tv_shop_name_taskDetail);
		shopMobileText = (TextView) findViewById(R.id.tv_shop_mobile_taskDetail);
		callButton = (ImageView) findViewById(R.id.ib_shop_call_taskDetail);
		smsButton = (ImageView) findViewById(R.id.ib_shop_sms_taskDetail);
		shopAddrText = (TextView) findViewById(R.id.tv_shop_addr_taskDetail);
		stsLayout = (LinearLayout) findViewById(R.id.ll_sts_taskDetail);
		taskIdText = (TextView) findViewById(R.id.tv_taskID_taskDetail);
		startLayout = (RelativeLayout) findViewById(R.id.rl_start_taskDetail);
		startButton = (ImageButton) findViewById(R.id.ib_start_taskDetail);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});

		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly, which Android allows only with the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + taskDetail.getShopMobile()));
				startActivity(intent);
			}
		});

		smsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a messaging app for the shop's number, with the message body pre-filled
				// with the shop name and a colon.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + taskDetail.getShopMobile()));
				intent.putExtra("sms_body", taskDetail.getShopName() + ":");
				startActivity(intent);
			}
		});

		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting is not sent at once; confirmDeliver asks first.
				confirmDeliver();

			}
		});

	}

	private void loadTaskDetail() {
		JSONObject json = new JSONObject();
		// Indeterminate and not cancelable, so the dialog stays until the reply handler or the
		// catch below dismisses it.
		progressDialog = ProgressDialog.show(this, AppConstants.PROGRESS_TITLE, AppConstants.LOADING_TASK_MSG, true, false);
		try {
			json.put("user_token", AuthInfo.getUserToken(MyTaskDetaillActivity.this));
			json.put("server_token", AuthInfo.getServerToken(MyTaskDetaillActivity.this));
			json.put("cid", AuthInfo.getCid(MyTaskDetaillActivity.this));
			json.put("tid", taskId);
			new ApiRequestTask(AppConstants.TASK_DETAIL_URL, json, loadHandler).start();
		} catch (Exception e) {
			progressDialog.dismiss();
			AppConstants.showMessage(MyTaskDetaillActivity.this,
					AppConstants.REQUEST_FAILED_MSG);
			LogUtil.error(e.getMessage());
		}
	}

	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.getData().getInt("STATUS", 0);
			try {
				// Dismissed first, so every outcome, including the parse error caught below, frees
				// the screen.
				progressDialog.dismiss();
				newToken(status);
				// CONTENT is parsed before STATUS is checked, so a failed request whose body isn't
				// JSON lands in the catch with the same message as the STATUS branch.
				JSONObject content = new JSONObject(msg.getData().getString("CONTENT"));
				if (status == 0) {
					if (content.getInt("status") == 1) {
						// Success overwrites the shared detail, and refreshView redraws every
						// field and row from it.
						taskDetail.fromJSON(content);
						refreshView();
					} else {
						AppConstants.showMessage(MyTaskDetaillActivity.this, content.getString("error"));
					}
				} else {
					AppConstants.showMessage(MyTaskDetaillActivity.this, AppConstants.REQUEST_FAILED_MSG);
				}
			} catch (Exception e) {
				AppConstants.showMessage(MyTaskDetaillActivity.this, AppConstants.REQUEST_FAILED_MSG);
				LogUtil.error(e.getMessage());
			}
		}
	};

	final void startTask() {
		JSONObject json = new JSONObject();
		// Replaces progressDialog with a new non-cancelable dialog for the start request.
		progressDialog = ProgressDialog.show(this, AppConstants.PROGRESS_TITLE, AppConstants.LOADING_START_MSG, true, false);
		try {
			json.put("user_token", AuthInfo.getUserToken(MyTaskDetaillActivity.this));
			json.put("server_token", AuthInfo.getServerToken(MyTaskDetaillActivity.this));
			json.put("cid", AuthInfo.getCid(MyTaskDetaillActivity.this));
			json.put("tid", taskId);
			new ApiRequestTask(AppConstants.START_TASK_URL, json, startHandler).start();
		} catch (Exception e) {
			progressDialog.dismiss();
			// The button was disabled in the confirm dialog, so every failure path, here and in
			// startHandler, enables it again.
			startButton.setEnabled(true);
			AppConstants.showMessage(MyTaskDetaillActivity.this, AppConstants.REQUEST_FAILED_MSG);
			LogUtil.error(e.getMessage());
		}
	}

	Handler startHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.getData().getInt("STATUS", 0);
			try {
				progressDialog.dismiss();
				newToken(status);
				JSONObject content = new JSONObject(msg.getData().getString(
						"CONTENT"));
				if (status == 0) {
					// Success shows a message and loads the detail again, which shows a new dialog
					// and hides the start area once the start time arrives.
					if (content.getInt("status") == 1) {
						AppConstants.showMessage(MyTaskDetaillActivity.this,
								AppConstants.START_TASK_MSG);
						// The detail is fetched again, so the start time, the status and the
						// hidden start area come from the server.
						loadTaskDetail();
						startButton.setEnabled(true);
					} else if (content.getInt("status") == 101) {
						startButton.setEnabled(true);
						AppConstants.showMessage(MyTaskDetaillActivity.this,
								content.getString("error"));
					} else {
						startButton.setEnabled(true);
						AppConstants.showMessage(MyTaskDetaillActivity.this,
								content.getString("error"));
					}
				} else {
					startButton.setEnabled(true);
					AppConstants.showMessage(MyTaskDetaillActivity.this,
							AppConstants.REQUEST_FAILED_MSG);
				}
			} catch (Exception e) {
				startButton.setEnabled(true);
				AppConstants.showMessage(MyTaskDetaillActivity.this,
						AppConstants.REQUEST_FAILED_MSG);
				LogUtil.error(e.getMessage());
			}
		}
	};

	final void confirmDeliver() {
		new AlertDialog.Builder(this)
				.setMessage("\u51fa\u53d1\u540e\u624d\u53ef\u67e5\u770b\u8ba2\u5355\u4fe1\u606f,\u786e\u8ba4\u51fa\u53d1\u5417\uff1f")
				.setTitle("\u63d0\u793a")
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disabling the button before sending stops a second tap from sending a
						// second start request while the first is pending.
						startButton.setEnabled(false);
						startTask();
					}
				}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	final void refreshView() {
		statusText.setText(taskDetail.getStatus());
		// The status background is set in steps: waiting first, then processing if there is a
		// start time, then done if there is a done time, so the latest stage wins.
		statusText.setBackgroundResource(R.drawable.mytask_status_waiting);
		readyTimeText.setText(taskDetail.getReadyTime());
		// No start time means the task has not started: the start area is shown and the start-time
		// row hidden. Once it has started, it is the other way round.
		if (taskDetail.getStartTime() != null) {
			startTimeText.setText(taskDetail.getStartTime());
			startTimeLayout.setVisibility(View.VISIBLE);
			startLayout.setVisibility(View.GONE);
			statusText.setBackgroundResource(R.drawable.mytask_status_processing);
		} else {
			startTimeLayout.setVisibility(View.GONE);
			startLayout.setVisibility(View.VISIBLE);
		}

		if (taskDetail.getDoneTime() != null) {
			doneTimeText.setText(taskDetail.getDoneTime());
			doneTimeLayout.setVisibility(View.VISIBLE);
			statusText.setBackgroundResource(R.drawable.mytask_status_done);
		} else {
			doneTimeLayout.setVisibility(View.GONE);
		}

		shopNameText.setText(taskDetail.getShopName());
		shopMobileText.setText(taskDetail.getShopMobile());
		shopAddrText.setText(taskDetail.getShopAddr());
		// Old rows are removed and the pending count reset before the rebuild, because addStsItem
		// adds to both.
		stsLayout.removeAllViews();
		pendingSubtaskCount = 0;
		for (int i = 0; i < taskDetail.getSize(); i++) {
			addStsItem(i);
		}
		taskIdText.setText(taskDetail.getID());
	}

	private void addStsItem(int i) {
		final StsItemHolder holer = new StsItemHolder();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View staskView = inflater.inflate(
				R.layout.linearlayout_item_taskdetail, null);
		holer.itemLayout = (LinearLayout) staskView
				.findViewById(R.id.ll_item_inTaskDetail);
		holer.addrText = (TextView) staskView
				.findViewById(R.id.tv_item_addr_inTaskDetail);
		holer.statusImage = (ImageView) staskView
				.findViewById(R.id.iv_item_status_inTaskDetail);
		holer.addrText.setText(taskDetail.getStsAddr(i));
		holer.status = taskDetail.getStsStatus(i);
		// Status 10 shows list_finish and 5 shows list_cancer; every other value shows an arrow
		// and counts as pending.
		if (holer.status == 10) {
			holer.statusImage.setImageResource(R.drawable.list_finish);
		} else if (holer.status == 5) {
			holer.statusImage.setImageResource(R.drawable.list_cancer);
		} else {
			holer.statusImage.setImageResource(R.drawable.arrow_right);
			pendingSubtaskCount++;
		}
		holer.stsId = taskDetail.getStsID(i);
		// The final holder is captured, so each row's listener launches with its own stsId and
		// marks itself as selectedItem.
		holer.itemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyTaskDetaillActivity.this,
						MyTaskSubDetaillActivity.class);
				// STSINDEX carries the row's stsId, not its position i.
				intent.putExtra("STSINDEX", holer.stsId);
				selectedItem = holer;
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});
		stsLayout.addView(staskView);
	}

	/**
	 * Per-row views and data, kept so a click and the later result can reach the same row.
	 */
	class StsItemHolder {
		LinearLayout itemLayout;
		TextView addrText;
		ImageView statusImage;
		int status;
		String stsId;
	}
}
