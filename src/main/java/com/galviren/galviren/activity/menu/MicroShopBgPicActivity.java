/*
 * Lets the user take a photo or pick one from the gallery, crops it and uploads it as the shop
 * background. A tap on the list starts the camera (ON_CAREMA) or the gallery (ON_PHOTO). Either
 * result goes to startPhotoZoom, and the crop result (ON_DROP) is Base64-encoded and sent with
 * ModifyShopPic. The crop size comes from the target_width and target_height extras, 200 by 200 if
 * they are absent. When the server replies, a camera file recorded in pathImage is deleted, and on
 * success the screen returns RESULT_OK with a result_data extra and closes.
 */
package com.galviren.galviren.activity.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.engine.data.BUUser;
import com.engine.data.HJMicroShopList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MicroShopBgPicActivity extends BaseActivity
{

	private static final String PATH = "/sdcard/GalviRen/MyAlbum/";
	/**
	 * Request codes matched in onActivityResult; the crop code ON_DROP is only reached after a
	 * camera or gallery result.
	 */
	private static final int ON_PHOTO = 1;
	private static final int ON_CAREMA = 2;
	private static final int ON_DROP = 3;

	// 界面显示参数 如果外部不指定 采用默认值
	private int WIDTH = 200;
	private int HEIGHT = 200;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generallistview);
		initData();

		initView();
	}

	public static final String TARGET_WIDTH = "target_width";
	public static final String TARGET_HEIGHT = "target_height";
	public static final String RESULT_DATA = "result_data";

	private Button btn_single;

	private void initData()
	{
		this.initBaseData();

		this.initProgress();

		Intent intent = getIntent();
		// Each extra is read only when present, so a caller can set one side and leave the other
		// at 200.
		if (intent != null && intent.hasExtra(TARGET_WIDTH))
		{
			WIDTH = intent.getIntExtra(TARGET_WIDTH, 200);
		}
		if (intent != null && intent.hasExtra(TARGET_HEIGHT))
		{
			HEIGHT = intent.getIntExtra(TARGET_HEIGHT, 200);
		}

		// mUser is loaded here because the upload in onActivityResult needs mUser.mShopId.
		mUser = BUUser.getUser();

		// The order here drives onListViewItemClick: item 0 opens the camera, and any other item
		// opens the gallery.
		List<String> data = new ArrayList<String>();
		data.add("拍照");
		data.add("从相册中选取");

		mAdapter = new ArrayAdapter<String>(this, R.layout.generallistitem_tv, data);

	}

	private ListView listview;

	private ArrayAdapter<String> mAdapter;
	private String pathImage;

	private void initView()
	{
		listview = (ListView)findViewById(R.id.general_listview);

		listview.setDivider(new ColorDrawable(getResources().getColor(R.color.cft_list_devider_line_gray))); // 设置分割线颜色
		listview.setDividerHeight(1); // 分割线高度

		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(onListViewItemClick);

		btn_single = (Button)findViewById(R.id.btn_single);
		btn_single.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});

	}

	/** 点击选项中的某一项 */
	private AdapterView.OnItemClickListener onListViewItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (position == 0)
			{
				takePhotobyCamera(); // 打开系统相机
			}
			else
			{
				SelectfromSystemAlbum(); // 打开系统相册
			}

		}
	};

	private Uri photoUri;
	private String fileName;

	/** 打开系统相机进行拍照 */
	protected void takePhotobyCamera()
	{
		String name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".ajpg";
		// The photo goes to the root of external storage under a time-stamped name; fileName is
		// kept so onActivityResult can look for the file.
		fileName = Environment.getExternalStorageDirectory().toString() + File.separator + name;
		File f = new File(fileName);

		Intent inttPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes the full image to this file. Because of that, the result check in
		// onActivityResult looks for the file rather than the returned Intent.
		photoUri = Uri.fromFile(f);
		inttPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		inttPhoto.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(inttPhoto, ON_CAREMA);

	}

	/** 打开系统相册进行选择 */
	protected void SelectfromSystemAlbum()
	{
		Intent intent;
		// Below KITKAT a GET_CONTENT chooser filtered to image types is used; from KITKAT on, a
		// pick is made from MediaStore's external images.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		else
		{ // 4.4以上版本
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, ON_PHOTO);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			try
			{
				switch (requestCode)
				{
					case ON_CAREMA:
						File f = new File(fileName);
						if (!f.exists())
						{
							Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();

							// Returning here also skips super.onActivityResult.
							pathImage = "";
							return;
						}
						// pathImage records the camera file so the upload reply can delete it; a
						// gallery pick does not set it.
						pathImage = f.getAbsolutePath();
						startPhotoZoom(Uri.fromFile(f));

						break;
					case ON_PHOTO:

						if (data != null)
						{
							Uri selectedImage = data.getData();
							startPhotoZoom(selectedImage);

						}
						break;
					case ON_DROP:
						if (data != null)
						{
							Bundle extras = data.getExtras();
							if (extras != null)
							{
								// The cropped bitmap comes back in the extras under "data" because
								// startPhotoZoom sets return-data.
								Bitmap photo = extras.getParcelable("data");
								if (photo != null)
								{
									// A fresh HJMicroShopList sends the cropped bitmap
									// Base64-encoded; the reply goes to inDealUiListener.
									new HJMicroShopList().ModifyShopPic("update_bg", this, mUser.mShopId, CommonUtils.getImageBase64(photo, 100), this.inDealUiListener);
								}
								else
									Toast.makeText(getApplicationContext(), "拍照失败，再试一次吧！", Toast.LENGTH_SHORT).show();
							}

						}
						break;
					default:

						break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
			}

		}

	}

	public void startPhotoZoom(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", WIDTH);
		intent.putExtra("outputY", HEIGHT);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ON_DROP);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Both the back key and btn_single end here, closing the screen with the push-down
		// animation.
		finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	// 通讯交易完成后回调处理
	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener()
	{
		@Override
		public void OnDealUi(CmdBack inCmdBack)
		{

			// The camera file is removed as soon as the server replies, whether or not the change
			// succeeded.
			if (pathImage != null)
			{
				File f = new File(pathImage);
				if (f.exists())
				{
					Log.d("cxd 删除...", pathImage);
					f.delete();
				}
			}

			if (inCmdBack.mCmdBackMesg.MessageCode == 0) // 0 修改成功 否则修改失败
			{

				// On success the caller gets RESULT_OK with pathImage under result_data, and
				// onBackPressed closes the screen.
				Intent intent = new Intent();
				intent.putExtra(RESULT_DATA, pathImage);
				if (intent.hasExtra(RESULT_DATA))
				{
					setResult(RESULT_OK, intent);
					onBackPressed();
				}
			}
			else
			{
				BaseFun.showPositiveDialog(MicroShopBgPicActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}

		}

	};
}
