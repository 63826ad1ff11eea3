// Stand-in for the outside location SDK (com.baidu.location): how the client locates.
package com.baidu.location;

public class LocationClientOption {
	/** Accepted only: the stand-in reports LocationManager's coordinates unchanged. */
	public void setCoorType(String coorType) {
	}

	/** Accepted only: the stand-in always listens to both the GPS and the network provider. */
	public void setOpenGps(boolean openGps) {
	}
}
