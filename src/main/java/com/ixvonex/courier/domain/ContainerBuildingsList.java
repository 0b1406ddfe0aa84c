/*
 * Wraps a BuildingList and exposes its buildings by index: id, name and selected state, with a
 * size of 0 until data is added. addData must be called before any indexed getter, because those
 * read straight through to the wrapped list.
 */
package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContainerBuildingsList {
	private SimpleDateFormat sdf;
	private BuildingList mBuildingList;

	private List<String> _ids;
	private List<String> names;
	private List<Boolean> selecteds;

	public ContainerBuildingsList() {
		if (_ids == null) {
			_ids = new ArrayList<String>();
		}
		if (names == null) {
			names = new ArrayList<String>();
		}
		if (selecteds == null) {
			selecteds = new ArrayList<Boolean>();
		}
	}
	
	public void addData(BuildingList javaBean) {
		// A null argument is only logged and leaves any earlier list in place.
		if (javaBean == null) {
			LogTest.logprint("javabean is null!!!!");
		} else {
			mBuildingList = javaBean;
		}
	}

	public String getBuildingID(int i) {
		return mBuildingList.data.get(i)._id;
	}

	public String getBuildingName(int i) {
		return mBuildingList.data.get(i).name;
	}
	
	public boolean isBuildingSelect(int i) {
		// The stored Boolean is unboxed here, so selected must be non-null for this index.
		return mBuildingList.data.get(i).selected;
	}
	
	public void setBuildingSelect(int i, boolean select) {
		// Writes into the wrapped BuildingList itself, which addData stored by reference, so any
		// other holder of that object sees the change.
		mBuildingList.data.get(i).selected = select;
	}

	public int getSize() {
		return (mBuildingList == null) ? 0 : mBuildingList.data.size();
	}
}
