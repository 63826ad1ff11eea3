/*
 * onMessage parses the push body and drops anything whose custom is not one of the two kinds. It
 * then builds one broadcast intent carrying the push's words and, for private messages, both user
 * ids. The same push is either broadcast or shown as a notification, depending on
 * DemoApplication.isAlive. The static fields are shared state read elsewhere, and they are written
 * for every private message whether or not the app runs.
 */
package com.galviren.galviren.activity.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galviren.galviren.DemoApplication;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.user.SplashActivity;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * Receives the pushes. A push's "custom" is "message_square" (new square messages) or
 * "message_person" (a private message; its extra holds "send_user_id" and "to_user_id"); title,
 * text and ticker are the words of the notification.
 * While the app runs, MainActivity gets the push as broadcast "galviren.squaremessage" and
 * fetches the messages; otherwise a notification opens the app, and a private message is kept in
 * the static fields until MainActivity fetches it at start.
 */
public class PushIntentService extends UmengBaseIntentService {

	public static final String MESSAGE_SQUARE = "message_square";
	public static final String MESSAGE_PERSON = "message_person";

	public static String s_user_id = null; // 私信发送者
	public static String t_user_id = null; // 私信接收者
	public static int message_type = -1; // 2: 有私信待启动后获取

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		UMessage vMsg;
		try {
			// A body that is missing or not valid JSON is logged, and the push is dropped.
			vMsg = new UMessage(new JSONObject(intent.getStringExtra("body")));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (!MESSAGE_SQUARE.equals(vMsg.custom) && !MESSAGE_PERSON.equals(vMsg.custom)) {
			return;
		}

		Intent vIntent = new Intent("galviren.squaremessage");
		vIntent.putExtra("message_notice", vMsg.custom);
		vIntent.putExtra("ticker", vMsg.ticker);
		vIntent.putExtra("title", vMsg.title);
		vIntent.putExtra("text", vMsg.text);
		if (MESSAGE_PERSON.equals(vMsg.custom)) {
			// The statics hold one message only: a later private push overwrites the ids of an
			// earlier one that has not been fetched yet.
			s_user_id = vMsg.extra.get("send_user_id");
			t_user_id = vMsg.extra.get("to_user_id");
			message_type = 2;
			vIntent.putExtra("send_user_id", s_user_id);
			vIntent.putExtra("to_user_id", t_user_id);
		}

		if (DemoApplication.isAlive()) {
			sendBroadcast(vIntent);
		} else {
			showNotification(vMsg);
		}
	}

	private void showNotification(UMessage inMsg) {
		Intent vOpen = new Intent(this, SplashActivity.class);
		vOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. It only opens
		// SplashActivity and carries nothing from the push.
		PendingIntent vContentIntent = PendingIntent.getActivity(this, 0, vOpen,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification vNotification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon).setTicker(inMsg.ticker)
				.setContentTitle(inMsg.title).setContentText(inMsg.text)
				.setContentIntent(vContentIntent).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND).build();
		NotificationManager vManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push uses id 0, so a new notification replaces the one still shown.
		vManager.notify(0, vNotification);
	}
}
