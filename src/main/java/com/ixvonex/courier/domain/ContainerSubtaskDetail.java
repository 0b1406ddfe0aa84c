package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.utils.FormatDataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps a SubtaskDetail: header fields are read on demand from the stored object, while item
 * fields are copied into six parallel lists addressed by position. addData must run with non-null
 * input before any getter, because the getters dereference the stored object and the lists.
 */
public class ContainerSubtaskDetail {
	private List<String> itemsID;
	private List<String> names;
	private List<String> descriptions;
	private List<String> imagesID;
	private List<Integer> sums;
	private List<Integer> nums;
	private SimpleDateFormat sdf;
	private SubtaskDetail subtaskDetail;

	public static ContainerSubtaskDetail getInstance() {
		return new ContainerSubtaskDetail();
	}

	/**
	 * Each non-null call replaces the stored detail but appends its items to the existing lists,
	 * so a second call shows header values from the new detail alongside the items of both calls.
	 */
	public void addData(SubtaskDetail sd) {
		if (sd == null) {
			LogTest.logprint("javabean is null!!!!");
		} else {

			if (itemsID == null) {
				itemsID = new ArrayList<String>();
			}
			if (descriptions == null) {
				descriptions = new ArrayList<String>();
			}
			if (names == null) {
				names = new ArrayList<String>();
			}
			if (imagesID == null) {
				imagesID = new ArrayList<String>();
			}
			if (nums == null) {
				nums = new ArrayList<Integer>();
			}
			if (sums == null) {
				sums = new ArrayList<Integer>();
			}
			this.subtaskDetail = sd;
			for (int i = 0; i < subtaskDetail.data.items.size(); i++) {
				itemsID.add(subtaskDetail.data.items.get(i)._id);
				descriptions.add(subtaskDetail.data.items.get(i).description);
				names.add(subtaskDetail.data.items.get(i).name);
				imagesID.add(subtaskDetail.data.items.get(i).image_id);
				sums.add(subtaskDetail.data.items.get(i).sum);
				nums.add(subtaskDetail.data.items.get(i).num);
			}

		}
	}

	public String getID() {
		return subtaskDetail.data._id;
	}

	public String getStatus() {
		return subtaskDetail.data.status;
	}

	public String getReadyTime() {
		return formatTime(subtaskDetail.data.ready_time);
	}

	public String getStartTime() {
		// A start time of zero or less means none is set, so null is returned instead of a
		// formatted date.
		return subtaskDetail.data.start_time > 0 ? formatTime(subtaskDetail.data.start_time) : null;
	}

	public String getDoneTime() {
		// Same rule as the start time: non-positive values give null.
		return subtaskDetail.data.done_time > 0 ? formatTime(subtaskDetail.data.done_time) : null;
	}

	public String getComment() {
		// The trimmed text is returned, so surrounding whitespace never reaches the screen.
		return subtaskDetail.data.comment.trim();
	}

	public String getReceivingName() {
		return subtaskDetail.data.receiving.name;
	}

	public String getReceivingMobile() {
		return subtaskDetail.data.receiving.mobile;
	}

	public String getReceivingAddress() {
		return subtaskDetail.data.receiving.address;
	}

	public String getTotal() {
		// Both the total and each item sum are passed through FormatDataUtils.formatMoneyToShow
		// rather than returned raw.
		return FormatDataUtils.formatMoneyToShow(subtaskDetail.data.total);
	}

	public String getItemsID(int position) {
		return itemsID.get(position);
	}

	public String getItemsName(int position) {
		return names.get(position);
	}

	public String getItemsDesc(int position) {
		return descriptions.get(position);
	}

	public String getImageId(int position) {
		return imagesID.get(position);
	}

	public String getItemsSum(int position) {
		return FormatDataUtils.formatMoneyToShow(sums.get(position));
	}

	public int getItemsNum(int position) {
		return nums.get(position);
	}

	/**
	 * The six item lists always grow together, so the id list's size stands for all of them.
	 */
	public int getSize() {
		return itemsID.size();
	}

	private String formatTime(long time) {
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		}
		return sdf.format(new Date(time));
	}

}
