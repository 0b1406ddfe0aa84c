package com.ixvonex.courier.domain;

import java.util.List;

/**
 * Holds a flag plus a list of branch records, each giving a name and its bank and city ids.
 */
public class BranchBankList {
	public String flag;
	public Data data;
	public class Data
	{
		public List<Branches> branches;
	}
	
	public class Branches
	{
		public String name;
		public int bankId;
		public int cityId;
	}
	
	
}
