/*
 * Offers two rows, camera and album, and each one starts another app for a result.
 * onActivityResult turns that result into a bitmap, and saveCropped cuts it, scales it and writes
 * it to the cache folder. The file's Uri then goes back to the caller. fileName is the state
 * shared between the camera request and its result: it is set just before the camera starts and
 * read when the camera returns. A successful pick ends in onBackPressed, while a cancelled pick
 * leaves the list open.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.engine.pub.PUImageDeal;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.utils.BitmapCommon;
import com.galviren.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Picks a picture from the camera or the album, cuts it to the wanted size (extras
 * "target_width"/"target_height", default 200x200, centre crop) and returns it as the file Uri in
 * the result's data. The caller uploads it.
 */
public class UserHeadPicActivity extends BaseActivity {

	public static final String TARGET_WIDTH = "target_width";
	public static final String TARGET_HEIGHT = "target_height";

	private static final int ON_PHOTO = 1;
	private static final int ON_CAREMA = 2;

	/**
	 * Target size in pixels. It is replaced only when both extras are positive, so a caller
	 * passing one dimension still gets 200x200.
	 */
	private int WIDTH = 200;
	private int HEIGHT = 200;

	private String fileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generallistview);
		initBaseData();
		initProgress();

		// Missing extras read as 0 and keep the defaults.
		int vWidth = getIntent().getIntExtra(TARGET_WIDTH, 0);
		int vHeight = getIntent().getIntExtra(TARGET_HEIGHT, 0);
		if (vWidth > 0 && vHeight > 0) {
			WIDTH = vWidth;
			HEIGHT = vHeight;
		}

		List<String> data = new ArrayList<String>();
		data.add("拍照");
		data.add("从相册中选取");

		ListView listview = (ListView) findViewById(R.id.general_listview);
		listview.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cft_list_devider_line_gray)));
		listview.setDividerHeight(1);
		listview.setAdapter(new ArrayAdapter<String>(this, R.layout.generallistitem_tv, data));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the camera and any other row is the album, matching the order of data
				// above.
				if (position == 0) {
					takePhotobyCamera();
				} else {
					SelectfromSystemAlbum();
				}
			}
		});

		findViewById(R.id.btn_single).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/** 打开系统相机进行拍照 */
	private void takePhotobyCamera() {
		// The name comes from the current time down to the second. The full path is kept in
		// fileName because the camera writes to that path and the result is read from the file,
		// not from the reply intent.
		String name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
				+ ".ajpg";
		fileName = Environment.getExternalStorageDirectory().toString() + File.separator + name;
		Intent inttPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		inttPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
		startActivityForResult(inttPhoto, ON_CAREMA);
	}

	/** 打开系统相册进行选择 */
	private void SelectfromSystemAlbum() {
		Intent intent;
		// Before KITKAT, the generic content picker filtered to images is used; from KITKAT on,
		// the media store's image picker is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, ON_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick returns quietly and leaves the choice list open.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap vPicked = null;
		if (requestCode == ON_CAREMA) {
			// fileName is null when no photo was started in this instance, for example after the
			// activity was recreated while the camera was open.
			if (fileName == null || !new File(fileName).exists()) {
				Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The camera file is decoded with the target size. Album pictures are decoded from
			// their Uri. Both then go through saveCropped.
			vPicked = PUImageDeal.getWidthImageFromFile(fileName, WIDTH, HEIGHT);
		} else if (requestCode == ON_PHOTO) {
			if (data == null || data.getData() == null) {
				return;
			}
			vPicked = CommonUtils.decodeUriAsBitmap(this, data.getData());
		} else {
			return;
		}

		// A null bitmap from either decoder, or a failure while saving, ends here with a toast.
		File vResult = saveCropped(vPicked);
		if (vResult == null) {
			Toast.makeText(getApplicationContext(), "拍照失败，再试一次吧！", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The caller reads the file through the Uri in the result's data.
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(vResult)));
		onBackPressed();
	}

	/**
	 * Cuts the picture to WIDTH:HEIGHT around its centre, scales it to WIDTH x HEIGHT and saves
	 * it. Returns the file, or null when there is no picture.
	 */
	private File saveCropped(Bitmap inPicked) {
		if (inPicked == null) {
			return null;
		}
		try {
			// The source bitmap is recycled after the crop, so it can't be used again once
			// saveCropped has run.
			Bitmap vCropped = BitmapCommon.resizeBitmapByCenterCrop(inPicked, WIDTH, HEIGHT);
			inPicked.recycle();
			// The file name is always the same, so each pick overwrites the previous one in the
			// cache folder.
			File vFile = new File(getCacheDir(), "user_head_pic.ajpg");
			FileOutputStream vOut = new FileOutputStream(vFile);
			// JPEG at quality 100 keeps the least loss. The scaled bitmap is recycled once it is
			// written.
			vCropped.compress(Bitmap.CompressFormat.JPEG, 100, vOut);
			vOut.close();
			vCropped.recycle();
			return vFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}
