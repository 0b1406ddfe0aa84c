/*
 * Holds lists of ids, cash amounts, times and status strings as private fields.
 */
package com.ixvonex.courier.listcontainer;

import java.util.List;

public class MyCashContainer_Bill {

	private List<String> id;
	private List<Float> cash_num;
	private List<String> time;
	private List<String> statue;

}
