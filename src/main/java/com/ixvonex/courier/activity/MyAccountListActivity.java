/*
 * Shows the signed-in user's cash bill list in a pull-to-refresh list, fetched page by page from
 * the bill-list URL with the user id and tokens saved at login. skip and limit form the paging
 * window. Each good reply appends to myContainer and advances skip by limit; a pull down resets
 * skip to 0, and a pull up fetches the next window. getAccountListHandler runs on the UI thread,
 * hides the spinner, and either rebuilds or refreshes myAdapter, which reads its rows from
 * myContainer.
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
import com.ixvonex.courier.domain.AccountList;
import com.ixvonex.courier.domain.ContainerAccountList;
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

/**
 * 我的提现账单
 */
public class MyAccountListActivity extends Activity {
    private ImageButton iv_back;//返回按钮
    private myAdapter mAdapter;

    private ProgressBar pb_loading;//显示等待条

    private PullToRefreshListView pullRefresh_listview;
    private ListView lv_myOrder;

    private AccountList myJsonBean;
    private ContainerAccountList myContainer = null;
    /**
     * Page size sent with every request and added to skip after each good reply.
     */
    private int limit = 20;// 20条
    /**
     * Offset of the next page: 0, then 20, 40 and so on; it grows only when a reply is ok, so a
     * failed page is asked for again on the next pull up.
     */
    private int skip = 0;// 从哪一项开始
    private SimpleDateFormat sdf;// 设置下拉刷新时间的时间

    Handler getAccountListHandler = new Handler(){
        public void handleMessage(Message msg) {
            pb_loading.setVisibility(View.GONE);// 每个回复都结束加载, 失败的也是
            if(msg.getData().getBoolean("STATUS")) {
                myJsonBean = GsonUitls.json2Bean(msg.getData().getString("RES"), AccountList.class);
                LogTest.logprint("getAccountListHandler:"+msg.getData().getString("RES"));
                // Compared as "ok".equals, so a null flag takes the failure branch instead of
                // throwing.
                if("ok".equals(myJsonBean.flag)) {
                    // A first page, or any page with no container yet, takes the container from
                    // ContainerAccountList.getInstance before data is added.
                    if (skip == 0 || myContainer == null) {
                        myContainer = ContainerAccountList.getInstance();
                    }
                    myContainer.addData(myJsonBean);
                    // Later pages notify the existing adapter. A first page, such as one after a
                    // pull down set skip to 0, gets a new adapter set on the list.
                    if (mAdapter != null && skip != 0) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAdapter = new myAdapter();
                        lv_myOrder.setAdapter(mAdapter);
                    }
                    // With limit 20, a good reply at skip 0 moves it to 20, and one at 20 moves it
                    // to 40.
                    skip += limit;

                }else{
                    LogTest.logprint("数据解析失败！");
                    StaticString.show(MyAccountListActivity.this, StaticString.Str_myCash_getDataFailed);
                }
            }else{//否则提示失败类型
                StaticString.show(MyAccountListActivity.this, msg.getData().getString("ERRORMSG"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mycash_bill);
        getelement();
        initData();
        listener();
    }

    private void getelement(){
        iv_back = (ImageButton) findViewById(R.id.ib_back_title_getCashBill_mycash);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading_getCashBill_myCash);
        pullRefresh_listview = (PullToRefreshListView) findViewById(R.id.pullRefresh_item_getCashBill_mycash);
    }

    private void initData(){
        lv_myOrder = pullRefresh_listview.getRefreshableView();
        // Pull-up loading is enabled while its footer layout stays hidden, and the label shows the
        // time this screen opened.
        pullRefresh_listview.setPullLoadEnabled(true); //是否支持加载
        pullRefresh_listview.getFooterLoadingLayout().setVisibility(View.INVISIBLE);//不显示上拉刷新布局
        pullRefresh_listview.setLastUpdatedLabel(getLastUpdateTime());
        getAccountListData();
    }

    private void listener(){
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);// 动画效果
            }
        });

        //下拉更新列表
        pullRefresh_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reset before the request so the handler treats the reply as a first page.
                skip=0;
                getAccountListData();
                // Called right after the thread starts, so the header closes before the reply
                // arrives; only the handler updates the list.
                pullRefresh_listview.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getAccountListData();
                pullRefresh_listview.onPullUpRefreshComplete();
            }
        });
    }

    //获取当前时间，并按要求装换
    private String getLastUpdateTime() {
        // Month-day and 24-hour hour:minute, with no year or seconds.
        sdf = new SimpleDateFormat("MM-dd HH:mm");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    private void getAccountListData(){
        JSONObject jsonSend = new JSONObject();
        try {
            // The cid and both tokens come from keys LoginActivity writes; empty strings are sent
            // when nothing is saved.
            jsonSend.put("cid", SharedPreferencesUtils.getString(MyAccountListActivity.this, StaticString.config_userId,""));
            jsonSend.put("user_token", SharedPreferencesUtils.getString(MyAccountListActivity.this, StaticString.config_userToken,""));
            jsonSend.put("server_token", SharedPreferencesUtils.getString(MyAccountListActivity.this, StaticString.config_serverToken,""));
            jsonSend.put("skip", skip);
            jsonSend.put("limit", limit);
            new MyPostThread(StaticString.URL_getBillList, jsonSend, getAccountListHandler).start();
        } catch (Exception e) {
            // Reached when building the request fails, before any reply could arrive, so the
            // spinner is hidden here instead of in the handler.
            pb_loading.setVisibility(View.GONE);
            StaticString.show(MyAccountListActivity.this, "网络访问失败");
        }
    }

    class myAdapter extends MyBaseAdapter{

        @Override
        public int initCount() {
            // The handler sets myContainer before it creates any adapter, so this count always has
            // a container to read.
            return myContainer.getSize();
        }

        @Override
        public View initView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled RelativeLayout is taken to carry a ViewHolder tag. Any other view, or
            // null, is inflated fresh and tagged.
            if (convertView != null && convertView instanceof RelativeLayout) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(MyAccountListActivity.this, R.layout.listview_item_mycash_bill, null);
                holder = new ViewHolder();
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_item_time_getcashbill);
                holder.tv_num = (TextView) convertView.findViewById(R.id.tv_item_num_getcashbill);
                holder.tv_action = (TextView) convertView.findViewById(R.id.tv_item_action_getcashbill);
                convertView.setTag(holder);
            }
            // An amount containing a plus sign, such as +5.00, is green; any other, such as -5.00,
            // is blue.
            if(myContainer.getNum(position).contains("+")){
                holder.tv_num.setTextColor(getResources().getColor(R.color.main_green));
            }else{
                holder.tv_num.setTextColor(getResources().getColor(R.color.my_blue));
            }
            holder.tv_time.setText(myContainer.getTime(position));
            holder.tv_num.setText(myContainer.getNum(position));
            holder.tv_action.setText(myContainer.getActions(position));
            return convertView;
        }

    }

    class ViewHolder{
        TextView tv_time;//时间
        TextView tv_num;//多少钱
        TextView tv_action;//赚的还是消费
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Any back key event, down or up, finishes with the slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);// 动画效果
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyAccountListActivity"); //统计页面，"MyAccountListActivity"为页面名称，可自定义
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyAccountListActivity");
        MobclickAgent.onPause(this);
    }
}
