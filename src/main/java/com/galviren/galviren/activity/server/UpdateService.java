/*
 * onStartCommand checks the extras, shows the progress notification and runs download on a new
 * thread. Progress and the final result are posted through mHandler, so the builder and manager
 * are updated on the service's main thread. onDownloaded then clears mDownloading and turns the
 * notification into a done or failed message. On success it opens the installer, and in both cases
 * it stops the service. Further starts are ignored while a download runs.
 */
package com.galviren.galviren.activity.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new app version (extra "apk_url") into the folder "apk_path" with a progress
 * notification titled by string "titleId", then opens the installer.
 */
public class UpdateService extends Service {

	private static final int NOTIFY_ID = 1001;

	private boolean mDownloading = false;
	/**
	 * Made together with the service, so its posts run on the service's main thread.
	 */
	private Handler mHandler = new Handler();
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start during a download is dropped, not queued. A null intent is ignored too.
		if (mDownloading || intent == null) {
			return START_NOT_STICKY;
		}
		final String vUrl = intent.getStringExtra("apk_url");
		final String vPath = intent.getStringExtra("apk_path");
		if (vUrl == null || "".equals(vUrl) || vPath == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mDownloading = true;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(intent.getIntExtra("titleId", android.R.string.untitled)))
				.setContentText("正在下载 0%").setProgress(100, 0, false).setOngoing(true);
		mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

		new Thread(new Runnable() {
			public void run() {
				final File vFile = download(vUrl, vPath);
				mHandler.post(new Runnable() {
					public void run() {
						onDownloaded(vFile);
					}
				});
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * Returns the downloaded file, or null on failure.
	 */
	private File download(String inUrl, String inPath) {
		File vDir = new File(inPath);
		vDir.mkdirs();
		// The file keeps the URL's last path segment when it ends in ".apk" and is named
		// update.apk otherwise. For example, a URL ending in /download?id=3 saves as update.apk.
		String vName = Uri.parse(inUrl).getLastPathSegment();
		if (vName == null || !vName.endsWith(".apk")) {
			vName = "update.apk";
		}
		File vFile = new File(vDir, vName);
		HttpURLConnection vConn = null;
		try {
			vConn = (HttpURLConnection) new URL(inUrl).openConnection();
			vConn.setConnectTimeout(15000);
			vConn.setReadTimeout(30000);
			if (vConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// getContentLength gives -1 when the length is unknown. In that case no progress is
			// posted, only the final result.
			long vTotal = vConn.getContentLength();
			InputStream vIn = vConn.getInputStream();
			OutputStream vOut = new FileOutputStream(vFile);
			try {
				byte[] vBuf = new byte[8192];
				long vDone = 0;
				int vLastPercent = 0;
				int vCount;
				while ((vCount = vIn.read(vBuf)) != -1) {
					vOut.write(vBuf, 0, vCount);
					vDone += vCount;
					if (vTotal > 0) {
						// The product is computed as a long, so files over about 21 MB don't
						// overflow. A post happens at each 5-point step: for 2,000,000 bytes the
						// first comes at roughly 100,000 bytes, about 20 posts in all instead of
						// one per 8 KB read.
						final int vPercent = (int) (vDone * 100 / vTotal);
						if (vPercent >= vLastPercent + 5) {
							vLastPercent = vPercent;
							mHandler.post(new Runnable() {
								public void run() {
									mBuilder.setProgress(100, vPercent, false).setContentText(
											"正在下载 " + vPercent + "%");
									mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
								}
							});
						}
					}
				}
			} finally {
				vOut.close();
				vIn.close();
			}
			// The installer runs as another app: a file in the private folder must be readable.
			vFile.setReadable(true, false);
			// Walks up from the download folder while still inside getFilesDir, letting others
			// read and enter each folder. A folder outside the private files tree is left
			// unchanged. For files/apk, both apk and files are opened, and the loop stops at the
			// parent of files.
			for (File vParent = vDir; vParent != null
					&& vParent.getAbsolutePath().startsWith(getFilesDir().getAbsolutePath()); vParent = vParent
					.getParentFile()) {
				vParent.setReadable(true, false);
				vParent.setExecutable(true, false);
			}
			return vFile;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes the partly written file so it is not left behind.
			vFile.delete();
			return null;
		} finally {
			if (vConn != null) {
				vConn.disconnect();
			}
		}
	}

	private void onDownloaded(File inFile) {
		mDownloading = false;
		// Removes the progress bar and lets the notification be swiped or tapped away.
		mBuilder.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false)
				.setSmallIcon(android.R.drawable.stat_sys_download_done);
		if (inFile == null) {
			mBuilder.setContentText("下载失败");
			mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
		} else {
			Intent vInstall = new Intent(Intent.ACTION_VIEW);
			vInstall.setDataAndType(Uri.fromFile(inFile),
					"application/vnd.android.package-archive");
			vInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tapping the notification reopens the installer if the launch below is dismissed.
			mBuilder.setContentText("下载完成，点击安装").setContentIntent(
					PendingIntent.getActivity(this, 0, vInstall, PendingIntent.FLAG_UPDATE_CURRENT));
			mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
			startActivity(vInstall);
		}
		// Stops in both cases. mDownloading was cleared first, so a later start can download
		// again.
		stopSelf();
	}
}
