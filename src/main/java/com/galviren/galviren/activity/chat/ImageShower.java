/*
 * Builds its view in code: a black, full-screen ImageView that closes on a tap. The "dir" extra
 * picks the source: an empty or missing value shows the placeholder, an address starting with
 * "http" goes to the shared FinalBitmap loader, and anything else is decoded from a local file at
 * screen size.
 */
package com.galviren.galviren.activity.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.engine.pub.PUImageDeal;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;

import net.tsz.afinal.FinalBitmap;

/**
 * Shows one chat picture over the whole screen: extra "dir" is its http address or a local file
 * path. A tap or back closes it.
 */
public class ImageShower extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView vImage = new ImageView(this);
		vImage.setBackgroundColor(Color.BLACK);
		vImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		vImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(vImage);

		String vDir = getIntent().getStringExtra("dir");
		// The screen size in pixels is the target size for both the network loader and the file
		// decode.
		int vWidth = getResources().getDisplayMetrics().widthPixels;
		int vHeight = getResources().getDisplayMetrics().heightPixels;
		if (vDir == null || "".equals(vDir)) {
			vImage.setImageResource(R.drawable.photo_normal);
		} else if (vDir.startsWith("http")) {
			// Any value starting with "http" also covers https. This screen does not extend
			// BaseActivity, so getInstance may return a detached one; that is enough, because the
			// loader only needs the application context.
			FinalBitmap vBitmapManager = BaseActivity.getInstance().getBitmapManager();
			vBitmapManager.configLoadfailImage(R.drawable.photo_normal);
			vBitmapManager.configLoadingImage(R.drawable.photo_normal);
			vBitmapManager.display(vImage, vDir, vWidth, vHeight);
		} else {
			Bitmap vBitmap = PUImageDeal.getWidthImageFromFile(vDir, vWidth,
					vHeight);
			// A null decode falls back to the placeholder.
			if (vBitmap != null) {
				vImage.setImageBitmap(vBitmap);
			} else {
				vImage.setImageResource(R.drawable.photo_normal);
			}
		}
	}
}
