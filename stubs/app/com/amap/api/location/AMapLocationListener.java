/*
 * Stand-in for AMap's location SDK (no registry serves it): a LocationListener that also takes
 * AMap fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
