package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Captures a TaskDetail at addData time: header values are copied into string fields, with times
 * formatted once, and sub-task ids, addresses and statuses go into three parallel lists. Getters
 * only return the copies, so later changes to the TaskDetail are not seen.
 */
public class ContainerTaskDetail {
	private String taskID;
	private String taskStatus;
	private String taskReadyTime;
	private String taskStartTime;
	private String taskDoneTime;
	private String taskShopName;
	private String taskShopAddr;
	private String taskShopMobile;
	private List<String> _ids;
	private List<String> addrs;
	private List<Integer> statuses;
	private SimpleDateFormat sdf;
	private static ContainerTaskDetail myContainerTaskDetail;

	public static ContainerTaskDetail getInstance() {
		return new ContainerTaskDetail();
	}

	/**
	 * Null input only logs. Repeated calls append more sub-tasks and overwrite the header fields,
	 * except the start and done times, which are overwritten only when the new value is positive.
	 */
	public void addData(TaskDetail taskDetail) {
		if (taskDetail != null) {
			if (_ids == null) {
				_ids = new ArrayList<String>();
			}
			if (addrs == null) {
				addrs = new ArrayList<String>();
			}
			if (statuses == null) {
				statuses = new ArrayList<Integer>();
			}

			for (int i = 0; i < taskDetail.data.sts.size(); i++) {
				_ids.add(taskDetail.data.sts.get(i)._id);
				addrs.add(taskDetail.data.sts.get(i).addr);
				statuses.add(taskDetail.data.sts.get(i).status);
			}
			taskID = taskDetail.data._id;
			taskStatus = taskDetail.data.status;
			taskReadyTime = formatTime(taskDetail.data.ready_time);
			// Non-positive times leave the field as it was, which is null on a fresh instance, so
			// getStartTime returns null for a task that has not started.
			if (taskDetail.data.start_time > 0) {
				taskStartTime = formatTime(taskDetail.data.start_time);
			}
			if (taskDetail.data.done_time > 0) {
				taskDoneTime = formatTime(taskDetail.data.done_time);
			}
			taskShopName = taskDetail.data.shop.name;
			taskShopAddr = taskDetail.data.shop.addr;
			taskShopMobile = taskDetail.data.shop.mobile;

		} else {
			LogTest.logprint("javabean is null!!!!");
		}
	}

	public String getID() {
		return taskID;
	}

	public String getStatus() {
		return taskStatus;
	}

	public String getReadyTime() {
		return taskReadyTime;
	}

	public String getStartTime() {
		return taskStartTime;
	}

	public String getDoneTime() {
		return taskDoneTime;
	}

	public String getShopName() {
		return taskShopName;
	}

	public String getShopAddr() {
		return taskShopAddr;
	}

	public String getShopMobile() {
		return taskShopMobile;
	}

	public String getStsID(int position) {
		return _ids.get(position);
	}

	public String getStsAddr(int position) {
		return addrs.get(position);
	}

	public int getStsStatus(int position) {
		return statuses.get(position);
	}

	/**
	 * Requires a prior non-null addData, since the list is created there.
	 */
	public int getSize() {
		return _ids.size();
	}

	/**
	 * Formats to minute precision; the formatter is built once and reused.
	 */
	private String formatTime(long time) {
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		}
		return sdf.format(new Date(time));
	}

}
