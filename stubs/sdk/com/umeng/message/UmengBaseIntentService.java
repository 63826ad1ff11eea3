// Stand-in for the outside push SDK (com.umeng.message): base of the app's push service. Each intent the
// service is started with is one push; it goes to onMessage on the main thread. The message itself is
// the JSON text in the intent's "body" extra (see entity.UMessage).
package com.umeng.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class UmengBaseIntentService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			onMessage(this, intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	protected void onMessage(Context context, Intent intent) {
	}
}
