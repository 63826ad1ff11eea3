/*
 * Static helpers that decode a bitmap at the requested size through PUImageDeal, from a file path
 * or from a resource ID. Any exception is logged as a stack trace and the helper returns null, so
 * callers must handle null.
 */
package com.engine.pub;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Decodes pictures scaled to the size asked for.
 */
public class PUImageMemCash {

	public static Bitmap getBitmapByFileStatic(String inFullPath, int inWidth, int inHeight) {
		try {
			return PUImageDeal.getWidthImageFromFile(inFullPath, inWidth, inHeight);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap getBitmapByResidStatic(Context inContext, int inResId, int inWidth, int inHeight) {
		try {
			return PUImageDeal.getWidthImageFromRes(inContext, inResId, inWidth, inHeight);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
