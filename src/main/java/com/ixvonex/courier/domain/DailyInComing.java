/*
 * Holds a parsed income reply: a flag and a list of incomes, each with float money and a long
 * datetime.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class DailyInComing {

	public String flag;
	public Data data;

	public class Data {
		public List<Incomes> incomes;
	}

	public class Incomes {
		public String _id;
		public String courier_id;
		public float money;
		public long datetime;
	}

}
