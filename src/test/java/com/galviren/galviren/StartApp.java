/*
 * Drives the app from its launcher activity through up to five screens under Robolectric. start()
 * first gives the LocationManager a GPS fix, then loops: launch() builds and sets up the activity
 * an intent names, print() walks its visible views, and waitForNext() runs the main looper until
 * the application records another started activity. When the account property is set, the login
 * fields are filled and the button is clicked before that wait, so the next screen follows from
 * the login result. The previous screen is destroyed only when it finished itself.
 */
package com.galviren.galviren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galviren.galviren.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start under Robolectric (the host): the manifest's launcher activity, then each
 * screen it reaches, printed with what it shows. Run by start.sh against the server it started;
 * with -Daccount and -Dpassword it logs in on the login screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the device has a position fix, as a phone with its location on does
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLatitude(39.9);
		vFix.setLongitude(116.4);
		vFix.setTime(System.currentTimeMillis());
		// Set before the launcher starts so a location lookup during the first screen's setup
		// already finds this fix; the location client stub in this document reads it through
		// getLastKnownLocation.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, vFix);
		// Null when no activity is declared as launcher; launch then returns null and the loop
		// below never runs.
		Intent vLauncher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> vScreen = launch(vLauncher);
		// At most five screens; the loop also stops once waitForNext gives null, because
		// launch(null) returns null.
		for (int i = 0; i < 5 && vScreen != null; i++) {
			Activity vActivity = vScreen.get();
			print(vActivity);
			if (vActivity instanceof LoginActivity && System.getProperty("account", "").length() > 0) {
				((EditText) vActivity.findViewById(R.id.edit_account)).setText(System.getProperty("account"));
				((EditText) vActivity.findViewById(R.id.edit_password)).setText(System.getProperty("password", ""));
				System.out.println("-> log in as " + System.getProperty("account"));
				vActivity.findViewById(R.id.button_login).performClick();
			}
			// The wait comes after the click, so the reply to the login request decides which
			// screen is started next.
			ActivityController<? extends Activity> vNext = launch(waitForNext());
			if (vActivity.isFinishing())	// Android ends a screen that finished itself once the next is up
				vScreen.pause().stop().destroy();
			vScreen = vNext;
		}
	}

	private static ActivityController<? extends Activity> launch(Intent inIntent) throws Exception {
		if (inIntent == null)
			return null;
		// The intent must name an explicit component: getComponent() is null otherwise and this
		// line throws.
		Class<? extends Activity> vClass = Class.forName(inIntent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, post-create, resume and visible, so
		// its views are attached and shown before print walks them.
		return Robolectric.buildActivity(vClass, inIntent).setup();
	}

	private static Intent waitForNext() throws InterruptedException {
		// Up to 250 rounds of 20 ms, about five seconds, which leaves time for background work
		// such as server replies to post back to the main looper.
		for (int i = 0; i < 250; i++) {
			// Runs every task queued on the main looper, including those posted from background
			// threads, before checking for a started activity.
			shadowOf(Looper.getMainLooper()).idle();
			// Each recorded intent is taken off the queue, so the same screen is never launched
			// twice.
			Intent vIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (vIntent != null)
				return vIntent;
			Thread.sleep(20);
		}
		return null;
	}

	private static void print(Activity inActivity) {
		System.out.println("== screen: " + inActivity.getClass().getSimpleName());
		print(inActivity.getWindow().getDecorView(), inActivity);
	}

	private static void print(View inView, Activity inActivity) {
		// isShown also checks the ancestors, so a hidden container skips its whole subtree.
		if (!inView.isShown())
			return;
		// Buttons and edit fields extend TextView, so their texts are printed too.
		if (inView instanceof TextView && ((TextView) inView).getText().length() > 0) {
			// A view without an id prints an empty bracket.
			String vId = inView.getId() > 0 ? inActivity.getResources().getResourceEntryName(inView.getId()) : "";
			System.out.println("   [" + vId + "] " + ((TextView) inView).getText());
		}
		if (inView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) inView).getChildCount(); i++)
				print(((ViewGroup) inView).getChildAt(i), inActivity);
		}
	}
}
