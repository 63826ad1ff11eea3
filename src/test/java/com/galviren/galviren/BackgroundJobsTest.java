/*
 * Robolectric tests of what MainActivity does in the background once a remembered user is logged
 * in: device report, position updates, square polling, pushes, presence and update checks. Before
 * each test the static push and chat flags are reset and the app's own package is the top task, so
 * the app counts as in front. startMain gives the device a last known position and leads from the
 * splash to Main. Other users act through post(), pushes are fed to PushIntentService directly,
 * and pass() moves the main looper's clock so timers fire without real waiting.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.ChatListActivity;
import com.galviren.galviren.activity.chat.PersonListFrameLayout;
import com.galviren.galviren.activity.server.PushIntentService;
import com.galviren.galviren.activity.server.UpdateService;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.manager.MessageManager;
import com.galviren.manager.PersonManager;
import com.galviren.model.LobbyMessage;
import com.galviren.utils.BMapUtil;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The jobs MainActivity runs in the background: push, location, polling, presence, update. */
public class BackgroundJobsTest extends AppTestBase {

	private Context mApp;
	private LocationManager mLocation;
	private NotificationManager mNotes;

	@Before
	public void resetDevice() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mLocation = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// Static flags that other tests may have left set.
		PushIntentService.message_type = -1;
		ChatActivity.isChating = false;
		mNotes = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app counts as in front until a test puts another package on top.
		topTask(mApp.getPackageName());
	}

	/**
	 * Takes longitude first, the reverse of fixLocation(lat, lng).
	 */
	private static Location fix(double inLng, double inLat) {
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLongitude(inLng);
		vFix.setLatitude(inLat);
		vFix.setTime(System.currentTimeMillis());
		return vFix;
	}

	/** User 1 is remembered, the device has a fix; the launcher leads to the square. */
	private ActivityController<MainActivity> startMain() {
		// Only the last known position; no live update is sent.
		shadowOf(mLocation).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(116.405, 39.916));
		BMapUtil.setRemember(mApp, "13800000001", "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] vIntent = new Intent[1];
		waitUntil(() -> (vIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), vIntent[0].getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, vIntent[0]).setup();
	}

	private static void pass(Duration inTime) {
		shadowOf(Looper.getMainLooper()).idleFor(inTime);
	}

	/** User 2 speaks in the square (one 20 ms AMR frame). */
	private void otherSpeaksInSquare() throws Exception {
		// The six header bytes "#!AMR\n" followed by 32 bytes, the first set to 0x3C and the rest
		// zero, sent as base64.
		byte[] vAmr = new byte[6 + 32];
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, vAmr, 0, 6);
		vAmr[6] = 0x3C;
		// User 2 posts a voice message of type "S" near user 1's position.
		post("Msg/SendMsgLobby", new JSONObject().put("user_id", 2).put("msg_type", "S").put("msg_tag", "")
				.put("msg_time_len", 1).put("coor_lng", "116.41").put("coor_lat", "39.92")
				.put("content_text", java.util.Base64.getEncoder().encodeToString(vAmr)));
	}

	private static boolean squareShows(MainActivity inMain, String inNick) {
		ListView vList = inMain.findViewById(R.id.chat_list);
		// Every item in the square's adapter is taken to be a LobbyMessage.
		for (int i = 0; i < vList.getAdapter().getCount(); i++)
			if (inNick.equals(((LobbyMessage) vList.getAdapter().getItem(i)).nick_name))
				return true;
		return false;
	}

	/** A push from the push service: custom kind, for a private one the sender (to user 1). */
	private void push(String inKind, String inSender) throws Exception {
		JSONObject vBody = new JSONObject().put("title", "t").put("text", "x").put("ticker", "k").put("custom", inKind);
		// Only a private push names sender and receiver, with user 1 as receiver.
		if (inSender != null)
			vBody.put("extra", new JSONObject().put("send_user_id", inSender).put("to_user_id", "1"));
		// Starts the service once with the push body, as a delivered push would.
		Robolectric.buildService(PushIntentService.class, new Intent().putExtra("body", vBody.toString())).create().startCommand(0, 1);
	}

	/** User 2 writes to user 1. */
	private void sayTo1(String inText) throws Exception {
		post("Msg/SendMsgPerson", new JSONObject().put("send_user_id", 2).put("to_user_id", 1).put("msg_type", "T")
				.put("content_text", inText).put("coor_lng", "116.41").put("coor_lat", "39.92"));
	}

	/** The device's task list: inPackage's task in front. */
	private void topTask(String inPackage) {
		ActivityManager.RunningTaskInfo vTask = new ActivityManager.RunningTaskInfo();
		vTask.id = 1;
		vTask.topActivity = new ComponentName(inPackage, inPackage + ".Top");
		// The task list ActivityManager reports; putting "com.other.app" on top sends the app to
		// the background.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(vTask));
	}

	@Test
	public void b1RegistrationReportsTheDevice() {
		startMain();
		waitUntil(() -> !mServer.user(1).devices.isEmpty());
		JSONObject vDevice = mServer.user(1).devices.get(0);
		// The report carries the push agent's id, client type "A" and the last known position.
		assertEquals(PushAgent.getInstance(mApp).getRegistrationId(), vDevice.optString("token"));
		assertEquals("A", vDevice.optString("client_type"));
		assertEquals(116.405, vDevice.optDouble("coor_lng"), 1e-6);
		assertEquals(39.916, vDevice.optDouble("coor_lat"), 1e-6);
	}

	@Test
	public void b1AMainClosedBeforeTheFixReportsNoDeviceLater() {
		BMapUtil.setRemember(mApp, "13800000001", "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Main is destroyed before any position is known; a position and 10 s later, still no
		// device report.
		startNextController(MainActivity.class).pause().stop().destroy();
		fixLocation(39.916, 116.405);
		pass(Duration.ofSeconds(10));
		settle();
		assertTrue(mServer.user(1).devices.isEmpty());
	}

	@Test
	public void b2TheFixLoadsTheSquareAndAMoveIsReported() throws Exception {
		otherSpeaksInSquare();
		MainActivity vMain = startMain().get();
		// The square is empty right after start and shows user 2's message after 3 s of looper
		// time.
		assertFalse(squareShows(vMain, "主播小林"));
		pass(Duration.ofSeconds(3));
		waitUntil(() -> squareShows(vMain, "主播小林"));

		// A live position change; after 5 minutes the server holds the new coordinates.
		shadowOf(mLocation).simulateLocation(fix(116.500, 39.990));
		pass(Duration.ofMinutes(5));
		waitUntil(() -> mServer.user(1).lng == 116.5);
		assertEquals(39.99, mServer.user(1).lat, 1e-9);
	}

	@Test
	public void b3TheSquareReloadsEveryThreeMinutes() throws Exception {
		otherSpeaksInSquare();
		MainActivity vMain = startMain().get();
		ListView vList = vMain.findViewById(R.id.chat_list);
		pass(Duration.ofSeconds(3));
		waitUntil(() -> vList.getAdapter().getCount() == 1);
		otherSpeaksInSquare();
		// Two minutes on, the second message must not show yet; the sleep lets any request in
		// flight land first.
		pass(Duration.ofMinutes(2));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, vList.getAdapter().getCount());
		pass(Duration.ofMinutes(1));
		// The third minute brings the reload that shows both.
		waitUntil(() -> vList.getAdapter().getCount() == 2);
	}

	@Test
	public void b4ASquarePushLoadsTheLobbyAndNotifiesInTheBackground() throws Exception {
		otherSpeaksInSquare();
		ListView vList = startMain().get().findViewById(R.id.chat_list);
		pass(Duration.ofSeconds(3));
		waitUntil(() -> vList.getAdapter().getCount() == 1);
		otherSpeaksInSquare();
		push("message_square", null);
		waitUntil(() -> vList.getAdapter().getCount() == 2);
		// In the foreground a square push reloads the list and posts no notification.
		assertTrue(shadowOf(mNotes).getAllNotifications().isEmpty());

		// With another package on top, the same push must post one.
		topTask("com.other.app");
		pass(Duration.ofSeconds(2));
		push("message_square", null);
		waitUntil(() -> !shadowOf(mNotes).getAllNotifications().isEmpty());
	}

	@Test
	public void b5APrivatePushStoresMarksAndReloadsTheChat() throws Exception {
		MainActivity vMain = startMain().get();
		pass(Duration.ofSeconds(3));
		sayTo1("你好");
		push("message_person", "2");
		View vNoread = vMain.findViewById(R.id.noread);
		// A private push shows the unread mark, adds the sender to the person list and stores the
		// message with a new count of 1.
		waitUntil(() -> vNoread.getVisibility() == View.VISIBLE);
		PersonListFrameLayout vPersons = vMain.findViewById(R.id.fl_chatlist);
		waitUntil(() -> vPersons.getPersonSize() == 1);
		assertEquals(1, MessageManager.getInstance(mApp).getMessageListLast("1", "2", 10).size());
		assertEquals(1, (int) PersonManager.getInstance(mApp).getNewMsgCount("1", "2"));

		// Tapping the notification opens the chat list; row 0 opens the chat with user 2.
		shadowOf(mNotes).getAllNotifications().get(0).contentIntent.send();
		ChatListActivity vList = startNext(ChatListActivity.class);
		ListView vRows = vList.findViewById(R.id.lv_chat_persons);
		shadowOf(vRows).performItemClick(0);
		ChatActivity vChat = startNext(ChatActivity.class);
		mNotes.cancelAll();
		sayTo1("在吗");
		push("message_person", "2");
		ListView vLines = vChat.findViewById(R.id.chat_list);
		// Header and footer rows are subtracted, so only the two messages are counted, and no
		// notification is posted while the chat is open.
		waitUntil(() -> vLines.getAdapter().getCount() - vLines.getHeaderViewsCount() - vLines.getFooterViewsCount() == 2);
		assertTrue(shadowOf(mNotes).getAllNotifications().isEmpty());
	}

	@Test
	public void b6PresenceFollowsTheForegroundScreen() {
		ActivityController<MainActivity> vMain = startMain();
		pass(Duration.ofSeconds(2));
		// Status "1" with Main in front, "2" with another app screen in front and Main stopped,
		// "0" once another package is on top.
		waitUntil(() -> "1".equals(mServer.user(1).status));
		vMain.get().findViewById(R.id.button_search).performClick();
		startNext(ChatListActivity.class);
		vMain.pause().stop();
		pass(Duration.ofSeconds(2));
		waitUntil(() -> "2".equals(mServer.user(1).status));
		topTask("com.other.app");
		pass(Duration.ofSeconds(2));
		waitUntil(() -> "0".equals(mServer.user(1).status));
	}

	@Test
	public void b7ANewerVersionIsOfferedAndDownloaded() throws Exception {
		mServer.newVer = "1.1";
		startMain();
		Dialog vDialog = ShadowDialog.getLatestDialog();
		assertEquals("软件升级", ((TextView) vDialog.findViewById(R.id.title)).getText().toString());
		vDialog.findViewById(R.id.btn_left).performClick();
		Intent vStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs the service that the dialog's left button started, by hand, with the same intent.
		Robolectric.buildService(UpdateService.class, vStart).create().startCommand(0, 1);
		Intent[] vInstall = new Intent[1];
		waitUntil(() -> (vInstall[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		File vFile = new File(vInstall[0].getData().getPath());
		// The download lands in the apk_path folder, holds the server's body and is opened with
		// the package MIME type; a notification is posted as well.
		assertEquals(new File(vStart.getStringExtra("apk_path")), vFile.getParentFile());
		assertEquals("update package", new String(Files.readAllBytes(vFile.toPath()), StandardCharsets.UTF_8));
		assertEquals("application/vnd.android.package-archive", vInstall[0].getType());
		assertFalse(shadowOf(mNotes).getAllNotifications().isEmpty());
	}

	@Test
	public void b7VersionPartsCompareAsNumbers() {
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.10";
		// The parts compare as numbers: 10 > 9, so 1.10 is newer and no dialog opens, whereas a
		// text compare would rank "1.9" higher.
		mServer.newVer = "1.9";
		startMain();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
