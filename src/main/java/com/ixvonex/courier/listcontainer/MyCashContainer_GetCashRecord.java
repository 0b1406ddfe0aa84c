/*
 * Holds lists of times, cash amounts and status strings as private fields.
 */
package com.ixvonex.courier.listcontainer;

import java.util.List;

public class MyCashContainer_GetCashRecord {

	private List<String> time;
	private List<Float> cash_num;
	private List<String> statue;

}
