/*
 * Holds a parsed reply with a flag and a list of withdrawal accounts, each giving type, account id
 * and name, and bank details.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class GetCashInfo {

	public String flag;
	public Data data;

	public class Data {
		public List<Withdraws> withdraws;
	}

	public class Withdraws {
		public String type;
		public String account_id;
		public String account_name;
		public String bank_name;
		public String bank_branch;
		public String bank_province_city;
	}
}
