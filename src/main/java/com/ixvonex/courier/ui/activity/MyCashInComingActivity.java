/*
 * Lists the user's incoming cash entries in a pull-to-refresh list, 20 rows per request. The
 * offset works as skip: a pull-down sets it to 0 and reloads, and a pull-up adds one page.
 * Requests carry the stored tokens and cid through ApiRequestTask, and the reply is handled by
 * handler on the main thread. A reply for offset 0 rebuilds the ContainerDailyInComing and
 * attaches a new adapter. Later replies are merged into the container and the adapter is
 * refreshed; it draws each row from the container's getTime and getNum.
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
import com.ixvonex.courier.domain.ContainerDailyInComing;
import com.ixvonex.courier.domain.DailyInComing;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshBase;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshBase.OnRefreshListener;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class MyCashInComingActivity extends BaseActivity {

	PullToRefreshListView refreshListView;
	private ImageButton backButton;
	ProgressBar progressBar;
	ListView listView;
	IncomingAdapter adapter;

	private SimpleDateFormat dateFormat;

	/**
	 * Set only when a first page succeeds; the adapter reads every row and the row count from it.
	 */
	ContainerDailyInComing container;

	DailyInComing dailyInComing;

	/**
	 * Rows per request, sent as limit, and the step offset moves by.
	 */
	int pageSize = 20;
	/**
	 * Sent as skip; 0 makes the handler rebuild the container instead of merging into it.
	 */
	int offset = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_mycash_incoming;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_incoming_mycash);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading_incoming_myCash);
		refreshListView = (PullToRefreshListView) findViewById(R.id.pullRefresh_item_incoming_mycash);
	}

	private void setupRefresh() {
		// The inner ListView is taken first, because the handler attaches the adapter to it.
		listView = refreshListView.getRefreshableView();
		refreshListView.setPullLoadEnabled(true);
		// Pull-up loading is on, but the footer's loading layout is set invisible.
		refreshListView.getFooterLoadingLayout().setVisibility(View.INVISIBLE);
		refreshListView.setLastUpdatedLabel(getCurrentDate());
		// The first page is requested straight away, with offset still 0.
		requestIncomingList();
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

		refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always reloads from the first row.
				offset = 0;
				requestIncomingList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Next page, e.g. 0 to 20; a failed reply steps it back, so the same page is asked
				// for again.
				offset += pageSize;
				requestIncomingList();
			}
		});
	}

	@Override
	protected void afterViews() {
		setupRefresh();
	}

	final void requestIncomingList() {
		refreshListView.onPullDownRefreshComplete();
		// Both refresh states are closed before the new request goes out.
		refreshListView.onPullUpRefreshComplete();
		JSONObject json = new JSONObject();
		try {
			json.put("user_token", AuthInfo.getUserToken(MyCashInComingActivity.this));
			json.put("server_token", AuthInfo.getServerToken(MyCashInComingActivity.this));
			json.put("cid", AuthInfo.getCid(MyCashInComingActivity.this));
			// E.g. skip 40 and limit 20 when asking for the third page.
			json.put("skip", offset);
			json.put("limit", pageSize);
			new ApiRequestTask(AppConstants.INCOMING_LIST_URL, json, handler).start();
		} catch (Exception e) {
			// Building the request failed, so no reply will come: the bar is hidden and a network
			// error shown.
			progressBar.setVisibility(View.GONE);
			AppConstants.showMessageRes(MyCashInComingActivity.this, R.string.network_error);
		}
	}

	private String getCurrentDate() {
		dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Bound to the main thread where it was created; only what 0 is handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.GONE);
				// STATUS 0 (also the default) means the request went through; the server's result
				// is then CONTENT's status, where 1 is success.
				int status = msg.getData().getInt("STATUS", 0);
				try {
					newToken(status);
					if (status == 0) {
						JSONObject content = new JSONObject(msg.getData()
								.getString("CONTENT"));
						if (content.getInt("status") == 1) {
							// A first page: the container is rebuilt from it, and readTimes and
							// readNums both run before the adapter is set on the list.
							if (offset == 0) {
								dailyInComing = DailyInComing.fromJSON(content);
								container = ContainerDailyInComing.getInstance(dailyInComing);
								adapter = new IncomingAdapter();
								container.readTimes();
								container.readNums();
								listView.setAdapter(adapter);
							} else {
								// A later page is merged into the instance from getInstance(),
								// then the list is told to redraw.
								dailyInComing = DailyInComing.fromJSON(content);
								ContainerDailyInComing.getInstance().mergeCnts(dailyInComing);
								adapter.notifyDataSetChanged();
							}
							refreshListView.finishRefreshing();
						} else {
							refreshListView.setLastUpdatedLabel("");
							Toast.makeText(getApplicationContext(), content.getString("error"), Toast.LENGTH_LONG).show();
							// a page that failed is asked for again at the next pull-up
							offset = Math.max(0, offset - pageSize);
							refreshListView.finishRefreshing();
						}
					} else {
						AppConstants.showMessage(MyCashInComingActivity.this, AppConstants.REQUEST_FAILED_MSG);
						refreshListView.setLastUpdatedLabel("");
						// A failed request steps offset back one page, never below 0.
						offset = Math.max(0, offset - pageSize);
						refreshListView.finishRefreshing();
					}
				} catch (Exception e) {
					// Any JSON error in the reply ends like a failed request.
					refreshListView.setLastUpdatedLabel("");
					AppConstants.showMessage(MyCashInComingActivity.this, AppConstants.REQUEST_FAILED_MSG);
					offset = Math.max(0, offset - pageSize);
					refreshListView.finishRefreshing();
				}
				// the page is merged into the container, which the adapter goes on reading
				dailyInComing = null;
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves with the slide animation and returns true, so default back handling does
			// not run.
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, paired with the end and pause calls in onPause.
		MobclickAgent.onPageStart("MyCashInComingActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyCashInComingActivity");
		MobclickAgent.onPause(this);
	}

	class IncomingViewHolder {
		TextView timeText;
		TextView numText;
	}

	class IncomingAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			// The row count is read from the container, so merged pages show up after
			// notifyDataSetChanged.
			return container.getSize();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IncomingViewHolder holder;
			// A recycled view is reused only if it is a RelativeLayout, with its holder read from
			// the tag; otherwise a new row is inflated and its two text views cached.
			if (convertView == null || !(convertView instanceof RelativeLayout)) {
				convertView = View.inflate(MyCashInComingActivity.this, R.layout.listview_item_mycash_coming, null);
				holder = new IncomingViewHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_item_time_myCashComing);
				holder.numText = (TextView) convertView.findViewById(R.id.tv_item_num_myCashComing);
				convertView.setTag(holder);
			} else {
				holder = (IncomingViewHolder) convertView.getTag();
			}
			// Both texts are set on every call, so a recycled row never keeps the values of its
			// previous position.
			holder.timeText.setText(container.getTime(position));
			holder.numText.setText(container.getNum(position));
			return convertView;
		}
	}
}
