/*
 * Shows a fixed list of banks taken from BankData, one row per entry, with the bank name and a
 * position-based icon. loadBanks fills the banks field and attaches BankListAdapter, which reads
 * that field on every count and row request. Row taps and the back button are handled by separate
 * listener classes that are given this activity. The back key finishes the screen, and Umeng page
 * timing is started in onResume and ended in onPause.
 */
package com.ixvonex.courier.ui.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.data.BankData;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ChooseBankActivity extends BaseActivity {

	private ImageButton backButton;
	private ListView bankListView;

	List<String> banks;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_choosebank;
	}

	@Override
	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back_title_choosebank);
		bankListView = (ListView) findViewById(R.id.lv_banklist_choosebank);
	}

	@Override
	protected void initData() {
		loadBanks();
	}

	/**
	 * Sets the adapter on bankListView, so initViews must have run before this.
	 */
	public void loadBanks() {
		banks = BankData.getBanks();
		bankListView.setAdapter(new BankListAdapter());
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new ChooseBankBackClickListener(this));

		bankListView.setOnItemClickListener(new BankItemClickListener(this));
	}

	@Override
	protected void initOthers() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the screen; other keys go to the default handling.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	class BankListAdapter extends BaseListAdapter {
		@Override
		public int getCount() {
			return (banks == null) ? 0 : banks.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BankItemHolder mBankItemHolder = null;
			// Rows this adapter inflates get their holder tag below, and the reuse branch reads
			// that tag back; any other recycled view is replaced by a fresh row.
			if ((convertView != null)
					&& (convertView instanceof RelativeLayout)) {
				mBankItemHolder = (BankItemHolder) convertView.getTag();
			} else {
				// Inflated with a null parent; the row is returned to the ListView, which attaches
				// it.
				convertView = View.inflate(ChooseBankActivity.this,
						R.layout.listview_item_choosebank_banklist, null);
				mBankItemHolder = new BankItemHolder();
				mBankItemHolder.icon = (ImageView) convertView
						.findViewById(R.id.iv_item_image_choosebank);
				mBankItemHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_item_bank_choosebank);

				convertView.setTag(mBankItemHolder);
			}
			String bankInfo = banks.get(position);
			// Entries are "id:name" and only the second field is shown, so "7:Sample Bank" shows
			// "Sample Bank". An entry without a colon throws ArrayIndexOutOfBoundsException.
			String[] tmp = bankInfo.split(":");
			mBankItemHolder.nameText.setText(tmp[1]);
			// Icons follow list position, not bank id, so BankData order must match these six
			// drawables. Rows at position 6 or later show no icon.
			switch (position) {
			case 0:
				mBankItemHolder.icon.setImageResource(R.drawable.gongshang);
				break;
			case 1:
				mBankItemHolder.icon.setImageResource(R.drawable.nongye);
				break;
			case 2:
				mBankItemHolder.icon.setImageResource(R.drawable.zhongguo);
				break;
			case 3:
				mBankItemHolder.icon.setImageResource(R.drawable.jianshe);
				break;
			case 4:
				mBankItemHolder.icon.setImageResource(R.drawable.jiaotong);
				break;
			case 5:
				mBankItemHolder.icon.setImageResource(R.drawable.zhaoshang);
				break;
			default:
				// Clearing is needed because a recycled row would otherwise keep the icon of the
				// position it last showed.
				mBankItemHolder.icon.setImageDrawable(null);
				break;
			}
			return convertView;
		}

	}

	class BankItemHolder {
		ImageView icon;
		TextView nameText;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name here must match the one given to onPageEnd in onPause so that Umeng can
		// pair them.
		MobclickAgent.onPageStart("ChooseBankActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseBankActivity");
		MobclickAgent.onPause(this);
	}
}
