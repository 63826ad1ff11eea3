// Stand-in for the outside location SDK (com.baidu.location): reports the fixes of Android's
// LocationManager (GPS/network last known location and updates), which the host sets, to its listeners
// on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager mManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mSystemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location inLocation) {
			report(inLocation);
		}

		@Override
		public void onStatusChanged(String inProvider, int inStatus, Bundle inExtras) {
		}

		@Override
		public void onProviderEnabled(String inProvider) {
		}

		@Override
		public void onProviderDisabled(String inProvider) {
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		// Kept but never read; the real client applies the option's settings.
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		for (String vProvider : PROVIDERS) {
			try {
				mManager.requestLocationUpdates(vProvider, 0, 0, mSystemListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// no location permission: this provider gives nothing
			}
		}
		requestLocation();
	}

	public void stop() {
		mStarted = false;
		mManager.removeUpdates(mSystemListener);
	}

	/** Reports the newest last known location (if any) soon, on the main thread. Returns 0. */
	public int requestLocation() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Location vBest = null;
				for (String vProvider : PROVIDERS) {
					Location vLocation = null;
					try {
						vLocation = mManager.getLastKnownLocation(vProvider);
					} catch (SecurityException e) {
						// no location permission
					}
					if (vLocation != null && (vBest == null || vLocation.getTime() > vBest.getTime())) {
						vBest = vLocation;
					}
				}
				if (vBest != null) {
					report(vBest);
				}
			}
		});
		// Always 0, and posted whether or not start() ran; the real SDK returns a nonzero code
		// when the client is not started.
		return 0;
	}

	private void report(Location inLocation) {
		BDLocation vLocation = new BDLocation(inLocation);
		for (BDLocationListener vListener : mListeners) {
			vListener.onReceiveLocation(vLocation);
		}
	}
}
