/*
 * Shows the user's micro shop: a background image, the avatar and nickname from mUser, and a
 * two-column grid of the user's goods pictures. onCreate sends two requests. The picture list
 * fills mUserPics and the shop detail fills mMyShop, and their replies arrive in inDealUiListener
 * and inBgDealUiListener. Tapping the background opens UserHeadPicActivity with the background
 * view's measured size; the image it returns is Base64-encoded in onActivityResult and sent with
 * ModifyShopPic. Tapping a goods item or the add button opens MicroShopGoodsActivity, and an OK
 * result from it reloads the picture list.
 */
package com.galviren.galviren.activity.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.data.HJMicroShopList;
import com.engine.data.HJUserPicList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.adapter.MicroShopGridAdapter;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import net.tsz.afinal.FinalBitmap;

public class MicroShopActivity extends BaseActivity
{

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: 0 for the background
	 * picker and 1 for the goods screen.
	 */
	private static final int UPDATE_MICRO_SHOP_BG = 0;
	private static final int UPDATE_MICRO_SHOP_GOODS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_microshop_activity);

		initData();
		initView();

		// One loading indicator covers both requests below; each reply handler calls
		// cancelLoading, so the first reply to arrive dismisses it.
		showLoading();
		mUserPics.GetUserPicList("getuserpics", this, mUser.mUserId, this.inDealUiListener);

		mMyShop.GetShopDetail("shopdetail", this, mUser.mShopId, this.inBgDealUiListener);

	}

	private HJMicroShopList mMyShop;
	private HJUserPicList mUserPics;
	private MicroShopGridAdapter mAdapter;

	private void initData()
	{
		this.initBaseData();

		this.initProgress();

		// The shared FinalBitmap shows photo_normal while an image loads and when loading fails.
		bitmapManager = getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);

		this.winW = getResources().getDisplayMetrics().widthPixels;
		this.winH = getResources().getDisplayMetrics().heightPixels;

		// Two square cells per row with 40 px taken off the screen width, e.g. a 1080 px wide
		// screen gives (1080 - 40) / 2 = 520 px cells.
		itemW = (winW - 40) / 2;
		itemH = itemW; // w:h = 1:1

		mMyShop = new HJMicroShopList();

		mUserPics = new HJUserPicList();

		// The adapter holds mUserPics.mPics itself, so the refresh in inDealUiListener only shows new
		// items while that same list object is the one being updated.
		mAdapter = new MicroShopGridAdapter(this, mUserPics.mPics);
		mAdapter.setLayoutParams(itemW, itemH);
	}

	// 控件声明
	private ImageView bt_back; // 返回按钮
	private ImageView ms_topbg; // 微店背景
	private CircleImageView user_headImg; // 用户头像
	private TextView user_name; // 微店昵称
	private TextView add_goods; // 添加商品
	private GridView goodspics; // 商品图片

	private void initView()
	{
		bt_back = (ImageView)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(mButtonBackClick);

		ms_topbg = (ImageView)findViewById(R.id.ms_topbg);
		ms_topbg.setOnClickListener(onChangeBackGround);

		user_headImg = (CircleImageView)findViewById(R.id.user_headImg);
		// The avatar comes from the cache or a download when mUser.mUserPic starts with "http",
		// otherwise user_default_face is shown.
		setImageResouce(user_headImg, mUser.mUserPic, R.drawable.user_default_face);

		user_name = (TextView)findViewById(R.id.user_name);
		user_name.setText(mUser.mNickName);

		add_goods = (TextView)findViewById(R.id.tv_add_goods);
		add_goods.setOnClickListener(onAddGoodsClick);

		goodspics = (GridView)findViewById(R.id.goods);
		goodspics.setAdapter(mAdapter);
		goodspics.setNumColumns(2);
		// The column width matches the cell size given to the adapter in initData, so grid columns
		// and item views line up.
		goodspics.setColumnWidth(itemW);
		goodspics.setOnItemClickListener(onGridItemClick);
	}

	// 记录背景图片大小 便于创建选项目标
	private int topbgW;
	private int topbgH;

	private int winW; // 屏幕宽度
	private int winH; // 屏幕高度
	private int itemW; // 列表宽度
	private int itemH; // 列表高度
	private FinalBitmap bitmapManager; // 图片管理类

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Views have no size during onCreate, so the background size is read here once the window
		// gains focus; the fields stay 0 until this first runs.
		topbgW = ms_topbg.getWidth();
		topbgH = ms_topbg.getHeight();
	}

	private View.OnClickListener mButtonBackClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			onBackPressed();
		}
	};

	@Override
	public void onBackPressed()
	{
		finish();
		// Called after finish so the closing screen slides out with the push-down animation
		// instead of the default one.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	private Bitmap bitmap;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Canceled results are ignored, and super.onActivityResult is not called for them.
		if (resultCode == RESULT_OK)
		{
			try
			{
				switch (requestCode)
				{
					case UPDATE_MICRO_SHOP_BG:
						if (data != null)
						{
							Uri imageUri = data.getData();
							if (imageUri != null)
							{

								showLoading();
								// The picked image is decoded from its URI and sent
								// Base64-encoded; the reply goes to inBgDealUiListener, which
								// redraws the background from mMyShop.
								bitmap = CommonUtils.decodeUriAsBitmap(this, imageUri);
								String pic_content = CommonUtils.getImageBase64(bitmap, 100);
								mMyShop.ModifyShopPic("update_bg", this, mUser.mShopId, pic_content, this.inBgDealUiListener);
							}
						}
						break;
					// Any OK result from MicroShopGoodsActivity, add or edit, refetches the whole
					// picture list.
					case UPDATE_MICRO_SHOP_GOODS:
						showLoading();
						mUserPics.GetUserPicList("getuserpics", this, mUser.mUserId, this.inDealUiListener);
						break;
					default:
						break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
			catch (Exception ex)
			{
				// Decoding or encoding can throw after showLoading, so the indicator is dismissed
				// here before the toast.
				cancelLoading();
				Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * A URL starting with "http" is shown from the local "P" cache when CommonUtils finds it
	 * there, otherwise DownLoadHeadTask fetches it first; null or any other string shows resId.
	 */
	private void setImageResouce(final ImageView im, String uri, int resId)
	{
		if (uri != null)
		{
			if (uri.startsWith("http"))
			{
				if (CommonUtils.isFileexist(uri, "P"))
				{
					bitmapManager.display(im, uri);
				}
				else
				{
					DownLoadHeadTask task = new DownLoadHeadTask();
					task.currentImg = im;
					task.resId = resId;
					task.execute(uri);
				}
			}
			else
				im.setImageResource(resId);
		}
		else
			im.setImageResource(resId);
	}

	/**
	 * Downloads one image off the UI thread, then on the UI thread shows it through FinalBitmap or
	 * falls back to resId. currentImg and resId must be set before execute, since onPostExecute
	 * reads them.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, Boolean>
	{
		private String picUrl;
		public ImageView currentImg;
		public int resId;

		@Override
		protected Boolean doInBackground(String... arg0)
		{
			Boolean downloaded;
			try
			{
				picUrl = arg0[0];
				downloaded = CommonUtils.downloadFile(picUrl, "P");
			}
			catch (Exception e)
			{
				// Any exception while downloading counts as a failed download, so the fallback
				// resource is shown.
				downloaded = false;

				e.printStackTrace();
			}
			return downloaded;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				bitmapManager.display(currentImg, picUrl);
			}
			else
			{
				currentImg.setImageResource(resId);
			}

			super.onPostExecute(result);
		}

	}

	/** 每一项Item的点击 */
	private AdapterView.OnItemClickListener onGridItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent = new Intent(MicroShopActivity.this, MicroShopGoodsActivity.class);
			// position indexes mUserPics.mPics, the same list the adapter draws, so the JSON sent
			// belongs to the tapped cell.
			String data = mUserPics.mPics.get(position).toJsonString();

			intent.putExtra("data", data);
			// "B" goes with the selected item's JSON, while the add button sends "A"
			// and no data.
			intent.putExtra("type", "B");
			startActivityForResult(intent, UPDATE_MICRO_SHOP_GOODS);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	};

	/** 点击更换背景 */
	private View.OnClickListener onChangeBackGround = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(MicroShopActivity.this, UserHeadPicActivity.class);
			intent.putExtra("target_width", topbgW);
			intent.putExtra("target_height", topbgH);
			startActivityForResult(intent, UPDATE_MICRO_SHOP_BG);
		}
	};

	/** 点击增加商品 */
	private View.OnClickListener onAddGoodsClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(MicroShopActivity.this, MicroShopGoodsActivity.class);
			intent.putExtra("type", "A");
			startActivityForResult(intent, UPDATE_MICRO_SHOP_GOODS);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	};

	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener()
	{
		@Override
		public void OnDealUi(CmdBack inCmdBack)
		{

			cancelLoading();
			// MessageCode 0 means success; the list was refilled in mUserPics.mPics, which the
			// adapter holds, so a refresh is enough. Otherwise MessageName is shown in a dialog.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0)
			{
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				BaseFun.showPositiveDialog(MicroShopActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}

	};

	private TransportNetwork.OnBackDealUiListener inBgDealUiListener = new TransportNetwork.OnBackDealUiListener()
	{
		@Override
		public void OnDealUi(CmdBack inCmdBack)
		{
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode == 0)
			{

				// Handles both the shop-detail reply and the background-change reply; either way
				// the background is redrawn from mMyShop.mMyShop.shop_pic, with
				// micro_shop_default_bg as fallback.
				setImageResouce(ms_topbg, mMyShop.mMyShop.shop_pic, R.drawable.micro_shop_default_bg);

			}
			else
			{
				BaseFun.showPositiveDialog(MicroShopActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}

	};

}
