package com.ixvonex.courier.domain;

import com.ixvonex.courier.log.LogTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide store of 31 fixed province names, with school names and ids collected per province
 * index. The constructor fills the province list and creates one empty school list and one empty
 * id list per province. addData then appends each province's schools, and getters read by province
 * index and position.
 */
public class ContainerSchoolList {
	private List<String> provinces;
	private List<Integer> provincesID;
	private List<List<String>> schools;
	private List<List<String>> schoolsID;
	/**
	 * Must equal the number of names added below, because it sizes the id list and the
	 * per-province school lists.
	 */
	private int CITYNUM = 31;
	private static ContainerSchoolList myContainerSchoolList;

	private ContainerSchoolList() {
		if (provinces == null) {
			provinces = new ArrayList<String>();
			provinces.add("北京市");
			provinces.add("天津市");
			provinces.add("上海市");
			provinces.add("重庆市");
			provinces.add("河北省");
			provinces.add("河南省");
			provinces.add("云南省");
			provinces.add("辽宁省");
			provinces.add("黑龙江省");
			provinces.add("湖南省");
			provinces.add("安徽省");
			provinces.add("山东省");
			provinces.add("新疆维吾尔自治区");
			provinces.add("江苏省");
			provinces.add("浙江省");
			provinces.add("江西省");
			provinces.add("湖北省");
			provinces.add("广西壮族自治区");
			provinces.add("甘肃省");
			provinces.add("山西省");
			provinces.add("内蒙古自治区");
			provinces.add("陕西省");
			provinces.add("吉林省");
			provinces.add("福建省");
			provinces.add("贵州省");
			provinces.add("广东省");
			provinces.add("青海省");
			provinces.add("西藏自治区");
			provinces.add("四川省");
			provinces.add("宁夏回族自治区");
			provinces.add("海南省");
		}
		// province ids start at 10, in list order
		if (provincesID == null) {
			provincesID = new ArrayList<Integer>();
			for (int i = 0; i < CITYNUM; i++) {
				// Index 0 gets 10 and index 30 gets 40.
				provincesID.add(i + 10);
			}
		}
		if (schools == null) {
			schools = new ArrayList<List<String>>();
			for (int i = 0; i < CITYNUM; i++) {
				schools.add(new ArrayList<String>());
			}
		}
		if (schoolsID == null) {
			schoolsID = new ArrayList<List<String>>();
			for (int i = 0; i < CITYNUM; i++) {
				schoolsID.add(new ArrayList<String>());
			}
		}

	}

	/**
	 * Lazily creates the single shared instance, which is kept and reused for every later call.
	 */
	public static ContainerSchoolList getInstance() {
		if (myContainerSchoolList == null) {
			myContainerSchoolList = new ContainerSchoolList();
		}
		return myContainerSchoolList;
	}

	/**
	 * provinceIndex must be between 0 and 30. Calling it twice for the same province appends the
	 * schools again, so duplicates appear. Names and ids are appended in pairs, so the same
	 * position in both lists refers to the same school.
	 */
	public void addData(int provinceIndex, SchoolList mySchoolList) {
		if (mySchoolList == null) {
			LogTest.logprint("javabean is null!!!!");
		} else {
			for (int i = 0; i < mySchoolList.data.schools.size(); i++) {
				schools.get(provinceIndex).add(mySchoolList.data.schools.get(i).name);
				schoolsID.get(provinceIndex).add(mySchoolList.data.schools.get(i)._id);
			}
		}
	}

	public String getSchoolName(int pro, int position) {
		return schools.get(pro).get(position);
	}

	public String getSchoolID(int pro, int position) {
		return schoolsID.get(pro).get(position);
	}

	public String getProvince(int position) {
		return provinces.get(position);
	}

	public int getProvinceID(int position) {
		return provincesID.get(position);
	}

	/**
	 * Returns the province count (31), the valid range for every province index.
	 */
	public int getCityNum() {
		return provinces.size();
	}

	public int getSchoolNum(int ProIndex) {
		return schools.get(ProIndex).size();
	}

}
