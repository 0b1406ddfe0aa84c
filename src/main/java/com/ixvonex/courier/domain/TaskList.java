/*
 * Holds a parsed task-list reply; ContainerTaskList.addData reads each task's id, time, status,
 * shop name, shop address and sts from it.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class TaskList {

	public String flag;
	public Data data;

	public class Data {
		public List<Task> tasks;

	}

	public class Task {
		public String _id;
		public long time;
		public String status;
		public Shop shop;
		public Integer sts;

	}

	public class Shop {
		public String name;
		public String addr;

	}

}
