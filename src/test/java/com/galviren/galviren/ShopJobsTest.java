/*
 * Drives the shop-street and micro-shop flows through the real screens against the stub server
 * held in mServer. Each test first puts data on the server (goods through post, an invited shop
 * id, a shop type), then calls login, which fixes the device's location, remembers an account,
 * starts the splash screen and keeps the MainActivity it opens in mMain. Later screens are taken
 * with startNext, and asynchronous loads are awaited with waitUntil. Robolectric does not pass
 * activity results between screens, so pickRedPicture and returnTo hand each result back to its
 * caller by hand.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.menu.MicroShopActivity;
import com.galviren.galviren.activity.menu.MicroShopGoodsActivity;
import com.galviren.galviren.activity.menu.UserHeadPicActivity;
import com.galviren.galviren.activity.shopstreet.GoodsDetailActivity;
import com.galviren.galviren.activity.shopstreet.ShopActivity;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.model.Person;
import com.galviren.utils.BMapUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;

/** Shop street (person user 1) and micro shop (shop user 3, owner of shop 1) jobs, through the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobsTest extends AppTestBase {

	/** A 4x4 red PNG. */
	private static final String RED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==";
	/**
	 * Account used by openMicroShop; ownerAddsGoods posts as user id 3, the account the class
	 * comment names as the owner of shop 1.
	 */
	private static final String OWNER = "13800000003";

	/**
	 * Set by login and null before it; shopTab and the chat test click on it, so login must run
	 * first.
	 */
	private MainActivity mMain;

	/** Logs in from the launcher with a remembered account, the device standing near the seed shop. */
	private MainActivity login(String inAccount) {
		Context vApp = RuntimeEnvironment.getApplication();
		// A last-known GPS fix, so the distance labels have a device position to measure from; it
		// carries the current time as its timestamp.
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLatitude(39.915);
		vFix.setLongitude(116.404);
		vFix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) vApp.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, vFix);
		// The remembered account and password are what the splash screen signs in with, so no
		// login form is filled in.
		BMapUtil.setRemember(vApp, inAccount, "123456");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash screen starts MainActivity itself; startNext takes that started activity.
		mMain = startNext(MainActivity.class);
		return mMain;
	}

	private void ownerAddsGoods(String inName) throws Exception {
		// Posts straight to the server API, so no screen is involved; with inName "葱油饼" the goods
		// cost 12 and their description is "葱油饼，现做现卖", which the detail assertions later expect
		// word for word.
		post("User/AddUserPic", new JSONObject().put("user_id", 3).put("pic_content", RED_PNG).put("pic_name", inName)
				.put("price", 12).put("pic_desc", inName + "，现做现卖"));
	}

	private View shopTab() {
		// The centre tab holds the shop street; settle lets its fragment load before the container
		// is returned as the search root.
		mMain.findViewById(R.id.layout_center).performClick();
		settle();
		return mMain.findViewById(R.id.main_content_fragment);
	}

	private static String text(View inRoot, int inId) {
		return ((TextView) inRoot.findViewById(inId)).getText().toString();
	}

	/** True when a shown TextView under inRoot has the text. */
	private static boolean shows(View inRoot, String inText) {
		// isShown is required, so text in a hidden view, such as the list behind the invited
		// shop's card, does not count; the text must match exactly.
		return find(inRoot, v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(inText)) != null;
	}

	private static void clickItem(View inRoot, int inId, int inPosition) {
		AdapterView<?> vList = (AdapterView<?>) inRoot.findViewById(inId);
		// Adapters fill asynchronously, so the click waits until the row exists; with inPosition 0
		// it waits for at least one row.
		waitUntil(() -> vList.getAdapter().getCount() > inPosition);
		// A null view is enough for performItemClick; the position doubles as the row id.
		vList.performItemClick(null, inPosition, inPosition);
	}

	/** Whether the image view now shows the red picture (not a placeholder). */
	private static boolean showsRed(ImageView inView) {
		// Placeholders are not BitmapDrawables, so they fail here before any pixel is read.
		Drawable vDrawable = inView.getDrawable();
		if (!(vDrawable instanceof BitmapDrawable))
			return false;
		Bitmap vBitmap = ((BitmapDrawable) vDrawable).getBitmap();
		// Only pixel (0,0) is tested: red above 150 and green below 100 counts as the red picture.
		return Color.red(vBitmap.getPixel(0, 0)) > 150 && Color.green(vBitmap.getPixel(0, 0)) < 100;
	}

	/** The picture picker: "from the album", the gallery answers with the red picture, the picker hands it back. */
	private void pickRedPicture(Activity inCaller) throws Exception {
		UserHeadPicActivity vPicker = startNext(UserHeadPicActivity.class);
		// Kept because it is the request the caller started, and the caller's result must be
		// matched to it.
		Intent vRequest = vPicker.getIntent();
		// Row 1 of the picker's list is the album entry, which starts the gallery for a result.
		clickItem(vPicker.getWindow().getDecorView(), R.id.general_listview, 1);
		Intent vGallery = shadowOf(vPicker).getNextStartedActivityForResult().intent;
		// The gallery's answer must point at a real file, so the decoded picture is written to the
		// cache directory before the result is delivered.
		File vFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		try (OutputStream vOut = new FileOutputStream(vFile)) {
			vOut.write(Base64.getDecoder().decode(RED_PNG));
		}
		shadowOf(vPicker).receiveResult(vGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(vFile)));
		// The picker finishes once the gallery answers; only then do its result code and intent
		// hold the picture.
		assertTrue(vPicker.isFinishing());
		shadowOf(inCaller).receiveResult(vRequest, shadowOf(vPicker).getResultCode(), shadowOf(vPicker).getResultIntent());
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void returnTo(Activity inCaller, Activity inDone) {
		// Saving may wait for the server, so the finish is awaited before the result is read.
		waitUntil(inDone::isFinishing);
		shadowOf(inCaller).receiveResult(inDone.getIntent(), shadowOf(inDone).getResultCode(), shadowOf(inDone).getResultIntent());
	}

	// ------------------------------------------------------------------ shop street

	@Test
	public void browseShopStreetShowsTheInvitedShopAndItsGoods() throws Exception {
		ownerAddsGoods("葱油饼");
		// With an invited shop the tab shows that shop's card instead of the list, which is why
		// lv_shops must be hidden below.
		mServer.user(1).inviteShopId = 1;
		login("13800000001");
		View vTab = shopTab();
		waitUntil(() -> shows(vTab, "葱油饼"));
		assertEquals("老陈小吃", text(vTab, R.id.tv_top_shop_name));
		assertEquals("美食", text(vTab, R.id.tv_shoptype1));
		assertEquals("生活服务", text(vTab, R.id.tv_shoptype4));
		assertEquals("地址：人民路1号", text(vTab, R.id.shop_location));
		assertEquals("家常小吃，欢迎光临", text(vTab, R.id.introduce));
		// The distance is a decimal number followed by "米距离"; the value itself depends on the
		// device fix and so is only pattern-checked.
		assertTrue(text(vTab, R.id.shop_distance), text(vTab, R.id.shop_distance).matches("[0-9.]+米距离"));
		assertFalse(vTab.findViewById(R.id.lv_shops).isShown());
	}

	/**
	 * Without an invited shop the tab lists the first shop type, the top card stays hidden and
	 * each row shows a distance ending in "米".
	 */
	@Test
	public void browseWithoutAnInvitedShopListsTheFirstTypeWithDistances() {
		login("13800000001");
		View vTab = shopTab();
		waitUntil(() -> shows(vTab, "老陈小吃"));
		assertFalse(vTab.findViewById(R.id.ll_top_shop).isShown());
		assertTrue(text(vTab, R.id.shop_disance), text(vTab, R.id.shop_disance).matches("[0-9.]+米"));
	}

	@Test
	public void filterByTypeListsThatTypesShops() {
		login("13800000001");
		View vTab = shopTab();
		waitUntil(() -> shows(vTab, "老陈小吃"));
		vTab.findViewById(R.id.rl_type2).performClick();
		// The seed shop is not of type 2, so the list empties; setting typeId to 2 on the server
		// and clicking again shows that each click fetches the list anew.
		waitUntil(() -> !shows(vTab, "老陈小吃"));
		mServer.shop(1).typeId = 2;
		vTab.findViewById(R.id.rl_type2).performClick();
		waitUntil(() -> shows(vTab, "老陈小吃"));
	}

	@Test
	public void theTitleTogglesBetweenTheInvitedShopAndTheList() {
		mServer.user(1).inviteShopId = 1;
		login("13800000001");
		View vTab = shopTab();
		waitUntil(() -> text(vTab, R.id.tv_top_shop_name).equals("老陈小吃"));
		vTab.findViewById(R.id.rl_top_shop_title).performClick();
		// The first title tap swaps the card for the list; the second must swap back at once, with
		// no fetch awaited.
		waitUntil(() -> shows(vTab.findViewById(R.id.lv_shops), "老陈小吃"));
		assertFalse(vTab.findViewById(R.id.ll_top_shop).isShown());
		vTab.findViewById(R.id.rl_top_shop_title).performClick();
		assertTrue(vTab.findViewById(R.id.ll_top_shop).isShown());
		assertFalse(vTab.findViewById(R.id.lv_shops).isShown());
	}

	/**
	 * Goods are seeded and no shop is invited, so the tab opens on the list and row 0 is the seed
	 * shop.
	 */
	private ShopActivity openShop() throws Exception {
		ownerAddsGoods("葱油饼");
		login("13800000001");
		View vTab = shopTab();
		clickItem(vTab, R.id.lv_shops, 0);
		return startNext(ShopActivity.class);
	}

	@Test
	public void aListRowOpensTheShopsPage() throws Exception {
		ShopActivity vShop = openShop();
		View vPage = vShop.getWindow().getDecorView();
		assertEquals("老陈小吃", text(vPage, R.id.tv_title));
		assertEquals("家常小吃，欢迎光临", text(vPage, R.id.introduce));
		// The shop grid formats prices as "￥ 12" with a space, while the detail screen below
		// writes "￥12".
		waitUntil(() -> shows(vPage, "葱油饼") && shows(vPage, "￥ 12"));
		assertTrue(text(vPage, R.id.shop_distance).matches("[0-9.]+米"));
	}

	@Test
	public void aGoodsCellOpensItsDetail() throws Exception {
		ShopActivity vShop = openShop();
		clickItem(vShop.getWindow().getDecorView(), R.id.goods, 0);
		GoodsDetailActivity vDetail = startNext(GoodsDetailActivity.class);
		assertEquals("葱油饼", text(vDetail.getWindow().getDecorView(), R.id.tv_goods_name));
		assertEquals("葱油饼，现做现卖", text(vDetail.getWindow().getDecorView(), R.id.tv_goods_desc));
		assertEquals("￥12", text(vDetail.getWindow().getDecorView(), R.id.tv_goods_price));
		waitUntil(() -> showsRed((ImageView) vDetail.findViewById(R.id.im_goods)));
	}

	@Test
	public void contactingAShopOpensAChatWithItsOwner() throws Exception {
		ShopActivity vShop = openShop();
		vShop.findViewById(R.id.talkto).performClick();
		ChatActivity vChat = startNext(ChatActivity.class);
		// The chat is titled with the owner's name, and the person handed to it carries the
		// owner's sex as "M".
		assertEquals("店主老陈", text(vChat.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("M", ((Person) vChat.getIntent().getSerializableExtra("person")).FriendSex);
		waitUntil(() -> shows(vChat.findViewById(R.id.chat_list), "请问您需要什么服务？"));
		// The main screen's own contact button must open a chat with the same owner.
		mMain.findViewById(R.id.shop_connect).performClick();
		assertEquals("店主老陈", text(startNext(ChatActivity.class).getWindow().getDecorView(), R.id.tv_title));
	}

	@Test
	public void askingAboutGoodsSendsItsPictureToTheOwner() throws Exception {
		ShopActivity vShop = openShop();
		clickItem(vShop.getWindow().getDecorView(), R.id.goods, 0);
		GoodsDetailActivity vDetail = startNext(GoodsDetailActivity.class);
		waitUntil(() -> showsRed((ImageView) vDetail.findViewById(R.id.im_goods)));
		vDetail.findViewById(R.id.tv_connect_dealer).performClick();
		startNext(ChatActivity.class);
		// Asks the server, as owner 3, for the messages from user 1 from message id 0 on.
		JSONObject vAsk = new JSONObject().put("user_id", 3).put("other_user_id", 1).put("msg_max_id", 0);
		// A one-slot array, because the lambda can only capture effectively final locals.
		JSONArray[] vRows = new JSONArray[1];
		waitUntil(() -> {
			try {
				vRows[0] = post("Msg/GetMsgPersonOne", vAsk).getJSONArray("data_list_lobby");
			} catch (Exception e) {
				// Wrapped so the polled lambda throws no checked exception.
				throw new RuntimeException(e);
			}
			return vRows[0].length() > 0;
		});
		// The first message is of type "P" and points at an uploaded picture by an http URL.
		assertEquals("P", vRows[0].getJSONObject(0).getString("msg_type"));
		assertTrue(vRows[0].getJSONObject(0).getString("content_url").startsWith("http"));
	}

	// ------------------------------------------------------------------ micro shop

	private MicroShopActivity openMicroShop() {
		// The owner's side menu has a micro-shop entry; its child with view id 0 is the one
		// clicked.
		login(OWNER);
		View vMenu = mMain.findViewById(R.id.menu_items);
		vMenu.findViewById(0).performClick();
		return startNext(MicroShopActivity.class);
	}

	@Test
	public void theSideMenuOpensMyMicroShop() throws Exception {
		ownerAddsGoods("葱油饼");
		MicroShopActivity vShop = openMicroShop();
		View vPage = vShop.getWindow().getDecorView();
		assertEquals("店主老陈", text(vPage, R.id.user_name));
		waitUntil(() -> shows(vPage, "葱油饼") && shows(vPage, "￥ 12"));
	}

	@Test
	public void changingTheCoverUploadsAndShowsIt() throws Exception {
		MicroShopActivity vShop = openMicroShop();
		vShop.findViewById(R.id.ms_topbg).performClick();
		pickRedPicture(vShop);
		// The upload is awaited on the server side (shop 1's pic set) before the cover is checked,
		// so the shown picture is the uploaded one.
		waitUntil(() -> !mServer.shop(1).pic.isEmpty());
		waitUntil(() -> showsRed((ImageView) vShop.findViewById(R.id.ms_topbg)));
	}

	@Test
	public void addingGoodsPublishesThemToTheGrid() throws Exception {
		MicroShopActivity vShop = openMicroShop();
		vShop.findViewById(R.id.tv_add_goods).performClick();
		MicroShopGoodsActivity vAdd = startNext(MicroShopGoodsActivity.class);
		assertEquals("添加商品", text(vAdd.getWindow().getDecorView(), R.id.tv_title));
		vAdd.findViewById(R.id.im_goods).performClick();
		pickRedPicture(vAdd);
		((EditText) vAdd.findViewById(R.id.edt_goods_name)).setText("葱油饼");
		((EditText) vAdd.findViewById(R.id.edt_goods_price)).setText("12");
		((EditText) vAdd.findViewById(R.id.edt_goods_desc)).setText("现做现卖");
		// Saving with all four fields and a picture sends the goods, finishes the screen and shows
		// "保存成功！".
		vAdd.findViewById(R.id.tv_save_goods).performClick();
		returnTo(vShop, vAdd);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> shows(vShop.getWindow().getDecorView(), "葱油饼"));
	}

	@Test
	public void goodsNeedPriceNameDescriptionAndPicture() {
		MicroShopActivity vShop = openMicroShop();
		vShop.findViewById(R.id.tv_add_goods).performClick();
		MicroShopGoodsActivity vAdd = startNext(MicroShopGoodsActivity.class);
		View vSave = vAdd.findViewById(R.id.tv_save_goods);
		vSave.performClick();
		assertEquals("请输入商品价格！", ShadowToast.getTextOfLatestToast());
		((EditText) vAdd.findViewById(R.id.edt_goods_price)).setText("12.5");
		vSave.performClick();
		assertEquals("请输入商品价格！", ShadowToast.getTextOfLatestToast());
		((EditText) vAdd.findViewById(R.id.edt_goods_price)).setText("12");
		vSave.performClick();
		assertEquals("请输入商品名称！", ShadowToast.getTextOfLatestToast());
		((EditText) vAdd.findViewById(R.id.edt_goods_name)).setText("葱油饼");
		vSave.performClick();
		assertEquals("请输入商品描述！", ShadowToast.getTextOfLatestToast());
		((EditText) vAdd.findViewById(R.id.edt_goods_desc)).setText("现做现卖");
		vSave.performClick();
		assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
		assertFalse(vAdd.isFinishing());
	}

	@Test
	public void editingGoodsSavesTheChange() throws Exception {
		ownerAddsGoods("葱油饼");
		MicroShopActivity vShop = openMicroShop();
		clickItem(vShop.getWindow().getDecorView(), R.id.goods, 0);
		MicroShopGoodsActivity vEdit = startNext(MicroShopGoodsActivity.class);
		assertEquals("编辑商品", text(vEdit.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("12", text(vEdit.getWindow().getDecorView(), R.id.edt_goods_price));
		((EditText) vEdit.findViewById(R.id.edt_goods_name)).setText("手抓饼");
		((EditText) vEdit.findViewById(R.id.edt_goods_price)).setText("15.5");
		vEdit.findViewById(R.id.tv_save_goods).performClick();
		// A decimal price is refused on edit as on add, and the screen stays open.
		assertEquals("请输入商品价格！", ShadowToast.getTextOfLatestToast());
		assertFalse(vEdit.isFinishing());
		((EditText) vEdit.findViewById(R.id.edt_goods_price)).setText(" 15 ");
		// " 15 " with spaces is accepted; the grid then shows "￥ 15" next to the new name.
		vEdit.findViewById(R.id.tv_save_goods).performClick();
		returnTo(vShop, vEdit);
		waitUntil(() -> shows(vShop.getWindow().getDecorView(), "手抓饼") && shows(vShop.getWindow().getDecorView(), "￥ 15"));
	}

	@Test
	public void deletingGoodsRemovesThemFromTheGrid() throws Exception {
		ownerAddsGoods("葱油饼");
		MicroShopActivity vShop = openMicroShop();
		clickItem(vShop.getWindow().getDecorView(), R.id.goods, 0);
		MicroShopGoodsActivity vEdit = startNext(MicroShopGoodsActivity.class);
		// Deleting finishes the edit screen; the grid must then be empty, not just missing the
		// name.
		vEdit.findViewById(R.id.tv_delete_goods).performClick();
		returnTo(vShop, vEdit);
		waitUntil(() -> !shows(vShop.getWindow().getDecorView(), "葱油饼"));
		assertEquals(0, ((AdapterView<?>) vShop.findViewById(R.id.goods)).getAdapter().getCount());
	}
}
