package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Converts DailyInComing income entries into parallel lists of day labels and signed amounts for
 * positional display. Each addData call appends, and getSize is zero until the lists exist.
 */
public class ContainerDailyInComing {
	private List<String> times;
	private List<String> nums;
	private SimpleDateFormat sdf;

	public static ContainerDailyInComing getInstance() {
		return new ContainerDailyInComing();
	}

	/**
	 * Null input only logs; otherwise every income adds exactly one time and one amount, keeping
	 * the two lists aligned.
	 */
	public void addData(DailyInComing dailyInComing) {
		if(dailyInComing == null){
			LogTest.logprint("javabean is null!!!!");
		}else {
			
			if (times == null) {
				times = new ArrayList<String>();
			}
			if (nums == null) {
				nums = new ArrayList<String>();
			}
			for (int i = 0; i < dailyInComing.data.incomes.size(); i++) {
				times.add(formatTime(dailyInComing.data.incomes.get(i).datetime));
				// Positive amounts get a leading "+", while zero and negative values are shown as
				// the plain division result.
				if(dailyInComing.data.incomes.get(i).money>0){
				nums.add("+"+dailyInComing.data.incomes.get(i).money/100);
				}else{
					nums.add(""+dailyInComing.data.incomes.get(i).money/100);
				}

			}
		}
	}

	public String getTime(int position) {
		return times.get(position);
	}

	public String getNum(int position) {
		return nums.get(position);
	}

	/**
	 * Both lists always grow together, so the larger size equals either one.
	 */
	public int getSize() {
		if (times != null && nums != null) {
			return times.size() > nums.size() ? times.size() : nums.size();
		} else {
			return 0;
		}
	}

	// shows "today" instead of the date when the time falls on the current day
	private String formatTime(long time) {
		if(sdf==null){
			sdf = new SimpleDateFormat("yyyy年MM月dd日");
		}
		// The comparison is on the formatted day only, so any time on today's calendar date
		// matches regardless of the hour.
		String tmpTime = sdf.format(new Date());
		String timeReturn = "";
		if (tmpTime.equals(sdf.format(new Date(time)))) {
			timeReturn = "今天";
		} else {
			LogTest.logprint(tmpTime);
			timeReturn = sdf.format(new Date(time));
		}
		return timeReturn;
	}

}
