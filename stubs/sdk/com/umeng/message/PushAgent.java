// Stand-in for the outside push SDK (com.umeng.message): registration hands out a random device token.
// Pushes arrive by starting the app's push service (a UmengBaseIntentService) with an intent.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
	private static PushAgent sInstance;
	private static volatile String sRegistrationId = "";

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
	}

	public void enable(IUmengRegisterCallback callback) {
		synchronized (PushAgent.class) {
			if (sRegistrationId.length() == 0) {
				sRegistrationId = UUID.randomUUID().toString().replace("-", "");
			}
		}
		if (callback != null) {
			// Called at once on this thread; the real agent calls back only after registering with
			// its server.
			callback.onRegistered(sRegistrationId);
		}
	}

	/** The app's service is declared in its manifest; a push is delivered by starting it with an intent. */
	public void setPushIntentServiceClass(Class<?> serviceClass) {
	}

	/** No custom message handler in this stand-in. */
	public Object getMessageHandler() {
		return null;
	}

	public void setDebugMode(boolean debug) {
	}

	/** The device token, "" until enable() has run. */
	public String getRegistrationId() {
		return sRegistrationId;
	}
}
