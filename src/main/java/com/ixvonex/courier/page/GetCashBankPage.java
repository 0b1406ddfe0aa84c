/*
 * Shows the bank card form for cashing out. The bank, the province and city, and the branch are
 * picked on separate screens whose results come in through AcceptResult; the card number, name,
 * amount and password are typed. bank_id and city_id are kept beside the names shown because the
 * branch picker needs both. They are looked up by name in initData and replaced whenever a picker
 * returns. On the button, getCash checks the fields in screen order and passes the request to
 * GetCashAlipayPage.postGetCash, which the alipay form also uses.
 */
package com.ixvonex.courier.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.ChooseBankActivity;
import com.ixvonex.courier.activity.ChooseBankBranchActivity;
import com.ixvonex.courier.activity.ChooseBankCityActivity;
import com.ixvonex.courier.base.BasePager;
import com.ixvonex.courier.db.BankInfoQueryDao;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import org.json.JSONObject;

/**
 * 提现到银行卡：开户银行、所在省市、支行都从选择页面返回
 */
public class GetCashBankPage extends BasePager {
	// BasePager的构造方法中就调用了initView和initData，所以这里的字段都不能带初始值
	private TextView tv_bankname, tv_bankInProvince, tv_bankbranch;
	private EditText et_cardnum, et_username, et_num, et_password;
	private Button btn_getcash;
	/**
	 * These are the ids of the bank and city shown now; only the branch picker reads them, and the
	 * request sends the names instead.
	 */
	private String bank_id, city_id;

	public GetCashBankPage(Context ct) {
		super(ct);
	}

	@Override
	public View initView() {
		View root = View.inflate(ct, R.layout.page_getcash_to_bank, null);
		tv_bankname = (TextView) root.findViewById(R.id.tv_bankname_bankcard);
		et_cardnum = (EditText) root.findViewById(R.id.et_cardnum_bankcard);
		et_username = (EditText) root.findViewById(R.id.et_username_bankcard);
		tv_bankInProvince = (TextView) root.findViewById(R.id.tv_bankInProvince_bankcard);
		tv_bankbranch = (TextView) root.findViewById(R.id.tv_bankbranch_bankcard);
		et_num = (EditText) root.findViewById(R.id.et_num_bankcard);
		et_password = (EditText) root.findViewById(R.id.et_password_bankcard);
		btn_getcash = (Button) root.findViewById(R.id.btn_getcash_bankcard);
		GetCashAlipayPage.clearOnClick(root.findViewById(R.id.iv_deleteaccount_bank), et_cardnum);
		GetCashAlipayPage.clearOnClick(root.findViewById(R.id.iv_deletename_bank), et_username);
		GetCashAlipayPage.clearOnClick(root.findViewById(R.id.iv_deletenum_bank), et_num);
		GetCashAlipayPage.clearOnClick(root.findViewById(R.id.iv_deletepassword_bank), et_password);
		root.findViewById(R.id.ll_choosebank_getCashToBank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(new Intent(ct, ChooseBankActivity.class), StaticString.code_choose_bank);
			}
		});
		root.findViewById(R.id.ll_chooseProviveAndCity_getCashToBank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(new Intent(ct, ChooseBankCityActivity.class), StaticString.code_choose_bankcity);
			}
		});
		root.findViewById(R.id.ll_chooseBankbranch_getCashToBank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 支行按所选银行和城市查询
				Intent intent = new Intent(ct, ChooseBankBranchActivity.class);
				// These are the ids from initData or from the last pick, passed as they stand.
				intent.putExtra("bank_id", bank_id);
				intent.putExtra("city_id", city_id);
				choose(intent, StaticString.code_choose_bankbranch);
			}
		});
		btn_getcash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCash();
			}
		});
		return root;
	}

	/**
	 * 填入上次提现用过的银行卡，银行和城市的id从银行数据库中按名称查出
	 */
	@Override
	public void initData() {
		et_cardnum.setText(SharedPreferencesUtils.getString(ct, StaticString.config_bank_account, ""));
		et_username.setText(SharedPreferencesUtils.getString(ct, StaticString.config_bank_name, ""));
		tv_bankname.setText(SharedPreferencesUtils.getString(ct, StaticString.config_bank_bankname, ""));
		tv_bankInProvince.setText(SharedPreferencesUtils.getString(ct, StaticString.config_bank_city, ""));
		tv_bankbranch.setText(SharedPreferencesUtils.getString(ct, StaticString.config_bank_branch, ""));
		// Both are cleared first, so a name that was never stored sets no id and nothing is looked
		// up for it.
		bank_id = "";
		city_id = "";
		if (tv_bankname.length() > 0) {
			bank_id = BankInfoQueryDao.getBankID(tv_bankname.getText().toString());
		}
		if (tv_bankInProvince.length() > 0) {
			city_id = BankInfoQueryDao.getCityID(tv_bankInProvince.getText().toString());
		}
	}

	/**
	 * The picker is started from the hosting Activity, so its result reaches that Activity first
	 * and gets to this page only through AcceptResult; ct must be an Activity.
	 */
	private void choose(Intent intent, int requestCode) {
		((Activity) ct).startActivityForResult(intent, requestCode);
		((Activity) ct).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * 选择页面的结果，由GetCashActivity转来
	 */
	@Override
	public void AcceptResult(int requestCode, Intent data) {
		// The three pickers are told apart by request code, and any other code is ignored. data is
		// read with no null check, so this expects the result Intent of a picker.
		if (requestCode == StaticString.code_choose_bank) {
			bank_id = data.getStringExtra("bank_id");
			tv_bankname.setText(data.getStringExtra("bank_name"));
		} else if (requestCode == StaticString.code_choose_bankcity) {
			city_id = data.getStringExtra("city_id");
			tv_bankInProvince.setText(data.getStringExtra("city_name"));
		} else if (requestCode == StaticString.code_choose_bankbranch) {
			// Choosing a branch changes no id.
			tv_bankbranch.setText(data.getStringExtra("bank_branch"));
		}
	}

	private void getCash() {
		String cardnum = et_cardnum.getText().toString().trim();
		String name = et_username.getText().toString().trim();
		String num = et_num.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		// 按界面顺序检查，只提示第一个问题
		if (tv_bankname.length() == 0) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_bankIsEmpty);
		} else if (TextUtils.isEmpty(cardnum)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_cardnumIsEmpty);
		} else if (TextUtils.isEmpty(name)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_usernameIsEmpty);
		} else if (tv_bankInProvince.length() == 0) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_bankInProvinceIsEmpty);
		} else if (tv_bankbranch.length() == 0) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_bankbranchIsEmpty);
		} else if (TextUtils.isEmpty(num)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_numIsEmpty);
		} else if (GetCashAlipayPage.toCents(num) < 200 * 100) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_numIsWrong2);
		} else if (TextUtils.isEmpty(password)) {
			StaticString.show(ct, StaticString.Str_getCash_infoIsOK_passwordIsEmpty);
		} else {
			JSONObject jsonSend = new JSONObject();
			try {
				jsonSend.put("type", StaticString.NET_arguments_getcashWay_bank);
				jsonSend.put("account_id", cardnum);
				jsonSend.put("account_name", name);
				// The bank, the province and city, and the branch go out as the names on screen,
				// not as ids.
				jsonSend.put("bank_name", tv_bankname.getText().toString());
				jsonSend.put("bank_province_city", tv_bankInProvince.getText().toString());
				jsonSend.put("bank_branch", tv_bankbranch.getText().toString());
				GetCashAlipayPage.postGetCash(ct, btn_getcash, jsonSend, num, password);
			} catch (Exception e) {
				StaticString.show(ct, StaticString.Error_requestFail);
			}
		}
	}
}
