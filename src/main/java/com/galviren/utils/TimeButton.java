package com.galviren.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码的倒计时按钮：开始后每秒显示 "剩余秒数 + textAfter"，期间不可点击，
 * 结束后恢复 textBefore 并重新可点击。
 */
public class TimeButton extends Button {

	private String mTextBefore = "";
	private String mTextAfter = "";
	private long mLength = 60 * 1000;
	private long mEndTime;
	private boolean mCounting;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long left = mEndTime - SystemClock.uptimeMillis();
			if (left <= 0) {
				stop();
				setEnabled(true);
			} else {
				setText((left + 999) / 1000 + mTextAfter);
				postDelayed(this, Math.min(1000, left));
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 界面创建时调用：按钮回到未计时状态。
	 */
	public void onCreate(Bundle savedInstanceState) {
		stop();
		setEnabled(true);
	}

	public TimeButton setTextAfter(String textAfter) {
		mTextAfter = textAfter;
		return this;
	}

	public TimeButton setTextBefore(String textBefore) {
		mTextBefore = textBefore;
		if (!mCounting) {
			setText(textBefore);
		}
		return this;
	}

	public TimeButton setLenght(long length) {
		mLength = length;
		return this;
	}

	/**
	 * start 为 true 时开始倒计时，false 时不计时。
	 */
	public void StartTimeing(boolean start) {
		if (!start || mCounting) {
			return;
		}
		mCounting = true;
		mEndTime = SystemClock.uptimeMillis() + mLength;
		setEnabled(false);
		mTick.run();
	}

	private void stop() {
		removeCallbacks(mTick);
		mCounting = false;
		setText(mTextBefore);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}
}
