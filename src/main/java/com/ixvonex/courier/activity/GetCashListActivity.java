/*
 * Shows the user's withdrawal records in a pull-to-refresh list, loading them in pages of limit
 * rows starting at offset skip. Each load posts the user id, tokens, skip and limit on a worker
 * thread. getCashListHandler parses the reply, fills the container and the adapter, and advances
 * skip. Pulling down resets skip to zero so the next reply rebuilds the list, while pulling up
 * fetches the page after the rows already shown. myAdapter reads its count and row texts directly
 * from the container.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.ContainerGetCashList;
import com.ixvonex.courier.domain.GetCashList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.pullrefreshview.PullToRefreshBase;
import com.ixvonex.courier.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class GetCashListActivity extends Activity {
	private ImageButton iv_back;

	private ListView lv_myOrder;
	private myAdapter mAdapter;
	private PullToRefreshListView pullRefresh_listview;
	private ProgressBar pb_loading;
	
	private SimpleDateFormat sdf;
	
	private GetCashList myJsonBean;
	private ContainerGetCashList myContainer;
	
	/**
	 * Page size and offset; skip advances by limit only after a successful reply.
	 */
	private int limit = 20;
	private int skip = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_getcash_record);
		getelement();
		initData();
		listener();
	}

	private void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_getCashRecord_mycash);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading_getCashRecord_myCash);
		pullRefresh_listview = (PullToRefreshListView) findViewById(R.id.pullRefresh_item_getCashRecord_mycash);
	}

	private void initData() {
		// The adapter is later set on this inner ListView, not on the pull-to-refresh wrapper.
		lv_myOrder = pullRefresh_listview.getRefreshableView();
		
		pullRefresh_listview.setPullLoadEnabled(true);
		// Pull-up loading is enabled, but its footer view starts hidden.
		pullRefresh_listview.getFooterLoadingLayout().setVisibility(View.INVISIBLE);
		pullRefresh_listview.setLastUpdatedLabel(getLastUpdateTime());
		
		getCashListData();
	}
	/**
	 * 绑定监听器
	 */
	private void listener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetCashListActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		
		pullRefresh_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			// 下拉刷新（调出最新数据）
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 联网重新获取数据
				skip = 0;
				// With skip at zero, the handler takes the container anew and sets a new adapter
				// instead of appending.
				getCashListData();
				// 刷新完成调用
				pullRefresh_listview.onPullDownRefreshComplete();
			}

			@Override
			// 上拉刷新（加载早期数据）
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the current skip, so after a first page of 20 this asks for rows from
				// offset 20.
				getCashListData();
				pullRefresh_listview.onPullUpRefreshComplete();
			}
		});
	}
	
	private String getLastUpdateTime() {
		// 设置刷新成功的时间提示语
		sdf = new SimpleDateFormat("MM-dd HH:mm");
		// Produces the month-day hour:minute label shown as the last refresh time.
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	private void getCashListData() {
		JSONObject jsonSend = new JSONObject();
		try
		{
			jsonSend.put("cid", SharedPreferencesUtils.getString(this, StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(this, StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(this, StaticString.config_serverToken, ""));
			// Offset and page size let the server return one page at a time.
			jsonSend.put("skip", skip);
			jsonSend.put("limit", limit);
			MyPostThread postThread = new MyPostThread(StaticString.URL_getWithdrawList,jsonSend,getCashListHandler);
			postThread.start();
		}
		catch(Exception e)
		{
			// Reached only if building the JSON or starting the thread throws; it hides the
			// spinner and shows a message.
			pb_loading.setVisibility(View.GONE);
			StaticString.show(GetCashListActivity.this, "网络访问失败");
		}
	}	
	
	class myAdapter extends MyBaseAdapter {

		@Override
		public int initCount() {
			// The count comes from the container, so the container must be set before this adapter
			// is attached, as the handler does.
			return myContainer.getSize();
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// Only a recycled RelativeLayout is reused, since its tag holds a ViewHolder; anything
			// else inflates a new row.
			if (convertView != null && (convertView instanceof RelativeLayout)) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(GetCashListActivity.this,R.layout.listview_item_mycash_record, null);
				holder = new ViewHolder();
				holder.tv_time = (TextView) view.findViewById(R.id.tv_item_time_getcashRecord);
				holder.tv_num = (TextView) view.findViewById(R.id.tv_item_num_getcashRecord);
				holder.tv_status = (TextView) view.findViewById(R.id.tv_item_progress_getcashRecord);
				view.setTag(holder);
			}
			holder.tv_time.setText(myContainer.getTime(position));
			holder.tv_num.setText(myContainer.getNum(position));
			holder.tv_status.setText(myContainer.getStatus(position));
			return view;
		}
	}
	
	class ViewHolder {
		/**
		 * Holds the row's text views so each bind skips the findViewById lookups.
		 */
		TextView tv_time, tv_num, tv_status;
	}
	
	Handler getCashListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			boolean isSuccess = msg.getData().getBoolean("STATUS");
			// Every reply ends the loading, a failed one too.
			pb_loading.setVisibility(View.GONE);
			if(isSuccess)
			{
				myJsonBean = GsonUitls.json2Bean(msg.getData().getString("RES"), GetCashList.class);
                LogTest.logprint("GetCashListActivity:"+msg.getData().getString("RES"));
				if("ok".equals(myJsonBean.flag))
				{
					// On the first page or after a pull-down, skip is 0 and the container is taken
					// again from getInstance before this page is added.
					if(myContainer == null || skip==0) 
					{
						myContainer = ContainerGetCashList.getInstance();
					}
					myContainer.addData(myJsonBean);
					// Example with limit 20: the first reply sets a new adapter and skip becomes
					// 20; a pull-up reply then appends, notifies the existing adapter, and moves
					// skip to 40.
					if(mAdapter == null || skip == 0)
					{
						mAdapter = new myAdapter();
						lv_myOrder.setAdapter(mAdapter);
					}
					else
					{
						mAdapter.notifyDataSetChanged();
					}
					// Advanced only on success, so a failed page is requested again with the same
					// offset.
					skip = skip + limit;
				}
				else
				{
					LogTest.logprint("数据解析失败！");
					// A flag other than "ok" shows the failed-data text; a failed request instead
					// shows the error text from the reply.
					StaticString.show(GetCashListActivity.this, StaticString.Str_myCash_getDataFailed);
				}
			} 
			else 
			{
				StaticString.show(GetCashListActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};
	
	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide animation as the back button and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			GetCashListActivity.this.finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        	return true;
        }
		return super.onKeyDown(keyCode, event);
    }
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page timing, paired with the end and pause calls in onPause.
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
