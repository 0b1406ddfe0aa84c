/*
 * Shows the courier's income records as a paged pull-to-refresh list. Each request posts the
 * stored credentials plus skip and limit on a MyPostThread, and the reply comes back to
 * getInComingDataHandler on the main thread. An accepted page is appended to a shared
 * ContainerDailyInComing, and myAdapter reads its rows from that container. The skip field is
 * shared by the request and the handler: pulling down resets it to 0 so the list restarts, and
 * pulling up keeps it so the next page is appended.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.ContainerDailyInComing;
import com.ixvonex.courier.domain.DailyInComing;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.pullrefreshview.PullToRefreshBase;
import com.ixvonex.courier.pullrefreshview.PullToRefreshBase.OnRefreshListener;
import com.ixvonex.courier.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class MyCashInComingActivity extends Activity{
	private ImageButton iv_back;
	private PullToRefreshListView pullRefresh_listview;
	private ListView lv_myOrder;
	private myAdapter mAdapter;
	private SimpleDateFormat sdf;
	private ProgressBar pb_loading;

	// 收入清单
	private DailyInComing myJsonBean;
	/**
	 * Backing store for the adapter; it is fetched through ContainerDailyInComing.getInstance()
	 * when a refresh starts (skip 0) or when none is held yet, then grown by each accepted page.
	 */
	private ContainerDailyInComing myContainer;
	/**
	 * Page size sent as "limit"; the handler also adds it to skip after each accepted page.
	 */
	private int limit=20;
	// skip重置为0表示刷新
	private int skip=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_mycash_incoming);
		getelement();
		initData();
		listener();
	}
	/**
	 * 获取页面元素
	 */
	private void getelement(){
		iv_back=(ImageButton)findViewById(R.id.ib_back_title_incoming_mycash);
		pb_loading=(ProgressBar)findViewById(R.id.pb_loading_incoming_myCash);
		pullRefresh_listview=(PullToRefreshListView)findViewById(R.id.pullRefresh_item_incoming_mycash);
	}

	private void initData(){
		lv_myOrder=pullRefresh_listview.getRefreshableView();
		pullRefresh_listview.setPullLoadEnabled(true);
		// Pull-up paging is enabled, but the footer loading view starts hidden.
		pullRefresh_listview.getFooterLoadingLayout().setVisibility(View.INVISIBLE);
		pullRefresh_listview.setLastUpdatedLabel(this.getLastUpdateTime());
		// First request runs with skip 0, so its reply builds a new adapter.
		getInComingData();
	}

	/**
	 * 添加事件监听
	 */
	private void listener(){
		// 后退按钮
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		// pullrefreshListView监听
		pullRefresh_listview.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With skip back at 0, the handler restarts the container and replaces the adapter
				// instead of appending.
				skip=0;
				getInComingData();
				// Completion is signalled as soon as the request thread starts; the rows change
				// later, when the handler gets the reply.
				pullRefresh_listview.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Skip is left as is, so this asks for the page after the last accepted one.
				getInComingData();
				pullRefresh_listview.onPullUpRefreshComplete();
			}

		});
	}
	/**
	 * 获取日收入记录
	 */
	private void getInComingData(){
		JSONObject jsonSend=new JSONObject();
		try {
			jsonSend.put("cid",SharedPreferencesUtils.getString(MyCashInComingActivity.this, StaticString.config_userId,""));
			jsonSend.put("user_token",SharedPreferencesUtils.getString(MyCashInComingActivity.this,StaticString.config_userToken,""));
			jsonSend.put("server_token",SharedPreferencesUtils.getString(MyCashInComingActivity.this,StaticString.config_serverToken,""));		
			jsonSend.put("skip",skip);
			jsonSend.put("limit",limit);
			// The handler field was created on the main thread, so its handleMessage runs there
			// and may touch the views.
			MyPostThread thread=new MyPostThread(StaticString.URL_getIncomeList,jsonSend,getInComingDataHandler);
			thread.start();
		} catch (Exception e) {
			pb_loading.setVisibility(View.GONE);
			StaticString.show(MyCashInComingActivity.this, "网络访问失败");			
		}
	}
	/**
	 * @category 获取当前刷新时间
	 * */
	private String getLastUpdateTime(){
		// Gives the month-day hour:minute text shown as the pull header's last-updated label.
		sdf=new SimpleDateFormat("MM-dd HH:mm");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	/**
	 * @category 重写返回键功能
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the same slide animation as the title bar's back button, and the key is
		// consumed.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 收入清单Handler
	 * */
	Handler getInComingDataHandler=new Handler(){
		public void handleMessage(Message msg){
			// Every reply ends the loading, a failed one too.
			pb_loading.setVisibility(View.GONE);
			if(msg.getData().getBoolean("STATUS")){
				myJsonBean=GsonUitls.json2Bean(msg.getData().getString("RES"), DailyInComing.class);
				if("ok".equals(myJsonBean.flag)){
					// A refresh starts from the container that getInstance() returns; a later page
					// keeps appending to the one already held.
					if(skip==0||myContainer==null){
						myContainer=ContainerDailyInComing.getInstance();	
					}
					myContainer.addData(myJsonBean);					
					// A new adapter on refresh resets the list; for a later page, notifying is
					// enough because initCount reads the container size live.
					if(mAdapter==null||skip==0){
						mAdapter=new myAdapter();
						lv_myOrder.setAdapter(mAdapter);	
					}else{
						mAdapter.notifyDataSetChanged();
					}
					// Skip moves on only after an accepted page, for example 0, then 20, then 40,
					// so a failed request retries the same offset.
					skip+=limit;
				}else{
					LogTest.logprint("数据解析失败！");
					StaticString.show(MyCashInComingActivity.this, StaticString.Str_myCash_getDataFailed);
				}
			}else{
				StaticString.show(MyCashInComingActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};
	/**
	 * 我的收入清单listview的Adapter
	 * */
	class myAdapter extends MyBaseAdapter{
		@Override
		public int initCount(){
			// Reads the current container size, so rows appended by the handler show up after
			// notifyDataSetChanged.
			return myContainer.getSize();
		}
		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A recycled row is reused only if it is a RelativeLayout carrying its holder;
			// otherwise a row is inflated and its holder is stored as its tag.
			if(convertView!=null&&convertView instanceof RelativeLayout){
				view=convertView;
				holder=(ViewHolder)view.getTag();
			}else{
				view=View.inflate(MyCashInComingActivity.this, R.layout.listview_item_mycash_coming, null);
				holder=new ViewHolder();
				holder.tv_time=(TextView)view.findViewById(R.id.tv_item_time_myCashComing);
				holder.tv_num=(TextView)view.findViewById(R.id.tv_item_num_myCashComing);
				view.setTag(holder);
			}
			holder.tv_time.setText(myContainer.getTime(position));
			holder.tv_num.setText(myContainer.getNum(position));
			return view;
		}

	}
	class ViewHolder{
		TextView tv_time,tv_num;
	}
	@Override
	public void onResume(){
		super.onResume();
		// Page tracking is paired: onPageStart here with onPageEnd in onPause, under the same page
		// name.
		MobclickAgent.onPageStart("MyCashInComingActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("MyCashInComingActivity");
		MobclickAgent.onPause(this);
	}
}
