/*
 * Shows a shop's home page and its first products. The shop arrives as JSON in the intent;
 * onCreate fills the header from it, shows a loading state and asks the server for the shop
 * detail, whose callback sets the background and head pictures and then requests the owner's
 * picture list. That second callback copies up to GOODS_NUM pictures into m10Goods, the list the
 * grid adapter draws from, and tapping a cell opens GoodsDetailActivity with the product and shop
 * as JSON. The two callbacks run in that order, each reading the list object its request filled.
 */
package com.galviren.galviren.activity.shopstreet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.engine.data.HJMicroShopInfo;
import com.engine.data.HJMicroShopList;
import com.engine.data.HJUserPicInfo;
import com.engine.data.HJUserPicList;
import com.engine.data.PUResourceList;
import com.engine.pub.PUMemInfo;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.adapter.MicroShopGridAdapter;
import com.galviren.model.Person;
import com.galviren.pub.BaseFun;
import com.galviren.utils.BitmapCommon;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ShopActivity extends BaseActivity {

	public static final String SHOPINFO = "shopinfo";
	public static final String SHOPID = "shopid";
	public static final String SHOPNAME = "shopname";
	private GridView goodspics;
	private ScrollView shop_home_view;

	private HJUserPicList mUserPics;
	private HJMicroShopList mMyShop;
	
	private MicroShopGridAdapter mAdapter;
	
	private ImageView ms_topbg;
	private CircleImageView user_headImg;
	private TextView shop_location;
	private TextView shop_distance;

	private FinalBitmap bitmapManager;
	/**
	 * Upper bound on how many products the grid shows.
	 */
	private int GOODS_NUM = 10;
	private int winW;
	/**
	 * Grid cell side in pixels, set in initData; cells are square.
	 */
	private int itemW;
	private int itemH;
	private BDLBSHelper mHelper;
	/**
	 * Backing list given to mAdapter; it is cleared and refilled in place, not replaced, so the
	 * adapter keeps seeing the same list.
	 */
	private List<HJUserPicInfo> m10Goods;
	private TextView tv_title;
	/** 获取图片数据回调方法论 */
	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {

		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				// Copies only the first min(GOODS_NUM, size) pictures: 14 returned gives 10, 3
				// returned gives 3.
				int num = Math.min(GOODS_NUM, mUserPics.mPics.size());
				m10Goods.clear();
				for (int i = 0; i < num; i++) {
					m10Goods.add(mUserPics.mPics.get(i));
				}
				mAdapter.notifyDataSetChanged();
			} else {
				BaseFun.showPositiveDialog(ShopActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	private TextView talkto;
	private TextView introduce;
	private HJMicroShopInfo mshop;
	/** 获取背景图片数据回调方法论 */
	private TransportNetwork.OnBackDealUiListener inBgDealUiListener = new TransportNetwork.OnBackDealUiListener() {

		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			// The loading state ends here, after the first response, so the picture request that
			// follows runs without it.
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {

				// These server images replace the ones set from the intent, at 400 by 200 for the
				// background and 200 by 200 for the head.
				PUResourceList.setImageStatic(ShopActivity.this, ms_topbg,
						R.drawable.micro_shop_default_bg, mMyShop.mMyShop.shop_pic, 400, 200);
				PUResourceList.setImageStatic(ShopActivity.this, user_headImg,
						R.drawable.user_default_face, mMyShop.mMyShop.user_pic, 200, 200);
				// The picture list is requested only after the shop detail succeeds, using the
				// owner id from that detail; a failure stops the chain with a dialog.
				mUserPics.GetUserPicList("getuserpics", ShopActivity.this,
						mMyShop.mMyShop.user_id, inDealUiListener);
			} else {
				BaseFun.showPositiveDialog(ShopActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_activity);
		// initData must run first: initView reads mshop, mAdapter and mHelper, and the request
		// below needs mshop.shop_id, so the intent must carry SHOPINFO.
		initData();
		initView();
		// 显示加载RLS状态
		showLoading();

		// 从服务器获取背景信息
		PUMemInfo.logMemInfo(this);
		mMyShop.GetShopDetail("shopdetail", this, mshop.shop_id, inBgDealUiListener);
	}

	@Override
	protected void onDestroy() {
		// Drops references to views, lists and helpers so they can be collected, then lets the
		// base class finish.
		mUserPics = null;
		mMyShop = null;
		mAdapter = null;
		
		if (mMyShop != null) {
			goodspics.removeAllViews();
			goodspics.destroyDrawingCache();
		}
		goodspics = null;
		ms_topbg = null;
		if (user_headImg != null) {
			user_headImg.destroyDrawingCache();
		}
		user_headImg = null;
		bitmapManager = null;
		
		if (shop_home_view != null) {
			shop_home_view.removeAllViews();
			shop_home_view.destroyDrawingCache();
		}
		shop_home_view = null;
		shop_location = null;
		shop_distance = null;
		if(m10Goods != null){
			m10Goods.clear();
		}
		m10Goods = null;
		mHelper = null;
		tv_title = null;
		mshop = null;
		talkto = null;
		introduce = null;
		super.onDestroy();
	}

	private void initData() {
		initBaseData();

		initProgress();
		Intent intent = getIntent();
		if (intent != null&&intent.hasExtra(SHOPINFO)) {
				String shopinfo = intent.getStringExtra(SHOPINFO);
				if(shopinfo != null){
					mshop = HJMicroShopInfo.Json2HJMicroShopInfo(shopinfo);
				}
		}
		bitmapManager = getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		winW = this.getResources().getDisplayMetrics().widthPixels;
		// Two columns share the screen width less 40 pixels: on a 1080-pixel screen each cell is
		// (1080 - 40) / 2 = 520 pixels square.
		itemW = (winW - 40) / 2;
		itemH = itemW;

		// 公众号获取
		mMyShop = new HJMicroShopList();
		// 公众号图片获取
		mUserPics = new HJUserPicList();
		m10Goods = new ArrayList<HJUserPicInfo>();
		mAdapter = new MicroShopGridAdapter(this, m10Goods);
		mAdapter.setLayoutParams(itemW, itemH);
		mHelper = BDLBSHelper.getinstance(this);
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mshop.shop_name);
		// 业务组合
		shop_home_view = (ScrollView) findViewById(R.id.shop_home_view);

		ms_topbg = (ImageView) shop_home_view.findViewById(R.id.ms_topbg);
		// A first background from the intent's shop_pic is shown at once and later replaced by the
		// detail response.
		PUResourceList.setImageStatic(ShopActivity.this, ms_topbg,
				R.drawable.micro_shop_default_bg, mshop.shop_pic, 500, 300);

		talkto = (TextView) shop_home_view.findViewById(R.id.talkto);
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
				Intent toChatIntent = new Intent(ShopActivity.this, ChatActivity.class);
				toChatIntent.putExtra("person", chatperson);
				toChatIntent.putExtra("from", 1);
				startActivity(toChatIntent);
			}
		});
		user_headImg = (CircleImageView) shop_home_view.findViewById(R.id.user_headImg);

		introduce = (TextView) shop_home_view.findViewById(R.id.introduce);
		introduce.setText(mshop.shop_desc);
		
		shop_location = (TextView) shop_home_view.findViewById(R.id.shop_location);
		shop_location.setText("地址:" + mshop.address);

		shop_distance = (TextView) shop_home_view.findViewById(R.id.shop_distance);

		// Distance between the shop's coordinates and the location BDLBSHelper returns; values
		// above 1000 are divided by 1000 and shown in 千米, so 2500 becomes "2.5千米", while 1000
		// stays "1000.0米" since the double is printed as is.
		double distance = BDLBSHelper.DistanceOfTwoPoints(mshop.coor_lat, mshop.coor_lng,
				mHelper.getBDLocation().getLatitude(), mHelper.getBDLocation().getLongitude());
		if (distance > 1000) {
			shop_distance.setText((distance / 1000) + "千米");
		} else {
			shop_distance.setText(distance + "米");
		}
		
		goodspics = (GridView) shop_home_view.findViewById(R.id.goods);
		goodspics.setAdapter(mAdapter);
		goodspics.setNumColumns(2);
		goodspics.setColumnWidth(itemW);
		
		// Passes the tapped product and the shop detail from the server as JSON under
		// GoodsDetailActivity's keys; each extra is added only when its object is not null.
		goodspics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			private HJUserPicInfo goods;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShopActivity.this,GoodsDetailActivity.class);
				goods = m10Goods.get(position);
				if (goods != null) {
					intent.putExtra(GoodsDetailActivity.GOODSINFO, goods.toJsonString());
				}
				if (mMyShop.mMyShop != null) {
					intent.putExtra(GoodsDetailActivity.SHOPINFO, mMyShop.mMyShop.toJsonString());
				}
				startActivity(intent);
				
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
		// Same loading rule as in GoodsDetailActivity: http URIs go to the FinalBitmap loader and,
		// when not yet stored under "P", to a DownLoadHeadTask; anything else shows resId.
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
	 * Downloads one picture in the background; on success the file is decoded through BitmapCommon
	 * with 200 by 200 limits, and on failure or error resId is shown.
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
				fileName = null;
				e.printStackTrace();
			}
			return fileName;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				currentImg.setImageBitmap(BitmapCommon.getBitmapFrom(result, 200, 200));
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}

}
