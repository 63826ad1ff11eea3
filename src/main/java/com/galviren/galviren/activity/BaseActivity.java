/*
 * Gives each screen a lazily attached, centered ProgressBar, the current user copied from BUUser
 * by initBaseData, a static handle on the most recently created screen, and a FinalBitmap factory.
 * showLoading needs initProgress first; without it, only the flag is recorded. onDestroy clears
 * the static handle only if it still points at this screen, so a newer screen stays registered.
 */
package com.galviren.galviren.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.engine.data.BUUser;
import com.galviren.galviren.CftApplication;

import net.tsz.afinal.FinalBitmap;

/**
 * Base of the app's screens: the logged-in user, a loading indicator and the shared image loader.
 */
public class BaseActivity extends FragmentActivity {

	private static BaseActivity sInstance = null;

	public BUUser mUser;

	private ProgressBar mProgressBar = null;
	private boolean mIsLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * The last created screen. While no screen of this kind is alive (only MainActivity) a
	 * detached one serves getBitmapManager.
	 */
	public static BaseActivity getInstance() {
		if (sInstance == null) {
			sInstance = new BaseActivity();
		}
		return sInstance;
	}

	/**
	 * The process-wide image loader, configured as in MainActivity.
	 */
	public FinalBitmap getBitmapManager() {
		// Uses the application context rather than this screen, so a detached instance can build
		// the loader too.
		return FinalBitmap.create(CftApplication.getInstance(), "/sdcard/MyVoiceForder/Record", 0.125f,
				1024 * 1024 * 50, 10);
	}

	public void initBaseData() {
		mUser = BUUser.getUser();
	}

	/**
	 * Makes the indicator; it is put on the screen only by showLoading.
	 */
	public void initProgress() {
		if (mProgressBar == null) {
			mProgressBar = new ProgressBar(this);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void showLoading() {
		// The flag is set before any check, so isLoading reports true even when no indicator could
		// be shown.
		mIsLoading = true;
		if (mProgressBar == null) {
			return;
		}
		// Attached to the content frame only once; later calls only make it visible again.
		if (mProgressBar.getParent() == null) {
			ViewGroup vContent = (ViewGroup) findViewById(android.R.id.content);
			if (vContent == null) {
				return;
			}
			// Added last to the content FrameLayout, so it is drawn centered on top of the
			// screen's layout.
			vContent.addView(mProgressBar, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void cancelLoading() {
		// Hides the indicator but keeps it attached, so the next showLoading reuses it.
		mIsLoading = false;
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public boolean isLoading() {
		return mIsLoading;
	}
}
