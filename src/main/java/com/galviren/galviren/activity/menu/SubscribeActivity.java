/*
 * Builds the subscription form from mUser's stored values, checks the user's choices when Save is
 * pressed and sends them with mUser.Subscribe. The reply comes back to inDealUiListener. The seven
 * scene boxes are made in code and kept in mTagBoxes by index, so box i stands for tag i + 1 both
 * when the form is filled and when it is read back. The loading state set before sending blocks
 * further saves until the reply cancels it.
 */
package com.galviren.galviren.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.utils.BMapUtil;

/**
 * Offline message subscription: which square scenes (tags "1".."7", sent comma separated; a
 * stored empty value counts as all) and which sex ("" all, "M", "W") the user wants pushed, and a
 * do-not-disturb time ("Y"/"N", from/to "HH:mm").
 */
public class SubscribeActivity extends BaseActivity {

	private static final int TAG_COUNT = 7;
	private static final int[] TAG_ICONS = { R.drawable.type1_n, R.drawable.type2_n,
			R.drawable.type3_n, R.drawable.type4_n, R.drawable.type5_n, R.drawable.type6_n,
			R.drawable.type7_n };

	/**
	 * Index i holds the box of tag i + 1. initView fills it and onSaveClick reads it.
	 */
	private CheckBox[] mTagBoxes = new CheckBox[TAG_COUNT];
	private RadioGroup mSexGroup;
	private CheckBox mBreakBox;
	private EditText mBreakBegin;
	private EditText mBreakEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		initBaseData();
		initProgress();
		// Runs last because it reads mUser from BaseActivity and fills the views found here.
		initView();
	}

	private void initView() {
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.bt_save).setOnClickListener(onSaveClick);

		String vTags = mUser.mGetTag == null ? "" : mUser.mGetTag;
		LinearLayout vTagLayout = (LinearLayout) findViewById(R.id.ll_tags);
		for (int i = 0; i < TAG_COUNT; i++) {
			String vTag = String.valueOf(i + 1);
			CheckBox vBox = new CheckBox(this);
			vBox.setText("场景" + vTag);
			vBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, TAG_ICONS[i], 0);
			// Wrapping both sides in commas makes the match whole-tag. With a stored "1,3", tag 3
			// tests ",1,3," for ",3," and is checked, while "1" would not match inside "11". An
			// empty or null value checks every box.
			vBox.setChecked("".equals(vTags) || ("," + vTags + ",").contains("," + vTag + ","));
			vTagLayout.addView(vBox);
			mTagBoxes[i] = vBox;
		}

		mSexGroup = (RadioGroup) findViewById(R.id.rg_sex);
		// Any value other than "M" or "W", null included, selects the all button, which is sent
		// back as "".
		if ("M".equals(mUser.mGetSex)) {
			mSexGroup.check(R.id.rb_sex_m);
		} else if ("W".equals(mUser.mGetSex)) {
			mSexGroup.check(R.id.rb_sex_w);
		} else {
			mSexGroup.check(R.id.rb_sex_all);
		}

		mBreakBox = (CheckBox) findViewById(R.id.cb_break);
		mBreakBox.setChecked("Y".equals(mUser.is_break));
		mBreakBegin = (EditText) findViewById(R.id.et_break_begin);
		mBreakEnd = (EditText) findViewById(R.id.et_break_end);
		mBreakBegin.setText(mUser.break_begin_time == null ? "" : mUser.break_begin_time);
		mBreakEnd.setText(mUser.break_end_time == null ? "" : mUser.break_end_time);
	}

	/**
	 * Each side needs exactly two digits: "22:00" and "07:30" pass, while "7:30" and "24:00" fail.
	 */
	private static boolean isTime(String inText) {
		return inText.matches("([01][0-9]|2[0-3]):[0-5][0-9]");
	}

	private View.OnClickListener onSaveClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Taps are ignored while a request is out, so one save sends once.
			if (isLoading()) {
				return;
			}
			StringBuilder vTags = new StringBuilder();
			for (int i = 0; i < TAG_COUNT; i++) {
				if (mTagBoxes[i].isChecked()) {
					if (vTags.length() > 0) {
						vTags.append(",");
					}
					vTags.append(i + 1);
				}
			}
			// A save with no scene checked is refused here, because sending "" would check every
			// box on reload. With all seven checked the string is "1,2,3,4,5,6,7".
			if (vTags.length() == 0) {
				Toast.makeText(getApplicationContext(), "请至少选择一个场景！", Toast.LENGTH_SHORT).show();
				return;
			}

			String vSex = "";
			if (mSexGroup.getCheckedRadioButtonId() == R.id.rb_sex_m) {
				vSex = "M";
			} else if (mSexGroup.getCheckedRadioButtonId() == R.id.rb_sex_w) {
				vSex = "W";
			}

			String vBreak = mBreakBox.isChecked() ? "Y" : "N";
			String vBegin = mBreakBegin.getText().toString().trim();
			String vEnd = mBreakEnd.getText().toString().trim();
			// The times are checked only when do-not-disturb is on. When it is off, the fields are
			// sent as typed, even if empty.
			if ("Y".equals(vBreak) && (!isTime(vBegin) || !isTime(vEnd))) {
				Toast.makeText(getApplicationContext(), "请输入正确的免打扰时间，如 22:00",
						Toast.LENGTH_SHORT).show();
				return;
			}

			showLoading();
			mUser.Subscribe("subscribe", SubscribeActivity.this, mUser.mUserId,
					vTags.toString(), vSex, vBreak, vBegin, vEnd, inDealUiListener);
		}
	};

	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			cancelLoading();
			// MessageCode 0 means success: mUser is passed to BMapUtil.setBaseRemember and the
			// screen closes. Any other code shows the server's MessageName and keeps the form open
			// for another try.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				BMapUtil.setBaseRemember(SubscribeActivity.this, mUser);
				Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
				onBackPressed();
			} else {
				BaseFun.showPositiveDialog(SubscribeActivity.this,
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		// Also used to close the screen after a successful save.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}
