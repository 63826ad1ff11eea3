/*
 * Keeps a static reference to the running Application and one Bitmap slot for passing a picture
 * between screens. setBitmap stores a private immutable copy, or clears the slot on null, and
 * getBitmap returns it until the next set.
 */
package com.galviren.galviren;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * The application object (manifest android:name). It also carries a picture from one screen to
 * the next: GoodsDetailActivity sets the goods snapshot, ChatActivity sends it.
 */
public class CftApplication extends Application {

	private static CftApplication sInstance = null;
	private Bitmap mBitmap = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the platform creates the application, replacing any detached instance
		// getInstance made earlier; a picture set on that earlier instance is not carried over.
		sInstance = this;
	}

	/**
	 * Never null: before the application object is created a detached one keeps the hand-off.
	 */
	public static CftApplication getInstance() {
		if (sInstance == null) {
			sInstance = new CftApplication();
		}
		return sInstance;
	}

	/**
	 * Keeps a copy, because the caller's drawing cache is destroyed afterwards.
	 */
	public void setBitmap(Bitmap inBitmap) {
		if (inBitmap == null) {
			mBitmap = null;
			return;
		}
		// A bitmap whose config is unknown (getConfig returns null) is copied as ARGB_8888,
		// because copy needs a config.
		Bitmap.Config vConfig = inBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888
				: inBitmap.getConfig();
		// Passing false makes the stored copy immutable.
		mBitmap = inBitmap.copy(vConfig, false);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
