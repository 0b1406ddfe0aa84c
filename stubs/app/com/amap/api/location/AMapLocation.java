/*
 * Stand-in for AMap's location SDK (no registry serves it): a fix is an Android Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
