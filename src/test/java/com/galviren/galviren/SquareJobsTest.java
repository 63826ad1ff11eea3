/*
 * Drives the square (nearby voice messages) through MainActivity as user 1, while user 2's device
 * is played by calling the request classes HJLobbyMsg, HJPersonMsg and HJUserPicList directly.
 * Voice files are made-up AMR data; otherSends registers each one's duration with
 * ShadowMediaPlayer under the path the app caches downloads at, and playing compares the square's
 * player against that path. Time moves on the main looper through idleFor, and runUntil
 * interleaves that with polling; recording length is measured on the wall clock, so record also
 * sleeps for real. Reflection reaches private fields: the VoiceMenu recorder, the stub server's
 * file directory and the window's layout listeners.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.engine.data.HJLobbyMsg;
import com.engine.data.HJPersonMsg;
import com.engine.data.HJUserPicList;
import com.engine.pub.DatasConfig;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.PersonImageViewerActivity;
import com.galviren.galviren.activity.chat.PersonInfoActivity;
import com.galviren.galviren.activity.chat.VoiceMenu;
import com.galviren.galviren.activity.server.PushIntentService;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.galviren.adapter.SquareChatAdapter;
import com.galviren.galviren.fragment.SquareFragment;
import com.galviren.model.LobbyMessage;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;
import com.galviren.utils.BMapUtil;
import com.galviren.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The square jobs: user 1 (主播小王) on the device, user 2 (主播小林) on another. */
public class SquareJobsTest extends AppTestBase {

	/**
	 * Directory the app caches downloaded voices in; cacheOf rebuilds its file names.
	 */
	private static final String CACHE = "/sdcard/MyVoiceForder/Record/";
	private final Context mApp = RuntimeEnvironment.getApplication();
	private MainActivity mMain;
	private ListView mList;

	/**
	 * Every test starts with a device position; messages sent from other coordinates show a
	 * distance from it.
	 */
	@Before
	public void device() {
		fixLocation(39.90, 116.40);
	}

	/** A real AMR-NB file of inFrames 20 ms frames. */
	private static byte[] amr(int inFrames) {
		// A 6-byte header plus 32 bytes per frame, so amr(50) is 1606 bytes; only the first byte
		// of each frame is set and the rest stays zero.
		byte[] vData = new byte[6 + 32 * inFrames];
		System.arraycopy("#!AMR\n".getBytes(), 0, vData, 0, 6);
		for (int i = 0; i < inFrames; i++)
			vData[6 + 32 * i] = 0x3C;
		return vData;
	}

	private static File cacheOf(String inUrl) {
		// Name is the URL's hashCode with '-' turned into '_', plus ".amr"; a hash of -123 gives
		// "_123.amr".
		return new File(CACHE + String.valueOf(inUrl.hashCode()).replaceAll("-", "_") + ".amr");
	}

	private DataSource source(String inUrl) {
		// Must equal the data source the app gives its player, since playing compares the two.
		return DataSource.toDataSource(mApp, Uri.fromFile(cacheOf(inUrl)));
	}

	/** User 2's device sends a square voice message; returns its URL. The host's player knows it as 3 s of sound. */
	private String otherSends(String inTag) {
		boolean[] vDone = new boolean[1];
		HJLobbyMsg vLobby = new HJLobbyMsg();
		// Sends as user 2 with tag inTag and the base64 of amr(50); the callback only sets a flag,
		// which waitUntil polls.
		vLobby.sendMsgLobby("o", mMain, 2, "116.41", "39.90", 0, "W", "S", inTag, 1,
				Base64.encodeToString(amr(50), Base64.NO_WRAP), inBack -> vDone[0] = true);
		waitUntil(() -> vDone[0]);
		// The server's reply appends the new message last, so its URL is read from the end of the
		// list.
		String vUrl = vLobby.mLobbyMsgList.get(vLobby.mLobbyMsgList.size() - 1).content_url;
		// Registers 3000 ms of duration and no preparation delay, so the shadow player plays the
		// cached file for 3 s of looper time.
		ShadowMediaPlayer.addMediaInfo(source(vUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
		return vUrl;
	}

	private static void idleFor(long inMillis) {
		// Advances the main looper's clock by inMillis and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(inMillis));
	}

	/** Waits while the device's clock runs on. */
	private static void runUntil(BooleanSupplier inCondition) {
		waitUntil(() -> {
			// Each poll moves the clock 100 ms, so timers and playback go on while the condition
			// is awaited.
			idleFor(100);
			return inCondition.getAsBoolean();
		});
	}

	/** Launcher with a remembered account; the square shows. */
	private void start(String inAccount) {
		BMapUtil.setRemember(mApp, inAccount, "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		mMain = startNext(MainActivity.class);
		// The square's list; count, item, row and playing all read it, so start must come first.
		mList = (ListView) mMain.findViewById(R.id.chat_list);
	}

	/** The square's first load follows the first location fix. */
	private static void firstFix() {
		// 3 s of looper time is enough for the first fix and the load it starts.
		idleFor(3000);
	}

	private int count() {
		return mList.getAdapter().getCount();
	}

	private LobbyMessage item(int inIndex) {
		return (LobbyMessage) mList.getAdapter().getItem(inIndex);
	}

	private View row(int inIndex) {
		// Rows appear only after layout; inIndex counts from the first visible row.
		waitUntil(() -> mList.getChildCount() > inIndex);
		return mList.getChildAt(inIndex);
	}

	private static String text(View inRow, int inId) {
		return ((TextView) inRow.findViewById(inId)).getText().toString();
	}

	/** Whether the square's player is playing the cached voice of inUrl. */
	private boolean playing(String inUrl) {
		// The adapter's own player, so the check follows whatever the square is actually playing.
		MediaPlayer vPlayer = ((SquareChatAdapter) mList.getAdapter()).mMediaPlayer;
		return vPlayer.isPlaying() && source(inUrl).equals(shadowOf(vPlayer).getDataSource());
	}

	private View view(int inId) {
		return mMain.findViewById(inId);
	}

	@Test
	public void s1BrowseShowsNearbyMessagesAndPlaysTheUnreadInTurn() {
		start("13800000001");
		// Both are sent before the first fix, so the first load brings both and both are unread.
		String vUrl1 = otherSends("3"), vUrl2 = otherSends("5");
		firstFix();
		runUntil(() -> count() == 2);
		View vRow = row(0);
		assertEquals("主播小林", text(vRow, R.id.tv_nick_name));
		assertEquals(" 854米", text(vRow, R.id.tv_distance));
		assertFalse(text(vRow, R.id.formclient_row_date).isEmpty());
		assertEquals(R.drawable.type3_n, shadowOf(((ImageView) vRow.findViewById(R.id.voice_img)).getDrawable()).getCreatedFromResId());
		// Unread voices play one after the other: the second must start after the first, and each
		// must have been downloaded into the cache.
		runUntil(() -> playing(vUrl1));
		assertTrue(cacheOf(vUrl1).length() > 0);
		runUntil(() -> playing(vUrl2));
		assertTrue(cacheOf(vUrl2).length() > 0);
		String vUrl3 = otherSends("7");
		// Moving the clock 180 s triggers the regular refresh, which lists the third message and
		// plays it as the newest unread.
		idleFor(180000); // the square's regular refresh
		runUntil(() -> count() == 3 && playing(vUrl3));
	}

	@Test
	public void s1AMessageWithNoSenderIdIsListed() {
		start("13800000001");
		// Fed straight to the adapter, bypassing the server; the row must render with no sender to
		// look up.
		LobbyMessage vMsg = new LobbyMessage(); // send_user_id 0
		vMsg.coor_lat = "39.90";
		vMsg.coor_lng = "116.41";
		((SquareChatAdapter) mList.getAdapter()).refreshList(new ArrayList<>(Arrays.asList(vMsg)));
		assertNotNull(row(0));
	}

	@Test
	public void s1AVoiceThatFailsToDownloadHoldsUpNoOther() throws Exception {
		start("13800000001");
		String vGone = otherSends("3"), vUrl = otherSends("5");
		// the first voice's file is gone from the server
		Field vDir = StubServer.class.getDeclaredField("mDir");
		vDir.setAccessible(true);
		// Removes the stored file named by the URL's last path segment, so that voice's download
		// fails, yet the next voice must still play.
		assertTrue(new File((File) vDir.get(mServer), vGone.substring(vGone.lastIndexOf('/') + 1)).delete());
		firstFix();
		runUntil(() -> playing(vUrl));
	}

	@Test
	public void s1TheSquareShownAgainBeforeAFixLoads() {
		start("13800000001");
		otherSends("3");
		view(R.id.layout_center).performClick();
		view(R.id.layout_left).performClick();
		// Without firstFix the looper clock stands, so no fix has arrived; switching tabs back
		// must still load the one message.
		waitUntil(() -> count() == 1); // the device's clock stands: no fix yet
	}

	/** How many global layout listeners the square's window holds. */
	private int layoutListeners() throws Exception {
		// The field is private, and its value's type is internal, so size is also called by
		// reflection.
		Field vField = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		vField.setAccessible(true);
		Object vListeners = vField.get(mList.getViewTreeObserver());
		Method vSize = vListeners.getClass().getDeclaredMethod("size");
		vSize.setAccessible(true);
		return (Integer) vSize.invoke(vListeners);
	}

	@Test
	public void s1RefreshesLeaveNoLayoutListenersBehind() throws Exception {
		start("13800000001");
		otherSends("3");
		firstFix();
		runUntil(() -> count() == 1);
		int vBefore = layoutListeners();
		for (int i = 0; i < 10; i++) {
			view(R.id.layout_center).performClick();
			view(R.id.layout_left).performClick();
			idleFor(100);
		}
		// Ten tab round trips may leave at most one more listener than before; each refresh must
		// remove what it adds.
		assertTrue(layoutListeners() + " after " + vBefore, layoutListeners() <= vBefore + 1);
	}

	@Test
	public void s1AShopUsersSquareAsksForNothing() {
		// Logged in as the shop account, the square must request nothing: after the fix, a refresh
		// period and 2 s of real time, the list stays empty.
		start("13800000003");
		otherSends("3");
		firstFix();
		idleFor(180000);
		long vEnd = System.currentTimeMillis() + 2000;
		waitUntil(() -> System.currentTimeMillis() > vEnd);
		assertEquals(0, count());
	}

	/** The centre button of the VoiceMenu (its last child). */
	private View recordButton() {
		ViewGroup vMenu = (ViewGroup) view(R.id.voicemenu);
		return vMenu.getChildAt(vMenu.getChildCount() - 1);
	}

	private static void touch(View inView, int inAction, float inY) {
		// x is fixed at 10; only y varies, to tell a plain release from a slide.
		inView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), inAction, 10, inY, 0));
	}

	/** Holds the record button for inMillis (up at inUpY) while the device records into the recorder's file; returns that file. */
	private File record(long inMillis, float inUpY) throws Exception {
		View vButton = recordButton();
		// Pressing creates the recorder; its private mRecorder field is read from the button's
		// parent VoiceMenu.
		touch(vButton, MotionEvent.ACTION_DOWN, 10);
		Field vField = VoiceMenu.class.getDeclaredField("mRecorder");
		vField.setAccessible(true);
		File vFile = new File(shadowOf((MediaRecorder) vField.get(vButton.getParent())).getOutputPath());
		// The shadow recorder writes nothing, so amr(60) is put into its output file to give the
		// upload real content.
		Files.write(vFile.toPath(), amr(60));
		idleFor(inMillis);
		Thread.sleep(inMillis); // the recorder measures the press on the wall clock
		// A y other than 10 is first sent as a move, so the menu sees the slide before the
		// release.
		if (inUpY != 10)
			touch(vButton, MotionEvent.ACTION_MOVE, inUpY);
		touch(vButton, MotionEvent.ACTION_UP, inUpY);
		return vFile;
	}

	@Test
	public void s2RecordedVoiceGoesOutWithItsSceneTag() throws Exception {
		start("13800000001");
		firstFix();
		File vFile = record(1500, 10);
		// Menu child id 4 tags the recording "4"; the row appears at once as a local item before
		// the upload ends.
		view(R.id.voicemenu).findViewById(4).performClick();
		assertTrue(item(0).isLocal);
		// a second recording within 2.5 s waits for its own pick
		record(1100, 10);
		Thread.sleep(1500);
		idleFor(100);
		view(R.id.voicemenu).findViewById(5).performClick();
		// Both rows must turn non-local once the server has stored them, the second with the tag
		// picked for it.
		waitUntil(() -> count() == 2 && !item(0).isLocal && !item(1).isLocal);
		assertEquals("5", item(1).msg_tag);
		View vRow = row(0);
		assertEquals("主播小王", text(vRow, R.id.tv_nick_name));
		// Own messages show no distance.
		assertEquals(View.GONE, vRow.findViewById(R.id.tv_distance).getVisibility());
		// user 2's device receives it with its tag and its sound
		HJLobbyMsg vOther = new HJLobbyMsg();
		boolean[] vDone = new boolean[1];
		vOther.getMsgLobby("o", mMain, 2, "116.41", "39.90", 0, "C", inBack -> vDone[0] = true);
		waitUntil(() -> vDone[0]);
		LobbyMessage vGot = vOther.mLobbyMsgList.get(0);
		assertEquals(1, vGot.send_user_id);
		assertEquals("4", vGot.msg_tag);
		CommonUtils.downloadFile(vGot.content_url, "S");
		// The bytes user 2 downloads must match the file the recorder produced.
		assertTrue(Arrays.equals(Files.readAllBytes(vFile.toPath()), Files.readAllBytes(cacheOf(vGot.content_url).toPath())));
		// no tag picked: tag 7 after the timeout
		record(1500, 10);
		waitUntil(() -> count() == 3 && !item(2).isLocal);
		assertEquals("7", item(2).msg_tag);
	}

	@Test
	public void s2SlidUpOrTooShortRecordingsAreDropped() throws Exception {
		start("13800000001");
		firstFix();
		// A slide to y -1000 cancels; the toast confirms it and the file is deleted.
		File vCancelled = record(1500, -1000);
		assertEquals("已取消，无效文件已删除！", ShadowToast.getTextOfLatestToast());
		assertFalse(vCancelled.exists());
		// Released at once, the recording is too short and its file is deleted too.
		File vShort = record(0, 10); // up at once
		assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
		assertFalse(vShort.exists());
		idleFor(3000);
		// Neither dropped recording may be sent, even after 3 s more.
		assertEquals(0, count());
	}

	@Test
	public void s3TapPlaysAMessageAndTapAgainStops() {
		start("13800000001");
		String vUrl = otherSends("2");
		firstFix();
		runUntil(() -> playing(vUrl)); // played once by itself, as it is new
		// After its 3 s the voice stops; a tap then replays it and a second tap stops it.
		runUntil(() -> !playing(vUrl));
		row(0).findViewById(R.id.formclient_row_msg).performClick();
		assertTrue(playing(vUrl));
		row(0).findViewById(R.id.formclient_row_msg).performClick();
		assertFalse(playing(vUrl));
	}

	@Test
	public void s3LeavingTheSquareStopsAVoiceWhoseRowIsOffScreen() throws Exception {
		start("13800000001");
		// the user's own message comes first; the first unread is the next, out of sight
		post("Msg/SendMsgLobby", new JSONObject().put("user_id", 1).put("content_text", Base64.encodeToString(amr(50), Base64.NO_WRAP)));
		String vUrl = otherSends("1");
		for (int i = 0; i < 8; i++)
			otherSends("2");
		firstFix();
		// Eight more messages push the first unread's row out of sight by the time it plays, which
		// the position check confirms.
		runUntil(() -> playing(vUrl));
		assertTrue(mList.getFirstVisiblePosition() > 1);
		view(R.id.layout_center).performClick();
		idleFor(100);
		// Switching to the shop tab must stop the voice even though its row has no view on screen.
		assertFalse(playing(vUrl));
	}

	/** Long-presses the sender's avatar of the first row and picks inId in the popup. */
	private void personMenu(int inId) {
		row(0).findViewById(R.id.from_head).performLongClick();
		// The long press opens a PopupWindow; the latest one the shadow application saw is the
		// person menu.
		PopupWindow vPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		vPopup.getContentView().findViewById(inId).performClick();
	}

	@Test
	public void s4AMutedSenderStaysOutForAnHour() {
		start("13800000001");
		otherSends("1");
		firstFix();
		runUntil(() -> count() == 1);
		personMenu(R.id.tv_shield);
		// Muting shows this toast; user 2's next message and the existing one are then left out
		// after the refresh.
		assertEquals("对方已被您屏蔽一小时", ShadowToast.getTextOfLatestToast());
		otherSends("1");
		idleFor(180000);
		runUntil(() -> count() == 0);
		// an hour later (the device's clock is the wall clock: the mute is moved an hour back)
		DatasConfig.shieldMap.put(2L, System.currentTimeMillis() - SquareFragment.shieldtime);
		otherSends("6");
		idleFor(180000);
		runUntil(() -> count() == 1);
		assertEquals("6", item(0).msg_tag);
	}

	/** A real 7x5 PNG picture. */
	private static String png() throws Exception {
		ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		// A 7x5 picture, so the avatar check can tell it from any placeholder by its width.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", vOut);
		return Base64.encodeToString(vOut.toByteArray(), Base64.NO_WRAP);
	}

	@Test
	public void s5PersonInfoShowsNameAvatarPhotosAndLeadsToAChat() throws Exception {
		start("13800000001");
		int[] vDone = new int[1];
		HJUserPicList vPics = new HJUserPicList();
		vPics.AddUserPic("o", mMain, 2, png(), "一", 0, "", inBack -> vDone[0]++);
		vPics.AddUserPic("o", mMain, 2, png(), "二", 0, "", inBack -> vDone[0]++);
		waitUntil(() -> vDone[0] == 2);
		String vAvatarUrl = vPics.mPics.get(0).pic_url; // user 2's first photo is their avatar too
		// The server's user record stores only the file name, so it is cut from the URL after the
		// last '/'.
		mServer.user(2).pic = vAvatarUrl.substring(vAvatarUrl.lastIndexOf('/') + 1);
		otherSends("1");
		firstFix();
		runUntil(() -> count() == 1);
		personMenu(R.id.tv_info);
		PersonInfoActivity vInfo = startNext(PersonInfoActivity.class);
		ImageView vAvatar = (ImageView) vInfo.findViewById(R.id.user_headImg);
		// The avatar is loaded asynchronously; a bitmap 7 wide shows the uploaded picture arrived.
		waitUntil(() -> vAvatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) vAvatar.getDrawable()).getBitmap().getWidth() == 7);
		assertEquals("主播小林", ((TextView) vInfo.findViewById(R.id.user_name)).getText().toString());
		waitUntil(() -> ((ViewGroup) vInfo.findViewById(R.id.ll_horizontal_container)).getChildCount() == 2);
		vInfo.findViewById(R.id.rl_pics).performClick();
		PersonImageViewerActivity vViewer = startNext(PersonImageViewerActivity.class);
		waitUntil(() -> ((ViewPager) vViewer.findViewById(R.id.vp_pics)).getAdapter() != null);
		assertEquals(2, ((ViewPager) vViewer.findViewById(R.id.vp_pics)).getAdapter().getCount());
		// The viewer has two pages, one per photo, and is titled with the current page over the
		// total.
		assertEquals("1/2", ((TextView) vViewer.findViewById(R.id.tv_title)).getText().toString());
		// On the person info screen this view starts a chat; the person handed over must be user
		// 2.
		vInfo.findViewById(R.id.tv_add_goods).performClick();
		ChatActivity vChat = startNext(ChatActivity.class);
		assertEquals(2, ((Person) vChat.getIntent().getSerializableExtra("person")).FriendUserID);
	}

	@Test
	public void s6PrivateChatInsideTheSquare() throws Exception {
		start("13800000001");
		otherSends("1");
		firstFix();
		runUntil(() -> count() == 1);
		// Tapping the avatar opens a private chat inside the square: the person list shows, the
		// content frame holds one chat view and APPStatus becomes 2.
		row(0).findViewById(R.id.from_head).performClick();
		idleFor(100);
		ViewGroup vPersons = (ViewGroup) view(R.id.fl_chatlist), vContent = (ViewGroup) view(R.id.fl_content);
		assertEquals(View.VISIBLE, view(R.id.fl_person_list).getVisibility());
		assertTrue(vContent.isShown());
		assertEquals(1, vContent.getChildCount());
		assertEquals(2, DatasConfig.APPStatus);
		// a finger on the chat's record button records for user 2, not for the square
		ChatActivity vChat = (ChatActivity) vContent.getChildAt(0).findViewById(R.id.btn_chat_voice).getContext();
		vChat.findViewById(R.id.btn_chat_voice).performClick();
		idleFor(100);
		ViewGroup vMenu = (ViewGroup) vChat.findViewById(R.id.voicemenu);
		View vButton = vMenu.getChildAt(vMenu.getChildCount() - 1);
		int[] vAt = new int[2];
		vButton.getLocationInWindow(vAt);
		View vWindow = mMain.getWindow().getDecorView();
		// The press is sent through the main window at the button's centre, so the test covers
		// which view the window routes it to.
		float vX = vAt[0] + vButton.getWidth() / 2f, vY = vAt[1] + vButton.getHeight() / 2f;
		vWindow.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, vX, vY, 0));
		Field vRecorder = VoiceMenu.class.getDeclaredField("mRecorder");
		vRecorder.setAccessible(true);
		// A non-null recorder in the chat's VoiceMenu shows the chat took the press.
		assertNotNull("the square's record button took the press", vRecorder.get(vMenu));
		Files.write(new File(shadowOf((MediaRecorder) vRecorder.get(vMenu)).getOutputPath()).toPath(), amr(60));
		// The recorder measures the press on the wall clock, so the sleep makes it long enough to
		// keep.
		Thread.sleep(1100);
		vWindow.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vX, vY, 0));
		waitUntil(() -> {
			try {
				return post("Msg/GetMsgPersonOne", new JSONObject().put("user_id", 2).put("other_user_id", 1)).getJSONArray("data_list_lobby").length() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The voice went out as a private message only: the square still holds just user 2's
		// single message.
		assertEquals(1, post("Msg/GetMsgLobby", new JSONObject()).getJSONArray("data_list_lobby").length());
		// back to the square by its anchor
		vPersons.getChildAt(0).performClick();
		assertFalse(vContent.isShown());
		// Tapping the first anchor returns to the square and hides the chat content.
		assertTrue(view(R.id.second_left).isShown());
		// user 2 writes privately: a push, and the person's anchor gets its unread mark
		PersonMessage vMsg = new PersonMessage();
		vMsg.send_user_id = 2;
		vMsg.to_user_id = 1;
		vMsg.msg_type = "T";
		vMsg.content_text = "你好";
		vMsg.coor_lng = "116.41";
		vMsg.coor_lat = "39.90";
		boolean[] vSent = new boolean[1];
		new HJPersonMsg().sendPersonMsg("o", mMain, vMsg, 0, inBack -> vSent[0] = true);
		waitUntil(() -> vSent[0]);
		// A push body of kind "message_person" from user 2 to user 1, as the push service receives
		// it.
		String vPush = "{\"title\":\"t\",\"text\":\"你好\",\"ticker\":\"t\",\"custom\":\"message_person\",\"extra\":{\"send_user_id\":\"2\",\"to_user_id\":\"1\"}}";
		Robolectric.buildService(PushIntentService.class, new Intent().putExtra("body", vPush)).create().startCommand(0, 1);
		ViewGroup vAnchor = (ViewGroup) vPersons.getChildAt(1);
		// The second anchor's second child is the unread mark, awaited while the looper runs.
		runUntil(() -> vAnchor.getChildAt(1).getVisibility() == View.VISIBLE);
		// delete the person: long press, then tap
		vAnchor.performLongClick();
		// A long press arms deletion and the tap deletes: only the square's anchor remains and the
		// person list hides.
		vAnchor.performClick();
		assertEquals(1, vPersons.getChildCount()); // the square's anchor only
		assertEquals(View.GONE, view(R.id.fl_person_list).getVisibility());
	}
}
