/*
 * Drives the courier task screens end to end under Robolectric against the CourierServer stub.
 * Before each test the default account signs in. Each test then opens HomeActivity,
 * MyTaskDetaillActivity or SubtaskDetailActivity through Host and uses Host.settle to let server
 * answers arrive before reading views. The tests cover the date-grouped task list, per-tab
 * caching, paging, the empty state, the locked rows before a delivery starts, a non-JSON detail
 * answer, the SIM checks for call and SMS, and closing a subtask with its receipt code. Activity
 * results are handed back by hand, because Robolectric delivers none between activities.
 */
package com.ixvonex.courier.task;

import static com.ixvonex.courier.Host.tap;
import static com.ixvonex.courier.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.Host;
import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.MyTaskDetaillActivity;
import com.ixvonex.courier.activity.SubtaskDetailActivity;
import com.ixvonex.courier.fragment.MyTaskFragment;
import com.ixvonex.courier.pullrefreshview.PullToRefreshStickyListView;
import com.ixvonex.courier.staticstring.StaticString;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stub.CourierServer;

@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
	/**
	 * Kept so a test can read a user's server record afterwards, as the balance check does.
	 */
	private CourierServer server;

	@Before
	public void signedIn() {
		server = Host.server();
		Host.signIn(Host.MOBILE, Host.PASSWORD);
	}

	/**
	 * Runs after every test, passed or failed.
	 */
	@After
	public void close() {
		Host.closeAll();
	}

	/**
	 * The pull view wraps the sticky-header list, so row counts and the adapter come from the
	 * wrapped view.
	 */
	private static StickyListHeadersListView list(Activity home) {
		return ((PullToRefreshStickyListView) home.findViewById(R.id.pullRefresh_item_mytask)).getRefreshableView();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myTasksShowsTheProcessingTasksUnderDateHeaders() {
		HomeActivity home = Host.launch(HomeActivity.class);
		StickyListHeadersListView tasks = list(home);
		// t5 tomorrow, then t2 and t1 today, newest first
		assertEquals(3, tasks.getCount());
		MyTaskFragment.MyTaskListAdapter adapter = (MyTaskFragment.MyTaskListAdapter) tasks.getAdapter();
		// Rows 1 and 2 share a header id and row 0 has another, which gives two sections; position
		// 2 lies in the second, index 1.
		assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
		assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));
		assertEquals(2, adapter.getSections().length);
		assertEquals(1, adapter.getSectionForPosition(2));
		// A null convertView makes the adapter build a fresh row for position 1.
		View row = adapter.getView(1, null, tasks);
		assertEquals("正在配送", rowText(row, R.id.tv_item_status_mytask));
		assertEquals("校园超市(学生活动中心)", rowText(row, R.id.tv_item_address_mytask));
		assertEquals("2个订单", rowText(row, R.id.tv_item_num_mytask));
		assertEquals(View.GONE, home.findViewById(R.id.tv_empty_mytask).getVisibility());

		// The click goes to the wrapped ListView, and position 2 must open the last row's task,
		// t1.
		shadowOf(tasks.getWrappedList()).performItemClick(2);
		MyTaskDetaillActivity detail = Host.follow(home, MyTaskDetaillActivity.class);
		assertEquals("t1", text(detail, R.id.tv_taskID_taskDetail));
	}

	@Test
	public void tabsLoadOnFirstTouchThenShowTheirCache() {
		HomeActivity home = Host.launch(HomeActivity.class);
		StickyListHeadersListView tasks = list(home);
		// the answer for a tab left before it came is kept for that tab, not shown on this one
		home.findViewById(R.id.tv_all_mytask).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.tv_progress_mytask).performClick();
		Host.settle();
		// 3 is the processing tab's own count: the all tab's answer, which arrived meanwhile, must
		// not have replaced it.
		assertEquals(3, tasks.getCount());
		home.findViewById(R.id.tv_all_mytask).performClick();
		// There is no settle before this check, so the 5 rows must come from the answer kept while
		// the processing tab was shown.
		assertEquals(5, tasks.getCount());
		tap(home, R.id.tv_finished_mytask);
		assertEquals(2, tasks.getCount());
		// loaded tabs are cached: they show at once, before any answer could come
		home.findViewById(R.id.tv_progress_mytask).performClick();
		assertEquals(3, tasks.getCount());
		home.findViewById(R.id.tv_all_mytask).performClick();
		assertEquals(5, tasks.getCount());
	}

	@Test
	public void pullingPagesOnWithTheRowsHeldAndSaysWhenThereIsNoMore() {
		HomeActivity home = Host.launch(HomeActivity.class);
		PullToRefreshStickyListView pull = (PullToRefreshStickyListView) home.findViewById(R.id.pullRefresh_item_mytask);
		// Reloads the first page from code, with no delay.
		pull.doPullRefreshing(true, 0);
		Host.settle();
		assertEquals(3, list(home).getCount());
		// the next page starts after the 3 rows held, and the server has no more
		Host.drag(pull, -300);
		Host.settle();
		assertEquals("没有更多", toast());
		// The three rows held must stay when the next page comes back empty.
		assertEquals(3, list(home).getCount());
	}

	@Test
	public void anEmptyListShowsTheEmptyText() {
		// Signs in again with a second account, replacing the one set up in signedIn; this
		// account's list must come back with 0 rows.
		Host.signIn("13800138002", Host.PASSWORD);
		HomeActivity home = Host.open(HomeActivity.class, null).get();
		assertEquals(0, list(home).getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_empty_mytask).getVisibility());
	}

	/**
	 * Opens a task's detail with its id under the TASKID extra, the key the tests rely on to pick
	 * the task.
	 */
	private static MyTaskDetaillActivity detail(String taskId) {
		return Host.open(MyTaskDetaillActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MyTaskDetaillActivity.class).putExtra("TASKID", taskId)).get();
	}

	@Test
	public void beforeTheStartTheLayerLocksTheRowsAndStartUnlocksThem() {
		MyTaskDetaillActivity detail = detail("t1");
		assertEquals("等待配送", text(detail, R.id.tv_status_taskDetail));
		assertEquals("一食堂小卖部", text(detail, R.id.tv_shop_name_taskDetail));
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.ll_sts_taskDetail);
		assertEquals(2, rows.getChildCount());
		// While the task waits to start, the start layer is shown over the subtask rows.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_start_taskDetail).getVisibility());
		rows.getChildAt(0).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		// Tapping a row before the start must only ask through a dialog, starting no activity.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
		// Confirming starts the delivery; after settling, the layer must be gone and the status
		// changed.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(View.GONE, detail.findViewById(R.id.rl_start_taskDetail).getVisibility());
		assertEquals("正在配送", text(detail, R.id.tv_status_taskDetail));
		rows.getChildAt(0).performClick();
		// Once started, a row opens the subtask detail for a result, carrying the subtask id as
		// SUBTASKID.
		assertEquals("t1-1", shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("SUBTASKID"));
	}

	@Test
	public void aDetailThatIsNoJsonShowsTheGenericError() {
		// The URL is a static field shared by all tests, so it is restored in finally even if
		// opening the detail throws.
		String url = StaticString.URL_getTaskDetail;
		// Points the detail request at an image URL, whose body cannot parse as JSON, so the
		// activity must fall back to the generic error toast.
		StaticString.URL_getTaskDetail = StaticString.getImageURL("bread");
		try {
			detail("t1");
		} finally {
			StaticString.URL_getTaskDetail = url;
		}
		assertEquals(StaticString.Str_UnknowError, toast());
	}

	@Test
	public void callAndSmsNeedAReadySim() {
		MyTaskDetaillActivity detail = detail("t2");
		TelephonyManager phone = (TelephonyManager) detail.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM, both the call and SMS buttons must toast their errors instead of dialing.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		tap(detail, R.id.ib_shop_call_taskDetail);
		assertEquals(StaticString.Str_callError_taskDetail, toast());
		tap(detail, R.id.ib_shop_sms_taskDetail);
		assertEquals(StaticString.Str_SMSError_taskDetail, toast());
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		tap(detail, R.id.ib_shop_call_taskDetail);
		// With a ready SIM, the buttons must start intents carrying the shop's number as a tel:
		// URI and an smsto: URI.
		assertEquals("tel:13900139002", shadowOf(detail).getNextStartedActivity().getDataString());
		tap(detail, R.id.ib_shop_sms_taskDetail);
		assertEquals("smsto:13900139002", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void closingTheLastSubtaskWithItsCodeFinishesTheTask() {
		MyTaskDetaillActivity detail = detail("t2");
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.ll_sts_taskDetail);
		// t2 is already started, so its rows are open without a dialog.
		assertEquals(View.GONE, detail.findViewById(R.id.rl_start_taskDetail).getVisibility());
		rows.getChildAt(1).performClick();
		// Robolectric records the started intent but does not launch it, so the test opens the
		// subtask activity itself from that intent.
		Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
		SubtaskDetailActivity subtask = Host.open(SubtaskDetailActivity.class, open).get();
		assertEquals("孙七", text(subtask, R.id.tv_receiving_name_subtaskDetail));
		assertEquals("请先打电话", text(subtask, R.id.tv_comment_subtaskDetail));
		assertEquals("¥ 13.0", text(subtask, R.id.tv_total_subtaskDetail));
		LinearLayout items = (LinearLayout) subtask.findViewById(R.id.ll_items_subtaskDetail);
		assertEquals(1, items.getChildCount());
		assertEquals("x2", rowText(items.getChildAt(0), R.id.tv_item_num_inSubtask));
		assertEquals("¥ 13.0", rowText(items.getChildAt(0), R.id.tv_item_sum_inSubtask));
		ImageView image = (ImageView) items.getChildAt(0).findViewById(R.id.iv_item_img_inSubtask);
		// The item image loads asynchronously; this polls up to 200 times at 10 ms each, about 2
		// seconds of settled time, and stops once a drawable is set.
		for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
			Host.settle(Duration.ofMillis(10));
		}
		assertNotNull(image.getDrawable());

		tap(subtask, R.id.ib_action_subtaskDetail);
		// The action button opens the receipt-code popup, which is found as the application's
		// latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView code = (TextView) popup.getContentView().findViewById(R.id.et_code_inPopup);
		TextView info = (TextView) popup.getContentView().findViewById(R.id.tv_info_inPopup);
		code.setText("24");
		popup.getContentView().findViewById(R.id.bt_ok_inPopup).performClick();
		Host.settle();
		// "24" has two digits, so it must be refused with the length message.
		assertEquals("验证码长度应为4位", info.getText().toString());
		code.setText("0000");
		popup.getContentView().findViewById(R.id.bt_ok_inPopup).performClick();
		Host.settle();
		// "0000" has the right length but is not the code, so the popup must stay open with the
		// wrong-code message.
		assertEquals("收货码错误", info.getText().toString());
		code.setText("2468");
		popup.getContentView().findViewById(R.id.bt_ok_inPopup).performClick();
		Host.settle();
		// "2468" is accepted, and the subtask finishes with RESULT_OK.
		assertTrue(subtask.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(subtask).getResultCode());

		// the last subtask closed the task: its income is credited
		assertEquals(52000 + 500, server.user(Host.MOBILE).get("balance").getAsLong());
		// Hands the subtask's result to the detail activity by hand, under the intent it was
		// started with.
		shadowOf(detail).receiveResult(open, Activity.RESULT_OK, shadowOf(subtask).getResultIntent());
		assertEquals(StaticString.Str_taskFinish_taskDetail, toast());
		Host.settle();
		assertEquals("已完成", text(detail, R.id.tv_status_taskDetail));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_done_time_taskDetail).getVisibility());
		// After the reload the detail must still list both subtask rows, not a repeated set.
		assertEquals(2, rows.getChildCount());
	}
}
