/*
 * Shows the user's account entries in a pull-to-refresh list, fetched from the server 20 rows at a
 * time. Pulling down sets the offset back to 0 and reloads. Pulling up moves the offset forward by
 * one page. Each request sends the stored tokens, cid and a skip/limit pair through
 * ApiRequestTask, and the reply is handled by handler on the main thread. A reply for offset 0
 * builds the container and a new adapter. Later replies are merged into the container, which the
 * adapter reads every row from, and the adapter is told to redraw.
 */
package com.ixvonex.courier.ui.activity;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.domain.AccountList;
import com.ixvonex.courier.domain.ContainerAccountList;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshBase;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshBase.OnRefreshListener;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class MyAccountListActivity extends BaseActivity {

	PullToRefreshListView refreshListView;
	private ImageButton backButton;
	ProgressBar progressBar;
	ListView listView;
	AccountAdapter adapter;

	private SimpleDateFormat dateFormat;

	/**
	 * Stays null until the first page succeeds; it is set before the adapter is created, because
	 * the adapter's getCount reads it.
	 */
	ContainerAccountList container = null;

	AccountList accountList;

	/**
	 * Rows per request, sent as limit; offset moves in steps of this size, so pages start at 0,
	 * 20, 40 and so on.
	 */
	int pageSize = 20;
	/**
	 * First row of the page being asked for, sent as skip; 0 makes the reply replace the list
	 * instead of extending it.
	 */
	int offset = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_mycash_bill;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_getCashBill_mycash);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading_getCashBill_myCash);
		refreshListView = (PullToRefreshListView) findViewById(R.id.pullRefresh_item_getCashBill_mycash);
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

		refreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down always starts again from the first page, so the handler
						// rebuilds the container from the reply.
						offset = 0;
						requestAccountList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Moves to the next page, e.g. from 0 to 20; if that request fails, the
						// handler steps it back to 0 so the same page is asked for on the next
						// pull-up.
						offset += pageSize;
						requestAccountList();
					}
				});
	}

	@Override
	protected void afterViews() {
		setupRefresh();
	}

	private void setupRefresh() {
		refreshListView.setPullLoadEnabled(true);
		refreshListView.setScrollLoadEnabled(true);
		refreshListView.setLastUpdatedLabel(getCurrentDate());
		// The inner ListView, which the handler later gives the adapter to.
		listView = refreshListView.getRefreshableView();
		// The first page is requested at once, with offset still 0, without waiting for any pull.
		requestAccountList();
	}

	private String getCurrentDate() {
		// Formats the current time as month-day and 24-hour hour:minute for the last-updated
		// label.
		dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

	final void requestAccountList() {
		// Both refresh states are closed before each request is sent.
		refreshListView.onPullDownRefreshComplete();
		refreshListView.onPullUpRefreshComplete();
		JSONObject json = new JSONObject();
		try {
			json.put("user_token", AuthInfo.getUserToken(MyAccountListActivity.this));
			json.put("server_token", AuthInfo.getServerToken(MyAccountListActivity.this));
			json.put("cid", AuthInfo.getCid(MyAccountListActivity.this));
			// skip carries the offset and limit carries the page size, e.g. skip 20 and limit 20
			// for the second page.
			json.put("skip", offset);
			json.put("limit", pageSize);
			new ApiRequestTask(AppConstants.ACCOUNT_LIST_URL, json, handler)
					.start();
		} catch (Exception e) {
			// If the request can't be built, the bar is hidden and a network error shown; no reply
			// reaches the handler, so offset is not stepped back here.
			progressBar.setVisibility(View.GONE);
			AppConstants.showMessageRes(MyAccountListActivity.this,
					R.string.network_error);
		}
	}

	/**
	 * Created on the main thread, this Handler runs handleMessage there, so it can touch the views
	 * directly. Only messages with what 0 are handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.GONE);
				// STATUS defaults to 0 when absent; 0 means the request went through, and the
				// server's own result is the status field in CONTENT, where 1 is success.
				int status = msg.getData().getInt("STATUS", 0);
				try {
					newToken(status);
					if (status == 0) {
						JSONObject content = new JSONObject(msg.getData()
								.getString("CONTENT"));
						if (content.getInt("status") == 1) {
							// Offset 0 means a first page (the first load or a pull-down), so the
							// container is built from this page, a new adapter is made, and
							// readNums runs before the list first asks for rows.
							if (offset == 0) {
								accountList = AccountList.fromJSON(content);
								container = ContainerAccountList.getInstance(accountList);
								adapter = new AccountAdapter();
								container.readNums();
								listView.setAdapter(adapter);
							} else {
								// Later pages are merged into the instance from getInstance(), and
								// notifyDataSetChanged makes the list read getCount and its rows
								// again.
								accountList = AccountList.fromJSON(content);
								ContainerAccountList.getInstance().mergeCnts(accountList);
								adapter.notifyDataSetChanged();
							}
							refreshListView.finishRefreshing();
						} else {
							// The server refused, so the label is blanked and the server's error
							// text is shown for a long toast.
							refreshListView.setLastUpdatedLabel("");
							Toast.makeText(getApplicationContext(), content.getString("error"), Toast.LENGTH_LONG).show();
							// a page that failed is asked for again at the next pull-up
							offset = Math.max(0, offset - pageSize);
							refreshListView.finishRefreshing();
						}
					} else {
						refreshListView.setLastUpdatedLabel("");
						AppConstants.showMessage(MyAccountListActivity.this, AppConstants.REQUEST_FAILED_MSG);
						offset = Math.max(0, offset - pageSize);
						refreshListView.finishRefreshing();
					}

				} catch (Exception e) {
					refreshListView.setLastUpdatedLabel("");
					AppConstants.showMessage(MyAccountListActivity.this, AppConstants.REQUEST_FAILED_MSG);
					// A bad or missing CONTENT body ends the same way as a failed request,
					// including stepping offset back by one page.
					offset = Math.max(0, offset - pageSize);
					refreshListView.finishRefreshing();
				}
				// the page is merged into the container, which the adapter goes on reading
				accountList = null;
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves with the same slide animation as the back button; returning true skips
			// the default back handling.
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking: start and resume here, matched by end and pause in onPause.
		MobclickAgent.onPageStart("MyAccountListActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyAccountListActivity");
		MobclickAgent.onPause(this);
	}

	class AccountViewHolder {
		TextView timeText;
		TextView numText;
		TextView actionText;
	}

	class AccountAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			// The row count comes straight from the container, so merged pages appear once
			// notifyDataSetChanged runs.
			return container.getSize();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountViewHolder holder;
			// A recycled view is reused only if it is a RelativeLayout, and its holder is taken
			// from the tag; otherwise a row is inflated, made non-clickable and non-focusable, and
			// its three text views are cached in a new holder.
			if (convertView == null || !(convertView instanceof RelativeLayout)) {
				convertView = View.inflate(MyAccountListActivity.this, R.layout.listview_item_mycash_bill, null);
				convertView.setClickable(false);
				convertView.setFocusable(false);
				holder = new AccountViewHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_item_time_getcashbill);
				holder.numText = (TextView) convertView.findViewById(R.id.tv_item_num_getcashbill);
				holder.actionText = (TextView) convertView.findViewById(R.id.tv_item_action_getcashbill);
				convertView.setTag(holder);
			} else {
				holder = (AccountViewHolder) convertView.getTag();
			}

			// An amount containing a plus sign is coloured main_green and any other amount
			// my_blue. The colour is set on every call because a recycled row keeps its last
			// colour.
			if (container.getNum(position).contains("+")) {
				holder.numText.setTextColor(getResources().getColor(R.color.main_green));
			} else {
				holder.numText.setTextColor(getResources().getColor(R.color.my_blue));
			}

			holder.timeText.setText(container.getTime(position));
			holder.numText.setText(container.getNum(position));
			holder.actionText.setText(container.getActions(position));
			return convertView;
		}
	}
}
