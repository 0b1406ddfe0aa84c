/*
 * Shows a two-list picker: provinces on the left and the cities of the selected province on the
 * right. Both lists come from BankInfoQueryDao as "id:name" strings that are split on ":". Picking
 * a province replaces the shared cityInfo, provinceName and selectIndex fields, then redraws both
 * lists. Picking a city writes its id and the combined province-and-city name into the launching
 * intent and returns it with RESULT_OK.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.db.BankInfoQueryDao;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * @ClassName: ChooseBankCityActivity.java
 * @Description:选择银行所在的城市
 * 
 */

public class ChooseBankCityActivity extends Activity {
	private ImageButton ib_back;
	private ListView lv_provincelist;
	private ListView lv_citylist;

	/**
	 * Replaced on every province click; the city adapter reads it each time a row is bound, so it
	 * always shows the current province's cities.
	 */
	private List<String> cityInfo;
	private List<String> provinceInfo;
	/**
	 * Name part of the selected province, put in front of the city name in the returned result.
	 */
	private String provinceName = "";
	/**
	 * Row of the highlighted province; it starts at 0 because initData loads the first province's
	 * cities.
	 */
	private int selectIndex = 0;

	private myProvinceAdapter provinceAdapter;

	// **********************************************************************//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choosebankcity);
		// getelement must run first, because initData and listener both use the ListView fields it
		// fills.
		getelement();
		initData();
		listener();
	}

	// **********************************************************************//
	public void getelement() {
		ib_back = (ImageButton) findViewById(R.id.ib_back_title_choosebankcity);
		lv_provincelist = (ListView) findViewById(R.id.lv_provincelist_choosebankcity);
		lv_citylist = (ListView) findViewById(R.id.lv_citylist_choosebankcity);
	}

	// **********************************************************************//
	public void initData() {
		// The list must hold at least one entry, since the first entry is read directly to preload
		// its cities.
		provinceInfo = BankInfoQueryDao.getProvincelist();
		// An entry such as "7:Xyz" splits into ["7", "Xyz"]: index 0 is the id passed to
		// getCitylist, and index 1 is the displayed name.
		String[] province = provinceInfo.get(0).split(":");
		cityInfo = BankInfoQueryDao.getCitylist(province[0]);
		provinceName = province[1];
		provinceAdapter = new myProvinceAdapter();
		lv_provincelist.setAdapter(provinceAdapter);
		lv_citylist.setAdapter(new myCityAdapter());
	}

	// **********************************************************************//
	public void listener() {
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseBankCityActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		});

		lv_provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String[] province = provinceInfo.get(position).split(":");
				cityInfo = BankInfoQueryDao.getCitylist(province[0]);
				provinceName = province[1];
				selectIndex = position;
				// Redraws the province rows so the new selectIndex row gets the selected
				// background and the old one loses it.
				provinceAdapter.notifyDataSetChanged();
				// A fresh adapter rebuilds the city list from the new cityInfo instead of updating
				// the old adapter.
				lv_citylist.setAdapter(new myCityAdapter());
			}
		});
		lv_citylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String[] result = cityInfo.get(position).split(":");
				// The launching intent is reused as the result data. city_name joins the two names
				// with no separator, so province "A" and city "B" give "AB".
				Intent intent = getIntent();
				intent.putExtra("city_id", result[0]);
				intent.putExtra("city_name", provinceName + result[1]);
				setResult(RESULT_OK, intent);
				ChooseBankCityActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		});
	}

	// **********************************************************************//

	/**
	 * 功能描述：捕获按下返回键动作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing without setResult makes the caller receive RESULT_CANCELED. Returning true
		// stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ChooseBankCityActivity.this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	// **********************************************************************//
	class ProvinceViewHolder {
		/**
		 * Caches the row's TextView so recycled rows skip findViewById.
		 */
		TextView tv_province;
	}

	// **********************************************************************//
	class CityViewHolder {
		TextView tv_city;
	}

	// **********************************************************************//
	/**
	 * 自定义省份适配器，加载省份数据
	 */
	class myProvinceAdapter extends MyBaseAdapter {
		@Override
		public int initCount() {
			// The null check yields zero rows until initData has loaded the list.
			return provinceInfo == null ? 0 : provinceInfo.size();
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			ProvinceViewHolder holder = null;
			View view = null;
			// A convertView is reused only if it is a RelativeLayout, and it must then carry the
			// holder tag set below. Otherwise a new row is inflated and tagged.
			if (convertView == null
					|| !(convertView instanceof RelativeLayout)) {
				view = View.inflate(ChooseBankCityActivity.this,
						R.layout.listview_item_choosebank_provincelist, null);
				holder = new ProvinceViewHolder();
				holder.tv_province = (TextView) view
						.findViewById(R.id.tv_item_province_choosebankcity);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ProvinceViewHolder) view.getTag();
			}
			// Both branches set a background because a recycled row keeps whatever background it
			// had for its previous position.
			if (position == selectIndex)
				holder.tv_province
						.setBackgroundResource(R.drawable.list_citybtn_03);
			else
				holder.tv_province
						.setBackgroundResource(R.drawable.listview_city_item_selector);
			String[] str = provinceInfo.get(position).split(":");
			holder.tv_province.setText(str[1]);
			return view;
		}
	}

	/**
	 * 自定义城市适配器，加载城市数据
	 */
	class myCityAdapter extends MyBaseAdapter {
		@Override
		public int initCount() {
			// The null check gives an empty list until a province has been loaded.
			return cityInfo == null ? 0 : cityInfo.size();
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			CityViewHolder holder = null;
			View view = null;
			// Same reuse rule as the province rows: only a RelativeLayout convertView carrying a
			// CityViewHolder tag is reused.
			if (convertView == null || !(convertView instanceof RelativeLayout)) {
				view = View.inflate(ChooseBankCityActivity.this,
						R.layout.listview_item_choosebank_citylist, null);
				holder = new CityViewHolder();
				holder.tv_city = (TextView) view
						.findViewById(R.id.tv_item_city_choosebankcity);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (CityViewHolder) view.getTag();
			}
			// Only the name part is shown; the id part is read again at click time.
			String[] str = cityInfo.get(position).split(":");
			holder.tv_city.setText(str[1]);
			return view;
		}
	}

	// **********************************************************************//

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the start and end
		// calls pair up.
		MobclickAgent.onPageStart("ChooseBankCityActivity");
		MobclickAgent.onResume(this);
	}

	// **********************************************************************//
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseBankCityActivity");
		MobclickAgent.onPause(this);
	}
}
