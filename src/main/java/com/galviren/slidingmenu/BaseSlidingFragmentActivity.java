package com.galviren.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 带侧滑菜单的 FragmentActivity：窗口内容是一个 SlidingMenu，
 * setBehindContentView 放菜单，setContentView 放内容，两者的 id 都能用 findViewById 找到。
 */
public class BaseSlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	/** 设置菜单（下层）布局 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	/** 内容布局放进 SlidingMenu 的上层 */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
