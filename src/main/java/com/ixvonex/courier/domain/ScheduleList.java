/*
 * Holds a parsed schedule reply: labelled rows of schedule cells, each with int selected and
 * clickable values, plus a separate title list of time and description.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class ScheduleList {

	public String flag;
	public Data data;

	public class Data {
		public List<Schedules> schedules;
		public List<Title> title;
	}

	public class Schedules {
		public String label;
		public List<Schedule> schedule;
	}

	public class Schedule {
		public int selected;
		public int clickable;
	}

	public class Title {
		public String time;
		public String desc;
	}

}
