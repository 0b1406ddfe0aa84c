/*
 * Flattens parsed TaskList replies into seven parallel lists so a caller can read each task field
 * by position. addData appends one entry to every list for each task, so index i points at the
 * same task in every list and getSize can count taskID alone. Each task time is a long millisecond
 * value and is stored twice as text: date with minutes, and date only. Later addData calls keep
 * earlier entries and add the new tasks after them.
 */
package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContainerTaskList {

	/**
	 * Index i in every list below describes the same task, and all seven lists grow together
	 * inside addData.
	 */
	private List<String> taskID;
	private List<String> taskStatus;
	private List<String> taskTime;
	private List<String> taskShopAddr;
	private List<String> taskShopName;
	private List<Integer> taskSts;
	private List<String> taskStick;

	private SimpleDateFormat sdfYMDHM, sdfYMD;

	private static ContainerTaskList myContainerTaskList;

	public ContainerTaskList() {
		if (taskID == null) {
			taskID = new ArrayList<String>();
		}
		if (taskTime == null) {
			taskTime = new ArrayList<String>();
		}
		if (taskStatus == null) {
			taskStatus = new ArrayList<String>();
		}
		if (taskShopName == null) {
			taskShopName = new ArrayList<String>();
		}
		if (taskShopAddr == null) {
			taskShopAddr = new ArrayList<String>();
		}
		if (taskSts == null) {
			taskSts = new ArrayList<Integer>();
		}
		if (taskStick == null) {
			taskStick = new ArrayList<String>();
		}
	}

	/**
	 * A null argument only logs and leaves the lists unchanged; otherwise tasks are appended in
	 * the order the reply lists them.
	 */
	public void addData(TaskList myTaskList) {
		if (myTaskList == null) {
			LogTest.logprint("javabean is null!!!!");
		} else {
			for (int i = 0; i < myTaskList.data.tasks.size(); i++) {
				taskID.add(myTaskList.data.tasks.get(i)._id);
				// The pattern puts two spaces between date and time and uses the default time
				// zone, so time 0 in a UTC zone becomes "1970-01-01  00:00".
				taskTime.add(formatTime(myTaskList.data.tasks.get(i).time));
				taskStatus.add(myTaskList.data.tasks.get(i).status);
				taskShopName.add(myTaskList.data.tasks.get(i).shop.name);
				taskShopAddr.add(myTaskList.data.tasks.get(i).shop.addr);
				taskSts.add(myTaskList.data.tasks.get(i).sts);
				// Same instant as taskTime but date only, for example "1970-01-01" for time 0 in a
				// UTC zone.
				taskStick
						.add(formatStickDate(myTaskList.data.tasks.get(i).time));
			}
		}
	}

	/**
	 * Each getter calls List.get, so a position outside 0 to getSize() - 1 throws
	 * IndexOutOfBoundsException.
	 */
	public String getTaskID(int postion) {
		return taskID.get(postion);
	}

	public String getTaskTime(int postion) {
		return taskTime.get(postion);
	}

	public String getTaskStatus(int postion) {
		return taskStatus.get(postion);
	}

	public String getTaskShopName(int postion) {
		return taskShopName.get(postion);
	}

	public String getTaskShopAddr(int postion) {
		return taskShopAddr.get(postion);
	}

	public Integer getTaskSts(int postion) {
		return taskSts.get(postion);
	}

	public int getSize() {
		return taskID.size();
	}

	public String getStickdate(int postion) {

		return taskStick.get(postion);

	}

	/**
	 * Each formatter is built on first use and reused by every later call.
	 */
	private String formatTime(long time) {
		if (sdfYMDHM == null) {
			sdfYMDHM = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		}
		return sdfYMDHM.format(new Date(time));
	}

	private String formatStickDate(long time) {

		if (sdfYMD == null) {
			sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
		}
		return sdfYMD.format(new Date(time));

	}

}
