/*
 * A Robolectric shadow: the @Implementation method stands in for the framework static method of
 * the same signature. isInAndroidSdk = false marks the class as outside the public SDK.
 */
package com.galviren.galviren;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host as a device without an SDK sandbox: no intent is for a sandbox activity (the square hosts ChatActivity in a LocalActivityManager). */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandbox {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context inContext, Intent inIntent) {
		return false;
	}
}
