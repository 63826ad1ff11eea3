/*
 * Screen for adding or editing one goods entry of a micro shop. initData reads the "type" extra
 * and the JSON "data" extra into type, mtitle and mItem, and initView then fills the title, fields
 * and buttons from them. Tapping the image opens UserHeadPicActivity for an 800x800 picture, and
 * onActivityResult stores that picture as Base64 in pic_content. Save checks the fields, then
 * calls AddUserPic for type "A" or ModifyUserPic for other types; delete calls DeleteUserPic. All
 * three requests report back to inDealUiListener.
 */
package com.galviren.galviren.activity.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.data.HJUserPicInfo;
import com.engine.data.HJUserPicList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;

import net.tsz.afinal.FinalBitmap;

public class MicroShopGoodsActivity extends BaseActivity {
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int UPDATE_MICRO_SHOP_GOODS_PIC = 0;
	
	private TextView title;
	private ImageView bt_back;
	private TextView btn_save;
	private TextView btn_delete;

	private ImageView im_goods;
	private EditText goods_name;
	private EditText goods_desc;
	private EditText goods_price;
	
	private FinalBitmap bitmapManager;
	private HJUserPicInfo mItem;
	private HJUserPicList mUserPics;
	
	
	private String price;
	private String mtitle;
	private String type;//A add goods;B edit goods;C edit photo
	/**
	 * Stays empty until a picture is picked; the add branch uses emptiness to demand a picture,
	 * while modify sends it as is next to isPicChanged.
	 */
	private String pic_content ="";
	/**
	 * Becomes "Y" once a new image is decoded and stays "N" otherwise, telling the modify request
	 * whether pic_content holds a replacement.
	 */
	private String isPicChanged = "N";
	
	private OnClickListener onChangePhoto = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent(MicroShopGoodsActivity.this, UserHeadPicActivity.class);
			intent.putExtra("target_width", 800);
			intent.putExtra("target_height", 800);			
			startActivityForResult(intent, UPDATE_MICRO_SHOP_GOODS_PIC);		
		}		
	};
	
	/**
	 * Checks price, then name, then description, and stops at the first failure with its own
	 * toast.
	 */
	private OnClickListener onSavePic = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(type == null){
				return;
			}
			price = goods_price.getText().toString();
			// The price is sent as a whole number of yuan (an int), so anything else is asked again.
			if(price == null|| price.trim().equals("")|| price.equals("null")|| !price.trim().matches("\\d{1,9}")){
				Toast.makeText(getApplicationContext(), "请输入商品价格！", Toast.LENGTH_SHORT).show();
				return;
			}
			if(goods_name.getText().toString() ==null|| goods_name.getText().toString().trim().equals("")){
				Toast.makeText(getApplicationContext(), "请输入商品名称！", Toast.LENGTH_SHORT).show();				
				return;
			}
			if(goods_desc.getText().toString() ==null|| goods_desc.getText().toString().trim().equals("")){
				Toast.makeText(getApplicationContext(), "请输入商品描述！", Toast.LENGTH_SHORT).show();				
				return;
			}
			// Only adding needs a picture. Edit modes send mItem.pic_id from the "data" extra and
			// may keep the old image.
			if (type.equals("A")) {//add pic
				if(!pic_content.equals("")){
					showLoading();
					// Blocks a second add while the request is pending; inDealUiListener makes the
					// button clickable again.
					btn_save.setClickable(false);
					mUserPics.AddUserPic("addgoods",
							MicroShopGoodsActivity.this, mUser.mUserId,
							pic_content,goods_name.getText().toString(),
							Integer.parseInt(price.trim()),goods_desc.getText().toString(),
							inDealUiListener);
				}else{
					Toast.makeText(MicroShopGoodsActivity.this, "请添加图片", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Runs for "B", "C" and any other non-null type.
				showLoading();
				mUserPics.ModifyUserPic("modifygoods", MicroShopGoodsActivity.this,
						mUser.mUserId, mItem.pic_id, isPicChanged,pic_content,
						goods_name.getText().toString(),Integer.parseInt(price.trim()),
						goods_desc.getText().toString(),inDealUiListener);
			}
			
		}
	};
	
	private OnClickListener onDeletePic = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Deletes by mItem.pic_id; for type "A" this button is hidden and unclickable, so only
			// edit modes reach it.
			showLoading();
			Toast.makeText(MicroShopGoodsActivity.this, "删除", Toast.LENGTH_SHORT).show();
			mUserPics.DeleteUserPic("deletepic",
					MicroShopGoodsActivity.this, mUser.mUserId, mItem.pic_id,
					inDealUiListener);
		}
	};
	
	private OnClickListener mButtonBackClick = new OnClickListener() {
		public void onClick(View v) {
			onBackPressed();	
		}
	};
	
	/**
	 * Shared by add, modify and delete. MessageCode 0 closes the screen with RESULT_OK; any other
	 * code shows MessageName in a dialog and leaves the screen open for another try.
	 */
	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			// Restores the save button that the add branch disabled.
			btn_save.setClickable(true);
			if(inCmdBack.mCmdBackMesg.MessageCode == 0){
				Toast.makeText(MicroShopGoodsActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK, null);
				onBackPressed();
			}else{
				BaseFun.showPositiveDialog(MicroShopGoodsActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_microshop_goods_activity);
		// initData must run first because initView reads type, mtitle and mItem.
		initData();
		initView();
	}
	
	private void initData(){
		initBaseData();
		initProgress();
		bitmapManager = getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		mUserPics = new HJUserPicList();
		// A blank item stands in when no "data" extra arrives, so initView can read pic_name,
		// pic_desc and price without a null item.
		if(mItem == null){
			mItem = new HJUserPicInfo();
		}
		// parse item from JSON extra
		Intent intent = getIntent();
		if (intent.hasExtra("data")) {
			String json = intent.getStringExtra("data");
			if (json != null) {
				mItem = HJUserPicInfo.Json2HJUserPicInfo(json);
			}
		}
		// The title stays empty when no "type" extra is present; an unknown code gets a
		// placeholder title.
		mtitle = "";
		if (intent.hasExtra("type")) {
			type = intent.getStringExtra("type");
			if (type != null) {
				if(type.equals("B")){
					mtitle = "编辑商品";
				}else if(type.equals("C")){
					mtitle = "编辑相片";
				}else if(type.equals("A")){
					mtitle = "添加商品";
				}else{
					mtitle = "未知";
				}
			}
		}
	}
	
	private void initView() {
		title = (TextView)findViewById(R.id.tv_title);
		title.setText(mtitle);
		bt_back = (ImageView) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(mButtonBackClick);
		im_goods = (ImageView)findViewById(R.id.im_goods);
		im_goods.setOnClickListener(onChangePhoto);
		// Only edit modes load the stored picture; add keeps the layout's image until the user
		// picks one.
		if(type!= null){
			if(!type.equals("A")){		
				setImgResource(im_goods,mItem.pic_url);
			}
		}
		goods_name = (EditText) findViewById(R.id.edt_goods_name);
		goods_name.setText(mItem.pic_name);
		
		goods_desc = (EditText) findViewById(R.id.edt_goods_desc);
		goods_desc.setText(mItem.pic_desc);
		
		goods_price = (EditText) findViewById(R.id.edt_goods_price);
		goods_price.setText(mItem.price);
		
		btn_save = (TextView) findViewById(R.id.tv_save_goods);
		btn_save.setOnClickListener(onSavePic);
		
		btn_delete = (TextView) findViewById(R.id.tv_delete_goods);
		btn_delete.setOnClickListener(onDeletePic);
		
		// With no type, the layout's own button state and labels remain.
		if(type!= null){
			if(type.equals("A")){
				btn_delete.setVisibility(View.GONE);
				btn_delete.setClickable(false);
				btn_save.setText("发布商品");
			}else{
				btn_delete.setVisibility(View.VISIBLE);
				btn_delete.setClickable(true);
				btn_save.setText("保存");
			}	
		}
	}
	
	/**
	 * Also called after a successful save, so every close plays the push-down animation.
	 */
	public void onBackPressed() {
		finish();	
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick leaves pic_content and isPicChanged as they were.
		if(resultCode == RESULT_OK)	
		{
			try{					
				switch(requestCode){
					case  UPDATE_MICRO_SHOP_GOODS_PIC:
						if(data != null){
							Uri imageUri = data.getData();
							if(imageUri != null){
								// If decoding or Base64 conversion throws, the catch shows a toast
								// and pic_content keeps its earlier value.
								final Bitmap bitmap = CommonUtils.decodeUriAsBitmap(MicroShopGoodsActivity.this,imageUri);
								pic_content  = CommonUtils.getImageBase64(bitmap, 100);
								isPicChanged = "Y";
								im_goods.setImageBitmap(bitmap);
							}else{
								// A result without a Uri drops any earlier pick, so an add will
								// ask for a picture again.
								pic_content ="";
								isPicChanged = "N";
							}
						}
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}catch(Exception e){
				Toast.makeText(MicroShopGoodsActivity.this, "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
		}			
	}
}
	
	/**
	 * An http address is shown from the local "P" cache when the file exists there, and otherwise
	 * downloaded first; a null or non-http value shows the default face.
	 */
	private void setImgResource(ImageView im,String uri) {
		if(uri != null){
			if(uri.startsWith("http")){
				if(CommonUtils.isFileexist(uri, "P")){
					bitmapManager.display(im, uri);
				}else{
					new DownLoadHeadTask().execute(uri);
				}
			}else{
				im.setImageResource(R.drawable.user_default_face);
			}
		}else{
			im.setImageResource(R.drawable.user_default_face);
		}
	}
	
	/**
	 * Downloads into the "P" cache off the UI thread. onPostExecute displays mItem.pic_url, not
	 * the task argument; these match because setImgResource is only called here with
	 * mItem.pic_url.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... uri) {
			try {
				return CommonUtils.downloadfile(uri[0],"P");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result makes onPostExecute show the default face.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				bitmapManager.display(im_goods,mItem.pic_url);
			}else{
				im_goods.setImageResource(R.drawable.user_default_face);
			}		
			super.onPostExecute(result);
		}
	}
}
