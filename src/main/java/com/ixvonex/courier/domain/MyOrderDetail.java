/*
 * Holds one parsed order reply: a flag and data wrapping a single Order, which nests its items,
 * receiving party, shop and remark info. The money fields mix types: total, pay_total and discount
 * are strings, while each item's price is a float.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class MyOrderDetail {

	public String flag;
	public Data data;

	public class Data {
		public Order order;
	}

	public class Order {
		public String _id;
		public String total;
		public List<Item> items;
		public Receiving receiving;
		public Shop shop;
		public long created_time;
		public String rush_time;
		public Remark_info remark_info;
		public String status_text;
		public String status;
		public String pay_total;
		public String discount;
		public String message;
	}

	public class Item {
		public String _id;
		public int num;
		public String name;
		public String image_id;
		public String description;
		public float price;
	}

	public class Receiving {
		/**
		 * Location is a list of floats whose length and order this class does not fix.
		 */
		public List<Float> location;
		public String name;
		public String mobile;
		public float distance;
		public String address;
	}

	public class Shop {
		public String moblie;
		public List<Float> location;
		public String name;
		public String address;
	}

	public class Remark_info {
		public String rating;
		public String message;
	}

}
