/*
 * Fetches the branches of one bank in one city from the server and returns the name of the tapped
 * branch to the caller. initData reads bank_id and city_id from the starting intent and sends the
 * request; the reply reaches getbranchListHandler, which parses it into branchlist and only then
 * attaches the adapter, so the list stays empty while waiting. A progress dialog opens when the
 * request starts and is dismissed on every path through the handler and again in onDestroy. The
 * listeners are attached after the request starts; this is harmless because the reply is handled
 * later on the main thread.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.BranchBankList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 选择支行
 * 
 */
public class ChooseBankBranchActivity extends Activity {

	private ListView lv_branchbanklist;
	private ImageButton ib_back;
    private Bundle bl;
    private BranchBankList branchlist;
    private String bank_id="";
    private String city_id="";
    private ProgressDialog proDialog;
    private Intent intent;
	
	
	Handler getbranchListHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.getData().getBoolean("STATUS")){
				branchlist=GsonUitls.json2Bean(
						msg.getData().getString("RES"), BranchBankList.class);
				LogTest.logprint("ChooseBankBranchActivity:"+msg.getData().getString("RES"));
				// A parsed reply whose flag is not "ok" is only logged; the list stays empty and
				// the user sees no message.
				if("ok".equals(branchlist.flag)){
					proDialog.dismiss();
					// Each successful reply attaches a new adapter that reads the current
					// branchlist.
					lv_branchbanklist.setAdapter(new myAdapter());
				}else{
					proDialog.dismiss();
					LogTest.logprint("数据解析失败！");
				}
			}else{
				proDialog.dismiss();
				// On a failed request, the ERRORMSG text delivered with the message is shown to
				// the user.
				StaticString.show(ChooseBankBranchActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choosebankbranch);
		//获取控件
		getelement();
		//初始化显示数据
		initData();
		//点击监听
		listener();
	}
	
	
	/**
	 * 获取控件
	 */
	public void getelement() {
		ib_back = (ImageButton) findViewById(R.id.ib_back_title_choosebankbranch);
		lv_branchbanklist = (ListView) findViewById(R.id.lv_branchbanklist_choosebankbranch);
	}
	
	/**
	 * 初始化数据
	 */
	public void initData() {
		intent=getIntent();
		bl=intent.getExtras();
		// The caller must pass both bank_id and city_id; they are read once here and sent
		// unchanged in the request.
		bank_id=bl.getString("bank_id");
		city_id=bl.getString("city_id");
		getbranchList();		
	}
	
	/**
	 * 点击监听
	 */
	public void listener() {
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseBankBranchActivity.this.finish();
				ChooseBankBranchActivity.this.overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		
		lv_branchbanklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=getIntent();
				// position indexes data.branches in the same order the adapter shows them; the
				// result reuses the starting intent, so bank_id and city_id go back along with
				// bank_branch.
				intent.putExtra("bank_branch", branchlist.data.branches.get(position).name);
				setResult(RESULT_OK,intent);
				ChooseBankBranchActivity.this.finish();
				ChooseBankBranchActivity.this.overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		
	}
	
    private void getbranchList() {
		
		// The request carries the logged-in user id and both tokens from SharedPreferences, empty
		// when absent, plus the chosen bank and city.
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("cid", SharedPreferencesUtils.getString(
					ChooseBankBranchActivity.this,
					StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils
					.getString(ChooseBankBranchActivity.this,
							StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils
					.getString(ChooseBankBranchActivity.this,
							StaticString.config_serverToken, ""));
			jsonSend.put("bank_id", bank_id);
			jsonSend.put("city_id", city_id);
			 // Cancelable is true, so the user can dismiss the dialog with back; the request still
			 // runs and the handler still acts on its reply.
			 proDialog = ProgressDialog.show(ChooseBankBranchActivity.this,
						StaticString.dialog_waitting, StaticString.dialog_loading, true, true);
			MyPostThread postThread = new MyPostThread(
					StaticString.URL_getBranchList, jsonSend,
					getbranchListHandler);
			// The reply comes back through getbranchListHandler, which was created with this
			// activity, on the main thread.
			postThread.start();
		} catch (Exception e) {
			proDialog.dismiss();
			LogTest.logprint("网络访问失败");
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes with no result and without the slide animation that ib_back
			// plays.
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}
	
	/** 优化listview的ViewHolder */
	class ViewHolder {
		TextView tv_branchbankname;
	}
	
	class myAdapter extends MyBaseAdapter {

		@Override
		public int initCount() {
			// branchlist stays null until the first reply with STATUS true arrives, so the count
			// is zero before then.
			return branchlist==null?0:branchlist.data.branches.size();
		}

		@Override
		public View initView(int position, View view, ViewGroup viewGroup) {
			ViewHolder vh;

			// The recycling rule matches the bank list: only a RelativeLayout is reused together
			// with its ViewHolder tag.
			if (view == null || !(view instanceof RelativeLayout)) {
				view = View.inflate(ChooseBankBranchActivity.this,
						R.layout.listview_item_choosebank_branchbanklist, null);
				vh = new ViewHolder();
				vh.tv_branchbankname = (TextView) view
						.findViewById(R.id.tv_item_banchbankname_choosebankbanch);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// The row reads the same data.branches entry that a click on this position returns.
			vh.tv_branchbankname.setText(branchlist.data.branches.get(position).name);
			return view;
		}
		
	}

}
