/*
 * Lets the user pick a school in two linked lists: the left list shows cities and the right list
 * shows the schools of the selected city. School data lives in the ContainerSchoolList singleton,
 * indexed by city position. A city's schools are fetched only while its count is zero, and replies
 * are stored under the current cityIndex. Tapping a school returns its city id, school id and
 * combined city-plus-school name to the caller with result code 101, then closes the screen.
 * Request credentials come from the preferences that RegisterActivity saves after signup.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.ContainerSchoolList;
import com.ixvonex.courier.domain.SchoolList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterChooseSchoolActivity extends Activity {

	private ImageButton iv_back;
	private ListView lv_citylist, lv_schoollist;
	private ProgressDialog proDialog;

	/**
	 * Two instances of the same adapter class, told apart by the CITY or SCHOOL tag given to the
	 * constructor.
	 */
	private myAdapter cityAdapter, schooleAdapter; // 声明list的适配器
	private SchoolList myJsonBean;
	/**
	 * A singleton, so schools cached here outlive this screen, and reopening it skips the fetch
	 * for cities already loaded.
	 */
	private ContainerSchoolList myContainerSchoolList; // 容器

	private String cityName, schoolName;
	private String userId, userToken, serverToken;
	private int CITY = 0, SCHOOL = 1;
	/**
	 * The selected city position. It decides which row is highlighted, which schools the right
	 * list shows and where fetched schools are stored.
	 */
	private int cityIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_chooseschool);

		myContainerSchoolList = ContainerSchoolList.getInstance();
		getelement();
		initData();
		listener();
	}

	private void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_chooseschool);
		lv_citylist = (ListView) findViewById(R.id.lv_citylist_chooseschool);
		lv_schoollist = (ListView) findViewById(R.id.lv_schoollist_chooseschool);
	}

	private void initData() {
		cityAdapter = new myAdapter(CITY);
		schooleAdapter = new myAdapter(SCHOOL);
		lv_citylist.setAdapter(cityAdapter);
		lv_schoollist.setAdapter(schooleAdapter);
		userId = SharedPreferencesUtils.getString(this, StaticString.config_userId, "");
		serverToken = SharedPreferencesUtils.getString(this, StaticString.config_serverToken, "");
		userToken = SharedPreferencesUtils.getString(this, StaticString.config_userToken, "");
		// Only the first city's schools are needed at start; they are fetched only if the cache
		// has none yet.
		if (myContainerSchoolList.getSchoolNum(cityIndex) == 0)
			getSchoolList(myContainerSchoolList.getProvinceID(cityIndex));
		else
			schooleAdapter.notifyDataSetChanged();
		// Set here so that a school picked without tapping any city still gets a city name prefix.
		cityName = myContainerSchoolList.getProvince(cityIndex);
	}

	private void listener() {
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		lv_citylist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cityIndex = position;
				// The holder was attached by initView, so the clicked row's city name and city id
				// can be read without a second lookup.
				ViewHolder holder = (ViewHolder) view.getTag();
				cityName = holder.tv_city_name.getText().toString();
				LogTest.logprint("Click city  item " + position + " , city name " + cityName);
				// Redraws the city list so the highlight moves to the new cityIndex.
				cityAdapter.notifyDataSetChanged();
				if (myContainerSchoolList.getSchoolNum(cityIndex) == 0)
					getSchoolList(holder.city_id);
				else
					schooleAdapter.notifyDataSetChanged();
			}

		});
		lv_schoollist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewHolder holder = (ViewHolder) view.getTag();
				schoolName = holder.tv_school_name.getText().toString();
				LogTest.logprint("Click School item " + position + ", school name " + schoolName);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Example: with cityName "A" and schoolName "B", the caller receives "AB" as
				// schoolName. The caller is expected to check for result code 101.
				bundle.putInt("cityId", myContainerSchoolList.getProvinceID(cityIndex));
				bundle.putString("schoolId", myContainerSchoolList.getSchoolID(cityIndex, position));
				bundle.putString("schoolName", cityName + schoolName);
				intent.putExtras(bundle);
				setResult(101, intent);
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
	}

	/**
	 * Shared by both lists. City rows fill tv_city_name and city_id; school rows fill
	 * tv_school_name and school_id; the other pair stays unset.
	 */
	class ViewHolder {
		TextView tv_city_name;
		TextView tv_school_name;
		String school_id;
		int city_id;
	}

	class myAdapter extends MyBaseAdapter {
		int which_listview;

		myAdapter(int which_listview) {
			this.which_listview = which_listview;
		}

		@Override
		public int initCount() {
			// The school count follows cityIndex, so a notifyDataSetChanged after cityIndex
			// changes swaps the whole right-hand list.
			return which_listview == CITY ? myContainerSchoolList.getCityNum() : myContainerSchoolList.getSchoolNum(cityIndex);
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder = null;

			// Each adapter only gets back rows from its own list, so a reused convertView already
			// carries a holder of the matching kind.
			if (which_listview == CITY) {
				if (convertView != null) {
					view = convertView;
					holder = (ViewHolder) view.getTag();
				} else {
					view = View.inflate(RegisterChooseSchoolActivity.this, R.layout.listview_item_chooseschool_citylist, null);
					holder = new ViewHolder();
					holder.tv_city_name = (TextView) view.findViewById(R.id.tv_item_city_choosecity);
				}
				// The selected city gets the list_citybtn_03 background and every other row gets
				// list_citybtn_02. Both cases are set because rows are recycled.
				if (position == cityIndex)
					holder.tv_city_name.setBackgroundResource(R.drawable.list_citybtn_03);
				else
					holder.tv_city_name.setBackgroundResource(R.drawable.list_citybtn_02);
				holder.city_id = myContainerSchoolList.getProvinceID(position);
				holder.tv_city_name.setText(myContainerSchoolList.getProvince(position));
				// The tag is reset on every bind, including on reused rows, because the click
				// listeners read it.
				view.setTag(holder);
			} else {
				if (convertView != null) {
					view = convertView;
					holder = (ViewHolder) view.getTag();
				} else {
					view = View.inflate(RegisterChooseSchoolActivity.this, R.layout.listview_item_chooseschool_schoollist, null);
					holder = new ViewHolder();
					holder.tv_school_name = (TextView) view.findViewById(R.id.tv_item_school_chooseschool);
				}
				// School rows are looked up with the cityIndex current at draw time, not at the
				// time of the fetch.
				holder.school_id = myContainerSchoolList.getSchoolID(cityIndex, position);
				holder.tv_school_name.setText(myContainerSchoolList.getSchoolName(cityIndex, position));
				view.setTag(holder);
			}
			return view;
		}
	}

	/**
	 * Posts the saved tokens with cid set to the user id and pid set to the city id. The reply is
	 * handled by schoolListHandler.
	 */
	private void getSchoolList(int cityID) {
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("user_token", userToken);
			jsonSend.put("server_token", serverToken);
			jsonSend.put("cid", userId);
			jsonSend.put("pid", cityID);

			// The dialog is not cancelable and is closed by schoolListHandler when the reply
			// arrives.
			proDialog = ProgressDialog.show(this, StaticString.dialog_waitting, StaticString.dialog_loading, true, false);
			MyPostThread postThread = new MyPostThread(StaticString.URL_schoolList, jsonSend, schoolListHandler);
			postThread.start();
		} catch (Exception e) {
			proDialog.dismiss();
			StaticString.show(this, StaticString.Error_requestFail);
		}
	}

	Handler schoolListHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is closed before the reply is examined, so every outcome clears it.
			proDialog.dismiss();
			if (msg.getData().getBoolean("STATUS")) {
				myJsonBean = GsonUitls.json2Bean(msg.getData().getString("RES"), SchoolList.class);
				if ("ok".equals(myJsonBean.flag)) {
					// The reply is stored under cityIndex as it stands when the reply arrives, and
					// the school list is then redrawn from the cache.
					myContainerSchoolList.addData(cityIndex, myJsonBean);
					schooleAdapter.notifyDataSetChanged();
				} else {
					StaticString.show(RegisterChooseSchoolActivity.this, StaticString.Str_UnknowError);
					// The raw reply is logged so that a refused or malformed response can be
					// inspected.
					LogTest.logprint("数据解析失败！" + msg.getData().getString("RES"));
				}
			} else {
				StaticString.show(RegisterChooseSchoolActivity.this, msg.getData().getString("ERRORMSG"));
			}
		}
	};

	/**
	 * 手机物理返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 数据统计 友盟
	 */
	public void onResume() {
		super.onResume();
		// The same page name is passed to onPageStart and onPageEnd so the analytics pair each
		// visit.
		MobclickAgent.onPageStart("RegisterChooseSchoolActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterChooseSchoolActivity");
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

}
