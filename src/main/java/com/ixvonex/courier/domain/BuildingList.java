/*
 * Holds one building list reply: a flag string and building entries with id, name and selection
 * state.
 */
package com.ixvonex.courier.domain;

import java.util.List;

public class BuildingList {
	public String flag;
	public List<Building> data;
	
	public BuildingList(){
		
	}
	
	public class Building{
		public String _id;
		public String name;
		public Boolean selected;
		
	}
}
