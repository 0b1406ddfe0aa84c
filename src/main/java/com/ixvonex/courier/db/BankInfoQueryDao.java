/*
 * Read-only lookups against the bankInfo.db SQLite file in the application's files directory,
 * covering banks, provinces and cities. Each method opens the database, runs one or two queries,
 * closes its cursors and the database, and returns strings built from fixed column positions.
 */
package com.ixvonex.courier.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvonex.courier.application.HomeApplication;

import java.util.ArrayList;
import java.util.List;

public class BankInfoQueryDao {
	/**
	 * Builds one "column1:column2" string per bankInfo row, in query order; an empty table gives
	 * an empty list.
	 */
	public static List getBanklist() {
		List<String> banklist = new ArrayList<String>();
		// Relies on HomeApplication.getInstance() returning the running application so that
		// getFilesDir points at the real files directory.
		String path = HomeApplication.getInstance().getFilesDir() + "/bankInfo.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from bankInfo;", null);
		while (cursor.moveToNext()) {
			banklist.add(cursor.getString(1)+":"+cursor.getString(2));
		}
		cursor.close();
		db.close();
		return banklist;
	}
	public static List getProvincelist() {
		List<String> provincelist = new ArrayList<String>();
		String path = HomeApplication.getInstance().getFilesDir() + "/bankInfo.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from bankProvinceInfo;", null);
		while (cursor.moveToNext()) {
			provincelist.add(cursor.getString(1)+":"+cursor.getString(2));
		}
		cursor.close();
		db.close();
		return provincelist;
	}
	/**
	 * Rows are filtered by province_id through a bound argument, and each entry joins column 1
	 * with column 4 rather than column 2.
	 */
	public static List getCitylist(String province_id) {
		List<String> citylist = new ArrayList<String>();
		String path = HomeApplication.getInstance().getFilesDir() + "/bankInfo.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from bankCityInfo where province_id = ?;",new String[]{province_id});
		while (cursor.moveToNext()) {
			citylist.add(cursor.getString(1)+":"+cursor.getString(4));
		}
		cursor.close();
		db.close();
		return citylist;
	}
	/**
	 * Returns column 1 of the first bankInfo row whose name equals bankname, or an empty string
	 * when no row matches.
	 */
	public static String getBankID(String bankname){
		String id = "";
		String path = HomeApplication.getInstance().getFilesDir() + "/bankInfo.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from bankInfo where name = ?;",new String[]{bankname});
		if (cursor.moveToNext()) {
			id=cursor.getString(1);
		}
		cursor.close();
		db.close();
		return id;
	}
	/**
	 * Works in two steps: it picks the first province whose name (column 2) occurs inside
	 * cityname, then returns column 1 of the first city in that province whose name (column 4)
	 * occurs inside cityname. If no province matches, province_id stays empty and the city query
	 * filters on that empty value. If either step finds nothing, the result is an empty string.
	 */
	public static String getCityID(String cityname){
		String id = "";
		String province_id = "";
		String path = HomeApplication.getInstance().getFilesDir() + "/bankInfo.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READONLY);
		// find the province whose name appears in the given city name first
		Cursor cursor = db.rawQuery("select * from bankProvinceInfo;", null);
		while (cursor.moveToNext()) {
			if(cityname.contains(cursor.getString(2))){
				province_id = cursor.getString(1);
				break;
			}
		}
		// The province cursor is closed before the city query runs on the same open database.
		cursor.close();
		Cursor cityCursor = db.rawQuery("select * from bankCityInfo where province_id = ?;",new String[]{province_id});
		while (cityCursor.moveToNext()) {
			if(cityname.contains(cityCursor.getString(4))){
				id = cityCursor.getString(1);
				break;
			}
		}
		cityCursor.close();
		db.close();
		return id;
	}
}
