/*
 * Holds lists of addresses, times, distances, status strings, totals, tips and counts as private
 * fields.
 */
package com.ixvonex.courier.listcontainer;

import java.util.List;

public class GrabOrderContainer {

	private List<String> address;
	private List<String> time;
	private List<String> distance;
	private List<String> statue;
	private List<Float> total;
	private List<Float> tip;
	private List<Integer> num;

}
