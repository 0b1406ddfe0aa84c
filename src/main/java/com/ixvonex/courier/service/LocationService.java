/*
 * Runs a background service that reports the device's position. On creation it asks AMap for
 * network-based fixes. Each fix whose latitude and longitude are both non-zero is stored in the
 * coordinate fields. It is then posted as JSON, together with the saved tokens and user id, on a
 * new thread. onDestroy removes the updates and releases the proxy, so no fixes arrive after the
 * service stops.
 */
package com.ixvonex.courier.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public class LocationService extends Service implements AMapLocationListener {

	/**
	 * 定义经纬度
	 */
	private Double geoLat, geoLng;

	/**
	 * 定义系统外高德地图的locationmanagerproxy
	 */
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	public void onCreate() {
		LogTest.logprint("BindService-->onCreate()");

		init();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding yields no binder, so MyBinder is not handed out through this method.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogTest.logprint("BindService-->onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		LogTest.logprint("BindService-->onDestroy()");
		stopLocation();

		super.onDestroy();
	}

	public void sendLocation() {
		// 发送位置信息
		JSONObject jsonSend = new JSONObject();
		try {
			// Preference values that are missing default to empty strings, so the request is still
			// built and sent.
			jsonSend.put("user_token", SharedPreferencesUtils.getString(
					LocationService.this, StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(
					LocationService.this, StaticString.config_serverToken, ""));
			jsonSend.put("cid", SharedPreferencesUtils.getString(
					LocationService.this, StaticString.config_userId, ""));
			// Before the first fix these fields are null; JSONObject.put with a null value removes
			// the key, so the coordinates are then left out.
			jsonSend.put("longitude", geoLng);
			jsonSend.put("latitude", geoLat);
			// Each report runs on its own new thread, so the network call does not block the
			// service's main thread.
			new MyPostThread(
					StaticString.URL_sendLocation, jsonSend, null).start();

		} catch (Exception e) {
			// Only put can throw here, a JSONException, which is logged instead of stopping the
			// service.
			LogTest.logprint(e.getMessage());
		}
	}

	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
		// 注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
		// 在定位结束后，在合适的生命周期调用destroy()方法
		// 其中如果间隔时间为-1，则定位只定一次
		mLocationManagerProxy.requestLocationData("lbs", 1 * 60 * 1000, 15,
				this);
		// GPS is turned off, so positions come only from the "lbs" network provider.
		mLocationManagerProxy.setGpsEnable(false);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {

		geoLat = amapLocation.getLatitude();
		geoLng = amapLocation.getLongitude();
		// The Doubles are unboxed for the comparison; a fix with either coordinate exactly 0 is
		// stored but not sent.
		if (geoLat != 0 && geoLng != 0) {
			sendLocation();
			LogTest.logprint("geoLat:" + geoLat);
			LogTest.logprint("geoLng:" + geoLng);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// The null check lets stopLocation run when init never ran or the proxy is already
		// released.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		// Clearing the field makes a second stopLocation call do nothing.
		mLocationManagerProxy = null;
	}

	/**
	 * Returns the enclosing service instance to whoever holds this binder.
	 */
	public class MyBinder extends Binder {

		public LocationService getService() {
			return LocationService.this;

		}
	}
}
