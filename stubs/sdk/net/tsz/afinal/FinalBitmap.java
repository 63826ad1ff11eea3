// Stand-in for the outside image-loader library (net.tsz.afinal): a small loader that downloads each
// picture to its disk cache on a background thread, decodes it scaled and sets it on the ImageView on the
// main thread. Cache file names follow the app's own download cache: hash of the url, '-' as '_', ".ajpg".
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FinalBitmap {
	private static final int CHAT_MAX_SIZE = 300;
	private static FinalBitmap sFinalBitmap;

	private final File mDiskCacheDir;
	private final LruCache<String, Bitmap> mMemoryCache;
	private final ThreadPoolExecutor mExecutor;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** The image each view should show last (main thread only), so a late load for a reused view is dropped. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private int mLoadingImage;
	private int mLoadfailImage;
	private int mMaxWidth;
	private int mMaxHeight;

	private FinalBitmap(Context inContext, String inDiskCachePath, float inMemoryCacheSizePercent, int inThreadSize) {
		File vDir = new File(inDiskCachePath);
		if (!vDir.isDirectory() && !vDir.mkdirs()) {
			vDir = inContext.getCacheDir();
		}
		mDiskCacheDir = vDir;
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() * inMemoryCacheSizePercent)) {
			@Override
			protected int sizeOf(String inKey, Bitmap inValue) {
				return inValue.getByteCount();
			}
		};
		mExecutor = new ThreadPoolExecutor(inThreadSize, inThreadSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		mExecutor.allowCoreThreadTimeOut(true);
		DisplayMetrics vMetrics = inContext.getResources().getDisplayMetrics();
		mMaxWidth = vMetrics.widthPixels;
		mMaxHeight = vMetrics.heightPixels;
	}

	/** The process-wide loader, made by the first call with its settings; diskCacheSize is accepted but not enforced. */
	public static synchronized FinalBitmap create(Context context, String diskCachePath, float memoryCacheSizePercent, int diskCacheSize, int threadSize) {
		if (sFinalBitmap == null)
			sFinalBitmap = new FinalBitmap(context, diskCachePath, memoryCacheSizePercent, threadSize);
		return sFinalBitmap;
	}

	public void configLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void configLoadfailImage(int resId) {
		mLoadfailImage = resId;
	}

	public void configBitmapMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void configBitmapMaxHeight(int height) {
		mMaxHeight = height;
	}

	/**
	 * Takes only an ImageView; the library's display accepts any View and sets the picture as the
	 * background of views that are not ImageViews.
	 */
	public void display(ImageView imageView, String uri) {
		load(imageView, uri, null, null, mMaxWidth, mMaxHeight, null);
	}

	/** At most imageWidth x imageHeight, whatever the configured maximum. */
	public void display(ImageView imageView, String uri, int imageWidth, int imageHeight) {
		load(imageView, uri, null, null, imageWidth, imageHeight, null);
	}

	/** config: decode format, null for the default. */
	public void display(ImageView imageView, String uri, Bitmap loadingBitmap, Bitmap failBitmap, Bitmap.Config config) {
		load(imageView, uri, loadingBitmap, failBitmap, mMaxWidth, mMaxHeight, config);
	}

	/** A chat picture: an http url or a local file path, at most 300 pixels a side. */
	public void displayforChat(ImageView imageView, String uri) {
		load(imageView, uri, null, null, CHAT_MAX_SIZE, CHAT_MAX_SIZE, null);
	}

	private void load(final ImageView inView, final String inUri, Bitmap inLoading, final Bitmap inFail,
			final int inMaxWidth, final int inMaxHeight, final Bitmap.Config inConfig) {
		final String vKey = inUri + "#" + inMaxWidth + "x" + inMaxHeight + "#" + inConfig;
		mWanted.put(inView, vKey);
		Bitmap vCached = mMemoryCache.get(vKey);
		if (vCached != null) {
			inView.setImageBitmap(vCached);
			return;
		}
		if (inLoading != null) {
			inView.setImageBitmap(inLoading);
		} else if (mLoadingImage != 0) {
			inView.setImageResource(mLoadingImage);
		}
		final int vFailImage = mLoadfailImage;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap vBitmap = null;
				try {
					vBitmap = decode(fetch(inUri), inMaxWidth, inMaxHeight, inConfig);
				} catch (Exception e) {
					Log.w("FinalBitmap", "cannot load " + inUri, e);
				}
				if (vBitmap != null) {
					mMemoryCache.put(vKey, vBitmap);
				}
				final Bitmap vResult = vBitmap;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!vKey.equals(mWanted.get(inView))) {
							return;
						}
						mWanted.remove(inView);
						if (vResult != null) {
							inView.setImageBitmap(vResult);
						} else if (inFail != null) {
							inView.setImageBitmap(inFail);
						} else if (vFailImage != 0) {
							inView.setImageResource(vFailImage);
						}
					}
				});
			}
		});
	}

	/** The local file of the picture, downloaded into the disk cache first when the uri is an http url. */
	private File fetch(String inUri) throws IOException {
		if (!inUri.startsWith("http")) {
			return new File(inUri);
		}
		File vFile = new File(mDiskCacheDir, String.valueOf(inUri.hashCode()).replaceAll("-", "_") + ".ajpg");
		if (vFile.length() > 0) {
			return vFile;
		}
		HttpURLConnection vConnection = (HttpURLConnection) new URL(inUri).openConnection();
		try {
			if (vConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + vConnection.getResponseCode());
			}
			File vTemp = File.createTempFile("download", ".tmp", mDiskCacheDir);
			InputStream vIn = vConnection.getInputStream();
			OutputStream vOut = new FileOutputStream(vTemp);
			try {
				byte[] vBuffer = new byte[8192];
				for (int n; (n = vIn.read(vBuffer)) > 0;) {
					vOut.write(vBuffer, 0, n);
				}
			} finally {
				vOut.close();
				vIn.close();
			}
			if (!vTemp.renameTo(vFile)) {
				vTemp.delete();
			}
		} finally {
			vConnection.disconnect();
		}
		return vFile;
	}

	/** Decodes with the smallest power-of-two reduction that fits the maximum size; null if not a picture. */
	private static Bitmap decode(File inFile, int inMaxWidth, int inMaxHeight, Bitmap.Config inConfig) {
		BitmapFactory.Options vOptions = new BitmapFactory.Options();
		vOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inFile.getPath(), vOptions);
		int vSample = 1;
		while ((inMaxWidth > 0 && vOptions.outWidth / vSample > inMaxWidth)
				|| (inMaxHeight > 0 && vOptions.outHeight / vSample > inMaxHeight)) {
			vSample *= 2;
		}
		vOptions.inJustDecodeBounds = false;
		vOptions.inSampleSize = vSample;
		if (inConfig != null) {
			vOptions.inPreferredConfig = inConfig;
		}
		return BitmapFactory.decodeFile(inFile.getPath(), vOptions);
	}
}
