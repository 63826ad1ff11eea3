/*
 * Shows either the shop the current user was invited to (banner, owner avatar, address, distance,
 * description and a grid of up to ten goods pictures) or a type-filtered list of nearby shops. It
 * chains network requests through listener callbacks. onActivityCreated loads shop types,
 * inTypeDealUiListener fills the type tabs and then requests the shop detail, and
 * inBgDealUiListener either shows the shop and requests its pictures or switches to the list and
 * requests shops. All requests write into the shared mMyShop and mUserPics objects, whose lists
 * the adapters and click handlers read by position. The arrow title row, the type tabs and
 * onHiddenChanged re-enter this chain, with isopen and shop_type_id carrying state between clicks.
 */
package com.galviren.galviren.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.engine.data.BUUser;
import com.engine.data.HJMicroShopList;
import com.engine.data.HJUserPicInfo;
import com.engine.data.HJUserPicList;
import com.engine.pub.PUImageDeal;
import com.engine.pub.PUMemInfo;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.activity.shopstreet.GoodsDetailActivity;
import com.galviren.galviren.activity.shopstreet.MyListView;
import com.galviren.galviren.activity.shopstreet.ShopActivity;
import com.galviren.galviren.adapter.MicroShopGridAdapter;
import com.galviren.galviren.adapter.ShopListAdapter;
import com.galviren.model.Person;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ShoppingFragment extends Fragment {

	/**
	 * Set in onAttach, which runs before onCreateView, so initData and every request can use it.
	 */
	private Activity mActivity;
	private RelativeLayout rl_top_shop_title;
	private RelativeLayout rl_list_top;
	private LinearLayout ll_top_shop;
	private ScrollView rl_empty;
	/**
	 * True while the single-shop panel is expanded with the up arrow; false while the shop list is
	 * showing.
	 */
	private boolean isopen = true;
	private ImageView top_shop_jiantou;
	private ScrollView shop_home_view;

	private MyListView lv_shops;
	private ShopListAdapter mShopListAdapter;

	private TextView tv_top_shop_name;
	private GridView goodspics;
	private TextView introduce;
	private TextView shop_location;
	private TextView shop_distance;
	private ImageView ms_topbg;
	/**
	 * Refreshed on every layout pass of the banner image.
	 */
	private int topbgW;
	private TextView talkto;
	private CircleImageView user_headImg;

	private FinalBitmap bitmapManager;

	private MicroShopGridAdapter mAdapter;

	/**
	 * Upper bound on how many of the owner's pictures are copied into the goods grid.
	 */
	private int GOODS_NUM = 10;
	/**
	 * Backing list of mAdapter; it is cleared and refilled in place so the adapter keeps the same
	 * list object.
	 */
	private List<HJUserPicInfo> m10Goods;
	private HJUserPicList mUserPics;

	/**
	 * Half the screen width minus a 40 px margin, used as both width and height of each goods
	 * cell.
	 */
	private int itemW;
	private int itemH;
	private int winW;
	private int winH;

	private RelativeLayout rl_type1;
	private RelativeLayout rl_type2;
	private RelativeLayout rl_type3;
	private RelativeLayout rl_type4;
	private RelativeLayout rl_type_menu;
	private TextView tv_shoptype1;
	private TextView tv_shoptype2;
	private TextView tv_shoptype3;
	private TextView tv_shoptype4;
	private TextView tv_menu;

	/**
	 * Shared request target: its shop types, shop list and single-shop detail are filled by the
	 * callbacks and read by ShopListAdapter and the click handlers.
	 */
	private HJMicroShopList mMyShop;

	private BUUser mUser;
	private BDLBSHelper mHelper;

	/**
	 * Type used for shop-list requests; it stays 0 until the type list arrives or a tab is
	 * clicked.
	 */
	private long shop_type_id;

	private ProgressBar mProgressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * Inflates the layout and wires the views; data objects must exist first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shopping_fragment, container,
				false);

		// Must run before initView, which attaches the adapters built here and uses itemW for the
		// grid columns.
		initData();
		initView(view);
		return view;
	}

	/**
	 * Starts the request chain by loading the shop type list; its callback continues with the shop
	 * detail.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showLoading();
		mMyShop.GetShopTypeList("shoptype", mActivity, mUser.mUserId,
				inTypeDealUiListener);
	}

	/**
	 * When the fragment becomes visible again, reloads the shop detail, which in turn decides
	 * between the shop panel and the shop list.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showLoading();
			mMyShop.GetShopDetail("shopdetail", mActivity,
					mUser.invite_shop_id, inBgDealUiListener);
			PUMemInfo.logMemInfo(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView(View v) {
		initProgress(v);
		ll_top_shop = (LinearLayout) v.findViewById(R.id.ll_top_shop);
		top_shop_jiantou = (ImageView) v.findViewById(R.id.top_shop_jiantou);
		rl_top_shop_title = (RelativeLayout) v
				.findViewById(R.id.rl_top_shop_title);
		rl_top_shop_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapses the shop panel into the list view and reloads shops for the current
				// type; tab 1 is re-highlighted only when the current type is the first one,
				// otherwise the tab colours are left as they were.
				if (isopen) {// 关
					rl_list_top.setVisibility(View.VISIBLE);
					lv_shops.setVisibility(View.VISIBLE);
					ll_top_shop.setVisibility(View.GONE);
					rl_empty.setVisibility(View.VISIBLE);
					top_shop_jiantou.setImageResource(R.drawable.jiantou_down);
					isopen = false;
					if (mMyShop.mShopTypes.size() > 0) // 更新商店type选择
					{
						if (shop_type_id == mMyShop.mShopTypes.get(0).shop_type_id) {
							rl_type1.setBackgroundColor(getResources().getColor(
									R.color.shop_type_black));
							rl_type2.setBackgroundColor(getResources().getColor(
									R.color.setting_item_normal_bg));
							rl_type3.setBackgroundColor(getResources().getColor(
									R.color.setting_item_normal_bg));
							rl_type4.setBackgroundColor(getResources().getColor(
									R.color.setting_item_normal_bg));
						}
						// No request is sent when no shop types have loaded, so the list can stay
						// empty in that case.
						showLoading();
						// 刷新商店列表
						mMyShop.GetShopList("getshoplist", mActivity,
								mUser.mUserId, shop_type_id,
								mHelper.getBDLocationLatLng().longitude,
								mHelper.getBDLocationLatLng().latitude,
								inShopsDealUiListener);
					}

				} else {// 开
					// Expands the shop panel again without any network request.
					rl_list_top.setVisibility(View.GONE);
					lv_shops.setVisibility(View.GONE);
					ll_top_shop.setVisibility(View.VISIBLE);
					rl_empty.setVisibility(View.GONE);
					top_shop_jiantou.setImageResource(R.drawable.jiantou_up);
					isopen = true;
				}
			}
		});
		tv_top_shop_name = (TextView) v.findViewById(R.id.tv_top_shop_name);

		shop_home_view = (ScrollView) v.findViewById(R.id.shop_home_view);
		rl_list_top = (RelativeLayout) v.findViewById(R.id.rl_list_top);
		rl_list_top.setBackgroundColor(getResources().getColor(
				R.color.hj_title_bar_bg1));
		lv_shops = (MyListView) v.findViewById(R.id.lv_shops);
		// The adapter must already exist here, which is why initData runs before this method.
		lv_shops.setAdapter(mShopListAdapter);
		lv_shops.setOnItemClickListener(Jump2Shop);
		lv_shops.setDivider(new ColorDrawable(getResources().getColor(
				R.color.hj_title_bar_bg1)));
		// Gap of 10 dp between shop rows, converted to pixels for the current density.
		lv_shops.setDividerHeight(dp2px(mActivity, 10));

		rl_empty = (ScrollView) v.findViewById(R.id.rl_empty);
		rl_empty.setBackgroundColor(getResources().getColor(
				R.color.hj_title_bar_bg1));

		ms_topbg = (ImageView) shop_home_view.findViewById(R.id.ms_topbg);
		talkto = (TextView) shop_home_view.findViewById(R.id.talkto);
		// Opens a chat with the owner of the shown shop, built from mMyShop.mMyShop, which the
		// shop-detail request fills.
		talkto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Person chatperson = new Person();
				chatperson.FriendUserID = mMyShop.mMyShop.user_id;
				chatperson.FriendPic = mMyShop.mMyShop.user_pic;
				chatperson.FriendNickName = mMyShop.mMyShop.nick_name;
				chatperson.FriendSex = mMyShop.mMyShop.user_sex;
				chatperson.FriendType = "B";
				Intent toChatIntent = new Intent(mActivity, ChatActivity.class);
				toChatIntent.putExtra("person", chatperson);
				toChatIntent.putExtra("from", 1);
				mActivity.startActivity(toChatIntent);
			}
		});

		user_headImg = (CircleImageView) shop_home_view
				.findViewById(R.id.user_headImg);

		shop_location = (TextView) shop_home_view
				.findViewById(R.id.shop_location);
		shop_distance = (TextView) shop_home_view
				.findViewById(R.id.shop_distance);
		introduce = (TextView) shop_home_view.findViewById(R.id.introduce);
		goodspics = (GridView) shop_home_view.findViewById(R.id.goods);
		goodspics.setAdapter(mAdapter);
		goodspics.setNumColumns(2);
		// itemW comes from initData, so two columns fill the screen width minus the margin.
		goodspics.setColumnWidth(itemW);

		goodspics.setOnItemClickListener(new OnItemClickListener() {
			private HJUserPicInfo goods;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity,
						GoodsDetailActivity.class);
				// The position indexes m10Goods directly because it is the list that mAdapter
				// displays.
				goods = m10Goods.get(position);
				if (goods != null) {
					// Each extra is added only when its object is present, so the detail screen
					// may receive only one of them.
					intent.putExtra("goodsinfo", goods.toJsonString());
				}
				if (mMyShop.mMyShop != null) {
					intent.putExtra("shopinfo", mMyShop.mMyShop.toJsonString());
				}
				mActivity.startActivity(intent);
			}
		});

		// getWidth returns 0 before layout, so the width is read from a global-layout callback
		// instead of right away.
		ViewTreeObserver vto = ms_topbg.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				topbgW = ms_topbg.getWidth();
			}
		});

		rl_type1 = (RelativeLayout) v.findViewById(R.id.rl_type1);
		// All four tabs share one listener, which tells them apart by view id.
		rl_type1.setOnClickListener(onTypeSelcted);
		rl_type2 = (RelativeLayout) v.findViewById(R.id.rl_type2);
		rl_type2.setOnClickListener(onTypeSelcted);
		rl_type3 = (RelativeLayout) v.findViewById(R.id.rl_type3);
		rl_type3.setOnClickListener(onTypeSelcted);
		rl_type4 = (RelativeLayout) v.findViewById(R.id.rl_type4);
		rl_type4.setOnClickListener(onTypeSelcted);
		rl_type_menu = (RelativeLayout) v.findViewById(R.id.rl_type_menu);
		rl_type_menu.setOnClickListener(onTypeMenuShow);

		tv_shoptype1 = (TextView) v.findViewById(R.id.tv_shoptype1);
		tv_shoptype2 = (TextView) v.findViewById(R.id.tv_shoptype2);
		tv_shoptype3 = (TextView) v.findViewById(R.id.tv_shoptype3);
		tv_shoptype4 = (TextView) v.findViewById(R.id.tv_shoptype4);
		tv_menu = (TextView) v.findViewById(R.id.tv_menu);

	}

	/**
	 * Gathers the user, location helper and image loader, then builds the data lists and both
	 * adapters.
	 */
	private void initData() {
		mUser = BUUser.getUser();
		mHelper = BDLBSHelper.getinstance(mActivity);
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);

		winW = getResources().getDisplayMetrics().widthPixels;
		winH = getResources().getDisplayMetrics().heightPixels;
		// Example: a 1080 px wide screen gives (1080 - 40) / 2 = 520 px square cells.
		itemW = (winW - 40) / 2;
		itemH = itemW;

		mMyShop = new HJMicroShopList();
		mUserPics = new HJUserPicList();
		m10Goods = new ArrayList<HJUserPicInfo>();
		mAdapter = new MicroShopGridAdapter(mActivity, m10Goods);
		mAdapter.setLayoutParams(itemW, itemH);
		// The shop list adapter gets the whole mMyShop object, so later requests that refill it
		// only need notifyDataSetChanged.
		mShopListAdapter = new ShopListAdapter(mActivity, mMyShop);

	}

	/**
	 * Loads an image into im: http addresses go through the image loader, uncached files are
	 * downloaded by a DownLoadHeadTask, and null or non-http values fall back to resId.
	 */
	private void setImageResouce(ImageView im, String uri, int resId) {
		if (uri != null) {
			if (uri.startsWith("http")) {
				bitmapManager.display(im, uri);
				// The file check uses the same "P" category that DownLoadHeadTask passes when
				// downloading.
				if (CommonUtils.isFileexist(uri, "P")) {
					bitmapManager.display(im, uri);
				} else {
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
	 * Handles the shop-detail reply. On success it fills the shop panel and requests the owner's
	 * pictures. On any other code it switches to the shop list for the current type and highlights
	 * the first tab.
	 */
	private OnBackDealUiListener inBgDealUiListener = new OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				// 有商家小店，显示商家小店
				ll_top_shop.setVisibility(View.VISIBLE);
				rl_top_shop_title.setVisibility(View.VISIBLE);
				rl_list_top.setVisibility(View.GONE);
				lv_shops.setVisibility(View.GONE);
				rl_empty.setVisibility(View.GONE);
				tv_top_shop_name.setText(mMyShop.mMyShop.shop_name + "");
				shop_location.setText("地址：" + mMyShop.mMyShop.address);
				introduce.setText(mMyShop.mMyShop.shop_desc);
				// The current location comes first, latitude before longitude, then the shop
				// coordinates.
				double distance = BDLBSHelper.DistanceOfTwoPoints(mHelper
						.getBDLocationLatLng().latitude, mHelper
						.getBDLocationLatLng().longitude,
						mMyShop.mMyShop.coor_lat, mMyShop.mMyShop.coor_lng);
				// Distances over 1000 are divided by 1000 and shown with the kilometre label, so
				// 2500 becomes 2.5; 800 stays 800.0 with the metre label.
				if (distance > 1000) {
					shop_distance.setText((distance / 1000) + "千米距离");
				} else {
					shop_distance.setText(distance + "米距离");
				}
				setImageResouce(ms_topbg, mMyShop.mMyShop.shop_pic,
						R.drawable.micro_shop_default_bg);
				setImageResouce(user_headImg, mMyShop.mMyShop.user_pic,
						R.drawable.user_default_face);
				// Continues the chain: the owner's pictures fill the goods grid in
				// inDealUiListener.
				mUserPics.GetUserPicList("getuserpics", mActivity,
						mMyShop.mMyShop.user_id, inDealUiListener);
				showLoading();
			} else {
				// With no shop to show, the list view for the current type takes over.
				rl_type1.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				rl_type2.setBackgroundColor(getResources().getColor(
						R.color.setting_item_normal_bg));
				rl_type3.setBackgroundColor(getResources().getColor(
						R.color.setting_item_normal_bg));
				rl_type4.setBackgroundColor(getResources().getColor(
						R.color.setting_item_normal_bg));
				// 无商家小店，显示无小店列表
				ll_top_shop.setVisibility(View.GONE);
				rl_top_shop_title.setVisibility(View.GONE);
				rl_type1.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				rl_list_top.setVisibility(View.VISIBLE);
				lv_shops.setVisibility(View.VISIBLE);
				rl_empty.setVisibility(View.VISIBLE);
				PUMemInfo.logMemInfo(getActivity());
				Log.e("xmx", "meminfo :5");
				mMyShop.GetShopList("getshoplist", mActivity, mUser.mUserId,
						shop_type_id, mHelper.getBDLocationLatLng().longitude,
						mHelper.getBDLocationLatLng().latitude,
						inShopsDealUiListener);
				showLoading();
			}
		}
	};

	/**
	 * Handles the shop-type reply: selects the first type, shows one tab per type up to four, and
	 * shows the menu entry only when there are more than four.
	 */
	private OnBackDealUiListener inTypeDealUiListener = new OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				if (mMyShop.mShopTypes.size() > 0) // 更新商店type选择
				{
					// The first type becomes the default filter for later shop-list requests.
					shop_type_id = mMyShop.mShopTypes.get(0).shop_type_id;
				}
				
				// Example: three types show tabs 1 to 3 and hide tab 4 and the menu; five types
				// show all four tabs and the menu.
				if (mMyShop.mShopTypes.size() > 4) {
					rl_type_menu.setVisibility(View.VISIBLE);
				}else{
					rl_type_menu.setVisibility(View.GONE);
				}
				if (mMyShop.mShopTypes.size() >= 4) {
					rl_type4.setVisibility(View.VISIBLE);
					tv_shoptype4.setText(mMyShop.mShopTypes.get(3).shop_type_name);
				} else
					rl_type4.setVisibility(View.GONE);
				if (mMyShop.mShopTypes.size() >= 3) {
					rl_type3.setVisibility(View.VISIBLE);
					tv_shoptype3.setText(mMyShop.mShopTypes.get(2).shop_type_name);
				} else{
					rl_type3.setVisibility(View.GONE);
				}
				if (mMyShop.mShopTypes.size() >= 2) {
					rl_type2.setVisibility(View.VISIBLE);
					tv_shoptype2.setText(mMyShop.mShopTypes.get(1).shop_type_name);
				} else{
					rl_type2.setVisibility(View.GONE);
				}
				if (mMyShop.mShopTypes.size() >= 1) {
					rl_type1.setVisibility(View.VISIBLE);
					tv_shoptype1.setText(mMyShop.mShopTypes.get(0).shop_type_name);
				} else{
					rl_type1.setVisibility(View.GONE);
				}

				// 刷新顶部小店
				mMyShop.GetShopDetail("shopdetail", mActivity,
						mUser.invite_shop_id, inBgDealUiListener);
				// The detail request sent above decides whether the shop panel or the shop list is
				// shown next.
				showLoading();
			} else {
				BaseFun.showPositiveDialog(mActivity,
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};
	
	private OnClickListener onTypeMenuShow = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Selects a type tab, forces list mode and reloads shops for that type.
	 */
	private OnClickListener onTypeSelcted = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PUMemInfo.logMemInfo(getActivity());
			Log.e("xmx", "meminfo :1");
			// Every tab is reset first so that only the clicked one ends up highlighted.
			rl_type1.setBackgroundColor(getResources().getColor(
					R.color.setting_item_normal_bg));
			rl_type2.setBackgroundColor(getResources().getColor(
					R.color.setting_item_normal_bg));
			rl_type3.setBackgroundColor(getResources().getColor(
					R.color.setting_item_normal_bg));
			rl_type4.setBackgroundColor(getResources().getColor(
					R.color.setting_item_normal_bg));
			switch (v.getId()) {
			case R.id.rl_type1:
				// If the tab has no matching type at that index, the previous shop_type_id is
				// kept, but the tab is still highlighted.
				if (mMyShop.mShopTypes.size() > 0) // 更新商店type选择
				{
					shop_type_id = mMyShop.mShopTypes.get(0).shop_type_id;
				}
				rl_type1.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				break;
			case R.id.rl_type2:
				if (mMyShop.mShopTypes.size() > 1) // 更新商店type选择
				{
					shop_type_id = mMyShop.mShopTypes.get(1).shop_type_id;
				}
				rl_type2.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				break;
			case R.id.rl_type3:
				if (mMyShop.mShopTypes.size() > 2) // 更新商店type选择
				{
					shop_type_id = mMyShop.mShopTypes.get(2).shop_type_id;
				}
				rl_type3.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				break;
			case R.id.rl_type4:
				if (mMyShop.mShopTypes.size() > 3) // 更新商店type选择
				{
					shop_type_id = mMyShop.mShopTypes.get(3).shop_type_id;
				}
				rl_type4.setBackgroundColor(getResources().getColor(
						R.color.shop_type_black));
				break;
			}
			// Switches to list mode only if it is not already showing; the arrow and isopen are
			// reset either way.
			if (!rl_empty.isShown()) {
				rl_empty.setVisibility(View.VISIBLE);
				rl_list_top.setVisibility(View.VISIBLE);
				lv_shops.setVisibility(View.VISIBLE);
				ll_top_shop.setVisibility(View.GONE);
			}
			top_shop_jiantou.setImageResource(R.drawable.jiantou_down);
			isopen = false;
			// Old rows are cleared before the request so the list does not show the previous type
			// while loading.
			mMyShop.mShops.clear();
			mShopListAdapter.notifyDataSetChanged();
			showLoading();
			PUMemInfo.logMemInfo(getActivity());
			Log.e("xmx", "meminfo :2");
			mMyShop.GetShopList("getshoplist", mActivity, mUser.mUserId,
					shop_type_id, mHelper.getBDLocationLatLng().longitude,
					mHelper.getBDLocationLatLng().latitude,
					inShopsDealUiListener);
		}
	};

	/**
	 * Handles the owner-pictures reply by copying the first pictures into the goods grid.
	 */
	private OnBackDealUiListener inDealUiListener = new OnBackDealUiListener() {

		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				// Example: 25 pictures give num = 10; 3 pictures give 3; an empty list leaves the
				// grid empty.
				int num = Math.min(GOODS_NUM, mUserPics.mPics.size());
				// Cleared first so a repeated load replaces the grid contents instead of appending
				// to them.
				m10Goods.clear();
				for (int i = 0; i < num; i++) {
					m10Goods.add(mUserPics.mPics.get(i));
				}
				mAdapter.notifyDataSetChanged();
			} else {
				BaseFun.showPositiveDialog(mActivity,
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	/**
	 * Handles the shop-list reply; the list view is shown whether the request succeeded or failed.
	 */
	private OnBackDealUiListener inShopsDealUiListener = new OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			rl_empty.setVisibility(View.VISIBLE);
			rl_list_top.setVisibility(View.VISIBLE);
			lv_shops.setVisibility(View.VISIBLE);
			ll_top_shop.setVisibility(View.GONE);
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				// Passes the current location to the adapter before redrawing the rows.
				mShopListAdapter.setLocation(mHelper.getBDLocationLatLng());
				mShopListAdapter.notifyDataSetChanged();
				PUMemInfo.logMemInfo(getActivity());
				Log.e("xmx", "meminfo :3");
			} else {
				BaseFun.showPositiveDialog(mActivity,
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	/**
	 * Opens the tapped shop, passing its data as JSON.
	 */
	private OnItemClickListener Jump2Shop = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(mActivity, ShopActivity.class);
			// position is used directly as an index into mMyShop.mShops.
			intent.putExtra("shopinfo",
					mMyShop.mShops.get(position).toJsonString());
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_up_in,
					R.anim.push_up_out);
		}
	};

	private int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// With density 3.0 and 10 dp: 3.0 * 10 + 0.5 = 30.5, which truncates to 30 px.
		return (int) (scale * dp + 0.5);
	}

	// 下载网络路径的图片,并显示在组件上面
	class DownLoadHeadTask extends AsyncTask<String, Void, String> {
		/**
		 * Both public fields must be set before execute: currentImg gets the result and resId is
		 * the fallback.
		 */
		public ImageView currentImg;
		public int resId;
		private String picUrl;

		/**
		 * Runs off the UI thread; any exception leaves the file name null, which onPostExecute
		 * treats as a failed download.
		 */
		@Override
		protected String doInBackground(String... params) {
			String filename = null;
			try {
				picUrl = params[0]; // 取第一项
				filename = CommonUtils.downloadfile(picUrl, "P");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return filename;
		}

		/**
		 * Runs on the UI thread: a downloaded file is decoded through PUImageDeal with both size
		 * arguments set to 200, otherwise the fallback resource is shown.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				currentImg.setImageBitmap(PUImageDeal.getWidthImageFromFile(
						result, 200, 200));
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Called first in initView so the loading helpers have a bar to use.
	 */
	private void initProgress(View v) {
		mProgressBar = (ProgressBar) v.findViewById(R.id.shopfrag_progress_bar);
	}

	/**
	 * Does nothing before initProgress has found the bar.
	 */
	private void showLoading() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called at the start of every request callback, before that callback may start the next
	 * request and show the bar again.
	 */
	private void cancelLoading() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

}
