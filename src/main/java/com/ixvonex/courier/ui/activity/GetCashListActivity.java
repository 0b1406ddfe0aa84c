/*
 * Shows the courier's withdrawal records in a pull-to-refresh list. initData labels the list with
 * the current time and calls loadRecords, which sends the stored tokens with skip and limit on a
 * background ApiRequestTask. The reply goes to a GetCashListHandler. RecordListAdapter reads every
 * row from the container field, so container must be set before the list asks the adapter for its
 * count.
 */
package com.ixvonex.courier.ui.activity;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.common.AppConstants;
import com.ixvonex.courier.domain.ContainerGetCashList;
import com.ixvonex.courier.domain.GetCashList;
import com.ixvonex.courier.ui.view.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class GetCashListActivity extends BaseActivity {
	
	private ImageButton backButton;
	/**
	 * A new formatter is created on every call to getCurrentTimeText and stored here.
	 */
	private SimpleDateFormat dateFormat;
	RecordListAdapter adapter;
	ContainerGetCashList container;
	
	GetCashList getCashList;
	ProgressBar progressBar;
	PullToRefreshListView pullRefreshListView;
	ListView listView;
	
	/**
	 * Page size and offset sent with every request. With these starting values the first call asks
	 * for 20 records from offset 0, that is records 0 to 19.
	 */
	int limit = 20;
	int skip = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_getcash_record;
	}

	@Override
	protected void initExtras() {
		
	}

	@Override
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_getCashRecord_mycash);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading_getCashRecord_myCash);
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.pullRefresh_item_getCashRecord_mycash);
	}
	
	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new GetCashListBackClickListener(this));
		
		pullRefreshListView.setOnRefreshListener(new GetCashListRefreshListener(this));
	}

	@Override
	protected void initData() {
		initListView();
	}

	/*
	 *ListView相关初始化
	 */
	private void initListView() {
		listView = pullRefreshListView.getRefreshableView();
		pullRefreshListView.setPullLoadEnabled(true);
		// Pull-up loading is enabled, but the footer's loading view starts out invisible.
		pullRefreshListView.getFooterLoadingLayout().setVisibility(View.INVISIBLE);
		//设置上次时间
		pullRefreshListView.setLastUpdatedLabel(getCurrentTimeText());
		loadRecords();
	}
	
	private String getCurrentTimeText() {
		// The pattern gives month-day plus 24-hour time and leaves out the year.
		dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}
	
	/*
	 * 加载提现记录数据
	 */
	final void loadRecords() {
		// Both refresh indicators are closed before the request is built, so the header and footer
		// stop spinning as a load starts rather than when its reply arrives.
		pullRefreshListView.onPullDownRefreshComplete();
        pullRefreshListView.onPullUpRefreshComplete();
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("user_token", AuthInfo.getUserToken(this));
			requestJson.put("server_token", AuthInfo.getServerToken(this));
			requestJson.put("cid", AuthInfo.getCid(this));
			requestJson.put("skip", skip);
			requestJson.put("limit", limit);
			// The request runs off the main thread, and its result reaches this activity only
			// through handler.
			new ApiRequestTask(AppConstants.API_GET_CASH_LIST, requestJson, handler).start();
		} catch (Exception e) {
			// If building the JSON or starting the task throws, no request is sent: the progress
			// bar is hidden and a network-error toast is shown.
			progressBar.setVisibility(View.GONE);
			AppConstants.showToastRes(this, R.string.network_error);
		}
	}
	
	/*
	 * 载入数据  成功与否回调
	 */
	Handler handler = new GetCashListHandler(this);
	
	/*
	 * 提现记录ListView   adapter
	 */
	class RecordListAdapter extends BaseListAdapter {
		@Override
		public int getCount() {
			// The row count comes straight from container, so the list shows exactly as many rows
			// as the container reports.
			return container.getSize();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder holder;
			//判断存入的是否是我创建的那个控件，而不是如ProgressDialog等其他控件
			if (convertView != null && convertView instanceof RelativeLayout) {
				holder = (RecordViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(GetCashListActivity.this, R.layout.listview_item_mycash_record, null);
				holder = new RecordViewHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_item_time_getcashRecord);
				holder.numText = (TextView) convertView.findViewById(R.id.tv_item_num_getcashRecord);
				holder.progressText = (TextView) convertView.findViewById(R.id.tv_item_progress_getcashRecord);
				convertView.setTag(holder);
			}
			// Each row shows the time, amount and status that container holds for the same
			// position.
			holder.timeText.setText(container.getTime(position));
			holder.numText.setText(container.getNum(position));
			holder.progressText.setText(container.getStatus(position));
			return convertView;
		}
	}
	
	/**
	 * Caches a row's three text views so that getView does not have to look them up again when the
	 * row is reused.
	 */
	class RecordViewHolder {
		TextView timeText;
		TextView numText;
		TextView progressText;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back finishes with the slide-out animation, and other keys fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page name given to onPageStart here matches the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("GetCashListActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GetCashListActivity");
		MobclickAgent.onPause(this);
	}
}
