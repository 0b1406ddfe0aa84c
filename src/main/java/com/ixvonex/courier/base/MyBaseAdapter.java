/*
 * Adapter base that leaves only the item count and the item view to subclasses: getCount and
 * getView forward to initCount and initView, and getItem and getItemId both just give back the
 * position.
 */
package com.ixvonex.courier.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 子类只需给出条目数和条目视图
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	public abstract int initCount();

	public abstract View initView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return initCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return initView(position, convertView, parent);
	}
}
