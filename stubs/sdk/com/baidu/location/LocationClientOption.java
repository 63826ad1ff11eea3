// Stand-in for the outside location SDK (com.baidu.location): how the client locates.
package com.baidu.location;

public class LocationClientOption {
	int mScanSpan;

	/** Accepted only: the stand-in reports LocationManager's coordinates unchanged. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between updates asked of LocationManager. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	/** Accepted only: the stand-in always listens to both the GPS and the network provider. */
	public void setOpenGps(boolean openGps) {
	}
}
