/*
 * Shows one delivery task, named by the "TASKID" extra, with its status times, shop contact and a
 * row for each subtask. getTaskDetail posts the task id with the stored credentials on a
 * MyPostThread. Its handler feeds the reply into ContainerTaskDetail, and initData then builds the
 * screen from that container. The start button posts startTask and hides the start layer once the
 * server answers "ok"; until then, tapping a subtask row asks to start the task first. A started
 * task's rows open SubtaskDetailActivity for request code 100. Each finished subtask reported back
 * lowers subtaskRemain, and at zero the whole task is reloaded.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.domain.ContainerTaskDetail;
import com.ixvonex.courier.domain.TaskDetail;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskDetaillActivity extends Activity{	
	/**
	 * Filled by getTaskDetailHandler and read by initData; it is fetched through getInstance()
	 * again before a reload.
	 */
	private ContainerTaskDetail containerTaskDetail;

	/**
	 * Read once from the intent; the saved credentials are also read once, in onCreate, and reused
	 * for every request.
	 */
	private String taskID;
	private String userId;
	private String serverToken;
	private String userToken;
	/**
	 * Count of subtasks not yet finished. initData sets it to the subtask count,
	 * addItemToGoodsGroup subtracts the ones already in status 10, and onActivityResult subtracts
	 * each newly finished one.
	 */
	private int subtaskRemain;

	private ImageButton iv_back,ib_start;
	private LinearLayout ll_ready_time,ll_start_time,ll_done_time,ll_sts;
	private TextView tv_status,tv_ready_time,tv_start_time,tv_done_time,tv_shop_name,tv_shop_mobile,tv_shop_addr,tv_taskID;
	private ImageView ib_shop_call,ib_shop_sms;
	private ProgressDialog proDialog;
	//start按钮对应的图层
	private RelativeLayout rl_start;

	/**
	 * Row whose subtask was opened last; onActivityResult updates its icon, so it must be set
	 * before the subtask screen starts.
	 */
	private MyTaskDetaillActivity.ViewHolder selectedHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_task_detail);

		taskID=getIntent().getStringExtra("TASKID");
		userId=SharedPreferencesUtils.getString(MyTaskDetaillActivity.this, StaticString.config_userId,"");
		serverToken=SharedPreferencesUtils.getString(MyTaskDetaillActivity.this, StaticString.config_serverToken,"");
		userToken=SharedPreferencesUtils.getString(MyTaskDetaillActivity.this, StaticString.config_userToken,"");

		containerTaskDetail=ContainerTaskDetail.getInstance();

		getelement();
		listener();
		getTaskDetail();
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent dataIntent){
		// The checks short-circuit, so the extra is read only for a successful result of the
		// subtask request. Example: with 3 subtasks, 1 of them already finished, subtaskRemain
		// starts at 2, and two finishing results bring it to 0.
		if(requestCode==100&&resultCode==RESULT_OK&&dataIntent.getBooleanExtra("SUBTASKUPDATE", false)){
			selectedHolder.iv_status.setImageResource(R.drawable.list_finish);
			subtaskRemain--;
			if(subtaskRemain==0){
				StaticString.show(MyTaskDetaillActivity.this, StaticString.Str_taskFinish_taskDetail);
				containerTaskDetail=ContainerTaskDetail.getInstance();
				// Rows are cleared before the reload because initData appends a new row for every
				// subtask.
				ll_sts.removeAllViewsInLayout();
				getTaskDetail();
			}		
		}
	}
	/**
	 * @category 重写返回键功能
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart("MyTaskDetaillActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("MyTaskDetaillActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		ll_sts.removeAllViewsInLayout();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}

	/**
	 * 获取页面元素
	 */
	private void getelement(){
		iv_back=(ImageButton)findViewById(R.id.ib_back_title_taskDetail);		
		tv_status=(TextView)findViewById(R.id.tv_status_taskDetail);
		ll_ready_time=(LinearLayout)findViewById(R.id.ll_ready_time_taskDetail);	
		tv_ready_time=(TextView)findViewById(R.id.tv_ready_time_taskDetail);
		ll_start_time=(LinearLayout)findViewById(R.id.ll_start_time_taskDetail);
		tv_start_time=(TextView)findViewById(R.id.tv_start_time_taskDetail);
		ll_done_time=(LinearLayout)findViewById(R.id.ll_done_time_taskDetail);
		tv_done_time=(TextView)findViewById(R.id.tv_done_time_taskDetail);
		tv_shop_name=(TextView)findViewById(R.id.tv_shop_name_taskDetail);
		tv_shop_mobile=(TextView)findViewById(R.id.tv_shop_mobile_taskDetail);
		ib_shop_call=(ImageView)findViewById(R.id.ib_shop_call_taskDetail);
		ib_shop_sms=(ImageView)findViewById(R.id.ib_shop_sms_taskDetail);
		tv_shop_addr=(TextView)findViewById(R.id.tv_shop_addr_taskDetail);
		ll_sts=(LinearLayout)findViewById(R.id.ll_sts_taskDetail);
		tv_taskID=(TextView)findViewById(R.id.tv_taskID_taskDetail);
		rl_start=(RelativeLayout)findViewById(R.id.rl_start_taskDetail);
		ib_start=(ImageButton)findViewById(R.id.ib_start_taskDetail);
	}
	/**
	 * 添加事件监听
	 */
	private void listener(){
		iv_back.setOnClickListener(new OnClickListener() {
			//后退按钮响应事件
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});

		ib_shop_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// Without a ready SIM card, a message is shown and no call is attempted.
				if(manager.getSimState()!=TelephonyManager.SIM_STATE_READY) {
					StaticString.show(MyTaskDetaillActivity.this,StaticString.Str_callError_taskDetail);
					return;
				}
				// The number is the shop mobile text already shown on screen, trimmed.
				String phoneNumber =tv_shop_mobile.getText().toString().trim();
				// ACTION_CALL places the call directly instead of opening the dialer, which needs
				// the CALL_PHONE permission.
				Intent phoneIntent = new Intent(
						"android.intent.action.CALL",
						Uri.parse("tel:" + phoneNumber));
				startActivity(phoneIntent);
			}
		});
		ib_shop_sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				if(manager.getSimState()!=TelephonyManager.SIM_STATE_READY) {
					StaticString.show(MyTaskDetaillActivity.this,StaticString.Str_SMSError_taskDetail);
					return;
				}
				String phoneNumber =tv_shop_mobile.getText().toString().trim();
				// Opens a messaging app addressed to the shop with an empty body.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" +phoneNumber));  
				intent.putExtra("sms_body", "");  
				startActivity(intent);
			}
		});
		ib_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the request so repeated taps cannot send it twice; each failure
				// path turns it back on, and on success it stays off while its layer is hidden.
				ib_start.setEnabled(false);
				startTask();				
			}
		});
	}


	/**
	 * 获取任务详情及子任务列表
	 */
	private void getTaskDetail(){

		JSONObject jsonSend=new JSONObject();
		// The dialog is indeterminate and cannot be cancelled, so the screen stays blocked until
		// the handler dismisses it.
		proDialog=ProgressDialog.show(MyTaskDetaillActivity.this, StaticString.dialog_waitting, StaticString.dialog_loading, true,false);
		try {
			jsonSend.put("user_token",userToken);
			jsonSend.put("server_token",serverToken);
			jsonSend.put("cid",userId);
			jsonSend.put("tid",taskID);
			// The reply arrives on getTaskDetailHandler, which also dismisses the dialog.
			MyPostThread thread=new MyPostThread(StaticString.URL_getTaskDetail,jsonSend,getTaskDetailHandler);
			thread.start();
		} catch (Exception e) {
			proDialog.dismiss();
			StaticString.show(MyTaskDetaillActivity.this, StaticString.Str_UnknowError);
			LogTest.logprint(e.getMessage());
		}		
	}

	/**
	 * 开始配送
	 */
	private void startTask(){

		JSONObject jsonSend=new JSONObject();
		proDialog=ProgressDialog.show(MyTaskDetaillActivity.this, StaticString.dialog_waitting, StaticString.dialog_sending, true,false);
		try {
			jsonSend.put("user_token",userToken);
			jsonSend.put("server_token",serverToken);
			jsonSend.put("cid",userId);
			jsonSend.put("tid",taskID);
			MyPostThread thread=new MyPostThread(StaticString.URL_startTask,jsonSend,startTaskHandler);
			thread.start();
		} catch (Exception e) {
			proDialog.dismiss();
			ib_start.setEnabled(true);
			StaticString.show(MyTaskDetaillActivity.this, StaticString.Str_UnknowError);
			LogTest.logprint(e.getMessage());
		}		
	}

	/**
	 * 弹出提示框提示用户开始配送
	 */
	private void startTaskDialog() {
		// Shown when a subtask row is tapped before the task has started; confirming sends the
		// same start request as the button.
		new AlertDialog.Builder(this).setMessage("出发后才可查看订单信息,确认出发吗？").setTitle("提示")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startTask();								
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}}).create().show();

	}
	Handler getTaskDetailHandler=new Handler(){
		public void handleMessage(Message msg){
			// Any reply, failed or not, closes the progress dialog first.
			proDialog.dismiss();
			if(!msg.getData().getBoolean("STATUS")){
				StaticString.show(MyTaskDetaillActivity.this, msg.getData().getString("ERRORMSG"));
			}else{
				TaskDetail taskDetail=GsonUitls.json2Bean(msg.getData().getString("RES"), TaskDetail.class);
				if("ok".equals(taskDetail.flag)){
					// Only an "ok" reply goes into the container before the screen is built from
					// it.
					containerTaskDetail.addData(taskDetail);
					initData();		
				}else{
					JSONObject jsonResult;
					try {
						// A refused reply is read again as raw JSON, and its numeric code picks
						// the message; if it cannot be parsed, a generic error is shown and the
						// raw text is logged.
						jsonResult = new JSONObject(msg.getData().getString("RES"));
						StaticString.show(MyTaskDetaillActivity.this,jsonResult.getInt("code"));
					} catch (JSONException e) {
						StaticString.show(MyTaskDetaillActivity.this, StaticString.Str_UnknowError);
						LogTest.logprint(msg.getData().getString("RES"));
					}				
				}

			}
		};
	};
	Handler startTaskHandler=new Handler(){
		public void handleMessage(Message msg){
			proDialog.dismiss();
			if(!msg.getData().getBoolean("STATUS")){
				ib_start.setEnabled(true);
				StaticString.show(MyTaskDetaillActivity.this, msg.getData().getString("ERRORMSG"));
			}else{
				try {
					JSONObject jsonResult=new JSONObject(msg.getData().getString("RES"));	
					LogTest.logprint(msg.getData().getString("RES"));
					// On "ok" the start layer is hidden, which also lets the subtask rows open
					// their detail screens.
					if(jsonResult.getString("flag").equals("ok")){
						rl_start.setVisibility(View.GONE);	
						tv_status.setText("正在配送");
					}else{
						ib_start.setEnabled(true);
						StaticString.show(MyTaskDetaillActivity.this, jsonResult.getInt("code"));
						LogTest.logprint(msg.getData().getString("RES"));
					}
				} catch (JSONException e) {
					ib_start.setEnabled(true);
					StaticString.show(MyTaskDetaillActivity.this, StaticString.Str_UnknowError);
				}				
			}
		};
	};

	/**
	 * 初始化页面
	 */
	private void initData(){
		// Starts from the full count; addItemToGoodsGroup then subtracts the subtasks that are
		// already finished.
		subtaskRemain=containerTaskDetail.getSize();
		tv_status.setText(containerTaskDetail.getStatus());
		// The background is set in steps: waiting first, replaced by processing if there is a
		// start time, then by done if there is a done time. A finished task therefore ends with
		// the done background.
		tv_status.setBackgroundResource(R.drawable.mytask_status_waiting);
		tv_ready_time.setText(containerTaskDetail.getReadyTime());
		// A start time means the task has already started, so the start layer is hidden and the
		// rows open directly.
		if(containerTaskDetail.getStartTime()!=null){
			tv_start_time.setText(containerTaskDetail.getStartTime());
			ll_start_time.setVisibility(View.VISIBLE);
			rl_start.setVisibility(View.GONE);	
			tv_status.setBackgroundResource(R.drawable.mytask_status_processing);
		}else{
			ll_start_time.setVisibility(View.GONE);	
			rl_start.setVisibility(View.VISIBLE);
		}
		if(containerTaskDetail.getDoneTime()!=null){
			tv_done_time.setText(containerTaskDetail.getDoneTime());
			ll_done_time.setVisibility(View.VISIBLE);
			tv_status.setBackgroundResource(R.drawable.mytask_status_done);
		}else{
			ll_done_time.setVisibility(View.GONE);
		}
		tv_shop_name.setText(containerTaskDetail.getShopName());
		tv_shop_mobile.setText(containerTaskDetail.getShopMobile());
		tv_shop_addr.setText(containerTaskDetail.getShopAddr());
		// One row per subtask, appended to ll_sts in container order.
		for(int i=0;i<containerTaskDetail.getSize();i++){
			addItemToGoodsGroup(i);
		}
		tv_taskID.setText(containerTaskDetail.getID());
	}
	private void addItemToGoodsGroup(int position){
		ViewHolder holder=new ViewHolder();	
		View myItemView;
		LayoutInflater mInflater = (LayoutInflater)this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myItemView = mInflater.inflate(R.layout.linearlayout_item_taskdetail, null);
		holder.ll=(LinearLayout)myItemView.findViewById(R.id.ll_item_inTaskDetail);
		holder.tv_addr=(TextView)myItemView.findViewById(R.id.tv_item_addr_inTaskDetail);
		holder.iv_status=(ImageView)myItemView.findViewById(R.id.iv_item_status_inTaskDetail);
		holder.tv_addr.setText(containerTaskDetail.getStsAddr(position));
		holder.subtaskStatus=containerTaskDetail.getStsStatus(position);
		// Status 10 counts as finished: the row gets the finish icon and is left out of
		// subtaskRemain.
		if(holder.subtaskStatus==10){
			holder.iv_status.setImageResource(R.drawable.list_finish);
			subtaskRemain--;
		}else{			
			holder.iv_status.setImageResource(R.drawable.arrow_right);
		}
		holder.subtaskID=containerTaskDetail.getStsID(position);
		// The listener keeps this row's holder, so the tapped row is the one remembered in
		// selectedHolder.
		holder.ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the task has not started, the tap asks to start it instead of opening the
				// subtask.
				if(rl_start.getVisibility()==View.VISIBLE){
					startTaskDialog();
					return;
				}
				selectedHolder=holder;
				LogTest.logprint("Subtask ID "+selectedHolder.subtaskID+"  selected");
				Intent intent=new Intent(MyTaskDetaillActivity.this,SubtaskDetailActivity.class);
				intent.putExtra("SUBTASKID", selectedHolder.subtaskID);
				// The result for request code 100 comes back to onActivityResult, which marks this
				// row finished.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);				
			}
		});
		ll_sts.addView(myItemView);
	}
	/**
	 * Per-row data kept for a subtask: its views plus the id sent to the subtask screen and its
	 * status.
	 */
	class ViewHolder{
		LinearLayout ll;
		TextView tv_addr;
		ImageView iv_status;
		String subtaskID;
		int subtaskStatus;
	}

}
