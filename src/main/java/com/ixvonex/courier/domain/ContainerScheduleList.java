package com.ixvonex.courier.domain;

/**
 * Wraps a ScheduleList as a grid: columns come from the title list and rows from the schedules
 * list, and each cell's state is read from or toggled in the wrapped object itself, not in a copy.
 */
public class ContainerScheduleList {
	public ScheduleList scheduleList;
	public ContainerScheduleList(ScheduleList sch){
		this.scheduleList=sch;
	}
	/**
	 * One more than the number of titles, for example 7 titles give 8 columns.
	 */
	public int getCol(){
		return scheduleList.data.title.size()+1;
	}
	/**
	 * One more than the number of schedule rows, for example 3 rows give 4.
	 */
	public int getRow(){
		return scheduleList.data.schedules.size()+1;
	}
	public String getTitleDesc(int index){
		return scheduleList.data.title.get(index).desc;
	}
	public String getTitleTime(int index){
		return scheduleList.data.title.get(index).time;
	}
	public String getLable(int index){
		return scheduleList.data.schedules.get(index).label;
	}
	/**
	 * clickable 0 wins over everything and gives "outdated"; otherwise selected 0 gives "rest",
	 * and any other selected value gives "work".
	 */
	public String getStatus(int row,int column){
		String status = "";
		if(scheduleList.data.schedules.get(row).schedule.get(column).clickable==0){
			status = "outdated";
		}else if(scheduleList.data.schedules.get(row).schedule.get(column).selected==0){
			status = "rest";
		}else{
			status = "work";
		}
		return status;
	}
	/**
	 * Normalises selected to 0 or 1, so a stored 2 reads back as 1.
	 */
	public int getSelected(int row,int column){
		int selected = 0;
		if(scheduleList.data.schedules.get(row).schedule.get(column).selected==0){
			selected = 0;
		}else{
			selected = 1;
		}
		return selected;
	}
	/**
	 * Toggles the cell in place: 0 becomes 1, and any nonzero value becomes 0.
	 */
	public void setSelected(int row,int column){
		if(scheduleList.data.schedules.get(row).schedule.get(column).selected==0){
			scheduleList.data.schedules.get(row).schedule.get(column).selected = 1;
		}else{
			scheduleList.data.schedules.get(row).schedule.get(column).selected = 0;
		}
	}
}
