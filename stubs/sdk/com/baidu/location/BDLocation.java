// Stand-in for the outside location SDK (com.baidu.location): one fix. The stand-in takes it as is from
// Android's LocationManager (no datum shift).
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeOffLineLocationNetworkFail = 68;
	public static final int TypeNetWorkLocation = 161;

	private double mLatitude;
	private double mLongitude;
	private int mLocType;

	/** An empty fix: 0, 0 and loc type 0 (none). */
	public BDLocation() {
	}

	BDLocation(Location inLocation) {
		mLatitude = inLocation.getLatitude();
		mLongitude = inLocation.getLongitude();
		// Only 61 or 161 here; the real SDK also reports offline and failure types.
		mLocType = LocationManager.GPS_PROVIDER.equals(inLocation.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLocType() {
		return mLocType;
	}
}
