/*
 * Runs side-menu and settings jobs end to end. Each test logs in through the splash with a
 * remembered account, opens a screen from the menu, drives its widgets, then checks toasts,
 * dialogs and the records kept by mServer. MediaProvider answers the "media" authority: gallery
 * picks resolve to sGalleryPath, and a camera request records its target file in sCameraFile. The
 * tests share these two static fields with the provider and write the picture files themselves,
 * playing gallery and camera. Test photos are blank JPEGs drawn with ImageIO and posted to the
 * server as Base64.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.engine.data.BUUser;
import com.galviren.galviren.activity.menu.MicroShopBgPicActivity;
import com.galviren.galviren.activity.menu.PhotoAlbumActivity;
import com.galviren.galviren.activity.menu.SettingActivity;
import com.galviren.galviren.activity.menu.SubscribeActivity;
import com.galviren.galviren.activity.setting.AboutGalviRenActivity;
import com.galviren.galviren.activity.shopstreet.ShopActivity;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.utils.BMapUtil;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Side menu and settings jobs (album, subscription, feedback, about, shop settings), from the launcher through the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSettingsJobsTest extends AppTestBase {

	/**
	 * Two remembered accounts; the assertions read the person's edits from server user 1, and the
	 * owner's from user 3 and shop 1.
	 */
	private static final String PERSON = "13800000001", SHOP_OWNER = "13800000003";
	/**
	 * The path that query returns in the _data column; each gallery test writes a file and points
	 * this at it before answering the pick.
	 */
	private static String sGalleryPath;
	/**
	 * The file the app named in its call to the provider; tests then write, corrupt or delete it
	 * to stand for what the camera produced.
	 */
	private static File sCameraFile;

	/** The system media provider: a picked image's file path in the _data column; a file handed to the camera is scanned. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Returning true reports the provider ready, so setupContentProvider can register it.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri inUri, String[] inColumns, String inWhere, String[] inArgs, String inOrder) {
			// Every query, whatever its URI, projection or selection, yields one row with id 1 and
			// the current sGalleryPath, so any URI under this authority resolves to that file.
			MatrixCursor vCursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			vCursor.addRow(new Object[] { 1, sGalleryPath });
			return vCursor;
		}

		public Bundle call(String inMethod, String inArg, Bundle inExtras) {
			// Whatever method is called, the argument is taken as the camera's output path.
			sCameraFile = new File(inArg);
			Bundle vOut = new Bundle();
			// Answers with the same fixed media URI under EXTRA_STREAM regardless of method or
			// argument.
			vOut.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
			return vOut;
		}

		public String getType(Uri inUri) {
			// Every URI is typed as a JPEG image.
			return "image/jpeg";
		}

		public Uri insert(Uri inUri, ContentValues inValues) {
			// Writes are not modelled: insert gives no URI, delete and update touch no rows.
			return null;
		}

		public int delete(Uri inUri, String inWhere, String[] inArgs) {
			return 0;
		}

		public int update(Uri inUri, ContentValues inValues, String inWhere, String[] inArgs) {
			return 0;
		}
	}

	@Before
	public void deviceState() {
		// Runs before every test, so each starts from the same location fix and a freshly
		// registered media provider.
		fixLocation(39.915, 116.404);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	// ------------------------------------------------------------ helpers

	private MainActivity main(String inAccount) {
		// Clears the static signed-in user, so every login starts with none held, even when one
		// test logs in twice.
		BUUser.sUser = null;
		BMapUtil.setRemember(RuntimeEnvironment.getApplication(), inAccount, "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		return startNext(MainActivity.class);
	}

	/** Opens the side menu and taps the row with this text; returns the screen it opens. */
	private <T extends Activity> T menu(String inAccount, String inRow, Class<T> inScreen) {
		MainActivity vMain = main(inAccount);
		// The name button opens the side menu; its rows are then matched by the text of their
		// tv_menuitem label.
		vMain.findViewById(R.id.button_name).performClick();
		ViewGroup vRows = (ViewGroup) vMain.findViewById(R.id.menu_items);
		// Every row whose label matches is clicked; if none matches, nothing is clicked and no
		// screen is opened.
		for (int i = 0; i < vRows.getChildCount(); i++)
			if (inRow.equals(((TextView) vRows.getChildAt(i).findViewById(R.id.tv_menuitem)).getText().toString()))
				vRows.getChildAt(i).performClick();
		return startNext(inScreen);
	}

	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		// A blank 120 by 90 RGB image encoded as JPEG: a real picture for decoders that is quick
		// to make.
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", vOut);
		return vOut.toByteArray();
	}

	/** A photo already in the user's album on the server. */
	private void serverPic(long inUser) throws Exception {
		// Posted straight to the server API, so the photo is already listed when the album first
		// loads.
		post("User/AddUserPic", new JSONObject().put("user_id", inUser).put("pic_content", Base64.getEncoder().encodeToString(jpeg())));
	}

	private PhotoAlbumActivity album(int inPhotos) {
		PhotoAlbumActivity vAlbum = menu(PERSON, "相册", PhotoAlbumActivity.class);
		ListView vPhotos = (ListView) vAlbum.findViewById(R.id.photos);
		// Polls until the album has fetched exactly inPhotos entries, for example 1 after a single
		// serverPic.
		waitUntil(() -> vPhotos.getAdapter().getCount() == inPhotos);
		return vAlbum;
	}

	private static int count(Activity inActivity) {
		return ((ListView) inActivity.findViewById(R.id.photos)).getAdapter().getCount();
	}

	/** Starts what the album asked for (gallery or camera) and hands back its result. */
	private static ShadowActivity.IntentForResult ask(Activity inAlbum, int inButton) {
		inAlbum.findViewById(inButton).performClick();
		// The click must start an activity for result; the returned record holds the request's
		// intent, which answer needs in order to route the result back.
		return shadowOf(inAlbum).getNextStartedActivityForResult();
	}

	private static void answer(Activity inAlbum, ShadowActivity.IntentForResult inAsked, Intent inData) {
		// receiveResult finds the request by its intent and delivers RESULT_OK with the data;
		// camera answers pass null data because the photo is in the file.
		shadowOf(inAlbum).receiveResult(inAsked.intent, Activity.RESULT_OK, inData);
	}

	private static Intent galleryPick() {
		// Under the media authority, so the registered MediaProvider resolves it to sGalleryPath.
		return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
	}

	private static void awaitToast(String inText) {
		// Only the latest toast is compared, so callers reset ShadowToast between steps that show
		// the same text.
		waitUntil(() -> inText.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types into the settings edit dialog and confirms. */
	private static void edit(String inText) {
		// Acts on the most recently shown dialog, so the row that opens it must be clicked just
		// before.
		Dialog vDialog = ShadowDialog.getLatestDialog();
		((EditText) vDialog.findViewById(R.id.tv_edittor)).setText(inText);
		vDialog.findViewById(R.id.tv_confirm_btn).performClick();
	}

	private static View shopRow(Activity inSettings, int inRow) {
		// Looks inside the shop settings block only.
		return inSettings.findViewById(R.id.rl_shop_setting_fragment).findViewById(inRow);
	}

	// ------------------------------------------------------------ jobs

	@Test
	public void t1AlbumListsMyPhotosAndShowsOneFullScreen() throws Exception {
		// One photo on the server gives the album list a row to open.
		serverPic(1);
		PhotoAlbumActivity vAlbum = album(1);
		ListView vPhotos = (ListView) vAlbum.findViewById(R.id.photos);
		View vFull = vAlbum.findViewById(R.id.rl_im_fullscreen);
		// The full-screen layer starts hidden and shows only after an item click.
		assertFalse(vFull.isShown());
		vPhotos.performItemClick(vPhotos.getAdapter().getView(0, null, vPhotos), 0, 0);
		assertTrue(vFull.isShown());
		ImageView vPhoto = (ImageView) vAlbum.findViewById(R.id.im_fullscreen);
		// The placeholder bitmap; the wait below passes once the loaded photo has replaced it,
		// compared pixel by pixel with sameAs.
		Bitmap vLoading = ((BitmapDrawable) vAlbum.getResources().getDrawable(R.drawable.photo_normal)).getBitmap();
		waitUntil(() -> vPhoto.getDrawable() instanceof BitmapDrawable && !((BitmapDrawable) vPhoto.getDrawable()).getBitmap().sameAs(vLoading));
		// Tapping the full image hides the layer again.
		vPhoto.performClick();
		assertFalse(vFull.isShown());
	}

	@Test
	public void t2APhotoFromTheGalleryOrTheCameraJoinsTheAlbum() throws Exception {
		serverPic(1);
		PhotoAlbumActivity vAlbum = album(1);
		File vPicked = new File(Files.createTempDirectory("gallery").toFile(), "issue9_pick.jpg");
		Files.write(vPicked.toPath(), jpeg());
		sGalleryPath = vPicked.getPath();
		// The gallery button asks for a pick; the answer's URI resolves through MediaProvider to
		// the file just written.
		answer(vAlbum, ask(vAlbum, R.id.im_leftview), galleryPick());
		waitUntil(() -> count(vAlbum) == 2);
		// After the upload, no .ajpg copy of the picked file is left in the album folder.
		assertFalse(new File("/sdcard/GalviRen/MyAlbum/issue9_pick.jpg.ajpg").exists());
		// Index 1 is the photo just added after the one from serverPic; it is fetched from its URL
		// to check its size.
		String vSent = post("User/GetUserPicList", new JSONObject().put("user_id", 1)).getJSONArray("data_list").getJSONObject(1).getString("pic_url");
		BufferedImage vPic = ImageIO.read(new URL(vSent));
		// The 120 by 90 source is stored as 800 by 800, so the app resizes it before upload.
		assertEquals(800, vPic.getWidth());
		assertEquals(800, vPic.getHeight());

		// Clicking the camera button makes the app call the provider, which sets sCameraFile
		// before the result is answered.
		ShadowActivity.IntentForResult vCamera = ask(vAlbum, R.id.im_rightview);
		Files.write(sCameraFile.toPath(), jpeg());
		// Null data: the camera photo is read from the file written just above.
		answer(vAlbum, vCamera, null);
		waitUntil(() -> count(vAlbum) == 3);
		// The camera file is removed once its photo has joined the album.
		assertFalse(sCameraFile.exists());
	}

	@Test
	public void t2PhotoChecks() throws Exception {
		serverPic(1);
		PhotoAlbumActivity vAlbum = album(1);
		ShadowActivity.IntentForResult vCamera = ask(vAlbum, R.id.im_rightview);
		// A camera file that was never written gives the fetch-failure toast.
		sCameraFile.delete();
		answer(vAlbum, vCamera, null);
		assertEquals("照片获取失败，再试一次吧！", ShadowToast.getTextOfLatestToast());

		vCamera = ask(vAlbum, R.id.im_rightview);
		// Bytes that are not an image give the camera-failure toast instead.
		Files.write(sCameraFile.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		answer(vAlbum, vCamera, null);
		assertEquals("拍照失败，再试一次吧！", ShadowToast.getTextOfLatestToast());

		File vPicked = new File(Files.createTempDirectory("gallery").toFile(), "issue9_again.jpg");
		Files.write(vPicked.toPath(), jpeg());
		sGalleryPath = vPicked.getPath();
		// A .ajpg copy under the same name already in MyAlbum makes the pick show the
		// already-exists toast, yet the count below still reaches 2.
		File vCopy = new File("/sdcard/GalviRen/MyAlbum/issue9_again.jpg.ajpg");
		vCopy.getParentFile().mkdirs();
		Files.write(vCopy.toPath(), jpeg());
		answer(vAlbum, ask(vAlbum, R.id.im_leftview), galleryPick());
		assertEquals("照片已存在", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> count(vAlbum) == 2);

		// A URI under an authority with no provider cannot be resolved, so the fetch-failure toast
		// shows again.
		answer(vAlbum, ask(vAlbum, R.id.im_leftview), new Intent().setData(Uri.parse("content://nothing/1")));
		assertEquals("照片获取失败，再试一次吧！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void t3ALongPressDeletesAPhotoUnlessGivenUp() throws Exception {
		serverPic(1);
		PhotoAlbumActivity vAlbum = album(1);
		ListView vPhotos = (ListView) vAlbum.findViewById(R.id.photos);
		// The long-click listener is called directly with a null view; the first dialog is
		// dismissed with the left button, and the photo stays.
		vPhotos.getOnItemLongClickListener().onItemLongClick(vPhotos, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertEquals(1, count(vAlbum));
		vPhotos.getOnItemLongClickListener().onItemLongClick(vPhotos, null, 0, 0);
		Dialog vAsk = ShadowDialog.getLatestDialog();
		assertEquals("删除", ((TextView) vAsk.findViewById(R.id.btn_right)).getText().toString());
		// The right button confirms, removing the only photo, so the list empties.
		vAsk.findViewById(R.id.btn_right).performClick();
		waitUntil(() -> count(vAlbum) == 0);
	}

	@Test
	public void t4SubscriptionIsSavedAndComesBackOnTheNextLogin() {
		SubscribeActivity vScreen = menu(PERSON, "离线消息订阅", SubscribeActivity.class);
		ViewGroup vTags = (ViewGroup) vScreen.findViewById(R.id.ll_tags);
		// Only children 0 and 2 are checked; the server then holds "1,3" as the tags.
		for (int i = 0; i < vTags.getChildCount(); i++)
			((CheckBox) vTags.getChildAt(i)).setChecked(i == 0 || i == 2);
		((RadioButton) vScreen.findViewById(R.id.rb_sex_w)).setChecked(true);
		((CheckBox) vScreen.findViewById(R.id.cb_break)).setChecked(true);
		((EditText) vScreen.findViewById(R.id.et_break_begin)).setText("22:00");
		((EditText) vScreen.findViewById(R.id.et_break_end)).setText("07:30");
		vScreen.findViewById(R.id.bt_save).performClick();
		// Waits for the screen to finish before the stored tags are read.
		waitUntil(vScreen::isFinishing);
		assertEquals("1,3", mServer.user(1).getTag);

		// Opening the screen again through a fresh login must restore every saved choice.
		SubscribeActivity vAgain = menu(PERSON, "离线消息订阅", SubscribeActivity.class);
		ViewGroup vTagsAgain = (ViewGroup) vAgain.findViewById(R.id.ll_tags);
		assertTrue(((CheckBox) vTagsAgain.getChildAt(2)).isChecked());
		assertFalse(((CheckBox) vTagsAgain.getChildAt(1)).isChecked());
		assertTrue(((RadioButton) vAgain.findViewById(R.id.rb_sex_w)).isChecked());
		assertTrue(((CheckBox) vAgain.findViewById(R.id.cb_break)).isChecked());
		assertEquals("07:30", ((EditText) vAgain.findViewById(R.id.et_break_end)).getText().toString());
	}

	@Test
	public void t5FeedbackReachesTheServerAndBlankIsRefused() {
		SettingActivity vSettings = menu(PERSON, "设置", SettingActivity.class);
		vSettings.findViewById(R.id.lv_ly).performClick();
		// A blank-only message shows the empty-message toast instead of being sent.
		edit("   ");
		assertEquals("请输入留言内容！", ShadowToast.getTextOfLatestToast());
		vSettings.findViewById(R.id.lv_ly).performClick();
		edit("希望增加夜间模式");
		waitUntil(() -> mServer.user(1).advice.contains("希望增加夜间模式"));
		// Exactly one entry, so the blank attempt reached the server as nothing.
		assertEquals(1, mServer.user(1).advice.size());
	}

	@Test
	public void t6AboutOpensFromSettings() {
		SettingActivity vSettings = menu(PERSON, "设置", SettingActivity.class);
		vSettings.findViewById(R.id.lv_guanyu).performClick();
		AboutGalviRenActivity vAbout = startNext(AboutGalviRenActivity.class);
		vAbout.findViewById(R.id.bt_back).performClick();
		assertTrue(vAbout.isFinishing());
	}

	@Test
	public void t7ShopAddressPhoneAndIntroShowOnTheShopPage() {
		SettingActivity vSettings = menu(SHOP_OWNER, "设置", SettingActivity.class);
		shopRow(vSettings, R.id.lv_shop_addr).performClick();
		edit("解放路88号");
		awaitToast("设置成功");
		// Reset after each success so the next awaitToast cannot match the previous toast.
		ShadowToast.reset();
		shopRow(vSettings, R.id.lv_shop_phone).performClick();
		edit("0571-88886666");
		awaitToast("设置成功");
		ShadowToast.reset();
		shopRow(vSettings, R.id.lv_shop_introduce).performClick();
		edit("新店开张");
		awaitToast("设置成功");
		// Only the phone is read back from the server; the address and intro are checked on the
		// shop page.
		assertEquals("0571-88886666", mServer.shop(1).phone);

		// Logging in again as the owner and opening the first shop under the first category shows
		// the edited fields.
		ShopActivity vShop = shopFromStreet(main(SHOP_OWNER), R.id.rl_type1);
		// The page adds a prefix to the stored address.
		assertEquals("地址:解放路88号", ((TextView) vShop.findViewById(R.id.shop_location)).getText().toString());
		assertEquals("新店开张", ((TextView) vShop.findViewById(R.id.introduce)).getText().toString());
	}

	/** Shop street tab, the given type, first shop listed: its page. */
	private ShopActivity shopFromStreet(MainActivity inMain, int inType) {
		// layout_center switches to the shop street tab; the list is used only once it shows and
		// its progress bar has gone.
		inMain.findViewById(R.id.layout_center).performClick();
		ListView vShops = (ListView) inMain.findViewById(R.id.lv_shops);
		View vLoading = inMain.findViewById(R.id.shopfrag_progress_bar);
		waitUntil(() -> vShops.isShown() && !vLoading.isShown());
		// A category must be chosen before rows appear; the first row is then opened.
		inMain.findViewById(inType).performClick();
		waitUntil(() -> vShops.getAdapter().getCount() > 0);
		vShops.performItemClick(vShops.getAdapter().getView(0, null, vShops), 0, 0);
		return startNext(ShopActivity.class);
	}

	@Test
	public void t7TheCoverPickerSetsTheShopsCoverFromTheCamera() throws Exception {
		main(SHOP_OWNER);
		// The owner's head picture is kept so the test can check that the cover upload leaves it
		// unchanged.
		String vHead = mServer.user(3).pic;
		// The picker is built directly rather than reached through the menu.
		MicroShopBgPicActivity vPicker = Robolectric.buildActivity(MicroShopBgPicActivity.class).setup().get();
		((ListView) vPicker.findViewById(R.id.general_listview)).performItemClick(null, 0, 0);
		// Item 0 starts the camera for result, and sCameraFile is set by then.
		ShadowActivity.IntentForResult vCamera = shadowOf(vPicker).getNextStartedActivityForResult();
		Files.write(sCameraFile.toPath(), jpeg());
		answer(vPicker, vCamera, null);
		// After the camera comes a crop request, whose answer carries the decoded photo as the
		// data extra.
		ShadowActivity.IntentForResult vCrop = shadowOf(vPicker).getNextStartedActivityForResult();
		answer(vPicker, vCrop, new Intent().putExtra("data", BitmapFactory.decodeFile(sCameraFile.getPath())));
		waitUntil(vPicker::isFinishing);
		// The shop gains a picture, the user's head picture is unchanged, and the camera file is
		// removed.
		assertFalse(mServer.shop(1).pic.isEmpty());
		assertEquals(vHead, mServer.user(3).pic);
		assertFalse(sCameraFile.exists());
	}

	@Test
	public void t8ShopCategoryMovesTheShopInShopStreet() {
		SettingActivity vSettings = menu(SHOP_OWNER, "设置", SettingActivity.class);
		View vTypeRow = shopRow(vSettings, R.id.lv_shop_type);
		// The type row may show only after the shop data loads, so the test waits before clicking
		// it.
		waitUntil(vTypeRow::isShown);
		vTypeRow.performClick();
		ListView vTypes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.general_listview);
		assertEquals("服饰", vTypes.getAdapter().getItem(1));
		// Picking position 1 stores type id 2 on the server.
		vTypes.performItemClick(vTypes.getAdapter().getView(1, null, vTypes), 1, 1);
		awaitToast("设置成功");
		assertEquals(2, mServer.shop(1).typeId);

		// The shop must now be listed under the second category tab.
		ShopActivity vShop = shopFromStreet(main(SHOP_OWNER), R.id.rl_type2);
		assertNotNull(vShop);
		assertEquals("老陈小吃", ((TextView) vShop.findViewById(R.id.tv_title)).getText().toString());
	}
}
