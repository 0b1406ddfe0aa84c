package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns AccountList bills into three parallel display lists (formatted time, signed amount string,
 * bill type) that a list view reads by position. addData may be called repeatedly, and each call
 * appends. getSize reports zero until the first non-null addData.
 */
public class ContainerAccountList {
	private List<String> times;
	private List<String> nums;
	private List<String> actions;
	private SimpleDateFormat sdf;

	public static ContainerAccountList getInstance() {
		return new ContainerAccountList();
	}

	/**
	 * Null input only logs and leaves the lists untouched, so they stay null if nothing valid has
	 * been added yet.
	 */
	public void addData(AccountList accountList) {
		if(accountList==null){
			LogTest.logprint("javabean is null!!!!");
		}else {
			
			if (times == null) {
				times = new ArrayList<String>();
			}
			if (nums == null) {
				nums = new ArrayList<String>();
			}
			if (actions == null) {
				actions = new ArrayList<String>();
			}
			for (int i = 0; i < accountList.data.bills.size(); i++) {
				times.add(formatTime(accountList.data.bills.get(i).created_time));
				// amounts come in cents
				if(accountList.data.bills.get(i).money>0){
				// money is a float, so the division keeps the fraction: 1250.0 becomes "+12.5",
				// and -300.0 becomes "-3.0" through the other branch with no sign added.
				nums.add("+"+accountList.data.bills.get(i).money/100);
				}else{
					// Zero also lands here and shows as "0.0", without a plus sign.
					nums.add(""+accountList.data.bills.get(i).money/100);
				}
				actions.add(accountList.data.bills.get(i).type);

				LogTest.logprint("数据添加成功！"+accountList.data.bills.size());
			}
		}
	}

	/**
	 * Requires a prior non-null addData; the three lists share positions.
	 */
	public String getTime(int position) {
		return times.get(position);
	}

	public String getNum(int position) {
		return nums.get(position);
	}
	public String getActions(int position){
		return actions.get(position);
	}

	public int getSize() {
		if (times != null && nums != null  && actions != null) {
			return times.size() > nums.size() ? times.size() : nums.size();
		} else {
			return 0;
		}
	}

	/**
	 * The formatter is created lazily once and reused for every later call, so it always uses the
	 * default locale and time zone.
	 */
	private String formatTime(long time) {
		if(sdf==null){
			sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
		}
		return sdf.format(new Date(time));
	}

}
