package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns GetCashList withdrawals into parallel lists of timestamp, currency-prefixed amount and
 * status for positional display. Each addData call appends to the existing lists.
 */
public class ContainerGetCashList {
	private List<String> times;
	private List<String> nums;
	private List<String> status;
	private SimpleDateFormat sdf;

	public static ContainerGetCashList getInstance() {
		return new ContainerGetCashList();
	}

	public void addData(GetCashList getCashList) {
		if(getCashList==null){
			LogTest.logprint("javabean is null!!!!");
		}else {
			
			if (times == null) {
				times = new ArrayList<String>();
			}
			if (nums == null) {
				nums = new ArrayList<String>();
			}
			if (status == null) {
				status = new ArrayList<String>();
			}
			for (int i = 0; i < getCashList.data.withdraws.size(); i++) {
				times.add(formatTime(getCashList.data.withdraws.get(i).created_time));
				// The stored amount is divided by 100 and prefixed with the yuan sign; no plus or
				// minus sign is added.
				nums.add("￥"+getCashList.data.withdraws.get(i).money/100);
				status.add(getCashList.data.withdraws.get(i).status);

			}
		}
	}

	public String getTime(int position) {
		return times.get(position);
	}

	public String getNum(int position) {
		return nums.get(position);
	}
	public String getStatus(int position){
		return status.get(position);
	}

	/**
	 * Uses the times list alone, since each withdrawal appends to all three lists together; the
	 * result is zero before the first non-null addData.
	 */
	public int getSize() {
		if (times != null && nums != null  && status != null) {
			return times.size();
		} else {
			return 0;
		}
	}

	private String formatTime(long time) {
		if(sdf==null){
			sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
		}
		return sdf.format(new Date(time));
	}

}
