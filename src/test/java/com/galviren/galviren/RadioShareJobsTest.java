/*
 * Runs radio and WeChat share jobs from the main screen. openMain logs in through the splash,
 * openRadioTab switches tabs and waits for rows, and openFirstProgramme opens a detail screen. The
 * share tests then read the last request handed to WXAPIFactory and check its scene, link, title,
 * description and thumbnail. Views are found by id or, through withText, by their visible label,
 * and resId reports which drawable resource an image or background came from.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.engine.data.HJRadio;
import com.galviren.galviren.activity.radio.RadioDetailActivity;
import com.galviren.galviren.activity.radio.RadioHisActivity;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.galviren.wxapi.WXShareActivity;
import com.galviren.galviren.wxapi.wxserver.ShareContentWebpage;
import com.galviren.galviren.wxapi.wxserver.WXShareHelper;
import com.galviren.model.RadioInfo;
import com.galviren.utils.BMapUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;

/** Radio (R1-R3) and sharing (X1, X2) jobs from the main screen, against the backend replacement. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioShareJobsTest extends AppTestBase {

	/** The device has a location fix; the share helper must not keep an earlier test's app. */
	@Before
	public void device() throws Exception {
		fixLocation(39.915, 116.404);
		// The singleton field is private, so it is reached by reflection; setting it to null drops
		// the helper cached by an earlier test.
		java.lang.reflect.Field vField = WXShareHelper.class.getDeclaredField("instance");
		vField.setAccessible(true);
		vField.set(null, null);
	}

	private MainActivity openMain() {
		BMapUtil.setRemember(RuntimeEnvironment.getApplication(), "13800000001", "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		return startNext(MainActivity.class);
	}

	private static ListView openRadioTab(MainActivity inMain) {
		inMain.findViewById(R.id.layout_right).performClick();
		ListView vList = (ListView) inMain.findViewById(R.id.radio_listview);
		// Two laid-out rows are enough, since the tests read rows 0 and 1 only.
		waitUntil(() -> vList.getChildCount() >= 2);
		return vList;
	}

	private static String text(View inRow, int inId) {
		return ((TextView) inRow.findViewById(inId)).getText().toString();
	}

	private static int resId(View inView) {
		// Image views are judged by their drawable, other views by their background; the shadow
		// tells which resource id created it.
		return shadowOf(inView instanceof ImageView ? ((ImageView) inView).getDrawable() : inView.getBackground()).getCreatedFromResId();
	}

	private static void click(android.app.Activity inActivity, String inText) {
		withText(inActivity.getWindow().getDecorView(), inText).performClick();
	}

	private static RadioDetailActivity openFirstProgramme(ListView inList) {
		// The click goes to the programme area inside the row, not the row itself, to open the
		// detail screen.
		inList.getChildAt(0).findViewById(R.id.rl_program).performClick();
		return startNext(RadioDetailActivity.class);
	}

	private static SendMessageToWX.Req share(int inButton) {
		WXShareActivity vShare = startNext(WXShareActivity.class);
		vShare.findViewById(inButton).performClick();
		// The share screen must finish on a button tap; the request it sent is then read from the
		// factory's last-request record.
		assertTrue(vShare.isFinishing());
		return (SendMessageToWX.Req) WXAPIFactory.getLastReq();
	}

	@Test
	public void r1TheRadioTabListsTheProgrammesAndReloadsOnEachSelect() throws Exception {
		MainActivity vMain = openMain();
		ListView vHidden = (ListView) vMain.findViewById(R.id.radio_listview);
		// The list loads before its tab is selected; the server serves three programmes.
		waitUntil(() -> vHidden.getAdapter().getCount() == 3);
		// meanwhile the host gets an avatar, which the list shows once the tab is selected
		Bitmap vAvatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream vPng = new ByteArrayOutputStream();
		vAvatar.compress(Bitmap.CompressFormat.PNG, 100, vPng);
		post("User/ModifyUserHeadPic", new JSONObject().put("user_id", 1).put("pic_content", Base64.getEncoder().encodeToString(vPng.toByteArray())));

		ListView vList = openRadioTab(vMain);
		View vRow = vList.getChildAt(0);
		assertEquals("早间新闻", text(vRow, R.id.tv_program_name));
		assertEquals("主播小王", text(vRow, R.id.tv_compere_name));
		// Play time shows a full date and a time to the second.
		assertTrue(text(vRow, R.id.tv_playtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		RadioInfo vFirst = HJRadio.getHJRadio().mRadioList.get(0);
		assertTrue(vFirst.program_end_time.compareTo(vFirst.program_begin_time) > 0);
		// The first row carries the playing marker and the second the ready marker.
		assertEquals(R.drawable.playing, resId(vRow.findViewById(R.id.ll_playstatus)));
		assertEquals(R.drawable.play_ready, resId(vList.getChildAt(1).findViewById(R.id.ll_playstatus)));
		// The host's new avatar replaces the default face once loaded.
		waitUntil(() -> resId(vList.getChildAt(0).findViewById(R.id.iv_compere_pic)) != R.drawable.user_default_face);
		// The programme picture is fetched straight from the server, and its pixel (0,0) is
		// compared with the row's image.
		Bitmap vServed = BitmapFactory.decodeStream(new URL(mServer.baseUrl() + "files/program1.png").openStream());
		waitUntil(() -> {
			Drawable vPic = ((ImageView) vList.getChildAt(0).findViewById(R.id.iv_program_pic)).getDrawable();
			return vPic instanceof BitmapDrawable && ((BitmapDrawable) vPic).getBitmap().getPixel(0, 0) == vServed.getPixel(0, 0);
		});
	}

	@Test
	public void r2ARowPlaysItsProgrammeInTheDetailScreen() {
		RadioDetailActivity vDetail = openFirstProgramme(openRadioTab(openMain()));
		assertEquals("城市之声", ((TextView) vDetail.findViewById(R.id.tv_title)).getText().toString());
		WebView vWeb = (WebView) vDetail.findViewById(R.id.radio_wb);
		// The detail screen loads the programme's page in its WebView.
		assertEquals(mServer.baseUrl() + "files/program1.html", shadowOf(vWeb).getLastLoadedUrl());
	}

	@Test
	public void r3PastProgrammesListAndARowPlaysTheReplay() {
		RadioDetailActivity vDetail = openFirstProgramme(openRadioTab(openMain()));
		// The past-programmes button is found by its label.
		click(vDetail, "往期节目");
		RadioHisActivity vHis = startNext(RadioHisActivity.class);
		ListView vList = (ListView) vHis.findViewById(R.id.radio_his_listview);
		waitUntil(() -> vList.getChildCount() == 2);
		assertEquals("城市之声", ((TextView) vHis.findViewById(R.id.tv_radioname)).getText().toString());
		assertEquals("本地生活资讯与音乐", ((TextView) vHis.findViewById(R.id.tv_radiodesc)).getText().toString());
		View vRow = vList.getChildAt(0);
		assertEquals("主播小林", text(vRow, R.id.tv_compere));
		// Past rows show a date with a start and an end time.
		assertTrue(text(vRow, R.id.tv_playtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d-\\d\\d:\\d\\d"));

		// The row starts a new detail screen, yet the earlier detail's WebView is checked: after
		// the main looper idles, it shows program4.html.
		vList.performItemClick(vRow, 0, 0);
		Intent vNext = shadowOf(vHis).getNextStartedActivity();
		assertEquals(RadioDetailActivity.class.getName(), vNext.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		WebView vWeb = (WebView) vDetail.findViewById(R.id.radio_wb);
		assertEquals(mServer.baseUrl() + "files/program4.html", shadowOf(vWeb).getLastLoadedUrl());
	}

	@Test
	public void x1ASquareMessageIsSharedToAChat() throws Exception {
		// 6 header bytes plus ten 32-byte frames, 326 bytes in all; each frame's first byte is set
		// and the rest stay zero.
		byte[] vAmr = new byte[6 + 32 * 10];
		System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, vAmr, 0, 6);
		for (int i = 6; i < vAmr.length; i += 32)
			vAmr[i] = 0x3C;
		JSONObject vSent = post("Msg/SendMsgLobby", new JSONObject().put("user_id", 2).put("coor_lng", 116.41).put("coor_lat", 39.92)
				.put("msg_type", "S").put("msg_tag", "1").put("msg_time_len", 1).put("content_text", Base64.getEncoder().encodeToString(vAmr)));
		// The message id is needed for the expected share link.
		long vMsgId = vSent.getJSONArray("data_list_lobby").getJSONObject(0).getLong("msg_id");

		MainActivity vMain = openMain();
		// Advances the main looper's clock by three seconds so that delayed posts on it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ListView vSquare = (ListView) vMain.findViewById(R.id.chat_list);
		waitUntil(() -> vSquare.getChildCount() > 0);
		// The last row holds the message just sent by user 2.
		View vRow = vSquare.getChildAt(vSquare.getChildCount() - 1);
		assertEquals("主播小林", text(vRow, R.id.tv_nick_name));
		// A long press on the bubble opens a popup; clicking its content view starts the share
		// screen.
		vRow.findViewById(R.id.formclient_row_msg).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();

		SendMessageToWX.Req vReq = share(R.id.wxshare_talk);
		assertEquals(SendMessageToWX.Req.WXSceneSession, vReq.scene);
		// The link carries the message id and the sender id 2.
		assertEquals("http://share.example/share/me?state=" + vMsgId + ",2&top=1", ((WXWebpageObject) vReq.message.mediaObject).webpageUrl);
		assertEquals("哎呀，出大事儿了，这哥们实在太猛了", vReq.message.title);
		assertEquals("胡椒是一款基于地理位置社交的app, 100万人正在玩胡椒", vReq.message.description);
		// the sender's avatar as the bubble shows it, within the share SDK's 32 KB
		assertTrue(vReq.message.thumbData.length <= 32768);
		// The thumbnail keeps the width the sender's head view has in the bubble.
		assertEquals(vRow.findViewById(R.id.from_head).getWidth(),
				BitmapFactory.decodeByteArray(vReq.message.thumbData, 0, vReq.message.thumbData.length).getWidth());
	}

	@Test
	public void x2AProgrammeIsSharedToMoments() {
		ListView vList = openRadioTab(openMain());
		// The programme picture as the list shows it; the share thumbnail must equal its PNG
		// encoding byte for byte.
		Bitmap vPicture = ((BitmapDrawable) ((ImageView) vList.getChildAt(0).findViewById(R.id.iv_program_pic)).getDrawable()).getBitmap();
		RadioDetailActivity vDetail = openFirstProgramme(vList);
		click(vDetail, "分享");

		SendMessageToWX.Req vReq = share(R.id.wxshare_frends);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, vReq.scene);
		assertEquals(mServer.baseUrl() + "files/program1.html", ((WXWebpageObject) vReq.message.mediaObject).webpageUrl);
		assertEquals("我正在听城市之声电台，告诉你不知道却很想知道的那些事儿", vReq.message.title);
		assertEquals("本地生活资讯与音乐", vReq.message.description);
		ByteArrayOutputStream vPng = new ByteArrayOutputStream();
		vPicture.compress(Bitmap.CompressFormat.PNG, 100, vPng);
		assertArrayEquals(vPng.toByteArray(), vReq.message.thumbData);
	}

	@Test
	public void aCameraSizedPhotoIsSharedWithinTheLimit() throws Exception {
		Bitmap vPhoto = Bitmap.createBitmap(3264, 2448, Bitmap.Config.ARGB_8888);	// 8 megapixels: over 32 KB even at JPEG quality 0
		vPhoto.eraseColor(Color.BLUE);
		ShareContentWebpage[] vContent = new ShareContentWebpage[1];
		// Built on a daemon thread joined for at most 30 seconds, so a slow compression fails the
		// assertion below instead of hanging the test.
		Thread vCompress = new Thread(() -> vContent[0] = new ShareContentWebpage("节目", "简介", mServer.baseUrl() + "files/program1.html", vPhoto));
		vCompress.setDaemon(true);
		vCompress.start();
		vCompress.join(30000);
		assertNotNull("still compressing", vContent[0]);
		WXShareHelper.getInstance(RuntimeEnvironment.getApplication()).shareByWeixin(vContent[0], SendMessageToWX.Req.WXSceneSession);
		// Even this large picture ends up within the 32 KB thumbnail limit.
		assertTrue(((SendMessageToWX.Req) WXAPIFactory.getLastReq()).message.thumbData.length <= 32768);
	}

	@Test
	public void shareChecksGiveTheirMessages() {
		Object vBefore = WXAPIFactory.getLastReq();
		// a detail screen started without a programme (as the past-programme rows start it): no URL
		RadioDetailActivity vDetail = Robolectric.buildActivity(RadioDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RadioDetailActivity.class)).setup().get();
		click(vDetail, "分享");
		// With no URL, the empty-content toast shows and the last request stays the one from
		// before.
		share(R.id.wxshare_talk);
		assertEquals("内容为空，分享失败！", ShadowToast.getTextOfLatestToast());
		assertSame(vBefore, WXAPIFactory.getLastReq());

		// no content: the share screen ignores the taps, the helper refuses it
		WXShareActivity vShare = Robolectric.buildActivity(WXShareActivity.class).setup().get();
		// With no content the tap is ignored, and the screen stays open.
		vShare.findViewById(R.id.wxshare_frends).performClick();
		assertFalse(vShare.isFinishing());
		// Null content passed to the helper directly is refused with its own toast.
		WXShareHelper.getInstance(vShare).shareWebPage(SendMessageToWX.Req.WXSceneSession, null);
		assertEquals("请初始化分享对象！", ShadowToast.getTextOfLatestToast());
		assertSame(vBefore, WXAPIFactory.getLastReq());
	}
}
