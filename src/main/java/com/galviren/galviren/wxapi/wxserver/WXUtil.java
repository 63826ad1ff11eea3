package com.galviren.galviren.wxapi.wxserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 分享用的图片与字节互转
 */
public class WXUtil {

	/**
	 * 图片压成 PNG 字节，needRecycle 为 true 时随后回收图片。
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 字节解码成图片，null 或无法解码返回 null。
	 */
	public static Bitmap getBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
