/*
 * Runs as a started, unbound service that asks the AMap location proxy for fixes while it lives
 * and posts each usable fix to the server. onCreate starts the request and onDestroy tears it
 * down. In between, the AMapLocation callback stores latitude and longitude in fields and then
 * calls uploadLocation, which reads those fields.
 */
package com.ixvonex.courier.sys.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;

import org.json.JSONObject;

public class LocationService extends Service implements AMapLocationListener {

	private Double longitude;
	private Double latitude;
	private LocationManagerProxy locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startLocating();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocating();
	}
	
	public void uploadLocation(){
		JSONObject jo = new JSONObject();
		try {
			// Sends the auth tokens with the last stored coordinates. A null coordinate makes
			// JSONObject.put drop that key, so call this only after a fix.
			jo.put("user_token", AuthInfo.getUserToken(this));
			jo.put("server_token", AuthInfo.getServerToken(this));
			jo.put("cid", AuthInfo.getClientId(this));
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
			// The null handler means the server's reply is not delivered anywhere.
			ApiRequestTask task = new ApiRequestTask(AppConstants.UPLOAD_LOCATION_URL, jo, null);
			task.start();
		} catch (Exception e) {
		}
	}

	private void startLocating() {
		locationManager = LocationManagerProxy.getInstance(this);
		// GPS is turned off. The two numbers follow the minimum-time (600000 ms, ten minutes) and
		// minimum-distance (15 m) pattern of Android location requests.
		locationManager.setGpsEnable(false);
		locationManager.requestLocationData(
				"lbs", 600000L, 15.0F, this);
	}

	/**
	 * Required by the android.location listener interface that AMapLocationListener extends; fixes
	 * arrive through the AMapLocation overload below instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// A coordinate of exactly 0 is taken as no fix, so a latitude of 0.0 skips the upload
		// whatever the longitude.
		if(latitude != 0 && longitude != 0){
			uploadLocation();
		}
	}
	
	private void stopLocating(){
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		// Cleared so that a second call does nothing.
		locationManager = null;
	}
}
