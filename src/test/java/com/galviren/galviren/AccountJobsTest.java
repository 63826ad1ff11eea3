/*
 * Robolectric tests that run the account screens from the launcher, against the StubServer that
 * AppTestBase starts. Each test types into fields, clicks views and then waits, via startNext,
 * expectDialog or expectToast, for the next activity, dialog or toast the app shows. The server's
 * answers come from worker threads, so every check polls while the main looper runs rather than
 * asserting at once. Helpers at the bottom chain the screens (launch, logIn, resetScreen,
 * changePwdScreen, settings, pickPicture) so each test states only its own steps. The tests expect
 * user 1 to hold ACCOUNT and user 2 to hold 13800000002, both with password 123456.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.engine.data.BUUser;
import com.engine.pub.MD5;
import com.galviren.galviren.activity.menu.SettingActivity;
import com.galviren.galviren.activity.menu.UserHeadPicActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.activity.setting.ChangePwdActivity;
import com.galviren.galviren.activity.user.ForgetPwdPhoneActivity;
import com.galviren.galviren.activity.user.LoginActivity;
import com.galviren.galviren.activity.user.RegistActivity;
import com.galviren.galviren.activity.user.RegistPhoneActivity;
import com.galviren.galviren.activity.user.ResetPwdActivity;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.pub.BaseFun;
import com.galviren.utils.BMapUtil;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

/** Account jobs from the launcher: log in, register, reset or change the password, log out, change the avatar. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTestBase {

	/**
	 * Logging in with this number yields mUserId 1, as the first test asserts.
	 */
	private static final String ACCOUNT = "13800000001";

	// ------------------------------------------------------------------ U1

	@Test
	public void logInOpensTheSquareAndTheNextStartLogsInByItself() {
		// Gives the device a position and waits until BDLBSHelper reports it, before any screen
		// that reads it starts.
		fixLocation();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Keeps the controller so the login activity can be taken through its lifecycle once Main
		// is up.
		ActivityController<LoginActivity> vLogin = startNextController(LoginActivity.class);
		MainActivity vMain = logIn(vLogin.get(), ACCOUNT, "123456");
		vLogin.pause().stop().destroy();	// Android ends the finished login screen once Main is up
		assertEquals(1, BUUser.getUser().mUserId);
		// The remembered list is flag, account, password; a successful login stores "true".
		assertEquals(Arrays.asList("true", ACCOUNT, "123456"), BMapUtil.getRemember(app()));
		ListView vRadio = (ListView) vMain.findViewById(R.id.radio_listview);
		// The square list fills only after the server answers, so this polls.
		waitUntil(() -> vRadio.getAdapter() != null && vRadio.getAdapter().getCount() > 0);

		// Renames the user on the server and drops the cached user, so the nick read after the
		// second launch can only come from a fresh automatic login.
		mServer.user(1).nick = "小王改名";
		BUUser.sUser = null;
		Robolectric.buildActivity(SplashActivity.class).setup();
		// startNext asserts that Main, not Login, follows the splash, so the remembered account
		// was used.
		startNext(MainActivity.class);
		assertEquals("小王改名", BUUser.getUser().mNickName);
	}

	@Test
	public void loginScreenChecks() {
		LoginActivity vLogin = launch();
		click(vLogin, R.id.button_login);
		expectDialog("请输入账号");
		// A whitespace-only account counts as empty and gives the same dialog.
		type(vLogin, R.id.edit_account, " ");
		click(vLogin, R.id.button_login);
		expectDialog("请输入账号");
		type(vLogin, R.id.edit_account, ACCOUNT);
		click(vLogin, R.id.button_login);
		expectDialog("请输入密码");
		type(vLogin, R.id.edit_password, "wrong");
		click(vLogin, R.id.button_login);
		expectDialog("密码错误");
		// After a failed login the button is enabled again, loading has ended and no screen has
		// been started.
		assertTrue(vLogin.findViewById(R.id.button_login).isEnabled());
		assertFalse(vLogin.isLoading());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ U2

	@Test
	public void registerWithAPhoneCode() throws Exception {
		click(launch(), R.id.ll_regist);
		RegistPhoneActivity vPhone = startNext(RegistPhoneActivity.class);
		String vCode = sendCode(vPhone, R.id.et_phone_num, "13900000009");
		TextView vSend = (TextView) vPhone.findViewById(R.id.tv_sendcode);
		// Right after sending, the button shows a countdown and is disabled.
		assertTrue(vSend.getText().toString().endsWith("秒后重新获取"));
		assertFalse(vSend.isEnabled());
		// Moves the main looper's clock 61 s ahead, long enough for the countdown to end and the
		// button to reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("发送验证码", vSend.getText().toString());
		assertTrue(vSend.isEnabled());
		type(vPhone, R.id.et_identify, vCode);
		click(vPhone, R.id.bt_commit);

		RegistActivity vRegist = startNext(RegistActivity.class);
		fillRegistration(vRegist, "新人", "pw1", "pw1");
		// Woman and shop are stored on the server as sex "W" and type "B", asserted below.
		click(vRegist, R.id.ll_woman);
		click(vRegist, R.id.layout_shop);
		click(vRegist, R.id.iv_user);
		pickPicture(vRegist, Color.RED);
		assertTrue(isColour(((ImageView) vRegist.findViewById(R.id.iv_user)).getDrawable(), Color.RED));
		// Registration sends the device position; the stored lng of 116.4 comes from this call.
		fixLocation();
		click(vRegist, R.id.bt_commit);

		startNext(MainActivity.class);
		StubServer.User vNew = mServer.userByAccount("13900000009");
		assertEquals(vNew.id, BUUser.getUser().mUserId);
		// The server holds the MD5 of the password, never the plain text.
		assertEquals(MD5.getMD5("pw1"), vNew.password);
		assertEquals("新人", vNew.nick);
		assertEquals("W", vNew.sex);
		assertEquals("B", vNew.type);
		assertEquals(116.4, vNew.lng, 1e-6);
		assertTrue(vNew.pic.endsWith(".jpg"));
		// B1 on this first start: every device report carries the push agent's id
		waitUntil(() -> !vNew.devices.isEmpty());
		// Lets any later device reports arrive, so the loop checks all of them.
		settle();
		for (JSONObject vReport : vNew.devices)
			assertEquals(PushAgent.getInstance(app()).getRegistrationId(), vReport.optString("token"));
	}

	@Test
	public void registrationScreenChecks() {
		click(launch(), R.id.ll_regist);
		RegistPhoneActivity vPhone = startNext(RegistPhoneActivity.class);
		click(vPhone, R.id.tv_sendcode);
		expectDialog("请输入手机号");
		click(vPhone, R.id.bt_commit);
		expectDialog("手机号或验证码为空");
		String vCode = sendCode(vPhone, R.id.et_phone_num, "13900000009");
		click(vPhone, R.id.bt_commit);
		expectDialog("手机号或验证码为空");
		// Picks a code sure to differ from the issued one: "111111" if the issued one is "000000",
		// else "000000".
		type(vPhone, R.id.et_identify, vCode.equals("000000") ? "111111" : "000000");
		click(vPhone, R.id.bt_commit);

		RegistActivity vRegist = startNext(RegistActivity.class);
		// Each row is nick, password, confirm and the dialog expected, so a single empty or
		// mismatched field is checked in turn.
		String[][] vCases = { { "", "pw", "pw", "用户名不能为空" }, { "新人", "", "pw", "密码不能为空" },
				{ "新人", "pw", "", "请输入确认密码" }, { "新人", "pw", "pw2", "两次密码输入不同" } };
		for (String[] vCase : vCases) {
			fillRegistration(vRegist, vCase[0], vCase[1], vCase[2]);
			click(vRegist, R.id.bt_commit);
			expectDialog(vCase[3]);
		}
		fillRegistration(vRegist, "新人", "pw", "pw");
		click(vRegist, R.id.bt_commit);
		// Before a position is known, the commit only shows this toast; after fixLocation, the
		// request reaches the server, which rejects the wrong code.
		expectToast("处理中，请稍后再试！");
		fixLocation();
		click(vRegist, R.id.bt_commit);
		expectDialog("验证码错误");
		assertTrue(vRegist.findViewById(R.id.bt_commit).isEnabled());
		// No user was created by the rejected registration.
		assertNull(mServer.userByAccount("13900000009"));
	}

	// ------------------------------------------------------------------ U3

	@Test
	public void resetAForgottenPassword() {
		fixLocation();
		ResetPwdActivity vReset = resetScreen(launch(), "13800000002", true);
		resetWith(vReset, "654321", "654321");
		// A reset logs user 2 in at once and ends the reset screen.
		startNext(MainActivity.class);
		assertEquals(2, BUUser.getUser().mUserId);
		assertTrue(vReset.isFinishing());

		LoginActivity vLogin = launch();
		type(vLogin, R.id.edit_account, "13800000002");
		type(vLogin, R.id.edit_password, "123456");
		click(vLogin, R.id.button_login);
		// The old password is refused and the new one then logs in.
		expectDialog("密码错误");
		logIn(vLogin, "13800000002", "654321");
	}

	@Test
	public void resetScreenChecks() {
		LoginActivity vLogin = launch();
		withText(vLogin.getWindow().getDecorView(), "忘记密码").performClick();
		ForgetPwdPhoneActivity vPhone = startNext(ForgetPwdPhoneActivity.class);
		click(vPhone, R.id.tv_sendcode);
		expectDialog("请输入手机号");
		// Ends this phone screen; resetScreen opens a new one from the same login screen.
		vPhone.finish();

		ResetPwdActivity vReset = resetScreen(vLogin, "13800000002", false);
		resetWith(vReset, "", "");
		expectToast("密码不能为空！");
		resetWith(vReset, "654321", "");
		expectToast("请再次输入密码！");
		// A mismatch shows no toast that is checked here; the matching pair then reaches the
		// server, which rejects the wrong code.
		resetWith(vReset, "654321", "654322");
		resetWith(vReset, "654321", "654321");
		expectDialog("验证码错误");
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The stored password is still the MD5 of 123456.
		assertEquals(MD5.getMD5("123456"), mServer.user(2).password);
	}

	@Test
	public void thePhoneScreenWithThePasswordOptionLeadsToTheReset() {
		// The option's own constant is both key and value; with it present, the phone screen leads
		// to ResetPwdActivity rather than registration.
		Intent vAsk = new Intent(app(), RegistPhoneActivity.class).putExtra(RegistPhoneActivity.PWD_OPT, RegistPhoneActivity.PWD_OPT);
		RegistPhoneActivity vPhone = Robolectric.buildActivity(RegistPhoneActivity.class, vAsk).setup().get();
		type(vPhone, R.id.et_phone_num, "13800000002");
		type(vPhone, R.id.et_identify, "123456");
		click(vPhone, R.id.bt_commit);
		startNext(ResetPwdActivity.class);
	}

	@Test
	public void aConfirmDialogRunsItsListener() {
		// A one-element array, because the lambda cannot assign a local.
		boolean[] vRan = { false };
		BaseFun.showPositiveDialog(launch(), "已发送", (d, w) -> vRan[0] = true);
		// btn_single is the dialog's only button; clicking it must run the listener passed in.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_single).performClick();
		assertTrue(vRan[0]);
	}

	// ------------------------------------------------------------------ U4

	@Test
	public void changeThePassword() {
		fixLocation();
		ChangePwdActivity vChange = changePwdScreen();
		changeWith(vChange, "123456", "654321", "654321");
		expectToast("密码修改成功！");
		assertTrue(vChange.isFinishing());

		// A login screen built directly, not via the splash, so the new password is typed rather
		// than remembered.
		LoginActivity vLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(vLogin, ACCOUNT, "654321");
		assertEquals(1, BUUser.getUser().mUserId);
	}

	@Test
	public void changePasswordScreenChecks() {
		fixLocation();
		ChangePwdActivity vChange = changePwdScreen();
		// A wrong old password is reported first, before the new fields are checked.
		changeWith(vChange, "12345", "654321", "654321");
		expectToast("老密码输入错误！");
		// A new password of spaces counts as empty.
		changeWith(vChange, "123456", "  ", "  ");
		expectToast("新密码不能为空！");
		changeWith(vChange, "123456", "654321", "654322");
		expectToast("确认密码与新密码不匹配！");
		assertFalse(vChange.isFinishing());
		// None of the refused attempts changed the stored password.
		assertEquals(MD5.getMD5("123456"), mServer.user(1).password);
	}

	// ------------------------------------------------------------------ U5

	@Test
	public void logOutAtOnceReturnsToTheLoginScreenForGood() {
		fixLocation();
		// Remembered credentials make the splash go straight to Main.
		BMapUtil.setRemember(app(), ACCOUNT, "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		ActivityController<MainActivity> vMain = startNextController(MainActivity.class);
		SettingActivity vSettings = settings(vMain.get());
		click(vSettings, R.id.lv_login_out);
		startNext(LoginActivity.class);
		// Main finishes itself after logout; the controller then destroys it as Android would.
		waitUntil(() -> vMain.get().isFinishing());
		vMain.pause().stop().destroy();
		assertTrue(vSettings.isFinishing());
		assertFalse(mServer.user(1).online);
		assertEquals("false", BMapUtil.getRemember(app()).get(0));
		// the replies Main was waiting for, and its square poll, end with it
		settle();
		// Counts lobby polls once all jobs are quiet, then moves the clock 4 minutes, enough for a
		// 3-minute poll to fire if it still ran.
		int vPolls = Collections.frequency(mServer.commands, "Msg/GetMsgLobby");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		settle();
		assertEquals(vPolls, Collections.frequency(mServer.commands, "Msg/GetMsgLobby"));

		// The next launch goes to Login, since the remembered flag is now "false".
		Robolectric.buildActivity(SplashActivity.class).setup();
		startNext(LoginActivity.class);
	}

	// ------------------------------------------------------------------ U6

	@Test
	public void changeMyAvatar() throws Exception {
		fixLocation();
		MainActivity vMain = logIn(launch(), ACCOUNT, "123456");
		// Opens the side menu, then the avatar, which starts the picture screen that pickPicture
		// answers.
		click(vMain, R.id.button_name);
		click(vMain, R.id.imageview_user);
		pickPicture(vMain, Color.BLUE);

		// the answer reaches the screen only on the main looper: first drop any earlier download of the new url
		long vEnd = System.currentTimeMillis() + 15000;
		// Sleeps rather than calling waitUntil, so the main looper does not run and the new avatar
		// cannot reach the screen before the cached file is removed.
		while (mServer.user(1).pic.isEmpty()) {
			assertTrue("timed out", System.currentTimeMillis() < vEnd);
			Thread.sleep(20);
		}
		String vUrl = mServer.baseUrl() + "files/" + mServer.user(1).pic;
		// The cache name is the url's hashCode with '-' turned into '_', plus ".ajpg": a hash of
		// -42 gives "_42.ajpg".
		new File("/sdcard/MyVoiceForder/Record/" + String.valueOf(vUrl.hashCode()).replaceAll("-", "_") + ".ajpg").delete();

		ImageView vHead = (ImageView) vMain.findViewById(R.id.imageview_user);
		waitUntil(() -> isColour(vHead.getDrawable(), Color.BLUE));
		// The user's picture is the full download url, the base url plus "files/" plus the
		// server's name.
		assertEquals(vUrl, BUUser.getUser().mUserPic);
	}

	// ------------------------------------------------------------------ paths

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * With nothing remembered, the splash leads to Login; startNext asserts that.
	 */
	private static LoginActivity launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return startNext(LoginActivity.class);
	}

	private static MainActivity logIn(LoginActivity inLogin, String inAccount, String inPwd) {
		type(inLogin, R.id.edit_account, inAccount);
		type(inLogin, R.id.edit_password, inPwd);
		click(inLogin, R.id.button_login);
		return startNext(MainActivity.class);
	}

	private String sendCode(Activity inScreen, int inPhoneId, String inPhone) {
		type(inScreen, inPhoneId, inPhone);
		click(inScreen, R.id.tv_sendcode);
		// Polls the server until it has issued a code for this phone and returns that code.
		waitUntil(() -> mServer.lastVerifyCode(inPhone) != null);
		return mServer.lastVerifyCode(inPhone);
	}

	private static void fillRegistration(Activity inScreen, String inNick, String inPwd, String inConfirm) {
		type(inScreen, R.id.et_nickname, inNick);
		type(inScreen, R.id.et_password, inPwd);
		type(inScreen, R.id.et_confirm, inConfirm);
	}

	/** Login "忘记密码" → phone screen → reset screen, with the issued code or a wrong one. */
	private ResetPwdActivity resetScreen(LoginActivity inLogin, String inPhone, boolean inRightCode) {
		withText(inLogin.getWindow().getDecorView(), "忘记密码").performClick();
		ForgetPwdPhoneActivity vPhone = startNext(ForgetPwdPhoneActivity.class);
		String vCode = sendCode(vPhone, R.id.edit_phone, inPhone);
		type(vPhone, R.id.et_identify, inRightCode ? vCode : vCode.equals("000000") ? "111111" : "000000");
		click(vPhone, R.id.bt_commit);
		return startNext(ResetPwdActivity.class);
	}

	private static void resetWith(ResetPwdActivity inReset, String inPwd, String inAgain) {
		type(inReset, R.id.pwd_editor1, inPwd);
		type(inReset, R.id.pwd_editor2, inAgain);
		withText(inReset.getWindow().getDecorView(), "提交").performClick();
	}

	/** Side menu → settings → change password. */
	private ChangePwdActivity changePwdScreen() {
		SettingActivity vSettings = settings(logIn(launch(), ACCOUNT, "123456"));
		click(vSettings, R.id.lv_change_pwd);
		return startNext(ChangePwdActivity.class);
	}

	private static void changeWith(ChangePwdActivity inChange, String inOld, String inNew, String inAgain) {
		type(inChange, R.id.tv_old_pwd, inOld);
		type(inChange, R.id.tv_new_pwd, inNew);
		type(inChange, R.id.tv_reconfirm_pwd, inAgain);
		click(inChange, R.id.im_mima_commit);
	}

	private static SettingActivity settings(MainActivity inMain) {
		click(inMain, R.id.button_name);
		// The menu entry with view id 3 opens the settings; startNext asserts SettingActivity
		// comes next.
		inMain.findViewById(R.id.menu_items).findViewById(3).performClick();
		return startNext(SettingActivity.class);
	}

	/** The picture screen the caller just started: a gallery pick of one colour, answered as Android would, handed back. */
	private static void pickPicture(Activity inCaller, int inColour) throws Exception {
		// Peeks, not takes, the caller's intent so the picker's result can later be routed back to
		// it; startNext then takes the same intent.
		Intent vAsk = shadowOf(app()).peekNextStartedActivity();
		UserHeadPicActivity vPicker = startNext(UserHeadPicActivity.class);
		// Row 1 of the picker starts a gallery pick, asserted to be ACTION_PICK.
		shadowOf((ListView) vPicker.findViewById(R.id.general_listview)).performItemClick(1);
		Intent vGallery = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, vGallery.getAction());
		File vFile = new File(app().getCacheDir(), "gallery.png");
		// A 320x240 picture of one colour, written as a PNG the picker reads through a file uri.
		Bitmap vPicture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		vPicture.eraseColor(inColour);
		try (FileOutputStream vOut = new FileOutputStream(vFile)) {
			vPicture.compress(Bitmap.CompressFormat.PNG, 100, vOut);
		}
		// Answers the gallery request as the gallery would; the picker must then finish.
		shadowOf(vPicker).receiveResult(vGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(vFile)));
		assertTrue(vPicker.isFinishing());
		// Hands the picker's result code and data to the caller as if the picker returned to it.
		shadowOf(inCaller).receiveResult(vAsk, shadowOf(vPicker).getResultCode(), shadowOf(vPicker).getResultIntent());
	}

	private static void fixLocation() {
		fixLocation(39.9, 116.4);
		waitUntil(() -> BDLBSHelper.getinstance(app()).isLocationed());
	}

	private static boolean isColour(Drawable inDrawable, int inColour) {
		if (!(inDrawable instanceof BitmapDrawable))
			return false;
		Bitmap vBitmap = ((BitmapDrawable) inDrawable).getBitmap();
		int vPixel = vBitmap.getPixel(vBitmap.getWidth() / 2, vBitmap.getHeight() / 2);
		// Each channel of the centre pixel must be within 15 of the colour; a red of 250 against
		// 255 differs by 5 and passes.
		return Math.abs(Color.red(vPixel) - Color.red(inColour)) < 16 && Math.abs(Color.green(vPixel) - Color.green(inColour)) < 16
				&& Math.abs(Color.blue(vPixel) - Color.blue(inColour)) < 16;
	}

	// ------------------------------------------------------------------ views

	private static void click(Activity inScreen, int inId) {
		inScreen.findViewById(inId).performClick();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity inScreen, int inId, String inText) {
		((TextView) inScreen.findViewById(inId)).setText(inText);
	}

	private static void expectDialog(String inText) {
		waitUntil(() -> {
			Dialog vDialog = ShadowDialog.getLatestDialog();
			// Needs a showing dialog with this message, so an earlier dismissed one never matches.
			return vDialog != null && vDialog.isShowing() && inText.equals(((TextView) vDialog.findViewById(R.id.msg)).getText().toString());
		});
		// Dismissed, so the next expectDialog, even with the same text, must see a new dialog.
		ShadowDialog.getLatestDialog().dismiss();
	}

	private static void expectToast(String inText) {
		waitUntil(() -> inText.equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast record, so a repeated text must come from a new toast.
		ShadowToast.reset();
	}
}
