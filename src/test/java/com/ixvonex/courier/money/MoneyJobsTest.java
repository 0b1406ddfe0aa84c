/*
 * Robolectric tests of the money screens reached from home: the my-cash page with its balance, the
 * lists of incomes, bills and withdrawals, and the withdraw form with its account and bank card
 * pages and its choosers for bank, city and branch. Every test starts the stub server and signs in
 * first. The server keeps amounts in cents and the screens show yuan. The helpers build each
 * screen from the intent its parent recorded and hand results back with receiveResult, because
 * Robolectric records started activities without running them. Tests that change a static URL
 * restore it in a finally block.
 */
package com.ixvonex.courier.money;

import static com.ixvonex.courier.Host.tap;
import static com.ixvonex.courier.Host.toast;
import static com.ixvonex.courier.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.Host;
import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.ChooseBankActivity;
import com.ixvonex.courier.activity.ChooseBankBranchActivity;
import com.ixvonex.courier.activity.ChooseBankCityActivity;
import com.ixvonex.courier.activity.GetCashActivity;
import com.ixvonex.courier.activity.GetCashListActivity;
import com.ixvonex.courier.activity.MyAccountListActivity;
import com.ixvonex.courier.activity.MyCashInComingActivity;
import com.ixvonex.courier.db.BankInfoQueryDao;
import com.ixvonex.courier.domain.GetCashInfo;
import com.ixvonex.courier.pullrefreshview.PullToRefreshListView;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.CourierServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
	/**
	 * The stub server; its user record holds the balance, the saved accounts and the amounts the
	 * tests check.
	 */
	private CourierServer server;
	private Application app;

	@Before
	public void signedIn() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		Host.signIn(Host.MOBILE, Host.PASSWORD);
	}

	@After
	public void close() {
		Host.closeAll();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The layout holds a pull-to-refresh wrapper, and the rows live in the ListView it wraps.
	 */
	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/**
	 * Builds a fresh row view with no convertView and reads one of its text fields.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static HomeActivity myCash() {
		HomeActivity home = Host.launch(HomeActivity.class);
		tap(home, R.id.rl_mybank);
		return home;
	}

	/** Opens the chooser the withdraw page started, taps a row and hands the answer back. */
	private static <T extends Activity> T pick(Activity getCash, Class<T> chooser, int list, int row) {
		// Takes the request the withdraw page queued, so each call uses the next chooser it
		// started.
		ShadowActivity.IntentForResult started = shadowOf(getCash).getNextStartedActivityForResult();
		T opened = Host.open(chooser, started.intent).get();
		shadowOf((ListView) opened.findViewById(list)).performItemClick(row);
		// The chooser's own result code and data are delivered back, just as the platform would on
		// return.
		shadowOf(getCash).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		return opened;
	}

	/** The withdraw screen, opened from my cash. */
	private static GetCashActivity getCash() {
		HomeActivity home = myCash();
		tap(home, R.id.btn_getcash_mycash);
		// The tap only records the start, so the screen is built from that recorded intent and
		// receives the same extras.
		return Host.open(GetCashActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).get();
	}

	/** A money list, opened from its row in my cash. */
	private static <T extends Activity> ListView moneyList(int row, Class<T> screen, int list) {
		HomeActivity home = myCash();
		tap(home, row);
		return list(Host.follow(home, screen), list);
	}

	@Test
	public void myCashShowsTheBalanceAndItsListsTheServersRecords() {
		// 52000 cents on the server show as ¥ 520.0, with a space after the sign.
		assertEquals("¥ 520.0", text(myCash(), R.id.tv_mycash_mycash));
		ListView incomes = moneyList(R.id.rl_incoming_record_mycash, MyCashInComingActivity.class,
				R.id.pullRefresh_item_incoming_mycash);
		// The first page holds 20 incomes, and 800 cents shows as +8.0.
		assertEquals(20, incomes.getCount());
		assertEquals("+8.0", row(incomes, 0, R.id.tv_item_num_myCashComing));

		ListView bills = moneyList(R.id.rl_account_record_mycash, MyAccountListActivity.class,
				R.id.pullRefresh_item_getCashBill_mycash);
		assertEquals(3, bills.getCount());
		TextView plus = (TextView) bills.getAdapter().getView(0, null, bills).findViewById(R.id.tv_item_num_getcashbill);
		TextView minus = (TextView) bills.getAdapter().getView(2, null, bills).findViewById(R.id.tv_item_num_getcashbill);
		assertEquals("-100.0", minus.getText().toString());
		// Incomes are drawn in green and withdrawals in blue; the third bill is a withdrawal of
		// 10000 cents, shown as -100.0.
		assertEquals(app.getResources().getColor(R.color.main_green), plus.getCurrentTextColor());
		assertEquals(app.getResources().getColor(R.color.my_blue), minus.getCurrentTextColor());
		assertEquals("提现", row(bills, 2, R.id.tv_item_action_getcashbill));

		ListView records = moneyList(R.id.rl_getcash_record_mycash, GetCashListActivity.class,
				R.id.pullRefresh_item_getCashRecord_mycash);
		assertEquals(1, records.getCount());
		// A withdrawal record shows its amount with a different currency sign and no space, next
		// to its processing state.
		assertEquals("￥100.0", row(records, 0, R.id.tv_item_num_getcashRecord));
		assertEquals("已到账", row(records, 0, R.id.tv_item_progress_getcashRecord));
	}

	@Test
	public void repliesThatAreNoJsonStopTheLoadingAndSaySo() {
		String balance = StaticString.URL_getBalance, incomes = StaticString.URL_getIncomeList,
				bills = StaticString.URL_getBillList, records = StaticString.URL_getWithdrawList;
		// All four data URLs are aimed at an image path whose reply is not JSON, so every screen
		// must hide its loading bar and show the failure toast.
		StaticString.URL_getBalance = StaticString.URL_getIncomeList = StaticString.URL_getBillList = StaticString.URL_getWithdrawList = StaticString
				.getImageURL("bread");
		try {
			assertEquals(View.GONE, myCash().findViewById(R.id.pb_loading_myCash).getVisibility());
			assertEquals(StaticString.Str_myCash_getDataFailed, toast());
			int[][] screens = { { R.id.rl_incoming_record_mycash, R.id.pb_loading_incoming_myCash },
					{ R.id.rl_account_record_mycash, R.id.pb_loading_getCashBill_myCash },
					{ R.id.rl_getcash_record_mycash, R.id.pb_loading_getCashRecord_myCash } };
			Class<?>[] classes = { MyCashInComingActivity.class, MyAccountListActivity.class, GetCashListActivity.class };
			// Each list screen gets its own fresh home, opened from the matching row and checked
			// against that screen's own loading bar.
			for (int i = 0; i < 3; i++) {
				HomeActivity home = myCash();
				tap(home, screens[i][0]);
				Activity list = Host.follow(home, classes[i].asSubclass(Activity.class));
				assertEquals(View.GONE, list.findViewById(screens[i][1]).getVisibility());
				assertEquals(StaticString.Str_myCash_getDataFailed, toast());
			}
		} finally {
			StaticString.URL_getBalance = balance;
			StaticString.URL_getIncomeList = incomes;
			StaticString.URL_getBillList = bills;
			StaticString.URL_getWithdrawList = records;
		}
	}

	@Test
	public void pullingUpAppendsTheNextPageAndPullingDownStartsAgain() {
		ListView incomes = moneyList(R.id.rl_incoming_record_mycash, MyCashInComingActivity.class,
				R.id.pullRefresh_item_incoming_mycash);
		View pull = (View) incomes.getParent();
		// Selecting row 19, the last of the 20 loaded, puts the list at its end, so the upward
		// drag counts as a pull for more.
		incomes.setSelection(19);
		Host.settle();
		Host.drag(pull, -300);
		Host.settle();
		// The next page adds 4 rows, so 20 + 4 = 24; dragging down at the top then reloads only
		// the first 20.
		assertEquals(24, incomes.getCount());
		incomes.setSelection(0);
		Host.settle();
		Host.drag(pull, 300);
		Host.settle();
		assertEquals(20, incomes.getCount());
	}

	@Test
	public void withdrawToAlipayChecksTheFormThenTakesTheMoney() {
		getCash().finish();
		// the accounts the server knows were saved by the first visit and fill the second
		GetCashActivity getCash = getCash();
		assertEquals("zhangsan@example.com", text(getCash, R.id.et_user_alipay));
		assertEquals("张三", text(getCash, R.id.et_username_alipay));

		// The delete icons clear the prefilled fields. The form then reports one failure per tap,
		// in this order: account, name, amount, out-of-range amount, password.
		tap(getCash, R.id.iv_deleteaccount_alipay);
		tap(getCash, R.id.btn_getcash_alipay);
		assertEquals(StaticString.Str_getCash_infoIsOK_userIsEmpty, toast());
		type(getCash, R.id.et_user_alipay, "zhangsan@example.com");
		tap(getCash, R.id.iv_deletename_alipay);
		tap(getCash, R.id.btn_getcash_alipay);
		assertEquals(StaticString.Str_getCash_infoIsOK_usernameIsEmpty, toast());
		type(getCash, R.id.et_username_alipay, "张三");
		tap(getCash, R.id.btn_getcash_alipay);
		assertEquals(StaticString.Str_getCash_infoIsOK_numIsEmpty, toast());
		type(getCash, R.id.et_num_alipay, "99.99");
		tap(getCash, R.id.btn_getcash_alipay);
		// 99.99 is refused as out of range on this page, while 150 passes further down.
		assertEquals(StaticString.Str_getCash_infoIsOK_numIsWrong1, toast());
		type(getCash, R.id.et_num_alipay, "1000");
		tap(getCash, R.id.btn_getcash_alipay);
		assertEquals(StaticString.Str_getCash_infoIsOK_passwordIsEmpty, toast());
		type(getCash, R.id.et_password_alipay, "000000");
		tap(getCash, R.id.btn_getcash_alipay);
		// The form accepts a wrong password; the server rejects it and its message is shown as the
		// toast.
		assertEquals("手机号或密码错误，请重新输入", toast());
		type(getCash, R.id.et_password_alipay, Host.PASSWORD);
		tap(getCash, R.id.btn_getcash_alipay);
		// 1000 yuan passes the form but is more than the 520 yuan balance, so the server refuses
		// it and the page stays open.
		assertEquals("账户余额不足", toast());
		assertTrue(!getCash.isFinishing());

		// an account with a "+" in it reaches the server as typed
		type(getCash, R.id.et_user_alipay, "zhang+san@example.com");
		type(getCash, R.id.et_num_alipay, "150");
		tap(getCash, R.id.btn_getcash_alipay);
		assertEquals(StaticString.Str_getCash_getCashSuccess, toast());
		assertEquals("zhang+san@example.com", server.user(Host.MOBILE).getAsJsonObject("accounts")
				.getAsJsonObject("alipay").get("account_id").getAsString());
		assertTrue(getCash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(getCash).getResultCode());
		// 15000 cents were withdrawn, so 52000 - 15000 = 37000 remain. The newest bill reads
		// -150.0 and its record is still under review.
		assertEquals(52000 - 15000, server.user(Host.MOBILE).get("balance").getAsLong());
		ListView bills = moneyList(R.id.rl_account_record_mycash, MyAccountListActivity.class,
				R.id.pullRefresh_item_getCashBill_mycash);
		assertEquals("-150.0", row(bills, 0, R.id.tv_item_num_getcashbill));
		ListView records = moneyList(R.id.rl_getcash_record_mycash, GetCashListActivity.class,
				R.id.pullRefresh_item_getCashRecord_mycash);
		assertEquals("审核中", row(records, 0, R.id.tv_item_progress_getcashRecord));
	}

	@Test
	public void aWithdrawalBringsMyCashANewBalance() {
		HomeActivity home = myCash();
		tap(home, R.id.btn_getcash_mycash);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		GetCashActivity getCash = Host.open(GetCashActivity.class, started.intent).get();
		// The page was started from the my-cash fragment, and the support library then puts the
		// fragment index into the upper 16 bits; the mask leaves the plain request code.
		assertEquals(StaticString.code_getCash_updateData, started.requestCode & 0xffff);
		type(getCash, R.id.et_num_alipay, "200");
		type(getCash, R.id.et_user_alipay, "zhangsan@example.com");
		type(getCash, R.id.et_username_alipay, "张三");
		type(getCash, R.id.et_password_alipay, Host.PASSWORD);
		tap(getCash, R.id.btn_getcash_alipay);
		// The result is handed back with no data, and the result code alone makes my cash show the
		// new balance: 52000 - 20000 = 32000 cents, shown as ¥ 320.0.
		shadowOf(home).receiveResult(started.intent, shadowOf(getCash).getResultCode(), null);
		Host.settle();
		assertEquals("¥ 320.0", text(home, R.id.tv_mycash_mycash));
	}

	@Test
	public void withdrawToABankCardChosenFromTheBankListsAndBranches() {
		GetCashActivity getCash = getCash();
		getCash.findViewById(R.id.btn_bankcard_getCash).performClick();
		// The bank card button moves the pager to page 1. Missing fields are then reported in
		// turn: bank, province and city, branch, amount.
		assertEquals(1, ((android.support.v4.view.ViewPager) getCash.findViewById(R.id.view_pager_getcash)).getCurrentItem());
		tap(getCash, R.id.btn_getcash_bankcard);
		assertEquals(StaticString.Str_getCash_infoIsOK_bankIsEmpty, toast());

		tap(getCash, R.id.ll_choosebank_getCashToBank);
		// Row 3 of the six banks is picked, and the bank's name fills the form.
		ChooseBankActivity bank = pick(getCash, ChooseBankActivity.class, R.id.lv_banklist_choosebank, 3);
		assertEquals(6, ((ListView) bank.findViewById(R.id.lv_banklist_choosebank)).getCount());
		assertEquals("中国建设银行", text(getCash, R.id.tv_bankname_bankcard));
		type(getCash, R.id.et_cardnum_bankcard, "6227000012345678");
		type(getCash, R.id.et_username_bankcard, "张三");
		tap(getCash, R.id.btn_getcash_bankcard);
		assertEquals(StaticString.Str_getCash_infoIsOK_bankInProvinceIsEmpty, toast());

		tap(getCash, R.id.ll_chooseProviveAndCity_getCashToBank);
		ShadowActivity.IntentForResult started = shadowOf(getCash).getNextStartedActivityForResult();
		ChooseBankCityActivity city = Host.open(ChooseBankCityActivity.class, started.intent).get();
		// Province row 2 is picked, then city row 1 of the list that province fills; the two names
		// are joined into one label.
		shadowOf((ListView) city.findViewById(R.id.lv_provincelist_choosebankcity)).performItemClick(2);
		shadowOf((ListView) city.findViewById(R.id.lv_citylist_choosebankcity)).performItemClick(1);
		shadowOf(getCash).receiveResult(started.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertEquals("广东省深圳市", text(getCash, R.id.tv_bankInProvince_bankcard));
		tap(getCash, R.id.btn_getcash_bankcard);
		assertEquals(StaticString.Str_getCash_infoIsOK_bankbranchIsEmpty, toast());

		tap(getCash, R.id.ll_chooseBankbranch_getCashToBank);
		// peek leaves the request queued so that pick can take it next. The branch query carries
		// the chosen bank and city as string ids.
		Intent branchAsk = shadowOf(getCash).peekNextStartedActivityForResult().intent;
		assertEquals("4", branchAsk.getStringExtra("bank_id"));
		assertEquals("302", branchAsk.getStringExtra("city_id"));
		pick(getCash, ChooseBankBranchActivity.class, R.id.lv_branchbanklist_choosebankbranch, 0);
		assertEquals("中国建设银行深圳南山支行", text(getCash, R.id.tv_bankbranch_bankcard));
		type(getCash, R.id.et_num_bankcard, "199");
		tap(getCash, R.id.btn_getcash_bankcard);
		// On this page 199 is refused with a different message than on the account page, while 200
		// passes.
		assertEquals(StaticString.Str_getCash_infoIsOK_numIsWrong2, toast());
		type(getCash, R.id.et_num_bankcard, "200");
		type(getCash, R.id.et_password_bankcard, Host.PASSWORD);
		tap(getCash, R.id.btn_getcash_bankcard);
		assertEquals(StaticString.Str_getCash_getCashSuccess, toast());
		// The saved bank account keeps the joined province and city label.
		assertEquals("广东省深圳市", server.user(Host.MOBILE).getAsJsonObject("accounts").getAsJsonObject("bank")
				.get("bank_province_city").getAsString());

		// the next visit fills the bank page from the saved account
		getCash().finish();
		GetCashActivity again = getCash();
		assertEquals("中国建设银行深圳南山支行", text(again, R.id.tv_bankbranch_bankcard));
		assertEquals("6227000012345678", text(again, R.id.et_cardnum_bankcard));
		tap(again, R.id.ll_chooseBankbranch_getCashToBank);
		// On the refilled page the branch query still carries city id 302, even though no city was
		// picked this time.
		assertEquals("302", shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("city_id"));
	}

	@Test
	public void savedAccountsAreWrittenOnlyWhenEveryTypeIsKnown() {
		GetCashActivity getCash = getCash();
		// A reply that also lists a type the page does not handle writes no account at all; a
		// reply with only the bank entry saves its account id.
		getCash.saveGetCashInfo(new Gson().fromJson("{\"flag\":\"ok\",\"data\":{\"withdraws\":[{\"type\":\"bank\","
				+ "\"account_id\":\"622\"},{\"type\":\"wechat\",\"account_id\":\"w\"}]}}", GetCashInfo.class));
		assertEquals("", SharedPreferencesUtils.getString(app, StaticString.config_bank_account, ""));
		getCash.saveGetCashInfo(new Gson().fromJson("{\"flag\":\"ok\",\"data\":{\"withdraws\":[{\"type\":\"bank\","
				+ "\"account_id\":\"622\"}]}}", GetCashInfo.class));
		assertEquals("622", SharedPreferencesUtils.getString(app, StaticString.config_bank_account, ""));
	}

	@Test
	public void theBankDatabaseFindsACityByTheNamesItContains() {
		Host.launch(HomeActivity.class);
		// A city is looked up by its province and city names joined together. Names that are not
		// in the database, whether an unlisted city or plain text, give an empty string rather
		// than null.
		assertEquals("302", BankInfoQueryDao.getCityID("广东省深圳市"));
		assertEquals("101", BankInfoQueryDao.getCityID("北京市北京市"));
		assertEquals("", BankInfoQueryDao.getCityID("广东省东莞市"));
		assertEquals("", BankInfoQueryDao.getCityID("火星"));
		assertEquals("6", BankInfoQueryDao.getBankID("招商银行"));
	}
}
