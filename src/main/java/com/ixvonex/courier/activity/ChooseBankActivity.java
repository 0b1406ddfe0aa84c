/*
 * Shows the bank list read from BankInfoQueryDao and returns the tapped bank's id and name to the
 * calling activity through setResult. Each entry is an "id:name" string split on ':' both when a
 * row is drawn and when it is clicked, with part [1] shown and part [0] returned as the id.
 * onCreate finds the views first, then attaches the listeners and loads the data, since both of
 * those steps use the fields found in the first step. A tap, the title back button and the back
 * key all close the screen, but only a tap sets a result.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.db.BankInfoQueryDao;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 选择开户银行
 */
public class ChooseBankActivity extends Activity {
	private List<String> bankInfo;
	private ListView lv_banklist;
	private ImageButton ib_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choosebank);
		// 获取Element
		getelement();
		// 监听
		listener();
		// 初始化数据
		initData();
	}

	/** 获取控件id */
	public void getelement() {
		ib_back = (ImageButton) findViewById(R.id.ib_back_title_choosebank);
		lv_banklist = (ListView) findViewById(R.id.lv_banklist_choosebank);
	}

	/** 初始化数据 */
	public void initData() {
		// The list is loaded synchronously on the main thread each time the screen is created; a
		// null list is allowed because initCount treats it as zero rows.
		bankInfo=BankInfoQueryDao.getBanklist();
		lv_banklist.setAdapter(new myAdapter());
	}

	/** 监听 */
	public void listener() {
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseBankActivity.this.finish();
				ChooseBankActivity.this.overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		
		lv_banklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 每项格式为 "银行id:银行名称"
				String[] result=bankInfo.get(position).split(":");
				// The starting intent is reused as the result, so its own extras return to the
				// caller along with bank_id and bank_name. For an entry "12:Name", bank_id is "12"
				// and bank_name is "Name"; a name holding another colon is cut off at it.
				Intent intent=getIntent();
				intent.putExtra("bank_id", result[0]);
				intent.putExtra("bank_name", result[1]);
				// RESULT_OK is set only here; leaving by ib_back or the back key sets no result,
				// so the caller receives RESULT_CANCELED.
				setResult(RESULT_OK, intent);
				ChooseBankActivity.this.finish();
				ChooseBankActivity.this.overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);				
			}
		});
	}

	/** 实现返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes without the slide animation that ib_back plays.
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so Umeng can time the
		// page.
		MobclickAgent.onPageStart("ChooseBankActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseBankActivity");
		MobclickAgent.onPause(this);
	}

	/** 优化listview的ViewHolder */
	class ViewHolder {
		TextView tv_bankname;
		ImageView iv_image;
	}

	/** lisview的适配器 */
	class myAdapter extends MyBaseAdapter {

		@Override
		public int initCount() {
			return bankInfo==null?0:bankInfo.size();
		}

		@Override
		public View initView(int position, View view, ViewGroup viewGroup) {
			ViewHolder vh;

			// Only a RelativeLayout is taken as a recycled row that already carries a ViewHolder
			// tag; anything else gets a freshly inflated row.
			if (view == null || !(view instanceof RelativeLayout)) {
				view = View.inflate(ChooseBankActivity.this,
						R.layout.listview_item_choosebank_banklist, null);
				vh = new ViewHolder();
				vh.iv_image = (ImageView) view
						.findViewById(R.id.iv_item_image_choosebank);
				vh.tv_bankname = (TextView) view
						.findViewById(R.id.tv_item_bank_choosebank);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			String[] result=bankInfo.get(position).split(":");
			vh.tv_bankname.setText(result[1]);
			// Icons are chosen by row position, not by bank id, so rows 0–5 depend on the order
			// BankInfoQueryDao returns. Positions beyond 5 show no icon.
			switch(position){
			case 0:vh.iv_image.setImageResource(R.drawable.gongshang);
			    break;
			case 1:vh.iv_image.setImageResource(R.drawable.nongye);
			    break;
			case 2:vh.iv_image.setImageResource(R.drawable.zhongguo);
				break;
			case 3:vh.iv_image.setImageResource(R.drawable.jianshe);
				break;
			case 4:vh.iv_image.setImageResource(R.drawable.jiaotong);
			    break;
			case 5:vh.iv_image.setImageResource(R.drawable.zhaoshang);
			    break;
			// The image is cleared explicitly because a recycled row may still hold an icon it
			// showed at positions 0–5.
			default:vh.iv_image.setImageDrawable(null);
			    break;
			}
			return view;
		}
	}

}
