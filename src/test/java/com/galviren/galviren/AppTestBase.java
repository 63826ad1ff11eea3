/*
 * Base class for the Robolectric app tests: before each test it starts a StubServer on port 8008
 * and nulls the app's static singletons, and after each test it waits for queued jobs to go quiet
 * before stopping the server. Tests step through screens with startNext, which takes the intents
 * the app starts in order, and wait for worker-thread answers with waitUntil, which keeps running
 * the main looper. post() lets a test send commands as another client, and fixLocation feeds
 * positions through the location manager.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.engine.data.BUUser;
import com.engine.db.DBOpenHelper;
import com.engine.pub.DatasConfig;
import com.engine.pub.TransportQueue;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.manager.MessageManager;
import com.galviren.manager.PersonManager;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/** Each test gets a fresh backend replacement on the app's server_url and a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer mServer;

	@Before
	public void startServer() throws Exception {
		// The native graphics runtime sets up its JNI class table on the first such call; racing threads abort it, so make it here first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// post() builds its urls from R.string.server_url, so this port has to be where that url
		// points.
		mServer = new StubServer(8008);
		mServer.start();
		// Clears the cached user, database helper and manager singletons so nothing from the last
		// test leaks in; resetStatic nulls private fields by reflection.
		BUUser.sUser = null;
		DBOpenHelper.sOpenHelper = null;
		resetStatic(PersonManager.class, "personManager");
		resetStatic(MessageManager.class, "messageManager");
		resetStatic(MessageManager.class, "manager");
		resetStatic(BDLBSHelper.class, "sInstance");
		resetStatic(FinalBitmap.class, "sFinalBitmap");
		// Static config shared by all tests is put back to a known start.
		DatasConfig.APPStatus = 0;
		DatasConfig.shieldMap.clear();
	}

	@After
	public void stopServer() {
		// Waits for pending jobs first, so none still talks to the server after it stops.
		settle();
		mServer.stop();
	}

	/** Waits until no job has been queued for a second, so no late answer reaches the next test. */
	protected static void settle() {
		// Each poll that finds the queue busy restarts the one-second window; a job queued at 0.5
		// s moves the earliest end past 1.5 s, within waitUntil's 15 s limit.
		long[] vQuietSince = { System.currentTimeMillis() };
		waitUntil(() -> {
			if (!TransportQueue.getTransprotQueue().isEmpty())
				vQuietSince[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - vQuietSince[0] > 1000;
		});
	}

	/** The device's position: its last known fix, and a new fix reported to listeners. */
	protected static void fixLocation(double inLat, double inLng) {
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLatitude(inLat);
		vFix.setLongitude(inLng);
		// Stamped with the current time so the position is fresh.
		vFix.setTime(System.currentTimeMillis());
		ShadowLocationManager vShadow = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// Sets both the last known position and a live update, then idles so listeners on the main
		// looper receive it.
		vShadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, vFix);
		vShadow.simulateLocation(vFix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void resetStatic(Class<?> inClass, String inField) throws Exception {
		java.lang.reflect.Field vField = inClass.getDeclaredField(inField);
		vField.setAccessible(true);
		// For a static field the instance argument is ignored, so null is passed.
		vField.set(null, null);
	}

	/** Another user's client: a command straight to the server; returns the reply's body. */
	protected static JSONObject post(String inCmd, JSONObject inBody) throws Exception {
		String vUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url) + inCmd;
		HttpURLConnection vConn = (HttpURLConnection) new URL(vUrl).openConnection();
		vConn.setDoOutput(true);
		try (OutputStream vOut = vConn.getOutputStream()) {
			vOut.write(inBody.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject vReply = new JSONObject(new String(vConn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Any reply code but 0 fails the test, with the reply as the message.
		assertEquals(vReply.toString(), 0, vReply.getInt("code"));
		return vReply.getJSONObject("body");
	}

	/** Waits for the activity that the app starts next, and starts it the way Android would. */
	protected static <T extends Activity> T startNext(Class<T> inClass) {
		return startNextController(inClass).get();
	}

	/** As startNext, for a test that also ends the activity the way Android would. */
	protected static <T extends Activity> ActivityController<T> startNextController(Class<T> inClass) {
		Intent[] vIntent = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so each call moves to the next
		// started activity; the lambda keeps it in the array.
		waitUntil(() -> (vIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// On a mismatch, the message is the class the app really started.
		assertTrue(vIntent[0].getComponent().getClassName(), inClass.getName().equals(vIntent[0].getComponent().getClassName()));
		// setup() runs create, start and resume, as Android would for a started activity.
		return Robolectric.buildActivity(inClass, vIntent[0]).setup();
	}

	/** The first view under inRoot, depth first, that matches. */
	protected static View find(View inRoot, Predicate<View> inMatch) {
		// Pre-order: the root itself is tested before its children, and the first match wins.
		if (inMatch.test(inRoot))
			return inRoot;
		if (inRoot instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) inRoot).getChildCount(); i++) {
				View vFound = find(((ViewGroup) inRoot).getChildAt(i), inMatch);
				if (vFound != null)
					return vFound;
			}
		return null;
	}

	/** The view showing this text (layouts give xml onClick views no id). */
	protected static View withText(View inRoot, String inText) {
		// The text must match exactly, with no trimming.
		return find(inRoot, v -> v instanceof TextView && inText.equals(((TextView) v).getText().toString()));
	}

	/** Runs the main looper until the condition holds (the jobs answer from worker threads). */
	protected static void waitUntil(BooleanSupplier inCondition) {
		// After 15 s the test fails with "timed out".
		long vEnd = System.currentTimeMillis() + 15000;
		while (!inCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < vEnd);
			// Runs the tasks the workers posted, then sleeps 20 ms so they can go on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
