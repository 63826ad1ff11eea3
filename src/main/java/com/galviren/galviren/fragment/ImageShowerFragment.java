/*
 * Shows one picture, whose address comes from the pic_url argument, in a square view as wide as
 * the screen. An address starting with http is shown through FinalBitmap when CommonUtils reports
 * the file as present. Otherwise an AsyncTask downloads it first and then shows either the picture
 * or the fallback drawable. A missing address, or one that does not start with http, gets the
 * fallback.
 */
package com.galviren.galviren.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.utils.CommonUtils;

import net.tsz.afinal.FinalBitmap;

public class ImageShowerFragment extends Fragment {

	private ImageView im;
	private ViewGroup.LayoutParams lp;
	private int winW;
	private int winH;
	private FinalBitmap bitmapManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		im = (ImageView) rootView.findViewById(R.id.imageView1);
		bitmapManager = BaseActivity.getInstance()
				.getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		winW = this.getResources().getDisplayMetrics().widthPixels;
		winH = this.getResources().getDisplayMetrics().heightPixels;
		// getArguments() must be set; a missing pic_url key yields null, which shows the fallback
		// drawable.
		setImageUrl(getArguments().getString("pic_url"));
		return rootView;
	}

	private void setImageUrl(String url) {
		if (im == null)
			return;

		lp = im.getLayoutParams();
		if (lp == null) {
			// Both sides take the screen width: a 1080-pixel-wide screen gives a 1080 by 1080
			// view, and CENTER_CROP fills it by cropping the longer side of the image.
			lp = new ViewGroup.LayoutParams(winW, winW);
		} else {
			lp.width = winW;
			lp.height = winW;
		}
		im.setLayoutParams(lp);
		im.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setImageResouce(im, url, R.drawable.nopic_default);

		if (url != null) {
			this.setImageResouce(im, url, R.drawable.nopic_default);
		}
	}

	private void setImageResouce(ImageView im, String uri, int resId) {
		if (uri != null) {
			if (uri.startsWith("http")) {

				// Checks with the same "P" type that the download task passes to downloadFile.
				boolean exists = CommonUtils.isFileexist(uri,
						"P");

				if (exists) {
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
	 * Downloads off the UI thread and applies the result on it; a thrown error counts as a failed
	 * download.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, Boolean> {
		private String picUrl;
		public ImageView currentImg;
		public int resId;

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean downloaded = false;
			try {
				picUrl = params[0];
				downloaded = CommonUtils.downloadFile(picUrl,
						"P");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return downloaded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success FinalBitmap shows the same URL; on failure the view gets resId.
			if (result) {
				bitmapManager.display(currentImg, picUrl);
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}

}
