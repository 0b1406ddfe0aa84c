/*
 * Holds one parsed task reply with ready, start and done times as longs, a status, the shop
 * contact and an sts list that pairs an id and address with an Integer status.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class TaskDetail {

	public String flag;
	public Data data;

	public class Data {
		public String _id;
		public long ready_time;
		public long start_time;
		public long done_time;
		public String status;
		public Shop shop;
		public List<Sts> sts;
	}

	public class Shop {
		public String mobile;
		public String name;
		public String addr;
	}

	public class Sts {
		public String _id;
		public String addr;
		public Integer status;
	}

}
