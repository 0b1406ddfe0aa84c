/*
 * Holds one parsed subtask reply whose data carries an int total, ready, start and done times as
 * longs, a comment, a status, the receiving contact and a list of items.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class SubtaskDetail {

	public String flag;
	public Data data;

	public class Data {
		public String _id;
		public int total;
		public long ready_time;
		public long start_time;
		public long done_time;
		public String comment;
		public String status;
		public Receiving receiving;
		public List<Items> items;
	}

	public class Receiving {
		public String name;
		public String mobile;
		public String address;
	}

	public class Items {
		public String _id;
		public String name;
		public String image_id;
		public String description;
		/**
		 * Each item carries two separate int counts, sum and num.
		 */
		public int sum;
		public int num;
	}

}
