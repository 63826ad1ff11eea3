/*
 * Static helpers for image files: a cache file name from a URL, loading a file as a Drawable,
 * reading the EXIF rotation, saving a Drawable as JPEG, scaling and rotating a bitmap, and
 * decoding a file or raw resource at reduced size. Both decode helpers read the whole source into
 * memory through getBytes. They decode it once for bounds only, pick a power-of-two sample size,
 * and then decode the same bytes again for pixels. The angle from readPictureDegree can be passed
 * as resizeImage's inAngle.
 */
package com.engine.pub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PUImageDeal {
	/**
	 * @param inUrl
	 *            图片地址
	 * @return 由地址的hashCode生成的文件名
	 */

	public static String getImageNameByUrl(String inUrl) {
		// Uses the decimal hashCode with '-' replaced by '_', so hash -123 gives "_123"; URLs with
		// equal hashes map to the same name.
		return new StringBuilder(String.valueOf(inUrl.hashCode()))
				.toString().replaceAll("-", "_");
	}

	/**
	 * @param inFullFileName
	 *            文件完整路径
	 * @return Drawable
	 */

	public static Drawable getLocalOriginImage(String inFullFileName) {
		Drawable vPicture = null;
		// Returns null when the file does not exist.
		if (SDFiletools.fileExists(inFullFileName)) {
			vPicture = Drawable.createFromPath(inFullFileName);
		}
		return vPicture;
	}

	/**
	 * @param inFullFileName
	 *            文件完整路径
	 * @return 图片旋转角度
	 */
	public static int readPictureDegree(String inFullFileName) {
		// Orientations other than the three rotations, a missing tag, or an IOException all give
		// 0.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(inFullFileName);
			// 读取图片中相机方向信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * @param inActivity
	 * @param bitmap
	 * @param inFullFileName
	 *            文件完整路径
	 */
	public static boolean storeInSD(Activity inActivity, Drawable bitmap,
			String inFullFileName) {
		// The 500 threshold uses the same unit as getAvailaleSize's result, which the log labels
		// "k"; below it only a toast is shown and nothing is written.
		long vfree = SDFiletools.getAvailaleSize(inActivity);
		Log.d("xmx", "free size :" + vfree + "k");
		if (vfree < 500) {
			Toast vTost = Toast.makeText(inActivity, "空间不够",
					Toast.LENGTH_LONG);
			vTost.setGravity(Gravity.CENTER, 0, 150);
			vTost.show();
		} else {
			// The cast requires a BitmapDrawable; any other Drawable type throws
			// ClassCastException, which is not caught here.
			BitmapDrawable bd = (BitmapDrawable) bitmap;
			Bitmap bm = bd.getBitmap();
			FileOutputStream fos = null;
			try {
				File imageFile = SDFiletools.getFile(inFullFileName);
				fos = new FileOutputStream(imageFile);
				// Saves as JPEG at quality 50; a false result only shows a toast, and the stream
				// is still flushed and closed.
				boolean vSave = bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);

				if (!vSave) {
					Toast vTost = Toast.makeText(inActivity, "文件保存失败",
							Toast.LENGTH_LONG);
					vTost.setGravity(Gravity.CENTER, 0, 150);
					vTost.show();
				}
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Covers exceptions thrown before the explicit close.
				SDFiletools.closeStream(fos);
			}
		}
		return true;
	}

	public static Drawable resizeImage(Bitmap bitmap, int w, int h, int inAngle) {
		Bitmap BitmapOrg = bitmap;
		Drawable vPicture = null;
		try {
			int vWidth = BitmapOrg.getWidth();
			int vHeight = BitmapOrg.getHeight();
			int vNewWidth = w;
			int vNewHeight = h;
			// Takes the smaller of the two ratios so the whole image fits inside w by h with its
			// aspect ratio kept: 400x200 into 200x200 gives 0.5 and 1.0, so 0.5, giving 200x100.
			float vSWidth = vNewWidth * 1f / vWidth;
			float vSHeight = vNewHeight * 1f / vHeight;// 计算缩放率，新尺寸除原始尺寸
			float finalScale = 1f;
			if (vSWidth > vSHeight) {
				finalScale = vSHeight;
			} else {
				finalScale = vSWidth;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(finalScale, finalScale);
			// Rotation follows scaling, and createBitmap sizes the result to the transformed
			// bounds, so 90 or 270 degrees swaps the output width and height.
			matrix.postRotate(inAngle);
			Log.d("xmx", "scaleWidth :" + finalScale + "," + finalScale
					+ inAngle);
			Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, vWidth,
					vHeight, matrix, true);
			Log.d("xmx", "resizedBitmap:" + resizedBitmap.getWidth() + ","
					+ resizedBitmap.getHeight());
			if (resizedBitmap == null) {
				vPicture = new BitmapDrawable(bitmap);
			} else {
				Log.d("xmx", "BitmapDrawable");
				vPicture = new BitmapDrawable(resizedBitmap);
			}
		} catch (Exception e) {
			Log.d("xmx", "file faile");
			Log.d("xmx", "BitmapDrawable1111111111");
			vPicture = new BitmapDrawable(bitmap);
		}
		return vPicture;
	}

	/**
	 * description: 获得定宽的bitmap图片
	 */
	public static Bitmap getWidthImageFromFile(String inFileName, int inWidth,
			int inHeight) {
		Bitmap vBitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPurgeable = true;
		o.inInputShareable = true;
		// With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
		// returns no pixels.
		o.inJustDecodeBounds = true;
		try {
			FileInputStream myInputStream = new FileInputStream(inFileName);
			byte[] vBytes = getBytes(myInputStream);
			BitmapFactory.decodeByteArray(vBytes, 0, vBytes.length, o);
			Log.d("xmx", "old size:" + o.outWidth + "," + o.outHeight);
			int vtemp;
			final double widthRatio = 1.5;
			final double heightRatio = 1.5;
			int vScanSizeW = 1;
			int vScanSizeH = 1;
			// For a portrait source, the target sides are swapped so the longer target side is
			// matched with the longer source side: source 1000x3000 and target 800x600 become
			// target 600x800.
			if (o.outWidth < o.outHeight) {
				vtemp = inHeight;
				inHeight = inWidth;
				inWidth = vtemp;
			}
			float vSieze = o.outWidth;
			// Doubles the factor while the side divided by 1.5 still exceeds the target. Width
			// 3000 against 600: 2000 > 600 gives 2, 1000 > 600 gives 4, 500 stops. Height 1000
			// against 800: 666 stops at 1. The final factor is 4.
			while (vSieze * 1.0 / widthRatio > inWidth) {
				vScanSizeW *= 2;
				vSieze = vSieze / 2f;
			}

			vSieze = o.outHeight;
			while (vSieze * 1.0 / heightRatio > inHeight) {
				vScanSizeH *= 2;
				vSieze = vSieze / 2f;
			}
			// The larger factor makes both sides shrink enough; both are powers of two, matching
			// how inSampleSize is applied.
			int vScanSize = Math.max(vScanSizeW, vScanSizeH);
			// These values feed only the log; the final decode fills outWidth and outHeight
			// itself.
			o.outWidth = o.outWidth / vScanSize;
			o.outHeight = o.outHeight / vScanSize;

			Log.d("xmx", "new size:" + o.outWidth + "," + o.outHeight);
			o.inJustDecodeBounds = false;
			o.inSampleSize = vScanSize;
			vBitmap = BitmapFactory.decodeByteArray(vBytes, 0, vBytes.length, o);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d("xmx", "get image file error");
		} catch (Throwable e) {
		}
		return vBitmap;
	}

	/**
	 * description: 获得定宽的bitmap图片
	 */
	public static Bitmap getWidthImageFromRes(Context inContext, int inResId,
			int inWidth, int inHeight) {
		Bitmap vBitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPurgeable = true;
		o.inInputShareable = true;
		o.inJustDecodeBounds = true;
		// Same sizing steps as getWidthImageFromFile, but without the portrait swap of target
		// sides.
		InputStream myInputStream = inContext.getResources().openRawResource(
				inResId);
		byte[] vBytes = getBytes(myInputStream);
		BitmapFactory.decodeByteArray(vBytes, 0, vBytes.length, o);
		Log.d("xmx", "old size:" + o.outWidth + "," + o.outHeight);
		final double widthRatio = 1.5;
		final double heightRatio = 1.5;
		int vScanSizeW = 1;
		int vScanSizeH = 1;
		float vSieze = o.outWidth;
		while (vSieze * 1.0 / widthRatio > inWidth) {
			vScanSizeW *= 2;
			vSieze = vSieze / 2f;
		}

		vSieze = o.outHeight;
		while (vSieze * 1.0 / heightRatio > inHeight) {
			vScanSizeH *= 2;
			vSieze = vSieze / 2f;
		}
		int vScanSize = Math.max(vScanSizeW, vScanSizeH);
		o.outWidth = o.outWidth / vScanSize;
		o.outHeight = o.outHeight / vScanSize;

		Log.d("xmx", "new size:" + o.outWidth + "," + o.outHeight);
		o.inJustDecodeBounds = false;
		o.inSampleSize = vScanSize;
		vBitmap = BitmapFactory.decodeByteArray(vBytes, 0, vBytes.length, o);
		return vBitmap;
	}

	private static byte[] getBytes(InputStream inputStream) {
		byte[] bytes = null;
		int imgSize = 4096; // 1024 * 4
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[imgSize];
			int len = 0;
			// Buffers the whole stream into one array and closes the stream, so callers need not
			// close it; on any exception it logs and returns null.
			while ((len = inputStream.read(buffer, 0, imgSize)) != -1) {
				baos.write(buffer, 0, len);
				baos.flush();
			}
			bytes = baos.toByteArray();
			baos.close();
			inputStream.close();
		} catch (Exception e) {
			Log.d("xmx", "file Scan: ");
		}
		return bytes;
	}
}
