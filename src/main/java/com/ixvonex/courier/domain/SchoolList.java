/*
 * Holds a parsed reply with a flag and a list of schools, each with an id and a name.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class SchoolList {

	public String flag;
	public Data data;

	public class Data {
		public List<School> schools;
	}

	public class School {
		public String _id;
		public String name;
	}

}
