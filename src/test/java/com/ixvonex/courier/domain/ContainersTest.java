/*
 * Unit tests for the containers the list screens read from. Replies shaped like server JSON are
 * parsed with Gson into the domain types and fed to the containers, and then their formatted
 * getters are checked. The tests cover task pages appended over several calls with a day header
 * per row, the schedule grid with its header row and column and its cell toggling, and amounts
 * held in cents and shown as signed yuan.
 */
package com.ixvonex.courier.domain;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

	/**
	 * Parses in the JVM's default time zone; the expected strings below assume the containers give
	 * the values back in that same zone.
	 */
	private static long at(String day) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day).getTime();
	}

	/**
	 * Builds one reply page with one task per time and ids t0, t1 and so on; the comma goes before
	 * every element but the first.
	 */
	private static TaskList tasks(long... times) {
		StringBuilder sb = new StringBuilder("{\"flag\":\"ok\",\"data\":{\"tasks\":[");
		for (int i = 0; i < times.length; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"_id\":\"t").append(i).append("\",\"time\":").append(times[i])
					.append(",\"status\":\"等待配送\",\"shop\":{\"name\":\"店\",\"addr\":\"楼\"},\"sts\":2}");
		}
		return new Gson().fromJson(sb.append("]}}").toString(), TaskList.class);
	}

	@Test
	public void taskListAppendsPagesAndKeepsDatesForHeaders() throws Exception {
		ContainerTaskList list = new ContainerTaskList();
		list.addData(tasks(at("2026-12-14 09:30"), at("2026-12-14 18:05")));
		list.addData(tasks(at("2026-12-15 08:00")));
		// A null page is ignored, so the size stays at the three tasks from the two earlier pages.
		list.addData(null);

		assertEquals(3, list.getSize());
		// The row time joins day and hour with two spaces, while getStickdate returns only the
		// day, so rows 0 and 1 share a header and row 2 starts a new one.
		assertEquals("2026-12-14  18:05", list.getTaskTime(1));
		assertEquals("2026-12-14", list.getStickdate(0));
		assertEquals("2026-12-14", list.getStickdate(1));
		assertEquals("2026-12-15", list.getStickdate(2));
		assertEquals(Integer.valueOf(2), list.getTaskSts(2));
	}

	@Test
	public void scheduleCellStatusFollowsClickableThenSelected() {
		// Two time slots over two days; each cell carries a selected flag and a clickable flag.
		ScheduleList sl = new Gson().fromJson("{\"flag\":\"ok\",\"data\":{\"title\":[{\"desc\":\"早\",\"time\":\"8-12\"},"
				+ "{\"desc\":\"晚\",\"time\":\"12-18\"}],\"schedules\":[{\"label\":\"周一\",\"schedule\":["
				+ "{\"selected\":1,\"clickable\":0},{\"selected\":0,\"clickable\":1}]},{\"label\":\"周二\",\"schedule\":["
				+ "{\"selected\":1,\"clickable\":1},{\"selected\":2,\"clickable\":1}]}]}}", ScheduleList.class);
		ContainerScheduleList c = new ContainerScheduleList(sl);

		// A header row and a label column around the two by two cells give three each way.
		assertEquals(3, c.getCol());
		assertEquals(3, c.getRow());
		// A cell with clickable 0 reads as outdated even though it is selected, and clickable
		// cells read as work when selected and as rest when not.
		assertEquals("outdated", c.getStatus(0, 0));
		assertEquals("rest", c.getStatus(0, 1));
		assertEquals("work", c.getStatus(1, 0));
		// The raw selected value 2 at this cell reads back as 1, and each setSelected flips a
		// cell: this work cell becomes rest, and the rest cell at (0, 1) becomes work.
		assertEquals(1, c.getSelected(1, 1));
		c.setSelected(1, 1);
		assertEquals("rest", c.getStatus(1, 1));
		c.setSelected(0, 1);
		assertEquals("work", c.getStatus(0, 1));
	}

	@Test
	public void moneyListsShowCentsAsYuanWithSign() {
		AccountList bills = new Gson().fromJson("{\"flag\":\"ok\",\"data\":{\"bills\":[{\"money\":1250,\"type\":\"收入\","
				+ "\"created_time\":0},{\"money\":-30000,\"type\":\"提现\",\"created_time\":0}]}}", AccountList.class);
		// The instance is shared, so the test asserts an empty start before it adds bills.
		ContainerAccountList account = ContainerAccountList.getInstance();
		assertEquals(0, account.getSize());
		account.addData(bills);
		// Cents become yuan with an explicit sign: 1250 gives +12.5 and -30000 gives -300.0.
		assertEquals("+12.5", account.getNum(0));
		assertEquals("-300.0", account.getNum(1));

		DailyInComing incomes = new Gson().fromJson("{\"flag\":\"ok\",\"data\":{\"incomes\":[{\"money\":800,\"datetime\":"
				+ System.currentTimeMillis() + "},{\"money\":0,\"datetime\":0}]}}", DailyInComing.class);
		ContainerDailyInComing daily = ContainerDailyInComing.getInstance();
		daily.addData(incomes);
		// A timestamp from today reads as the word for today and an older one as a full date in
		// the pattern below; a zero amount shows 0.0 with no plus sign.
		assertEquals("今天", daily.getTime(0));
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date(0)), daily.getTime(1));
		assertEquals("0.0", daily.getNum(1));
	}
}
