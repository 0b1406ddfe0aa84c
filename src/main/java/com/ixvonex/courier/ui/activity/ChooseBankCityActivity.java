/*
 * Lets the user pick a province in one list and a city in the other, both read from BankData as
 * "id:name" strings. loadData fills provinces, loads the cities of the first province and attaches
 * both adapters. The province adapter is kept in a field and highlights the row at
 * selectedProvinceIndex. The click listeners receive this activity and, being in the same package,
 * can reach provinces, cities, the selection fields, provinceAdapter and cityListView. The back
 * key and back button both lead out of the screen.
 */
package com.ixvonex.courier.ui.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.data.BankData;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ChooseBankCityActivity extends BaseActivity {
	private ImageButton backButton;
	private ListView provinceListView;
	ListView cityListView;

	List<String> provinces;
	List<String> cities;

	ProvinceListAdapter provinceAdapter;

	/**
	 * Holds the province name, the second field of its entry, not its id.
	 */
	String selectedProvince = "";

	/**
	 * Starts at 0 to match the first province that loadData loads; ProvinceListAdapter highlights
	 * whichever row this index names.
	 */
	int selectedProvinceIndex = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_choosebankcity;
	}

	@Override
	protected void initOthers() {

	}

	@Override
	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_choosebankcity);
		provinceListView = (ListView) findViewById(R.id.lv_provincelist_choosebankcity);
		cityListView = (ListView) findViewById(R.id.lv_citylist_choosebankcity);
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new ChooseBankCityBackClickListener(this));

		provinceListView.setOnItemClickListener(new ProvinceItemClickListener(this));

		cityListView.setOnItemClickListener(new CityItemClickListener(this));
	}

	@Override
	protected void initData() {
		loadData();
	}

	public void loadData() {
		// provinces must be non-empty, because get(0) below throws on an empty list.
		provinces = BankData.getProvinces();
		// entries are "id:name"; the first province is shown initially
		String[] tmp = provinces.get(0).split(":");
		// Uses the id field: for an entry "12:Sample", the cities come from getCities("12") and
		// selectedProvince becomes "Sample".
		cities = BankData.getCities(tmp[0]);
		selectedProvince = tmp[1];
		provinceAdapter = new ProvinceListAdapter();
		provinceListView.setAdapter(provinceAdapter);
		// The city adapter is not kept in a field. It reads the cities field on every call, so a
		// new cities list appears once the list view redraws or gets a new adapter.
		cityListView.setAdapter(new CityListAdapter());
	}

	class ProvinceListAdapter extends BaseListAdapter {
		@Override
		public int getCount() {
			return (provinces == null) ? 0 : provinces.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProvinceItemHolder mBankItemHolder = null;
			// Rows this adapter inflates are tagged with their holder below, and reuse reads that
			// tag back.
			if ((convertView != null)
					&& (convertView instanceof RelativeLayout)) {
				mBankItemHolder = (ProvinceItemHolder) convertView.getTag();
			} else {
				convertView = View.inflate(ChooseBankCityActivity.this,
						R.layout.listview_item_choosebank_provincelist, null);
				mBankItemHolder = new ProvinceItemHolder();
				mBankItemHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_item_province_choosebankcity);

				convertView.setTag(mBankItemHolder);
			}

			// Both branches set the background because a recycled row may still carry the
			// highlight of another position.
			if (position == selectedProvinceIndex) {
				mBankItemHolder.nameText
						.setBackgroundResource(R.drawable.list_citybtn_03);
			} else {
				mBankItemHolder.nameText
						.setBackgroundResource(R.drawable.listview_city_item_selector);
			}

			String provinceInfo = provinces.get(position);
			String[] tmp = provinceInfo.split(":");
			// Entries without a colon throw ArrayIndexOutOfBoundsException here.
			mBankItemHolder.nameText.setText(tmp[1]);
			return convertView;
		}
	}

	class ProvinceItemHolder {
		TextView nameText;
	}

	class CityListAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			return (cities == null) ? 0 : cities.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityItemHolder mBranchItemHolder = null;
			if ((convertView != null)
					&& (convertView instanceof RelativeLayout)) {
				mBranchItemHolder = (CityItemHolder) convertView.getTag();
			} else {
				convertView = View.inflate(ChooseBankCityActivity.this,
						R.layout.listview_item_choosebank_citylist, null);
				mBranchItemHolder = new CityItemHolder();
				mBranchItemHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_item_city_choosebankcity);
				convertView.setTag(mBranchItemHolder);
			}
			String cityInfo = cities.get(position);
			String[] tmp = cityInfo.split(":");
			// Only the name half of "id:name" is displayed.
			mBranchItemHolder.nameText.setText(tmp[1]);
			return convertView;
		}
	}

	class CityItemHolder {
		TextView nameText;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed and finishes the screen; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("ChooseBankCityActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseBankCityActivity");
		MobclickAgent.onPause(this);
	}
}
