/*
 * Drives the splash screen under Robolectric and follows the activity it starts next, through
 * startNext, to check where a cold launch lands. Whether an account was stored with
 * BMapUtil.setRemember before the splash is built decides the route. The remembered-account case
 * also fixes a location first, as the main screen's test expects.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galviren.galviren.activity.user.LoginActivity;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.utils.BMapUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** The launcher leads to the login screen, or, with a remembered account, to the square. */
public class LaunchTest extends AppTestBase {

	@Test
	public void withoutARememberedAccountTheLoginScreenShows() {
		// setup() runs the splash through create, start, resume and visible, so it has already
		// started its next screen before startNext looks for it.
		ActivityController<SplashActivity> vSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		LoginActivity vLogin = startNext(LoginActivity.class);
		assertTrue(vLogin.findViewById(R.id.button_login).isShown());
		vSplash.pause().stop().destroy();	// the finished splash no longer keeps the screen on
		// getLatestWakeLock is the last wake lock created in the app, so this checks that the
		// splash released it while being destroyed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aRememberedAccountLeadsToTheSquare() {
		fixLocation(39.9, 116.4);
		// Stored before the splash is built, because the splash decides its route while it starts
		// up.
		BMapUtil.setRemember(RuntimeEnvironment.getApplication(), "13800000001", "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		MainActivity vMain = startNext(MainActivity.class);
		View vSquare = vMain.findViewById(R.id.chat_list);
		assertTrue(vSquare.isShown());
	}
}
