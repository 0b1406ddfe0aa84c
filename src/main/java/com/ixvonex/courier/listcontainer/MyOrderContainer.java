/*
 * Holds lists of addresses, times and status strings as private fields.
 */
package com.ixvonex.courier.listcontainer;

import java.util.List;

public class MyOrderContainer {
	private List<String> address;
	private List<String> time;
	private List<String> statue;
}
