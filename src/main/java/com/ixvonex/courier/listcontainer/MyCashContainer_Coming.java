/*
 * Holds a list of cash amounts and a list of times.
 */
package com.ixvonex.courier.listcontainer;

import java.util.List;

public class MyCashContainer_Coming {
	private List<Float> cash_num;
	private List<String> time;
}
