/*
 * Drives the chat screens end to end under Robolectric: user 1 is logged in through the splash
 * screen, a conversation is opened from a person's info page, and the other users act by posting
 * commands straight to the server through other(), send() and push(). The remaining helpers supply
 * what a device would: a MediaStore provider whose rows gallery() sets, picker answers from
 * pick(), generated AMR and JPEG bytes, and touch sequences for recording and pulling the list.
 * Assertions read the chat list's wrapped PersonChatAdapter and the server's message rows.
 * Gallery.sPaths is static, so gallery() must run before a test picks a picture.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.ChatListActivity;
import com.galviren.galviren.activity.chat.ImageShower;
import com.galviren.galviren.activity.chat.PersonInfoActivity;
import com.galviren.galviren.activity.chat.PersonListFrameLayout;
import com.galviren.galviren.activity.chat.VoiceMenu;
import com.galviren.galviren.activity.server.PushIntentService;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.galviren.adapter.PersonChatAdapter;
import com.galviren.galviren.adapter.PersonListAdapter;
import com.galviren.model.IMMessage;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;
import com.galviren.utils.BMapUtil;
import com.galviren.xlistview.MsgListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Private chat of user 1 (this device, played by the host) with users 2 and 3 (their devices: {@link #other}). */
public class ChatJobsTest extends AppTestBase {

	/** The device's gallery: item n is the file sPaths[n] (null: none; past the end: gone, no row); a media scan keeps a file's address. */
	public static class Gallery extends ContentProvider {
		/**
		 * Indexed by the last path segment of a queried URI; replaced as a whole by gallery() and
		 * shared by every query.
		 */
		static String[] sPaths;

		@Override
		public Cursor query(Uri inUri, String[] inColumns, String inWhere, String[] inArgs, String inOrder) {
			MatrixCursor vCursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// A non-numeric last segment makes parseInt throw. With gallery(false, true) the array
			// has length 2: item 2 gives an empty cursor, item 0 a row whose data column is null,
			// and item 1 a row with the temp file's path.
			int vItem = Integer.parseInt(inUri.getLastPathSegment());
			if (vItem < sPaths.length)
				vCursor.addRow(new Object[] { sPaths[vItem] });
			return vCursor;
		}

		@Override
		public Bundle call(String inMethod, String inArg, Bundle inExtras) {
			Bundle vOut = new Bundle();
			vOut.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(inArg)));
			return vOut;
		}

		/**
		 * onCreate returns true so the provider counts as started; the remaining operations store
		 * nothing and report no rows changed.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri inUri) { return null; }
		@Override public Uri insert(Uri inUri, ContentValues inValues) { return null; }
		@Override public int delete(Uri inUri, String inWhere, String[] inArgs) { return 0; }
		@Override public int update(Uri inUri, ContentValues inValues, String inWhere, String[] inArgs) { return 0; }
	}

	/** The device knows where it is; the launcher logs user 1 in with the remembered account. */
	private static ActivityController<MainActivity> login() {
		fixLocation(39.915, 116.404);
		// The remembered account lets the splash screen log in without any typing.
		BMapUtil.setRemember(RuntimeEnvironment.getApplication(), "13800000001", "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash screen starts MainActivity by intent; next() picks that intent up and builds
		// the activity from it.
		return next(MainActivity.class);
	}

	/**
	 * Each call takes one intent from the application's started-activity queue, so calls must
	 * follow the order in which the app started its activities.
	 */
	private static <T extends Activity> ActivityController<T> next(Class<T> inClass) {
		Intent[] vIntent = new Intent[1];
		// The one-element array lets the lambda hand back the intent, because a captured local
		// must be effectively final.
		waitUntil(() -> (vIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// A different activity at the head of the queue fails the test here rather than building
		// the wrong screen.
		assertEquals(inClass.getName(), vIntent[0].getComponent().getClassName());
		return Robolectric.buildActivity(inClass, vIntent[0]).setup();
	}

	/** The person's PersonInfoActivity, then its chat button. */
	private static ChatActivity openChat(long inPersonId) {
		PersonInfoActivity vInfo = Robolectric.buildActivity(PersonInfoActivity.class,
				new Intent().putExtra(PersonInfoActivity.PERSONID, inPersonId)).setup().get();
		TextView vName = vInfo.findViewById(R.id.user_name);
		// The chat button is tapped only after the name has appeared, that is after the page has
		// loaded the person.
		waitUntil(() -> vName.getText().length() > 0);
		vInfo.findViewById(R.id.tv_add_goods).performClick();
		return startNext(ChatActivity.class);
	}

	/** The other users' devices: a command to the server; returns the message rows. */
	private static JSONArray other(String inCmd, Object... inPairs) throws Exception {
		JSONObject vBody = new JSONObject();
		// inPairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
		// inPairs[i + 1].
		for (int i = 0; i < inPairs.length; i += 2)
			vBody.put((String) inPairs[i], inPairs[i + 1]);
		return post(inCmd, vBody).getJSONArray("data_list_lobby");
	}

	private static JSONArray received(long inUser, long inFrom) throws Exception {
		// Asks as inUser for the messages from inFrom from id 0 on; the tests count these rows, so
		// two sent pictures must give length 2.
		return other("Msg/GetMsgPersonOne", "user_id", inUser, "other_user_id", inFrom, "msg_max_id", 0);
	}

	/** A message from another device (voice, picture: Base64). */
	private static void send(long inFrom, long inTo, String inType, String inContent) throws Exception {
		// Every message sent this way carries msg_time_len 2, whatever its type.
		other("Msg/SendMsgPerson", "send_user_id", inFrom, "to_user_id", inTo, "msg_type", inType, "content_text", inContent,
				"msg_max_id", 0, "msg_time_len", 2);
	}

	private static String base64(byte[] inBytes) {
		return Base64.getEncoder().encodeToString(inBytes);
	}

	/** The push the server's gateway sends for a new private message. */
	private static void push(long inFrom, long inTo) throws Exception {
		// The ids go into "extra" as strings, and "custom" names the private-message kind of push.
		JSONObject vBody = new JSONObject().put("title", "新消息").put("text", "你有一条私信").put("ticker", "私信")
				.put("custom", "message_person")
				.put("extra", new JSONObject().put("send_user_id", "" + inFrom).put("to_user_id", "" + inTo));
		// The service is created and then given one start command (flags 0, start id 1) carrying
		// the body as the "body" extra.
		Robolectric.buildService(PushIntentService.class, new Intent().putExtra("body", vBody.toString())).create()
				.startCommand(0, 1);
	}

	/** An AMR file of 1.2 s (60 frames), as the recorder writes it. */
	private static byte[] amr() {
		// Six header bytes and 60 frames of 32 bytes: 6 + 60 * 32 = 1926 bytes; each frame's first
		// byte is 0x3C and the rest stay zero.
		byte[] vAmr = new byte[6 + 60 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, vAmr, 0, 6);
		for (int i = 6; i < vAmr.length; i += 32)
			vAmr[i] = 0x3C;
		return vAmr;
	}

	/** A 300 x 200 picture, as the gallery or the camera leaves it. */
	private static byte[] picture() {
		ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		// A blank bitmap compressed at JPEG quality 90; its 300-pixel width, and width greater
		// than height, let later checks recognise it after a round trip.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, vOut);
		return vOut.toByteArray();
	}

	/** The gallery holds these items (false: an item without a file). */
	private static void gallery(boolean... inHasFile) throws Exception {
		// A false entry stays null; a true entry becomes a temp file holding real JPEG bytes.
		Gallery.sPaths = new String[inHasFile.length];
		for (int i = 0; i < inHasFile.length; i++)
			if (inHasFile[i]) {
				File vFile = File.createTempFile("photo", ".jpg");
				Files.write(vFile.toPath(), picture());
				Gallery.sPaths[i] = vFile.getPath();
			}
		// Registering under MediaStore.AUTHORITY sends the app's queries on media URIs to Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** The picker inStarter started answers: gallery item inItem, or (null) the camera writes its EXTRA_OUTPUT. */
	private static void pick(Activity inStarter, String inAction, int inRequest, Integer inItem) throws Exception {
		// The tests use request code 2 for the gallery and 1 for the camera, and both the action
		// and the code must match.
		ShadowActivity.IntentForResult vStarted = shadowOf(inStarter).getNextStartedActivityForResult();
		assertEquals(inAction, vStarted.intent.getAction());
		assertEquals(inRequest, vStarted.requestCode);
		Intent vData = null;
		if (inItem != null)
			vData = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + inItem));
		else
			Files.write(new File(((Uri) vStarted.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture());
		// The result goes to inStarter's onActivityResult; in the square test that is
		// MainActivity, because the chat is embedded in it.
		shadowOf(inStarter).receiveResult(vStarted.intent, Activity.RESULT_OK, vData);
	}

	private static void touch(View inView, int inAction, float inX, float inY) {
		long vNow = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the event is recycled once dispatched.
		MotionEvent vEvent = MotionEvent.obtain(vNow, vNow, inAction, inX, inY, 0);
		inView.dispatchTouchEvent(vEvent);
		vEvent.recycle();
	}

	/** Holds the voice button for inHoldMs, then moves to (inX, inY) and lifts; the microphone fills the recorder's file. */
	private static void record(VoiceMenu inMenu, float inX, float inY, long inHoldMs) throws Exception {
		// The voice button is taken as the menu's last child.
		View vButton = inMenu.getChildAt(inMenu.getChildCount() - 1);
		touch(vButton, MotionEvent.ACTION_DOWN, 10, 0);
		// The recorder exists only after ACTION_DOWN has started recording; Robolectric's recorder
		// writes nothing, so the file is filled here before the finger lifts.
		MediaRecorder vRecorder = ReflectionHelpers.getField(inMenu, "mRecorder");
		Files.write(new File(shadowOf(vRecorder).getOutputPath()).toPath(), amr());
		// The real sleep makes the app's own timing see the hold: 0 ms gives the too-short toast,
		// while 1100 ms counts as a recording.
		Thread.sleep(inHoldMs);
		// The end point decides the outcome in p3: (10, 0) sends, y -10000 cancels, and x 200
		// drifts sideways and ends the recording.
		touch(vButton, MotionEvent.ACTION_MOVE, inX, inY);
		touch(vButton, MotionEvent.ACTION_UP, inX, inY);
	}

	/** A finger pulls the list down from its top. */
	private static void pull(ListView inList) {
		// Moving to the first row and running pending main-loop work makes the drag start at the
		// list's top.
		inList.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		touch(inList, MotionEvent.ACTION_DOWN, 100, 100);
		// Two moves of 150 pixels each pull down 300 pixels in total before the lift.
		touch(inList, MotionEvent.ACTION_MOVE, 100, 250);
		touch(inList, MotionEvent.ACTION_MOVE, 100, 400);
		touch(inList, MotionEvent.ACTION_UP, 100, 400);
	}

	private static ListView list(ChatActivity inChat) {
		return inChat.findViewById(R.id.chat_list);
	}

	private static PersonChatAdapter adapter(ChatActivity inChat) {
		// The list wraps its adapter in a HeaderViewListAdapter for its header views; unwrapping
		// gives counts and indices without them.
		return (PersonChatAdapter) ((HeaderViewListAdapter) list(inChat).getAdapter()).getWrappedAdapter();
	}

	private static int count(ChatActivity inChat) {
		return adapter(inChat).getCount();
	}

	private static PersonMessage item(ChatActivity inChat, int inIndex) {
		return (PersonMessage) adapter(inChat).getItem(inIndex);
	}

	private static boolean sent(ChatActivity inChat, int inCount, String inType) {
		// True when the adapter holds exactly inCount items and the last one has the given type
		// and isLocal false.
		return count(inChat) == inCount && !item(inChat, inCount - 1).isLocal && inType.equals(item(inChat, inCount - 1).msg_type);
	}

	/** The shown message bubble with this text. */
	private static View bubble(View inRoot, String inText) {
		// Every view with this id is cast to TextView.
		return find(inRoot, v -> v.getId() == R.id.formclient_row_msg && inText.equals(((TextView) v).getText().toString()));
	}

	/** The first view with this id that reacts to a tap. */
	private static View tappable(View inRoot, int inId) {
		// hasOnClickListeners tells apart rows that react to a tap, for example a voice bubble
		// once its listener is set.
		return find(inRoot, v -> v.getId() == inId && v.hasOnClickListeners());
	}

	@Test
	public void p1OpenAConversation() throws Exception {
		send(2, 1, "T", "在吗");
		MainActivity vMain = login().get();
		ChatActivity vChat = openChat(2);
		waitUntil(() -> bubble(list(vChat), "在吗") != null);
		vChat.findViewById(R.id.bt_back).performClick();
		assertTrue(vChat.isFinishing());

		send(2, 1, "T", "有空吗");
		ChatActivity vAgain = openChat(2);
		// Asserted without waiting, so the earlier message must already be listed when the
		// activity has been set up.
		assertEquals("在吗", item(vAgain, 0).content_text);
		waitUntil(() -> count(vAgain) == 2 && bubble(list(vAgain), "有空吗") != null);
		send(2, 1, "T", "回个话");
		push(2, 1);
		waitUntil(() -> count(vAgain) == 3 && bubble(list(vAgain), "回个话") != null);

		vMain.findViewById(R.id.layout_center).performClick();
		ListView vShops = vMain.findViewById(R.id.lv_shops);
		waitUntil(() -> vShops.getChildCount() > 0);
		vShops.getChildAt(0).findViewById(R.id.shop_connect).performClick();
		ChatActivity vShop = startNext(ChatActivity.class);
		waitUntil(() -> bubble(list(vShop), "请问您需要什么服务？") != null);
		assertEquals(1, count(vShop));
	}

	@Test
	public void p1EachMessageHasOneRowAlsoWithoutASender() throws Exception {
		login();
		ChatActivity vChat = openChat(2);
		PersonMessage vMsg = new PersonMessage();
		vMsg.msg_type = "T";
		vMsg.content_text = "系统通知";
		vMsg.send_time = "2024-05-01 10:00:00";
		adapter(vChat).refreshList(new ArrayList<>(Arrays.asList(vMsg)));
		waitUntil(() -> bubble(list(vChat), "系统通知") != null);
		for (int i = 0; i < 3; i++)
			adapter(vChat).getView(0, null, list(vChat));
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(adapter(vChat), "mViewHolder")).size());
	}

	@Test
	public void p2AMessageWithAllItsFieldsGoesIntoAParcel() {
		Parcel vParcel = Parcel.obtain();
		new IMMessage(1, "1", "", 0, "T", "你好", "2024-05-01 10:00:00", 0).writeToParcel(vParcel, 0);
		// Rewinding to position 0 is needed before reading, or createFromParcel would start at the
		// end of the written data.
		vParcel.setDataPosition(0);
		assertEquals(IMMessage.SEND, (int) IMMessage.CREATOR.createFromParcel(vParcel).issend);
	}

	@Test
	public void p2SendAText() throws Exception {
		login();
		ChatActivity vChat = openChat(2);
		EditText vInput = vChat.findViewById(R.id.edit_user_comment);
		vChat.findViewById(R.id.btn_chat_send).performClick();
		// Sending with an empty input adds no item.
		assertEquals(0, count(vChat));
		vInput.setText("你好");
		vChat.findViewById(R.id.btn_chat_send).performClick();
		// The input is cleared by the send itself, before the server has answered.
		assertEquals("", vInput.getText().toString());
		waitUntil(() -> sent(vChat, 1, "T") && bubble(list(vChat), "你好") != null);
		JSONArray vGot = received(2, 1);
		assertEquals(1, vGot.length());
		assertEquals("你好", vGot.getJSONObject(0).getString("content_text"));
	}

	@Test
	public void p3SendAVoice() throws Exception {
		login();
		ChatActivity vChat = openChat(2);
		vChat.findViewById(R.id.btn_chat_voice).performClick();
		VoiceMenu vMenu = vChat.findViewById(R.id.voicemenu);
		// The menu is shown through the main looper, so pending work is run before checking it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vMenu.isShown());
		record(vMenu, 10, 0, 0);
		assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
		record(vMenu, 10, -10000, 1100);
		assertEquals("已取消，无效文件已删除！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(vChat));
		record(vMenu, 10, 0, 1100);
		waitUntil(() -> sent(vChat, 1, "S"));
		record(vMenu, 200, 0, 1100); // a sideways drift ends it; lifting the finger then sends nothing more
		settle();
		// Two rows: the 1100 ms recording and the one ended by the drift.
		assertEquals(2, received(2, 1).length());
		vChat.findViewById(R.id.iv_keyboard).performClick();
		assertFalse(vMenu.isShown());
		assertTrue(vChat.findViewById(R.id.edit_user_comment).isShown());
		JSONObject vGot = received(2, 1).getJSONObject(0);
		assertEquals("S", vGot.getString("msg_type"));
		assertEquals(2, vGot.getInt("msg_time_len"));
	}

	@Test
	public void p4SendAPicture() throws Exception {
		gallery(false, true);
		login();
		ChatActivity vChat = openChat(2);
		vChat.findViewById(R.id.btn_chat_add).performClick();
		assertTrue(vChat.findViewById(R.id.layout_more).isShown());
		vChat.findViewById(R.id.tv_picture).performClick();
		pick(vChat, Intent.ACTION_PICK, 2, 2); // an item the gallery no longer has
		assertEquals("找不到您想要的图片", ShadowToast.getTextOfLatestToast());
		vChat.findViewById(R.id.tv_picture).performClick();
		pick(vChat, Intent.ACTION_PICK, 2, 0);
		assertEquals("找不到您想要的图片", ShadowToast.getTextOfLatestToast());
		vChat.findViewById(R.id.tv_picture).performClick();
		pick(vChat, Intent.ACTION_PICK, 2, 1);
		waitUntil(() -> sent(vChat, 1, "P"));
		vChat.findViewById(R.id.tv_camera).performClick();
		pick(vChat, MediaStore.ACTION_IMAGE_CAPTURE, 1, null);
		waitUntil(() -> sent(vChat, 2, "P"));
		JSONArray vGot = received(2, 1);
		assertEquals(2, vGot.length());
		for (int i = 0; i < 2; i++)
			assertEquals("P", vGot.getJSONObject(i).getString("msg_type"));
	}

	@Test
	public void p4InTheSquareThePictureComesBackThroughMain() throws Exception {
		// The chat opens inside MainActivity's fl_content pane, so the pickers are started from,
		// and answered to, vMain rather than the chat.
		gallery(true);
		MainActivity vMain = login().get();
		send(2, 1, "T", "在吗");
		push(2, 1);
		PersonListFrameLayout vPersons = vMain.findViewById(R.id.fl_chatlist);
		waitUntil(() -> vPersons.getPersonSize() == 1);
		vPersons.getChildAt(1).performClick();
		ViewGroup vPane = vMain.findViewById(R.id.fl_content);
		waitUntil(() -> vPane.isShown() && vPane.getChildCount() > 0);
		// The embedded chat is reached through the context of one of its views.
		ChatActivity vChat = (ChatActivity) vPane.getChildAt(0).findViewById(R.id.btn_chat_add).getContext();
		shadowOf(vChat).setParent(vMain); // as LocalActivityManager attached it (Robolectric's getParent ignores that)
		waitUntil(() -> bubble(list(vChat), "在吗") != null);
		vChat.findViewById(R.id.btn_chat_add).performClick();
		vChat.findViewById(R.id.tv_picture).performClick();
		pick(vMain, Intent.ACTION_PICK, 2, 0);
		// The count is 2 because the received text is already item 0.
		waitUntil(() -> sent(vChat, 2, "P"));
		vChat.findViewById(R.id.tv_camera).performClick();
		pick(vMain, MediaStore.ACTION_IMAGE_CAPTURE, 1, null);
		waitUntil(() -> sent(vChat, 3, "P"));
		assertEquals(3, received(2, 1).length());
	}

	@Test
	public void p5PlayAndStopAVoice() throws Exception {
		send(2, 1, "S", base64(amr()));
		login();
		ChatActivity vChat = openChat(2);
		waitUntil(() -> count(vChat) == 1);
		// The file name is the hash of content_url with '-' replaced by '_': a hash of -123 gives
		// "_123.amr".
		File vClip = new File("/sdcard/MyVoiceForder/Record/" + ("" + item(vChat, 0).content_url.hashCode()).replace('-', '_') + ".amr");
		waitUntil(() -> vClip.length() > 0 && tappable(list(vChat), R.id.formclient_row_msg) != null);
		// Robolectric's MediaPlayer plays only sources with registered media info; 1200 ms is
		// amr()'s length, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vChat, Uri.fromFile(vClip)), new ShadowMediaPlayer.MediaInfo(1200, 0));
		View vBubble = tappable(list(vChat), R.id.formclient_row_msg);
		View vUnread = ((View) vBubble.getParent()).findViewById(R.id.no_read);
		assertTrue(vUnread.isShown());
		vBubble.performClick();
		assertTrue(adapter(vChat).mMediaPlayer.isPlaying());
		assertFalse(vUnread.isShown());
		vBubble.performClick();
		assertFalse(adapter(vChat).mMediaPlayer.isPlaying());
		vChat.findViewById(R.id.bt_back).performClick();

		ChatActivity vAgain = openChat(2);
		waitUntil(() -> tappable(list(vAgain), R.id.formclient_row_msg) != null);
		View vRow = (View) tappable(list(vAgain), R.id.formclient_row_msg).getParent();
		assertFalse(vRow.findViewById(R.id.no_read).isShown());
	}

	@Test
	public void p6ViewAPictureFullSize() throws Exception {
		send(2, 1, "P", base64(picture()));
		login();
		ChatActivity vChat = openChat(2);
		waitUntil(() -> tappable(list(vChat), R.id.send_picture) != null);
		tappable(list(vChat), R.id.send_picture).performClick();
		ImageShower vShower = startNext(ImageShower.class);
		// The shower's content view holds the ImageView as its first child.
		ImageView vImage = (ImageView) ((ViewGroup) vShower.findViewById(android.R.id.content)).getChildAt(0);
		// Width 300 shows the sent picture itself has been decoded into the view.
		waitUntil(() -> vImage.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) vImage.getDrawable()).getBitmap().getWidth() == 300);
	}

	@Test
	public void p7LoadOlderMessages() throws Exception {
		for (int i = 1; i <= 12; i++)
			send(2, 1, "T", "第" + i + "条");
		login();
		ChatActivity vFirst = openChat(2);
		waitUntil(() -> count(vFirst) == 12);
		vFirst.findViewById(R.id.bt_back).performClick();

		ChatActivity vChat = openChat(2);
		assertEquals(10, count(vChat));
		// With 12 messages and 10 shown, the first shown is the third.
		assertEquals("第3条", item(vChat, 0).content_text);
		pull(list(vChat));
		waitUntil(() -> count(vChat) == 12);
		assertEquals("第1条", item(vChat, 0).content_text);
		MsgListView vList = (MsgListView) list(vChat);
		pull(vList);
		// The header reaching state 3 while the count stays 12 marks a pull with nothing older to
		// load.
		waitUntil(() -> vList.mHeaderView.getState() == 3);
		assertEquals(12, count(vChat));
	}

	@Test
	public void p8ConversationListAndUnreadMark() throws Exception {
		ActivityController<MainActivity> vMain = login();
		View vMark = vMain.get().findViewById(R.id.noread);
		assertFalse(vMark.isShown());
		vMain.get().findViewById(R.id.button_search).performClick();
		// Pausing and stopping MainActivity mirrors its being covered; restart().resume() later
		// makes each screen read the unread state again.
		vMain.pause().stop();
		ActivityController<ChatListActivity> vList = next(ChatListActivity.class);
		ListView vPersons = vList.get().findViewById(R.id.lv_chat_persons);
		assertEquals(0, vPersons.getCount());

		send(2, 1, "T", "晚上好");
		push(2, 1);
		waitUntil(() -> vPersons.getChildCount() == 1);
		View vRow = vPersons.getChildAt(0);
		assertEquals("主播小林", ((TextView) vRow.findViewById(R.id.tv_nickname)).getText().toString());
		assertTrue(vRow.findViewById(R.id.noread).isShown());
		assertEquals(View.VISIBLE, vMark.getVisibility());

		vPersons.performItemClick(vRow, 0, 0);
		// The list is stopped before the chat is built, in the order a covering screen gives.
		vList.pause().stop();
		ChatActivity vChat = next(ChatActivity.class).get();
		waitUntil(() -> bubble(list(vChat), "晚上好") != null);
		vChat.findViewById(R.id.bt_back).performClick();
		vList.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(vPersons.getChildAt(0).findViewById(R.id.noread).isShown());
		vList.get().findViewById(R.id.bt_back).performClick();
		vMain.restart().resume();
		assertEquals(View.GONE, vMark.getVisibility());
	}

	@Test
	public void p8ARecycledRowDropsTheEarlierFriendsPicture() throws Exception {
		send(2, 1, "P", base64(picture()));
		Person vWith = new Person(), vWithout = new Person();
		// The picture's server address is taken from the message user 2 just sent to user 1.
		vWith.FriendPic = received(1, 2).getJSONObject(0).getString("content_url");
		PersonListAdapter vAdapter = new PersonListAdapter(login().get(), Arrays.asList(vWith, vWithout), null);
		View vRow = vAdapter.getView(0, null, null);
		ImageView vHead = vRow.findViewById(R.id.iv_head_image);
		waitUntil(() -> vHead.getDrawable() instanceof BitmapDrawable // the 3:2 picture, not a square placeholder
				&& ((BitmapDrawable) vHead.getDrawable()).getBitmap().getWidth() > ((BitmapDrawable) vHead.getDrawable()).getBitmap().getHeight());
		Object vPicture = vHead.getDrawable();
		vAdapter.getView(1, vRow, null);
		assertNotSame(vPicture, vHead.getDrawable());
	}
}
