/*
 * Shows a fixed about screen; the top back arrow and the system back key both go through
 * onBackPressed, which closes the activity with a slide-down animation.
 */
package com.galviren.galviren.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;

public class AboutGalviRenActivity extends BaseActivity {
	private ImageView mButtonBack;

	/** 返回按钮监听事件 */
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_guanyu_galviren_activity);
		initBaseData();
		initProgress();
		// 公用返回按钮绑定事件
		mButtonBack = (ImageView) findViewById(R.id.bt_back);
		mButtonBack.setOnClickListener(mButtonBackClick);
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition follows finish() so the push-down pair replaces the default
		// exit animation.
		this.finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}
