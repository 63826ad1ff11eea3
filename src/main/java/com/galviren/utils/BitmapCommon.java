package com.galviren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的解码、缩放、保存
 */
public class BitmapCommon {

	/** 选取的照片上传前另存时的最大宽高 */
	public static final int SAVE_IMAGE_WIDTH = 800;
	public static final int SAVE_IMAGE_HEIGHT = 800;

	/**
	 * 把 srcPath 的图片缩放到 maxW x maxH 以内，按 quality 存成 JPEG 到 dstPath（自动建目录）。
	 */
	public static void saveBitmapToFileForWH(String srcPath, String dstPath, int maxW, int maxH,
			int quality) throws IOException {
		Bitmap src = getBitmapFrom(srcPath, maxW, maxH);
		if (src == null) {
			throw new IOException("cannot decode " + srcPath);
		}
		float scale = Math.min(1f, Math.min((float) maxW / src.getWidth(), (float) maxH / src.getHeight()));
		Bitmap out = src;
		if (scale < 1f) {
			out = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * scale)),
					Math.max(1, (int) (src.getHeight() * scale)), true);
		}
		File dst = new File(dstPath);
		File dir = dst.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream os = new FileOutputStream(dst);
		try {
			out.compress(Bitmap.CompressFormat.JPEG, quality, os);
		} finally {
			os.close();
		}
		if (out != src) {
			out.recycle();
		}
		src.recycle();
	}

	/**
	 * 按 w x h 采样解码文件，失败返回 null。
	 */
	public static Bitmap getBitmapFrom(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 以 ARGB_8888 按 inSampleSize 采样解码，失败返回 null。
	 */
	public static Bitmap getScanImage8888(String path, int inSampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 居中裁剪并缩放成 w x h 的新图（src 不回收）。
	 */
	public static Bitmap resizeBitmapByCenterCrop(Bitmap src, int w, int h) {
		float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((w - src.getWidth() * scale) / 2f, (h - src.getHeight() * scale) / 2f);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
