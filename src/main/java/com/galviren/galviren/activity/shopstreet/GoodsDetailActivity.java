/*
 * Shows one product of a shop: the product and the shop arrive as JSON strings in the launching
 * intent, are parsed in initData, and fill the name, description, price and picture in initView.
 * The picture comes from the FinalBitmap loader or a background download, and the contact button
 * opens a chat with the shop owner, handing over the shown picture through the application object.
 * initData must come before initView, which reads mGoods and bitmapManager.
 */
package com.galviren.galviren.activity.shopstreet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.engine.data.HJMicroShopInfo;
import com.engine.data.HJUserPicInfo;
import com.engine.pub.PUImageDeal;
import com.engine.pub.PUMemInfo;
import com.galviren.galviren.CftApplication;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.model.Person;
import com.galviren.utils.CommonUtils;

import net.tsz.afinal.FinalBitmap;

public class GoodsDetailActivity extends BaseActivity {

	/**
	 * Intent extra keys; each value is a JSON string, GOODSINFO for the product and SHOPINFO for
	 * its shop.
	 */
	public static final String GOODSINFO = "goodsinfo";
	public static final String SHOPINFO = "shopinfo";

	private ImageView im_goods;// 产品图片
	private TextView goods_name;// 产品名称
	private TextView goods_desc;// 产品描述
	private TextView goods_price;// 产品价格
	private TextView talkto;
	private ImageView bt_back;// 返回

	private HJMicroShopInfo mshop;
	private FinalBitmap bitmapManager;
	private HJUserPicInfo mGoods;
	/**
	 * Screen width in pixels, used as both bounds when a downloaded picture is decoded.
	 */
	private int winW;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.goods_detail_activity);
		initData();
		initView();
		PUMemInfo.logMemInfo(this);
	}

	@Override
	protected void onDestroy() {
		// Releases view and data references before the base class tears down; the drawing caches
		// are freed first because the chat button builds one on the product image.
		if (im_goods != null) {
			im_goods.destroyDrawingCache();
		}
		im_goods = null;
		goods_name = null;
		goods_desc = null;
		goods_price = null;
		talkto = null;
		if (bt_back != null) {
			bt_back.destroyDrawingCache();
		}
		bt_back = null;
		mshop = null;
		bitmapManager = null;
		mGoods = null;
		super.onDestroy();
	}

	private void initData() {
		initBaseData();
		initProgress();
		Intent intent = getIntent();
		// Each extra is parsed only when present and non-null, so a missing one leaves mGoods or
		// mshop null.
		if (intent != null) {
			if (intent.hasExtra(GOODSINFO)) {
				String goodsinfo = intent.getStringExtra(GOODSINFO);
				if (goodsinfo != null) {
					mGoods = HJUserPicInfo.Json2HJUserPicInfo(goodsinfo);
				}
			}
			if (intent.hasExtra(SHOPINFO)) {
				String shopinfo = intent.getStringExtra(SHOPINFO);
				if (shopinfo != null) {
					mshop = HJMicroShopInfo.Json2HJMicroShopInfo(shopinfo);
				}
			}

		}
		bitmapManager = getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		winW = this.getResources().getDisplayMetrics().widthPixels;
	}

	private void initView() {
		bt_back = (ImageView) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		im_goods = (ImageView) findViewById(R.id.im_goods);

		goods_name = (TextView) findViewById(R.id.tv_goods_name);
		goods_name.setText(mGoods.pic_name);

		goods_desc = (TextView) findViewById(R.id.tv_goods_desc);
		goods_desc.setText(mGoods.pic_desc);

		goods_price = (TextView) findViewById(R.id.tv_goods_price);
		// The price gets a yuan sign in front, so a price of 25 shows as ￥25.
		goods_price.setText("￥" + mGoods.price);

		setImageResouce(im_goods, mGoods.pic_url, R.drawable.micro_shop_default_bg);
		talkto = (TextView) findViewById(R.id.tv_connect_dealer);
		talkto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Person chatperson = new Person();
				chatperson.FriendUserID = mshop.user_id;
				chatperson.FriendPic = mshop.user_pic;
				chatperson.FriendNickName = mshop.nick_name;
				chatperson.FriendSex = mshop.user_sex;
				chatperson.FriendType = "B";
				// 开始向下游联系
				Intent toChatIntent = new Intent(GoodsDetailActivity.this, ChatActivity.class);
				toChatIntent.putExtra("person", chatperson);
				toChatIntent.putExtra("from", 1);
				if (mGoods != null) {
					toChatIntent.putExtra("goods_pic", mGoods.pic_url);
				}
				// The product image's current pixels are captured from its drawing cache and
				// handed over through CftApplication, while the intent carries only the picture
				// URL.
				im_goods.buildDrawingCache();
				Bitmap goodsBM = im_goods.getDrawingCache();

				// 设置图片传递
				CftApplication.getInstance().setBitmap(goodsBM);
				startActivity(toChatIntent);
			}
		});

	}

	public void onBackClick(View v) {
		// 底部返回按钮及标题返回按钮处理
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/**
	 * 根据路径 设置图片资源
	 */
	private void setImageResouce(ImageView im, String uri, int resId) {
		// A URI starting with http is first given to the FinalBitmap loader; when CommonUtils
		// reports it already stored under "P" the loader is asked again, otherwise a
		// DownLoadHeadTask fetches it. A null or any other URI, such as a local path, just shows
		// resId.
		if (uri != null) {
			if (uri.startsWith("http")) {
				bitmapManager.display(im, uri);
				if (CommonUtils.isFileexist(uri, "P")) {// 已经下载
					bitmapManager.display(im, uri);
				} else {// 未下载
					DownLoadHeadTask task = new DownLoadHeadTask();
					task.currentImg = im;
					task.resId = resId;
					task.execute(uri);
				}
			} else {
				im.setImageResource(resId);
			}
		} else {
			im.setImageResource(resId);
		}

	}

	/**
	 * Downloads one picture off the UI thread and then sets it on currentImg; currentImg and resId
	 * must be set before execute.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, String> {
		public ImageView currentImg;
		private String picUrl;
		public int resId;

		@Override
		protected String doInBackground(String... params) {
			String fileName = null;
			try {
				picUrl = params[0];
				// 下载图片
				fileName = CommonUtils.downloadfile(picUrl, "P");
			} catch (Exception e) {
				// Any download error is logged and turned into a null result, so onPostExecute
				// falls back to resId.
				fileName = null;
				e.printStackTrace();
			}
			return fileName;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// The saved file is decoded with the screen width as both limits, for example 1080
				// by 1080 on a 1080-pixel-wide screen.
				currentImg.setImageBitmap(PUImageDeal.getWidthImageFromFile(result, winW, winW));
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}

}
