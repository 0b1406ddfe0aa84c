/*
 * Shows one delivery subtask fetched from the server and lets the courier mark it done by entering
 * a four-digit code. onCreate reads the subtask id from the intent and the credentials from shared
 * preferences, binds the views, wires the listeners and then starts the detail request. The reply
 * arrives in a Handler on the main thread, which stores the parsed result in the
 * ContainerSubtaskDetail instance; initData then fills the screen from that instance's getters.
 * The action button opens the code popup, whose returnCode callback sends the update, and an "ok"
 * reply returns RESULT_OK with a SUBTASKUPDATE extra and closes the screen.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.domain.ContainerSubtaskDetail;
import com.ixvonex.courier.domain.SubtaskDetail;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.ixvonex.courier.view.PopupWindowEnterCode;
import com.lidroid.xutils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both requests reuse the same four identity fields, which onCreate loads once, so neither request
 * method reads preferences itself.
 */
public class SubtaskDetailActivity extends Activity{
	private ContainerSubtaskDetail containerSubtaskDetail;
	private String userId;
	private String serverToken;
	private String userToken;
	private String subtaskID;
	
	private ImageButton iv_back;
	private TextView tv_status;
	private LinearLayout ll_ready_time;
	private TextView tv_ready_time;
	private LinearLayout ll_start_time;
	private TextView tv_start_time;
	private LinearLayout ll_done_time;
	private TextView tv_done_time;
	private LinearLayout ll_items;
	private TextView tv_total;
	private TextView tv_receiving_name;
	private TextView tv_receiving_mobile;
	private ImageView iv_receiving_call;
	private ImageView iv_receiving_sms;
	private TextView tv_receiving_address;
	private TextView tv_comment;
	private ImageButton ib_action;
	private LinearLayout rl_action;
	private PopupWindowEnterCode myPopupWindowEnterCode;
	private ProgressDialog proDialog ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_subtask_detail);
		// The detail data is not kept in this activity; initData and addItemToGoodsGroup read
		// everything back from this container instance.
		containerSubtaskDetail = ContainerSubtaskDetail.getInstance();
		subtaskID = getIntent().getStringExtra("SUBTASKID");
		// Each missing preference falls back to an empty string, and that empty value is sent to
		// the server as it is.
		userId  = SharedPreferencesUtils.getString(this,StaticString.config_userId,"");
		serverToken = SharedPreferencesUtils.getString(this, StaticString.config_serverToken,"");
		userToken = SharedPreferencesUtils.getString(this, StaticString.config_userToken, "");
		
		// getelement must run before listener and getSubtaskDetail, because both dereference the
		// view fields it assigns.
		getelement();
		listener();
		getSubtaskDetail();
		// The popup is built after listener() has run, which works because the action button's
		// click handler reads this field only when the button is clicked.
		myPopupWindowEnterCode = new PopupWindowEnterCode(this){
			@Override
			public void returnCode(String codeNum) {
				LogTest.logprint(codeNum);
				// Only the length is checked, not the characters, so "12a4" passes while "123" or
				// "12345" are rejected locally without any request.
				if(codeNum.length()!=4){
					myPopupWindowEnterCode.showMsg("验证码长度应为4位");
				}else{
					// The popup stays disabled while the request runs; the reply handler and the
					// catch branch in updateSubtask both call setEnable, so each of those paths
					// must keep that call.
					myPopupWindowEnterCode.setDisable();
					myPopupWindowEnterCode.showMsg("发送中");
					updateSubtask(codeNum);
					
				}
			}
			
		};
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true tells the framework that Back has been handled here; any other key goes
		// to the default handling and its result is returned.
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The exit animation is set right after finish, and it is the same pair used by the
			// back button and by a successful update.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause, and both use the same page name
		// string.
		MobclickAgent.onPageStart("SubtaskDetailActivity"); //统计页面
        MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SubtaskDetailActivity"); 
        MobclickAgent.onPause(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The item rows added by addItemToGoodsGroup are cleared when the screen goes away.
		ll_items.removeAllViewsInLayout();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}
	private void getelement(){
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_subtaskDetail);
		tv_status = (TextView) findViewById(R.id.tv_status_subtaskDetail);
		ll_ready_time = (LinearLayout) findViewById(R.id.ll_ready_time_subtaskDetail);
		tv_ready_time = (TextView) findViewById(R.id.tv_ready_time_subtaskDetail);
		ll_start_time = (LinearLayout) findViewById(R.id.ll_start_time_subtaskDetail);
		tv_start_time = (TextView) findViewById(R.id.tv_start_time_subtaskDetail);
		ll_done_time = (LinearLayout) findViewById(R.id.ll_done_time_subtaskDetail);
		tv_done_time = (TextView) findViewById(R.id.tv_done_time_subtaskDetail);
		ll_items = (LinearLayout) findViewById(R.id.ll_items_subtaskDetail);
		tv_total = (TextView) findViewById(R.id.tv_total_subtaskDetail);
		tv_receiving_name = (TextView) findViewById(R.id.tv_receiving_name_subtaskDetail);
		tv_receiving_mobile = (TextView) findViewById(R.id.tv_receiving_mobile_subtaskDetail);
		iv_receiving_call = (ImageView) findViewById(R.id.iv_receiving_call_subtaskDetail);
		iv_receiving_sms = (ImageView) findViewById(R.id.iv_receiving_sms_subtaskDetail);
		tv_receiving_address = (TextView) findViewById(R.id.tv_receiving_address_subtaskDetail);
		tv_comment = (TextView) findViewById(R.id.tv_comment_subtaskDetail);
		ib_action = (ImageButton) findViewById(R.id.ib_action_subtaskDetail);
		rl_action = (LinearLayout) findViewById(R.id.rl_action_subtaskDetail);
	}
	private void listener(){
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		iv_receiving_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any SIM state other than READY, such as absent or locked, shows the call error
				// instead of dialing.
				TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				boolean isSimReady = telMan.getSimState() == TelephonyManager.SIM_STATE_READY;
				if (isSimReady == false) {
					StaticString.show(SubtaskDetailActivity.this, StaticString.Str_callError_taskDetail);
				} else {
					String phoneNumber = tv_receiving_mobile.getText().toString().trim();
					// ACTION_CALL dials at once rather than opening the dialer. The number comes
					// from the displayed text, so it stays empty until initData has filled it in.
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + phoneNumber));
					startActivity(phoneIntent);
				}
			}
		});
		iv_receiving_sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				boolean isSimReady = telMan.getSimState() == TelephonyManager.SIM_STATE_READY;
				if (isSimReady == false) {
					StaticString.show(SubtaskDetailActivity.this, StaticString.Str_SMSError_taskDetail);
				} else {
					String phoneNumber = tv_receiving_mobile.getText().toString().trim();
					// The SMS app opens with the number filled in and, from the extra below, an
					// empty body.
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"	+ phoneNumber));
					smsIntent.putExtra("sms_body","");
					startActivity(smsIntent);
				}
			}
		});
		ib_action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myPopupWindowEnterCode.showPopupWindow(ib_action);
			}
		});
		
	}
	
	/**
	 * Sends the user and server tokens, the courier id as cid and the subtask id as stid, and the
	 * reply is delivered to getSubtaskDetailHandler.
	 */
	private void getSubtaskDetail(){
		JSONObject jsonSend = new JSONObject();
		try{
			jsonSend.put("user_token", userToken);
			jsonSend.put("server_token", serverToken);
			jsonSend.put("cid", userId);
			jsonSend.put("stid", subtaskID);
			// The dialog can be cancelled by the user, but the request thread keeps running, and
			// the handler later dismisses the dialog again.
			proDialog = ProgressDialog.show(this, StaticString.dialog_waitting, StaticString.dialog_loading, true, true);
			MyPostThread thread = new MyPostThread(StaticString.URL_getSubtaskDetail, jsonSend, getSubtaskDetailHandler);
			thread.start();
		}catch(Exception e){
			proDialog.dismiss();
			LogTest.logprint(e.getMessage());
			StaticString.show(this, StaticString.Str_UnknowError);
		}
	}
	
	
	/**
	 * This handler is created while the activity is being built on the main thread, so its
	 * messages run there and may touch views. The message bundle carries STATUS, ERRORMSG on
	 * failure and the raw JSON in RES.
	 */
	Handler getSubtaskDetailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			if(!msg.getData().getBoolean("STATUS")){
			  //与服务器连接错误	
			  StaticString.show(SubtaskDetailActivity.this, msg.getData().getString("ERRORMSG"));
			}else{
				SubtaskDetail subtaskDetail = GsonUitls.json2Bean(msg.getData().getString("RES"), SubtaskDetail.class);
				// Writing the comparison with the literal first means a missing flag counts as a
				// failed reply instead of throwing.
				if("ok".equals(subtaskDetail.flag)){
					containerSubtaskDetail.addData(subtaskDetail);
					initData();
				}else{
					StaticString.show(SubtaskDetailActivity.this, StaticString.Str_codeError_subtaskDetail);
				}
				
			}
		}
	};
	
	/**
	 * Asks the server to set this subtask's status to the string "done", checked against the
	 * entered code; the reply goes to updateSubtaskHandler.
	 */
	private void updateSubtask(String codeNum){
		JSONObject jsonSend = new JSONObject();
		try{
			jsonSend.put("user_token", userToken);
			jsonSend.put("server_token", serverToken);
			jsonSend.put("cid", userId);
			jsonSend.put("stid", subtaskID);
			jsonSend.put("status", "done");//字符串
			jsonSend.put("code", codeNum);
			MyPostThread thread = new MyPostThread(StaticString.URL_updateSubtask, jsonSend, updateSubtaskHandler);
			thread.start();
		}catch(Exception e){
			 StaticString.show(this, StaticString.Str_UnknowError);
		     LogTest.logprint(e.getMessage());
		     myPopupWindowEnterCode.setEnable();
		}
	}
	Handler updateSubtaskHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The popup is enabled again before the reply is checked, so every outcome, whether
			// failed, rejected or accepted, leaves it usable.
			myPopupWindowEnterCode.setEnable();
			if(!msg.getData().getBoolean("STATUS")){
				//与服务器连接错误	
				myPopupWindowEnterCode.showMsg(msg.getData().getString("ERRORMSG"));
			}else{
				try {
					// A RES body that is not JSON, or that has no "flag" key, throws JSONException
					// and shows the unknown-error text in the popup.
					JSONObject json = new JSONObject(msg.getData().getString("RES"));
					if(json.getString("flag").equals("ok")){
						myPopupWindowEnterCode.showMsg("发送成功");
						myPopupWindowEnterCode.dismiss();
						Intent intent = new Intent();
						// The calling screen gets this boolean extra together with RESULT_OK.
						intent.putExtra("SUBTASKUPDATE", true);
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}else{
						// Any flag other than "ok" is shown as a wrong receiving code, and the
						// popup stays open for another try.
						myPopupWindowEnterCode.showMsg("收货码错误");
					}
				} catch (JSONException e) {
					myPopupWindowEnterCode.showMsg(StaticString.Str_UnknowError);
					
				}


			}
		}
	};
	
	private void initData(){
		tv_status.setText(containerSubtaskDetail.getStatus());
		tv_ready_time.setText(containerSubtaskDetail.getReadyTime());
		// The start-time row appears only when the server gave a start time; otherwise the row is
		// hidden entirely.
		if(containerSubtaskDetail.getStartTime()!=null){
			tv_start_time.setText(containerSubtaskDetail.getStartTime());
			ll_start_time.setVisibility(View.VISIBLE);
		}else{
			ll_start_time.setVisibility(View.GONE);
		}
		// A done time means the subtask is already finished, so the action row with the code
		// button is hidden. Without a done time it is shown.
		if(containerSubtaskDetail.getDoneTime()!=null){
			tv_done_time.setText(containerSubtaskDetail.getDoneTime());
			ll_done_time.setVisibility(View.VISIBLE);
			rl_action.setVisibility(View.GONE);
		}else{
			ll_done_time.setVisibility(View.GONE);	
			rl_action.setVisibility(View.VISIBLE);
		}
		tv_receiving_name.setText(containerSubtaskDetail.getReceivingName());
		tv_receiving_mobile.setText(containerSubtaskDetail.getReceivingMobile());
		tv_receiving_address.setText(containerSubtaskDetail.getReceivingAddress());
		// Adds one row for each index from 0 to getSize()-1, in order; with a size of 0 the list
		// stays empty.
		for(int i=0;i<containerSubtaskDetail.getSize();i++){
			addItemToGoodsGroup(i);
		}
		// For example, a total of "25.00" is shown as "¥ 25.00".
		tv_total.setText("¥ "+containerSubtaskDetail.getTotal());
		// An empty or null comment leaves the text view with whatever the layout gave it.
		if(!TextUtils.isEmpty(containerSubtaskDetail.getComment())){
			tv_comment.setText(containerSubtaskDetail.getComment());
		}
		
	}
	/**
	 * Holds one item row's views and its item id, and the row's click listener captures it.
	 */
	class ViewHolder {
		LinearLayout ll;
		ImageView iv_img;
		TextView tv_name;
		TextView tv_desc;
		TextView tv_num;
		TextView tv_sum;
		String item_id;
	}
	/**
	 * Created on the first row that is added and reused for every later row.
	 */
	private BitmapUtils bitmapUtils;

	private void addItemToGoodsGroup(int position){
		final ViewHolder holder = new ViewHolder();
		
		LayoutInflater inflater = (LayoutInflater)SubtaskDetailActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflating with no parent means the root's layout_* attributes from the item XML are not
		// applied before addView.
		View myItemView = inflater.inflate(R.layout.linearlayout_item_subtaskdetail, null);
		
		holder.ll = (LinearLayout) myItemView.findViewById(R.id.ll_item_inSubtask);
		holder.iv_img = (ImageView) myItemView.findViewById(R.id.iv_item_img_inSubtask);
		holder.tv_name = (TextView) myItemView.findViewById(R.id.tv_item_name_inSubtask);
		holder.tv_desc = (TextView) myItemView.findViewById(R.id.tv_item_description_inSubtask);
		holder.tv_num = (TextView) myItemView.findViewById(R.id.tv_item_num_inSubtask);
		holder.tv_sum = (TextView) myItemView.findViewById(R.id.tv_item_sum_inSubtask);

		holder.tv_name.setText(containerSubtaskDetail.getItemsName(position));
		holder.tv_desc.setText(containerSubtaskDetail.getItemsDesc(position));
		// For example, a count of 3 is shown as "x3", and the sum gets the same "¥ " prefix as the
		// total.
		holder.tv_num.setText("x"+containerSubtaskDetail.getItemsNum(position));
		holder.tv_sum.setText("¥ "+containerSubtaskDetail.getItemsSum(position));
		holder.item_id = containerSubtaskDetail.getItemsID(position);
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(this);

		}
		// The image is loaded into the row from a URL built from the item's image id.
		bitmapUtils.display(holder.iv_img,StaticString.getImageURL(containerSubtaskDetail.getImageId(position)));
		holder.ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking a row only logs its item id.
				LogTest.logprint(holder.item_id);
			}
		});
		ll_items.addView(myItemView);
	}
	
	
}
