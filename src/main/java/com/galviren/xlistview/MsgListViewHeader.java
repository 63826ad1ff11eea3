/*
 * Header row for MsgListView that holds one centred hint TextView. Its height, kept in the
 * TextView's layout params, is the header's visible height, and setState switches the hint text
 * among four states.
 */
package com.galviren.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * MsgListView 顶部的下拉提示，高度随下拉变化。
 */
public class MsgListViewHeader extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;
	/**
	 * NO_MORE is never changed by MsgListView; only setState from outside changes it.
	 */
	public static final int STATE_NO_MORE = 3;

	private final TextView mHintView;
	private int mState = STATE_NORMAL;

	public MsgListViewHeader(Context context) {
		super(context);
		mHintView = new TextView(context);
		mHintView.setGravity(Gravity.CENTER);
		// Starts at height 0, so the header is hidden until a drag makes it taller.
		addView(mHintView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setState(STATE_NORMAL);
	}

	/**
	 * 0 下拉可加载，1 松开加载，2 正在加载，3 没有更多消息
	 */
	public void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_READY:
			mHintView.setText("松开加载更多消息");
			break;
		case STATE_LOADING:
			mHintView.setText("正在加载...");
			break;
		case STATE_NO_MORE:
			mHintView.setText("没有更多消息了");
			break;
		// Any other value, STATE_NORMAL included, shows the pull hint and is still stored as
		// given.
		default:
			mHintView.setText("下拉加载更多消息");
			break;
		}
	}

	public int getState() {
		return mState;
	}

	public void setVisibleHeight(int height) {
		LayoutParams lp = (LayoutParams) mHintView.getLayoutParams();
		// Negative heights from upward drags are clamped to 0.
		lp.height = Math.max(0, height);
		mHintView.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// The requested layout height, not the measured one, so it changes as soon as
		// setVisibleHeight is called.
		return mHintView.getLayoutParams().height;
	}
}
