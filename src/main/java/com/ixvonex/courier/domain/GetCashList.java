/*
 * Holds a parsed reply with a flag and a list of withdrawal records, each with float money,
 * account details, status and a long creation time.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class GetCashList {

	public String flag;
	public Data data;

	public class Data {
		public List<Withdraws> withdraws;
	}

	public class Withdraws {
		public String _id;
		public String courier_id;
		public float money;
		public String account_type;
		public String account;
		public String name;
		public String status;
		public long created_time;
	}

}
