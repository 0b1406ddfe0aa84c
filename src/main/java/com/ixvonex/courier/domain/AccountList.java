package com.ixvonex.courier.domain;

import java.util.List;

/**
 * Holds a flag plus a list of bill records, each with amount, ids, type and creation time.
 */
public class AccountList {
	public String flag;
	public Data data;
	/**
	 * The inner classes are non-static, so each instance needs an enclosing AccountList.
	 */
	public class Data
	{
		public List<Bills> bills;
	}
	
	public class Bills
	{
		public float  money;
		public String courier_id;
		public String _id;
		public String type;
		/**
		 * Milliseconds, as ContainerAccountList passes it straight to new Date.
		 */
		public long created_time;
		public String withdraw_id;
	}
	
	
}
