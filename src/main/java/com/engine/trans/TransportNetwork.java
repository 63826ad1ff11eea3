/*
 * Carries one request from a worker thread to the main thread. The caller fills mBody first.
 * DoTrans either posts mBody to the server URL plus mPath and reads code, message and body from
 * the JSON reply, or downloads mBody's "url" into the file at mPath. In every case the job is
 * added to sPosted and a main-thread runnable calls deliver, which removes it and calls the
 * listeners, unless removeObsever has cleared its TransportResponse first. shutdown flags the job
 * and disconnects any open connection, so a blocked read fails and the job ends with code -1.
 */
package com.engine.trans;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.engine.data.BUBase;
import com.engine.json.JSONObject;
import com.galviren.galviren.R;
import com.galviren.utils.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One network job: an API command posted to the server as JSON, or (name "") an image fetched
 * into a local file. Run by a TransportQueue worker; the result is delivered on the main thread,
 * the data listener first, then each UI listener.
 */
public class TransportNetwork {

	public interface OnBackDealDataListener {
		void OnDealData(TransportNetwork inTransCommand);
	}

	public interface OnBackDealUiListener {
		void OnDealUi(CmdBack inCmdBack);
	}

	/**
	 * Request payload; a file fetch reads only its "url" key.
	 */
	public JSONObject mBody = new JSONObject();
	/**
	 * Set only by a successful command; it stays null after a file fetch or after a failure.
	 */
	public JSONObject mResponseBody;
	public CmdBack mCmdBack;
	public TransportResponse mTransportResponse;
	public int priority;

	private String mName;
	private String mPath;
	private String mServerUrl;
	/**
	 * Volatile so that a shutdown called from another thread is seen by the worker at its next
	 * open.
	 */
	private volatile boolean mShutdown = false;
	/**
	 * The connection this job currently has open, kept so that shutdown can disconnect it.
	 */
	private volatile HttpURLConnection mConnection;
	/** Jobs whose result is posted to the main thread and not yet delivered. */
	private static final List<TransportNetwork> sPosted = new ArrayList<TransportNetwork>();

	/**
	 * mName chooses the mode: empty means file fetch, anything else means command post. mPath is a
	 * server path for a command and a local file path for a fetch.
	 */
	public TransportNetwork(String inBackKey, Context inContext, BUBase inOwner, String inName, String inPath,
			OnBackDealDataListener inDataListener, OnBackDealUiListener inUiListener, int inPriority, int inMode) {
		mName = inName;
		mPath = inPath;
		priority = inPriority;
		mCmdBack = new CmdBack(inOwner, inBackKey);
		mTransportResponse = new TransportResponse(inContext, inDataListener, inUiListener);
		// With no context, mServerUrl stays null. A command then opens "null" + mPath, which is
		// not a valid URL, and the job is reported with code -1.
		if (inContext != null)
			mServerUrl = inContext.getString(R.string.server_url);
	}

	/**
	 * Never throws. Any failure, including a non-OK HTTP status, an unparsable reply or a missing
	 * reply key, becomes code -1 with the network-failure message.
	 */
	public void DoTrans() {
		try {
			if (mName.length() == 0)
				fetchFile();
			else
				postCommand();
		} catch (Exception e) {
			AppLog.e("xmx", "DoTrans " + mPath + ": " + e);
			mCmdBack.mCmdBackMesg.MessageCode = -1;
			mCmdBack.mCmdBackMesg.MessageName = "网络连接失败，请稍后再试";
		} finally {
			// Cleared in finally so that a later shutdown does not disconnect a connection that is
			// already finished.
			mConnection = null;
		}
		// Registered before posting, so that removeObsever can still find the job between posting
		// and delivery.
		synchronized (sPosted) {
			sPosted.add(this);
		}
		// Listeners update views, so delivery goes to the main looper rather than running on the
		// worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
	}

	private void postCommand() throws Exception {
		// The URL and the path are joined with no separator, so one of them must supply the slash
		// between them.
		HttpURLConnection vConnection = open(mServerUrl + mPath);
		vConnection.setRequestMethod("POST");
		vConnection.setDoOutput(true);
		vConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		OutputStream vOut = vConnection.getOutputStream();
		vOut.write(mBody.toString().getBytes("UTF-8"));
		// Closing the output finishes the request body; the reply is then read into memory in
		// full.
		vOut.close();
		JSONObject vReply = new JSONObject(new String(readAll(vConnection.getInputStream()), "UTF-8"));
		// If code, message or body is missing, the call throws and the catch in DoTrans overwrites
		// any code already set, so the listener sees -1 rather than a partial result.
		mCmdBack.mCmdBackMesg.MessageCode = vReply.getInt("code");
		mCmdBack.mCmdBackMesg.MessageName = vReply.getString("message");
		mResponseBody = vReply.getJSONObject("body");
	}

	private void fetchFile() throws Exception {
		// Here mBody supplies the source address and mPath is the destination file.
		HttpURLConnection vConnection = open(mBody.getString("url"));
		// The status is checked explicitly, so an error page with a 404 or any other non-200
		// status is never saved as the image.
		if (vConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + vConnection.getResponseCode());
		File vFile = new File(mPath);
		// Creates the destination folder; mkdirs returns false when the folder already exists, and
		// that result is ignored.
		vFile.getParentFile().mkdirs();
		// The download is written to a .part file and renamed afterwards, so mPath never holds a
		// half-written image; /x/a.jpg is first written as /x/a.jpg.part.
		File vPart = new File(mPath + ".part");
		OutputStream vOut = new FileOutputStream(vPart);
		try {
			vOut.write(readAll(vConnection.getInputStream()));
		} finally {
			vOut.close();
		}
		// A failed rename leaves the .part file behind and reports code -1.
		if (!vPart.renameTo(vFile))
			throw new Exception("can't write " + mPath);
		mCmdBack.mCmdBackMesg.MessageCode = 0;
		mCmdBack.mCmdBackMesg.MessageName = "";
	}

	private HttpURLConnection open(String inUrl) throws Exception {
		// Stops a job that was flagged before connecting; a job flagged after this point is
		// stopped by disconnect instead.
		if (mShutdown)
			throw new Exception("shut down");
		HttpURLConnection vConnection = (HttpURLConnection) new URL(inUrl).openConnection();
		// Waits up to 15 s to connect and up to 30 s for each read.
		vConnection.setConnectTimeout(15000);
		vConnection.setReadTimeout(30000);
		mConnection = vConnection;
		return vConnection;
	}

	private static byte[] readAll(InputStream inStream) throws Exception {
		ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
		byte[] vBuffer = new byte[8192];
		int vRead;
		try {
			// read returns -1 at end of stream, so the loop ends there. A 20000-byte body arrives
			// as 8192, 8192 and 3616 bytes. The stream is closed even if reading fails.
			while ((vRead = inStream.read(vBuffer)) > 0)
				vBytes.write(vBuffer, 0, vRead);
		} finally {
			inStream.close();
		}
		return vBytes.toByteArray();
	}

	/** Runs on the main thread; what removeObsever has cleared meanwhile is skipped. */
	private void deliver() {
		// Removed first, so the job leaves sPosted even when nothing is delivered.
		synchronized (sPosted) {
			sPosted.remove(this);
		}
		// A null response means removeObsever has dropped this result.
		TransportResponse vResponse = mTransportResponse;
		if (vResponse == null)
			return;
		if (vResponse.mOnBackDealData != null)
			vResponse.mOnBackDealData.OnDealData(this);
		// Iterates over a copy, so a listener can change the list during delivery without a
		// ConcurrentModificationException.
		List<OnBackDealUiListener> vListeners = new ArrayList<OnBackDealUiListener>(vResponse.mListOnBackDealUi);
		for (OnBackDealUiListener vListener : vListeners) {
			if (vListener != null)
				vListener.OnDealUi(mCmdBack);
		}
	}

	/** Drops the posted results inActivity waits for; the queue's removeObsever drops its queued and running jobs. */
	public static void removeObsever(Context inActivity) {
		synchronized (sPosted) {
			// Matches by identity against the Context given at construction. The job itself stays
			// in sPosted until deliver removes it.
			for (TransportNetwork vJob : sPosted)
				if (vJob.mTransportResponse != null && vJob.mTransportResponse.mResponseActivity == inActivity)
					vJob.mTransportResponse = null;
		}
	}

	public void shutdown() {
		mShutdown = true;
		// Read into a local once, because DoTrans may null the field at any moment on the worker
		// thread.
		HttpURLConnection vConnection = mConnection;
		if (vConnection != null)
			vConnection.disconnect();
	}
}
