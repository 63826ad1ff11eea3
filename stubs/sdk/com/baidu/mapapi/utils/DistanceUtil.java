// Stand-in for the outside map SDK (com.baidu.mapapi): distance between two points.
package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
	/** Distance in metres on the WGS84 ellipsoid. */
	public static double getDistance(LatLng p1, LatLng p2) {
		float[] vResult = new float[1];
		Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, vResult);
		return vResult[0];
	}
}
