/*
 * Holds a parsed reply listing orders; each order carries an address, distance as text, a float
 * location list, total, rush_time and items with int count and float price.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class OrderInfo {

	public String flag;
	public Data data;

	public class Data {
		public List<Orders> orders;
	}

	public class Orders {
		public String _id;
		public String address;
		public String distance;
		public List<Float> location;
		public String total;
		public String rush_time;
		public List<Items> items;
	}

	public class Items {
		public String _id;
		public String name;
		public String description;
		public String image_id;
		public int num;
		public float price;
	}

}
