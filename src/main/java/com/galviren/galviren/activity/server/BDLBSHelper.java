/*
 * getinstance makes one instance per process from the application context. The constructor starts
 * the location client and asks for a fix, and the listener then keeps mLocation at the newest fix
 * of a usable type. Readers take mLocation as it is at call time and only trigger new requests, so
 * a position read right after requestLocation is still the earlier one. isMoved keeps its own
 * reference point in mLastCheckLocation between calls.
 */
package com.galviren.galviren.activity.server;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

/**
 * Keeps the device's location for the whole process: started on first use, it stores the last
 * valid fix and answers position, "has it moved" and distance questions.
 */
public class BDLBSHelper {

	private static final double EARTH_RADIUS = 6378137.0; // 米
	private static final double MOVE_DISTANCE = 50.0; // 超过50米算移动

	private static BDLBSHelper sInstance = null;

	private LocationClient mLocationClient;
	// The listener may be called off the main thread.
	private volatile BDLocation mLocation = null;
	private BDLocation mLastCheckLocation = null;

	private BDLocationListener mLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation inLocation) {
			if (inLocation == null) {
				return;
			}
			// Failure types are dropped, so mLocation keeps the last good fix instead of becoming
			// an error result.
			int vType = inLocation.getLocType();
			// 只保留有效定位
			if (vType == BDLocation.TypeGpsLocation || vType == BDLocation.TypeNetWorkLocation
					|| vType == BDLocation.TypeOffLineLocation
					|| vType == BDLocation.TypeOffLineLocationNetworkFail) {
				mLocation = inLocation;
			}
		}
	};

	private BDLBSHelper(Context inContext) {
		mLocationClient = new LocationClient(inContext);
		LocationClientOption vOption = new LocationClientOption();
		// Coordinates come in bd09ll, the datum of the Baidu map, so the LatLng values fit that
		// map without conversion.
		vOption.setCoorType("bd09ll");
		vOption.setOpenGps(true);
		mLocationClient.setLocOption(vOption);
		mLocationClient.registerLocationListener(mLocationListener);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	public static synchronized BDLBSHelper getinstance(Context inContext) {
		if (sInstance == null) {
			// Using the application context keeps an activity from being held for the process
			// lifetime.
			sInstance = new BDLBSHelper(inContext.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * The last fix, or null before the first one (then a new request is made).
	 */
	public LatLng getBDLocationLatLng() {
		BDLocation vLocation = getBDLocation();
		if (vLocation == null) {
			return null;
		}
		return new LatLng(vLocation.getLatitude(), vLocation.getLongitude());
	}

	public BDLocation getBDLocation() {
		if (mLocation == null) {
			mLocationClient.requestLocation();
		}
		return mLocation;
	}

	public boolean isLocationed() {
		return mLocation != null;
	}

	/**
	 * True when the position is more than MOVE_DISTANCE away from the one of the previous check.
	 */
	public synchronized boolean isMoved() {
		// The request only prompts a later fix; this call compares against the fix held now.
		mLocationClient.requestLocation();
		BDLocation vLocation = mLocation;
		if (vLocation == null) {
			return false;
		}
		// The first call that has a fix counts as moved. The reference is replaced on every call,
		// so a drift of 30 m between each pair of calls never counts as moved, however far it adds
		// up.
		boolean vMoved = mLastCheckLocation == null
				|| DistanceOfTwoPoints(mLastCheckLocation.getLatitude(),
						mLastCheckLocation.getLongitude(), vLocation.getLatitude(),
						vLocation.getLongitude()) > MOVE_DISTANCE;
		mLastCheckLocation = vLocation;
		return vMoved;
	}

	/**
	 * Great-circle distance in metres between two points (latitude first).
	 */
	public static double DistanceOfTwoPoints(double lat1, double lng1, double lat2,
			double lng2) {
		// Haversine formula on a sphere of EARTH_RADIUS. For 1 degree of latitude at equal
		// longitude, vHalf = sin²(0.0087266) ≈ 7.615e-5, and the result is 2 × 6378137 × 0.0087266
		// ≈ 111,320 m.
		double vRadLat1 = Math.toRadians(lat1);
		double vRadLat2 = Math.toRadians(lat2);
		double vDeltaLat = vRadLat1 - vRadLat2;
		double vDeltaLng = Math.toRadians(lng1) - Math.toRadians(lng2);
		double vHalf = Math.pow(Math.sin(vDeltaLat / 2), 2) + Math.cos(vRadLat1)
				* Math.cos(vRadLat2) * Math.pow(Math.sin(vDeltaLng / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(vHalf));
	}
}
